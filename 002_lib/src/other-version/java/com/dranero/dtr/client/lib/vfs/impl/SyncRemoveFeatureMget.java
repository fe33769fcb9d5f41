/*
 * Syncs a mounted folder's whole subtree in bulk through a collection synchronizer built from the
 * repository's sync options. Descendants already recorded in the SyncDB as "ancient" or "locked"
 * are turned into resource proxies to be re-synced explicitly. The remote sync times of items
 * under this folder that are checked out for delete are backed up for the callback. A forced or
 * delta callback receives each synced resource. Afterwards every local folder the callback created
 * is walked up to the mountpoint so it gets a sync entry. Finally any exception stored by the
 * callback, or an incomplete response, is raised.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollectionSynchronizerFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollectionSynchronizer;
import com.dranero.dtr.client.lib.deltavlib.xcm.SyncableResource;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDBMget;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Implements the remove sync feature using the Mget collection synchronizer. */
class SyncRemoveFeatureMget extends SyncRemoveFeature {
  /**
   * Unlike the item-by-item variant, only LOCAL_ONLY folders are skipped here.
   */
  protected void syncMountedFolder(VfsFolder folder, boolean forceSync,
                                   boolean previewSync,
                                   boolean adaptSyncStateForPathToLocalRoot) throws VfsException {
    if (folder.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, folder, "Folder is " + VfsFolderItemLocationState.LOCAL_ONLY);
      return;
    }
    VfsRepository repository = (VfsRepository) folder.getWorkspace().getRepository();
    
    ICollectionSynchronizer synchronizer = CollectionSynchronizerFactory.createSynchronizer(repository.getSyncOptions());
    
    ICollection dvCollection = null;
    
    try {
      dvCollection = folder.m_dvVcr.getAsCollection();
      IFileService fileService = folder.getContext().getFileService();
      IVfsContext context = folder.getContext();
      VersionedFileSystemManager manager = folder.getVfsManager();
      SyncDB syncDb = context.getSyncDb(folder.getLocalPath());
       
      SyncDBMget miniMgetDb = syncDb.getSyncDbMget();
      
      // Last sync time of the whole subtree, used as the lower bound for the delta sync below.
      long lastSyncTime = miniMgetDb.getLastRemoteSyncTime(folder.getLocalPath());
      
      String[] ancientDescendants = miniMgetDb.getAncientDescendants(folder.getLocalPath());
      String[] lockedDescendants = miniMgetDb.getLockedDescendants(folder.getLocalPath());
      
      IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
      
      // Ancient descendants fill the first slots and locked ones follow, hence the offset when the
      // locked ones are stored.
      SyncableResource[] syncableResourcesPassedOne = new SyncableResource[ancientDescendants.length + lockedDescendants.length];
      
      for (int i = 0; i < ancientDescendants.length; i++) {
        String ancientDescendantLocal = ancientDescendants[i];
        IVfsRemoteLocator ancientDescendantLocator = context.getRemoteLocator(ancientDescendantLocal);
        IResource ancientDescendant = factory.createResource(ancientDescendantLocator.getConnectionTemplateId(), ancientDescendantLocator.getCanonicalAbsoluteRemotePath());
        
        // Each ancient descendant is synced from its own recorded time, not the folder's.
        Date date = new Date(miniMgetDb.getLastRemoteSyncTime(ancientDescendantLocal));
        syncableResourcesPassedOne[i] = new SyncableResource(ancientDescendant, date);
      }
      
      for (int i = 0; i < lockedDescendants.length; i++) {
        String lockedDescendantLocal = lockedDescendants[i];
        IVfsRemoteLocator lockedDescendantLocator = context.getRemoteLocator(lockedDescendantLocal);
        IResource lockedDescendant = factory.createResource(lockedDescendantLocator.getConnectionTemplateId(), lockedDescendantLocator.getCanonicalAbsoluteRemotePath());
        // Locked descendants are passed with time zero (the epoch) instead of a recorded sync
        // time.
        Date date = new Date(0);
        syncableResourcesPassedOne[i + ancientDescendants.length] = new SyncableResource(lockedDescendant, date);
      }
      
      // All checked-out items of the workspace keyed by local path; the callbacks receive the
      // whole map, not just this subtree.
      Map checkedOutResources = FolderUtil.constructCheckedOutItemsByLocalPathMap(folder.getWorkspace());
      Map dateBackups = new HashMap(checkedOutResources.size()*2);
      
      Iterator it = checkedOutResources.entrySet().iterator();
      
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        
        VfsActivityRecordedFolderItem item = (VfsActivityRecordedFolderItem) entry.getValue();
        
        if (item.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
          // A plain string-prefix test on local paths, e.g. folder "/w/a" matches item "/w/a/x".
          if (item.getLocalPath().startsWith(folder.getLocalPath())) {
            SyncEntry syncEntry = syncDb.getEntry(item.getLocalPath());
            
            if (syncEntry != null) {
              // The remote sync time from the SyncDB entry is preferred as the backup date.
              dateBackups.put(item.getLocalPath(), new Date(syncEntry.getRemoteSyncTime()));
            } else {
              IVfsVersion syncedVersion = item.getSyncedVersion();
              // Without a SyncDB entry, the synced version's last-modified date is used, or the
              // epoch when there is no synced version.
              Date date = (syncedVersion == null) ? new Date(0) : syncedVersion.getLastModifiedDate();
              dateBackups.put(item.getLocalPath(), date);
            }
          }
        }
      }
      
