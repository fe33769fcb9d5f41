/*
 * Deletes, checks out for undelete and un-checks-out versioned folder items that belong to a
 * workspace and are tracked per activity, turning each request into operations on the remote
 * version-controlled resources and then updating the workspace cache, the sync database and the
 * local file. Each entry point first checks its preconditions (manager state, modifiability,
 * activity and location state), logs every outcome through VfsActionRecorder, and wraps VcmFailure
 * in VfsException. Deletion goes either straight through m_dvVcr for items directly under the
 * workspace, or through a checkout of the parent folder followed by removal of a path-built proxy
 * resource. Uncheckout removes the working or newly created resource for each activity held in
 * m_activities, then refreshes internal and local state.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.util.HashMap;
import java.util.Iterator;

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {

  /**
   * Enumeration of what to do with the local file after an uncheckout; the three constants are
   * compared by identity and the private constructor keeps them the only instances.
   */
  static class ActionOnLocalDisc {

    private String m_action;
    static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT = new ActionOnLocalDisc("remove file");
    static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION =
      new ActionOnLocalDisc("resync checked out file version");
    static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT = new ActionOnLocalDisc("dont change file content");

    private ActionOnLocalDisc(String action) {
      m_action = action;
    }
  }


  private VfsWorkspace m_workspace;
  /**
   * Uncheckout for one activity looks the activity up here by its absolute remote path to reject
   * activities the item is not checked out in, and the no-argument uncheckout copies it before
   * pureUncheckout changes it.
   */
  private HashMap m_activities =
    new HashMap(); // activities in which the folder-item is checked out; key=activity's absolute remote path, value=VfsActivity
  /**
   * Reused to pass a single activity to checkout; its one slot is overwritten on each undelete
   * checkout.
   */
  private IActivity[] singleActivityArray = new IActivity[1];


  /**
   * Deletes an item whose parent is the workspace itself by removing the version-controlled
   * resource directly, with no checkout. The order is: server removal, workspace cache, DELETED
   * state, sync entry, local file, then events, so a server failure leaves cache and disk
   * untouched.
   */
  void checkoutAndDeleteUnderWorkspace() throws VfsException {
    // Only a non-empty folder is refused; files and empty folders pass.
    if (!(asFolder() == null) && !asFolder().isEmpty()) {
      VfsActionRecorder.log(
        VfsActionType.DELETE,
        VfsActionStatus.FAILED,
        this,
        "Deletion of non-empty folder directly under the workspace is not allowed");
      throw new VfsException("Deletion of non-empty folder directly under the workspace is not allowed");
    }

    try {
      m_dvVcr.remove();
      VfsActionRecorder.log(
        VfsActionType.DELETE,
        VfsActionStatus.SUCCEEDED,
        this,
        "Deleted without checking-out - resource is directly under workspace");
    } catch (VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Delete folder item failed", vcmFailure);
    }
    // Remove also from workspace's cache!
    HashMap tmp = new HashMap(1);
    // removeFolderItems takes a map keyed by absolute remote path, so this item is wrapped in a
    // one-entry map.
    tmp.put(getAbsoluteRemotePath(), this);
    ((VfsWorkspace)getWorkspace()).removeFolderItems(tmp);

    // The old state is kept because the local-delete check below needs it after the state is
    // overwritten with DELETED.
    VfsFolderItemLocationState oldLocationState = getLocationState();
    setLocationState(VfsFolderItemLocationState.DELETED);

    SyncDB syncDB = getSyncDB();
    syncDB.removeEntry(getLocalPath());

    // A SERVER_ONLY item has no local copy, so no local delete is tried. If the delete fails, the
    // server resource, cache entry and sync entry are already gone and the throw skips both
    // events.
    if ((oldLocationState != VfsFolderItemLocationState.SERVER_ONLY && !m_localFile.delete())) {
      if (asFile() != null) {
        throw new VfsException("Could not delete local file " + getLocalPath());
      } else {
        throw new VfsException("Could not delete local folder " + getLocalPath());
      }
    }
    getVfsManager().fireEventFolderItemsAddedOrRemoved(getWorkspace());
    getVfsManager().fireEventFolderItemContentChanged(
      m_localFile.getAbsolutePath(),
      IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
  }


  /**
   * Deletes an item whose parent is activity-recorded: the parent folder is checked out for edit
   * in the activity, its working resource for that activity is fetched, and the actual removal is
   * delegated. The activity must be a VfsActivity because of the cast below.
   */
  void checkoutAndDeleteUnderActivityRecordedFolder(VfsFolder parentFolder, IVfsActivity activity, boolean refreshActivity)
    throws VfsException
    
{
    // Checkout parent folder
    try {
      parentFolder.checkOutForEdit(activity, false, false);
    } catch (VfsException x) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, "Checking-out parent folder failed");
      throw new VfsException("Checking-out parent folder failed", x);
    }
    IWorkingResource dvParentWorkingResource = parentFolder.getDvWorkingResource((VfsActivity)activity);

    // Do the pure actual part of checkoutAndDeleteUnderActivityRecordedFolder(), i.e. the removal of the resource
    pureCheckoutAndDeleteUnderActivityRecordedFolder(dvParentWorkingResource, activity, refreshActivity);
  }


  /**
   * Removes this item inside the parent's working collection on the server, retrying once after a
   * 404, then optionally refreshes the activity, makes it the workspace's current activity,
   * deletes the local copy and updates the sync entry.
   */
  private void pureCheckoutAndDeleteUnderActivityRecordedFolder(
    IWorkingResource dvParentWorkingResource,
    IVfsActivity activity,
    boolean refreshActivity)
    throws VfsException
    
