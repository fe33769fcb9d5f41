/*
 * Wraps a DeltaV version history for the versioned file system and keeps two caches. The first
 * maps every enhanced version by id. The second lists, per workspace path, the revisions of the
 * closed versions. Both are built at construction and rebuilt by refreshVersionSet. Id lookups
 * such as getVersion, getRootVersion and getLatestVersion wrap cached entries in new VfsVersion
 * objects bound to this history. Ordering queries such as getActiveVersion,
 * getRevisionsInWorkspace and getRevisionNumber sort a cached workspace list with
 * VfsRevisionComparator. Most public methods first go through getVfsManager(), which throws
 * IllegalStateException once the manager is released, and then call its checkState(). DeltaV
 * failures are logged and become null or empty results rather than exceptions.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionGraph;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsRevisionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the IVfsVersionHistory interface.
 */
class VfsVersionHistory implements IVfsVersionHistory {

    // the versioned file system manager
    private VersionedFileSystemManager      m_vfsManager                = null;

    // delta V version history
    private final IVersionHistory           m_versionHistory;

    // All versions within that version history. The key is the version id and
    // the value is an IEnhancedVersion object
    private HashMap                         m_allVersions;

    // the set of revision sets per workspace (key is workspace path)
    private HashMap                         m_workspaceRevisionSets     = new HashMap();

    /**
     * Shared logging location; every caught VcmFailure or exception in this class is reported
     * against it through LogUtil.
     */
    private static final Location LOCATION =
        Location.getLocation(VfsVersionHistory.class);

