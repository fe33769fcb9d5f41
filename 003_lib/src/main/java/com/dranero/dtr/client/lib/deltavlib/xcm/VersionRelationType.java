package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Hashtable;

/**
 * Versions can be related to other versions and can be predecessor, successor or a merge of other verisons. At the
 * predecessor object the relation type can be obtained with the
 * <code>IVersionableResource.getVersionRelationTypeToPredecessor()</code> method.
 */
public final class VersionRelationType {

    private String xcmName;
    /**
     * This map must stay declared above the constants. Static initializers run in textual order
     * and each constructor registers itself here, so a map declared later would still be null when
     * the first constant is built.
     */
    private static final Hashtable NAME_TO_TYPE = new Hashtable();

    private VersionRelationType(String name) {
        this.xcmName = name;
        // Registering in the constructor makes every constant findable by name. A second type with
        // the same name would replace the first in the lookup.
        NAME_TO_TYPE.put(name, this);
    }

    /**
     * Gets the name of the VersionRelationType as defined by XCM
     * 
     * @return Returns the name of the relation type
     */
    public String getName() {
        return xcmName;
    }

    /**
     * Gets the name of the VersionRelationType as defined by XCM
     * 
     * @return Returns the name of the relation type
     */
    public String toString() {
        return getName();
    }

    /**
     * Gets the VersionRelationType for the name (<code>dav:name</code> property).
     * 
     * @param name the name of the <code>VersionRelationType</code>.
     * @return the relation type with this name or <code>null</code> if there are no relation types with this name.
     */
    public static VersionRelationType getTypeFromName(String name) {
        // A null name returns null instead of reaching Hashtable, which rejects null keys.
        if (name != null) {
            return (VersionRelationType) NAME_TO_TYPE.get(name);
        }

        return null;
    }

    /**
     * Used for prodesseccor predessor Relationships Used for belonging-to version set Relationship
     */
    public static final VersionRelationType PRED_SUCC = new VersionRelationType("predSucc");
    public static final VersionRelationType BRANCH = new VersionRelationType("branch");

    /**
     * Used for merge Relationship
     */
    public static final VersionRelationType MERGE = new VersionRelationType("merge");

    public static final VersionRelationType DISCARD_MERGE = new VersionRelationType("discardMerge");

    public static final VersionRelationType EDIT_MERGE = new VersionRelationType("editMerge");

    public static final VersionRelationType COPY_MERGE = new VersionRelationType("copyMerge");

    public static final VersionRelationType EQUALS = new VersionRelationType("equals");

    /**
     * Collision indicator for orphaned PredSucc relation
     */
    public static final VersionRelationType COLLISION_PRED_SUCC = new VersionRelationType("collision-predSucc");

    /**
     * Collision indicator for cyclic merge definitions.
     */
    public static final VersionRelationType COLLISION_CYCLIC_MERGE = new VersionRelationType("collision-cyclicMerge");
}
