package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionCommand;
import com.dranero.dtr.client.lib.macro.impl.OperationsGroup;
import com.dranero.dtr.client.lib.macro.impl.TransactionGroup;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.util.Iterator;

/**
 * Folder item with the
 * ability to be created, modified or deleted (checked-out under given <code>VfsActivity</code>).
 * It is recorded, because the appropriate actions on it can be undone.
 *
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {

private VfsWorkspace m_workspace;
/**
 * Remote resource used when a local item and a server item share the same name.
 */
private IVersionControlledResource m_dvLocalRemoteNameClashVcr = null;
private boolean m_macroLock = false;
private VfsOperation m_operation = null;
/**
 * Remote path built during macro create or delete; it persists between calls.
 */
private String m_strTempRemotePath = null;

/**
 * Tells what happens with the local file when a folder item is unchecked out.
 */
static class ActionOnLocalDisc {
  /**
   * Fixed set of instances with a private constructor, so values can be compared by identity.
   */
  static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT = new ActionOnLocalDisc("remove file");
  static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION = new ActionOnLocalDisc("resync checked out file version");
  static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT = new ActionOnLocalDisc("dont change file content");
  private String m_action;

  private ActionOnLocalDisc(String action) {
    m_action = action;
  }
}

/**
 * Updates the local and internal state after a revert (uncheckout) and logs the result.
 *
 * @throws VfsException
 */
public void updateStateAfterRevert(IVfsActivity activity, boolean forcedOperation, boolean succeeded,
    int statusCode, String message, ActionOnLocalDisc actionOnLocalDisc) throws VfsException {
  // A failed revert is only logged: no state is refreshed and no event is fired.
  if (!succeeded) {
    VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, message);
    return;
  }
  boolean exclusive = isExclusiveCheckedOut();
  if (exclusive) {
    // The exclusive checkout is cleared locally before refreshing. A VcmFailure is only logged so
    // the revert can still complete.
    try {
      getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate(null);
    } catch (VcmFailure vcmFailure) {
      LogUtil.logCaughtException(LOCATION, vcmFailure);
    }
  }
  boolean invalidateFusion = false;
  refreshLocalFileSystemAfterUncheckout(actionOnLocalDisc);
  refreshInternalStateAfterUncheckout((VfsActivity) activity);
  String details = null;
  VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SUCCEEDED, this, details);
  // The event is fired last, after local and internal state are refreshed.
  getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
}

/**
 * Logs the upload and stores the local modification time in the SyncDB entry.
 *
 * @throws VfsException
 */
public void updateStateAfterUpload() throws VfsException {
  String METHOD = "updateStateAfterUpload";
  SyncEntry syncEntry = getOrReconstructSyncDBEntry();
  VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.SUCCEEDED, this, null);
  // The upload stays logged as succeeded even without a SyncDB entry; only a warning is written.
  if (syncEntry != null) {
    syncEntry.setLocalUploadTime(m_localFile.lastModified());
  } else {
    LOCATION.warningT(METHOD, "Update SyncDB entry after upload failed");
  }
}

/**
 * Creates and checks out the folder item; if it is already checked out for create,
 * only makes the local file writable.
 *
 * @throws VfsException
 */
public void createAndCheckoutForced(IVfsActivity activity) throws VfsException {
  // Already checked out for create, so the call is idempotent and at most makes a read-only local
  // file writable.
  if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
      && getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
    if (asFile() != null && !m_localFile.canWrite(true)) {
      getLocalFile().setWritable();
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.INFO_LOG, this,
          "File has been marked writable");
    }
    return;
  }
  createAndCheckout(activity);
}

/**
 * Prepares the parent folder and records the create command of this item in the macro operation.
 *
 * @throws VfsException
 */
