/*
 * Holds a version reference fixed at construction, plus a free-text description that exists only
 * on the wrapper. Every interface method passes its arguments straight to the wrapped version and
 * returns its result, or lets its exception through, with no caching, checking or conversion.
 * Because equals, hashCode and toString() are not overridden, two wrappers of the same version, or
 * a wrapper and its version, compare by identity, so collections keyed on versions treat them as
 * different objects.
 */
package com.dranero.dtr.client.eclipse.vfs;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

/**
 * Wraps a VfsVersion, delegating all calls to it, and adds a settable description.
 */
public class VersionWrapper implements IVfsVersion {

    /**
     * This is the target of every interface call. It is assigned once in the constructor and never
     * replaced, and it must be non-null because each forwarding method dereferences it without a
     * check.
     */
    private IVfsVersion m_vfsVersion;

    /**
     * The description is kept only here and never passed to the wrapped version, so it does not
     * appear in getProperty or getAllProperties results.
     */
    private String m_description;

    public VersionWrapper(IVfsVersion vfsVersion) {
        m_vfsVersion = vfsVersion;
        // getDescription returns null until setDescription is called.
        m_description = null;
    }

    /**
     * Overwrites any earlier value; passing null brings back the initial empty state.
     */
    public void setDescription(String description) {
        m_description = description;
    }

    public String getDescription() {
        return m_description;
    }

    /**
     * From here on, each getter returns whatever the wrapped version reports at the moment of the
     * call, since nothing is copied at construction.
     */
    public String getVersionName() {
        return m_vfsVersion.getVersionName();
    }

    public IVfsVersion[] getPredecessorSet() {
        return m_vfsVersion.getPredecessorSet();
    }

    public IVfsVersion[] getSuccessorSet() {
        return m_vfsVersion.getSuccessorSet();
    }

    public IVfsVersion[] getCheckoutSet() {
        return m_vfsVersion.getCheckoutSet();
    }

    public IVfsVersionHistory getVersionHistory() {
        return m_vfsVersion.getVersionHistory();
    }

    public String getUrl() {
        return m_vfsVersion.getUrl();
    }

    public String getDisplayName() {
        return m_vfsVersion.getDisplayName();
    }

    public String getObjectID() throws VfsException {
        return m_vfsVersion.getObjectID();
    }

    public String getSequenceNumber() {
        return m_vfsVersion.getSequenceNumber();
    }

    public int getBranchSequenceNumber() {
        return m_vfsVersion.getBranchSequenceNumber();
    }

    /**
     * The caller's stream is handed on as it is; this wrapper neither buffers nor closes it.
     */
    public void getContent(OutputStream os) {
        m_vfsVersion.getContent(os);
    }

    public String getAuthor() {
        return m_vfsVersion.getAuthor();
    }

    public Date getLastModifiedDate() {
        return m_vfsVersion.getLastModifiedDate();
    }

    public String getLastModifier() {
        return m_vfsVersion.getLastModifier();
    }

    /**
     * The overloads with and without a workspace call the matching overloads on the wrapped
     * version; neither form is built from the other here.
     */
    public IVfsVersion[] getDiscardSourceVersions() {
        return m_vfsVersion.getDiscardSourceVersions();
    }

    public IVfsVersion[] getDiscardSourceVersions(IVfsWorkspace workspace) {
        return m_vfsVersion.getDiscardSourceVersions(workspace);
    }

    public IVfsVersion[] getDiscardDestinationVersions() {
        return m_vfsVersion.getDiscardDestinationVersions();
    }

    public IVfsVersion[] getDiscardDestinationVersions(IVfsWorkspace workspace) {
        return m_vfsVersion.getDiscardDestinationVersions(workspace);
    }

    /**
     * Only this workspace-taking overload is forwarded; the no-argument toString() comes from
     * Object and describes the wrapper, not the version.
     */
    public String toString(IVfsWorkspace workspace) {
        return m_vfsVersion.toString(workspace);
    }