    /*
     * VfsVersionHistory Constructor requires a DTR version history.
     * 
     * @param versionHistory a delta V version history.
     */
    public VfsVersionHistory(VersionedFileSystemManager vfsManager,
        IVersionHistory versionHistory) throws VfsException {
        // The manager must be set before setInternalCollections runs, because
        // createWorkspaceRevisionSets reaches it through getVfsManager().
        m_vfsManager = vfsManager;
        m_versionHistory = versionHistory;
        // A VcmFailure while fetching the version set is only logged here. The object is then
        // still built, with an empty or partial version map and no workspace revision sets.
        setInternalCollections();
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getVersionSet()
     */
    public IVfsVersion[] getVersionSet() {
        getVfsManager().checkState();
        try {
            // Reads the set through getEnhancedVersionSet instead of m_allVersions. Each element
            // gets a new VfsVersion wrapper tied to this history.
            IEnhancedVersion[] versionSet = m_versionHistory.getEnhancedVersionSet();
            IVfsVersion[] vfsVersionSet = new IVfsVersion[versionSet.length];
            for (int i = 0; i < versionSet.length; i++) {
                vfsVersionSet[i] = new VfsVersion(
                        getVfsManager(),
                        versionSet[i],
                        this);
            }
            return vfsVersionSet;
        } catch (VcmFailure e) {
            LogUtil.logCaughtException(LOCATION, e);
            // Callers must handle null here, which is distinct from the empty array returned for a
            // history without versions.
            return null;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getRootVersion()
     */
    public IVfsVersion getRootVersion() {
        getVfsManager().checkState();
        try {
            // The root id from the DeltaV history is resolved against the cached map. A root not
            // present at the last cache build therefore yields null.
            IEnhancedVersion rootVersion = (IEnhancedVersion) m_allVersions.get(m_versionHistory.getRootVersion()
                .getVersionId());
            if (rootVersion != null) {
                return new VfsVersion(getVfsManager(), rootVersion, this);
            }
            return null;
        } catch (VcmFailure e) {
            LogUtil.logCaughtException(LOCATION, e);
            return null;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getActiveVersion(com.dranero.dtr.client.lib.vfs.IVfsWorkspace)
     */
    public IVfsVersion getActiveVersion(IVfsWorkspace workspace) {
        getVfsManager().checkState();
        checkParameterState(workspace);
        return getActiveVersion(workspace.getAbsoluteRemotePath());
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getActiveVersion(java.lang.String)
     */
    public IVfsVersion getActiveVersion(String workspaceRemotePath) {
        getVfsManager().checkState();
        // Keys in m_workspaceRevisionSets are stored with a trailing remote separator, so the path
        // must be passed in that form to find any revisions.
        ArrayList revisionsInWorkspace = (ArrayList) m_workspaceRevisionSets.get(workspaceRemotePath);
        if (revisionsInWorkspace == null || revisionsInWorkspace.size() == 0) {
            return null;
        }
        // Sorts the cached list in place and takes its first element as the active version, so the
        // result follows VfsRevisionComparator's order for this workspace.
        Collections.sort(revisionsInWorkspace, new VfsRevisionComparator(workspaceRemotePath));
        return ((IVfsRevision) revisionsInWorkspace.get(0)).getVersion();
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getPath()
     */
    public String getPath() {
        getVfsManager().checkState();
        return m_versionHistory.getDecodedPath();
    }

    /*
     * see interface documentation
     */
    public void refreshVersionSet() {
        getVfsManager().checkState();
        try {
            m_versionHistory.refreshVersionSet();
            // Rebuilds both caches only after a successful DeltaV refresh. If the refresh throws,
            // the old caches stay as they were.
            setInternalCollections();
        } catch (VcmFailure e) {
            LogUtil.logCaughtException(LOCATION, e);
        }
    }

    /**
     * m_allVersions is replaced before the fetch. If the fetch fails, it stays empty or partly
     * filled and m_workspaceRevisionSets keeps its previous value, which is empty during
     * construction.
     */
    private void setInternalCollections() {
        try {
            m_allVersions = new HashMap();
            IEnhancedVersion[] versionSet = m_versionHistory.getEnhancedVersionSet();
            for (int i = 0; i < versionSet.length; i++) {
                // A repeated version id overwrites the earlier entry, so the map holds one version
                // per id.
                m_allVersions.put(versionSet[i].getVersionId(), versionSet[i]);
            }
            // Must run after the map is filled, because the revision sets are built from
            // m_allVersions.values().
            createWorkspaceRevisionSets();
        } catch (VcmFailure e) {
            LogUtil.logCaughtException(LOCATION, e);
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getVersionInClientWorkspace(com.dranero.dtr.client.lib.vfs.IVfsWorkspace)
     */
    public IVfsVersion getVersionInClientWorkspace(IVfsWorkspace workspace) {
        getVfsManager().checkState();
        checkParameterState(workspace);

        try {
            // get the version of the root folder in the client workspace
            VfsVersion rootVersion = (VfsVersion) getRootVersion();
            String vcrPath = rootVersion.getVcrPathForWorkspace(workspace);

            IVersionedFileSystemManager manager =
                VersionedFileSystemFactory
                    .getVersionedFileSystemManager(workspace.getContext());
            // The root folder's repository path and its connection template id are mapped to a
            // local path by the workspace context. Null means there is no local mapping, and so no
            // client version.
            String absoluteLocalPath =
                workspace.getContext().getAbsoluteLocalPath(rootVersion.getDvVersion().getConnectionTemplID(), vcrPath);
            if (absoluteLocalPath == null) {
                return null;
            }
            IVfsFolderItem folderItem = manager.getFolderItem(absoluteLocalPath);
            if (folderItem == null) {
                return null;
            }
            IVfsVersion syncdVersion = folderItem.asFile().getSyncedVersion();
            if (syncdVersion == null) {
                return null;
            }
            // Only the synced version's id is used. It is resolved again through getVersion, so
            // the result is bound to this history and is null when the id is not cached.
            syncdVersion = getVersion(((VfsVersion) syncdVersion).getVersionId());
            if (syncdVersion == null) {
                return null;
            }

            // An item that is not checked out reports its synced version directly. Otherwise an
            // open successor that is synced on the client stands for the checked-out state.
            if (folderItem.asFile().getActivityState().equals(VfsFolderItemActivityState.NOT_CHECKED_OUT)) return syncdVersion;

            IVfsVersionRelation[] successorRelations = syncdVersion.getSuccessorRelationSet();

            // Successors are scanned in relation order and the first open, client-synced one wins.
            // If none qualifies, the synced version itself is returned.
            for (int i = 0; i < successorRelations.length; i++) {
                IVfsVersion successor = getVersion(successorRelations[i].getTargetVersionId());
                if (successor != null && successor.isOpen() && successor.isSyncedOnClient(workspace)) {
                    syncdVersion = successor;
                    break;
                }
            }

            return syncdVersion;
        }
        catch (VfsException vfsException) {
            LogUtil.logCaughtException(LOCATION, vfsException);
            return null;
        }
        catch (Exception exception) {
            LogUtil.logCaughtException(LOCATION, exception);
            return null;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getLatestVersion(com.dranero.dtr.client.lib.vfs.IVfsActivity)
     */
    public IVfsVersion getLatestVersion(IVfsActivity activity) {
        getVfsManager().checkState();
        checkParameterState(activity);
        try {
            // The activity is cast to VfsActivity to reach its DeltaV activity.
            // checkParameterState has already ensured it belongs to the same manager.
            IVersion deltavVersion =
                m_versionHistory.getLatestVersion(((VfsActivity) activity).getDeltaVActivity());
            // The latest version is matched against the cached map, so a version created after the
            // last refresh yields null.
            IEnhancedVersion enhancedVersion = (IEnhancedVersion) m_allVersions.get(deltavVersion.getVersionId());
            if (enhancedVersion == null) {
                return null;
            }
            return new VfsVersion(getVfsManager(), enhancedVersion, this);
        } catch (VcmFailure e) {
            LogUtil.logCaughtException(LOCATION, e);
            return null;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getVersion(java.lang.String)
     */
    public IVfsVersion getVersion(String versionId) {
        getVfsManager().checkState();
        // A pure cache lookup with no DeltaV call; refreshVersionSet must run first for newer
        // versions to be found.
        IEnhancedVersion version = (IEnhancedVersion) m_allVersions.get(versionId);
        if (version != null) {
            return new VfsVersion(getVfsManager(), version, this);
        }
        return null;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getVersionedFileSystemManager()
     */
    public IVersionedFileSystemManager getVersionedFileSystemManager() {
        return getVfsManager();
    }

    /**
     * @return Instance of VersionedFileSystemManager.
     */
    public VersionedFileSystemManager getVfsManager() {
        // A null manager is refused in the same way as a released one, so no wrapper can act on a
        // manager after its release.
        if (m_vfsManager != null && !m_vfsManager.isReleased()) {
            return m_vfsManager;
        }
        throw new IllegalStateException("Versioned file system manager was released");
    }
    
    /**
     * Checks if the given <code>IVfsWorkspace</code> has to be paired with this VfsManager.
     * 
     * @throws IllegalArgumentException if the VfsManager's not equal.
     */
    private void checkParameterState(IVfsWorkspace workspace) {
        // Compares by reference, so a distinct manager object always fails the check, even if it
        // is equal.
        if (workspace.getVersionedFileSystemManager() != getVersionedFileSystemManager()) {
            throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager"); 
        }
    }

    /**
     * Checks if the given <code>IVfsActivity</code> has to be paired with this VfsManager.
     * 
     * @throws IllegalArgumentException if the VfsManager's not equal.
     */
    private void checkParameterState(IVfsActivity activity) {
        if (activity.getVersionedFileSystemManager() != getVersionedFileSystemManager()) {
            throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager"); 
        }
    }

    /*
     * returns the latest predecessor by checking the maximum revision number of all predecessors.
     */
    static IVersion preliminary__getLatestPredecessor(IWorkingResource dvWorkingResource,
        VfsWorkspace workspace) throws VfsException {
        IVfsVersion latestPredecessor = null;
      	// The empty array only initialises the variable; a failing getPredecessorSet throws a
      	// VfsException instead of continuing.
      	IVersion[] dvVersions = new IVersion[0];
        try {
      		dvVersions = dvWorkingResource.getPredecessorSet();
    	} catch (VcmFailure vcmFailure) {
    		throw new VfsException("Accessing DeltaV working resource failed", vcmFailure);
    	};
        if (dvVersions.length == 0) {
        	// should never happen!
        	throw new VfsException("Predecessor set is empty");
        } else if (dvVersions.length != 1) {
            // Multiple predecessors: we take the predecessor for which
            // getRevisionNumber returns the highest value.
            String workspacePath = workspace.getAbsoluteRemotePath();
            // The history of the first predecessor is fetched with a refresh and used to rank
            // every predecessor against this workspace's path.
            IVfsVersionHistory versionHistory =
                (new VfsVersion(workspace.getVfsManager(), dvVersions[0])).getVersionHistoryWithRefresh();

            // getRevisionNumber never returns less than 0, so starting at -1 guarantees that some
            // predecessor is chosen. Example: numbers 0, 4 and 1 pick the second predecessor.
            int maxRevisionNumber = -1;
            IVfsVersion versionWithMaxRevisionNumber = null;
            for (int i = 0; i < dvVersions.length; i++) {
                IVfsVersion version = new VfsVersion(workspace.getVfsManager(), dvVersions[i]);
                int revisionNumber = versionHistory.getRevisionNumber(version, workspacePath);
                // Only a strictly higher number replaces the choice, so on equal numbers the
                // earlier predecessor wins, and when none ranks above 0 it is the first one.
                if (revisionNumber > maxRevisionNumber) {
                    maxRevisionNumber = revisionNumber;
                    versionWithMaxRevisionNumber = version;
                }
            }
            latestPredecessor = versionWithMaxRevisionNumber;
        } else {
            latestPredecessor = new VfsVersion(workspace.getVfsManager(), dvVersions[0]);
        }
	    // The chosen wrapper is unwrapped back to its DeltaV version, which is the result the
	    // caller receives.
	    return ((VfsVersion) latestPredecessor).getDvVersion();
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getClosedVersionWithMaxSequenceNumber(com.dranero.dtr.client.lib.vfs.IVfsWorkspace)
     */
    public IVfsVersion getClosedVersionWithMaxSequenceNumber(IVfsWorkspace workspace) {
        // A new graph of the whole history is built on each call; nothing is cached.
        VfsVersionGraph vGraph = new VfsVersionGraph(this);

        // finding the workspace line of descent, to not visualize history of
        // others
        IVfsVersionGraph.IVfsLineOfDescent lineOfDescent = vGraph.getDescentLine(workspace.getAbsoluteRemotePath());
        // A workspace without its own line of descent has no closed version to report.
        if (lineOfDescent == null) {
            return null;
        }

        // checking if inside this line is at least one closed node
        IVfsVersionGraph.IVfsVersionElement[] rootElements = lineOfDescent.getRootElements();
        IVfsVersionGraph.IVfsVersionElement closedRootElement = null;
        // When several roots are closed, the loop keeps the last one rather than the first.
        for (int i = 0; i < rootElements.length; i++) {
            if (!rootElements[i].getVersion().isOpen()) {
                closedRootElement = rootElements[i];
            }
        }
        if (closedRootElement == null) {
            return null;
        }

		IVfsVersionGraph.IVfsVersionElement lastElementInLineOfDescent = closedRootElement;
        // Follows only the first line successor and stops before the first open version. Example:
        // closed A, then closed B, then open C returns B; closed A, then closed B with no
        // successor, also returns B.
        while (lastElementInLineOfDescent.getLineSuccessors().size() > 0) {
            IVfsVersionGraph.IVfsVersionElement firstLineSuccessor =
                (IVfsVersionGraph.IVfsVersionElement) lastElementInLineOfDescent.getLineSuccessors().get(0);
            if (firstLineSuccessor.getVersion().isOpen()) {
                return lastElementInLineOfDescent.getVersion();
            }
            lastElementInLineOfDescent = firstLineSuccessor;
        }
        
        return lastElementInLineOfDescent.getVersion();
    }

    /**
     * Creates the internal revision collection objects.
     */
    private void createWorkspaceRevisionSets() {
        // A fresh map replaces the old one, so a rebuild never mixes old and new revisions.
        m_workspaceRevisionSets = new HashMap();
        VersionedFileSystemManager vfsManager = getVfsManager();
        Iterator iter = m_allVersions.values().iterator();
        IVfsVersion vfsVersion = null;
        while (iter.hasNext()) {
            IEnhancedVersion dvVersion = (IEnhancedVersion) iter.next();
            vfsVersion = new VfsVersion(vfsManager, dvVersion, this);
            // Open versions get no revisions, which is why getRevisionNumber numbers open versions
            // separately.
            if (vfsVersion.isOpen()) {
                continue;
            }
            // A closed version adds one VfsRevision per ISN in each workspace it is activated in.
            String[] visibleWorkspaces = vfsVersion.getActivatedInWorkspaceSet();
            for (int i = 0; i < visibleWorkspaces.length; i++) {
                // Create Vfs revisions.
                ArrayList revisionsInWorkspace =
                    (ArrayList) m_workspaceRevisionSets.get(PathUtilities.assureTrailingSeparator(
                        visibleWorkspaces[i], PathUtilities.REMOTE_FILESERVICE));
                // Null means this is the first version seen for the normalised workspace key. Both
                // branches add the same revisions and differ only in whether a new list is stored.
                if (revisionsInWorkspace == null) {
                    ArrayList revisions = new ArrayList();
                    int[] ISNs = vfsVersion.getISNs(visibleWorkspaces[i]);
                    for (int j = 0; j < ISNs.length; j++) {
                        revisions.add(new VfsRevision(vfsVersion, ISNs[j], visibleWorkspaces[i]));
                    }
                    m_workspaceRevisionSets.put(PathUtilities.assureTrailingSeparator(
                        visibleWorkspaces[i], PathUtilities.REMOTE_FILESERVICE), revisions);
                } else {
                    int[] ISNs = vfsVersion.getISNs(visibleWorkspaces[i]);
                    for (int j = 0; j < ISNs.length; j++) {
                        revisionsInWorkspace.add(new VfsRevision(vfsVersion, ISNs[j],
                            visibleWorkspaces[i]));
                    }
                }
            }
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getRevisionsInWorkspace(java.lang.String)
     */
    public IVfsRevision[] getRevisionsInWorkspace(String workspacePath) {
        // A null path yields an empty array rather than null, and so does an unknown path or an
        // empty list.
        if (workspacePath == null) {
            return new IVfsRevision[0];
        }

        ArrayList revisionsInWorkspace = (ArrayList) m_workspaceRevisionSets.get(workspacePath);
        if (revisionsInWorkspace != null && revisionsInWorkspace.size() != 0) {
            // Sorting also reorders the cached list in place, which later getActiveVersion and
            // getRevisionNumber calls see too.
            Collections.sort(revisionsInWorkspace, new VfsRevisionComparator(workspacePath));
            return (IVfsRevision[]) revisionsInWorkspace
                .toArray(new IVfsRevision[revisionsInWorkspace.size()]);
        }

        return new IVfsRevision[0];
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getRevisionNumber(com.dranero.dtr.client.lib.vfs.IVfsVersion,
     *      java.lang.String)
     */
    public int getRevisionNumber(IVfsVersion version, String workspacePath) {
        // 0 means no number. It is returned for null arguments, for a workspace without revisions
        // and for a version not found among them.
        if (version == null || workspacePath == null) {
            return 0;
        }

        ArrayList revisionsInWorkspace = (ArrayList) m_workspaceRevisionSets.get(workspacePath);
        if (revisionsInWorkspace == null || revisionsInWorkspace.size() == 0) {
            return 0;
        }

        if (version.isOpen()) {
            // An open version counts as one past the newest closed revision. Example: with 4
            // revisions it gets 5.
            return revisionsInWorkspace.size() + 1;
        }

        // Maybe not very performant but I would like to re-use code here.
        Collections.sort(revisionsInWorkspace, new VfsRevisionComparator(workspacePath));
        IVfsRevision[] revisions = (IVfsRevision[]) revisionsInWorkspace
            .toArray(new IVfsRevision[revisionsInWorkspace.size()]);

        for (int i = 0; i < revisions.length; i++) {
            if (revisions[i].getVersion().equals(version)) {
                // Numbers count down from the front of the sorted array, and the first match wins.
                // Example: with 4 revisions, index 0 returns 4 and index 3 returns 1.
                return revisions.length - i;
            }
        }

        return 0;
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsVersionHistory#getVersionsInWorkspace(java.lang.String)
     */
    public IVfsVersion[] getVersionsInWorkspace(String workspacePath) {
        // not supported, always returns null
        return null;
    }

}
