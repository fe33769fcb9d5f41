package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMultiExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsRepositoryFunctionality;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for folder items whose changes are recorded in an activity. It holds the
 * check-out-for-add-or-edit logic and the choice of which files need uploading.
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {

  /**
   * When set, a local-only folder is created through macroCreateAndCheckout (passing true) instead
   * of createAndCheckout.
   */
  private boolean            m_macroLock  = false;
  private VfsOperation m_operation  = null;

  /**
   * Describes an action to be performed on the local disc.
   */
  static class ActionOnLocalDisc {
    /**
     * Complete removal of the file from the client disc.
     */
    static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT           = new ActionOnLocalDisc("remove file");

    static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION   = new ActionOnLocalDisc("resync checked out file version");

    static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT          = new ActionOnLocalDisc("dont change file content");

    private String                 m_action;

    private ActionOnLocalDisc(String action) {
      m_action = action;
    }
  }

  
  /**
   * Forced variant. Items that exist remotely always go to checkOutForEditForced. A local-only
   * item is created if it is not checked out, and only made writable on disc if it is already
   * checked out for create. Any other state is left unchanged.
   */
  public void checkOutForAddEditForced( IVfsActivity byActivity,int depth
      , boolean exclusive) throws VfsException {

    // Order of checks: manager state, the activity parameter, the activity's workspace, then
    // modifiability. A non-modifiable workspace is logged as a failed EDIT and rethrown, wrapping
    // the cause.
    getVfsManager().checkState();

    checkParameterState(byActivity);
    ((VfsActivity)byActivity).checkWorkspace(getWorkspace());

    try {
      checkIsModifiable();
    } catch (VfsException e) {
      VfsException ex = new VfsException("Checkout is not allowed because workspace is not " + "modifiable", e);
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }

    if (getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY) {
      checkOutForEditForced( byActivity, depth,exclusive);
    }else{
      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        createAndCheckout( byActivity);
      }else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
        getLocalFile().setWritable();
      }
    }

   
  }

  
  /**
   * Non-forced variant. Outdated and server-only items are only logged, and no exception is thrown
   * for them.
   */
  public void checkOutForAddEdit(IVfsActivity byActivity, int depth, boolean exclusive) throws VfsException {

    getVfsManager().checkState();

    checkParameterState(byActivity);
    ((VfsActivity)byActivity).checkWorkspace(getWorkspace());

    try {
      checkIsModifiable();
    } catch (VfsException e) {
      VfsException ex = new VfsException("Checkout is not allowed because workspace is not " + "modifiable", e);
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }

    

   

    if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        if (this instanceof VfsFolder) {
          if (m_macroLock) {
            ((VfsFolder)this).macroCreateAndCheckout(byActivity, depth, true);
          } else {
            ((VfsFolder)this).createAndCheckout(byActivity, depth);
          }
        } else {
          createAndCheckout(byActivity);
        }
      }
   
      // This is not an else branch. The state is read again here, so the info log also fires right
      // after a creation above if that creation leaves the item checked out for create.
      if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Folder item is already "
            + "checked out for create");
      }
    } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Operation not possible on " + "the folder item because "
          + "it is outdated");
    } else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Operation not possible on " + "the folder item as it is "
          + "remote ");
    } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST
        || getLocationState() == VfsFolderItemLocationState.MOUNTED) {

      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {

        // A non-null asFolder() selects the folder overload, which also takes the depth.
        if (asFolder() != null) {
          ((IVfsFolder)this).checkOutForEdit(byActivity, depth, exclusive);
        } else {
          checkOutForEdit(byActivity, exclusive);
        }

        // The single-argument checkOutForEdit runs after the branch above, whichever overload that
        // branch chose.
        checkOutForEdit(byActivity);

      } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Folder item is already "
            + "checked out for delete");
      } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Folder item is already "
            + "checked out for edit");
      }
    }
  }

  /**
   * Determines which of the passed folder items have to be uploaded to the server.
   * 
   * @param folderItems
   *          the folder items to check.
   * @param folderItemsToUpload
   *          list to which the files that have to be uploaded are added.
   * @return true if the check succeeded for all folder items.
   * @throws VfsException
   *           if the folder items to be uploaded could not be determined.
   */
  static boolean getFolderItemsToUpload(IVfsActivityRecordedFolderItem[] folderItems, List folderItemsToUpload) throws VfsException {
    boolean success = true;

    // Null or empty input adds nothing and counts as success.
    if (folderItems == null || folderItems.length == 0) {
      return success;
    } else {
      // Only the first item's repository is asked; its answer decides the path taken for every
      // item.
      if (folderItems[0].getWorkspace().getRepository().isFunctionalitySupported(VfsRepositoryFunctionality.MULTI_EXPAND)) {
        IXcmReportFactory reportFactory = XCMFactoryManager.getXCMInstance().getReportFactory();
        IMultiExpandPropertyReport multiExpandPropertyReport = reportFactory.createMultiExpandPropertyReport();
        IExpandPropertyReport expandPropertyReportNewResource = reportFactory.createExpandPropertyReport();
        // One report asks for these properties on each resource. Through the depth-infinity member
        // set expansion, it also asks for them on every member, together with the member's
        // operation type.
        expandPropertyReportNewResource.add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName()).add(
            "DAV:resourcetype").add("DAV:getcontentlength").add(
            VfsXcmProperty.PATH.getCompletePropertyName()).add(VfsXcmProperty.DELETED.getCompletePropertyName()).add(
            VfsXcmProperty.CONTENT_MD5.getCompletePropertyName()).add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName()).add(
            VfsXcmProperty.IS_FUSION.getCompletePropertyName()).expand(XCM.DEPTH_INFINITY_MEMBER_SET.qualifiedName).add(XCM.OPERATION_TYPE.qualifiedName)
            .add(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName()).add(VfsXcmProperty.PATH.getCompletePropertyName()).add(
                "DAV:resourcetype").add("DAV:getcontentlength").add(
                VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName()).add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName());

        List resources = new ArrayList();

        // Resources are collected in the same order as folderItems.
        for (int i = 0; i < folderItems.length; i++) {
          resources.add(((VfsActivityRecordedFolderItem)folderItems[i]).getNewestDeltaVResource());
        }

        multiExpandPropertyReport.add(expandPropertyReportNewResource, (IResource[])resources.toArray(new IResource[resources
            .size()]));

        // A failure of the single batch report aborts the whole call. Per-item failures below are
        // instead logged, set success to false, and let the loop go on.
        try {
          multiExpandPropertyReport.execute();
        } catch (VcmFailure ex) {
          throw new VfsException("Could not determine folder items to be uploaded.", ex);
        }

        for (int i = 0; i < folderItems.length; i++) {
          try {
            addResourcesToUpload(((VfsActivityRecordedFolderItem)folderItems[i]).getNewestDeltaVResource(), true, folderItemsToUpload,
                folderItems[i]);
          } catch (VfsException ex) {

            // The log label is "File" when the item has a file view, otherwise "Fusion".
            VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, folderItems[i], (folderItems[i].asFile() != null ? "File"
                : "Fusion")
                + " could not be uploaded. " + ex.getMessage());
            success = false;
          } catch (VcmFailure ex) {

            VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, folderItems[i], (folderItems[i].asFile() != null ? "File"
                : "Fusion")
                + " could not be uploaded. " + ex.getMessage());
            success = false;
          }
        }

        return success;

      } else {
        // Without multi-expand, each file is asked separately whether an upload is required. Items
        // without a file view are skipped, and no delete check is made on this path.
        for (int i = 0; i < folderItems.length; i++) {

          VfsFile file = (VfsFile)folderItems[i].asFile();

          if (file != null) {
            boolean uploadReq = false;

            try {
              uploadReq = file.isUploadRequired();

            } catch (VfsException ex) {
              VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, file, "File "
                  + "could not be uploaded. " + ex.getMessage());
              success = false;
              // A file whose check failed is not added; the next item is processed.
              continue;
            } catch (VcmFailure ex) {
              VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, file, "File "
                  + "could not be uploaded. " + ex.getMessage());
              success = false;
              continue;
            }

            if (uploadReq) {
              folderItemsToUpload.add(file);
            }
          }
        }
      }
    }

    return success;
  }

  /**
   * Adds the file of the folder item to the list if its local content differs from the content of the resource.
   * 
   * @param resource
   *          the server resource of the folder item.
   * @param checkForDeleteion
   *          if it shall be checked whether the resource is checked out for delete; such items are skipped.
   * @param items
   *          list to which the file is added.
   * @param folderItem
   *          the folder item which has the resource.
   * @throws VfsException
   *           if something unexpected happens.
   * @throws VcmFailure
   *           if something unexpected happens.
   */
  static void addResourcesToUpload(IResource resource, boolean checkForDeleteion, List items,
      IVfsActivityRecordedFolderItem folderItem) throws VfsException, VcmFailure {

    // The delete check applies only to checked-out resources. An item marked for deletion is
    // logged as skipped and not added.
    if (checkForDeleteion && resource.isCheckedOutResource()) {
      try {
        if (resource != null && ((ICheckedOutResource)resource).getAsWorkingResource().markedForDeletion()) {
          VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.SKIPPED, folderItem, "Folder item cannot be "
              + "uploaded, it is checked out for delete");
          return;
        }
      } catch (VcmFailure ex) {
        throw new VfsException("Could not find out if folder item was checked out for delete", ex);
      }
    }

    // Only files can be added. For any other item nothing happens after the delete check.
    if (folderItem.asFile() != null) {
      IVfsFile file = folderItem.asFile();

      boolean fileWasNotChanged = ((VfsFile)file).pureEqualsLocalAndRemoteContent(resource);

      // An unchanged file is skipped, and the log reports its local last-modified time.
      if (fileWasNotChanged) {
        VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.SKIPPED, (VfsFile)file, "File was not changed "
            + "since last upload/download ( last change: " + new Date(file.getLocalFile().lastModified()) + " )");
      } else {
        items.add(file);
      }
    }
  }

  
  /**
   * Creates this item directly under the workspace. Only folders are accepted: a folder gets a
   * create-collection command, while a file is logged as a failed ADD and rejected with an
   * exception.
   */
  private void macroCreateAndCheckoutUnderWorkspace(IVfsWorkspace workspace, IVfsActivity byActivity) throws VfsException {

    // The remote path is the workspace's absolute remote path followed directly by this item's
    // name.
    String decodedAbsoluteRemotePath = workspace.getAbsoluteRemotePath() + getName();

    if (asFile() == null) {

      // A trailing remote separator is ensured so that the path denotes a collection.
      decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(decodedAbsoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);

      ((VFSOperationsManager)VFSOperationsManager.getInstance()).createCreateCollectionCommandUnderWS(this,
          byActivity, decodedAbsoluteRemotePath, m_operation);
    }

    if (asFile() != null) {
      VfsException ex = new VfsException("Create of a file is not allowed directly unders a worksapce");
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }
  }

}