    public boolean isOpen() {
        return m_vfsVersion.isOpen();
    }

    public boolean isFile() throws VfsException {
        return m_vfsVersion.isFile();
    }

    public String getCreatorWorkspaceName() {
        return m_vfsVersion.getCreatorWorkspaceName();
    }

    public IVfsWorkspace getCreatorWorkspace() {
        return m_vfsVersion.getCreatorWorkspace();
    }

    public boolean isVirtual() {
        return m_vfsVersion.isVirtual();
    }

    public IVfsActivity[] getActivitySet() {
        return m_vfsVersion.getActivitySet();
    }

    public IVfsVersionRelation[] getPredecessorRelationSet() {
        return m_vfsVersion.getPredecessorRelationSet();
    }

    public IVfsVersionRelation[] getPredecessorRelations(IVfsVersion predecessor) {
        return m_vfsVersion.getPredecessorRelations(predecessor);
    }

    public IVfsVersionRelation[] getSuccessorRelationSet() {
        return m_vfsVersion.getSuccessorRelationSet();
    }

    public IVfsVersionRelation[] getSuccessorRelations(IVfsVersion successor) {
        return m_vfsVersion.getSuccessorRelations(successor);
    }

    public String getPath() {
        return m_vfsVersion.getPath();
    }

    public String getWorkspaceRelativePath() {
        return m_vfsVersion.getWorkspaceRelativePath();
    }

    /**
     * State-changing calls such as syncing and discarding act on the wrapped version. The wrapper
     * keeps no cached data, so nothing here needs refreshing afterwards.
     */
    public void syncToVersion(IVfsWorkspace workspace) throws VfsException {
        m_vfsVersion.syncToVersion(workspace);
    }

    public String getAbsolutePath(IVfsWorkspace workspace) {
        return m_vfsVersion.getAbsolutePath(workspace);
    }

    public boolean isDeleted() {
        return m_vfsVersion.isDeleted();
    }

    public void syncToVersion(String workspacePath, IVfsContext context) throws VfsException {
        m_vfsVersion.syncToVersion(workspacePath, context);
    }

    /**
     * Lookups for representing and corresponding files, and for folder items, come in a workspace
     * form and a path-plus-context form, each forwarded to its counterpart.
     */
    public IVfsFile getRepresentingFile(String workspacePath, IVfsContext context) throws VfsException {
        return m_vfsVersion.getRepresentingFile(workspacePath, context);
    }

    public IVfsFile getRepresentingFile(IVfsWorkspace workspace) throws VfsException {
        return m_vfsVersion.getRepresentingFile(workspace);
    }

    public IVfsFile getCorrespondingFile(String workspacePath, IVfsContext context) throws VfsException {
        return m_vfsVersion.getCorrespondingFile(workspacePath, context);
    }

    public IVfsFile getCorrespondingFile(IVfsWorkspace workspace) throws VfsException {
        return m_vfsVersion.getCorrespondingFile(workspace);
    }

    public IVfsFolderItem getCorrespondingFolderItem(IVfsWorkspace workspace) throws VfsException {
        return m_vfsVersion.getCorrespondingFolderItem(workspace);
    }

    public IVfsFolderItem getCorrespondingFolderItem(String workspacePath, IVfsContext context) throws VfsException {
        return m_vfsVersion.getCorrespondingFolderItem(workspacePath, context);
    }

    public boolean isSyncedOnClient(IVfsWorkspace workspace) {
        return m_vfsVersion.isSyncedOnClient(workspace);
    }

    public IVersionedFileSystemManager getVersionedFileSystemManager() {
        return m_vfsVersion.getVersionedFileSystemManager();
    }

    /**
     * discard and both undoDiscard forms pass the activity through unchanged, and any VfsException
     * reaches the caller as thrown.
     */
    public void discard(IVfsVersion discardTarget, IVfsActivity activity, IVfsWorkspace workspace) throws VfsException {
        m_vfsVersion.discard(discardTarget, activity, workspace);
    }

