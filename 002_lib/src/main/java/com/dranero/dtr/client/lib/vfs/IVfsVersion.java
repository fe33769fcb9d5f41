package com.dranero.dtr.client.lib.vfs;

import java.io.OutputStream;
import java.util.Date;

/**
 * One node of a version graph. The predecessor, successor and ancestor accessors walk that graph.
 */
public interface IVfsVersion extends IVfsImmutablePropertySupport {

    /**
     * Gets the lexical name of the associated version.
     */
    String getVersionName();

    /**
     * Direct predecessors of this version.
     */
    IVfsVersion[] getPredecessorSet();

    /**
     * Returns the successors of this version.
     *
     * @return the IVfsVersions that succeed this IVfsVersion
     * @see IVfsVersion
     */
    IVfsVersion[] getSuccessorSet();
    

    
    /**
     * Checkout set of this version, kept apart from the successor set.
     */
    IVfsVersion[] getCheckoutSet();
    
    /**
     * getVersionHistoryWithRefresh is the variant that refreshes first.
     */
    IVfsVersionHistory getVersionHistory();
    
    IVfsVersionHistory getVersionHistoryWithRefresh();

    /**
     * Gets the HREF/URL of this version.
     */
    String getUrl();
    
    /**
     * Display name. getVersionName gives the lexical name.
     */
    String getDisplayName();
    
    /**
     * Throws VfsException, while getUrl and getDisplayName do not.
     */
    String getObjectID() throws VfsException;
    
    /**
     * Returns the global sequence number of the version.
     *
     * @return the sequence number
     */
    String getSequenceNumber();
    
    /**
     * Returns the sequence number valid for the branch containing the associated version.
     *
     * @return the sequence number valid for the branch containing this version
     */
    int getBranchSequenceNumber();

    
    /**
     * Declares no exception, unlike IVfsFile.getContent(OutputStream).
     */
    void getContent(OutputStream outputStream);

    /**
     * Gets the name of the principal user the first checkin action is done.
     */
    String getAuthor();

    /**
     * Gets the lastModificationDate date of the version.
     */
    Date getLastModifiedDate();

    /**
     * Gets the name of the principal user who has created this version
     * (typically the user who has editted the file/folder and checked-in it).
     */
    String getLastModifier();
    
    /**
     * Returns the versions whose submit lock is released by discarding this version.
     *
     * @return an array of IVfsVersions whose submit lock is released by discarding this version or if not such basedline
     * an array of size 0
     */
    IVfsVersion[] getDiscardSourceVersions();
    
    /**
     * Returns the versions whose submit lock is released by discarding this version in <code>workspace</code>.
     *
     * @param workspace
     * @return an array of IVfsVersions whose submit lock is released by discarding this version in the given <code>workspace</code>,
     * or if not such basedline an array of size 0
     */
    IVfsVersion[] getDiscardSourceVersions(IVfsWorkspace workspace);
    
    /**
     * Returns the basis this version discards in <code>discardSourceWorkspace</code>.
     *
     * @param discardSourceWorkspace the containing workspace of the source basedline
     * @param initiatingActivity the activity used to perform the necessary actions
     * @return the basis this version discards in <code>discardSourceWorkspace</code>
     */
    IVfsVersion getDiscardSourceVersion(IVfsWorkspace discardSourceWorkspace, IVfsActivity initiatingActivity) throws VfsException;
    
    /**
     * Returns the versions whose submit lock gets acquired by discarding this version.
     *
     * @return an array of versions whose submit lock is acquired by discarding this version or if not such basedline
     * an array of size 0
     */
    IVfsVersion[] getDiscardDestinationVersions();
    
    /**
     * Returns the versions whose submit lock gets acquired by discarding this version in <code>discardDestinationWorkspace</code>.
     *
     * @return an array of versions whose submit lock is acquired by discarding this version in <code>discardDestinationWorkspace</code>
     * or if not such basedline an array of size 0
     */
    IVfsVersion[] getDiscardDestinationVersions(IVfsWorkspace discardDestinationWorkspace);
    
    /**
     * Returns a representation of this version in the given workspace.
     */
    String toString(IVfsWorkspace workspace);
    
    /**
     * State flags of this version: open, virtual and deleted are separate checks.
     */
    boolean isOpen();
    
    /**
     * Indicates whether a Version represents a file or a folder.
     *
     * @return boolean <code>true<code> if this is a file otherwise false
     */
    boolean isFile() throws VfsException;
    
    /**
     * Gets the name of the creator workspace.
     */
    String getCreatorWorkspaceName();
    
    /**
     * Workspace object for getCreatorWorkspaceName.
     */
    IVfsWorkspace getCreatorWorkspace();
    
    boolean isVirtual();
    
    /**
     * Returns all participants of this version.
     *
     * @return an array of all participants of this version or if no such participant yet created an array of size 0
     * or <code>null</code>
     */
    IVfsActivity[] getActivitySet();
    
    /**
     * getActivitySet above may return an empty array or null, so callers must check both.
     */
    IVfsVersionRelation[] getPredecessorRelationSet();
    
