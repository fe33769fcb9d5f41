/*
 * Syncs a mounted folder one child at a time and then records the folder's own sync state. Folders
 * that are local-only, deleted or checked out for delete are skipped with a logged reason.
 * Otherwise the server time is read, the children are refreshed, and each child goes through
 * syncFolderItem, with failures collected. If the remote resource turns out to be deleted, the
 * folder is removed and detached from its parent. If not, the SyncDB entry and synced version are
 * updated. In both cases the collected failures go to handleCollectedExceptions.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Implements the remove sync feature in the classic way, item by item. */
class SyncRemoveFeatureClassic extends SyncRemoveFeature {
  /**
   * Logging location for child-sync exceptions that are caught and collected rather than rethrown.
   */
  private static final Location LOCATION = Location.getLocation(SyncRemoveFeatureClassic.class);
  
  /**
   * previewSync suppresses every SyncDB and local-directory change below, while
   * adaptSyncStateForPathToLocalRoot additionally updates the ancestors after a successful
   * non-preview run.
   */
  protected void syncMountedFolder(VfsFolder folder, boolean forceSync,
                                   boolean previewSync,
                                   boolean adaptSyncStateForPathToLocalRoot) throws VfsException {
    // PRECONDITION: folder is mounted
    if (folder.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, folder, "Folder is " + VfsFolderItemLocationState.LOCAL_ONLY);
      return;
    }
    
    if (folder.getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, folder, "Folder is " + VfsFolderItemLocationState.DELETED);
      return;
    }
    
    if (folder.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, folder, "Folder is " + VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);
      return;
    }
    
    // Read before any child is synced, so the time stored at the end marks the start of this run
    // rather than its finish.
    long currentServerTime = folder.getWorkspace().getRepository().getServerTime().getTime();
    
    try {
      folder.refreshFolderItems();
    } catch (VfsException ex) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, folder, ex.getMessage());
      // The cause's message is recorded only in the action log; the thrown exception carries just
      // the browse path.
      throw new VfsException("Sync (getting children) failed: " + folder.getBrowsePath());
    }

    IVfsFolderItem[] children = folder.getFolderItems();
    // Failures are gathered instead of thrown, so one failing child does not stop its siblings
    // from syncing.
    ArrayList collectedExceptions = new ArrayList(children.length);
    for (int i = 0; i < children.length; i++) {
      VfsFolderItem child = (VfsFolderItem) children[i];
      try {
        syncFolderItem(child, forceSync, previewSync);
      } catch (VfsException ex) {
        collectedExceptions.add(ex);
        LogUtil.logCaughtException(LOCATION, ex);
      }
      // Interruption is checked after each child; the remaining children are skipped, but the code
      // below still runs.
      if (Thread.currentThread().isInterrupted()) {
        break;
      }
    }
    
    // Taken when the remote resource is deleted; the SyncDB update below is then skipped entirely.
    if (VfsActivityRecordedFolderItem.isDvResourceDeleted(folder.m_dvVcr)) {
      removeDeletedFolder(folder);
      
      // a folder that ended up deleted is removed from its parent
      if (folder.getLocationState() == VfsFolderItemLocationState.DELETED) {
        Map folderItemsToRemove = new HashMap(1);
        // A one-entry map keyed by absolute remote path, the form removeFolderItemsFromParent
        // takes.
        folderItemsToRemove.put(folder.getAbsoluteRemotePath(), folder);
        IVfsGenericFolder parentFolder = folder.getRealParent();
        if (parentFolder != null) {
          VfsFolderItem.removeFolderItemsFromParent(parentFolder, folderItemsToRemove);
        }
      }
      
      // Child failures are still reported on this path, but no SUCCEEDED record is written.
      handleCollectedExceptions(collectedExceptions, folder);
      return;
    }
    
    // adapt sync state
    if (!previewSync && folder.m_dvVcr != null) {
      // Note: During sync, folder may not yet exist locally.
      folder.m_localFile.mkdirs();
      
      // Marked synced before the SyncDB calls below, so it stays set even if getting the active
      // version fails.
      folder.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
      SyncDB syncDb = folder.getContext().getSyncDb(folder.getLocalPath());
      SyncEntry syncEntry = syncDb.getEntry(folder.getLocalPath());
      
      if (syncEntry == null) {
        // create
        syncEntry = syncDb.createEntry(folder.getLocalPath(), "UNKNOWN_OBJECT_ID");
      }
      
      IVersion activeVersion = null;
      try {
        IResource vcrResource = folder.getVcrResource();
        // The entry keeps the remote resource's last-modified time, while the subtree record keeps
        // the server time captured earlier.
        long lastModified = vcrResource.lastModified().getTime();
        if (!Thread.currentThread().isInterrupted()) {
          // Skipped when interrupted, so a partial run does not advance the subtree's last sync
          // time.
          syncDb.getSyncDbMget().setLastRemoteSyncTime(folder.getLocalPath(), currentServerTime);
        }
        activeVersion = vcrResource.getAsVersionControlled().getActiveVersion();
        folder.setSyncedVersion(new VfsVersion(folder.getVfsManager(), activeVersion));
        syncEntry.setVersionUrlAndRemoteSyncTime(activeVersion.getPersistentURL(), lastModified);
      } catch (VcmFailure ex) {
        // The thrown exception replaces the collected child failures, which are then never handed
        // on.
        throw new VfsException("Adapt SyncDB failed, because get active version failed: " + folder.getLocalPath(), ex);
      }
      
      if (adaptSyncStateForPathToLocalRoot) {
        folder.adaptSyncStateForPathToLocalRoot();
      }
    }
    
    handleCollectedExceptions(collectedExceptions, folder);
    // Success is logged only if no thread interrupt is pending; handleCollectedExceptions runs
    // either way.
    if (!Thread.currentThread().isInterrupted()) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SUCCEEDED, folder, null);
    }
  }
}
