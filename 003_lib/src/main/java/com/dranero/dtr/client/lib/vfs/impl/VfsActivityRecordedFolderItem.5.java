package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.net.HttpURLConnection;
import java.util.HashMap;

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem
    implements IVfsActivityRecordedFolderItem {

  /**
   * Maps an activity's absolute remote path to the activity itself.
   */
  private HashMap m_activities = new HashMap();
  private VfsWorkspace m_workspace;
  private boolean m_macroLock = false;

  /**
   * Order of steps: the repository property is set, then the cached version-controlled resource is
   * updated, then listeners are notified. A failure in the first two steps throws before the event
   * is fired.
   */
  private void setExclusiveCheckoutLock(IWorkingResource dvWorkingResource,
                                        boolean value) throws VfsException {
    try {
      getVfsManager().getPropertiesFeature().internalSetProperty(
          dvWorkingResource,
          VfsXcmProperty.IS_EXCLUSIVE_CHECKOUT.getCompletePropertyName(),
          value ? "true" : "false");
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SUCCEEDED, this,
                            value ? "Set checkout lock on folder item" :
                                    "Reset checkout lock on folder item");

    } catch (VfsException e) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
                            value ? "Setting checkout lock on folder item failed" :
                                    "Resetting checkout lock on folder item failed");
      throw e;
    }

    try {
      // Expects at least one recorded activity and uses the first one the map returns. With an
      // empty map, next() throws NoSuchElementException.
      IVfsActivity onlyActivity = (IVfsActivity)m_activities.values().iterator().next();
      getVcrResource().getAsVersionControlled().
          localExlusiveCheckoutUpdate(value ? onlyActivity.getAbsoluteRemotePath() : null);

     } catch (VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
                            "Refreshing folder item failed");
      throw new VfsException("Refreshing folder item failed", vcmFailure);
    }

    getVfsManager().fireEventFolderItemActivityStateChanged(this, getActivityState());
  }



  /*---- auxiliary methods start -------------------------*/
  void addActivityAndActivityState(IVfsActivity activity,
      VfsFolderItemActivityState activityState) throws VfsException {

    // A file may be recorded in only one activity. A different activity is logged as an internal
    // error, but it is still added.
    if (asFile() != null) {
      if (!m_activities.isEmpty()) {
        if (m_activities.get(activity.getAbsoluteRemotePath()) != activity) {
          IllegalStateException e = new IllegalStateException("Internal error: a file is checked out in several activities");
          LogUtil.logException(LOCATION, e);
        }
      }
    }
    // The map key is the activity's absolute remote path, so adding the same activity again
    // replaces its entry.
    m_activities.put(activity.getAbsoluteRemotePath(), activity);
    setActivityState(activityState);
  }

  /**
   * The activity state falls back to NOT_CHECKED_OUT only when the last recorded activity is
   * removed.
   */
  void removeActivityAndResetActivityState(IVfsActivity activity) throws VfsException {
    m_activities.remove(activity.getAbsoluteRemotePath());
    if (m_activities.isEmpty()) {
      setActivityState(VfsFolderItemActivityState.NOT_CHECKED_OUT);
    }
  }

  void removeCheckedOutDvResource(VfsActivity activity)
  {
    // A checkout for create holds a new resource. All other checkout states hold a working
    // resource.
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      removeDvNewResource(activity);
    }
    else {
      removeDvWorkingResource(activity);
    }
  }

  //call always at the beginning of checkout and set caller as parameter
  boolean checkCheckoutStatus(IVfsActivity destinationActivity,
      VfsFolderItemActivityState destinationActivityState) throws
      VfsException {

    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      if (destinationActivityState != getActivityState()) {
        VfsException e = new VfsException("Folder item is " + getActivityState().getText());
        VfsActionRecorder.log(VfsActionType.map(destinationActivityState), VfsActionStatus.FAILED, this,
                              e.getMessage());
        throw e;
      }
      else {
        if (isCheckedOut((VfsActivity)destinationActivity)) {
          return true;
        }
        else {
          //checked-out for file in another activity
          if (asFile() != null) {
            VfsActionRecorder.log(VfsActionType.map(destinationActivityState),
                                  VfsActionStatus.FAILED, this,
                                  "Folder item is checked-out in another activity");
            throw new VfsException("File is checked out in another activity");
          }
          // checked out for delete/create in another activity
          else {
            if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE ||
                getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
              VfsException e = new VfsException("Folder item is " + getActivityState().getText() +
                                                " in another activity");
              VfsActionRecorder.log(VfsActionType.map(destinationActivityState),
                                    VfsActionStatus.FAILED, this, e.getMessage());
              throw e;
            }
          }
        }
      }
    }
    return false;
  }


  /**
   * Public entry point. It reports one unit of progress and wraps every exception in a
   * VfsException. It always ends the task in the finally block.
   */
  public void checkOutAndDelete(IVfsActivity activity) throws VfsException {

    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().
        getCurrentProgressMonitor();
    currentProgressMonitor.onTaskBegin(VfsActionOnFolderItem.CHECKOUT_AND_DELETE.
                                       getText(), 1);
    currentProgressMonitor.enableCancellation(true);

    try {

      getVfsManager().checkState();
      checkParameterState(activity);
      ( (VfsActivity) activity).
          checkWorkspace(
          this.getWorkspace());

      try {
        checkIsModifiable();
      }
      catch (VfsException ex) {
        VfsException e = new VfsException(
            "Checkout is not allowed because workspace is not modifiable", ex);
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this, e.getMessage());
        throw e;
      }

      checkOutAndDelete(activity, true, true);
    }
    catch (Exception e) {
      VfsException ex = null;
      // A cancellation replaces the original error with OPERATION_CANCELED.
      if (currentProgressMonitor.isCanceled()) {
        ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                              (currentProgressMonitor.getCancellationReason() == null ?
                               ex.getMessage() :
                               ex.getMessage() + " " +
                               currentProgressMonitor.getCancellationReason() + ")"));

      }
      else {
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this, e.getMessage());
        ex = new VfsException(e.getMessage(), e);
      }
      throw ex;
    }
    finally {
      currentProgressMonitor.onTaskEnd();
    }
  }

  void checkPreConditionsForDelete(IVfsActivity activity) throws VfsException
  {
    // The activity actually used may differ from the one passed in. A null result means the
    // activity is closed.
    IVfsActivity act1 = checkAndGetProperActivityForCheckout(activity);
    if (act1 == null) { // activity is closed
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Activity is closed");
      throw new VfsException("Checkout not possible: activity is closed.");
    }
    if ( (act1 != activity)) {
      activity = act1;
    }

    // Before failing, the activities are refreshed from the repository and listeners are told the
    // activity is gone.
    if (!( (VfsActivity) activity).isClientIDCompatible()) {
      ( (VfsActivity) activity).refreshActivitiesFromRepository();
      getVfsManager().fireEventActivityDeleted(activity,
                                               VfsActivityState.OPEN);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this,
                            "Activity no more belongs to the current Client");
      throw new VfsException("Activity no more belongs to the current Client");
    }

    VfsFolder folder = (VfsFolder) asFolder();
    // A folder can be deleted only once it has no folder items left on the server.
    if (folder != null && folder.hasFolderItemsOnServer()) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Remote folder is not empty");
      throw new VfsException(
          "Folder still contains folder items on server");
    }

    if (getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Folder item is deleted");
      throw new VfsException(
          "Checkout not possible: Folder item is deleted");
    }
    checkDiscardTargetVersionInOpenActivities(VfsActionType.DELETE);

    ( (VfsActivity) activity).setClientIDOnActivtiyIfNotSet();
  }


  void performDelete(IVfsActivity activity, boolean notifyListener,
                     boolean refreshActivity) throws VfsException
  {
    // If the parent is the workspace, the item is removed directly without a checkout. If the
    // parent is an activity-recorded folder, the parent is checked out and the item is removed
    // from it.
    IVfsGenericFolder parent = getRealParent();

    //resource has parent is the workspace: this is a case of delete without checkout
    if (parent.asWorkspace() != null) {
      // The macro variants return early and skip the listener notifications below.
      if (m_macroLock) {
        macroCheckoutAndDeleteUnderWorkspace(activity);
        return;
      }else {
        checkoutAndDeleteUnderWorkspace();
        if (notifyListener) {
          // On the workspace path both events are fired: this one here and the activity event
          // below.
          getVfsManager().fireEventFolderItemsAddedOrRemoved(parent);
        }
      }
    }
    else {
      //resource has parent is an activity-recorded folder: checkout and delete
      if (parent.asFolder() != null) {
        if (m_macroLock) {
          macroCheckoutAndDeleteUnderActivityRecordedFolder( (VfsFolder) parent.asFolder(),
              activity);
          return;
        }
        else {
          checkoutAndDeleteUnderActivityRecordedFolder( (VfsFolder) parent.asFolder(),
              activity, refreshActivity);

          // The state changes only after the remote remove has succeeded, so a failure leaves the
          // previous state in place.
          setActivityState(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);

        }
      }
      else {
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this, "Invalid parent folder item");
        throw new VfsException(
            "Internal error: invalid parent folder item");
      }
    }

    if (notifyListener) {
      getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
    }
  }


  /**
   * Checks run in this order: an unsupported state fails with an unchecked exception, then an
   * existing checkout in this activity makes this a no-op, then local-only items are rejected.
   * Only after that are the preconditions and location state checked.
   */
  void checkOutAndDelete(IVfsActivity activity, boolean notifyListener,
                         boolean refreshActivity) throws VfsException {
    if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
      throw new UnsupportedOperationException(
          "Checkout folder items which are synced to former version is still not supported");
    }

    if (checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
      return;
    }

    if (m_dvVcr ==null ) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Local-only resource cannot be checked-out for delete.");
      throw new VfsException("Local-only resource cannot be checked-out for delete.");
    }

    checkPreConditionsForDelete(activity);

    // Only SYNCED_TO_LATEST, SERVER_ONLY and MOUNTED items may be checked out for delete.
    if (getLocationState() != VfsFolderItemLocationState.SYNCED_TO_LATEST &&
        getLocationState() != VfsFolderItemLocationState.SERVER_ONLY &&
        getLocationState() != VfsFolderItemLocationState.MOUNTED) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Folder item must be synced to latest or server-only");
      throw new VfsException(
          "Checkout not possible: Folder item is not synced");
    }

    performDelete(activity, notifyListener, refreshActivity);
  }


  void checkoutAndDeleteUnderWorkspace() throws VfsException
  {
    // Under the workspace, only empty folders can be deleted.
    if (asFolder() != null && !asFolder().isEmpty()) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            "Deletion of non-empty folder directly under the workspace is not allowed");
      throw new VfsException(
          "Deletion of non-empty folder directly under the workspace is not allowed");
    }

    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
    if (currentProgressMonitor.isCanceled()) {
      VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            (currentProgressMonitor.getCancellationReason() == null ?
                             e.getMessage() : (e.getMessage() +
                                               currentProgressMonitor.
                                               getCancellationReason())));
      throw e;
    }
    currentProgressMonitor.setTaskName(VfsActionOnFolderItem.
                                       CHECKOUT_AND_DELETE.getText());
    currentProgressMonitor.onSubTaskBegin(getName());

    try {
      // The server resource is removed first. The workspace map, location state, sync DB entry and
      // local file are updated only after the remove succeeds.
      m_dvVcr.remove();
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this,
                         "Deleted without checking-out - resource is directly under workspace");
    }
    catch (VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            vcmFailure.getMessage());

      throw new VfsException("Delete folder item failed", vcmFailure);
    }

    HashMap folderItemsToRemove = new HashMap(1);
    folderItemsToRemove.put(getAbsoluteRemotePath(), this);
    ( (VfsWorkspace) getWorkspace()).removeFolderItems(
        folderItemsToRemove);

    // The old state is captured before it is overwritten with DELETED, because it decides below
    // whether a local copy exists.
    VfsFolderItemLocationState oldLocationState = getLocationState();
    setLocationState(VfsFolderItemLocationState.DELETED);

    SyncDB syncDB = getSyncDB();
    syncDB.removeEntry(getLocalPath());

    // A SERVER_ONLY item has no local copy, so there is nothing to delete.
    if (oldLocationState !=
        VfsFolderItemLocationState.SERVER_ONLY) {
      // By now the server resource, workspace entry and sync entry are already gone. A failed
      // local delete throws without restoring them.
      if (m_localFile.delete() == false) {
        if (asFile() != null) {
          throw new VfsException("Could not delete local file " +
                                 getLocalPath());
        }
        else {
          throw new VfsException("Could not delete local folder " +
                                 getLocalPath());
        }
      }
    }
    currentProgressMonitor.onProgress(1);

    getVfsManager().fireEventFolderItemsAddedOrRemoved(getWorkspace());
    getVfsManager().fireEventFolderItemContentChanged(m_localFile.getAbsolutePath(),
        IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);

  }


  void checkoutAndDeleteUnderActivityRecordedFolder(
      VfsFolder parentFolder, IVfsActivity activity, boolean refreshActivity) throws
      VfsException
  {

    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().
        getCurrentProgressMonitor();
    if (currentProgressMonitor.isCanceled()) {
      VfsException e = new VfsException(VfsExceptionCategory.
                                        OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            (currentProgressMonitor.getCancellationReason() == null ?
                             e.getMessage() : (e.getMessage() + " " +
                                               currentProgressMonitor.
                                               getCancellationReason())));
      throw e;
    }
    currentProgressMonitor.setTaskName(VfsActionOnFolderItem.
                                       CHECKOUT_AND_DELETE.getText());
    currentProgressMonitor.onSubTaskBegin(getName());

    try {
      // The parent is checked out for edit first, because its working resource provides the path
      // under which the child is removed.
      parentFolder.checkOutForEdit(activity,
                                   false, false);
    }
    catch (VfsException x) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            "Checking-out parent folder failed");
      throw new VfsException("Checking-out parent folder failed", x);
    }
    IWorkingResource dvParentWorkingResource = parentFolder.getDvWorkingResource(
        (VfsActivity) activity);

    pureCheckoutAndDeleteUnderActivityRecordedFolder(dvParentWorkingResource,
        activity, refreshActivity);
  }


  //called from checkoutAndDeleteUnderActivityRecordedFolder after the parent folder is checked out
  private void pureCheckoutAndDeleteUnderActivityRecordedFolder(
      IWorkingResource dvParentWorkingResource, IVfsActivity activity,
      boolean refreshActivity) throws VfsException
  {
    // Builds the decoded remote path from the parent working resource. For example, parent "/ws/a"
    // becomes "/ws/a/" plus name "b", giving "/ws/a/b". A folder gets one more separator, giving
    // "/ws/a/b/".
    String decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(
        dvParentWorkingResource.getDecodedPath(),
        PathUtilities.REMOTE_FILESERVICE) + getName();
    if (asFolder() != null) {
      decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(
          decodedAbsoluteRemotePath,
          PathUtilities.REMOTE_FILESERVICE);
    }
    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().
        getCurrentProgressMonitor();

    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().
        getProxyFactory();
    IResource dvResourceForDelete = null;

    //kept outside the try block so the read timeout can be restored in finally
    IConnection connection = getConnection(m_dvVcr.getConnectionTemplID());
    int oldReadTimeout = ((IConnectionTemplate) connection).getSocketReadTimeout();
    final int INFINITE_TIMEOUT = 0;

    // Zero turns off the socket read timeout, so the server-side remove can run for as long as it
    // needs. The connection is fetched before the try block so that the finally block can restore
    // the previous timeout on every exit path.
    connection.setSocketReadTimeout(INFINITE_TIMEOUT);
    try {
      if (asFile() != null) {
        dvResourceForDelete = proxyFactory.createFile(m_dvVcr.
            getConnectionTemplID(),
            decodedAbsoluteRemotePath,
            PathEncodingFlag.DECODED);
      }
      else if (asFolder() != null) {
        dvResourceForDelete = proxyFactory.createCollection(m_dvVcr.
            getConnectionTemplID(),
            decodedAbsoluteRemotePath,
            PathEncodingFlag.DECODED);

      }

      // This is the last cancellation point before anything changes on the server.
      if (currentProgressMonitor.isCanceled()) {
        VfsException e = new VfsException(VfsExceptionCategory.
                                          OPERATION_CANCELED);
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this,
                              (currentProgressMonitor.getCancellationReason() ==
                               null ?
                               e.getMessage() : (e.getMessage() +
                                                 currentProgressMonitor.
                                                 getCancellationReason())));
        throw e;
      }

      if (dvResourceForDelete != null) {
        dvResourceForDelete.remove();
      }
      else {
        new VfsException("dvResourceForDelete is null");
      }
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED,
                            this, null);
    }
    catch (VcmFailure vcmFailure) {

      //second trial: try to adjust bindings of the parent working collection
      boolean secondTrialSucceeded = false;
      // Only a 404 gets a second attempt. The bindings of the parent working collection are
      // adjusted and the remove is tried once more. If this second attempt fails, that failure is
      // only logged, and the original failure is the one reported.
      if (vcmFailure.getStatusCode() ==
          HttpURLConnection.HTTP_NOT_FOUND) {
        VfsFolder parentFolder = (VfsFolder) getRealParent().asFolder();
        try {
          parentFolder.adjustBindindsOfWorkingCollection(
              dvParentWorkingResource);
          if (dvResourceForDelete != null) {
            dvResourceForDelete.remove();
          }
          else {
            new VfsException("dvResourceForDelete is null");
          }

          secondTrialSucceeded = true;
          VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED,
                                this,
                                null);
        }
        catch (VfsException e) {
          LogUtil.logCaughtException(LOCATION, e);
        }
        catch (VcmFailure vcmFailure1) {
          LogUtil.logCaughtException(LOCATION, vcmFailure1);
        }

      }

      if (!secondTrialSucceeded) {
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this, vcmFailure.getMessage());
        throw new VfsException("Delete folder item failed" + " ( " +
                               vcmFailure.
                               getMessage() + " )" + ": " + getLocalPath(),
                               vcmFailure);
      }
    }
    finally {
      //restore the original read timeout
      connection.setSocketReadTimeout(oldReadTimeout);
    }

    if (refreshActivity) {
      ( (VfsActivity) activity).refreshOpenActivityAndActivityElements();
    }
    // The activity becomes the workspace's current activity only after the remote remove has
    // succeeded.
    m_workspace.setCurrentActivity(activity);

    if (getLocationState() !=
        VfsFolderItemLocationState.SERVER_ONLY) {
      // A missing local file is not an error on this path. Only an existing file that cannot be
      // deleted fails.
      if (m_localFile.exists()) {
        if (m_localFile.delete() == false) {
          VfsException e;
          if (asFile() != null) {
            e = new VfsException("Could not delete local file " +
                                 getLocalPath());
          }
          else {
            e = new VfsException("Could not delete local folder " +
                                 getLocalPath());
          }
          VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                                this, e.getMessage());
          throw e;
        }
        else {
          // The content-change event is fired only for files.
          if (asFile() != null) {
            getVfsManager().
                fireEventFolderItemContentChanged(getLocalPath(),
                IVfsFolderItemListener2.ContentChangeReasons.
                CHECKED_OUT_FOR_DELETE);
          }
        }
      }
      // The entry is reconstructed when it is missing. A null entry is skipped.
      SyncEntry syncEntry = getOrReconstructSyncDBEntry();
      if (syncEntry != null) {
        syncEntry.setLocalUploadTime(1L);
      }
    }

    currentProgressMonitor.onProgress(1);
  }

}
