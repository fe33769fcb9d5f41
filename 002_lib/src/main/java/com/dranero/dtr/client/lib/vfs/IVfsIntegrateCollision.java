package com.dranero.dtr.client.lib.vfs;

import java.util.Date;
import java.util.Hashtable;

/**
 * getCommonAncestor and getAllProperties are redeclared below with the same signatures as in the
 * parent interfaces.
 */
public interface IVfsIntegrateCollision extends IVfsCollision, IVfsImmutablePropertySupport {
    
    /**
     * Enum-like type. Each constant registers itself by name, so getEnumFromName maps a name back
     * to its constant.
     */
    public static class VfsIntegrateCollisionInternalState {
        
        /**
         * Must stay declared before the constants. Static fields initialize in text order, and
         * each constructor puts into this table, which would still be null if declared later.
         */
        private final static Hashtable NAME_TO_TYPE = new Hashtable();
        
        private final String stateName;
        
        private VfsIntegrateCollisionInternalState (String name)
        {
            stateName = name;
            // A duplicate name would replace the earlier entry, so getEnumFromName would return
            // only the last constant with that name.
            NAME_TO_TYPE.put(name, this);
        }
        
        public String getName()
        {
            return stateName;
        }
        
        /**
         * Returns null for a name that matches no constant, not UNKNOWN. Hashtable throws
         * NullPointerException for a null name.
         */
        public static VfsIntegrateCollisionInternalState getEnumFromName(String name)
        {
            return (VfsIntegrateCollisionInternalState)NAME_TO_TYPE.get(name);
        }
        
        /**
         * These strings are the lookup keys. Renaming one changes which string maps to that
         * constant.
         */
        public static final VfsIntegrateCollisionInternalState OPEN = new VfsIntegrateCollisionInternalState("open");
        public static final VfsIntegrateCollisionInternalState MERGE_VERSION_PRESENT = new VfsIntegrateCollisionInternalState("merge_version_present");
        public static final VfsIntegrateCollisionInternalState MERGE_ARROW_DRAWN = new VfsIntegrateCollisionInternalState("merge_arrow_drawn");
        public static final VfsIntegrateCollisionInternalState DISCARD_ARROW_DRAWN = new VfsIntegrateCollisionInternalState("discard_arrow_drawn");
        public static final VfsIntegrateCollisionInternalState RESOLVED = new VfsIntegrateCollisionInternalState("resolved");
        public static final VfsIntegrateCollisionInternalState UNKNOWN = new VfsIntegrateCollisionInternalState("unknown");
    }
    
    /**
     * Same enum-like pattern as the internal state above. The table must stay declared before the
     * constants.
     */
    public static class VfsDiscardTargetVersion {
        
        private final static Hashtable NAME_TO_TYPE = new Hashtable();
        
        private final String targetVersionName;
        
        private VfsDiscardTargetVersion (String name)
        {
            targetVersionName = name;
            // A duplicate name would overwrite the earlier entry in the table.
            NAME_TO_TYPE.put(name, this);
        }
        
        public String getName()
        {
            return targetVersionName;
        }
        
        /**
         * Returns null for an unregistered name. A null name throws NullPointerException.
         */
        public static VfsDiscardTargetVersion getEnumFromName(String targetVersionName)
        {
            return (VfsDiscardTargetVersion)NAME_TO_TYPE.get(targetVersionName);
        }
        
        /**
         * Four targets: active, colliding, both or none. The strings are the lookup keys.
         */
        public static final VfsDiscardTargetVersion ACTIVE_VERSION = new VfsDiscardTargetVersion("active");
        public static final VfsDiscardTargetVersion COLLIDING_VERSION = new VfsDiscardTargetVersion("colliding");
        public static final VfsDiscardTargetVersion BOTH = new VfsDiscardTargetVersion("both");
        public static final VfsDiscardTargetVersion NONE = new VfsDiscardTargetVersion("none");
    }

    
    /**
     * Returns the latest workspace version at which this collision
     * was resolved in the workspace associated with this collision.
     *
     * @return a version
     */
    IVfsVersion getWorkspaceVersion();
    
    /**
     * Discards the active version.
     *
     * @param activity
     * @throws VfsException
     */
    void discardActiveVersion(IVfsActivity activity, IVfsWorkspace workspace) throws VfsException;
    
    /**
     * Discards the colliding version.
     *
     * @param activity
     * @throws VfsException
     */
    void discardCollidingVersion(IVfsActivity activity, IVfsWorkspace workspace) throws VfsException;
    
    /**
     * Overloads without an explicit workspace argument.
     */
    void discardActiveVersion(IVfsActivity activity) throws VfsException;
    
    void discardCollidingVersion(IVfsActivity activity) throws VfsException;
    
    //////////////////////////////
    // MANIPULATING MERGE VERSION
    //////////////////////////////
    
    
    /**
     * Creates a merge version for this collision.
     *
     * @return the newly created merge version
     * @throws VfsException
     */
    IVfsMergeVersion createMergeVersion(IVfsActivity activity, IVfsWorkspace workspace) throws VfsException;
    
    /**
     * Merge version of this collision; see createMergeVersion.
     */
    IVfsMergeVersion getMergeVersion();
    
    
    /////////////////
    // OTHER METHODS
    /////////////////
    
    String getActiveVCRPath();
    
    /**
     * getActiveVCRPath above gives the path of the active version.
     */
    IVfsVersion getActiveVersion();
    
    /**
     * Returns the type of this collision branch. The type of this branch describes
     * which surrounding relations are established between the active version and the
     * valid source.
     *
     * @return the type of this collision branch
     * @see VfsCollisionType
     */
    VfsCollisionType getCollisionType();

