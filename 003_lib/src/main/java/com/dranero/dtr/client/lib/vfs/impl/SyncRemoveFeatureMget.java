/*
 * Synchronizes a mounted folder's remote subtree into the local cache with a collection
 * synchronizer that passes each remote resource to a callback, either as a full sync (forced) or
 * as a delta since the last remote sync time recorded in the sync DB. Before the run,
 * HAS_FOREIGN_CHECKOUT is removed from the globally cached version-controlled-resource properties.
 * Afterwards a properties-only query, with that property added back, refreshes the resource of
 * every cached item under the folder. Local folders the callback created are walked up to the
 * mount point, given sync entries and marked MOUNTED, whether the sync succeeded or threw. Errors
 * from the callback, an incomplete response and VcmFailure all surface as VfsException.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.impl.DefaultCachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollectionSynchronizerFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollectionSynchronizer;
import com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.SelectResourcesOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.SyncableResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class implements the mget sync functionality of the version file system manager.
 */
class SyncRemoveFeatureMget extends SyncRemoveFeature {

    public SyncRemoveFeatureMget() {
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
     * @param adaptSyncStateForPathToLocalRoot not used by the mget sync.
     * @throws VfsException if an error occurs during sync.
     */
    protected void syncMountedFolder(VfsFolder folder,
                                     boolean forceSync,
                                     boolean previewSync,
                                     boolean adaptSyncStateForPathToLocalRoot)
                             throws VfsException {
        // verify if it should be synched:
        VfsFolderItemLocationState locationState = folder.getLocationState();
        // Only LOCAL_ONLY folders are skipped here; every other location or activity state goes on
        // to the remote sync.
        if (locationState == VfsFolderItemLocationState.LOCAL_ONLY) {
            VfsActionRecorder.log(VfsActionType.SYNC,
                                  VfsActionStatus.SKIPPED,
                                  folder,
                                  "Folder is " + VfsFolderItemLocationState.LOCAL_ONLY);

            return;
        }
        // The repository's sync options choose the synchronizer implementation used for every sync
        // call below.
        VfsRepository repository          = (VfsRepository) folder.getWorkspace().getRepository();
        ICollectionSynchronizer synchronizer =
                CollectionSynchronizerFactory.createSynchronizer(
                        repository.getSyncOptions());

        ICollection sourceCollection = null;
        try {
            // Every remote call from here on sits inside this try, so a VcmFailure from any of
            // them, including the post-sync refresh, is rewrapped by the outer catch with the
            // folder's local path.
            sourceCollection = folder.m_dvVcr.getAsCollection();
            IFileService fileService  = folder.getContext().getFileService();
            IVfsContext context = folder.getContext();
            VersionedFileSystemManager manager = folder.getVfsManager();
            SyncDB syncDB = context.getSyncDb(folder.getLocalPath());
            SyncDBMget syncDBMget = syncDB.getSyncDbMget();

            // take the last remote sync time from the sync db
            long lastSyncTime = syncDBMget.getLastRemoteSyncTime(folder.getLocalPath());

            // Ancient and locked descendants each get a targeted sync in delta mode, on top of the
            // incremental sync of the whole collection.
            String[] ancientDescendants = syncDBMget.getAncientDescendants(folder.getLocalPath());
            String[] lockedDescendants  = syncDBMget.getLockedDescendants(folder.getLocalPath());

            // Proxies address the remote resources by connection template and canonical path only,
            // so no server round trip is needed to build them.
            IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();

            // ancient descendants are synced since their own last sync time, locked ones from time 0
            SyncableResource[] syncableResources = new SyncableResource[ancientDescendants.length +
                                                                        lockedDescendants.length];

            // Ancient descendants fill the first part of the array, and each is synced from its
            // own last recorded remote sync time.
            for (int i = 0; i < ancientDescendants.length; i++) {
                String ancientDescendant = ancientDescendants[i];
                IVfsRemoteLocator locator = context.getRemoteLocator(ancientDescendant);
                IResource proxy = proxyFactory.createResource(locator.getConnectionTemplateId(),
                                                              locator.getCanonicalAbsoluteRemotePath());

                Date lastSyncedDate = new Date(syncDBMget.getLastRemoteSyncTime(ancientDescendant));
                syncableResources[i] = new SyncableResource(proxy, lastSyncedDate);
            }
            // Locked descendants fill the slots after the ancient ones, so index i goes to i +
            // ancientDescendants.length; with 2 ancient and 3 locked, they land at 2, 3 and 4.
            for (int i = 0; i < lockedDescendants.length; i++) {
                String lockedDescendant = lockedDescendants[i];
                IVfsRemoteLocator locator = context.getRemoteLocator(lockedDescendant);
                IResource proxy = proxyFactory.createResource(locator.getConnectionTemplateId(),
                                                              locator.getCanonicalAbsoluteRemotePath());

                // Time 0 makes the synchronizer treat a locked descendant as never synced, so its
                // full state is requested again.
                Date lastSyncedDate = new Date( 0 );
                syncableResources[i + ancientDescendants.length] = new SyncableResource(proxy,
                    lastSyncedDate);
            }
            // build a structure that tells us the remote sync date of each item checked out for delete below this folder
            Map checkedOutItemsByLocalPath = FolderUtil.constructCheckedOutItemsByLocalPathMap(folder.getWorkspace());
            // The capacity of twice the entry count keeps the map below the default load factor
            // even if every checked-out item qualifies.
            Map syncedVersionDateByLocalPath = new HashMap( checkedOutItemsByLocalPath.size() * 2 );

            for( Iterator cOIter = checkedOutItemsByLocalPath.entrySet().iterator(); cOIter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) cOIter.next();
                VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) entry.getValue();

                // Only items checked out for delete whose local path begins with this folder's
                // local path get a date; other checked-out items stay in the full map that is
                // handed to the callback.
                if(folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE
                   && folderItem.getLocalPath().startsWith( folder.getLocalPath() ) ){
                    SyncEntry syncEntry = syncDB.getEntry( folderItem.getLocalPath() );
                    // The date comes from the sync entry's remote sync time; without an entry, the
                    // synced version's last-modified date is used, and with no synced version
                    // either, the epoch.
                    if( syncEntry != null ) {
                        syncedVersionDateByLocalPath.put( folderItem.getLocalPath(),
                                                          new Date( syncEntry.getRemoteSyncTime() ) );
                    } else {
                        IVfsVersion version = folderItem.getSyncedVersion();
                        Date lastModified = ( version == null ) ? new Date( 0 ) : version.getLastModifiedDate();
                        syncedVersionDateByLocalPath.put( folderItem.getLocalPath(), lastModified );
                    }

                }
            }

            AbstractSynchronizeResourceCallback abstractSynchronizeResourceCallback;
            // A forced sync and a delta sync receive the same inputs and differ only in the
            // callback class that handles the resources.
            if (forceSync) {
                abstractSynchronizeResourceCallback =
                        new ForcedSynchronizeResourceCallback(this,
                                                              context,
                                                              fileService,
                                                              manager,
                                                              syncDB,
                                                              checkedOutItemsByLocalPath,
                                                              previewSync,
                                                              syncDBMget,
                                                              syncedVersionDateByLocalPath,
                                                              folder.getConnectionTemplateId());
            }
            else {
                abstractSynchronizeResourceCallback =
                        new DeltaSynchronizeResourceCallback(this,
                                                             context,
                                                             fileService,
                                                             manager,
                                                             syncDB,
                                                             checkedOutItemsByLocalPath,
                                                             previewSync,
                                                             syncDBMget,
                                                             syncedVersionDateByLocalPath,
                                                             folder.getConnectionTemplateId());
            }

            try {
                // This changes process-wide state in the cached property manager, and nothing here
                // restores it after the sync.
                setVcrPropertiesBeforeSync();
                Date serverTimeStamp;

                // A forced sync ignores the stored sync time and the descendant lists and takes
                // its server timestamp from syncAll.
                if (forceSync) {
                    serverTimeStamp = synchronizer.syncAll(sourceCollection, abstractSynchronizeResourceCallback);
                }
                else {
                    // The selected sync runs before the incremental one and only when there are
                    // descendants; only the incremental sync's timestamp is kept.
                    if( syncableResources.length > 0 ){
                        synchronizer.syncSelected(syncableResources, abstractSynchronizeResourceCallback);
                    }
                    // the incremental sync
                    serverTimeStamp = synchronizer.syncSinceTimestamp(sourceCollection,
                                                                          new Date(lastSyncTime),
                                                                          abstractSynchronizeResourceCallback);
                }

                // The refresh runs after the content sync because the properties requested during
                // the sync left out HAS_FOREIGN_CHECKOUT.
                performPostSyncCacheRefresh( synchronizer, folder );

                // Preview syncs and interrupted syncs leave the stored sync time untouched, so the
                // next delta starts from the same point.
                if( !Thread.currentThread().isInterrupted() && !previewSync ) {
                    long lastRemoteSyncTime = syncDBMget.getLastRemoteSyncTime(folder.getLocalPath());
                    // A stored value of 0 or 1 is left unchanged, so only a folder that already
                    // has a real sync time is moved forward: with 5000 stored it becomes the
                    // server timestamp, with 1 stored it stays 1.
                    if (lastRemoteSyncTime > 1L) {
                        syncDBMget.setLastRemoteSyncTime(folder.getLocalPath(),
                                                         serverTimeStamp.getTime());
                    }
                }
            } catch (Throwable e) {
                // adapt the sync state of the newly created local folders:
                Set createdFolders = abstractSynchronizeResourceCallback.getCreatedLocalFolders();
                // A fresh set per run lets the upward walks stop at ancestors that an earlier walk
                // in this run already handled.
                Set done = new HashSet();
                for (Iterator cfiter = createdFolders.iterator(); cfiter.hasNext(); ) {
                    IVirtualFile createdFolder = (IVirtualFile) cfiter.next();
                    adaptSyncStateUpToMountpoint(createdFolder, done, syncDB, manager);
                }
                // The throwable is rethrown unchanged after the created folders are registered, so
                // a failed sync still leaves them marked MOUNTED.
                throw e;
            }
            // adapt the sync state of the newly created local folders:
            Set createdFolders = abstractSynchronizeResourceCallback.getCreatedLocalFolders();
            // This second pass runs only when the sync did not throw, because the catch block
            // always rethrows.
            Set done = new HashSet();
            for (Iterator cfiter = createdFolders.iterator(); cfiter.hasNext(); ) {
                IVirtualFile createdFolder = (IVirtualFile) cfiter.next();
                adaptSyncStateUpToMountpoint(createdFolder, done, syncDB, manager);
            }
            // The callback records its own error instead of throwing out of the synchronizer; that
            // error is raised here, after the created folders have been registered.
            VfsException exceptionInCallback = abstractSynchronizeResourceCallback.getException();
            if (exceptionInCallback != null) {
                throw exceptionInCallback;
            }
            // An incomplete request counts as an error only when the repository's list-collection
            // report options ask for an end-of-response resource and the thread was not
            // interrupted.
            if (!(Thread.currentThread().isInterrupted())
                && !abstractSynchronizeResourceCallback.getSyncRequestCompleted()) {
                // check if end of response resource is there:
                if(repository.getListCollectionReportOptions().containsKey(VfsRepositoryOptions.ListCollectionReportOption.END_OF_RESPONSE_RESOURCE)) {
                    throw new VfsException("Sync request not completed : " +
                                           folder.getAbsoluteRemotePath());
                }
            }
        }
        catch (VcmFailure vcmFailure) {
            // The VcmFailure's message is copied into the text and the failure is also kept as the
            // cause.
            throw new VfsException("Sync for folder " +
                                   folder.getLocalPath() +
                                   " failed: "
                                   + vcmFailure.getMessage(),
                                   vcmFailure
            );
        }
    }

    /**
     * Rebuilds the cached property list for version-controlled resources without
     * HAS_FOREIGN_CHECKOUT, keeping the order of the others; names are compared ignoring case.
     */
    private void setVcrPropertiesBeforeSync() {
        // register the current cached VCR properties without HAS_FOREIGN_CHECKOUT:
        IPropertyNameIterator propIt = DefaultCachedPropertyManager.getInstance().
                getResourceCachedProperties(IVersionControlledResource.class);
        ArrayList propNamesList = new ArrayList();
        for (IPropertyNameIterator iter = propIt; iter.hasNext(); ) {
            String nextProperty = iter.next();
            if (!nextProperty.equalsIgnoreCase(XCM.HAS_FOREIGN_CHECKOUT.qualifiedName)) {
                propNamesList.add(nextProperty);
            }
        }
        String propNames[] = new String[propNamesList.size()];
        propNames = (String[]) propNamesList.toArray(new String[propNamesList.size()]);
        // The filtered names replace the whole registration, so every later lookup of cached VCR
        // properties returns the reduced list.
        DefaultCachedPropertyManager.getInstance().setResourceCachedProperties(
                IVersionControlledResource.class, propNames);
    }

    /**
     * Fetches fresh properties, including HAS_FOREIGN_CHECKOUT, for the vcrs of the
     * folder items cached below the sync root folder and sets them on these items.
     */
    void performPostSyncCacheRefresh( ICollectionSynchronizer synchronizer,
                                      VfsFolder            syncRootFolder )
            throws VcmFailure {
        // The items to refresh are those in the folder-item cache below the sync root, not the
        // resources the sync just delivered.
        FolderItemCache folderItemCache = ((VersionedFileSystemManager) syncRootFolder.getVersionedFileSystemManager()).getFolderItemCache();
        TreeMap intersectingItems = folderItemCache.getFolderItemTreeWithLocalRoot(syncRootFolder.getLocalPath());
        String[] pathsInCache = getIntersectingPaths(intersectingItems);
        SelectResourcesOption syncOptions = new SelectResourcesOption( );
        IPropertyNameIterator propIt = DefaultCachedPropertyManager.getInstance().
                getResourceCachedProperties(IVersionControlledResource.class);

        // One slot more than the registered properties holds HAS_FOREIGN_CHECKOUT; with 3
        // registered names the array has 4, filled at indexes 0 to 2 from the iterator and at 3
        // with the flag.
        String[] propNames = new String[ propIt.size() + 1 ]; // + HAS_FOREIGN_CHECKOUT
        for( int i=0; i<propNames.length -1; i++ ){
            propNames[i] = propIt.next();
        }
        propNames[propNames.length -1 ] = XCM.HAS_FOREIGN_CHECKOUT.qualifiedName;
        syncOptions.setProperties(propNames);
        // Only properties are requested, so this query transfers no file content.
        syncOptions.setPropertiesOnly( true );// no content !

        // One query covers every cached path under the root; an empty cache sends an empty path
        // array.
        IResourceResultSet resultSet = synchronizer.findSelectedResources(syncRootFolder.getConnectionTemplateId(),
            pathsInCache,
            syncOptions);

        // set the effective vcr again
        IVersionControlledResource[] vcrsToBeUpdated = resultSet.getVcrFiles();
        // Each returned resource is matched to its cached item by remote path, and resources with
        // no match are skipped.
        for( int i=0; i < vcrsToBeUpdated.length; i++ ){
            IVersionControlledResource vcr = vcrsToBeUpdated[i];
            VfsFolderItem thisFolderItem = getFolderItemOfVcr( vcr.getPath(), intersectingItems );
            if( thisFolderItem != null ){
                thisFolderItem.setVcrResource( vcr );
            } 
        }

        // Collections are handled exactly like files, in a separate array of the result set.
        IVersionControlledResource[] collectionsToBeUpdated = resultSet.getVcrCollections();
        for( int i=0; i < collectionsToBeUpdated.length; i++ ){
            IVersionControlledResource vcr = collectionsToBeUpdated[i];
            VfsFolderItem thisFolderItem = getFolderItemOfVcr( vcr.getPath(), intersectingItems );
            if( thisFolderItem != null ){
                thisFolderItem.setVcrResource( vcr );
            }
        }
    }

    /**
     * Scans every cached item and returns the first whose absolute remote path equals the resource
     * path ignoring case, or null if none does; each lookup costs a full pass over the map.
     */
    private VfsFolderItem getFolderItemOfVcr( String vcrPath,
                                              TreeMap    intersectingItems )
    {
        for(Iterator iter = intersectingItems.values().iterator(); iter.hasNext();) {
            VfsFolderItem element = (VfsFolderItem) iter.next();
            if( element.getAbsoluteRemotePath().equalsIgnoreCase(vcrPath) ){
                return element;
            }
        }
        return null;
    }

    /**
     * Collects the absolute remote path of each cached item in the TreeMap's key order; an empty
     * map gives an empty array.
     */
    String[] getIntersectingPaths( TreeMap itemsInCache ) {
        String[] pathsInCache = new String[ itemsInCache.size() ];
        int count = 0;
        for( Iterator iter = itemsInCache.values().iterator(); iter.hasNext(); ){
            VfsFolderItem nextElement = (VfsFolderItem) iter.next();
            pathsInCache[count++] = nextElement.getAbsoluteRemotePath();
        }
        return pathsInCache;
    }

    /**
     * Walks from a created local folder towards the file-system root and stops at the first folder
     * that has no remote locator, or at one already in done.
     */
    private void adaptSyncStateUpToMountpoint( IVirtualFile folder,
                                               Set done,
                                               SyncDB syncDB,
                                               VersionedFileSystemManager manager   ) {
        String absoluteLocalFolderPath = folder.getAbsolutePath();
        // A folder without a remote locator lies outside the mounted tree; it is recorded as done
        // and the walk ends there.
        if (manager.getCurrentContext().getRemoteLocator(absoluteLocalFolderPath) == null) {
            done.add(absoluteLocalFolderPath);
            return;
        }

        // Because done is shared across the walks of one run, created folders /w/a/b and /w/a/c
        // under mount /w give /w/a/b, /w/a and /w on the first walk, and only /w/a/c on the
        // second.
        if (!done.contains(absoluteLocalFolderPath)) {
            SyncEntry syncEntry = syncDB.getEntry(absoluteLocalFolderPath);
            if (syncEntry == null) {
                // New entries get placeholder ids and a remote sync time of 1; existing entries
                // are not modified.
                syncEntry = syncDB.createEntry(absoluteLocalFolderPath, "UNKNOWN_OBJECT_ID");
                syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1L);
            }
            VfsFolderItem folderItem =
                    ( manager.getFolderItemCache() ).getFolderItemWithLocalPath(absoluteLocalFolderPath);
            // Folders not in the folder-item cache only get the sync entry; the location state is
            // set just for cached items.
            if( folderItem != null ){
                folderItem.setLocationState(VfsFolderItemLocationState.MOUNTED);
            }
            done.add(absoluteLocalFolderPath);

            // The folder is added to done before the recursion, so it is never handled twice in
            // one run.
            adaptSyncStateUpToMountpoint( folder.getParentFile(), done, syncDB, manager );
        }
    }
}
