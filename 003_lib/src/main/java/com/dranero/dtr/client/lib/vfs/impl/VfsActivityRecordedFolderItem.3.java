package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.util.IVetoListener;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCreateAndCheckoutRelatedObjects;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {

  /**
   * For an open activity this returns it unchanged. A closed activity is cleared as the current
   * activity. If it was also the non-initial default activity, the default is reset and the new
   * default is returned instead. Otherwise this returns null, which callers treat as "activity is
   * closed".
   */
  IVfsActivity checkAndGetProperActivityForCheckout(IVfsActivity activity) throws VfsException {
    if(activity.getState() == VfsActivityState.CLOSED) {
      if(m_workspace.getCurrentActivity() == activity) {
        m_workspace.setCurrentActivity(null);
      }
      if(!m_workspace.isDefaultActivityInitial() && m_workspace.getDefaultActivity() == activity) {
        m_workspace.resetDefaultActivity();
        return m_workspace.getDefaultActivity();
      }
      return null;
    }
    return activity;
  }

  public void createAndCheckout(IVfsActivity activity) throws VfsException {
    getVfsManager().checkState();
    //check validity of parameter activity
    checkParameterState(activity);
    //broadcast message before operation, check veto
    IVfsCreateAndCheckoutRelatedObjects relatedObjects = new VfsActionOnFolderItemRelatedObjects(this, activity);
    // The veto event fires before any repository or local change. A veto is logged as a failed ADD
    // and stops the operation.
    IVetoListener.IVetoDescriptor vetoDescriptor = getVfsManager().fireEventBeforeOperation(VfsActionOnFolderItem.CREATE_AND_CHECKOUT, relatedObjects);
    if(vetoDescriptor.isVeto()) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vetoDescriptor.toString());
      throw new VfsException(ExceptionSeverity.ERROR, VfsExceptionCategory.OPERATION_CANCELED_BY_VETO, new Object[] {vetoDescriptor.toString()}, null);
    }
    //check that the activity belongs to this item's workspace
    ((VfsActivity)activity).checkWorkspace(getWorkspace());
    //check if the workspace is modifiable
    try {
      checkIsModifiable();
    }
    catch(VfsException ex) {
      // The wrapped cause keeps the original reason the workspace is not modifiable.
      VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }
    //delay internal listener notification unless already delayed
    VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
    // A nested call finds delayed listening already on and leaves it to the outer owner to stop.
    // Otherwise this call starts it and stops it in finally, so notifications are released even
    // when the operation throws.
    if(listenerHandler.isVfsInternalDelayedListeningTurnedOn()) {
      createAndCheckout(activity, true);
    }
    else {
      listenerHandler.startVfsInternalDelayedListening();
      try {
        createAndCheckout(activity, true);
      }
      finally {
        listenerHandler.stopVfsInternalDelayedListening();
      }
    }
  }

  /**
   * Parents created on the way up are called with notifyListener false (see the parent branch
   * below). Only the outermost call fires the items-added event.
   */
  void createAndCheckout(IVfsActivity activity, boolean notifyListener) throws VfsException {
    IVfsActivity properActivity = checkAndGetProperActivityForCheckout(activity);
    if(properActivity == null) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Activity is closed");
      throw new VfsException("Checkout not possible: activity is closed.");
    }
    // From here on the replacement default activity is used if the requested one was closed.
    if(properActivity != activity) activity = properActivity;
    // An activity whose client ID no longer matches is refreshed from the repository and reported
    // as deleted before failing.
    if(!((VfsActivity)activity).isClientIDCompatible()) {
      ((VfsActivity)activity).refreshActivitiesFromRepository();
      getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
      VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, "Activity no more belongs to the current Client");
      throw new VfsException("Activity no more belongs to the current Client");
    }
    if(getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Folder item is deleted");
      throw new VfsException("Checkout not possible: Folder item is deleted");
    }
    if(getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Folder item is not local only");
      throw new VfsException("Checkout not possible: Folder item is not local only");
    }
    // test if object is already checked out for create
    if(checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)) {
      // Already checked out. Return
      return;
    }
    // Get parent folder. Check if already checked out. If not so, checkout!
    // workspace can be used as parent folder
    IVfsGenericFolder parent = getRealParent();
    // If asFolder throws, the parent is rewrapped as a VfsFolder over the same workspace, resource
    // and local file. If asFolder returns null, parentFolder stays null and the workspace branch
    // is taken.
    VfsFolder parentFolder = null;
    try {
      parentFolder = (VfsFolder)parent.asFolder();
    }
    catch(Exception e) {
      VfsActivityRecordedFolderItem item = (VfsActivityRecordedFolderItem)parent.asActivityRecordedFolderItem();
      parentFolder = new VfsFolder(item.getWorkspace(), item.getVcrResource(), item.getLocalFile());
    }
    IVfsWorkspace workspace = parent.asWorkspace();
    ((VfsActivity)activity).setClientIDOnActivtiyIfNotSet();
    if(parentFolder != null) {
      // The macro variant returns early and skips the open-activity cache, current-activity and
      // listener steps below.
      if(m_macroLock) {
        macroCreateAndCheckoutUnderActivityRecordedFolder(parentFolder, activity, false);
        return;
      }
      createAndCheckoutUnderActivityRecordedFolder(parentFolder, activity);
    }
    else {
      // Items directly under the workspace must belong to that same workspace.
      if(m_workspace != workspace) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Invalid workspace relation");
        throw new VfsException("Internal error: invalid workspace relation");
      }
      if(!m_macroLock)
        createAndCheckoutUnderWorkspace(m_workspace, activity);
      else
        macroCreateAndCheckoutUnderWorkspace(workspace, activity);
    }
    // A count of 1 means this item is the first one in the activity, so the activity is added to
    // the open cache exactly once.
    int num;
    try {
      VfsActivity vfsActivity = (VfsActivity)activity;
      num = vfsActivity.getNumberOfItems();
    }
    catch(VfsException e) {
      throw new VfsException("Get number of items of activity failed", e);
    }
    if(num == 1) {
      m_workspace.addActivityToOpenActivityCache(activity);
    }
    m_workspace.setCurrentActivity(activity);
    if(notifyListener) {
      getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
    }
  }

  /**
   * Checkout this folder item without doing other things (like sending activity
   * events).
   *
   * @param activity
   *          an activity
   * @param newParentResource
   *          parent folder
   * @throws VfsException
   */
  void pureCreateAndCheckout(IVfsActivity activity, IResource newParentResource) throws VfsException {
    pureCreateAndCheckoutUnderActivityRecordedFolder(newParentResource, activity);
  }

  /**
   * Example: parent path "/ws/src" becomes "/ws/src/" plus name "A.java", giving "/ws/src/A.java".
   * A folder named "lib" gives "/ws/src/lib/".
   */
  private void pureCreateAndCheckoutUnderActivityRecordedFolder(IResource newParentResource, IVfsActivity activity) throws VfsException {
    String decodedAbsoluteRemotePath = new StringBuffer().append(PathUtilities.assureTrailingSeparator(newParentResource.getDecodedPath(),
        PathUtilities.REMOTE_FILESERVICE)).append(getName()).toString();
    if(asFile() == null) {
      // is a folder
      decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(decodedAbsoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);
    }
    ICreatedResource dvNewResource = null;
    if(asFile() != null) {
      dvNewResource = createFileResourceOnRepository(decodedAbsoluteRemotePath, ((VfsActivity)activity).getDeltaVActivity());
    }
    else if(asFolder() != null) {
      dvNewResource = createFolderResourceOnRepository(decodedAbsoluteRemotePath, ((VfsActivity)activity).getDeltaVActivity());
    }
    // Creation goes through the activity, so the item ends in state CHECKED_OUT_FOR_CREATE, unlike
    // the workspace branch.
    addDvNewResource((VfsActivity)activity, dvNewResource);
    addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
    ((VfsActivity)activity).addActivityElement(this);
    //adjust file permissions
    if(asFile() != null && m_localFile.canWrite(true) == false) {
      m_localFile.setWritable();
    }
  }

  private void createAndCheckoutUnderActivityRecordedFolder(VfsFolder parentFolder, IVfsActivity activity) throws VfsException {
    // The parent must be checked out in the activity before a child can be created inside it. A
    // parent missing on the repository is created first, which recurses upward until an existing
    // folder or the workspace is reached.
    if(VfsFolderItem.existsOnRepository(m_workspace.getConnectionTemplateId(), parentFolder.getAbsoluteRemotePath())) {
      //check out parent folder recursively
      try {
        parentFolder.checkOutForEdit(activity, false, false);
      }
      catch(VfsException x) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Checking-out of parent folder failed");
        throw new VfsException("Checkout the parent folder failed", x);
      }
    }
    else {
      //add parent folder to repository and continue in this folder to add and checkout this entry
      try {
        parentFolder.createAndCheckout(activity, false);
      }
      catch(VfsException x) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Adding of parent folder failed");
        throw new VfsException("Checkout the parent folder failed", x);
      }
    }
    //check for cancel
    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
    // This check runs after the parent was checked out or created, so a cancel here leaves the
    // parent's checkout in place.
    if(currentProgressMonitor.isCanceled()) {
      VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, (currentProgressMonitor.getCancellationReason() == null) ? e.getMessage() : new StringBuffer().append(e.getMessage()).append(
          currentProgressMonitor.getCancellationReason()).toString());
      throw e;
    }
    currentProgressMonitor.setTaskName(VfsActionOnFolderItem.CREATE_AND_CHECKOUT.getText());
    currentProgressMonitor.onSubTaskBegin(getName());
    // determine dv working resource
    IResource dvParentResource = parentFolder.getDvWorkingResource((VfsActivity)activity);
    if(dvParentResource == null) {
      dvParentResource = parentFolder.getDvNewResource((VfsActivity)activity);
    }
    pureCreateAndCheckoutUnderActivityRecordedFolder(dvParentResource, activity);
    currentProgressMonitor.onProgress(1);
  }

  /**
   * Under the workspace the resource is created through the persistent factory rather than the
   * activity. Its checked-in resource is then checked out into the activity. The item therefore
   * ends CHECKED_OUT_FOR_EDIT and SYNCED_TO_LATEST, with a SyncDB entry.
   */
  void createAndCheckoutUnderWorkspace(IVfsWorkspace workspace, IVfsActivity activity) throws VfsException {
    //check for cancel
    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
    if(currentProgressMonitor.isCanceled()) {
      VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, (currentProgressMonitor.getCancellationReason() == null) ? e.getMessage() : new StringBuffer().append(e.getMessage()).append(
          currentProgressMonitor.getCancellationReason()).toString());
      throw e;
    }
    //begin progress monitoring
    currentProgressMonitor.setTaskName(VfsActionOnFolderItem.CREATE_AND_CHECKOUT.getText());
    currentProgressMonitor.onSubTaskBegin(getName());
    //add to repository via DeltaV API
    String decodedAbsoluteRemotePath = new StringBuffer().append(workspace.getAbsoluteRemotePath()).append(getName()).toString();
    //add trailing "/" for folders
    if(asFile() == null) {
      // is a folder
      decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(decodedAbsoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);
    }
    IPersistentResourceFactory persistentFactory = ResourceFactoryManager.getInstance().getPersistenceFactory();
    ICheckedInResource dvCheckedInResource = null;
    ICheckedOutResource dvCheckedOutResource = null;
    if(asFile() != null) {
      IFile dvFile = createFileResourceOnRepository(decodedAbsoluteRemotePath, persistentFactory);
      try {
        dvCheckedInResource = dvFile.getAsVersionControlled().getAsCheckedIn();
      }
      catch(VcmFailure vcmFailure) {
        throw new VfsException("Internal error: invalid DeltaV resource", vcmFailure);
      }
    }
    else if(asFolder() != null) {
      ICollection dvCollection = createFolderResourceOnRepository(decodedAbsoluteRemotePath, persistentFactory);
      try {
        dvCheckedInResource = dvCollection.getAsVersionControlled().getAsCheckedIn();
      }
      catch(VcmFailure vcmFailure) {
        throw new VfsException("Internal error: invalid DeltaV resource", vcmFailure);
      }
    }
    //keep checked-in resource
    m_dvVcr = dvCheckedInResource;
    //check out
    try {
      // checkout takes an array of activities; this reused one-element field array carries just
      // this activity.
      singleActivityArray[0] = ((VfsActivity)activity).getDeltaVActivity();
      if(dvCheckedInResource != null) {
        dvCheckedOutResource = dvCheckedInResource.checkout(singleActivityArray, 2);
      }
      else {
        String message = "Checkout on repository failed (dvCheckedInResource is null)";
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, message);
        throw new VfsException(message);
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
    }
    catch(VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Checkout on repository failed", vcmFailure);
    }
    try {
      addDvWorkingResource((VfsActivity)activity, dvCheckedOutResource.getAsWorkingResource());
    }
    catch(VcmFailure vcmFailure) {
      throw new VfsException("Internal error: invalid working resource", vcmFailure);
    }
    addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);
    setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
    ((VfsActivity)activity).addActivityElement(this);
    //synchronize SyncDB entry
    String dvVersionUrl = null;
    // If reading the active version fails, the SyncDB entry is still written, with a null version
    // URL and time 0.
    long lastModified = 0;
    try {
      IVersion dvVersion = m_dvVcr.getAsVersionControlled().getActiveVersion();
      dvVersionUrl = dvVersion.getPersistentURL();
      lastModified = m_dvVcr.lastModified().getTime();
    }
    catch(VcmFailure vcmFailure) {
      new VfsException("Initialize SyncDB entry entry failed");
    }
    SyncDB syncDb = getSyncDB();
    SyncEntry syncEntry = syncDb.createEntry(getLocalPath(), getObjectID());
    syncEntry.setVersionUrlAndRemoteSyncTime(dvVersionUrl, lastModified);
    //adjust file permissions
    if(m_localFile.canWrite(true) == false) {
      m_localFile.setWritable();
    }
    currentProgressMonitor.onProgress(1);
  }

  /**
   * This is only valid for files, since this is cast to VfsFile.
   */
  private IFile createFileResourceOnRepository(String decodedAbsoluteRemotePath, IPersistentResourceFactory persistentFactory) throws VfsException {
    IFile retValue = null;
    String contentType = ((VfsFile)this).computeContentType();
    try {
      InputStream inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
      try {
        retValue = persistentFactory.createFile(m_workspace.getConnectionTemplateId(), decodedAbsoluteRemotePath, inputStream, contentType, m_localFile.length());
      }
      catch(VcmFailure vcmFailure) {
        // First failure: the stream may be partly consumed, so it is closed and reopened, and the
        // create is tried once more. A second failure goes to the outer handler.
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.PENDING, this, "First trial to add failed");
        try {
          inputStream.close();
        }
        catch(IOException ignore) {
          LogUtil.logException(LOCATION, ignore);
        }
        //create input stream again
        inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
        retValue = persistentFactory.createFile(m_workspace.getConnectionTemplateId(), decodedAbsoluteRemotePath, inputStream, contentType, m_localFile.length());
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
      try {
        inputStream.close();
      }
      catch(IOException e) {
        new VfsException("Close input stream for new file failed", e);
      }
      // An existing SyncDB entry is reset rather than replaced. The upload time is set to the
      // local file's modification time.
      SyncDB syncDb = getSyncDB();
      SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
      if(syncEntry != null) {
        syncEntry.reset();
      }
      else {
        syncEntry = syncDb.createEntry(getLocalPath(), getObjectID());
      }
      syncEntry.setLocalUploadTime(m_localFile.lastModified());
    }
    catch(VcmFailure vcmFailure) {
      // Status 405 is reported as the file already existing on the repository. Any other failure
      // gets the generic message.
      if(vcmFailure.getStatusCode() == 405) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "File already exists in repository");
        throw new VfsException("File already exists on repository", vcmFailure);
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Create file resource on repository failed", vcmFailure);
    }
    catch(FileNotFoundException e) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Local file not found");
      throw new VfsException("Get input stream for new file failed", e);
    }
    return retValue;
  }

  private ICreatedResource createFileResourceOnRepository(String decodedAbsoluteRemotePath, IActivity dvActivity) throws VfsException {
    ICreatedResource retValue = null;
    String contentType = ((VfsFile)this).computeContentType();
    try {
      InputStream inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
      try {
        retValue = dvActivity.addNewFile(decodedAbsoluteRemotePath, inputStream, contentType, m_localFile.length());
      }
      catch(VcmFailure vcmFailure) {
        // 405 is rethrown at once without the retry, because a second attempt would hit the same
        // existing file. The outer handler reports it as already existing.
        if(vcmFailure.getStatusCode() == 405) {
          throw vcmFailure;
        }
        LogUtil.logException(LOCATION, vcmFailure);
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.PENDING, this, "First trial to add failed");
        try {
          inputStream.close();
        }
        catch(IOException ignoreException) {
          LogUtil.logException(LOCATION, ignoreException);
        }
        //create input stream again
        inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
        retValue = dvActivity.addNewFile(decodedAbsoluteRemotePath, inputStream, contentType, m_localFile.length());
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
      try {
        inputStream.close();
      }
      catch(IOException e) {
        new VfsException("Close input stream for new file failed", e);
      }
      SyncDB syncDb = getSyncDB();
      SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
      if(syncEntry != null) {
        syncEntry.reset();
      }
      else {
        try {
          // If the object ID cannot be read, the entry is still created under a placeholder ID so
          // the upload time is kept.
          syncEntry = syncDb.createEntry(getLocalPath(), retValue.getXCMObjectId());
        }
        catch(VcmFailure vcmFailure) {
          LogUtil.logException(LOCATION, vcmFailure);
          syncEntry = syncDb.createEntry(getLocalPath(), "UNKNOWN_OBJECT_ID");
        }
      }
      syncEntry.setLocalUploadTime(m_localFile.lastModified());
    }
    catch(VcmFailure vcmFailure) {
      // Unlike the factory variant, the failure's own message is appended here.
      if(vcmFailure.getStatusCode() == 405) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "File already exists in repository");
        throw new VfsException(new StringBuffer().append("File already exists on repository").append(vcmFailure.getMessage()).toString(), vcmFailure);
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Create file resource on repository failed", vcmFailure);
    }
    catch(FileNotFoundException e) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Local file not found");
      throw new VfsException("Get input stream for new file failed", e);
    }
    return retValue;
  }

  private VfsWorkspace m_workspace;

  /**
   * This is shared across calls; it is overwritten on each workspace checkout.
   */
  private IActivity[] singleActivityArray = new IActivity[1];

  private boolean m_macroLock = false;

}
