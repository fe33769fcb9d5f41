package com.dranero.dtr.client.lib.protocol.entities;

/**
 * The kinds of collisions; toString() gives the name used on the wire.
 */
public final class CollisionType {

    /** A version and its successor are both active. */
    public static final CollisionType PRED_SUCC = new CollisionType("predSucc");

    /** Two versions were merged into each other. */
    public static final CollisionType CYCLIC_MERGE = new CollisionType("cyclicMerge");

    /** Two resources got the same name. */
    public static final CollisionType NAME_CLASH = new CollisionType("nameClash");

    private final String m_name;

    private CollisionType(String name) {
        m_name = name;
    }

    public String toString() {
        return m_name;
    }
}