        /**
     * Returns the state of this integrate collision in the questioned workspace.
     *
     * @return the state of this collision
     * @see VfsCollisionState
     */
    VfsCollisionState getCollisionState();

    /**
     * Returns the path of the workspace
     * for which the collision relevant information of this collision is offered.
     *
     * @return the workspace's path of this collision branch
     */
    String getWorkspacePath();
    
    /**
     * Workspace object for the path returned by getWorkspacePath.
     */
    IVfsWorkspace getWorkspace();

    /**
     * Returns the creator of this collision branch.
     *
     * @return the creator of this collision branch
     */
    String getCreator();

    /**
     * Returns the creation date of this collision branch.
     *
     * @return the date on which this collision branch was created
     */
    Date getCreationDate();

    /**
     * Returns the activity which was integrated in the workspace of this
     * collision branch and which thus created this collision branch.
     *
     * @return the activity which created this collision branch when integrated
     *         into the workspace associated with this collision branch
     */
    IVfsActivity getIntegratedActivity();
    
    /**
     * Returns the sequence number of the integration that created this collision.
     */
    String getIntegrationSequenceNumber();

    /**
     * Returns the activity which is preventing the integration of the
     * integrated activity.
     *
     * @return the activity which is integrated into the same workspace and thus 
     *         prevents the integrated activity from being integrated
     */
    IVfsActivity getLockingActivity();

    /**
     * Returns the time when the collision was resolved or ignored. If the
     * collision has not yet been resolved or ignored, <code>null</code> is
     * returned.
     *
     * @return the date when the collision was resolved or ignored or
     * <code>null</code>
     */
    Date getResolutionDate();

    /**
     * Returns the resolving activity of this collisions.
     *
     * @return the <code>IVfsActivity</code> object representing the resolving
     *         activity or <code>null</code> is returned if this collision has not
     *         yet been resolved or ignored
     */
    IVfsActivity getResolvingActivity();
    
    /**
     * Returns the sequence number of the integration of the resolving activity.
     *
     * @return the sequence number as <code>String</code>
     */
    String getResolvingIntegrationSequenceNumber();

    /**
     * Returns the participants of this branch.
     *
     * @return an array of participants, if there are none an empty array
     */
    IVfsActivityRecordedFolderItem[] getParticipants();

    /**
     * Separate from getWorkspacePath and getActiveVCRPath.
     */
    String getPath();

    /**
     * Marks the collision as resolved.
     */
    void markAsResolved() throws VfsException;

    /**
     * Reports the discard targets as one of the four VfsDiscardTargetVersion constants.
     */
    VfsDiscardTargetVersion getDiscardTargets();
    
    /**
     * Undo counterparts of the activity-only discardActiveVersion and discardCollidingVersion.
     */
    void undoDiscardActiveVersion(IVfsActivity activity) throws VfsException;
    
    void undoDiscardCollidingVersion(IVfsActivity activity) throws VfsException;
    
    IVfsActivityRecordedFolderItem getActiveVersionFolderItem();
    /**
     * Unlike the active item, the colliding item is looked up through a local path and a context.
     */
    IVfsActivityRecordedFolderItem getCollidingVersionFolderItem(String localPath, IVfsContext context);
    String getActiveVersionDescription();
    String getCollidingVersionDescription();
    
    /**
     * Counterpart of createMergeVersion. May throw VfsException.
     */
    void revertMergeVersion() throws VfsException;
    
    
    /**
     * Returns the path of the inactive VCR,
     * i.e. if the active version has any collision state ==  VfsCollisionState.PENDING
     * then we have
     * <li>collisionType == VfsCollisionType.ACTIVE_VERSION_COLLISION ==> inactiveVcr == colliding_version_vcr
     * <li>collisionType == VfsCollisionType.COLLIDING_VERSION_COLLISION ==> inactiveVcr == active_version_vcr
     * <li>collisionType == VfsCollisionType.BOTH_COLLISION ==> inactiveVcr == active_version_vcr AND inactiveVcr == colliding_version_vcr
     * else the inactive VCR = <code>null</code>
     */
    public String getInactiveVcrPath();
    
    /**
     * Returns the inactive FolderItem,
     * i.e. if the active version has any collision state ==  VfsCollisionState.PENDING
     * then we have
     * <li>collisionType == VfsCollisionType.ACTIVE_VERSION_COLLISION ==> inactiveVcr == colliding_version_vcr
     * <li>collisionType == VfsCollisionType.COLLIDING_VERSION_COLLISION ==> inactiveVcr == active_version_vcr
     * <li>collisionType == VfsCollisionType.BOTH_COLLISION ==> inactiveVcr == active_version_vcr AND inactiveVcr == colliding_version_vcr
     * else the inactive VCR = <code>null</code>
     */
    public IVfsFolderItem getFolderItemForInactiveVcr();
    
    
    /**
     * Redeclared from IVfsCollision with the same signature.
     */
    IVfsVersion getCommonAncestor();
    
    
    /**
     * Returns an indicator of the internal state of the collision relevant
     * ivc-subgraph. Usually, you should use getCollisionType() instead!
     */
    VfsIntegrateCollisionInternalState getInternalState();
    
    /**
     * Redeclared from IVfsImmutablePropertySupport with the same signature.
     */
    IVfsProperty[] getAllProperties() throws VfsException;
    
    /**
     * For name clashes: keeps the active resource, given by its VCR path, over the colliding item,
     * given by its URL.
     */
    void acceptActiveResourceInNameClash(String activeVersionVcrPath, String collidingVersionFolderItemUrl) throws VfsException;
}