public void macroCreateAndCheckoutUnderActivityRecordedFolder(VfsFolder parentFolder, IVfsActivity activity,
    boolean onlyCheckOutThis) throws VfsException {
  String decodedAbsoluteRemotePath = null;
  parentFolder.setMacroLock(true, m_operation);
  VFSOperationsManager OM = (VFSOperationsManager) VFSOperationsManager.getInstance();
  // When the macro operation already holds a command for the parent path, the parent is not
  // checked out or created again; only the activity of that command is checked.
  ICommand commandForParent = OM.sameCommandForResourceExists(parentFolder.getPath(), m_operation);
  if (!parentFolder.isCheckedOut((VfsActivity) activity)) {
    if (commandForParent == null) {
      // Reached only when the parent is checked out, but not in this activity, so it is checked
      // out for edit here too. The remote path is built from the parent's decoded DeltaV path and
      // this item's name.
      if (parentFolder.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        parentFolder.checkOutForEdit(activity, false, false);
        m_strTempRemotePath = new StringBuffer()
            .append(PathUtilities.assureTrailingSeparator(parentFolder.m_dvVcr.getDecodedPath(),
            PathUtilities.REMOTE_FILESERVICE)).append(getName()).toString();
      } else if (VfsFolderItem.existsOnRepository(m_workspace.getConnectionTemplateId(),
          parentFolder.getAbsoluteRemotePath())) {
        parentFolder.checkOutForEdit(activity, false, false);
        m_strTempRemotePath = new StringBuffer()
            .append(PathUtilities.assureTrailingSeparator(parentFolder.m_dvVcr.getDecodedPath(),
            PathUtilities.REMOTE_FILESERVICE)).append(getName()).toString();
      } else if (!onlyCheckOutThis) {
        // The parent is on neither side yet, so it is created as well, unless only this item may
        // be checked out.
        parentFolder.createAndCheckout(activity, false);
      }
    } else {
      checkActivityForMacroCommand(parentFolder, commandForParent, activity);
    }
  }
  // m_strTempRemotePath is a field, so a path left by an earlier macro call is kept and reused
  // here; the fallback only applies when no path was built yet, for example when the parent is
  // created in this operation.
  if (m_strTempRemotePath == null) {
    m_strTempRemotePath = new StringBuffer().append(parentFolder.getAbsoluteRemotePath()).append(getName())
        .toString();
  }
  decodedAbsoluteRemotePath = m_strTempRemotePath;
  IResource parentWorkingRes = parentFolder.getDvWorkingResource((VfsActivity) activity);
  // A parent without a working resource in this activity falls back to its new resource, so the
  // recorded command still has a target.
  if (parentWorkingRes == null) {
    parentWorkingRes = parentFolder.getDvNewResource();
  }
  // Files get a set-content command without contents, and folders a create-collection command. An
  // item that is neither gets no command.
  if (asFile() != null) {
    String contentType = ((VfsFile) this).computeContentType();
    ((VFSOperationsManager) VFSOperationsManager.getInstance())
        .createSetContentCommandWithoutContents(this, activity, getAbsoluteRemotePath(), contentType,
        getOperation(), parentWorkingRes);
  } else if (asFolder() != null) {
    ((VFSOperationsManager) VFSOperationsManager.getInstance())
        .createCreateCollectionCommandForOperation(this, activity, decodedAbsoluteRemotePath, m_operation,
        parentWorkingRes);
  }
}

/**
 * Checks that the macro command already recorded for the parent folder belongs to the given activity.
 *
 * @throws VfsException
 */
private void checkActivityForMacroCommand(VfsFolder parentFolder, ICommand commandForParent, IVfsActivity activity)
    throws VfsException {
  OperationsGroup opnGroup = (OperationsGroup) ((TransactionGroup) m_operation.getTransactionGroup())
      .getOperationsGroup();
  VfsCommandHandler handler = (VfsCommandHandler) opnGroup.getCommandHandlerForCommand(commandForParent);
  IVfsActivity act = null;
  // A missing handler, or one without an activity, is an error. A create-collection command from
  // another activity is fatal, because the parent does not yet exist for this one. A checkout
  // command from another activity only requires a second checkout here.
  if (handler != null && handler.m_activity != null) {
    act = handler.m_activity;
    if (commandForParent instanceof ICreateCollectionCommand && !act.equals(activity)) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, parentFolder,
          "Folder item is checked-out for create in another activity");
      throw new VfsException("Adding of parent folder failed");
    }
    if (commandForParent instanceof ICheckoutCommand && !act.equals(activity)) {
      parentFolder.checkOutForEdit(activity, false, false);
    }
    return;
  }
  throw new VfsException("Handler not found for a macro command");
}

/**
 * Checks out the folder item for edit, first reverting a pending delete where needed.
 *
 * @throws VfsException
 */
