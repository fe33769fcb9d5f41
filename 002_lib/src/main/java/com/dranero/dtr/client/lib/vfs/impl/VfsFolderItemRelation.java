package com.dranero.dtr.client.lib.vfs.impl;

//Allows a typesafe implementation of a tiny relation
final class VfsFolderItemRelation
{
    private String m_relation;

    /**
     * Both constructors are private, so only the five constants below exist and they can be
     * compared with ==.
     */
    private VfsFolderItemRelation()
    {} // Intentionally to prevent the creation of additional values

    /**
     * The name given here is what toString returns.
     */
    private VfsFolderItemRelation(String s)
    {
        m_relation = s;
    }

    // The relevant values are public

    public final static VfsFolderItemRelation IDENTITY = new VfsFolderItemRelation("IDENTITY");

    public final static VfsFolderItemRelation DIFFERENT_CATEGORY =
        new VfsFolderItemRelation("DIFFERENT_CATEGORY");

    public final static VfsFolderItemRelation DIFFERENT_CONNECTION =
        new VfsFolderItemRelation("DIFFERENT_CONNECTION");

    public final static VfsFolderItemRelation DIFFERENT_OID = new VfsFolderItemRelation("DIFFERENT_OID");

    public final static VfsFolderItemRelation DIFFERENT_LOCATION = new VfsFolderItemRelation("DIFFERENT_LOCATION");

    public String toString()
    {
        return m_relation;
    }
}
