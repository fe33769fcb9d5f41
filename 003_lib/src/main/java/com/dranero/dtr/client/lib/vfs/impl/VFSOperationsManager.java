package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandVariable;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateFusionCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IUncheckoutCommand;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.macro.IOperationsManager;
import com.dranero.dtr.client.lib.macro.impl.CommandType;
import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.macro.impl.OperationsGroup;
import com.dranero.dtr.client.lib.macro.impl.OperationsManager;
import com.dranero.dtr.client.lib.macro.impl.TransactionGroup;
import com.dranero.dtr.client.lib.macro.operations.Operation;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsOperationsManager;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;

import java.io.InputStream;

/**
 * Class which will be responsible for creating the command for a operation.
 */
public class VFSOperationsManager extends OperationsManager implements IVfsOperationsManager {
  /**
   * Single shared instance of this manager. It is created on the first getInstance call and then
   * reused for the rest of the run.
   */
  private static VFSOperationsManager m_vfsoperationsManager = null;
  private static final Location LOCATION = Location.getLocation(VFSOperationsManager.class);

  /**
   * This is the constructor, which is private only, since the class has to be initialized
   * once and only once.
   */
  private VFSOperationsManager() {
  }

  /**
   * Static method for getting the instance of the operations manager.
   */
  public static IOperationsManager getInstance() {
    // The instance is created lazily on the first call. Every later call returns that same object,
    // because the constructor is private and is only called here.
    if (m_vfsoperationsManager == null) {
      m_vfsoperationsManager = new VFSOperationsManager();
    }

    return m_vfsoperationsManager;
  }

  /**
   * Creates the object for group of macros.
   * @param repository for the current operation.
   * @return IOperationsGroup new instance of VFSOperationsGroup, or null if macros are not supported.
   * @throws VfsException
   */
  public IOperationsGroup createOperationsGroup(IVfsRepository repository,
                                                IVfsBasicProgressMonitor progressMonitor) throws VfsException {
    // Any VfsException thrown in this block is rewrapped with the "cannot find if MACRO is
    // supported" message. This includes one thrown while building the VFSOperationsGroup, not only
    // one from the support check.
    try {
      boolean isMacroSupported = isMacroSupportedByRepository(repository);

      if (!isMacroSupported) {
        String currentMessage = "MACRO not supported by the repository : " + repository.getUrl();
        String newMessage = currentMessage;
        Object parent = null;
        String shortName = "";
        String action = "MACRO CREATION";

      }
      // A null return means the repository does not support macros, so callers must check for null
      // before using the group.
      return isMacroSupported ? new VFSOperationsGroup(repository, progressMonitor) : null;
    } catch (VfsException e) { //for any error while finding whether the macro is supported or not.
      throw new VfsException("Cannot find if MACRO is supported by the server: " + e.getMessage(), e);
    }
  }

  /**
   * Creates an checkout command for the resource found at the absolute path for a group of
   * operations. First of all it tries to find if the same command exist for the same resource
   * and is being called by the same activity. In this case the operation is omitted since
   * it was performed in the same group of operations.
   * @param folderItem - for whom the checkout command is being created
   * @param checkoutTarget - resource on which the lock is being created
   * @param vfsActivity - activity for which the resource is being checked out
   * @param checkoutFlags
   * @param operation for which the checkout command is being created.
   */
  public void createEditCommandForOperation(IVfsActivityRecordedFolderItem folderItem,
                                            IResource checkoutTarget,
                                            IVfsActivity vfsActivity,
                                            int checkoutFlags,
                                            Operation operation) {
    //checking whether the same command has already been created for the resource.
    if (sameCommandForResourceExists(checkoutTarget.getDecodedPath(), operation, vfsActivity) instanceof ICheckoutCommand)
      return; /* edits don't have to be performed on resources for which edits were already performed */
    // For files, a checkout already queued on the same path by any activity in this group is
    // enough to skip this one. For folders, only the activity-scoped check above applies.
    if (folderItem.asFile() != null && 
        sameCommandForResourceExists(checkoutTarget.getDecodedPath(), operation) instanceof ICheckoutCommand)
      return; /* edits don't have to be performed on resources for which edits were already performed */

    //create the command object
    IActivity activity = ((VfsActivity) vfsActivity).getDeltaVActivity();
    // The DeltaV activity is passed as a one-element array, so the checkout is bound to exactly
    // this activity.
    ICheckoutCommand editCommand = CommandFactory.createCheckoutCommand(checkoutTarget, new IActivity[]{activity}, checkoutFlags);
    // The handler is created with EDIT_OPERATION, and the activity is marked for update after the
    // command is queued.
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.EDIT_OPERATION, vfsActivity);

