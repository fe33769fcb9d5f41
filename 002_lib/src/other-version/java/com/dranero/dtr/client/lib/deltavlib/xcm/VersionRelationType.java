package com.dranero.dtr.client.lib.deltavlib.xcm;

import java.util.Hashtable;

/**
 * This class describes the kind of the version relation, and in which typed element it was
 * retrieved (node-clarification). <br>
 */
public final class VersionRelationType {
    /**
     * Stores all initialized types for thread-saftey of the final fields initialization.
     */
    private static final Hashtable NAME_TO_TYPE = new Hashtable();

    /**
     * Stores the type as a String to use it while calling the repository
     */
    private String xcmName;

    /**
     * private constructor to ensure the valid type
     *
     * @param xcmName the name of the relation
     */
    private VersionRelationType(String xcmName) {
        // Construction registers the instance by name. Because the constants are static fields,
        // NAME_TO_TYPE must stay declared above them. Otherwise it would still be null while they
        // are created, and put would throw a NullPointerException.
        this.xcmName = xcmName;
        // A repeated name would replace the earlier entry, so getTypeFromName would return the
        // later constant. Each name must therefore stay unique.
        NAME_TO_TYPE.put(xcmName, this);
    }

    /**
     * Return the xcmName
     * @return the xcmName
     */
    public String getName() {
        return xcmName;
    }

    /**
     * Get the corresponding type of the given name.
     * @param typeName the xcmName name of the type
     * @return the version relations type or null, if not a valid name
     */
    public static VersionRelationType getTypeFromName(String typeName) {
        // An unknown name gives null. A null name makes Hashtable.get throw a
        // NullPointerException. Since only the constants below exist, returned types can be
        // compared with ==.
        return (VersionRelationType) NAME_TO_TYPE.get(typeName);
    }

    //public final members

    /**
     * The type of the predecessor given in the keep list, where the predecessor are determined by a
     * given starting point
     */
    public static final VersionRelationType PRED_SUCC =
        new VersionRelationType("predSucc");

    /**
     * The type of the predecessor given in the keep list, where the predecessor are determined by a
     * given starting point.<br>
     */
    public static final VersionRelationType BRANCH =
        new VersionRelationType("branch");

    /**
     * The type of the predecessor given in the merge list, where the predecessor are determined
     * by a given starting point.<br>
     */
    public static final VersionRelationType MERGE =
        new VersionRelationType("merge");

    /**
     * The type of the predecessor given in the merge-list,  where the predecessor are determined
     * by a given starting point.<br>
     */
    public static final VersionRelationType DISCARD_MERGE =
        new VersionRelationType("discardMerge");

    /**
     * This is the copy-merge-workspace-list. The predecessors which are treated as copymerge can be
     * forced by the user to become an editable version in the merge workspace.<br>
     */
    public static final VersionRelationType EDIT_MERGE =
        new VersionRelationType("editMerge");

    /**
     * This is the copy-merge-workspace-list. The predecessors which are treated as copymerge can be
     * forced by the user to become an visible version in the merge workspace.<br>
     */
    public static final VersionRelationType COPY_MERGE =
        new VersionRelationType("copyMerge");

    /**
     * The type of workspace of the successor given in the keep list, where the successor are determined
     * by a given starting point
     */
    public static final VersionRelationType COLLISION_PRED_SUCC =
        new VersionRelationType("collision-predSucc");

    /**
     * The type of workspace of the successor given
     * in the merge-list,  where the successor are determined
     * by a given starting point.<br>
     */
    public static final VersionRelationType COLLISION_CYCLIC_MERGE =
        new VersionRelationType("collision-cyclicMerge");
}