public void checkOutForEditForced(IVfsActivity vfsAct, int depth, boolean exclusive) throws VfsException {
  validatePreconditionsForForceEdit(vfsAct);
  // A pending delete is reverted first. If the local file exists, each open activity is unchecked
  // out without touching the file, so local content survives; otherwise a full uncheckout runs.
  if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT
        && getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      if (isFile() && getLocalFile().exists()) {
        Iterator iter = getOpenActivitiesIterator();
        while (iter.hasNext()) {
          VfsActivity activity = (VfsActivity) iter.next();
          pureUncheckout(activity, ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
          refreshInternalStateAfterUncheckout(activity);
        }
      } else {
        uncheckout();
      }
    }
  } else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      // Sync only when the file is missing locally, so an existing local copy is not overwritten.
      if (!getLocalFile().exists()) {
        sync();
        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this,
            "File has been synched and the head revision is checked out for edit");
      }
    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      if (isFile() && getLocalFile().exists()) {
        Iterator iter = getOpenActivitiesIterator();
        while (iter.hasNext()) {
          VfsActivity activity = (VfsActivity) iter.next();
          pureUncheckout(activity, ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
          refreshInternalStateAfterUncheckout(activity);
        }
      } else {
        uncheckout();
      }
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.WARN_LOG, this,
          "Deleted version has been reverted. Head revision will be checked out for edit");
    }
  } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      if (isFile() && getLocalFile().exists()) {
        Iterator iter = getOpenActivitiesIterator();
        while (iter.hasNext()) {
          VfsActivity activity = (VfsActivity) iter.next();
          pureUncheckout(activity, ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
          refreshInternalStateAfterUncheckout(activity);
        }
      } else {
        uncheckout();
      }
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.WARN_LOG, this,
          "Deleted version has been reverted. Head revision will be checked out for edit");
    }
  } else if (getLocationState() != VfsFolderItemLocationState.DELETED) {
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      getLocalFile().setWritable();
    } else if (hasLocalRemoteNameClash()) {
      m_dvVcr = m_dvLocalRemoteNameClashVcr;
    }
  }
  // The activity state is read again here because the reverts above may have changed it.
  if (asFile() != null) {
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      // Checked out for edit in the same activity means nothing more is done except restoring a
      // missing or read-only local file. Any other activity fails.
      if (isCheckedOut((VfsActivity) vfsAct)) {
        if (!getLocalFile().exists()) {
          forceDownload();
        } else if (!getLocalFile().canWrite()) {
          getLocalFile().setWritable();
        }
        return;
      }
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this,
          "Folder item is checked-out in another activity");
      throw new VfsException("File is checked out in another activity");
    }
    checkoutForEditInternal(vfsAct, exclusive, true);
  } else {
    ((IVfsFolder) this).checkOutForEdit(vfsAct, depth, exclusive);
  }
}

/**
 * Checks the state, the activity and the DeltaV resources before a forced checkout for edit.
 *
 * @throws VfsException
 */
public void validatePreconditionsForForceEdit(IVfsActivity activity) throws VfsException {
  getVfsManager().checkState();
  checkParameterState(activity);
  ((VfsActivity) activity).checkWorkspace(getWorkspace());
  try {
    checkIsModifiable();
  } catch (VfsException ex) {
    VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, e.getMessage());
    throw e;
  }
  // A null result means the activity is closed.
  IVfsActivity act1 = checkAndGetProperActivityForCheckout(activity);
  if (act1 == null) {
    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Activity is closed");
    throw new VfsException("Checkout not possible: activity is closed.");
  }
  if (act1 != activity) {
    activity = act1;
  }
  // Which DeltaV resource is required depends on whether a local-remote name clash exists.
  if (!hasLocalRemoteNameClash() && m_dvVcr == null) {
    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "No DeltaV resource available");
    throw new VfsException("Internal error: no DeltaV resource available");
  }
  if (hasLocalRemoteNameClash() && m_dvLocalRemoteNameClashVcr == null) {
    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this,
        "No remote DeltaV resource available for the local-remote name clash");
    throw new VfsException("Internal error: No remote DeltaV resource available for the local-remote name clash");
  }
  checkDiscardTargetVersionInOpenActivities(VfsActionType.EDIT);
}

/**
 * Checks out and deletes the folder item depending on its location and activity state.
 *
 * @throws VfsException
 */
public void checkOutAndDeleteForced(IVfsActivity activity, int depth) throws VfsException {
  // Only the listed combinations of location and activity state act; any other combination returns
  // without change.
  if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      checkOutAndDelete(activity);
    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      // A pending edit is reverted first, and then the delete is checked out through the
      // single-argument overload.
      uncheckout();
      checkOutAndDeleteForced(activity);
    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      // A pending create in this state is only reverted; no delete is recorded.
      uncheckout();
    }
  } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      checkOutAndDeleteForced(activity);
    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      uncheckout();
      checkOutAndDeleteForced(activity);
    }
  } else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      checkOutAndDelete(activity);
    }
  } else if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      uncheckout();
    }
    // A local-only item is removed from disc. If a remote item of the same name exists, that one
    // is then deleted on the server too.
    if (isFile() && !getLocalFile().delete()) {
      throw new VfsException("Failed to delete local file");
    }
    if (hasLocalRemoteNameClash()) {
      checkOutAndDeleteForced(activity);
    }
  }
}