    //add the command into the transaction group and flag up the activity to be updated later
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(editCommand, commandHandler, operation, checkoutTarget.getDecodedPath());
    ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToUpdateSet(vfsActivity);
  }

  /**
   * Creates an uncheckout command for the given resource for a group of
   * operations.
   * @param folderItem for whom the uncheckout command is being created
   * @param uncheckoutTarget resource to be unchecked out
   * @param vfsActivity
   * @param operation for which the unchekout command is being created.
   */
  public void createRevertCommandForOperation(IVfsActivityRecordedFolderItem folderItem,
                                              IResource uncheckoutTarget,
                                              IVfsActivity vfsActivity,
                                              Operation operation) {
    // If the resource already has an uncheckout command then don't add another one
    if (sameCommandForResourceExists(uncheckoutTarget.getDecodedPath(), operation) instanceof IUncheckoutCommand)
      return; /* The file is already processed */

    ICommand uncheckoutCommand = CommandFactory.createUncheckoutCommand(uncheckoutTarget);
    postProcessingCreateRevertOperation(uncheckoutTarget, vfsActivity, operation, folderItem, uncheckoutCommand);
  }

  /**
   * Creates a revert command for the whole activity.
   * @param vfsActivity to be reverted
   * @param operation for which the revert command is being created.
   */
  public void createRevertCommandForOperation(IVfsActivity vfsActivity, Operation operation) {
    // For a whole-activity revert, the DeltaV activity itself is the target. Duplicate detection
    // is therefore keyed on the activity's path, not on a file path.
    IResource uncheckoutTarget = ((VfsActivity) vfsActivity).getDeltaVActivity();
    // There is no single folder item for an activity revert, so the handler receives null here.
    IVfsActivityRecordedFolderItem folderItem = null;

    if (sameCommandForResourceExists(uncheckoutTarget.getDecodedPath(), operation) instanceof IUncheckoutCommand)
      return; /* The activity is already processed */

    // This uses the activity revert command rather than the per-resource uncheckout used for
    // single items. Both then share the same post-processing.
    ICommand uncheckoutCommand = CommandFactory.createRevertCommand(uncheckoutTarget);
    postProcessingCreateRevertOperation(uncheckoutTarget, vfsActivity, operation, folderItem, uncheckoutCommand);
  }

  /**
   * Part of the function which is the same for creation of the uncheckout command for different
   * cases.
   * @param uncheckoutTarget
   * @param vfsActivity
   * @param operation
   * @param folderItem
   * @param uncheckoutCommand
   */
  private void postProcessingCreateRevertOperation(IResource uncheckoutTarget,
                                                   IVfsActivity vfsActivity,
                                                   Operation operation,
                                                   IVfsActivityRecordedFolderItem folderItem,
                                                   ICommand uncheckoutCommand) {
    // Only a REVERT_ACTIVITY_OPERATION produces REVERT_ACTIVITY. Every other operation type that
    // reaches here is treated as a plain REVERT_OPERATION.
    CommandType cmdType = OperationType.REVERT_ACTIVITY_OPERATION == operation.getOperationType() ?
        CommandType.REVERT_ACTIVITY : CommandType.REVERT_OPERATION;
    // Only whole-activity reverts register the activity in the revert update set. Per-resource
    // reverts leave that set unchanged.
    if (cmdType == CommandType.REVERT_ACTIVITY)
      ((VFSTransactionGroup) operation.getTransactionGroup()).addRevertActivityToUpdateSet(vfsActivity);

    //create the operations command handler
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, cmdType, vfsActivity);

    //add this command to the operations transaction group
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(uncheckoutCommand, commandHandler, operation, uncheckoutTarget.getDecodedPath());
  }

  /**
   * Create the Set content operation with out the contents for the fusion file. This can be applied
   * to activity edit or add file to fusion, this takes care of the common parts to be done for
   * fusion files.
   * @param folderItem - File or folder being
   * @param activity - for which the operation is being done
   * @param fusionURI - uri on the backend of the file for which the operation is being created
   * @param fusionRelativePath
   * @param inputStream
   * @param contentType
   * @param length
   * @param operation for which the operation is being created
   * @param fusionWorkingResource - to get hold of the working resource in case when it is uder checkout
   */
  public void createSetContentWithOutContentForFusionFile(IVfsActivityRecordedFolderItem folderItem,
                                                          IVfsActivity activity,
                                                          String fusionURI,
                                                          String fusionRelativePath,
                                                          InputStream inputStream,
                                                          String contentType,
                                                          long length,
                                                          Operation operation,
                                                          IResource fusionWorkingResource) {
    // Assure that the URI is correct.
    fusionURI = PathUtilities.preventTrailingSeparator(fusionURI, PathUtilities.REMOTE_FILESERVICE);
    // fusionRelativePath must be non-empty, because charAt(0) throws on an empty string. One
    // leading separator is dropped so the join below gives a single slash. For example, with '/'
    // as the separator, a URI of /r/fus and a relative path of /a/b give /r/fus/a/b.
    fusionRelativePath = (fusionRelativePath.charAt(0) == PathUtilities.REMOTE_FILESERVICE.getSeparatorChar()) ?
                          fusionRelativePath.substring(1) : fusionRelativePath;

    // Get the URI of the file which needs a set content
    String fusionFileURI = fusionURI + "/" + fusionRelativePath;

    // Check if there already exists a command with set content on the same resource
    if (sameCommandForResourceExists(fusionFileURI, operation) instanceof ISetContentCommand)
      return; /* set content already exists for this resource */

    // Initialize the command and the command handler.
    ISetContentCommand setContentCommand = null;
    OperationsGroup.ICommandHandler commandHandler = null;
    CommandType commandType = null;
    // Upload operations map to UPLOAD_RESOURCE, and both add variants map to ADD_OPERATION. For
    // any other operation type, commandType stays null and is passed to the handler as null.
    OperationType operationType = operation.getOperationType();

    // Get the command type for this operation
    if (operationType.equals(OperationType.UPLOAD_ACTIVITY_OPERATION) ||
        operationType.equals(OperationType.UPLOAD_OPERATION)) {
      commandType = CommandType.UPLOAD_RESOURCE;
    } else if (operationType.equals(OperationType.ADD_OPERATION)) {
      commandType = CommandType.ADD_OPERATION;
    } else if (operationType.equals(OperationType.ADD_EDIT_OPERATION)) {
      commandType = CommandType.ADD_OPERATION;
    }

    // When the fusion root's working resource is already known, the target is built from its real
    // path. A trailing separator is ensured first, so a working resource path of /wr/1 and a
    // relative path of a/b give /wr/1/a/b.
    if (fusionWorkingResource != null) {
      // Take the working resource URI and create the set content on it
      String fusionWRPath = fusionWorkingResource.getDecodedPath();
      // The command carries no stream and a length of 0, which matches the "without content"
      // contract of this method. The stream and length parameters are not passed on here.
      setContentCommand = CommandFactory.createSetContentCommand(fusionFileURI, PathUtilities.assureTrailingSeparator(fusionWRPath, PathUtilities.REMOTE_FILESERVICE) + fusionRelativePath, null, contentType, 0);
      commandHandler = new VfsSetContentCommandHandler(folderItem, null, (VfsOperation) operation, commandType, activity);
    } else {
      // check for a command on the fusion directory URI in the transaction group.
      ICommand command = ((TransactionGroup) operation.getTransactionGroup()).getCommandForPath(fusionURI);

      // Without a working resource and without a queued command on the fusion URI, there is no
      // target to write to. The method logs and returns, so nothing is queued and the item is not
      // registered for upload either.
      if (command == null) {
        // In this case, there is no checkout command or collection command to which it needs to be performed
        LogUtil.logException(LOCATION, new VfsException("No working resource or new resource for the file for which set content is to be done"));
        return;
      }

      // The fusion root is being checked out in this same group, so its working resource path is
      // not yet a concrete path. The target therefore refers to it through the checkout's working
      // resource variable placeholder.
      if (command instanceof ICheckoutCommand) {
        // Take the working resource variable of the checkout and append the fusion path to it.
        ICommandVariable variable = ((ICheckoutCommand) command).getWorkingResourceVariable();
        setContentCommand = CommandFactory.createSetContentCommand(fusionFileURI, variable.getPlaceholder() + "/" + fusionRelativePath, null, contentType, 0);
        commandHandler = new VfsSetContentCommandHandler(folderItem, null, (VfsOperation) operation, commandType, activity);
      } else if (command instanceof ICreateFusionCommand) {
        // Take the path of the fusion being created and append the fusion path to it.
        String parentDecodedPath = ((ICreateFusionCommand) command).getDecodedFusionPath();
        // The fusion root is being created in this same group, so the new file is placed under the
        // fusion path that command will create.
        setContentCommand = CommandFactory.createSetContentCommand(fusionFileURI, parentDecodedPath + "/" + fusionRelativePath, null, contentType, 0);
        commandHandler = new VfsSetContentCommandHandler(folderItem, null, (VfsOperation) operation, commandType, activity);
      }
    }

    // Only add operations mark the activity for update. Upload operations queue the command and
    // register the item for upload without touching the activity set.
    if (commandType == CommandType.ADD_OPERATION)
      ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToUpdateSet(activity);
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(setContentCommand, commandHandler, operation, fusionFileURI);
    ((VFSTransactionGroup) operation.getTransactionGroup()).addFolderItemsToBeUploaded(folderItem);
  }


  /**
   * Create the create collections command for creation of fusion directories.
   * @param folderItem - File or folder being
   * @param activity - for which the operation is being done
   * @param fusionURI - uri on the backend of the fusion for which the operation is being created
   * @param fusionRelativePath
   * @param operation for which the operation is being created
   * @param fusionWorkingResource - to get hold of the working resource in case when it is uder checkout
   */
  public void createFusionFolder(IVfsActivityRecordedFolderItem folderItem,
                                 IVfsActivity activity,
                                 String fusionURI,
                                 String fusionRelativePath,
                                 Operation operation,
                                 IResource fusionWorkingResource) {
    // Assure that the URI is correct.
    fusionURI = PathUtilities.preventTrailingSeparator(fusionURI, PathUtilities.REMOTE_FILESERVICE);
    // The same non-empty precondition and single-separator trimming apply as for fusion files
    // above. The folder URI is built the same way, fusion URI plus "/" plus the trimmed relative
    // path.
    fusionRelativePath = (fusionRelativePath.charAt(0) == PathUtilities.REMOTE_FILESERVICE.getSeparatorChar()) ?
                          fusionRelativePath.substring(1) : fusionRelativePath;

    // Get the URI of the folder to be created
    String fusionFolderURI = fusionURI + "/" + fusionRelativePath;

    // Check if there already exists a create collection command on the same resource
    if (sameCommandForResourceExists(fusionFolderURI, operation) instanceof ICreateCollectionCommand)
      return; /* the folder is already being created */

    // Initialize the command.
    ICreateCollectionCommand createcollectionCommand = null;

    // A known working resource of the fusion root gives a concrete parent path. Otherwise the
    // parent is taken from a checkout or fusion creation queued for the fusion URI in this group.
    if (fusionWorkingResource != null) {
      // Take the working resource URI and create the collection under it
      String fusionWRPath = fusionWorkingResource.getDecodedPath();
      createcollectionCommand = CommandFactory.createCreateCollectionCommand(PathUtilities.assureTrailingSeparator(fusionWRPath, PathUtilities.REMOTE_FILESERVICE) + fusionRelativePath);
    } else {
      // check for a command on the fusion directory URI in the transaction group.
      ICommand command = ((TransactionGroup) operation.getTransactionGroup()).getCommandForPath(fusionURI);

      if (command instanceof ICheckoutCommand) {
        // Take the working resource variable of the checkout and append the fusion path to it.
        ICommandVariable variable = ((ICheckoutCommand) command).getWorkingResourceVariable();
        createcollectionCommand = CommandFactory.createCreateCollectionCommand(variable.getPlaceholder() + "/" + fusionRelativePath);
      } else if (command instanceof ICreateFusionCommand) {
        // Take the path of the fusion being created and append the fusion path to it.
        String parentDecodedPath = ((ICreateFusionCommand) command).getDecodedFusionPath();
        createcollectionCommand = CommandFactory.createCreateCollectionCommand(parentDecodedPath + "/" + fusionRelativePath);
      } else {
        // In this case, there is no checkout command or fusion creation under which the folder can be created
        LogUtil.logException(LOCATION, new VfsException("No working resource or command on the fusion for the folder to be created"));
        return;
      }
    }

    // Fusion folders are handled as additions. The ADD_OPERATION handler is used whichever way the
    // target path was found.
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.ADD_OPERATION, activity);
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(createcollectionCommand, commandHandler, operation, fusionFolderURI);
  }

  /**
   * Registers the folder item to be uploaded in the transaction group of the operation.
   * @param folderItem to be uploaded.
   * @param operation in which it is being done.
   */
  public void addFolderItemsToBeUploaded(IVfsActivityRecordedFolderItem folderItem, Operation operation) {
    ((VFSTransactionGroup) operation.getTransactionGroup()).addFolderItemsToBeUploaded(folderItem);
  }

  /**
   * Creates the set content command with out the contents, before creating it finds out whether there is
   * an existing command for the parent of the resource and builds the target path from it.
   * @param folderItem being processed and for which the command is created.
   * @param activity - being performed for which the command is created.
   * @param fileURI - of the resource for which the command is being created.
   * @param contentType - of the resource being created.
   * @param operation for which the operation is being done.
   * @param parentWR - working resource of parent folder
   */
  public void createSetContentCommandWithoutContents(IVfsActivityRecordedFolderItem folderItem,
                                                     IVfsActivity activity,
                                                     String fileURI,
                                                     String contentType,
                                                     Operation operation,
                                                     IResource parentWR) {
    // Set content commands are only created for add operations on items which are not checked out yet.
    if (operation.getOperationType() == OperationType.ADD_OPERATION || operation.getOperationType() == OperationType.ADD_EDIT_OPERATION) {
      // Items that are already checked out return here, before the upload registration at the end
      // of the method. They therefore get neither a command nor an upload entry. Operations other
      // than add skip this whole block but are still registered for upload.
      if (folderItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT)
        return;

      // skip if a set content command already exists for the resource
      if (sameCommandForResourceExists(fileURI, operation) instanceof ISetContentCommand)
        return; /* set content command already exists */

      // remove the trailing separator from the file URI if present
      fileURI = PathUtilities.preventTrailingSeparator(fileURI, PathUtilities.REMOTE_FILESERVICE);

      // get the resource name from the uri. Once the trailing separator is removed there is no need to consider the special case of ending of URI with separator.
      String resourceName = fileURI.substring(fileURI.lastIndexOf("/") + 1);

      // resourceName above is the text after the last '/'. For example, /ws/dir/file.txt gives
      // file.txt, and a URI with no '/' is kept whole because lastIndexOf returns -1.
      ISetContentCommand setContentCommand = null;
      OperationsGroup.ICommandHandler commandHandler = null;

      // A known parent working resource is preferred. The file is then addressed directly under
      // its decoded path, with a trailing separator ensured before the name.
      if (parentWR != null) {
        String parentWRPath = parentWR.getDecodedPath();
        setContentCommand = CommandFactory.createSetContentCommand(fileURI, PathUtilities.assureTrailingSeparator(parentWRPath, PathUtilities.REMOTE_FILESERVICE) + resourceName, null, contentType, 0);
        commandHandler = new VfsSetContentCommandHandler(folderItem, null, (VfsOperation) operation, CommandType.ADD_OPERATION, activity);
        ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToUpdateSet(activity);
      } else {
        // check for a command on the parent in the transaction group created by the same activity.
        ICommand command = getCommandForParent(fileURI, operation, activity);

        // With no parent command from this activity, the file's own working resource is tried
        // first and then its newest resource. This path uses UPLOAD_RESOURCE and does not mark the
        // activity for update.
        if (command == null) {
          IResource deltaVResource = null;
          deltaVResource = ((VfsActivityRecordedFolderItem) folderItem).getDvWorkingResource();
          if (deltaVResource == null)
            deltaVResource = ((VfsActivityRecordedFolderItem) folderItem).getNewestDeltaVResource();
          String resourceURI = null;
          if (deltaVResource != null) {
            resourceURI = deltaVResource.getDecodedPath();
          } else {
            // In this case, there is no checkout command or collection command to which it needs to be performed
            // and no resource from where we can take the path for setting content.
            LogUtil.logException(LOCATION, new VfsException("No working resource or new resource for the file for which set content is to be done"));
            return;
          }
          setContentCommand = CommandFactory.createSetContentCommand(fileURI, resourceURI, null, contentType, 0);
          commandHandler = new VfsSetContentCommandHandler(folderItem, null, (VfsOperation) operation, CommandType.UPLOAD_RESOURCE, activity);
        } else if (command instanceof ICheckoutCommand) {
          ICommandVariable variable = ((ICheckoutCommand) command).getWorkingResourceVariable();
          setContentCommand = CommandFactory.createSetContentCommand(fileURI, variable.getPlaceholder() + "/" + resourceName, null, contentType, 0);
          commandHandler = new VfsSetContentCommandHandler(folderItem, null, (VfsOperation) operation, CommandType.ADD_OPERATION, activity);
          ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToUpdateSet(activity);
        } else if (command instanceof ICreateCollectionCommand) {
          // A parent collection being created in this group gives the concrete path under which
          // the new file is placed.
          String parentDecodedPath = ((ICreateCollectionCommand) command).getDecodedCollectionPath();
          setContentCommand = CommandFactory.createSetContentCommand(fileURI, parentDecodedPath + "/" + resourceName, null, contentType, 0);
          commandHandler = new VfsSetContentCommandHandler(folderItem, null, (VfsOperation) operation, CommandType.ADD_OPERATION, activity);
          ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToUpdateSet(activity);
        }
      }
      ((TransactionGroup) operation.getTransactionGroup()).addCommand(setContentCommand, commandHandler, operation, fileURI);
    }
    ((VFSTransactionGroup) operation.getTransactionGroup()).addFolderItemsToBeUploaded(folderItem);
  }

  /**
   * Creates the set content command with the contents on the working resource or the newest
   * resource of the folder item.
   * @param folderItem being processed and for which the command is created.
   * @param inputStream - the content to be set.
   * @param contentType - of the resource.
   * @param length - of the content.
   * @param operation for which the operation is being done.
   */
  public void pureSetContentCommand(IVfsActivityRecordedFolderItem folderItem,
                                    InputStream inputStream,
                                    String contentType,
                                    long length,
                                    VfsOperation operation) {
    // The working resource is preferred over the newest resource, so content goes to the
    // checked-out copy whenever one exists.
    IResource deltaVResource = null;
    deltaVResource = ((VfsActivityRecordedFolderItem) folderItem).getDvWorkingResource();

    if (deltaVResource == null)
      deltaVResource = ((VfsActivityRecordedFolderItem) folderItem).getNewestDeltaVResource();

    String resourceURI = null;

    if (deltaVResource != null) {
      resourceURI = deltaVResource.getDecodedPath();
    } else {
      // In this case, there is no resource from where we can take the path for setting content.
      LogUtil.logException(LOCATION, new VfsException("No working resource or new resource for the file for which set content is to be done"));
    }

    // Unlike the "without contents" variants, this command carries the actual stream and length.
    // It is keyed on the item's absolute remote path rather than on a computed URI.
    ISetContentCommand setContentCommand = CommandFactory.createSetContentCommand(folderItem.getAbsoluteRemotePath(), resourceURI, inputStream, contentType, length);
    // This handler is built without an activity argument and receives the same stream that the
    // command uses.
    OperationsGroup.ICommandHandler commandHandler = new VfsSetContentCommandHandler(folderItem, inputStream, operation, CommandType.UPLOAD_RESOURCE);
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(setContentCommand, commandHandler, operation, folderItem.getAbsoluteRemotePath());
  }

  /**
   * Creates an uncheckout command for the resource found at the absolute path for a group of
   * operations.
   * @param folderItem for whom the uncheckout command is being created
   * @param activity
   * @param filePath of the resource to be deleted
   * @param operation for which the unchekout command is being created.
   * @param parentWR - working resource of parent folder
   */
  public void createDeleteCommandForOperation(IVfsActivityRecordedFolderItem folderItem,
                                              IVfsActivity activity,
                                              String filePath,
                                              Operation operation,
                                              IResource parentWR) {
    // skip if an uncheckout command already exists for the resource
    if (sameCommandForResourceExists(filePath, operation) instanceof IUncheckoutCommand)
      return; /* the uncheckout command is not needed since one already exists */

    // The trailing separator is stripped before the name is taken. For example, /ws/dir/old.txt/
    // becomes /ws/dir/old.txt, which gives the name old.txt. This stripped path is also the key
    // under which the command is queued.
    String resourceURIPath = PathUtilities.preventTrailingSeparator(filePath, PathUtilities.REMOTE_FILESERVICE);

    // get the resource name from the uri. Once the trailing separator is removed there is no need to consider the special case of ending of URI with separator.
    String resourceName = resourceURIPath.substring(resourceURIPath.lastIndexOf("/") + 1);

    // set up the uncheckout command
    IUncheckoutCommand uncheckOutCommand = null;

    // first try to take parent resource and the command for the delete operations
    if (parentWR != null) {
      String parentWRPath = parentWR.getDecodedPath();
      // The delete is expressed as an uncheckout of the child path under the parent's working
      // resource.
      uncheckOutCommand = CommandFactory.createUncheckoutCommand(PathUtilities.assureTrailingSeparator(parentWRPath, PathUtilities.REMOTE_FILESERVICE) + resourceName);
    } else {
      // If there is no parent resource
      ICommand command = getCommandForParent(resourceURIPath, operation, activity);

      // Only a parent checkout queued by this same activity yields a target here, addressed
      // through its working resource variable placeholder.
      if (command instanceof ICheckoutCommand) {
        ICommandVariable variable = ((ICheckoutCommand) command).getWorkingResourceVariable();
        uncheckOutCommand = CommandFactory.createUncheckoutCommand(variable.getPlaceholder() + "/" + resourceName);
      } else {
        // If there is no command or the command is not checkout then the error is logged and nothing is queued
        LogUtil.logException(LOCATION, new VfsException("No working resource or checkout command on the parent for the resource to be deleted"));
        return;
      }
    }

    // create the operations command handler
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.DELETE_OPERATION, activity);

    // add this command to the operations transaction group
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(uncheckOutCommand, commandHandler, operation, resourceURIPath);
  }

  /**
   * Creates an delete command for the resource of a fusion folder found at the absolute path for
   * the non-accounce operation.
   * @param folderItem for whom the fusion delete command is being created
   * @param activity
   * @param fusionURI - uri on the backend of the file for which the operation is being created
   * @param fusionRelativePath
   * @param operation for which the unchekout command is being created.
   * @param fusionWorkingResource - parent working resource
   */
  public void createDeleteFusionMemberCommandForOperation(IVfsActivityRecordedFolderItem folderItem,
                                                          IVfsActivity activity,
                                                          String fusionURI,
                                                          String fusionRelativePath,
                                                          Operation operation,
                                                          IResource fusionWorkingResource) {
    // Assure that the URI is correct.
    fusionURI = PathUtilities.preventTrailingSeparator(fusionURI, PathUtilities.REMOTE_FILESERVICE);
    // The fusion relative path must be non-empty and loses one leading separator, just as in the
    // other fusion methods.
    fusionRelativePath = (fusionRelativePath.charAt(0) == PathUtilities.REMOTE_FILESERVICE.getSeparatorChar()) ?
                          fusionRelativePath.substring(1) : fusionRelativePath;

    // Get the URI of the fusion member to be deleted
    String fusionFolderURI = fusionURI + "/" + fusionRelativePath;

    // Check if there already exists an uncheckout command on the same resource
    if (sameCommandForResourceExists(fusionFolderURI, operation) instanceof IUncheckoutCommand)
      return; /* delete member of fusion resource. */

    // The member URI is queued under its form without a trailing separator, so later lookups by
    // that form find it.
    String filePath = fusionFolderURI;
    String resourceURIPath = PathUtilities.preventTrailingSeparator(filePath, PathUtilities.REMOTE_FILESERVICE);

    // set up the uncheckout command
    IUncheckoutCommand uncheckOutCommand = null;

    // first try to take parent resource and the command for the delete operations
    if (fusionWorkingResource != null) {
      String fusionWRPath = fusionWorkingResource.getDecodedPath();
      // A known working resource of the fusion root gives a concrete path. The relative path is
      // appended after a trailing separator has been ensured.
      uncheckOutCommand = CommandFactory.createUncheckoutCommand(PathUtilities.assureTrailingSeparator(fusionWRPath, PathUtilities.REMOTE_FILESERVICE) + fusionRelativePath);
    } else {
      // If there is no parent resource
      ICommand command = getCommandForResource(fusionURI, operation, activity);

      // The lookup above is on the fusion URI itself, not on its parent. It counts only commands
      // queued for this activity, so the member path hangs off the checkout of the fusion root.
      if (command instanceof ICheckoutCommand) {
        ICommandVariable variable = ((ICheckoutCommand) command).getWorkingResourceVariable();
        uncheckOutCommand = CommandFactory.createUncheckoutCommand(variable.getPlaceholder() + "/" + fusionRelativePath);
      }
      //TODO: If there is no command or the command is not checkout or create collection then issue error or throw exception
    }

    // create the operations command handler
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.DELETE_OPERATION, activity);

    // add this command to the operations transaction group
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(uncheckOutCommand, commandHandler, operation, resourceURIPath);
  }

  /**
   * Creates the create collections command for file/folder being created.
   * @param folderItem
   * @param activity
   * @param filePath
   * @param operation
   * @param parentWR - working resource of parent folder
   */
  public void createCreateCollectionCommandForOperation(IVfsActivityRecordedFolderItem folderItem,
                                                        IVfsActivity activity,
                                                        String filePath,
                                                        Operation operation,
                                                        IResource parentWR) {
    // skip if a create collection command already exists for the resource
    if (sameCommandForResourceExists(filePath, operation) instanceof ICreateCollectionCommand)
      return; /* create collection not needed since one already exists */

    // For example, /ws/dir/new/ becomes /ws/dir/new, which gives the name new. The stripped form
    // is used both as the name source and as the queue key.
    String resourceURIPath = PathUtilities.preventTrailingSeparator(filePath, PathUtilities.REMOTE_FILESERVICE);

    // get the resource name from the uri. Once the trailing separator is removed there is no need to consider the special case of ending of URI with separator.
    String resourceName = resourceURIPath.substring(resourceURIPath.lastIndexOf("/") + 1);

    ICreateCollectionCommand createcollectionCommand = null;

    // A known parent working resource wins. Otherwise a parent checkout or parent collection
    // creation from this same activity supplies the parent path.
    if (parentWR != null) {
      String parentWRPath = parentWR.getDecodedPath();
      createcollectionCommand = CommandFactory.createCreateCollectionCommand(PathUtilities.assureTrailingSeparator(parentWRPath, PathUtilities.REMOTE_FILESERVICE) + resourceName);
    } else {
      // check for a command on the parent in the transaction group created by the same activity.
      ICommand command = getCommandForParent(resourceURIPath, operation, activity);

      // A parent checkout is referred to through its placeholder, and a parent collection being
      // created is referred to through its decoded collection path.
      if (command instanceof ICheckoutCommand) {
        ICommandVariable variable = ((ICheckoutCommand) command).getWorkingResourceVariable();
        createcollectionCommand = CommandFactory.createCreateCollectionCommand(variable.getPlaceholder() + "/" + resourceName);
      } else if (command instanceof ICreateCollectionCommand) {
        String parentDecodedPath = ((ICreateCollectionCommand) command).getDecodedCollectionPath();
        createcollectionCommand = CommandFactory.createCreateCollectionCommand(parentDecodedPath + "/" + resourceName);
      } else {
        // In this case, there is no checkout or collection command on the parent under which the folder can be created
        LogUtil.logException(LOCATION, new VfsException("No working resource or command on the parent for the folder to be created"));
        return;
      }
    }

    // create the operations command handler
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.ADD_OPERATION, activity);

    ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToUpdateSet(activity);

    // add this command to the operations transaction group
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(createcollectionCommand, commandHandler, operation, resourceURIPath);
  }

  /**
   * Creates the create fusion command for the fusion folder being created.
   * @param folderItem
   * @param activity
   * @param filePath
   * @param operation
   * @param parentWR - working resource of parent folder
   */
  public void createCreateFusionCommandForOperation(IVfsActivityRecordedFolderItem folderItem,
                                                    IVfsActivity activity,
                                                    String filePath,
                                                    Operation operation,
                                                    IResource parentWR) {
    // skip if a create collection command already exists for the resource
    if (sameCommandForResourceExists(filePath, operation) instanceof ICreateCollectionCommand)
      return; /* create collection not needed since one already exists */

    // The trailing separator is stripped and the last segment is used as the fusion name, in the
    // same way as for plain collections.
    String resourceURIPath = PathUtilities.preventTrailingSeparator(filePath, PathUtilities.REMOTE_FILESERVICE);

    // get the resource name from the uri. Once the trailing separator is removed there is no need to consider the special case of ending of URI with separator.
    String resourceName = resourceURIPath.substring(resourceURIPath.lastIndexOf("/") + 1);

    ICreateFusionCommand createFusionCommand = null;

    // A known parent working resource gives the fusion a concrete parent path.
    if (parentWR != null) {
      String parentWRPath = parentWR.getDecodedPath();
      createFusionCommand = CommandFactory.createCreateFusionCommand(PathUtilities.assureTrailingSeparator(parentWRPath, PathUtilities.REMOTE_FILESERVICE) + resourceName);
    } else {
      // check for a command on the parent in the transaction group.
      ICommand command = getCommandForParent(resourceURIPath, operation);

      // This parent lookup is not limited to the current activity, so a parent checkout or
      // collection queued by any activity in the group is used.
      if (command instanceof ICheckoutCommand) {
        ICommandVariable variable = ((ICheckoutCommand) command).getWorkingResourceVariable();
        createFusionCommand = CommandFactory.createCreateFusionCommand(variable.getPlaceholder() + "/" + resourceName);
      } else if (command instanceof ICreateCollectionCommand) {
        String parentDecodedPath = ((ICreateCollectionCommand) command).getDecodedCollectionPath();
        createFusionCommand = CommandFactory.createCreateFusionCommand(parentDecodedPath + "/" + resourceName);
      }
    }

    // create the operations command handler
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.ADD_FUSION_OPERATION, activity);

    ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToUpdateSet(activity);

    // add this command to the operations transaction group
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(createFusionCommand, commandHandler, operation, resourceURIPath);
  }


  /**
   * Creates a folder under workspace directly and adds it to the activity.
   * @param folderItem
   * @param activity
   * @param resourcePath
   * @param operation
   */
  public void createCreateCollectionCommandUnderWS(IVfsActivityRecordedFolderItem folderItem,
                                                   IVfsActivity activity,
                                                   String resourcePath,
                                                   Operation operation) {
    // create the collection and add it to the activity
    ICreateCollectionCommand createcollectionCommand = CommandFactory.createCreateCollectionCommand(resourcePath);
    // The collection is created directly at resourcePath, without looking up any parent command.
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.ADD_OPERATION, activity);
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(createcollectionCommand, commandHandler, operation, resourcePath);

    // create the checkout command for the new collection in the activity.
    IActivity activityDV = ((VfsActivity) activity).getDeltaVActivity();
    // exclusive is fixed to false here, so the checkout below always receives the flag value 2.
    // The value 18 is reached only if this local is changed.
    boolean exclusive = false;
    int checkoutFlags = exclusive ? 18 : 2;
    // The new collection is checked out into the activity right after it is queued for creation.
    // Both commands are queued under the same resourcePath key.
    ICheckoutCommand editCommand = CommandFactory.createCheckoutCommand(resourcePath, activityDV.getPath(), checkoutFlags);
    // The checkout gets its own EDIT_OPERATION handler, separate from the ADD_OPERATION handler of
    // the creation.
    OperationsGroup.ICommandHandler commandHandlerForEdit = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.EDIT_OPERATION, activity);

    ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToUpdateSet(activity);

    // add this command to the operations transaction group
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(editCommand, commandHandlerForEdit, operation, resourcePath);
  }

  /**
   * Creates an uncheckout command for the resource found at the absolute path for a group of
   * operations.
   * @param folderItem for whom the uncheckout command is being created
   * @param activity
   * @param resourcePath of the resource to be deleted
   * @param operation for which the unchekout command is being created.
   */
  public void createDeleteCommandUnderWS(IVfsActivityRecordedFolderItem folderItem,
                                         IVfsActivity activity,
                                         String resourcePath,
                                         Operation operation) {
    // create the uncheckout command and add it to the transaction group
    IUncheckoutCommand createcollectionCommand = CommandFactory.createUncheckoutCommand(resourcePath);
    // The delete is an uncheckout queued directly at resourcePath, with no parent resolution.
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(folderItem, (VfsOperation) operation, CommandType.DELETE_OPERATION, activity);
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(createcollectionCommand, commandHandler, operation, resourcePath);
  }

  /**
   * Creates the activity check in command.
   * @param activity - to be checked in
   * @param operation - under which this is being done
   */
  public void createActivityCheckInCommand(VfsActivity activity, Operation operation) {
    // create the check in command and add it to the transaction group
    ICheckinCommand checkInCommand = CommandFactory.createCheckinCommand(activity.getDeltaVActivity());
    // A check-in covers the whole activity, so there is no folder item and the command is keyed on
    // the activity's absolute remote path.
    OperationsGroup.ICommandHandler commandHandler = new VfsCommandHandler(null, (VfsOperation) operation, CommandType.CHECKIN_ACTIVITY, activity);
    ((TransactionGroup) operation.getTransactionGroup()).addCommand(checkInCommand, commandHandler, operation, activity.getAbsoluteRemotePath());
  }

  /**
   * This method will be responsible for adding the activity to the set of activities to be checked in.
   * Caller will take responsibility for creating the command.
   * @param activity for whom the command has to be created.
   */
  public void addActivityToCheckIn(VfsActivity activity, Operation operation) {
    ((VFSTransactionGroup) operation.getTransactionGroup()).addActivityToCheckIn(activity);
  }

  /**
   * Get the command for the parent resource of the resource for which the operation is being
   * created.
   * @param resourcePath
   * @param operation
   * @return
   */
  private ICommand getCommandForParent(String resourcePath, Operation operation) {
    // take out the parent path from the uri and remove the trailing separator from it if present
    String parentPath = PathUtilities.getParentPath(resourcePath, PathUtilities.REMOTE_FILESERVICE, true);

    // get the command corresponding to the path in the command list, if the list exists.
    return ((TransactionGroup) operation.getTransactionGroup()).getCommandForPath(parentPath);
  }

  /**
   * Returns the command if a command already exists for the resource in the transaction group.
   * @param resourcePath - for which the command has to be found
   * @param operation - for which this has to be found
   * @return
   */
  public ICommand sameCommandForResourceExists(String resourcePath, Operation operation) {
    // This overload ignores the activity and returns whatever command is queued on the path.
    // Callers decide what counts as a duplicate by testing the returned command's type.
    return ((TransactionGroup) operation.getTransactionGroup()).getCommandForPath(resourcePath);
  }

  public boolean isMacroSupportedByRepository(IVfsRepository repository) throws VfsException {
    // FORCE_USE_MACRO is tested first, so it wins when both environment switches are set. The
    // repository's own flag is consulted only when neither switch is set.
    if (EnvironmentVariables.FORCE_USE_MACRO) { /* macro usage is forced */
      return true;
    }
    if (EnvironmentVariables.DO_NOT_USE_MACRO) { /* do not use macro are set */
      return false;
    }

    return ((VfsRepository) repository).getMacroSupported();
  }

  /**
   * Returns the command if a command already exists for the resource which is being processed together with
   * the current activity.
   * @param resourcePath - for which the command has to be found
   * @param operation - for which this has to be found
   * @param activity - for which the command is being created
   * @return
   */
  public ICommand sameCommandForResourceExists(String resourcePath,
                                               Operation operation,
                                               IVfsActivity activity) {
    // Only a command queued for the same activity is returned. Commands on the same path from
    // other activities are invisible here.
    return getCommandForResource(resourcePath, operation, activity);
  }

  /**
   * Get the command for the parent resource of the resource for which the operation is being
   * created.
   * @param resourcePath
   * @param operation
   * @param activity
   * @return
   */
  public ICommand getCommandForParent(String resourcePath,
                                      Operation operation,
                                      IVfsActivity activity) {
    // take out the parent path from the uri and remove the trailing separator from it if present
    String parentPath = PathUtilities.getParentPath(resourcePath, PathUtilities.REMOTE_FILESERVICE, true);

    // get the command corresponding to the path in the command list, if the list exists.
    ICommand command = getCommandForResource(parentPath, operation, activity);

    return command;
  }

  /**
   * Function returns the command for the resource only if this has been invoked by the same activity.
   * @param resourcePath
   * @param operation
   * @param activity
   * @return
   */
  private ICommand getCommandForResource(String resourcePath,
                                         Operation operation,
                                         IVfsActivity activity) {
    //bruteforce algorithm but it should be ok
    ICommand command = null;

    //get all the commands for the resource and run the loop to check if they are just executed from the same activity.
    //If they are, then return to the callee - through variable.
    ICommand[] commandList = ((TransactionGroup) operation.getTransactionGroup()).getCommandsForPath(resourcePath);

    // Null is returned when nothing is queued on the path, or when no queued command belongs to
    // this activity.
    if (commandList != null) {
      //get the commandhandler for the command - this tells the activity just ran this.
      OperationsGroup opnGroup = (OperationsGroup) (((TransactionGroup) operation.getTransactionGroup()).getOperationsGroup());
      // The loop does not stop at the first match, so the last match in array order is the one
      // returned.
      for (int i = 0; i < commandList.length; i++) {
        VfsCommandHandler handler = (VfsCommandHandler) opnGroup.getCommandHandlerForCommand(commandList[i]);
        if (handler == null) {
          new VfsException("No handler for this command" + commandList[i]);
        }
        // Commands whose handler has no activity are never matched.
        if (handler.m_activity != null && handler.m_activity.equals(activity))
          command = commandList[i];
      }

      return command;

    }
    //if it comes here return the default value.
    return command;
  }
}
