package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.io.IOException;
import java.util.Arrays;

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {
    private VfsWorkspace m_workspace;
    /**
     * This is set while a local-only item clashes with a remote name. On mount point deletion it
     * becomes m_dvVcr, so the item stays valid.
     */
    private IVersionControlledResource m_dvLocalRemoteNameClashVcr = null;
    private boolean m_macroLock = false;
    private VfsOperation m_operation = null;

    /**
     * These constants say what a revert does to the local file. The constructor is private, so
     * only these instances exist and they compare by identity.
     */
    static class ActionOnLocalDisc {
        static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT = new ActionOnLocalDisc("remove file");
        static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION = new ActionOnLocalDisc("resync checked out file version");
        static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT = new ActionOnLocalDisc("dont change file content");

        private String m_action;

        private ActionOnLocalDisc(String action) {
            m_action = action;
        }
    }

    /**
     * This method is used to check the deleted state of resources or versions
     * which have been checked out by this or another user.
     *
     * @param dvResource
     * @return true iff resource or version was recently deleted. false
     *         otherwise.
     */
    static boolean isDvResourceDeleted(IResource dvResource) {
        String deletedValue = null;
        try {
            IProperty deletedProperty = dvResource == null ? null : dvResource.getProperty(VfsXcmProperty.DELETED.getCompletePropertyName());
            deletedValue = deletedProperty == null ? null : deletedProperty.getValue();
        } catch (VcmFailure vcmFailure) {
            LogUtil.logCaughtException(LOCATION, vcmFailure);
        }
        // Only the exact value "T" counts as deleted. A null resource, a missing property or a
        // logged VcmFailure all give false.
        if (deletedValue != null && deletedValue.equals("T"))
            return true;
        else
            return false;
    }

    /**
     * Only an unmounted item that is still in some checked-out state is inconsistent; mounted
     * items never are.
     */
    public boolean isInconsistent() {
        getVfsManager().checkState();
        if (!isMounted()) {
            if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                return true;
            }
        }
        return false;
    }

    public VfsException getCauseOfInconsistency() {
        getVfsManager().checkState();
        // After the state check this always returns null.
        return null;
    }

    /**
     * Only items that are not checked out may lose their mount point; any other activity state
     * throws. A local-only item without a name-clash resource becomes INVALID and returns early,
     * skipping the base refresh. With one, it takes that resource over as its own and continues
     * like any versioned item.
     */
    void refreshForMountPointDeletion() throws VfsException {
        if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
                if (m_dvLocalRemoteNameClashVcr == null) {
                    // Vfs object becomes invalid
                    m_localFile = null;
                    m_locationState = VfsFolderItemLocationState.INVALID;
                    return;
                } else {
                    m_dvVcr = m_dvLocalRemoteNameClashVcr;
                    m_dvLocalRemoteNameClashVcr = null;
                }
            }
        } else {
            throw new VfsException("Mount point cannot be deleted because resource below is " + getActivityState().getText() + ":  " + getIdentifyingString());
        }
        // Vfs object not in LOCAL_ONLY state remains valid
        super.refreshForMountPointDeletion();
        // The synced version is cleared only after the base refresh, and before the replacing
        // resource is installed.
        setSyncedVersion(null);
        replaceDvVcrByReplacingVcr();
    }

    public boolean isInvalid() {
        return getLocationState() == VfsFolderItemLocationState.INVALID;
    }

    void checkIsInvalid() throws VfsException {
        getVfsManager().checkState();
        if (isInvalid()) {
            // Callers get an unchecked IllegalStateException here, not a VfsException.
            throw new IllegalStateException("Mount Point for local only folder item was removed");
        }
    }

    /**
     * This mirrors refreshForMountPointDeletion. LOCAL_ONLY gives true, except for a file with a
     * local-remote name clash. INVALID gives true. Null and all other states give false.
     */
    static boolean shouldFolderItemBeInvalidDueToMountPointDeletion(IVfsFolderItem folderItem) {
        if (folderItem != null) {
            if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
                if (folderItem.asFile() != null && folderItem.asFile().hasLocalRemoteNameClash()) {
                    // a deletion of the mount point shall have no effect on a file which
                    // has lost the version control because of a remote name clash.
                    return false;
                }
                return true;
            } else if (folderItem.getLocationState() == VfsFolderItemLocationState.INVALID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for a file that every open activity of the workspace allows
     * resolving a collision for it; otherwise the failure is logged for the
     * given action type.
     *
     * @throws VfsException
     *             if an open activity does not allow it
     */
    void checkDiscardTargetVersionInOpenActivities(VfsActionType actionType) throws VfsException {
        IVfsFile file = asFile();
        if (file != null) {
            final IVfsActivity[] activities = getWorkspace().getActivities(VfsActivityState.OPEN);
            // The loop stops at the first open activity that refuses. Its message is prefixed with
            // "Not allowed: ", logged under the given action type and thrown. Folders are never
            // checked.
            for (int i = 0; i < activities.length; i++) {
                try {
                    ((VfsActivity) activities[i]).checkPreconditionConcerningCollisionResolving(file);
                } catch (VfsException x) {
                    VfsException e = new VfsException("Not allowed: " + x.getMessage());
                    VfsActionRecorder.log(actionType, VfsActionStatus.FAILED, this, e.getMessage());
                    throw e;
                }
            }
        }
    }

    /**
     * A non-synchronized helper method, which locks/unlocks a folder item for
     * other macros.
     */
    public void setMacroLock(boolean macroLock, VfsOperation operation) {
        // Only locking registers the item with the operation, so the operation may be null when
        // unlocking. Locking needs a non-null operation.
        m_macroLock = macroLock;
        m_operation = operation;
        if (macroLock) {
            operation.addLockedFolderItem(this);
        }
    }

    public boolean getMacroLock() {
        return m_macroLock;
    }

    public VfsOperation getOperation() {
        return m_operation;
    }

    /**
     * Method that gets called when a edit/checkout command for this folder item
     * succeeds or fails.
     *
     * This method is called for all folder items and there is additional
     * handling for the case that the folder item is a file.
     */
    public void updateStateAfterEdit(IWorkingResource dvWorkingResource, IVfsActivity activity, int checkOutFlags, boolean forcedOperation, boolean succeeded,
            int statusCode, String message, String checkedOutPath) throws VfsException {
        boolean exclusive = false;
        // flag 0x10 requests an exclusive checkout
        exclusive = ((checkOutFlags & 0x10) == 16);
        if (!succeeded) {
            String details = null;
            // A specific message is built only for a 409 while others hold a checkout; every other
            // failure reports the server message.
            if (statusCode == 409 && isCheckedOutByOthers()) {
                if (exclusive) {
                    details = "Exclusive checkout not possible, because " + getCategory().getText() + " is checked-out by other users: "
                            + java.util.Arrays.asList(getOtherCheckouters());
                } else if (isExclusiveCheckedOutByOthers()) {
                    details = "The " + getCategory().getText() + " is exclusively checked-out by another user: "
                            + java.util.Arrays.asList(getOtherCheckouters());
                } else {
                    details = "The " + getCategory().getText() + " is checked-out-for-delete by another user: "
                            + java.util.Arrays.asList(getOtherCheckouters());
                }
            }
            if (details == null)
                details = "server response: " + message;
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Checkout " + getCategory().getText() + " failed (" + details + "):"
                    + getIdentifyingString());
        } else { // no error
            // The resource is created lazily from the working resource's connection and the remote
            // path. A failure is only logged, so it may remain null.
            if (getVcrResource() == null) {
                try {
                    IResource resource = ResourceFactoryManager.getInstance().getLocatorFactory().createResource(dvWorkingResource.getConnectionIdentifier(),
                            getAbsoluteRemotePath());
                    setVcrResource(resource);
                } catch (VcmFailure e) {
                    LogUtil.logCaughtException(LOCATION, e);
                }
            }
            // A forced operation only logs which prior state was overridden; no state is changed
            // here.
            if (forcedOperation) {
                if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.WARN_LOG,
                                        this,
                                        "A previous version of the resource is checked out and potential conflicts should be resolved before check in of the activity");
                    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.WARN_LOG,
                                        this,
                                        "Deleted version has been reverted. A previous version has been checked out for edit");
                    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                        if (!m_localFile.canWrite()) {
                            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "File has been marked writable");
                        }
                    }
                } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
                    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.WARN_LOG,
                                        this,
                                        "Deleted version has been reverted. Head revision checked out for edit");
                    }
                } else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
                    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.INFO_LOG,
                                        this,
                                        "File which was remote is checked out for edit with existing local file content or latest file content from server");
                    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.WARN_LOG,
                                        this,
                                        "Deleted version has been reverted. Head revision has been checked out for edit");
                    }
                } else if (hasLocalRemoteNameClash()) {
                    VfsActionRecorder
                            .log(VfsActionType.EDIT,
                                    VfsActionStatus.WARN_LOG,
                                    this,
                                    "Head revision of the resource is checked out for edit but the contents of the local resource are maintained.");
                }
            }
            String details = null;
            if (this instanceof IVfsFile && asFile().isCheckedOutByOthers()) {
                details = "Note: the file is also checked-out by other users: " + java.util.Arrays.asList(asFile().getOtherCheckouters());
            }

            // An exclusive checkout is also recorded on the local resource with the activity path;
            // failures are logged, not thrown.
            if (exclusive) {
                try {
                    getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate(activity.getAbsoluteRemotePath());
                } catch (VcmFailure vcmFailure) {
                    LogUtil.logCaughtException(LOCATION, vcmFailure);
                }
            }
            VfsFile vfsFile = (VfsFile) asFile();
            if (vfsFile != null) { // == file
                try {
                    IVersion dvCheckedOutPredecessor = null;
                    IVfsVersion syncedVersion = getSyncedVersion();
                    String checkedOutVersionPath = checkedOutPath;
                    // With no checked-out path given, it is taken from the latest predecessor of
                    // the working resource. That predecessor is then reused below instead of being
                    // created again from the path.
                    if (checkedOutVersionPath == null) {
                        // determine the checked-out version from the working resource
                        dvCheckedOutPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor(dvWorkingResource, (VfsWorkspace) getWorkspace());
                        checkedOutVersionPath = dvCheckedOutPredecessor.getDecodedPath();
                    }
                    // Trailing separators are stripped from both paths so that "/a/b/" and "/a/b"
                    // compare equal at the next step.
                    String path_checkedOut = PathUtilities.preventTrailingSeparator(checkedOutVersionPath, PathUtilities.REMOTE_FILESERVICE);
                    String path_synced = null;
                    if (syncedVersion != null)
                        path_synced = PathUtilities.preventTrailingSeparator(syncedVersion.getPath(), PathUtilities.REMOTE_FILESERVICE);
                    // Forced operations never resync the local content. Otherwise an update is
                    // needed when nothing is synced yet or the synced path differs from the
                    // checked-out path.
                    boolean updateNeeded = forcedOperation ? false : (syncedVersion == null || !path_checkedOut.equals(path_synced));
                    if (updateNeeded) {
                        // The resource is refreshed before its active version and last-modified
                        // time are read below.
                        getVcrResource().refresh();

                        // update related state
                        VfsFolderItemLocationState locationState = checkedOutVersionPath.equalsIgnoreCase(getActiveVersion().getPath()) ? VfsFolderItemLocationState.SYNCED_TO_LATEST
                                : VfsFolderItemLocationState.SYNCED_TO_FORMER;
                        if (dvCheckedOutPredecessor == null)
                            dvCheckedOutPredecessor = ResourceFactoryManager.getInstance().getProxyFactory().createVersion(getConnectionTemplateId(),
                                    checkedOutVersionPath);

                        // update local file contents if necessary
                        if (!hasLocalRemoteNameClash()) {
                            if (vfsFile != null)
                                getVfsManager().getSyncRemoveFeature().syncToVersion(vfsFile, dvCheckedOutPredecessor, false);
                        }

                        // m_syncDB entry is updated
                        setLocationState(locationState);
                        // Only a checkout of the latest version records the version URL and remote
                        // sync time in the sync entry.
                        if (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
                            SyncEntry entry = getSyncDB().getEntry(getLocalPath());

                            entry.setVersionUrlAndRemoteSyncTime(dvCheckedOutPredecessor.getPersistentURL(),
                                    getVcrResource().lastModified().getTime());
                        }
                        // This replaces the note set earlier. When others also have the file
                        // checked out, only a short note without their names is appended.
                        details = (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST) ? "Latest version was downloaded and checked-out. "
                                : "Checked-out version was downloaded";
                        if (asFile() != null && asFile().isCheckedOutByOthers()) {
                            details += "Note: the file is also checked-out by other users.";
                        }
                    }
                } catch (VcmFailure vcmFailure) {
                    new VfsException("Refresh checked out version failed, please download file: " + getLocalPath(), vcmFailure);
                }
            }

            if (asFile() != null) {
                SyncDB syncDb = getSyncDB();
                SyncEntry entry = syncDb.getEntry(getLocalPath());
                if (entry == null) {
                    getOrReconstructSyncDBEntry(getContext(), getLocalFile(), m_dvVcr, dvWorkingResource, null, (VfsWorkspace) getWorkspace());
                }
                if (!forcedOperation)
                    entry.setLocalUploadTime(m_localFile.lastModified());
            } else if (getParent().asWorkspace() != null) {
                // A folder directly below the workspace becomes MOUNTED once it is checked out.
                setLocationState(VfsFolderItemLocationState.MOUNTED);
            }
            // local resource state is adapted to server resource state
            addDvWorkingResource((VfsActivity) activity, dvWorkingResource);
            // The working resource is registered before the activity state is set, and the item is
            // added to the activity before its item count is read.
            addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);

            ((VfsActivity) activity).addActivityElement(this);
            int num;
            try {
                num = ((VfsActivity) activity).getNumberOfItems();
            } catch (VfsException e) {
                throw new VfsException("Get number of items of activity failed", e);
            }
            // A count of 1 means this item is the first in the activity, so the activity enters
            // the open activity cache only once.
            if (num == 1) {
                // add activity to open activity cache if it is the 1st item
                m_workspace.addActivityToOpenActivityCache(activity);
            }

            // make activity the current activity
            m_workspace.setCurrentActivity(activity);

            // A failed attempt to make the file writable is logged as FAILED, but the method still
            // goes on and logs SUCCEEDED.
            if (asFile() != null && !m_localFile.canWrite(true)) {
                if (!m_localFile.setWritable()) {
                    // remember that the marking of a file as writable can fail
                    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Set writable for local file failed");
                }
            }
            // forced operation: create file locally
            if (forcedOperation && !m_localFile.exists()) {
                // A forced checkout with no local file creates an empty file and then forces a
                // download into it.
                try {
                    m_localFile.createNewFile();
                    forceDownload();
                } catch (IOException e) {
                    new VfsException("Creating local file failed " + getLocalPath(), e);
                }
            }
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, details);
            getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
        }
    }

    public void updateStateAfterAdd(ICreatedResource dvCreatedResource, IVfsActivity activity, boolean forcedOperation, boolean succeeded, int statusCode,
            String message) throws VfsException {
        if (!succeeded) {
            // Only status 405 is logged; other failures return silently.
            if (statusCode == 405) // file already exists in the repository
                VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "File already exists in repository");
        } else {
            // update of SyncDB entry should be done here
            SyncDB syncDb = getSyncDB();
            // An existing entry is reset and reused. Otherwise a new one is keyed by the XCM
            // object id, falling back to "UNKNOWN_OBJECT_ID" when that id cannot be read.
            SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
            if (syncEntry != null)
                syncEntry.reset();
            else {
                try {
                    syncEntry = syncDb.createEntry(getLocalPath(), dvCreatedResource.getXCMObjectId());
                } catch (VcmFailure vcmFailure) {
                    LogUtil.logException(LOCATION, vcmFailure);
                    syncEntry = syncDb.createEntry(getLocalPath(), "UNKNOWN_OBJECT_ID");
                }
            }

            // The upload time is taken from the local file's last-modified time.
            syncEntry.setLocalUploadTime(m_localFile.lastModified());

            boolean isFusionMember = false;

            // The result is unused; any VcmFailure from this call aborts as a VfsException before
            // the activity state is changed.
            try {
                dvCreatedResource.isFile();
            } catch (VcmFailure e) {
                throw new VfsException(e.getMessage(), e);
            }
            String details = null;
            // Items directly below the workspace are not added as new resources, but they still
            // get the activity state.
            if (getParent().asWorkspace() == null) {
                addDvNewResource((VfsActivity) activity, dvCreatedResource);
            }
            addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);

            ((VfsActivity) activity).addActivityElement(this);

            if (asFile() != null && !m_localFile.canWrite(true))
                m_localFile.setWritable(); // ignore status of this operation

            int num;
            try {
                num = ((VfsActivity) activity).getNumberOfItems();
            } catch (VfsException e) {
                throw new VfsException("Get number of items of activity failed", e);
            }

            if (num == 1 && !isFusionMember) {
                // add activity to open activity cache if it is the 1st item
                m_workspace.addActivityToOpenActivityCache(activity);
            }

            // make activity the current activity
            m_workspace.setCurrentActivity(activity);

            VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, details);
            getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
        }
    }

    public void updateStateAfterDelete(IVfsActivity activity, boolean forcedOperation, boolean succeeded, int statusCode, String message) throws VfsException {
        // These warnings are logged before the success check, so they also appear when the delete
        // failed.
        if (forcedOperation) {
            if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                    VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.WARN_LOG, this,
                            "Edited version has been reverted. A previous version has been checked out for delete");
                }
            } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
                if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                    VfsActionRecorder
                            .log(VfsActionType.DELETE,
                                    VfsActionStatus.WARN_LOG,
                                    this,
                                    "Edited version has been reverted. Head revision checked out for delete");
                }
            } else {
                if (hasLocalRemoteNameClash()) {
                    VfsActionRecorder
                            .log(VfsActionType.DELETE,
                                    VfsActionStatus.WARN_LOG,
                                    this,
                                    "Head revision of the resource shall be checked out for delete");
                }
            }
        }

        if (!succeeded) {
            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
        } else {
            // make activity the current activity
            m_workspace.setCurrentActivity(activity);

            // A SERVER_ONLY item has no local copy. Only its activity state changes.
            if (!(getLocationState() == VfsFolderItemLocationState.SERVER_ONLY)) {
                // delete local file and update the sync db
                if (m_localFile.exists()) {
                    // A failed local delete logs, then throws before the activity state is
                    // changed.
                    if (!m_localFile.delete()) {
                        VfsException e;
                        if (asFile() != null)
                            e = new VfsException("Could not delete local file " + getLocalPath());
                        else
                            e = new VfsException("Could not delete local folder " + getLocalPath());
                        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
                        throw e;
                    } else {
                        if (asFile() != null)
                            getVfsManager().fireEventFolderItemContentChanged(getLocalPath(),
                                    IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
                    }
                }
                // mark the sync entry, if it exists, with upload time 1
                SyncEntry syncEntry = getOrReconstructSyncDBEntry();
                if (syncEntry != null)
                    syncEntry.setLocalUploadTime(1L);
            } // else
            // file remains SERVER_ONLY
            String details = null;
            // but activity state is changed
            addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);

            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this, details);
            getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
        }
    }

    /**
     * Method that gets called when a revert succeeds or fails; the checked-out
     * file version is resynchronized on the local disc.
     */
    public void updateStateAfterRevert(IVfsActivity activity, boolean forcedOperation, boolean succeeded, int statusCode, String message) throws VfsException {
        // A plain revert always resyncs the checked-out file version on the local disc.
        updateStateAfterRevert(activity, forcedOperation, succeeded, statusCode, message, ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
    }
}