      AbstractSynchronizeResourceCallback callback = null;
      
      if (forceSync) {
        callback = new ForcedSynchronizeResourceCallback(this, context, fileService,manager, syncDb, checkedOutResources, previewSync, miniMgetDb, dateBackups, folder.getConnectionTemplateId());
      } else {
        callback = new DeltaSynchronizeResourceCallback(this, context, fileService,manager, syncDb, checkedOutResources, previewSync, miniMgetDb, dateBackups, folder.getConnectionTemplateId());
      }
      
      Date newSyncTime = null;
      
      try {
        if (forceSync) {
          // A forced sync takes the whole collection and ignores both the stored time and the
          // selected descendants.
          newSyncTime = synchronizer.syncAll(dvCollection, callback);
        } else {
          if (syncableResourcesPassedOne.length > 0) {
            // Selected descendants are synced first, and only when any exist, before the
            // time-based delta pass.
            synchronizer.syncSelected(syncableResourcesPassedOne, callback);
          }
          
          newSyncTime = synchronizer.syncSinceTimestamp(dvCollection, new Date(lastSyncTime), callback);
        }
        
        // Preview runs and interrupted runs leave the stored subtree time unchanged.
        if (!Thread.currentThread().isInterrupted() && !previewSync) {
          long wholeSubtreeLastUpdate = miniMgetDb.getLastRemoteSyncTime(folder.getLocalPath());
          
          // Only a stored value above 1 is replaced, so 0 or 1 stay as they are.
          if (wholeSubtreeLastUpdate > 1) {
            // The new time is the date returned by the synchronizer, not the local clock.
            miniMgetDb.setLastRemoteSyncTime(folder.getLocalPath(), newSyncTime.getTime());
          }
        }
      } finally {

        // clean sync state of created folders up to mountpoint
        Set createdFolders = callback.getCreatedLocalFolders();
        // Shared across all created folders so a common ancestor is handled once; e.g. "/m/a/b"
        // and "/m/a/c" both reach "/m/a".
        Set passedLocations = new HashSet();
        Iterator localFolders = createdFolders.iterator();
        while(localFolders.hasNext()) {
          IVirtualFile localFolder = (IVirtualFile) localFolders.next();
          // Done in finally so folders created before a failure still get sync entries.
          adaptSyncStateUpToMountpoint(localFolder, passedLocations, syncDb, manager);
        }
        
      }
      
      // A callback failure is raised only after the created folders are handled, and it takes
      // precedence over the completeness check.
      VfsException callbackException = callback.getException();
      
      if (callbackException != null) {
        throw callbackException;
      } else if (!Thread.currentThread().isInterrupted()) {
        if (!callback.getSyncRequestCompleted()) {
          // An incomplete response is an error only when the repository's list-collection report
          // options include END_OF_RESPONSE_RESOURCE.
          if (repository.getListCollectionReportOptions().containsKey(VfsRepositoryOptions.ListCollectionReportOption.END_OF_RESPONSE_RESOURCE)) {
            throw new VfsException("Sync request not completed : " + folder.getAbsoluteRemotePath());
          }
        }
      }
    } catch (VcmFailure ex) {
      // VcmFailure from resource access or the synchronizer is wrapped with the folder's local
      // path.
      throw new VfsException("Sync for folder " + folder.getLocalPath() + " failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * Recursively climbs from a created local folder toward the mountpoint, giving each mounted
   * folder on the way a sync entry and MOUNTED state.
   */
  private void adaptSyncStateUpToMountpoint(IVirtualFile localFolder, Set passedLocations, SyncDB syncDb, VersionedFileSystemManager manager) {
    String folderPathLocal = localFolder.getAbsolutePath();
    IVfsRemoteLocator folderPathRemote = manager.getCurrentContext().getRemoteLocator(folderPathLocal);
    // A path with no remote locator is not mounted, so the climb stops and the path is remembered.
    if (folderPathRemote == null) {
      // not mounted ==> reached the mountpoint
      passedLocations.add(folderPathLocal);
    } else if (!passedLocations.contains(folderPathLocal)) {
      // Entries that already exist are kept as they are; only missing ones are created.
      SyncEntry syncEntry = syncDb.getEntry(folderPathLocal);
      if (syncEntry == null) {
        syncEntry = syncDb.createEntry(folderPathLocal, "UNKNOWN_OBJECT_ID");
        // New entries get a placeholder version URL and remote sync time 1.
        syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1);
      }
      VfsFolderItem vfsFolderItem = manager.getFolderItemCache().getFolderItemWithLocalPath(folderPathLocal);
      if (vfsFolderItem != null) {
        // Only a folder item already in the cache is updated; uncached folders get just the SyncDB
        // entry.
        vfsFolderItem.setLocationState(VfsFolderItemLocationState.MOUNTED);
      }
      passedLocations.add(folderPathLocal);
      // The climb stops at the first unmounted or already visited ancestor.
      adaptSyncStateUpToMountpoint(localFolder.getParentFile(), passedLocations, syncDb, manager);
    }
  }
}
