package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the classic sync functionality of the version file system manager.
 */
class SyncRemoveFeatureClassic extends SyncRemoveFeature {

    private final static Location LOCATION = Location.getLocation(SyncRemoveFeatureClassic.class);


    public SyncRemoveFeatureClassic() {
    }


    /**
     * Creates the mounted sub-tree from the mount point. According to the
     * <code>VfsRepositoryOptions</code> of the {@link VfsRepository}
     * <code>IVfsSynchronizable</code> object the immediate children of the specified
     * server folder link get sync'ed to the local cache and a recursive sync is performed
     * on the objects that are modified. Preview sync is supported.
     *
     * @param folder a <code>VfsFolder</code> object.
     * @param forceSync whether to force sync or use the server's cache.
     * @param previewSync the flag to decide whether the sync should be a preview request.
     * @param adaptSyncStateForPathToLocalRoot flag to decide if obsolete mount points
     *                                         shall be marked as <code>MOUNTED</code>
     * @throws VfsException if an error occurs during sync.
     */
    protected void syncMountedFolder(VfsFolder folder,
                                     boolean forceSync,
                                     boolean previewSync,
                                     boolean adaptSyncStateForPathToLocalRoot)
            throws VfsException {

        // verify if it should be synched:
        VfsFolderItemLocationState locationState = folder.getLocationState();
        // Local-only, deleted and checked-out-for-delete folders are skipped before any server
        // call, so none of them reaches the repository or changes the SyncDB. Each skip is
        // recorded as SKIPPED with its reason.
        if (locationState == VfsFolderItemLocationState.LOCAL_ONLY) {
            VfsActionRecorder.log(VfsActionType.SYNC,
                                  VfsActionStatus.SKIPPED,
                                  folder,
                                  "Folder is " + VfsFolderItemLocationState.LOCAL_ONLY);

            return;
        }
        else if (locationState == VfsFolderItemLocationState.DELETED) {
            VfsActionRecorder.log(VfsActionType.SYNC,
                                  VfsActionStatus.SKIPPED,
                                  folder,
                                  "Folder is " + VfsFolderItemLocationState.DELETED);

            return;
        }
        else if (folder.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            VfsActionRecorder.log(VfsActionType.SYNC,
                                  VfsActionStatus.SKIPPED,
                                  folder,
                                  "Folder is " + VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);

            return;
        }

        // The server time is taken before any child is synced, so the sync time stored later is
        // never after the start of this run. Server changes made while it runs therefore fall
        // after the stored time.
        long currentServerTime = folder.getWorkspace().getRepository().getServerTime().getTime();
        VfsInternalProgressMonitor currentProgressMonitor =
                folder.getVfsManager().getCurrentProgressMonitor();
        currentProgressMonitor.setTaskName(VfsActionType.SYNC.toString());
        currentProgressMonitor.onSubTaskBegin(folder.getName());

        // Cancellation is checked once, before the children are touched. The cancellation reason,
        // when present, is appended to the logged message.
        if (currentProgressMonitor.isCanceled()) {
            VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
            VfsActionRecorder.log(
                    VfsActionType.SYNC,
                    VfsActionStatus.FAILED,
                    folder,
                    (currentProgressMonitor.getCancellationReason() == null
                            ? e.getMessage()
                            : e.getMessage() + currentProgressMonitor.getCancellationReason()));
            throw e;
        }

        try {
            folder.refreshFolderItems();
        }
        catch (VfsException ignoreAlreadyLogged) {
            // The cause is recorded against the folder. The exception thrown afterwards carries
            // only the browse path.
            VfsActionRecorder.log(VfsActionType.SYNC,
                                  VfsActionStatus.FAILED,
                                  folder,
                                  ignoreAlreadyLogged.getMessage());
            throw new VfsException("Sync (getting children) failed: " + folder.getBrowsePath());
        }

        IVfsFolderItem[] folderItems = folder.getFolderItems();
        // Child failures are collected rather than thrown, so one failing child does not stop its
        // siblings. They are handed over together once the folder itself has been handled.
        ArrayList collectedExceptions = new ArrayList(folderItems.length);

        for (int i = 0; i < folderItems.length; ++i) {
            VfsFolderItem folderItem = (VfsFolderItem) folderItems[i];

            // this is the actual recursion:
            try {
                syncFolderItem(folderItem, forceSync, previewSync);
            }
            catch (VfsException ignoreAlreadyLogged) {
                collectedExceptions.add(ignoreAlreadyLogged);
                LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
            }
            // An interrupt ends the loop after the current child. The remaining children stay
            // unsynced and the SUCCEEDED record at the end is not written.
            if ( Thread.currentThread().isInterrupted() ){
                // cancel sync
                break;
            }
            
        }

        // remote folder has been deleted:
        if (VfsActivityRecordedFolderItem.isDvResourceDeleted(folder.m_dvVcr)) {
            removeDeletedFolder(folder);

            // The folder is detached from its parent only if removeDeletedFolder left it DELETED.
            // A folder without a real parent stays where it is.
            if (folder.getLocationState() == VfsFolderItemLocationState.DELETED) {
                Map folderItemsToRemove = new HashMap(1);
                folderItemsToRemove.put(folder.getAbsoluteRemotePath(), folder);
                IVfsGenericFolder parentFolder = folder.getRealParent();

                if (parentFolder != null) {
                    VfsFolderItem.removeFolderItemsFromParent(parentFolder, folderItemsToRemove);
                }
            }
            // Child failures are still reported on this early return.
            handleCollectedExceptions(collectedExceptions, folder);
            return;
        }

        // adapt SyncDB now
        if (!previewSync && folder.m_dvVcr != null) {
            folder.m_localFile.mkdirs(); // *should* be there, just to be sure ...
            folder.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);

            SyncDB syncDB = folder.getContext().getSyncDb(folder.getLocalPath());
            SyncEntry syncEntry = syncDB.getEntry(folder.getLocalPath());

            // A folder without a SyncDB entry gets one with a placeholder object id, so that its
            // version URL and sync time can be stored.
            if (syncEntry == null) {
                syncEntry = syncDB.createEntry(folder.getLocalPath(),
                                               "UNKNOWN_OBJECT_ID");
            }
            IVersion dvVersion = null;

            try {
                IResource dvVcr = folder.getVcrResource();
                // The entry keeps the VCR's last-modified time, while the time stored through
                // getSyncDbMget is the server time read at the start.
                long lastModified = dvVcr.lastModified().getTime();

                // No sync time is recorded for an interrupted run.
                if( !Thread.currentThread().isInterrupted() ){
                    syncDB.getSyncDbMget().setLastRemoteSyncTime(
                                folder.getLocalPath(),
                                currentServerTime);
                }
                // important: it is assumed that a sync always syncs to the active version
                dvVersion = dvVcr.getAsVersionControlled().getActiveVersion();
                folder.setSyncedVersion(new VfsVersion(folder.getVfsManager(), dvVersion));
                syncEntry.setVersionUrlAndRemoteSyncTime(dvVersion.getPersistentURL(),
                                                         lastModified);
            }
            catch (VcmFailure vcmFailure) {
                throw new VfsException("Adapt SyncDB failed, because get active version failed: " +
                                       folder.getLocalPath(), vcmFailure);
            }
            // This runs only when reading the active version succeeded.
            if (adaptSyncStateForPathToLocalRoot) {
                folder.adaptSyncStateForPathToLocalRoot();
            }
        }

        handleCollectedExceptions(collectedExceptions, folder);

        if( !Thread.currentThread().isInterrupted() ){
            VfsActionRecorder.log(VfsActionType.SYNC,
                                  VfsActionStatus.SUCCEEDED,
                                  folder,
                                  null);
        }
    }

}