{
    // The parent's decoded path gets exactly one trailing separator before the name is appended,
    // and a folder gets another at the end, so folder sub under parent p becomes p, separator,
    // sub, separator.
    String decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(dvParentWorkingResource.getDecodedPath(),
                                                                             PathUtilities.REMOTE_FILESERVICE) +
                                       getName();
    if (asFolder() != null) {
      decodedAbsoluteRemotePath =
        PathUtilities.assureTrailingSeparator(decodedAbsoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);
    }

    // The resource to delete is built by path from the proxy factory rather than taken from
    // m_dvVcr, so it addresses the item inside the parent's working collection.
    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();

    IResource dvResourceForDelete = null;
    
    // Get current connection
    IConnection connection = getConnection(m_dvVcr.getConnectionTemplID());
    // Set timeout to infinite
    int oldReadTimeout = ((IConnectionTemplate)connection).getSocketReadTimeout();
    // A read timeout of 0 disables the timeout, as with java.net.Socket; the value read just
    // before is restored in the finally block whatever the outcome.
    int INFINITE_TIMEOUT = 0;
    connection.setSocketReadTimeout(INFINITE_TIMEOUT);
    try {
      // A file gets a file proxy and a folder a collection proxy; an item that is neither leaves
      // the reference null.
      if (asFile() != null) {
        dvResourceForDelete =
          proxyFactory.createFile(m_dvVcr.getConnectionTemplID(), decodedAbsoluteRemotePath, PathEncodingFlag.DECODED);
      } else if (asFolder() != null) {
        dvResourceForDelete =
          proxyFactory.createCollection(
            m_dvVcr.getConnectionTemplID(),
            decodedAbsoluteRemotePath,
            PathEncodingFlag.DECODED);
      }
      if (dvResourceForDelete != null) {
      dvResourceForDelete.remove();
      } else {
        new VfsException("dvResourceForDelete is null");  
      }
      
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this, null);
    } catch (VcmFailure vcmFailure) {
      // Decides whether the original failure is rethrown after the optional retry.
      boolean secondTrialSucceeded = false;
      // Only HTTP 404 (Not Found) triggers a retry, after the parent collection's bindings are
      // adjusted; any other status fails at once.
      if (vcmFailure.getStatusCode() == 404) {
        // On 404 adjust the bindings of the parent collection and retry
        VfsFolder parentFolder = (VfsFolder)getRealParent().asFolder();
        try {
          // Adjust bindings of parent-collection
          parentFolder.adjustBindindsOfWorkingCollection(dvParentWorkingResource);

          // ... and try again:
          if (dvResourceForDelete != null) {
          dvResourceForDelete.remove();
          } else {
            new VfsException("dvResourceForDelete is null");  
          }
          secondTrialSucceeded = true;
          VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this, null);
        } catch (VfsException e) {
          // Failures of the retry are only logged; the original vcmFailure is the one reported
          // below.
          LogUtil.logCaughtException(LOCATION, e);
        } catch (VcmFailure vcmFailure2) {
          LogUtil.logCaughtException(LOCATION, vcmFailure2);
        }
      }

      if (!secondTrialSucceeded) {
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
        // The message joins the server message and the local path, for example "Delete folder item
        // failed ( msg ): path".
        throw new VfsException(
          "Delete folder item failed" + " ( " + vcmFailure.getMessage() + " ): " + getLocalPath(),
          vcmFailure);
      }
    } finally {
      // Reset the timeout
      connection.setSocketReadTimeout(oldReadTimeout);
    }

    // Callers pass false to skip re-reading the activity's open state and elements.
    if (refreshActivity) {
    ((VfsActivity)activity).refreshOpenActivityAndActivityElements();
    }

    // Make the activity the current activity of the workspace
    ((VfsWorkspace)getWorkspace()).setCurrentActivity(activity);
    // Local cleanup runs only for items with a local copy; a local file that is already missing is
    // not an error.
    if (this.getLocationState() != VfsFolderItemLocationState.SERVER_ONLY) {
      if (m_localFile.exists()) {
      if (!m_localFile.delete()) {
        VfsException e =
          (asFile() != null)
          ? new VfsException("Could not delete local file " + getLocalPath())
          : new VfsException("Could not delete local folder " + getLocalPath());
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
        throw e;
      } else {
        // Only files fire a content-change event here; a deleted local folder fires none.
        if (asFile() != null) {
          getVfsManager().fireEventFolderItemContentChanged(
            getLocalPath(),
            IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
        }
      }
      }
      // Reached only after the local delete succeeded or the file was already gone; a null entry
      // skips the upload-time update.
      SyncEntry syncEntry = getOrReconstructSyncDBEntry();
      if (syncEntry != null) {
        syncEntry.setLocalUploadTime(1L);
      }
    }
  }


  /**
   * Acquires a connection for the template id and hands it back to the pool before returning it;
   * callers use the returned object to read and set its socket read timeout. Both pool failures
   * are wrapped with their own message.
   */
  static IConnection getConnection(int connectionTemplateId) throws VfsException {
    try {
      IConnectionPool connectionPool = ConnectionPool.getInstance();
      IConnection connection = connectionPool.acquireConnection(connectionTemplateId);
      connectionPool.releaseConnection(connection, false);
      return connection;
    } catch (OutOfConnectionsException e) {
      throw new VfsException(e.getMessage(), e);
    } catch (TemplateException e) {
      throw new VfsException(e.getMessage(), e);
    }
  }


  /**
   * Checks out a DELETED item for undelete: validates state and activity, refuses if the local
   * file exists, checks target versions in other open activities, checks out the checked-in
   * version, verifies for files that the predecessor is marked as deleted, and finally registers
   * the item in the activity and the workspace's open-activity cache.
   */
  void checkOutForUndelete_preliminaryUncompleteImplementation(IVfsActivity activity) throws VfsException {
    getVfsManager().checkState();

    checkParameterState(activity);

    // Check if folderItem is deleted
    if (getLocationState() != VfsFolderItemLocationState.DELETED) {
      // This case throws the unchecked UnsupportedOperationException, not VfsException, so callers
      // catching only VfsException will not see it.
      UnsupportedOperationException e =
        new UnsupportedOperationException("Undelete is not possible because folder item is not deleted");
      VfsActionRecorder.log(VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    // Check for activity
    IVfsActivity properActivity = checkAndGetProperActivityForCheckout(activity);
    // A null result is treated as a closed activity; a different non-null result replaces the
    // argument for every later step.
    if (properActivity == null) {
      VfsException e = new VfsException("Checkout for undelete is not possible because activity is closed");
      VfsActionRecorder.log(VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    } else if (properActivity != activity) {
      activity = properActivity;
    }

    // Check if new local file already exists
    if (asFile() != null && getLocalFile() != null && getLocalFile().exists()) {
      VfsException e = new VfsException("Undelete is not possible because local file already exists: ");
      VfsActionRecorder.log(VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    // Check if file or its folder is a target element of version in an other open activity
    checkDiscardTargetVersionInOpenActivities(VfsActionType.UNDELETE);

    // Check-out for undelete:
    ICheckedOutResource dvCheckedOutResource;
    singleActivityArray[0] = ((VfsActivity)activity).getDeltaVActivity();
    try {
      // Success is logged as an EDIT action, while failure is logged as UNDELETE.
      dvCheckedOutResource = m_dvVcr.getAsVersionControlled().getAsCheckedIn().checkout(singleActivityArray, 2);
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, "Checked-out for undelete");
    } catch (VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Checkout folder item failed", vcmFailure);
    }

    // Verify that really an undelete is possible: check mark-as-deleted property
    // Do it only for files, not for folders.
    if (asFile() != null) {
      try {
        IVersion dvCheckedOutPredecessor =
          VfsVersionHistory.preliminary__getLatestPredecessor(dvCheckedOutResource.getAsWorkingResource(),
                                                              (VfsWorkspace)getWorkspace());
        boolean isMarkedAsDeleted = dvCheckedOutPredecessor.markedAsDeleted();
        if (!isMarkedAsDeleted) {
          // Remove the undelete-checkout result
          try {
            dvCheckedOutResource.remove();
          } catch (VcmFailure removeFailure) {
            LogUtil.logException(LOCATION, removeFailure);
          }
          // This VfsException is not a VcmFailure, so it passes the catch below unchanged.
          throw new VfsException("Undelete was already done by another client");
        }
      } catch (VcmFailure vcmFailure) {
        // Remove the undelete-checkout result
        try {
          dvCheckedOutResource.remove();
        } catch (VcmFailure removeFailure) {
          LogUtil.logException(LOCATION, removeFailure);
        }
        throw new VfsException("Undelete failed because get checked-out version failed", vcmFailure);
      }
    }

    // Add folderItem into activity and workspace cache
    ((VfsActivity)activity).addActivityElement(this);
    ((VfsWorkspace)getWorkspace()).addActivityToOpenActivityCache(activity);
  }


  /**
   * Un-checks-out the item in every activity it is checked out in. The folder checks consider
   * children in any activity, unlike the single-activity variant, which looks only at that
   * activity.
   */
  public void uncheckout() throws VfsException {
    getVfsManager().checkState();

    try {
      checkIsModifiable();
    } catch (VfsException ex) {
      VfsException e = new VfsException("Uncheckout is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    // FolderItem is checked out?
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is not checked-out");
      throw new VfsException("Uncheckout not possible: Folder item is not checked out");
    }

    // Is folder deleted?
    if (getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is deleted");
      throw new VfsException("Uncheckout not possible: folder item is deleted");
    }

    // Some additional checks if this folderItem is a folder
    if (asFolder() != null) {
      VfsFolder folder = (VfsFolder)asFolder();
      if (folder.hasCheckedOutForDeleteFolderItems()) {
        VfsActionRecorder.log(
          VfsActionType.UNCHECKOUT,
          VfsActionStatus.FAILED,
          this,
          "Folder still has children that were checked-out for delete");
        throw new VfsException(
          "Uncheckout is not allowed: folder still has children that were checked out for delete");
      }
      if (folder.hasNewCreatedFolderItems()) {
        VfsActionRecorder.log(
          VfsActionType.UNCHECKOUT,
          VfsActionStatus.FAILED,
          this,
          "Folder still has children that were added to repository");
        throw new VfsException(
          "Uncheckout is not allowed: folder still has children that were added to the repository");
      }
    }

    // Pure actual uncheckout in all activities
    HashMap previousActivities = new HashMap(m_activities);
    pureUncheckout();  // updates/invalidates m_activities!!!

    // Fire eventActivityChanged for all affected activities
    Iterator activityIterator = previousActivities.values().iterator();
    VersionedFileSystemManager vfsManager = getVfsManager();
    VfsActivity activity;
    // One event per activity in the copy taken before pureUncheckout, so activities that
    // pureUncheckout dropped from m_activities are still notified.
    while (activityIterator.hasNext()) {
      activity = (VfsActivity)activityIterator.next();
      vfsManager.fireEventActivityItemsAddedOrRemoved(activity);
    }
  }


  /**
   * Public variant for one activity that checks the manager and the parameter, then resyncs the
   * local file to the checked-out version.
   */
  public void uncheckout(IVfsActivity activity) throws VfsException {
    getVfsManager().checkState();

    checkParameterState(activity);

    uncheckout(activity, ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
  }


  /**
   * Same checks as the all-activities variant, but scoped to the given activity, and the caller
   * picks the local-disk action. Steps run in order: remove on server, refresh internal state,
   * fire one event.
   */
  void uncheckout(IVfsActivity activity, ActionOnLocalDisc handleLocalFile) throws VfsException {
    try {
      checkIsModifiable();
    } catch (VfsException ex) {
      VfsException e = new VfsException("Uncheckout is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    // FolderItem is checked out?
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is not checked-out");
      throw new VfsException("Uncheckout not possible: Folder item is not checked out");
    }

    // FolderItem is checked out in this activity?
    if (m_activities.get(activity.getAbsoluteRemotePath()) == null) {
      VfsActionRecorder.log(
        VfsActionType.UNCHECKOUT,
        VfsActionStatus.FAILED,
        this,
        "Folder item is not checked-out in the specified activity");
      throw new VfsException("Uncheckout not possible: Folder item is not checked-out in the specified activity");
    }

    // Is folder deleted?
    if (getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is deleted");
      throw new VfsException("Uncheckout not possible: folder item is deleted");
    }

    // Some additional checks if this folderItem is a folder
    if (asFolder() != null) {
      VfsFolder folder = (VfsFolder)asFolder();
      if (folder.hasCheckedOutForDeleteFolderItems((VfsActivity)activity)) {
        VfsActionRecorder.log(
          VfsActionType.UNCHECKOUT,
          VfsActionStatus.FAILED,
          this,
          "Folder still has children that were checked-out for delete");
        throw new VfsException(
          "Uncheckout is not allowed: folder still has children that were checked out for delete");
      }
      if (folder.hasNewCreatedFolderItems((VfsActivity)activity)) {
        VfsActionRecorder.log(
          VfsActionType.UNCHECKOUT,
          VfsActionStatus.FAILED,
          this,
          "Folder still has children that were added to repository");
        throw new VfsException(
          "Uncheckout is not allowed: folder still has children that were added to the repository");
      }
    }

    // Pure actual uncheckout
    pureUncheckout((VfsActivity)activity, handleLocalFile);
    // Update/correct/refresh internal state
    refreshInternalStateAfterUncheckout((VfsActivity)activity);

    // Fire eventActivityChanged for all affected activities
    getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
  }


  /**
   * Each activity is removed and then internal state is refreshed; an exception stops the loop,
   * leaving later activities still checked out.
   */
  private void pureUncheckout() throws VfsException {
    Iterator activityIterator = m_activities.values().iterator();
    VfsActivity activity;
    while (activityIterator.hasNext()) {
      activity = (VfsActivity)activityIterator.next();
      pureUncheckout(activity);
      refreshInternalStateAfterUncheckout(activity);
    }
  }


  /**
   * Default local action is to resync the file to the checked-out version.
   */
  void pureUncheckout(VfsActivity activity) throws VfsException {
    pureUncheckout(activity, ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
  }


  /**
   * Removes this item's working resource for the activity, or its newly created resource when
   * there is no working resource, then clears cached exclusive-checkout information if needed and
   * refreshes the local file system with the chosen action.
   */
  void pureUncheckout(VfsActivity activity, ActionOnLocalDisc handleLocalFile) throws VfsException {
    // Check is exclusive-checked-out
    boolean wasExclusiveCheckedOut = isExclusiveCheckedOut();

    // Pure actual uncheckout
    try {
      // Get working resource for the activity we want to release and remove it
      IWorkingResource dvWorkingResource = getDvWorkingResource(activity);
      // No working resource means the item was created in this activity, so the created resource
      // is removed instead.
      if (dvWorkingResource != null) {
        // Plain working resource
        dvWorkingResource.remove();
      } else {
        // New-created
        ICreatedResource dvNewResource = getDvNewResource(activity);
        dvNewResource.remove();
      }

      VfsActionRecorder.log(
        VfsActionType.UNCHECKOUT,
        VfsActionStatus.SUCCEEDED,
        this,
        this.asFolder() != null ? "Folder and its folder items which were added or deleted" : null);
    } catch (VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Uncheckout the folder item failed", vcmFailure);
    }

    // Update internal info about exclusive-states:
    if (wasExclusiveCheckedOut) {
      // Update my cached checkout-exclusive information since this status has changed
      try {
        // Failures are only logged, since the server-side uncheckout has already succeeded.
        getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate(null);
      } catch (VcmFailure vcmFailure) {
        LogUtil.logCaughtException(LOCATION, vcmFailure);
      }
    }

    // Refresh local File-System after uncheckout
    refreshLocalFileSystemAfterUncheckout(handleLocalFile);
  }


  /**
   * Uses the resync action, the same default as pureUncheckout(activity).
   */
  void refreshLocalFileSystemAfterUncheckout() throws VfsException {
    refreshLocalFileSystemAfterUncheckout(ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
  }


}
