/*
 * Keeps the activity-related state of one versioned file or folder, meaning the DeltaV new and
 * working resources it holds per activity, in step with the server, the local disc and the sync
 * database. Uncheckout and checkin first drop the per-activity resource and reset the activity
 * state. They then adjust the activity, sync entry and location state. Reads such as version, URL
 * and newest resource pick, in a fixed order of preference, from the new resources, the working
 * resources, the synced version and the base class. Writes such as properties and upload first
 * check the manager state and whether the workspace is modifiable, and log a FAILED action before
 * rethrowing.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {

    private VfsWorkspace m_workspace;
    /**
     * Maps each activity to the resource it created for this item; values are cast to
     * ICreatedResource on read.
     */
    private HashMap m_dvNewResources = new HashMap<>();
    /**
     * Maps each activity to the working resource of a checkout of this item; values are cast to
     * IWorkingResource on read.
     */
    private HashMap m_dvWorkingResources = new HashMap<>();

    /**
     * Closed set of choices for what uncheckout does to the local file; callers pass one of the
     * three constants and the code compares them by identity, so no further instances can be
     * created.
     */
    static class ActionOnLocalDisc {
        static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT = new ActionOnLocalDisc("remove file");
        static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION =
            new ActionOnLocalDisc("resync checked out file version");
        static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT = new ActionOnLocalDisc("dont change file content");

        private String m_action;

        private ActionOnLocalDisc(String action) {
            m_action = action;
        }
    }

    /**
     * Works on the activity state as it still is, so it must run before that state is reset. Items
     * created in the activity are left alone, and unmounted items have no local copy. For an edit
     * checkout of a file, the action picks resync, removal or only making the file read-only. For
     * a delete checkout, resync recreates the local file or folder unless the item exists only on
     * the server.
     */
    void refreshLocalFileSystemAfterUncheckout(ActionOnLocalDisc handleLocalFile) throws VfsException {
        if (isMounted() == false) {
            return;
        }

        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
            return;
        }

        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
            if (asFile() != null) {
                if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {
                    ((VfsFile) asFile()).resyncCheckedOutVersion();
                } else if (handleLocalFile == ActionOnLocalDisc.REMOVE_FILE_FROM_CLIENT) {
                    ((VfsFile) asFile()).removeCheckedOutVersionFromClient();
                } else {
                    // TODO discuss if this is OK for all callers
                    getLocalFile().setReadOnly();
                }
            }
            // Folders checked out for edit have nothing to restore on disc.
            return;
        }

        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
                return;
            }

            if (asFile() != null) {
                if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {

                    try {
                        // createNewFile returns false when the file already exists, so an existing
                        // file is not overwritten but reported as an error.
                        if (!m_localFile.createNewFile()) {
                            throw new VfsException("Recreate local file failed: can't overwrite existing file: "
                                + getLocalPath());
                        }
                    } catch (IOException e) {
                        throw new VfsException("Recreate local file failed: " + getLocalPath(), e);
                    }

                    ((VfsFile) asFile()).resyncCheckedOutVersion();
                }
            } else if (asFolder() != null) {
                if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {
                    // The result of mkdirs is not checked, so a folder that already exists is not
                    // an error here.
                    m_localFile.mkdirs();
                }
            } else {
                // An item checked out for delete that is neither file nor folder cannot be
                // restored.
                throw new VfsException(
                    "Internal error: illegal state of folder item that is checked out for delete: " + getLocalPath());
            }
            return;
        }
    }

    /**
     * The order matters: the per-activity resource and activity state are cleared first, then the
     * activity is told, and the sync entry is updated last because it tests for NOT_CHECKED_OUT.
     */
    private void refreshInternalStateAfterUncheckout(VfsActivity activity) throws VfsException {
        refreshFolderItemStateAfterUncheckout(activity);

        IVfsActivityElement activityElement = activity.getActivityElement(getAbsoluteRemotePath());
        if (activityElement != null) {
            // the activity element is left in place but marked invalid
            ((VfsActivityElement) activityElement).setInvalid(true);
        }

        activity.refreshActivityStateAfterUncheckout(this);

        refreshSyncDBEntryAfterUncheckout();
    }

    /**
     * Only acts once the item is no longer checked out. An entry never synced belongs only to the
     * undone change and is dropped. A synced entry has its pending upload cleared, and for files
     * the last remote sync time is restored from the entry.
     */
    void refreshSyncDBEntryAfterUncheckout() {
        if (isMounted() == false) {
            return;
        }

        if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            SyncDB syncDB = getSyncDB();
            SyncEntry syncEntry = (syncDB == null ? null : syncDB.getEntry(getLocalPath()));
            if (syncEntry != null) {
                if (!syncEntry.isSynced()) {
                    syncDB.removeEntry(getLocalPath());
                } else {
                    syncEntry.resetUploadTimestamp();
                    if (asFile() != null) {
                        syncDB.getSyncDbMget().setLastRemoteSyncTime(getLocalPath(),
                            syncEntry.getRemoteSyncTime());
                    }
                }
            }
        }
    }

    /**
     * A null result from removing the working resource is taken to mean the item was created in
     * this activity, so the new resource is removed instead.
     */
    void refreshFolderItemStateAfterUncheckout(VfsActivity activity) throws VfsException {
        if (removeDvWorkingResource(activity) == null) {
            removeDvNewResource(activity);
        }
        removeActivityAndResetActivityState(activity);
    }

    /**
     * Validation order: manager state, activity parameter, activity workspace, then modifiability;
     * only the modifiability failure is recorded as a FAILED action.
     */
    public void setProperty(String name, String value, IVfsActivity activity) throws VfsException {
        getVfsManager().checkState();
        checkParameterState(activity);
        ((VfsActivity) activity).checkWorkspace(getWorkspace());
        try {
            checkIsModifiable();
        } catch (VfsException ex) {
            VfsException e =
                new VfsException("Setting property is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        checkDiscardTargetVersionInOpenActivities(VfsActionType.UNSPECIFIED);
        getVfsManager().getPropertiesFeature().setProperty(this, name, value, activity);
    }

    /**
     * Unlike setProperty, this does the checkout itself and then removes the property on this
     * activity's newest resource.
     */
    public void removeProperty(String name, IVfsActivity activity) throws VfsException {
        getVfsManager().checkState();
        checkParameterState(activity);
        ((VfsActivity) activity).checkWorkspace(getWorkspace());
        try {
            checkIsModifiable();
        } catch (VfsException ex) {
            VfsException e =
                new VfsException("Removing property is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        checkDiscardTargetVersionInOpenActivities(VfsActionType.UNSPECIFIED);
        // Ensures a new or working resource exists for this activity, so the lookup below finds it
        // before the synced version.
        ensureCheckoutForPropertyHandling(activity);

        internalRemoveProperty(getNewestDeltaVResource((VfsActivity) activity), name);
    }

    /**
     * Checks out the folder item for property handling if necessary.
     *
     * Precondition:
     * - activity is non null
     * - activity is open on this workspace
     *   (no check is performed)
     */
    void ensureCheckoutForPropertyHandling(IVfsActivity activity) throws VfsException {
        if (activity == null) {
            throw new IllegalArgumentException("Parameter activity must be non-null.");
        }

        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
            throw new VfsException("Folder item cannot be changed, because it is deleted");
        }

        if (asActivityRecordedFolderItem().getActivityState()
            == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            throw new VfsException("Folder item cannot be changed, because it is checked out for delete");
        }

        // Folders are compared against the open activities by identity, because a folder may be
        // checked out in several activities at once; files are checked out only when no checkout
        // exists at all.
        if (this instanceof IVfsFolder) {
            // folders are checked out for edit unless the given activity is already open on them
            IVfsActivity[] activities = getOpenActivities();
            for (int i = 0; i < activities.length; i++) {
                if (activity == activities[i]) {
                    return;
                }
            }
            checkOutForEdit(activity);
        } else {
            if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                checkOutForEdit(activity);
            }
        }
    }

    /**
     * Prefers the history of the synced version. Otherwise it asks the VCR if it is versioned; any
     * failure is logged and turned into null, so callers must handle null.
     */
    public IVfsVersionHistory refreshAndGetVersionHistory() {
        getVfsManager().checkState();

        if (getSyncedVersion() != null) {

            return getSyncedVersion().getVersionHistory();

        } else {

            try {

                if (m_dvVcr != null && m_dvVcr.isVersioned()) {
                    return new VfsVersionHistory(getVfsManager(),
                        m_dvVcr.getAsVersionControlled().getVersionHistory());
                } else {
                    return null;
                }

            } catch (VcmFailure vcmFailure) {
                LogUtil.logException(LOCATION, vcmFailure);
                return null;
            } catch (VfsException ignoreAlreadyLogged) {
                LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
                return null;
            }
        }
    }

    /**
     * Only checks the manager state; the result is always null for any sequence number.
     */
    public IVfsVersion refreshAndGetVersion(String versionSequenceNumber) {
        getVfsManager().checkState();
        return null;
    }

    /* package */ICreatedResource getDvNewResource() {
        // An item checked out in several activities may have several new resources; which one is
        // returned depends on HashMap iteration order.
        if (m_dvNewResources.size() == 0) {
            return null;
        }

        // returns the new resource of any of the activities
        Iterator iterator = m_dvNewResources.values().iterator();
        return (ICreatedResource) iterator.next();
    }

    /* package */ICreatedResource getDvNewResource(VfsActivity activity) {
        return (ICreatedResource) m_dvNewResources.get(activity);
    }

    /* package */Iterator getDvNewResources() {
        return m_dvNewResources.values().iterator();
    }

    /* package */IWorkingResource getDvWorkingResource() {
        // Same as getDvNewResource(): with more than one activity, the returned working resource
        // is not defined by any order.
        if (m_dvWorkingResources.size() == 0) {
            return null;
        }

        // returns the working resource of any of the activities
        Iterator iterator = m_dvWorkingResources.values().iterator();
        return (IWorkingResource) iterator.next();
    }

    /* package */IWorkingResource getDvWorkingResource(VfsActivity activity) {
        return (IWorkingResource) m_dvWorkingResources.get(activity);
    }

    /* package */Iterator getDvWorkingResources() {
        return m_dvWorkingResources.values().iterator();
    }

    /**
     * Unmounted items report the active version on the server. Mounted items report the version
     * recorded in the sync entry at the last sync. They fall back to the active version when no
     * entry exists.
     */
    public IVfsVersion refreshAndGetVersion() throws VfsException {
        getVfsManager().checkState();

        if (null == m_dvVcr) {
            return null;
        }

        IVersion requestVersion = null;

        if (!isMounted()) {
            try {
                IVersion dvVersion = m_dvVcr.getAsVersionControlled().getActiveVersion();
                return new VfsVersion(getVfsManager(), dvVersion);
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Get current version from repository failed", vcmFailure);
            }
        }

        SyncDB syncDb = getSyncDB();
        SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
        if (syncEntry != null) {
            String versionUrl = syncEntry.getVersionUrl();
            // An empty, missing or sentinel URL means the sync data cannot name a version, so the
            // caller is asked to sync again rather than given a guess.
            if (versionUrl == null || versionUrl.length() == 0
                || versionUrl.equals("UNKNOWN_VERSION_URL")) {
                throw new VfsException("Get version failed because of missed sync data, please sync again");
            }
            try {
                URL url = new URL(versionUrl);
                IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
                // The URL path is already encoded, hence ENCODED here, whereas createVcrResource
                // passes a decoded path.
                requestVersion = factory.createVersion(m_dvVcr.getConnectionTemplID(), url.getPath(),
                    PathEncodingFlag.ENCODED);
            } catch (MalformedURLException x) {
                throw new VfsException("Internal error: Get version failed because of malformed URL", x);
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Get DeltaV version resource failed", vcmFailure);
            }
        } else {
            try {
                IVersion dvVersion = m_dvVcr.getAsVersionControlled().getActiveVersion();
                return new VfsVersion(getVfsManager(), dvVersion);
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Get DeltaV version resource failed", vcmFailure);
            }
        }
        return new VfsVersion(getVfsManager(), requestVersion);
    }

    public String getBrowsePath() throws VfsException {
        getVfsManager().checkState();
        int connectionTemplateId = getConnectionTemplateId();
        return getBrowsePath(connectionTemplateId);
    }

    /**
     * Uses the first browse root, in array order, that has the same connection template and
     * prefixes this path. Example: root "/a/b/" and path "/a/b/c.txt" gives substring(4) =
     * "/c.txt", because cutting one character short keeps the leading slash. Returns null when no
     * root matches.
     */
    String getBrowsePath(int connectionTemplateId) throws VfsException {

        IVfsRemoteLocator[] rootLocators = getWorkspace().getContext().getBrowseRootRemoteLocators();

        for (int i = 0; i < rootLocators.length; i++) {
            IVfsRemoteLocator rootLocator = rootLocators[i];
            if (rootLocator.getConnectionTemplateId() == connectionTemplateId) {
                if (getPath().startsWith(rootLocator.getAbsoluteRemotePath())) {
                    return getPath().substring(rootLocator.getAbsoluteRemotePath().length() - 1);
                }
            }
        }

        return null;
    }

    /**
     * The deletion flag is read from the working resource before anything is cleared, because it
     * decides both the VCR and the final location state.
     */
    void refreshInternalStateAfterCheckin(String absoluteRemotePath, VfsVersion version, VfsActivity activity)
        throws VfsException {

        boolean wasDeleted = false;
        IWorkingResource dvWorkingResource = getDvWorkingResource(activity);
        if (null != dvWorkingResource) {
            try {
                wasDeleted = dvWorkingResource.markedForDeletion();
            } catch (VcmFailure vcmFailure) {
                // On failure the activity state and working resource are dropped before
                // rethrowing, so the item is not left checked out in an activity that has been
                // checked in.
                removeActivityAndResetActivityState(activity);
                removeDvWorkingResource(activity);
                throw new VfsException("Check if DeltaV resource was deleted failed", vcmFailure);
            }
        }

        try {
            boolean isFirstVersion = false;
            // A first checkin has no VCR yet, so one is created at the remote path; a deletion
            // moves the item to the VCR under the deleted-items path.
            if (m_dvVcr == null) {
                // folder item has no version yet
                isFirstVersion = true;
                m_dvVcr = createVcrResource(absoluteRemotePath,
                    ((VfsWorkspace) getWorkspace()).getConnectionTemplateId());
            } else if (wasDeleted) {
                m_dvVcr = createDeletedVcrResource();
            }
            // else ... m_dvVcr is still up to date

            if (m_dvVcr != null) {
                // isFirstVersion tells the VCR whether this checkin created its version history.
                m_dvVcr.getAsVersionControlled()
                    .localUpdate(version.getDvVersion(), isFirstVersion, activity.getDeltaVActivity());
            }

        } catch (VcmFailure vcmFailure) {
            removeActivityAndResetActivityState(activity);
            removeDvNewResource(activity);
            throw new VfsException("Get DeltaV resource failed", vcmFailure);
        }

        setSyncedVersion(version);
        VfsVersion activeVersion = null;
        // A deleted item keeps a null active version. If the server lookup fails, the checked-in
        // version is used, so it compares equal below and the item counts as synced to latest.
        if (!wasDeleted) {
            try {
                activeVersion =
                    new VfsVersion(getVfsManager(), m_dvVcr.getAsVersionControlled().getActiveVersion());
            } catch (VcmFailure vcmFailure) {
                LogUtil.logCaughtException(LOCATION, new VfsException(
                    "Get active version for checked in folder item failed: " + getLocalPath(), vcmFailure));
                activeVersion = version;
            }
        }
        setActiveVersion(activeVersion);

        // Removes whichever per-activity resource exists, as in
        // refreshFolderItemStateAfterUncheckout, before the activity state is reset last.
        if (removeDvWorkingResource(activity) == null) {
            removeDvNewResource(activity);
        }
        if (wasDeleted) {
            // This branch must come first, since activeVersion is null for deleted items.
            setLocationState(VfsFolderItemLocationState.DELETED);
        } else if (version.getPath().equals(activeVersion.getPath())) {
            setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
        } else {
            setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
        }

        removeActivityAndResetActivityState(activity);
    }

    static IResource createVcrResource(String absoluteRemotePath, int connectionTemplateId) throws VfsException {
        IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();

        IResource dvVcr;
        try {
            dvVcr = factory.createVCR(connectionTemplateId, absoluteRemotePath, PathEncodingFlag.DECODED);
        } catch (VcmFailure vcmFailure) {
            throw new VfsException("Internal error: Creating DeltaV resource failed: " + absoluteRemotePath,
                vcmFailure);
        }
        return dvVcr;
    }

    private IResource createDeletedVcrResource() throws VfsException {
        return createDeletedVcrResource((VfsWorkspace) getWorkspace(), getObjectID());
    }

    /**
     * A deleted item's VCR lives at a special path derived from the workspace and the object id,
     * rather than at its former path.
     */
    static IResource createDeletedVcrResource(VfsWorkspace workspace, String objectId) throws VfsException {
        String deletedVcrPath =
            VfsSpecialPaths.getAbsoluteRemotePathOfDeletedVcr(workspace, objectId);
        IResource result = createVcrResource(deletedVcrPath, workspace.getConnectionTemplateId());
        return result;
    }

    /**
     * Falls back to building the URL from the working or new resource when the base class has
     * none; the working resource is tried first here, the reverse of getNewestDeltaVResource.
     */
    public String getUrl() throws VfsException {
        getVfsManager().checkState();

        String url = super.getUrl();
        if (url != null) {
            return url;
        }

        Logbook.getWarnChapter(2).println("No VCR and no local file.");
        IResource dvResource = getDvWorkingResource();
        if (dvResource == null) {
            dvResource = getDvNewResource();
        }
        if (dvResource != null) {
            String workspaceUrl = ((VfsWorkspace) getWorkspace()).m_dvVcr.getPersistentURL();

            try {
                IProperty xcmPath = dvResource.getProperty(VfsXcmProperty.XCM_PATH_PROPERTY_NAME);
                if (xcmPath != null && xcmPath.getValue() != null) {
                    // The XCM path property's first character is dropped before encoding. It is
                    // then appended after the workspace URL, which is given a trailing separator,
                    // so a path like "/src/x" is joined as "src/x".
                    return PathUtilities.assureTrailingSeparator(
                        workspaceUrl, PathUtilities.REMOTE_FILESERVICE)
                        + Encoder.encodePath(xcmPath.getValue().substring(1));
                }
            } catch (VcmFailure vcmFailure) {
                LogUtil.logException(LOCATION, vcmFailure);
            }
        }

        Logbook.getErrorChapter(2).println(
            "No VCR and no local file and getting URL via new or working resource failed.");
        return null;
    }

    // TODO other methods may use this method too (for example refreshAndGetVersionHistory())
    IResource getAnyInitializedDvResource() {
        IResource resource = super.getAnyInitializedDvResource();
        if (resource == null && m_dvWorkingResources != null && m_dvWorkingResources.size() > 0) {
            IResource workingResource = (IResource) m_dvWorkingResources.values().iterator().next();
            if (workingResource != null && workingResource.isInitialized()) {
                resource = workingResource;
            }
        }
        if (resource == null && m_dvNewResources != null && m_dvNewResources.size() > 0) {
            IResource newResource = (IResource) m_dvNewResources.values().iterator().next();
            if (newResource != null && newResource.isInitialized()) {
                resource = newResource;
            }
        }
        return resource;
    }

    /**
     * Preference order: new resource, working resource, synced version, then the base class; with
     * several activities the new or working resource chosen is not defined.
     */
    IResource getNewestDeltaVResource() {
        ICreatedResource dvNewResource = getDvNewResource();
        if (dvNewResource != null) {
            return dvNewResource;
        }

        IWorkingResource dvWorkingResource = getDvWorkingResource();
        if (dvWorkingResource != null) {
            return dvWorkingResource;
        }

        if (getSyncedVersion() != null) {
            return ((VfsVersion) getSyncedVersion()).getDvVersion();
        }

        return super.getNewestDeltaVResource();
    }

    /**
     * Same order as the no-argument variant, but new and working resources are only those of this
     * activity; the synced version and base class do not depend on the activity.
     */
    IResource getNewestDeltaVResource(VfsActivity activity) {
        ICreatedResource dvNewResource = getDvNewResource(activity);
        if (dvNewResource != null) {
            return dvNewResource;
        }

        IWorkingResource dvWorkingResource = getDvWorkingResource(activity);
        if (dvWorkingResource != null) {
            return dvWorkingResource;
        }

        if (getSyncedVersion() != null) {
            return ((VfsVersion) getSyncedVersion()).getDvVersion();
        }

        return super.getNewestDeltaVResource();
    }

    /**
     * Same as getNewestDeltaVResource() but skips the synced version step.
     */
    IResource _performance_hack_getNewestDeltaVResource() {
        ICreatedResource dvNewResource = getDvNewResource();
        if (dvNewResource != null) {
            return dvNewResource;
        }

        IWorkingResource dvWorkingResource = getDvWorkingResource();
        if (dvWorkingResource != null) {
            return dvWorkingResource;
        }

        return super.getNewestDeltaVResource();
    }

    public IVfsContext getContext() {
        getVfsManager().checkState();
        return getWorkspace().getContext();
    }

    /**
     * Deleted items and items checked out for delete are silently skipped. A checked-out file is
     * uploaded unconditionally. Otherwise, when the item is a folder, each child is processed
     * recursively, which assumes every child is an activity-recorded item. A file that is not
     * checked out does nothing.
     */
    public void forceUpload() throws VfsException {
        getVfsManager().checkState();

        try {
            checkIsModifiable();
        } catch (VfsException ex) {
            VfsException e =
                new VfsException("Upload is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }

        if (getLocationState() == VfsFolderItemLocationState.DELETED
            || getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            return;
        }

        IVfsFile vfsFile = asFile();
        if (vfsFile != null && getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            ((VfsFile) vfsFile).pureUnconditionalFileUpload();
        } else {
            IVfsFolder vfsFolder = asFolder();
            if (vfsFolder != null) {
                IVfsFolderItem[] children = vfsFolder.getFolderItems();
                for (int i = 0; i < children.length; i++) {
                    VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) children[i];
                    folderItem.forceUpload();
                }
            }
        }
    }

}
