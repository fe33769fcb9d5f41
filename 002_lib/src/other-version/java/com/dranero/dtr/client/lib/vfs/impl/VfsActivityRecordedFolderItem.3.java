/*
 * Puts local files and folders under DeltaV version control and checks existing ones out for
 * editing, logging each outcome through VfsActionRecorder. createAndCheckout first resolves a
 * usable activity. For an item inside a folder, it makes sure the parent is checked out or,
 * recursively, created in the same activity, and then adds the item through that activity. For an
 * item directly below the workspace, it creates a persistent resource, checks it out into the
 * activity and seeds a SyncDB entry. Uploading a file retries once with a freshly opened stream,
 * and a status 405 is reported as the item already existing. checkOutForEdit runs manager,
 * parameter, workspace and modifiability checks, then location and checkout-state checks, and only
 * then hands off to pureCheckOutForEdit.
 */
package com.dranero.dtr.client.lib.vfs.impl;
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
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the common functionality for folders and files locally
 * available in the workspace folder whose changes are recorded in a DeltaV activity.
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {

  /**
   * The workspace where this folder item is located.
   */
  private VfsWorkspace m_workspace;

  /**
   * Reused array holding one DeltaV activity; it is used as input for DeltaV
   * checkout operations on files and folders.
   */
  private IActivity[] singleActivityArray = new IActivity[1];

  /**
   * Adds this folder item as new persistent item to the repository and adds
   * the item to the specified activity.
   *
   * @param activity		The activity this folder item is associated to.
   * @param notifyListener	Controls if listeners should be notified.
   * @throws VfsException	If:
   *				- activity is illegal or
   *				- the checkout could not be performed.
   */
  void createAndCheckout(IVfsActivity activity, boolean notifyListener)
          throws VfsException {
    // A null result is treated as a closed activity. A non-null result may be a different
    // activity, and it replaces the argument for every later step, including the cache and event
    // calls at the end.
    IVfsActivity properActivity = checkAndGetProperActivityForCheckout(activity);
    if (properActivity == null) {
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.FAILED,
              this,
              "Activity is closed");
      throw new VfsException("Checkout not possible: activity is closed.");
    }
    if (properActivity != activity)
      activity = properActivity;
    // Deleted items cannot be re-added. This check runs after activity resolution, so a closed
    // activity is reported first.
    if (getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.FAILED,
              this,
              "Folder item is deleted");
      throw new VfsException("Checkout not possible: Folder item is deleted");
    }
    // When the item is already CHECKED_OUT_FOR_CREATE in this activity, the method returns here.
    // Nothing reaches the repository, the activity cache and current activity are left unchanged,
    // and no listener event fires.
    if (checkCheckoutStatus(
            activity,
            VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE))
      return;
    // A non-null folder view of the real parent selects the folder branch. Otherwise the parent is
    // handled as the workspace.
    IVfsGenericFolder parent = getRealParent();
    VfsFolder parentFolder = (VfsFolder) parent.asFolder();
    IVfsWorkspace workspace = parent.asWorkspace();
    if (parentFolder != null) {
      createAndCheckoutUnderActivityRecordedFolder(parentFolder, activity);
    } else {
      // The workspace branch requires the parent to be the very workspace object this item holds
      // in m_workspace. Reference comparison is used, so an equal but distinct instance also
      // fails.
      if (m_workspace != workspace) {
        VfsActionRecorder.log(
                VfsActionType.ADD,
                VfsActionStatus.FAILED,
                this,
                "Invalid workspace relation");
        throw new VfsException("Internal error: invalid workspace relation");
      }
      createAndCheckoutUnderWorkspace(workspace, activity);
    }
    // The count is read after this item has joined the activity. A value of 1 therefore means this
    // item is the activity's first element, and only then is the activity put in the open-activity
    // cache.
    int num;
    try {
      num = ((VfsActivity) activity).getNumberOfItems();
    }
    catch (VfsException e) {
      throw new VfsException("Get number of items of activity failed", e);
    }
    if (num == 1)
      m_workspace.addActivityToOpenActivityCache(activity);
    // The activity becomes the workspace's current activity on every successful add, not only on
    // the first one.
    m_workspace.setCurrentActivity(activity);
    // Recursive parent creation calls this method with notifyListener false, so only the outermost
    // call fires the event for the whole chain.
    if (notifyListener)
      getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
  }

  /**
   * Creates this folder item on the repository below the given parent resource.
   * @param activity The activity for which this folder item is created.
   * @param newParentResource current parent DeltaV folder
   */
  void pureCreateAndCheckout(IVfsActivity activity, IResource newParentResource)
            throws VfsException  {
	  // Entry for callers that already hold the parent DeltaV resource. It skips the activity,
	  // location-state and parent handling done by createAndCheckout, and it does not update the
	  // activity cache or fire events.
	  pureCreateAndCheckoutUnderActivityRecordedFolder(newParentResource, activity);
  }

  /**
   * Adds this folder item as new item to the repository below the given parent
   * resource within the specified activity.
   *
   * @param activity		The activity this folder item is associated to.
   * @throws VfsException	If
   *				- the item could not be created in the remote file system.
   */
  private void pureCreateAndCheckoutUnderActivityRecordedFolder(
          IResource newParentResource,
          IVfsActivity activity)
          throws VfsException {

	  // The remote path is the parent's decoded path plus the name. assureTrailingSeparator adds
	  // the separator only when the parent path lacks it, so the name is never glued directly onto
	  // the last segment.
	  String decodedAbsoluteRemotePath =
	          new StringBuffer()
	                  .append(
	                          PathUtilities.assureTrailingSeparator(
	                                  newParentResource.getDecodedPath(),
	                                  PathUtilities.REMOTE_FILESERVICE))
	                  .append(getName())
	                  .toString();

	  // Items that are not files are added as collections, so their path also gets a trailing
	  // separator.
	  if (asFile() == null) {
	    //gets a collection resource;
	    decodedAbsoluteRemotePath = PathUtilities
	            .assureTrailingSeparator(
	                    decodedAbsoluteRemotePath,
	                    PathUtilities.REMOTE_FILESERVICE);
	  }

	  ICreatedResource dvNewResource = null;
        
	  // Both kinds are added through the DeltaV activity rather than the persistent factory. If
	  // the item is neither a file nor a folder, dvNewResource stays null and is stored as null.
	  if (asFile() != null) {
	    dvNewResource = createFileResourceOnRepository(decodedAbsoluteRemotePath, ((VfsActivity)activity).getDeltaVActivity());
	  } else if (asFolder() != null) {
	    dvNewResource = createFolderResourceOnRepository(decodedAbsoluteRemotePath, ((VfsActivity)activity).getDeltaVActivity());
	  }

	  // Stored per activity. When a child is added later,
	  // createAndCheckoutUnderActivityRecordedFolder reads this back from its parent through
	  // getDvNewResource.
	  addDvNewResource((VfsActivity)activity, dvNewResource);
	  // Items added inside a folder get CHECKED_OUT_FOR_CREATE. The workspace path instead records
	  // CHECKED_OUT_FOR_EDIT after an explicit checkout.
	  addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
	  ((VfsActivity)activity).addActivityElement(this);
	  // A freshly added file is made writable locally so it can be edited within the activity.
	  if ( asFile() != null && !m_localFile.canWrite(true)){
		  m_localFile.setWritable();
	      }
  }
  
  /**
   * Before the child is added, the parent must belong to the same activity. A parent that exists
   * on the repository is checked out non-exclusively. A parent that does not exist is created
   * through createAndCheckout, which may recurse further up to the workspace. Both calls pass
   * false for notification, and either failure is logged and wrapped.
   */
  private void createAndCheckoutUnderActivityRecordedFolder(
          VfsFolder parentFolder,
          IVfsActivity activity)
          throws VfsException {
    //check out parent collection if it already exists on the server,
    //otherwise create it
    if (VfsFolderItem.existsOnRepository(
            m_workspace.getConnectionTemplateId(),
            parentFolder.getAbsoluteRemotePath())) {
      try {
        parentFolder.checkOutForEdit(activity, false, false);
      }
      catch (VfsException x) {
          VfsActionRecorder.log(
                  VfsActionType.ADD,
                  VfsActionStatus.FAILED,
                  this,
                  "Checking-out of parent folder failed");

        throw new VfsException("Checkout the parent folder failed", x);
      }
    }
    else {
      try {

          parentFolder.createAndCheckout(activity, false);

      }
      catch (VfsException x) {
          VfsActionRecorder.log(
                  VfsActionType.ADD,
                  VfsActionStatus.FAILED,
                  this,
                  "Adding of parent folder failed");

        throw new VfsException("Checkout the parent folder failed", x);
      }
    }

    // The parent's handle for this activity is its working resource if it was checked out, or its
    // new resource if it was created here. One of the two branches above leaves exactly one of
    // these set for the activity.
    IResource dvParentResource =
            parentFolder.getDvWorkingResource((VfsActivity) activity);
    if (dvParentResource == null) {
      dvParentResource =
              parentFolder.getDvNewResource((VfsActivity) activity);
    }
    pureCreateAndCheckoutUnderActivityRecordedFolder(dvParentResource, activity);
  }

  /**
   * Used when the parent is the workspace root. The resource is created persistently outside the
   * activity, checked in, then checked out into the activity, so the item ends up
   * CHECKED_OUT_FOR_EDIT.
   */
  void createAndCheckoutUnderWorkspace(
          IVfsWorkspace workspace,
          IVfsActivity activity)
          throws VfsException {
    // The name is appended directly to the workspace's remote path with no separator inserted, so
    // the result depends on that path's own ending.
    String decodedAbsoluteRemotePath =
            new StringBuffer()
                    .append(workspace.getAbsoluteRemotePath())
                    .append(getName())
                    .toString();
    if (asFile() == null) {
      //gets a collection resource;
      decodedAbsoluteRemotePath =
              PathUtilities.assureTrailingSeparator(
                      decodedAbsoluteRemotePath,
                      PathUtilities.REMOTE_FILESERVICE);
    }
    IPersistentResourceFactory persistentFactory =
            ResourceFactoryManager
                    .getInstance()
                    .getPersistenceFactory();
    // Stays null if the item is neither a file nor a folder. The null check inside the try below
    // then logs and throws.
    ICheckedInResource dvCheckedInResource = null;
    ICheckedOutResource dvCheckedOutResource;
    if (asFile() != null) {
      IFile dvFile = createFileResourceOnRepository(decodedAbsoluteRemotePath, persistentFactory);
      try {
        dvCheckedInResource = dvFile.getAsVersionControlled().getAsCheckedIn();
      }
      catch (VcmFailure vcmFailure) {
        throw new VfsException("Internal error: invalid DeltaV resource", vcmFailure);
      }
    }
    else if (asFolder() != null) {
      ICollection dvCollection = createFolderResourceOnRepository(decodedAbsoluteRemotePath, persistentFactory);
      try {
        dvCheckedInResource =
                dvCollection.getAsVersionControlled().getAsCheckedIn();
      }
      catch (VcmFailure vcmFailure) {
        throw new VfsException("Internal error: invalid DeltaV resource", vcmFailure);
      }
    }
    // m_dvVcr keeps the version-controlled resource. checkOutForEdit refuses to run while it is
    // null, and the SyncDB seeding below reads its active version and modification time.
    m_dvVcr = dvCheckedInResource;
    try {
    	// The shared one-element array is overwritten with this activity's DeltaV activity right
    	// before it is passed to checkout.
    	singleActivityArray[0] = ((VfsActivity)activity).getDeltaVActivity();
    	if (dvCheckedInResource == null) {
    		String message = "Checkout on repository failed (dvCheckedInResource is null)";
    		VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, message);
    		throw new VfsException(message);
        }
        // The resulting checked-out resource is converted to a working resource and stored for
        // this activity. Until that succeeds, no activity state is recorded.
        dvCheckedOutResource = dvCheckedInResource.checkout(singleActivityArray, 2);
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
    }
    catch (VcmFailure vcmFailure) {
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.FAILED,
              this,
              vcmFailure.getMessage());
      throw new VfsException("Checkout on repository failed", vcmFailure);
    }
    try {
      addDvWorkingResource(
              (VfsActivity) activity,
              dvCheckedOutResource.getAsWorkingResource());
    }
    catch (VcmFailure vcmFailure) {
      throw new VfsException("Internal error: invalid working resource", vcmFailure);
    }
    addActivityAndActivityState(
            activity,
            VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);
    // The resource was just created from the local content, so the local copy counts as the latest
    // version.
    setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
    ((VfsActivity) activity).addActivityElement(this);
    // create a SyncDB entry for the file
    String dvVersionUrl = null;
    // If reading the version or time fails, the URL stays null and the time stays 0L. The SyncDB
    // entry is still created with these values.
    long lastModified = 0L;
    try {
      IVersion dvVersion = m_dvVcr.getAsVersionControlled().getActiveVersion();
      dvVersionUrl = dvVersion.getPersistentURL();
      lastModified = m_dvVcr.lastModified().getTime();
    }
    catch (VcmFailure vcmFailure) {
      new VfsException("Initialize SyncDB entry entry failed");
    }
    // This path always creates a new entry keyed by local path and getObjectID.
    // createFileResourceOnRepository may already have created or reset one for the same path.
    SyncDB syncDb = getSyncDB();
    SyncEntry syncEntry = syncDb.createEntry(getLocalPath(), getObjectID());
    syncEntry.setVersionUrlAndRemoteSyncTime(dvVersionUrl, lastModified);
    // The local file is made writable after the checkout so it can be edited under the activity.
    if (!m_localFile.canWrite(true))
    	m_localFile.setWritable();
  }

  /**
   * Creates a new file resource on repository.
   *
   * @param decodedAbsoluteRemotePath
   *           The decoded distant path to this file. This path must be a
   *           decoded one (without any %XX).
   * @param persistentFactory
   *           The factory used for resource creation.
   * @return The corresponding DeltaV file.
   * @exception VfsException
   *            If any exception happened when
   *            <ul>
   *            <li>Creating the resource on repository
   *            <li>Accessing the local file
   *            </ul>
   */
  private IFile createFileResourceOnRepository(
          final String decodedAbsoluteRemotePath,
          IPersistentResourceFactory persistentFactory)
          throws VfsException {
    // The content is streamed from the local file. If the first createFile fails, that stream is
    // closed and a new one opened, so the single retry sends the content from the start instead of
    // from a partly consumed stream.
    IFile dvFile;
    InputStream inputStream = null;
    // The cast to VfsFile limits this method to file items. Callers reach it only after asFile()
    // returned non-null.
    String contentType = ((VfsFile) this).computeContentType();
    try {
      inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
      try {
        dvFile =
                persistentFactory.createFile(m_workspace.getConnectionTemplateId(),
                        decodedAbsoluteRemotePath,
                        inputStream,
                        contentType,
                        m_localFile.length());
        // successful, no need to re-try
      }
      catch (VcmFailure vcmFailure) {
        // The retry is logged as PENDING. If the retry also fails, its VcmFailure goes to the
        // outer catch and no third attempt is made.
        VfsActionRecorder.log(
                VfsActionType.ADD,
                VfsActionStatus.PENDING,
                this,
                "First trial to add failed");
        // close first inputStream and get a second one
        try {
          inputStream.close();
        }
        catch (IOException ignore) {
            LogUtil.logException(LOCATION, ignore);
        }
        inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
        // do a first re-transmission
        dvFile =
                persistentFactory.createFile(m_workspace.getConnectionTemplateId(),
                        decodedAbsoluteRemotePath,
                        inputStream,
                        contentType,
                        m_localFile.length());
      }
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.SUCCEEDED,
              this,
              null);
      try {
        inputStream.close();
      }
      catch (IOException e) {
        new VfsException("Close input stream for new file failed", e);
      }
      // After an upload, an existing entry for the local path is reset and reused, or a new one is
      // keyed by getObjectID. Either way, its local upload time is set to the file's current
      // modification time.
      SyncDB syncDb = getSyncDB();
      SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
      if (syncEntry != null)
        syncEntry.reset();
      else
        syncEntry = syncDb.createEntry(getLocalPath(), getObjectID());
      syncEntry.setLocalUploadTime(m_localFile.lastModified());
      return dvFile;
    }
    catch (VcmFailure outerFailure) {
      // The stream may still be open from either attempt, or null if opening failed. closeQuietly
      // handles both cases.
      closeQuietly(inputStream);
      // A repository status of 405 is reported as the file already existing. Every other failure
      // code gets the generic message.
      if (outerFailure.getStatusCode() == 405) {
        VfsActionRecorder.log(
                VfsActionType.ADD,
                VfsActionStatus.FAILED,
                this,
                "File already exists in repository");
        throw new VfsException("File already exists on repository", outerFailure);
      }
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.FAILED,
              this,
              outerFailure.getMessage());
      throw new VfsException("Create file resource on repository failed", outerFailure);
    }
    catch (FileNotFoundException notFound) {
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.FAILED,
              this,
              "Local file not found");
      throw new VfsException("Get input stream for new file failed", notFound);
    }
  }

  /**
   * Activity variant of file creation, used when the item is added inside an activity-recorded
   * folder. It follows the same retry and SyncDB handling, but the new resource is registered with
   * the DeltaV activity.
   */
  private ICreatedResource createFileResourceOnRepository(
          final String decodedAbsoluteRemotePath, IActivity dvActivity)
          throws VfsException {
    ICreatedResource dvFile;
    InputStream inputStream = null;
    String contentType = ((VfsFile) this).computeContentType();
    try {
      inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
      try {
        dvFile = dvActivity.addNewFile(decodedAbsoluteRemotePath,
                        inputStream,
                        contentType,
                        m_localFile.length());
        // successful, no need to re-try
      }
      catch (VcmFailure vcmFailure) {
    	// A 405 on the first attempt skips the retry and goes straight to the outer handler as
    	// "already exists", since resending the same content would not change that outcome.
    	if (vcmFailure.getStatusCode() == 405) {
    		throw vcmFailure;
        }
        LogUtil.logException(LOCATION, vcmFailure);
        
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.PENDING, this, "First trial to add failed");
        // close first inputStream and get a second one and do a first re-transmission
        try {
          inputStream.close();
        }
        catch (IOException ignoreException) {
          LogUtil.logException(LOCATION, ignoreException);
        }
        inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
        dvFile = dvActivity.addNewFile(decodedAbsoluteRemotePath,
                        inputStream,
                        contentType,
                        m_localFile.length());
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
      try {
        inputStream.close();
      }
      catch (IOException e) {
        new VfsException("Close input stream for new file failed", e);
      }
      SyncDB syncDb = getSyncDB();
      SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
      if (syncEntry != null)
        syncEntry.reset();
      else {
    	// The SyncDB key comes from the created resource's object id. If reading that id fails, a
    	// fixed placeholder is used so an entry and its upload time are still recorded.
    	try {
      		syncEntry = syncDb.createEntry(getLocalPath(), dvFile.getXCMObjectId());
    	}
    	catch (VcmFailure vcmFailure) {
    		LogUtil.logException(LOCATION, vcmFailure);
    		syncEntry = syncDb.createEntry(getLocalPath(), "UNKNOWN_OBJECT_ID");
    	}
      }
      syncEntry.setLocalUploadTime(m_localFile.lastModified());
      return dvFile;
    }
    catch (VcmFailure outerFailure) {
      closeQuietly(inputStream);
      if (outerFailure.getStatusCode() == 405) {
        VfsActionRecorder.log(VfsActionType.ADD,VfsActionStatus.FAILED,this,"File already exists in repository");
        // The failure's own message is appended directly after the fixed text, with no separator.
        throw new VfsException(new StringBuffer().append("File already exists on repository").append(outerFailure.getMessage()).toString(), outerFailure);
      }
      VfsActionRecorder.log(VfsActionType.ADD,VfsActionStatus.FAILED,this,outerFailure.getMessage());
      throw new VfsException("Create file resource on repository failed", outerFailure);
    }
    catch (FileNotFoundException notFound) {
      VfsActionRecorder.log(VfsActionType.ADD,VfsActionStatus.FAILED,this,"Local file not found");
      throw new VfsException("Get input stream for new file failed", notFound);
    }
  }

  /**
   * Creates a new folder resource on repository.
   *
   * @param decodedAbsoluteRemotePath
   *           The decoded distant path to this folder. This path must be a
   *           decoded one (without any %XX).
   * @param persistentFactory
   *           The factory used for resource creation.
   * @return The corresponding DeltaV collection.
   * @exception VfsException
   *            If the folder could not be created on the repository.
   */
  private ICollection createFolderResourceOnRepository(
          String decodedAbsoluteRemotePath,
          IPersistentResourceFactory persistentFactory)
          throws VfsException {
    // Collections are created in a single attempt with no retry, because there is no stream to
    // replay.
    ICollection dvCollection;
    try {
      dvCollection =
              persistentFactory.createCollection(m_workspace.getConnectionTemplateId(),
                      decodedAbsoluteRemotePath);
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.SUCCEEDED,
              this,
              null);
      return dvCollection;
    }
    catch (VcmFailure vcmFailure) {
      
      // As with files, status 405 is reported as already existing and every other code is reported
      // generically.
      if (vcmFailure.getStatusCode() == 405) {
        VfsActionRecorder.log(
                VfsActionType.ADD,
                VfsActionStatus.FAILED,
                this,
                "Folder already exists in repository");
        throw new VfsException("Folder already exists on repository", vcmFailure);
      }
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.FAILED,
              this,
              vcmFailure.getMessage());
      throw new VfsException("Create folder resource on repository failed", vcmFailure);
    }
  }

  /**
   * Activity variant of folder creation. It adds the collection through the DeltaV activity so the
   * new folder is part of that activity.
   */
  private ICreatedResource createFolderResourceOnRepository(
          String decodedAbsoluteRemotePath,
          IActivity dvActivity)
          throws VfsException {
    ICreatedResource dvCollection;
    try {
      dvCollection =
              dvActivity.addNewCollection(decodedAbsoluteRemotePath);
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.SUCCEEDED,
              this,
              null);
      return dvCollection;
    }
    catch (VcmFailure vcmFailure) {
      if (vcmFailure.getStatusCode() == 405) {
        VfsActionRecorder.log(
                VfsActionType.ADD,
                VfsActionStatus.FAILED,
                this,
                "Folder already exists in repository");
        throw new VfsException("Folder already exists on repository", vcmFailure);
      }
      VfsActionRecorder.log(
              VfsActionType.ADD,
              VfsActionStatus.FAILED,
              this,
              vcmFailure.getMessage());
      throw new VfsException("Create folder resource on repository failed", vcmFailure);
    }
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#checkOutForEdit(com.dranero.dtr.client.lib.vfs.IVfsActivity)
   */
  public void checkOutForEdit(IVfsActivity activity)
          throws VfsException {
    // Defaults to a non-exclusive checkout.
    checkOutForEdit(activity, false);
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#checkOutForEdit(com.dranero.dtr.client.lib.vfs.IVfsActivity, boolean)
   */
  public void checkOutForEdit(IVfsActivity activity, boolean exclusive)
          throws VfsException {
    // These public-entry checks run only here. Internal callers, such as the parent checkout
    // during create, use the three-argument overload directly and bypass them.
    getVfsManager().checkState();
    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());
    try {
      // A modifiability failure is wrapped in a new exception. That wrapper is logged as an EDIT
      // failure and then thrown.
      checkIsModifiable();
    }
    catch (VfsException ex) {
      VfsException e =
              new VfsException(
                      "Checkout is not allowed because workspace is not modifiable",
                      ex);
      VfsActionRecorder.log(
              VfsActionType.EDIT,
              VfsActionStatus.FAILED,
              this,
              e.getMessage());
      throw e;
    }
    // Listeners are notified on this public path.
    checkOutForEdit(activity, exclusive, true);
  }

  void checkOutForEdit(IVfsActivity activity, boolean exclusive, boolean notifyListener)
          throws VfsException {

    // This case throws an unchecked exception before any activity resolution, and it is not logged
    // through VfsActionRecorder.
    if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER)
      throw new UnsupportedOperationException(
          "Checkout folder items which are synced to former version is still not supported");

    // The activity is resolved the same way as in createAndCheckout. A null result means closed,
    // and a different result replaces the argument.
    IVfsActivity properActivity =
            checkAndGetProperActivityForCheckout(activity);
    if (properActivity == null) {
      VfsActionRecorder.log(
              VfsActionType.EDIT,
              VfsActionStatus.FAILED,
              this,
              "Activity is closed");
      throw new VfsException("Checkout not possible: activity is closed.");
    }
    if (properActivity != activity)
      activity = properActivity;

    // An item that exists only on the server has no local copy to edit.
    if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
        VfsActionRecorder.log(
                VfsActionType.EDIT,
                VfsActionStatus.FAILED,
                this,
                "Folder item is remote");
      throw new VfsException("Checkout not possible: Folder item is remote");
    }
    if (getLocationState() == VfsFolderItemLocationState.DELETED) {
        VfsActionRecorder.log(
                VfsActionType.EDIT,
                VfsActionStatus.FAILED,
                this,
                "Folder item is deleted");
      throw new VfsException("Checkout not possible: Folder item is deleted");
    }

    // This is checked after activity resolution, so "already checked out" is judged against the
    // resolved activity, not the argument.
    if (checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
        // already checked out in this activity: no event is fired
        return;
    }

    // Without the version-controlled resource there is nothing on the repository to check out.
    if (m_dvVcr == null) {
        VfsActionRecorder.log(
                VfsActionType.EDIT,
                VfsActionStatus.FAILED,
                this,
                "No DeltaV resource available");
      throw new VfsException("Internal error: no DeltaV resource available");
    }

    // Runs after every local state check and just before the repository checkout, with EDIT as the
    // action type.
    checkDiscardTargetVersionInOpenActivities(VfsActionType.EDIT);
    pureCheckOutForEdit(activity, exclusive, notifyListener);
  }

  /**
   * Tolerates a null stream and logs an IOException instead of throwing it, so closing during
   * failure handling does not replace the original exception.
   */
  private void closeQuietly(InputStream inputStream) {
    if (inputStream == null)
      return;
    try {
      inputStream.close();
    }
    catch (IOException e) {
      LogUtil.logException(LOCATION, e);
    }
  }
  
}