    public void undoDiscard(IVfsVersion discardTarget, IVfsActivity activity) throws VfsException {
        m_vfsVersion.undoDiscard(discardTarget, activity);
    }

    public void undoDiscard(IVfsActivity activity) throws VfsException {
        m_vfsVersion.undoDiscard(activity);
    }

    public int getLengthToAncestor(IVfsVersion ancestorVersion) {
        return m_vfsVersion.getLengthToAncestor(ancestorVersion);
    }

    public String getLocationInGraph() {
        return m_vfsVersion.getLocationInGraph();
    }

    public IVfsVersion[] getAncestors() {
        return m_vfsVersion.getAncestors();
    }

    public IVfsVersion getLatestPredecessor(IVfsWorkspace workspace) throws VfsException {
        return m_vfsVersion.getLatestPredecessor(workspace);
    }

    public boolean isVisibleInWorkspace(String workspaceRemotePath) throws VfsException {
        return m_vfsVersion.isVisibleInWorkspace(workspaceRemotePath);
    }

    public boolean isIntegratedIntoWorkspace(String workspaceURL) throws VfsException {
        return m_vfsVersion.isIntegratedIntoWorkspace(workspaceURL);
    }

    public String getVersionId() throws VfsException {
        return m_vfsVersion.getVersionId();
    }

    public String[] getActivatedInWorkspaceSet() {
        return m_vfsVersion.getActivatedInWorkspaceSet();
    }

    /**
     * The plural ISN and integration-date lookups, and their singular forms further down, are all
     * keyed by the same workspace path string and answered by the wrapped version.
     */
    public int[] getISNs(String workspacePath) {
        return m_vfsVersion.getISNs(workspacePath);
    }

    public Date[] getIntegrationDates(String workspacePath) {
        return m_vfsVersion.getIntegrationDates(workspacePath);
    }

    /**
     * Property access ignores the description field; only the wrapped version's properties are
     * returned.
     */
    public IVfsProperty[] getAllProperties() throws VfsException {
        return m_vfsVersion.getAllProperties();
    }

    public IVfsProperty getProperty(String propertyName) throws VfsException {
        return m_vfsVersion.getProperty(propertyName);
    }

    public Map getProperties(String[] propertyNames) throws VfsException {
        return m_vfsVersion.getProperties(propertyNames);
    }

	/**
	 * This is forwarded separately from getVersionHistory; whether any refresh happens is left to
	 * the wrapped version.
	 */
	public IVfsVersionHistory getVersionHistoryWithRefresh() {
		return m_vfsVersion.getVersionHistoryWithRefresh();
	}

	public IVfsActivity getCreatingActivity() {
		return m_vfsVersion.getCreatingActivity();
	}

	public String getLocationInGraph(String workspacePath) {
		return m_vfsVersion.getLocationInGraph(workspacePath);
	}

	/**
	 * Unlike getISN and getIntegrationDate, this lookup declares VfsException, which passes
	 * through to the caller.
	 */
	public Date getWorkspaceActivationTime(String workspacePath)
			throws VfsException {
		return m_vfsVersion.getWorkspaceActivationTime(workspacePath);
	}

	public int getISN(String workspacePath) {
		return m_vfsVersion.getISN(workspacePath);
	}

	public Date getIntegrationDate(String workspacePath) {
		return m_vfsVersion.getIntegrationDate(workspacePath);
	}

	/**
	 * This is the singular counterpart of getDiscardSourceVersions, narrowed by both a workspace
	 * and an activity; the wrapped version picks the result.
	 */
	public IVfsVersion getDiscardSourceVersion(IVfsWorkspace workspace,
			IVfsActivity activity) throws VfsException {
		return m_vfsVersion.getDiscardSourceVersion(workspace, activity);
	}

	/**
	 * Children are returned as the wrapped version gives them, so a tree built from this wrapper
	 * shows the version's own child objects, not further wrappers.
	 */
	public Object[] getChildrenObjects() throws VfsException {

		return m_vfsVersion.getChildrenObjects();
	}

}