/**
 * Checks out and deletes the folder item, using the remote resource of a local-remote name clash if needed.
 *
 * @throws VfsException
 */
public void checkOutAndDeleteForced(IVfsActivity activity) throws VfsException {
  VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
  // The task is counted as one unit with cancellation enabled. onTaskEnd in the finally block
  // closes it on every path, including the early returns.
  currentProgressMonitor.onTaskBegin(VfsActionOnFolderItem.CHECKOUT_AND_DELETE.getText(), 1);
  currentProgressMonitor.enableCancellation(true);
  try {
    getVfsManager().checkState();
    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());
    try {
      checkIsModifiable();
    } catch (VfsException ex) {
      VfsException e2 = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e2.getMessage());
      throw e2;
    }
    // Already checked out for delete, so the call is a no-op.
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      return;
    }
    // With no DeltaV resource at all there is nothing to delete remotely, and the method returns
    // quietly.
    if (m_dvVcr == null && m_dvLocalRemoteNameClashVcr == null) {
      return;
    }
    if (m_dvLocalRemoteNameClashVcr != null && m_dvVcr == null) {
      m_dvVcr = m_dvLocalRemoteNameClashVcr;
    }
    checkPreConditionsForDelete(activity);
    performDelete(activity, false, false);
  } catch (Exception e) {
    // Cancellation takes precedence over the actual error. The failure is logged as
    // OPERATION_CANCELED, with the reason appended when there is one.
    if (currentProgressMonitor.isCanceled()) {
      VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
          currentProgressMonitor.getCancellationReason() == null ? ex.getMessage()
          : new StringBuffer().append(ex.getMessage()).append(" ")
          .append(currentProgressMonitor.getCancellationReason()).append(")").toString());
      throw ex;
    }
    VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
    // Every other exception, checked or not, is rethrown wrapped in a VfsException.
    VfsException exception = new VfsException(e.getMessage(), e);
    throw exception;
  } finally {
    currentProgressMonitor.onTaskEnd();
  }
}

/**
 * Checks out the parent folder and records the delete command of this item in the macro operation.
 *
 * @throws VfsException
 */
public void macroCheckoutAndDeleteUnderActivityRecordedFolder(VfsFolder parentFolder, IVfsActivity activity)
    throws VfsException {
  try {
    // The parent is locked only when this item itself holds the macro lock.
    if (m_macroLock) {
      parentFolder.setMacroLock(true, m_operation);
    }
    parentFolder.checkOutForEdit(activity, false, false);
    m_strTempRemotePath = new StringBuffer()
        .append(PathUtilities.assureTrailingSeparator(parentFolder.m_dvVcr.getDecodedPath(),
        PathUtilities.REMOTE_FILESERVICE)).append(getName()).toString();
    String decodedAbsoluteRemotePath = m_strTempRemotePath;
    IResource parentWorkingRes = parentFolder.getDvWorkingResource((VfsActivity) activity);
    ((VFSOperationsManager) VFSOperationsManager.getInstance())
        .createDeleteCommandForOperation(this, activity, decodedAbsoluteRemotePath, m_operation,
        parentWorkingRes);
  } catch (VfsException x) {
    // Any VfsException here is reported as a parent checkout failure, including one raised while
    // creating the delete command.
    VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
        "Checking-out parent folder failed");
    throw new VfsException("Checking-out parent folder failed", x);
  }
}

/**
 * Records the delete command of an item directly under the workspace; non-empty folders are refused.
 *
 * @throws VfsException
 */
private void macroCheckoutAndDeleteUnderWorkspace(IVfsActivity activity) throws VfsException {
  // Files and empty folders may be deleted directly under the workspace.
  if (asFolder() != null && !asFolder().isEmpty()) {
    VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
        "Deletion of non-empty folder directly under the workspace is not allowed");
    throw new VfsException("Deletion of non-empty folder directly under the workspace is not allowed");
  }
  // The workspace path and the name are concatenated directly, with no separator inserted.
  String decodedAbsoluteRemotePath = new StringBuffer().append(getWorkspace().getAbsoluteRemotePath())
      .append(getName()).toString();
  ((VFSOperationsManager) VFSOperationsManager.getInstance())
      .createDeleteCommandUnderWS(this, activity, decodedAbsoluteRemotePath, m_operation);
}

}
