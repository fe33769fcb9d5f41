package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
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

/**
 * Temporary DeltaV resources are kept per activity, so each activity has at most one new resource
 * and one working resource for this item.
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {

  private VfsWorkspace    m_workspace;

  //map from VfsActivity to ICreatedressource
  private HashMap         m_dvNewResources     = new HashMap();

  // map from VfsActivity to IWorkingResource
  private HashMap         m_dvWorkingResources = new HashMap();

  // property to determinte what to do with the local file. A type-safe enum
  // would be really cool here.
  static class ActionOnLocalDisc {
    // Local file was and still is checked out and will be removed from management
    static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT                = 
      new ActionOnLocalDisc("remove file");
    // Reset to last checked in version. This requires a physical
    // recheckout (same as HTTP checkout).
    static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION        = 
      new ActionOnLocalDisc("resync checked out file version");
    // keep the file content, only make the local file read-only again
    static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT               = 
      new ActionOnLocalDisc("dont change file content");
    
    private String m_action;
    
    /**
     * The private constructor limits instances to the three constants, so the == comparisons made
     * during uncheckout are sufficient.
     */
    private ActionOnLocalDisc(String action) {
      m_action = action;
    }

  };


  /**
   * Handles files that are managed by client, so they have to be removed or
   * the checked out version must be reloaded. 
   */
  void refreshLocalFileSystemAfterUncheckout(ActionOnLocalDisc handleLocalFile) 
    throws VfsException {
    
    // Unmounted items have no local file to handle.
    if (!isMounted()) {
      return;
    }
    
    // nothing to do on the local disc for items checked out for create
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      return;
    }
      
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      if (asFile() != null) {
        // Any action other than RESYNC or REMOVE falls to the read-only branch.
        if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {
          ((VfsFile) asFile()).resyncCheckedOutVersion();
        } else if (handleLocalFile == ActionOnLocalDisc.REMOVE_FILE_FROM_CLIENT) {
          ((VfsFile) asFile()).removeCheckedOutVersionFromClient();
        } else {
          // Must be 'DONT_CHANGE_FILE_CONTENT'
          getLocalFile().setReadOnly(); // Don't change file content
        }
      }
      return;
    }

    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      
      // A server-only item has nothing local to restore.
      if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
        // no local item to restore
        return;
      }
    
      // restore file 
      if (asFile() != null) {
        // Only RESYNC restores a file checked out for delete; the other actions leave it absent
        // locally.
        if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {
          try {
            // createNewFile returns false if the file already exists, so an existing file is never
            // overwritten here. The resync below then fills the empty file.
            if (!m_localFile.createNewFile()) {
              throw new VfsException("Recreate local file failed: " +
                "can't overwrite existing file: " + getLocalPath());
            }
          } catch (IOException e) {
            throw new VfsException("Recreate local file failed: " +
              getLocalPath(), e);
          }
          ((VfsFile) asFile()).resyncCheckedOutVersion();
        } 
      // restore folder
      } else if (asFolder() != null) {
        if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {
          // This recreates the folder along with any missing parent folders.
          m_localFile.mkdirs();
        }
      // Something went wrong...
      } else { 
        // An item checked out for delete must be either a file or a folder.
        throw new VfsException("Internal error: illegal state of " +
          "folder item that is checked out for delete: " + getLocalPath());
      }
    }
    return;
  }

  


  /**
   * Refresh internal state of this folder item
   * after the folder item was unchecked out for a certain activity.
   * @param activity IVfsActivity for which temporary resources should be deleted
   * @throws VfsException
   */
  private void refreshInternalStateAfterUncheckout(VfsActivity activity) throws VfsException {
    // The order matters: the SyncDB refresh runs last because it acts only once the activity state
    // has been reset to NOT_CHECKED_OUT by the folder item refresh above.
    refreshFolderItemStateAfterUncheckout(activity);
    // invalidate activity element (and also activity)
    IVfsActivityElement activityElement = activity.getActivityElement(getAbsoluteRemotePath());
    if (activityElement != null) {
      ((VfsActivityElement) activityElement).setInvalid(true);
    }
    // refresh internal activity state
    activity.refreshActivityStateAfterUncheckout(this);

    refreshSyncDBEntryAfterUncheckout();
  }

  /**
   * This acts only on mounted items that are no longer checked out, and it tolerates a missing
   * SyncDB or entry. A synced entry keeps its remote sync time and loses its upload mark; an
   * unsynced entry is removed.
   */
  void refreshSyncDBEntryAfterUncheckout() {
    if (!isMounted()) {
      return;
    }

    // no checked out file any more, hence the entry in the SyncDB should not be marked as modified
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      SyncDB syncDB = getSyncDB();
      SyncEntry syncEntry = syncDB == null ? null : syncDB.getEntry(getLocalPath());
      if (syncEntry != null) {
        if (syncEntry.isSynced()) {
          syncEntry.resetUploadTimestamp();
          if (asFile() != null) {
            syncDB.getSyncDbMget().setLastRemoteSyncTime(getLocalPath(), syncEntry.getRemoteSyncTime());
          }
        } else {
          syncDB.removeEntry(getLocalPath());
        }
      }
    }
  }


  /**
   * Refresh internal state of VfsFolderItem
   * after the folder item was unchecked out for a certain activity.
   * */    
  void refreshFolderItemStateAfterUncheckout(VfsActivity activity) throws VfsException {
    // Clear DeltaV clientside object.
    if (null == removeDvWorkingResource(activity)) {
      // no working resource, so the temporary resource is a new one
      removeDvNewResource(activity);
    }

    // invalidate state
    removeActivityAndResetActivityState(activity);
  }

  // @see folderitem#setProperty
  public void setProperty(String name, String value, IVfsActivity activity) throws VfsException {  
    getVfsManager().checkState();

    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());

    try {
      // Failure is recorded as a failed action and then rethrown wrapped.
      checkIsModifiable();
    } catch (VfsException e) {
      VfsException ex = new VfsException("Setting property is not allowed because workspace " + 
        "is not modifiable", e);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }

    // throws VfsException if external client still has target version open
    checkDiscardTargetVersionInOpenActivities(VfsActionType.UNSPECIFIED);

    getVfsManager().getPropertiesFeature().setProperty(this, name, value, activity);
  }

  // @see folderitem#removeProperty
  public void removeProperty(String name, IVfsActivity activity) throws VfsException {  
    getVfsManager().checkState();

    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());
            
    try {
      checkIsModifiable();
    } catch (VfsException e) {
      VfsException ex = 
        new VfsException("Removing property is not allowed because workspace is not modifiable", e);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }

    // throws VfsException if external client still has target version open
    checkDiscardTargetVersionInOpenActivities(VfsActionType.UNSPECIFIED);

    // Checking out first means the newest resource for this activity is its working or new
    // resource, not the synced version.
    ensureCheckoutForPropertyHandling(activity);

    // And finally remove property remotely        
    internalRemoveProperty(getNewestDeltaVResource((VfsActivity) activity), name);
  }

  /**
   * Both a null activity and a deleted item are rejected before any checkout.
   */
  void ensureCheckoutForPropertyHandling(IVfsActivity activity) throws VfsException {
    // force checkout (which needs a valid activity parameter)
    if (activity == null) {
      throw new IllegalArgumentException("Parameter activity must be non-null.");
    }

    // a deleted folder item cannot be changed
    if (getLocationState() == VfsFolderItemLocationState.DELETED) {
      throw new VfsException("Folder item cannot be changed, because it is deleted");
    }

    if (asActivityRecordedFolderItem().getActivityState() == 
        VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      throw new VfsException(
        "Folder item cannot be changed, because it is checked out for delete");
    }


    // A folder is checked out again unless this exact activity, compared by identity, is already
    // open on it. A file is checked out only if it is not checked out in any activity.
    if (this instanceof IVfsFolder) {
      IVfsActivity[] activities = getOpenActivities();
      for (int i = 0; i < activities.length; ++i) {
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
   * The synced version's history is preferred. Otherwise the VCR is used only if it is versioned;
   * repository failures are logged and give null.
   */
  public IVfsVersionHistory refreshAndGetVersionHistory() {
    getVfsManager().checkState();

    IVfsVersionHistory result = null;

    if (null != getSyncedVersion()) {
      result = getSyncedVersion().getVersionHistory();
    } else {
      try {
        IResource res = m_dvVcr;
        if (res != null && res.isVersioned()) {
          result = new VfsVersionHistory(getVfsManager(), 
              res.getAsVersionControlled().getVersionHistory());
        }
      } catch (VcmFailure e) {
        LogUtil.logException(LOCATION, e);
      } catch (VfsException e) {
        LogUtil.logCaughtException(LOCATION, e);
      }
    }

    return result;
  }


  // not implemented, always returns null
  public IVfsVersion refreshAndGetVersion(String versionSequenceNumber) {
    getVfsManager().checkState();

    // TODO: implement
    return null;
  }


  /*
   * returns any of the new resources, or null if there is none
   */
  ICreatedResource getDvNewResource() {
    // HashMap order is unspecified, so with several activities any one of their resources may be
    // returned.
    if (m_dvNewResources.size() == 0) {
      return null;
    } else {
      Iterator i = m_dvNewResources.values().iterator();
      return (ICreatedResource) i.next();
    }
  }


  // for internal use only
  ICreatedResource getDvNewResource(VfsActivity activity) {    
    return (ICreatedResource) m_dvNewResources.get(activity);
  }    

  Iterator getDvNewResources() {
    return m_dvNewResources.values().iterator();
  }

  // for internal use only
  IWorkingResource getDvWorkingResource() {
    if (m_dvWorkingResources.size() == 0) {
      return null;
    } else {
      Iterator i = m_dvWorkingResources.values().iterator();
      return (IWorkingResource) i.next();
    }
  }


  // for internal use only
  IWorkingResource getDvWorkingResource(VfsActivity activity) {
    return (IWorkingResource) m_dvWorkingResources.get(activity);
  }
  // for internal use only
  Iterator getDvWorkingResources() {
    return m_dvWorkingResources.values().iterator();
  }


  /**
   * Unmounted items read the server's active version. Mounted items use the version URL recorded
   * in the SyncDB, falling back to the active version when there is no entry.
   */
  public IVfsVersion refreshAndGetVersion() throws VfsException {
    getVfsManager().checkState(); 
    if (null == m_dvVcr) {
      return null;
    }

    VfsVersion result = null;
    if (!isMounted()) {
      try {
        result = new VfsVersion(getVfsManager(),
            m_dvVcr.getAsVersionControlled().getActiveVersion());
      } catch (VcmFailure e) {
        throw new VfsException("Get current version from repository failed", e);
      }
    } else {
      SyncDB syncDb = getSyncDB();
      SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
      if (syncEntry != null) {
        String versionUrl = syncEntry.getVersionUrl();

        // A missing, empty or placeholder version URL means the local sync data is incomplete.
        if (versionUrl == null || 
            versionUrl.length() == 0 ||
            versionUrl.equals("UNKNOWN_VERSION_URL")) {
          throw new VfsException("Get version failed because of missed sync data, please sync again");
        }

        IVersion dvVersion = null;
        try {
          URL url = new URL(versionUrl);
          IResourceFactory factory = ResourceFactoryManager.getInstance().
          getProxyFactory();
          // The URL path is passed as already encoded, unlike VCR paths, which are created from
          // decoded paths.
          dvVersion = factory.createVersion(
              m_dvVcr.getConnectionTemplID(), 
              url.getPath(), 
              PathEncodingFlag.ENCODED);
        } catch (MalformedURLException e) {
          throw new VfsException("Internal error: Get version failed because of malformed URL", e);
        } catch (VcmFailure e) {
          throw new VfsException("Get DeltaV version resource failed", e);
        } 
        result = new VfsVersion(getVfsManager(), dvVersion); 
      } else {
        try {
          result = new VfsVersion(getVfsManager(),
              m_dvVcr.getAsVersionControlled().getActiveVersion());
        } catch (VcmFailure e) {
          throw new VfsException("Get DeltaV version resource failed", e);
        }
      }
    }
    return result;
  }

  public String getBrowsePath() throws VfsException {
    getVfsManager().checkState();
    int connectionTemplateId = getConnectionTemplateId();
    return getBrowsePath(connectionTemplateId);
  }

  // for internal use
  String getBrowsePath(int connectionTemplateId) throws VfsException {
    // The first locator that has the same connection template and prefixes this path wins. Without
    // a match the result is null.
    IVfsRemoteLocator[] browseRootLocators = getWorkspace().getContext().getBrowseRootRemoteLocators();
    for (int i = 0; i < browseRootLocators.length; ++i) {
      IVfsRemoteLocator locator = browseRootLocators[i];
      if (locator.getConnectionTemplateId() == connectionTemplateId) {
        if (getPath().startsWith(locator.getAbsoluteRemotePath())) {
          // The cut keeps the separator ending the root path, e.g. root "/r/" and path "/r/a/b"
          // give "/a/b".
          return getPath().substring(locator.getAbsoluteRemotePath().length() - 1);
        }
      }
    }
    return null;
  }

  /** Refresh internal state of VfsFolderItem
   * after check in of given version.*/  
  void refreshInternalStateAfterCheckin(String oldPath, VfsVersion version, 
                                        VfsActivity activity) throws VfsException {

    // true if item is deleted 
    boolean is_deleted = false;

    // check whether the working resource was marked for deletion
    IWorkingResource res = getDvWorkingResource(activity);
    if (res != null) {
      try {
        if (res.markedForDeletion()) {
          is_deleted = true;
        } 
      } catch (VcmFailure e) {
        // If the deletion check fails, the activity and its working resource are dropped here and
        // the item is treated as not deleted.
        removeActivityAndResetActivityState(activity);
        removeDvWorkingResource(activity);
        new VfsException("Check if DeltaV resource was deleted failed", e);
      }
    }

    // If vcr doesn't yet exist (= checked in for create), create it for future use.
    // Otherwise just update it (the current Java VCR object might be outdated) 
    boolean is_initialCheckIn = false;
    // A missing VCR means a first check-in, so it is created from the old path. A deleted item
    // gets a VCR under a state-independent path instead.
    try {
      if (null == m_dvVcr) {
        is_initialCheckIn = true;
        m_dvVcr = createVcrResource(oldPath, m_workspace.getConnectionTemplateId());
      } else if (is_deleted) {
        m_dvVcr = createVcrResourceWithStateIndependentHref();
      }

      if (m_dvVcr != null) {
        // This runs for an existing VCR too, because the cached Java object may be outdated.
        // is_initialCheckIn tells the update whether the VCR was just created.
        m_dvVcr.getAsVersionControlled().localUpdate(version.getDvVersion(), 
                                                     is_initialCheckIn, activity.getDeltaVActivity());
      }

    } catch (VcmFailure e) {
      // final cleanup
      removeActivityAndResetActivityState(activity);
      removeDvNewResource(activity);

      throw new VfsException("Get DeltaV resource failed", e);
    }

   
    // The synced version is the version just checked in, set whether or not the item was deleted.
    setSyncedVersion(version);
                  
    VfsVersion activeVersion = null;
    // A deleted item gets no active version, so activeVersion stays null and setActiveVersion
    // receives null.
    if (!is_deleted) {
      // If reading the active version fails, the checked-in version is used as the active one.
      try {
        activeVersion = new VfsVersion(getVfsManager(),
            m_dvVcr.getAsVersionControlled().getActiveVersion());
      } catch (VcmFailure e) {
        new VfsException("Get active version for checked in folder item failed: " + getLocalPath());
        // TODO: return internal error
        activeVersion = version; 
      }
    }
    setActiveVersion(activeVersion);

    // remove any checked out versions if available      
    if (removeDvWorkingResource(activity) == null) {
      // no working resource, so remove the new resource
      removeDvNewResource(activity);
    }

    // update location state      
    if (is_deleted) {
      // The is_deleted test must come first, because activeVersion is null for deleted items and
      // the path comparison below would fail on it.
      setLocationState(VfsFolderItemLocationState.DELETED);
    } else if (version.getPath().equals(activeVersion.getPath())) {
      setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
    } else {
      setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
    }
    
    
    // final state update and cleanup
    removeActivityAndResetActivityState(activity);        
  }

  // creates a DeltaV VCR resource
  static IResource createVcrResource(String remoteVcrPath, int connectionTemplateId) throws VfsException {
    // The remote path is passed decoded.
    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
    IResource resource = null;
    try {
      resource = proxyFactory.createVCR(
          connectionTemplateId, remoteVcrPath, PathEncodingFlag.DECODED);
    } catch (VcmFailure e) {
      throw new VfsException("Internal error: Creating DeltaV resource failed: " + remoteVcrPath, e);
    }
    return resource;
  }

  
  /**
   * Creates a DeltaV VCR resource for a given workspace, the remote 
   * path for the VCR is state independent. 
   * 
   */
  private IResource createVcrResourceWithStateIndependentHref() throws VfsException {
    return createVcrResourceWithStateIndependentHref(m_workspace, getObjectID());
  }

  /**
   * Creates a DeltaV VCR resource for a given workspace, the remote 
   * path for the VCR is state independent.
   * 
   */
  static IResource createVcrResourceWithStateIndependentHref(VfsWorkspace workspace, String objectID)
    throws VfsException {
      
    String remoteVcrPath = 
      VfsSpecialPaths.getAbsoluteRemotePathOfDeletedVcr(workspace, objectID);

    return createVcrResource(remoteVcrPath, workspace.getConnectionTemplateId());
      
  }

  // @see folderitem#getUrl
  public String getUrl() throws VfsException {
    getVfsManager().checkState();
    // The inherited URL is preferred; the working or new resource is only a fallback.
    String url = super.getUrl();
    if (url != null) {
      return url;
    }

    Logbook.getWarnChapter(2).println("No VCR and no local file.");

    // get from working/new resource
    IResource res = getDvWorkingResource();
    if (res == null) {
      res = getDvNewResource();
    }
    if (res != null) {
      // The workspace VCR's persistent URL is the base for items that have no URL of their own.
      String wsUrl = ((VfsWorkspace) getWorkspace()).m_dvVcr.getPersistentURL();
      try {
        IProperty xcmPath = res.getProperty(VfsXcmProperty.XCM_PATH_PROPERTY_NAME);
        if (xcmPath != null && xcmPath.getValue() != null) {
          // The base gets a trailing separator and the first character of the XCM path is dropped,
          // so "/a/b" is appended as "a/b" without a doubled separator.
          return PathUtilities.assureTrailingSeparator(
              wsUrl, PathUtilities.REMOTE_FILESERVICE) 
              + Encoder.encodePath(xcmPath.getValue().substring(1));
        }
      } catch (VcmFailure e) {
        LogUtil.logException(LOCATION, e);
      }
    }

    Logbook.getErrorChapter(2).println("No VCR and " +
    "no local file and getting URL via new or working resource failed.");
    return null;
  }

  // For internal use
  IResource getAnyInitializedDvResource() {
    // Only initialized resources are returned. Working resources are tried before new ones, the
    // reverse of getNewestDeltaVResource.
    IResource result = super.getAnyInitializedDvResource();
    // try to get from working resources
    if (result == null) {
      if (m_dvWorkingResources != null && m_dvWorkingResources.size() > 0) {
        IResource res = (IResource) m_dvWorkingResources.values().iterator().next();
        if (res != null && res.isInitialized()) {
          result = res;
        }
      }
    }
    // try to get from new resources
    if (result == null) {
      if (m_dvNewResources != null && m_dvNewResources.size() > 0) {
        IResource res = (IResource) m_dvNewResources.values().iterator().next();
        if (res != null && res.isInitialized()) {
          result = res;
        }
      }
    }
    return result;
  }

  // For internal use only
  IResource getNewestDeltaVResource() {
    // try to get from new resources
    ICreatedResource res = getDvNewResource();
    // A new resource takes precedence over a working resource, and both take precedence over the
    // synced version.
    if (res != null) {
      return res;
    }

    // try to get from working resources
    IWorkingResource workingRes = getDvWorkingResource();
    if (workingRes != null) {
      return workingRes;
    }
    if (getSyncedVersion() != null) {
      return ((VfsVersion) getSyncedVersion()).getDvVersion();
    }

    return super.getNewestDeltaVResource();
  }

  // For internal use only
  IResource getNewestDeltaVResource(VfsActivity activity) {
    // try to get from new resources
    ICreatedResource res = getDvNewResource(activity);
    // The same precedence applies as in the method above, but limited to this activity's new and
    // working resources.
    if (res != null) {
      return res;
    }

    // try to get from working resources
    IWorkingResource workingRes = getDvWorkingResource(activity);
    if (workingRes != null) {
      return workingRes;
    }
    if (getSyncedVersion() != null) {
      return ((VfsVersion) getSyncedVersion()).getDvVersion();
    }

    return super.getNewestDeltaVResource();
  }

  
  // like getNewestDeltaVResource(), but without looking at the synced version
  IResource _performance_hack_getNewestDeltaVResource() {
    // This skips the synced-version lookup and goes straight to the inherited resource.
    ICreatedResource res = getDvNewResource();
    if (res != null) {
      return res;
    }

    // try to get from working resources
    IWorkingResource workingRes = getDvWorkingResource();
    if (workingRes != null) {
      return workingRes;
    }
    return super.getNewestDeltaVResource();
  }

  public IVfsContext getContext() {
    getVfsManager().checkState();
    return getWorkspace().getContext();
  }
}
