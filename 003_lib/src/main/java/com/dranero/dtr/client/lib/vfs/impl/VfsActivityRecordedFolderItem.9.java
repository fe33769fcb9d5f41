package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

/**
 * Folder item recorded in activities. It reconciles cached items with DeltaV resources and
 * rebuilds or repairs their SyncDB entries.
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem
  implements IVfsActivityRecordedFolderItem
{
  private VfsWorkspace m_workspace;

  /**
   * Reconciles a cached item with the resource found for its path. A category or connection
   * mismatch is logged and thrown as an internal error. A relation not listed here leaves the item
   * unchanged.
   */
  static void checkAndAdaptCachedFolderItem(VfsFolderItem cachedFolderItem, IResource existingDeltaVResource, String lookedUpLocalPath, VfsFolderItemCategory category)
    throws VfsException
  {
    VfsFolderItemRelation relation = checkIdentityOfRepresentedResource(cachedFolderItem, existingDeltaVResource, category);

    if (relation == VfsFolderItemRelation.IDENTITY) {
      // NULL_DELTAV_RESOURCE clears the resource, KEEP_DELTAV_RESOURCE leaves it unchanged, and
      // any other value replaces it.
      if (existingDeltaVResource == NULL_DELTAV_RESOURCE)
        cachedFolderItem.m_dvVcr = null;
      else if (existingDeltaVResource != KEEP_DELTAV_RESOURCE)
        cachedFolderItem.m_dvVcr = existingDeltaVResource;
      cachedFolderItem.refreshLocationState();
    }
    else if (relation == VfsFolderItemRelation.DIFFERENT_CATEGORY) {
      // The failure is recorded before the throw so that the action log shows it.
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, lookedUpLocalPath, "Internal error");

      throw new VfsException("Internal error: invalid folder item found in cache with local path: " + lookedUpLocalPath);
    }
    else if (relation == VfsFolderItemRelation.DIFFERENT_LOCATION) {
      ((VfsActivityRecordedFolderItem)cachedFolderItem).refreshFolderItemWithDifferentLocation(existingDeltaVResource);
    }
    else if (relation == VfsFolderItemRelation.DIFFERENT_OID) {
      ((VfsActivityRecordedFolderItem)cachedFolderItem).refreshFolderItemWithDifferentOid(existingDeltaVResource);
    }
    else if (relation == VfsFolderItemRelation.DIFFERENT_CONNECTION) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, lookedUpLocalPath, "Internal error");

      throw new VfsException("Internal error: invalid DeltaV resource for folder item: " + lookedUpLocalPath);
    }
  }

  private void refreshFolderItemWithDifferentOid(IResource existingDeltaVResource)
    throws VfsException
  {
    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT)
    {
      // A folder checked out for create keeps its state and ignores the new object ID.
      if ((asFolder() != null) && (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE))
      {
        return;
      }
      // A checked-out item keeps its current resource. The new one is kept as the replacing
      // resource and applied only once the item is no longer checked out.
      takeOverDvReplacingVcrAndRefresh(existingDeltaVResource);
    }
    else
    {
      if (asFolder() != null) {
        takeOverDvVcrAndRefresh(existingDeltaVResource);
      }
      else if (getLocationState() == VfsFolderItemLocationState.DELETED) {
        takeOverDvVcrAndRefresh(existingDeltaVResource);
      }
      else if ((getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED) || (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY))
      {
        takeOverDvVcrAndRefresh(existingDeltaVResource);
      }
      else if ((getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) || (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST))
      {
        // A synced file keeps its local copy for now; the new resource waits as the replacing
        // resource.
        takeOverDvReplacingVcrAndRefresh(existingDeltaVResource);
      }
      else
      {
        // Any other location state of a file that is not checked out is an internal error.
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, getBrowsePath(), "Internal error");
        throw new VfsException("Internal error: invalid folder item found in cache with local path: " + getBrowsePath());
      }
    }
  }

  private void takeOverDvReplacingVcrAndRefresh(IResource existingDeltaVResource)
    throws VfsException
  {
    try
    {
      // A failure is only traced; the state-independent resource is set and the state refreshed
      // anyway.
      setDvReplacingVcr(existingDeltaVResource.getAsVersionControlled());
    } catch (VcmFailure e) {
      LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, 500);
    }

    setVcrResource(createVcrResourceWithStateIndependentHref());
    refreshLocationState();
  }

  void replaceDvVcrByReplacingVcrAndRefresh()
    throws VfsException
  {
    // Nothing to do without a replacing resource, or while the item is not mounted.
    if ((!hasReplacingVcr()) || (!isMounted())) {
      return;
    }

    // The local file is about to be deleted, so a checked-out item must not be touched.
    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      throw new VfsException(new StringBuffer().append("File is ").append(getActivityState().getText()).append(": ").append(getIdentifyingString()).toString());
    }

    try
    {
      // The local file and its sync entry go first, so the item ends as SERVER_ONLY with no active
      // or synced version.
      if (getLocalFile().exists())
        getLocalFile().delete();
    } catch (SecurityException e) {
      throw new VfsException(new StringBuffer().append("File cannot be accessed due to SecurityException (").append(e.getMessage()).append("): ").append(getIdentifyingString()).toString(), e);
    }

    getSyncDB().removeEntry(getLocalPath());

    replaceDvVcrByReplacingVcr();
    setActiveVersion(null);
    setSyncedVersion(null);
    setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
  }

  private void takeOverDvVcrAndRefresh(IResource existingDeltaVResource)
    throws VfsException
  {
    // The old versions and sync entry describe the previous resource and are cleared before the
    // new one is taken over; the SyncDB is touched only when mounted.
    setActiveVersion(null);
    setSyncedVersion(null);

    if (isMounted())
    {
      getSyncDB().removeEntry(getLocalPath());
    }
    if (existingDeltaVResource == NULL_DELTAV_RESOURCE)
      setVcrResource(null);
    else {
      setVcrResource(existingDeltaVResource);
    }
    refreshLocationState();
  }

  private void refreshFolderItemWithDifferentLocation(IResource existingDeltaVResource) throws VfsException
  {
    if (existingDeltaVResource == NULL_DELTAV_RESOURCE)
    {
      if ((getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) || (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) || (getLocationState() == VfsFolderItemLocationState.MOUNTED))
      {
        // A synced or mounted item keeps a resource whose href does not depend on state.
        setVcrResource(createVcrResourceWithStateIndependentHref());
        refreshLocationState();
      }
      else if (getLocationState() == VfsFolderItemLocationState.DELETED)
      {
        // A deleted item whose local file still exists takes over the null resource; otherwise the
        // item is left unchanged and only logged.
        if (getLocalFile().exists()) {
          takeOverDvVcrAndRefresh(existingDeltaVResource);
        }
        else {
          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Internal info: got different location for not-existing DeltaV resource and folder item with location state ").append(getLocationState()).append(": ").append(getBrowsePath()).toString()), true);
        }

      }
      else
      {
        // In every other state the item loses its resource.
        setVcrResource(null);
        refreshLocationState();
      }
    }
    else if (existingDeltaVResource == KEEP_DELTAV_RESOURCE) {
      LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Internal info: got different location for unknown (KEEP) DeltaV resource and folder item with location state ").append(getLocationState()).append(": ").append(getBrowsePath()).toString()), true);

      setVcrResource(existingDeltaVResource);
      refreshLocationState();
    }
    else if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
      // A local-only folder takes over the server resource only when it is not checked out.
      if (asFolder() != null)
      {
        if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
        {
          setVcrResource(existingDeltaVResource);
          refreshLocationState();
        }
      }
      else if (!getLocalFile().exists())
      {
        if (hasLocalRemoteNameClash()) {
          setDvLocalRemoteNameClashVcr(null);
        }
        setVcrResource(existingDeltaVResource);
        refreshLocationState();
      }
      else {
        // An existing local file at the location of a server resource is recorded as a
        // local/remote name clash, not taken over.
        try {
          setDvLocalRemoteNameClashVcr(existingDeltaVResource.getAsVersionControlled());
        } catch (VcmFailure e) {
          VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, getLocalPath(), new StringBuffer().append("Internal error: get resource type of DeltaV resource failed (server response: ").append(e.getMessage()).append(")").toString());

          throw new VfsException(new StringBuffer().append("Internal error: get resource type of DeltaV resource failed: ").append(getLocalPath()).toString());
        }
      }

    }
    else
    {
      LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Internal info: got different location for existing DeltaV resource and folder item with location state ").append(getLocationState()).append(": ").append(getBrowsePath()).toString()), true);

      setVcrResource(existingDeltaVResource);
      refreshLocationState();
    }
  }

  SyncEntry getOrReconstructSyncDBEntry()
    throws VfsException
  {
    SyncDB syncDB = getSyncDB();

    SyncEntry syncEntry = syncDB == null ? null : syncDB.getEntry(getLocalPath());

    // An entry is rebuilt only when a SyncDB exists; without one the result is null.
    if ((syncEntry == null) && (syncDB != null)) {
      syncEntry = reconstructSyncDBEntry(syncDB);
    }

    return syncEntry;
  }

  static SyncEntry getOrReconstructSyncDBEntry(IVfsContext context, IVirtualFile localFile, IResource dvVcrResource, IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace)
    throws VfsException
  {
    SyncDB syncDB = context.getSyncDb(localFile.getAbsolutePath());

    SyncEntry syncEntry = syncDB == null ? null : syncDB.getEntry(localFile.getAbsolutePath());

    if ((syncEntry == null) && (syncDB != null)) {
      syncEntry = reconstructSyncDBEntry(syncDB, localFile, dvVcrResource, dvWorkingResource, dvNewResource, workspace);
    }
    else {
      syncEntry = checkAndRepairSyncDBEntry(syncEntry, localFile, dvVcrResource, dvWorkingResource, dvNewResource, workspace);

      // A null result from the check means the entry was judged invalid, so it is removed rather
      // than kept.
      if (syncEntry == null)
      {
        if (syncDB != null)
          syncDB.removeEntry(localFile.getAbsolutePath());
        else
          new VfsException("syncDB is null");
      }
    }
    return syncEntry;
  }

  private static SyncEntry checkAndRepairSyncDBEntry(SyncEntry syncEntry, IVirtualFile localFile, IResource dvVcrResource, IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace)
    throws VfsException
  {
    SyncEntry checkedSyncEntry = syncEntry;

    // Without a working or created resource the item is not checked out, so any upload mark in the
    // entry is stale.
    if ((dvWorkingResource == null) && (dvNewResource == null))
    {
      if (syncEntry.isUploaded()) {
        syncEntry.resetUploadTimestamp();

        LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reset upload timestamp in syncDB entry for folder item that is not checked out: ").append(localFile.getAbsolutePath()).toString()), false);
      }

      if ((!syncEntry.isSynced()) && (dvVcrResource != null))
      {
        if (localFile.isDirectory())
        {
          reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource);
          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed missed sync data in syncDB entry for folder that locally and remote exists: ").append(localFile.getAbsolutePath()).toString()), false);
        }

        if (localFile.isFile())
        {
          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed dummy sync data in syncDB entry for file that locally and remote exists: ").append(localFile.getAbsolutePath()).toString()), false);

          setDummySyncDataInSyncEntry(syncEntry);
        }

        // Returning null tells the static caller to remove this entry from the SyncDB, even though
        // its sync data was just filled in.
        checkedSyncEntry = null;
      }
    }
    else {
      try {
        if (syncEntry.isUploaded())
        {
          if ((dvWorkingResource != null) && (dvWorkingResource.markedForDeletion()))
          {
            syncEntry.resetUploadTimestamp();

            LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reset upload timestamp in syncDB entry for folder item that is checked out for delete: ").append(localFile.getAbsolutePath()).toString()), false);
          }
        }
        else if ((dvWorkingResource == null) || (!dvWorkingResource.markedForDeletion()))
        {
          reconstructUploadDataInSyncEntry(syncEntry);

          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed missed upload timestamp in syncDB entry for folder item that is checked out: ").append(localFile.getAbsolutePath()).toString()), false);
        }

        if (syncEntry.isSynced())
        {
          // An item checked out for create has no synced server version, so existing sync data is
          // dropped.
          if (dvNewResource != null)
          {
            syncEntry.resetSyncData();

            LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reset sync data in syncDB entry for folder item that is checked out for create: ").append(localFile.getAbsolutePath()).toString()), true);
          }
        }
        else if (dvWorkingResource != null)
        {
          reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource, dvWorkingResource, workspace);

          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed missed sync data in syncDB entry for folder item that is checked out: ").append(localFile.getAbsolutePath()).toString()), false);
        }
      }
      catch (VcmFailure e)
      {
        LogUtil.infoLogException(LOCATION, e, false);
        LogUtil.infoLogException(LOCATION, new Exception("Reconstruction of invalid SyncDB entry failed because get workspace of DeltaV working resource failed"), false);
      }

    }

    return checkedSyncEntry;
  }

  private static SyncEntry reconstructSyncDBEntry(SyncDB syncDB, IVirtualFile localFile, IResource dvVcrResource, IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace)
    throws VfsException
  {
    // The object ID comes from the first resource present, in the order version-controlled,
    // working, created.
    IResource resourceWithObjectId = dvVcrResource != null ? dvVcrResource : dvWorkingResource != null ? dvWorkingResource : dvNewResource != null ? dvNewResource : null;

    SyncEntry syncEntry;
    try
    {
      syncEntry = syncDB.createEntry(localFile.getAbsolutePath(), resourceWithObjectId.getXCMObjectId());
    }
    catch (VcmFailure e)
    {
      LogUtil.logException(LOCATION, e);
      // If the object ID cannot be read, the entry is still created, under the fixed ID
      // "UNKNOWN_OBJECT_ID", so reconstruction can go on.
      syncEntry = syncDB.createEntry(localFile.getAbsolutePath(), "UNKNOWN_OBJECT_ID");
    }

    // An item that is not checked out takes its sync data from the active version; without a
    // version-controlled resource no entry is returned.
    if ((dvWorkingResource == null) && (dvNewResource == null))
    {
      if (dvVcrResource == null) {
        new VfsException("Internal error: can not recreate SyncDB entry for folder item which has no DeltaV resource and is not checked out for create").printStackTrace();

        return null;
      }
      reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource);
    }
    else
    {
      try
      {
        if ((dvWorkingResource == null) || (!dvWorkingResource.markedForDeletion()))
        {
          reconstructUploadDataInSyncEntry(syncEntry);
        }

        if (dvWorkingResource != null)
        {
          reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource, dvWorkingResource, workspace);
        }
      }
      catch (VcmFailure e)
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, localFile, new StringBuffer().append("Reconstruction of missed SyncDB entry failed because get workspace of DeltaV working resource failed (server response: ").append(e.getMessage()).append(")").toString());

        throw new VfsException("Reconstruction of missed SyncDB entry failed because get workspace of DeltaV working resource failed", e);
      }
      catch (VfsException e)
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, localFile, e.getMessage());

        throw e;
      }
    }

    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, localFile, "Reconstructed missed SyncDB entry");

    return syncEntry;
  }

  SyncEntry reconstructSyncDBEntry(SyncDB syncDB)
    throws VfsException
  {
    try
    {
      SyncEntry syncEntry = syncDB.createEntry(getLocalPath(), getObjectID());

      // This variant decides by the item's activity state rather than by which resources are
      // present.
      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        if (getVcrResource() == null) {
          new VfsException("Internal error: can not recreate SyncDB entry for folder item which has no DeltaV resource and is not checked out for create").printStackTrace();

          return null;
        }

        reconstructSyncDataInSyncEntry(syncEntry, getVcrResource());
      }
      else
      {
        reconstructUploadDataInSyncEntry(syncEntry);

        // A created item has no predecessor, so it gets only upload data.
        if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
        {
          reconstructSyncDataInSyncEntry(syncEntry, getVcrResource(), getDvWorkingResource(), (VfsWorkspace)getWorkspace());
        }
      }

      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, this, "Reconstructed missed SyncDB entry");

      return syncEntry;
    }
    catch (VfsException e)
    {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, this, e.getMessage());

      throw e;
    }
  }

  private static void reconstructUploadDataInSyncEntry(SyncEntry syncEntry)
  {
    // This records only that an upload happened; the time 1 is not the real upload time.
    syncEntry.setLocalUploadTime(1L);
  }

  static void setDummySyncDataInSyncEntry(SyncEntry syncEntry)
  {
    // Neither the version URL nor the sync time is known; both are set to fixed values.
    syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1L);

    LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed dummy entries for missed sync data in Sync Entry").append(syncEntry.getAbsoluteLocalPath()).toString()), false);
  }

  private static void reconstructSyncDataInSyncEntry(SyncEntry syncEntry, IResource dvVcrResource)
    throws VfsException
  {
    try
    {
      syncEntry.setVersionUrlAndRemoteSyncTime(dvVcrResource.getAsVersionControlled().getActiveVersion().getPersistentURL(), dvVcrResource.lastModified().getTime());
    }
    catch (VcmFailure e)
    {
      throw new VfsException(new StringBuffer().append("Reconstruct SyncDB entry failed, because get active version of DeltaV resource failed (server response: ").append(e.getMessage()).append(")").toString(), e);
    }
  }

  private static void reconstructSyncDataInSyncEntry(SyncEntry syncEntry, IResource dvVcrResource, IWorkingResource dvWorkingResource, VfsWorkspace workspace)
    throws VfsException
  {
    try
    {
      // The synced version is taken to be the latest predecessor of the working resource in this
      // workspace.
      IVersion dvSyncedPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor(dvWorkingResource, workspace);

      IVfsVersion syncedPredecessor = new VfsVersion(workspace.getVfsManager(), dvSyncedPredecessor);

      long lastModified;
      // When the active version of the version-controlled resource is that predecessor, its
      // modification time is used; otherwise the predecessor's own date is used.
      if ((dvVcrResource != null) && (dvVcrResource.getAsVersionControlled().getActiveVersion().getXCMObjectId() == syncedPredecessor.getObjectID()))
      {
        lastModified = dvVcrResource.lastModified().getTime();
      }
      else {
        lastModified = syncedPredecessor.getLastModifiedDate().getTime();
      }
      syncEntry.setVersionUrlAndRemoteSyncTime(syncedPredecessor.getUrl(), lastModified);
    }
    catch (VcmFailure e)
    {
      throw new VfsException(new StringBuffer().append("Reconstructing SyncDB entry failed because accessing DeltaV version failed (server response: ").append(e.getMessage()).append(")").toString(), e);
    }
  }

  public boolean isReleased()
  {
    // Released when the workspace is released or the item itself is invalid.
    return (m_workspace.isReleased()) || (isInvalid());
  }
}