    /**
     * Only the relations that lead to the given target version.
     */
    IVfsVersionRelation[] getPredecessorRelations(IVfsVersion targetVersion);
    
    IVfsVersionRelation[] getSuccessorRelationSet();

    /**
     * Only the successor relations that lead to the given target version.
     */
    IVfsVersionRelation[] getSuccessorRelations(IVfsVersion targetVersion);
    
    /**
     * Path of the version. getWorkspaceRelativePath gives the path relative to its workspace.
     */
    String getPath();
    
    /**
     * Returns the version's workspace-relative path.
     *
     * @return the version's workspace relative path
     */
    String getWorkspaceRelativePath();
    
    /**
     * Syncs the given workspace to this version.
     *
     * @param workspace the workspace which is to sync to this version
     */
    void syncToVersion(IVfsWorkspace workspace) throws VfsException ;
    
    /**
     * Gets the (local) absolute file path of the file-item representing this
     * version in the supplied workspace.
     *
     * @return the absolute file path of this version in workspace
     */
    String getAbsolutePath(IVfsWorkspace workspace);
    
    boolean isDeleted();
    
    /**
     * Syncs this version below the given local path.
     *
     * @param path the local path
     * @param context the context to use
     */
    void syncToVersion(String path, IVfsContext context) throws VfsException;
    
    
    /**
     * Representing and corresponding files each come in two forms: by local root path with a
     * context, or by workspace.
     */
    IVfsFile getRepresentingFile(String localRootPath, IVfsContext context) throws VfsException;
    IVfsFile getRepresentingFile(IVfsWorkspace workspace) throws VfsException;
    
    IVfsFile getCorrespondingFile(String localRootPath, IVfsContext context) throws VfsException;
    IVfsFile getCorrespondingFile(IVfsWorkspace workspace) throws VfsException;
    
    /**
     * Returns the activated folderItem of this version in the given workspace.
     * 
     * @param workspace the associated workspace
     * @return the incarnation of this version in <code>workspace</code>
     */
    IVfsFolderItem getCorrespondingFolderItem(IVfsWorkspace workspace) throws VfsException;
    
    /**
     * Same as the workspace form above, but located through a root path and a context.
     */
    IVfsFolderItem getCorrespondingFolderItem(String rootPath, IVfsContext context) throws VfsException;
    
    /**
     * Declares no VfsException, unlike the lookups above.
     */
    boolean isSyncedOnClient(IVfsWorkspace workspace);
    
    IVersionedFileSystemManager getVersionedFileSystemManager();
    
    /**
     * Discards into the given destination version and workspace, with the initiating activity
     * doing the work.
     */
    void discard(IVfsVersion discardDestination,
                    IVfsActivity initiatingActivity, IVfsWorkspace discardDestinationWorkspace) throws VfsException;
    
    /**
     * Undoes a discard toward one destination. The overload below takes only the activity.
     */
    void undoDiscard(IVfsVersion discardDestination, IVfsActivity initiatingActivity) throws VfsException;
    
    void undoDiscard(IVfsActivity initiatingActivity) throws VfsException;
    
    /**
     * Length of the path back to the given ancestor.
     */
    int getLengthToAncestor(IVfsVersion ancestor);
    
    /**
     * Returns the location of this version in its version graph.
     */
    String getLocationInGraph();
    
    /**
     * Returns the location of this version in its version graph using the given options.
     */
    String getLocationInGraph(String options);
    
    
    /**
     * All ancestors. getPredecessorSet gives only the direct predecessors.
     */
    IVfsVersion[] getAncestors();
    
    /**
     * Latest predecessor as seen in the given workspace.
     */
    IVfsVersion getLatestPredecessor(IVfsWorkspace workspace) throws VfsException;
    
    /**
     * Checks whether this version got into <code>workspace</code> or not.
     */
    boolean isVisibleInWorkspace(String workspacePath) throws VfsException;

    /**
     * Checks whether this version got integrated into <code>workspace</code> or not.
     */
    boolean isIntegratedIntoWorkspace(String workspacePath) throws VfsException;

    /**
     * Returns the time <code>workspacePath</code> built its first relation to this version. This does not
     * mean that every predecessor of this version is located above this workspace.
     */
    Date getWorkspaceActivationTime(String workspacePath) throws VfsException;
    
    /**
     * Returns the id of this version.
     */
    String getVersionId() throws VfsException;
    
    /**
     * Workspaces in which this version is activated, as a String array.
     */
    String[] getActivatedInWorkspaceSet();
    
    
    /**
     * Singular and plural forms: one ISN or all ISNs of this version in the workspace. The
     * integration dates below follow the same pattern.
     */
    int getISN(String workspacePath);
    int[] getISNs(String workspacePath);
    
    Date getIntegrationDate(String workspacePath);
    Date[] getIntegrationDates(String workspacePath);
    
    
    /**
     * Activity that created this version. getActivitySet gives all participants.
     */
    IVfsActivity getCreatingActivity();
}
