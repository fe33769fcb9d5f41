/*
 * Turns the queued VFS operations of a transaction group into DeltaV commands and packs them into
 * one or more macros that stay under the server's maximum request length. It executes those macros
 * and records a status for each folder item and activity. performNew runs in phases: it performs
 * each operation and gives it placeholder statuses, turns file contents into set content commands,
 * adds check-in commands for activities whose elements all uploaded, and finally executes the last
 * macro. One running budget, _currentRemainingLength, is reduced by MacroOverHead estimates and by
 * file lengths. When the budget would go negative, the current macro is executed and a new one is
 * started; a command that does not fit even an empty macro fails every transaction. After each
 * macro, post-processing refreshes activity contents and reverted activities, and at the end every
 * macro lock is released.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateFusionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDeleteCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacro;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMultiExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IUncheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.macro.IFolderItemStatus;
import com.dranero.dtr.client.lib.macro.IStatus;
import com.dranero.dtr.client.lib.macro.ITransactionGroup;
import com.dranero.dtr.client.lib.macro.ITransactionHandler;
import com.dranero.dtr.client.lib.macro.ITransactionStatus;
import com.dranero.dtr.client.lib.macro.impl.CommandType;
import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.macro.impl.OperationsGroup;
import com.dranero.dtr.client.lib.macro.impl.TransactionGroup;
import com.dranero.dtr.client.lib.macro.impl.TransactionHandler;
import com.dranero.dtr.client.lib.macro.impl.TransactionStatus;
import com.dranero.dtr.client.lib.macro.operations.Operation;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsActivityStatus;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemStatus;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsMacroCommandListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VFSOperationsGroup extends OperationsGroup
{
    /**
     * Progress monitor supplied by the caller; it may be null, and every use checks for that.
     * While reverted activities are updated, it is cast to VfsInternalProgressMonitor and attached
     * to the event manager.
     */
    IVfsBasicProgressMonitor m_progressMonitor;
    /**
     * Repository the operations run against. It is cast to VfsRepository to read the connection
     * template id, the server's maximum request length and the event manager, so it must be that
     * implementation.
     */
    private IVfsRepository m_vfsRepository;
    private static final Location location =
      Location.getLocation(VFSOperationsGroup.class);
    
     /**
      * Set once the top-level progress task has begun in a call to performNew. When a monitor is
      * present, the finally block of performNew ends the task and resets the flag, so each call
      * begins the 'Performing Repository Operations' task at most once.
      */
     boolean m_progressMonitorStarted;
    
    //Refreshed activity contents, keyed by activity.
     private final Map m_activityToContentMap = new HashMap();
     
     /**
      * Activities queued through addToActivityesToRefresh. refreshActivities refreshes each one
      * after a macro's post-processing and then empties the set, so an activity queued twice is
      * refreshed once.
      */
     private HashSet m_activityesToRefresh;

    // This is the threshold for the number of activity elements added at and above which the contents of the activity are refreshed.
     private static int ACTIVITY_ELEMENTS_ADDED_THRESHOLD = 2;
    
    //Only this fraction of the maximum request length allowed by the server
    //is used for a macro.
    private static final double REQUEST_OVERHEAD_FACTOR = 0.95;
    
    /**
     * Used whenever the request-length budget goes negative, whether while a macro is being built
     * or when a single command cannot fit into a fresh macro.
     * getStatusForTransactionPreperationFailure attaches it to every operation.
     */
    private static final String REQ_LEN_EXCEEDED_MESSAGE =
       "Cannot perform all requested operations in one macro since the " +
       "limit for request length on the DTR server will be reached. " +
       "If this is an operation triggered using a menu option in UI, " +
       "try selecting less number of resources and try operation again. " +
       "If not, please contact your system administrator to increase the " +
       "maximum request length allowed by the J2EE Engine hosting the DTR Server.";
   
   
    /**
     * Passes null to the superclass and installs a VfsMacroCommandListener bound to this group as
     * m_macroListener; createNewMacroAndCommandGroup hands that listener to every macro it
     * creates. The request budget is first set when the first macro is created.
     */
    public VFSOperationsGroup(IVfsRepository repository, IVfsBasicProgressMonitor progressMonitor)
    {
        super(null);
        m_vfsRepository = repository;
        m_progressMonitor = progressMonitor;
        m_progressMonitorStarted = false;
        m_macroListener = new VfsMacroCommandListener(this);
        m_activityesToRefresh = new HashSet();
    }
   
    /**
     * Wraps this group in a VFSTransactionGroup and registers it. Only one group is allowed: once
     * m_transactionGroup holds an entry, a further call throws UnsupportedOperationException and
     * the new group is not registered. The transactional flag is passed on unchanged.
     */
    public ITransactionGroup createTransactionGroup(boolean transactional)
    {
        ITransactionGroup transactionGroup = new VFSTransactionGroup(this, transactional);
        if(m_transactionGroup.size() >= 1) throw new UnsupportedOperationException("Currently not supported to have more than 1 transaction groups");
        m_transactionGroup.add(transactionGroup);
        return transactionGroup;
    }
    
    /**
     * Delegates to performNew; see that method for the phases and the statuses it returns.
     */
    public ITransactionStatus[] perform()
    {
        boolean old = false;
        return performNew();
    }
   
    /**
     * Creates an empty macro and resets the request budget for it. Example: a server limit of
     * 100000 gives round(100000 * 0.95) = 95000; subtracting 2100 for the macro and 350 for the
     * options leaves 92550, and a newly created command group for the transaction group takes 50
     * more, leaving 92500. Both kinds of server failure are wrapped in VfsException, and a budget
     * that is already negative raises the request-length message.
     */
    private IMacro createNewMacroAndCommandGroup(IMacroOptions macroOpts, ITransactionGroup transactionGroup) 
    throws VfsException
    {
        IMacro macro;
        boolean isTest = false;

        try {
            // The listener and the repository's connection template id are bound to each macro. A
            // VcmFailure here is reported as a failure to create the request.
            macro = CommandFactory.createMacro(m_macroListener, macroOpts,((VfsRepository)m_vfsRepository).getConnectionTemplateId());

            long maxRequestContentLength = 0;

            try {
                // Get maximum request length from server.                      
                maxRequestContentLength = ((VfsRepository)m_vfsRepository).getMaxRequestContentLength();
                
                // Override max request length from a system property for
                // internal testing.
                int testMaxRequestContentLength = 0;
                try {
                    // Integer.getInteger returns null when the property is unset, so intValue
                    // throws and the catch leaves both test values at their defaults; in that case
                    // vfs.test is never read. The override applies only when vfs.test is true and
                    // the length is non-zero.
                    testMaxRequestContentLength = Integer.getInteger("vfs.testMaxRequestLength").intValue();
                    isTest = Boolean.getBoolean("vfs.test");
                }
                catch (Exception e) {
                    // Ignore
                }
                
                if (isTest && testMaxRequestContentLength != 0) {
                    maxRequestContentLength = testMaxRequestContentLength;
                }
            }
            catch (VcmFailure vcmFailure) {
                // This VfsException is not a VcmFailure, so it passes through the outer catch
                // unchanged.
                throw new VfsException("Failed to execute operations. Could not get the maximum request" +
                    " length supported by server. " + vcmFailure.getMessage(), vcmFailure);
            }

            // The budget is reset only here, once for each new macro; every later step subtracts
            // from it.
            _currentRemainingLength = Math.round(maxRequestContentLength * REQUEST_OVERHEAD_FACTOR);
           
            _currentRemainingLength -= MacroOverHead.getOverHeadForMacro(macro);
            _currentRemainingLength -= MacroOverHead.getOverHeadForMacroOptions(macroOpts);

            // Example: a limit of 2500 gives 2375, and subtracting the fixed 2450 for macro and
            // options leaves -75, so creation fails before any command group is made.
            if (_currentRemainingLength < 0) {
                throw new VfsException(REQ_LEN_EXCEEDED_MESSAGE);
            }
        }
        catch (VcmFailure vcmFailure) {
            throw new VfsException("Failed to execute operations. Could not create request(macro). " + 
                vcmFailure.getMessage(), vcmFailure); 
        }

        // Reuses the command group already recorded for this transaction group in
        // m_commandGroupTrnHandler, or creates one. Only a new group costs the 50 transaction
        // overhead, which is why the budget is checked again right after.
        getCommandGroupForTransactionGroup(macro, transactionGroup);
        
        if (_currentRemainingLength < 0) {
            throw new VfsException(REQ_LEN_EXCEEDED_MESSAGE);
        }
        
        return macro;
    }
   
    /**
     * Performs the operations of all transaction groups, uploads the contents
     * and checks in the activities, splitting the work into several macros
     * when the request length limit of the server would be exceeded.
     * @return the statuses of the transactions
     */
    public ITransactionStatus[] performNew()
    {
        // With no transaction groups, nothing is built and an empty array is returned. This check
        // sits before the try, so the finally block with its lock release does not run.
        if(m_transactionGroup.size() <= 0){
            return new ITransactionStatus[0];
        }
        
        ITransactionStatus[] returnStatus = null;

        // Null until the first group that has operations creates it. Later groups add their
        // command groups to the same macro, and an overflow during upload or check-in replaces it
        // with a fresh one.
        IMacro macro = null;

        try
        {
            // One options object, with stop-on-failure set, is reused for every macro this call
            // creates, including those made when the budget overflows.
            IMacroOptions macroOpts = CommandFactory.createMacroOptions();
            macroOpts.stopOnFailure();

            //First, convert transaction groups to pre-production request
            //objects.
            for (int i=0; i<m_transactionGroup.size(); i++)
            {
                ITransactionGroup transactionGroup =
                    (ITransactionGroup)m_transactionGroup.get(i);

                List operations = transactionGroup.getOperations();

                // A group with no operations gets no macro, no statuses and no commands in this
                // phase.
                if (operations.size() == 0) {
                	continue;
                }
                
                //Create the new macro and command group
                if (macro == null) {
                    try {
                        // If creation fails, including when the server limit is too small for the
                        // fixed overhead, the call ends and every operation is cancelled.
                        macro = createNewMacroAndCommandGroup(macroOpts, transactionGroup);
                    }
                    catch (VfsException vfsException) {
                        //Put same error for all transaction groups.
                        returnStatus = getStatusForTransactionPreperationFailure(vfsException.getMessage());
                        return returnStatus;
                    }
                }
                else {
                    // Groups after the first share the macro. Adding a new command group costs 50
                    // and can push the budget below zero.
                    getCommandGroupForTransactionGroup(macro, transactionGroup);
                    if (_currentRemainingLength < 0) {
                        returnStatus = getStatusForTransactionPreperationFailure(REQ_LEN_EXCEEDED_MESSAGE);
                        return returnStatus;
                    }
                }

                // Declared outside the loop so the catch below knows which operation threw; that
                // index gets IStatus.ERROR.
                int opProcessingIndex = 0;
                VfsOperation currentOperation = null;

                try {
                    for (opProcessingIndex = 0; opProcessingIndex < operations.size(); opProcessingIndex++) {
                        currentOperation = (VfsOperation)operations.get(opProcessingIndex);
                        // The commands read back after this loop, including any the operation
                        // queues here, are charged to the budget.
                        currentOperation.perform();
                        //Create folder item statuses for this operation.
                        //and activity status for checkin activity and revert operation if the operation is checkin activity or reverting
                        createFolderItemStatusForOperation(currentOperation);
                    }
                }
                catch (VfsException vfsException) {
                    // Every operation of the group gets a status. The failing one gets IStatus.ERROR and all
                    // others get IStatus.CANCEL, whether they ran before it or were never reached.
                    for (int i1 = 0; i1 < operations.size(); i1++) {
                        VfsOperation currOperation = (VfsOperation)operations.get(i1);
                        int statusCode = IStatus.CANCEL;
                        if (i1 == opProcessingIndex) {
                            statusCode = IStatus.ERROR;
                        }

                        // The exception message and the fixed text are joined into each folder
                        // item's status, as built in
                        // prepareCancelStatusForAllTransactionsOnOperationFailure.
                        prepareCancelStatusForAllTransactionsOnOperationFailure(
                            currOperation, vfsException, "operation failed", statusCode);
                    }

                    //Mark the transaction group to be a failed one
                    addTransactionStatus(transactionGroup, "Transaction failed", 0, IStatus.ERROR);
                    // The return skips uploads, check-ins and macro execution, so nothing from
                    // this call reaches the server.
                    returnStatus = constructStatusReturnStructure();
                    return returnStatus;
                }
                
                //Add commands of this transaction, and check overhead size.
                List commands = ((TransactionGroup)transactionGroup).getCommands();
                // Example: with 92500 left, a checkout of a 30-character encoded path with one
                // 40-character activity path costs 30 + 40 + 13 + 440 = 523, leaving 91977. A
                // negative result here fails every transaction rather than splitting the work into
                // another macro.
                for (int i1 = 0; i1 < commands.size(); i1++) {
                   _currentRemainingLength -= 
                           MacroOverHead.getOverHeadForCommand((ICommand)commands.get(i1));
                    
                    if (_currentRemainingLength < 0) {
                        returnStatus = getStatusForTransactionPreperationFailure(REQ_LEN_EXCEEDED_MESSAGE);
                        return returnStatus;
                    }
                }
            }
            
            // Collects the folder items that failed, both from executed macros and from unreadable
            // files. The check-in phase uses it to hold back activities that contain any of them.
            Set failedFolderItemsSet = new HashSet();
            //Upload contents.
            
            for (int i=0; i < m_transactionGroup.size(); i++) {
                VFSTransactionGroup vfsTransactionGroup =
                    (VFSTransactionGroup)m_transactionGroup.get(i);

                TransactionStatus transactionStatus = getTransactionStatus(vfsTransactionGroup);
                // Status code IStatus.ERROR marks a transaction that has already failed. Such a transaction
                // gets no uploads and no check-ins.
                if (transactionStatus != null && transactionStatus.getStatusCode() == IStatus.ERROR) {
                    //This transaction is already in failure state, skip it.
                    continue;
                }

                //Get the folder items to be uploaded for this transaction group.
                Set folderItemsToUploadForTransaction =
                    vfsTransactionGroup.getFolderItemsToBeUploaded();

                if (folderItemsToUploadForTransaction.size() == 0) {
                    //No uploads for this transaction group. Move to next.
                    continue;
                }
                
                //Now we know we have to do set content for this group.
                try {
                    //Add set content operations
                    Iterator iter = folderItemsToUploadForTransaction.iterator();
                    while (iter.hasNext()) {
                        // Each upload entry is a recorded folder item. When asFile returns null,
                        // the entry is skipped with no status and no command; otherwise the result
                        // must be a VfsFile.
                        VfsFile vfsFile = (VfsFile)(((IVfsActivityRecordedFolderItem)iter.next()).asFile());
                        InputStream is = null;

                        if (vfsFile != null) {
                        	try {
                                is = vfsFile.getContent();
                                // The command is built before it is added anywhere, so its cost
                                // can be measured first. Building it looks up the resource URI
                                // through getResourceURIForFolderItem.
                                ICommand command =
                                   pureCreateSetContentCommand(vfsFile, is, vfsFile.computeContentType(), vfsFile.getLength());

                            //Check if we can accomodate this in the same macro
                            _currentRemainingLength -= 
                                   MacroOverHead.getOverHeadForCommand(command);
                            //Account for the file content too.
                            _currentRemainingLength -= vfsFile.getLength();
                                
                            // Example: with 5000 left, encoded paths of 40 and 60 characters cost
                            // 40 + 60 + 250 = 350, and a 4800-byte file brings the budget to 5000
                            // - 350 - 4800 = -150. The macro built so far is then executed, and
                            // this file moves to a new macro.
                            if (_currentRemainingLength < 0) {
                                //Cannot accomodate in the current macro. Execute the macro and
                                //create a new one 
                                try {
                                    // executeMacro sends every command collected so far in all
                                    // transaction groups and returns the folder items whose
                                    // commands failed.
                                    failedFolderItemsSet.addAll(executeMacro(macro));
                                }
                                catch (VcmFailure vcmFailure) {
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }
                                    }
                                    catch (IOException ioException) {
                                        // Ignore
                                    }
                                    // The stream is closed first. The rethrown failure then
                                    // reaches the catch for this group, which marks every upload
                                    // item of the group as failed.
                                    throw vcmFailure;
                                }
                                try {
                                    // The new macro resets the budget, so this file's cost is
                                    // charged again below against a full budget.
                                    macro = createNewMacroAndCommandGroup(macroOpts, vfsTransactionGroup);
                                }
                                catch (VfsException vfsException) {
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }
                                    }
                                    catch (IOException ioException) {
                                        // Ignore
                                    }
                                    returnStatus = getStatusForTransactionPreperationFailure(vfsException.getMessage());
                                    return returnStatus;
                                }

                                //Now add this command to the new macro and check again.
                                //If it still does not fit, give up.
                                command = pureCreateSetContentCommand(vfsFile, is, vfsFile.computeContentType(),
                                            vfsFile.getLength());
                                    
                                //Check if we can accomodate this in the same macro
                                _currentRemainingLength -= 
                                        MacroOverHead.getOverHeadForCommand(command);
                                //Account for the file content too.
                                _currentRemainingLength -= vfsFile.getLength();
                            
                                // The command is rebuilt just above so that its resource URI is
                                // looked up again after the macro ran. If the file's path overhead
                                // plus its length still exceed an empty macro's budget, every
                                // transaction fails and the stream is closed.
                                if (_currentRemainingLength < 0) {
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }
                                    }
                                    catch (IOException ioException) {
                                        // Ignore
                                    }
                                    returnStatus = getStatusForTransactionPreperationFailure(REQ_LEN_EXCEEDED_MESSAGE);
                                    return returnStatus;
                                }
                            }

                            //A set content command of an add operation for the same path
                            //is replaced by the new one, which takes over its command type and activity.
                            String resourcePath = vfsFile.getAbsoluteRemotePath();
                            // Finds commands already queued for this path. Example: an add
                            // operation queued a set content command for a file; that command is
                            // removed, its overhead is refunded, and the new command is registered
                            // as ADD_OPERATION with the add's activity, taking the old command's
                            // place for that path.
                            ICommand[] commands = ((TransactionGroup)(vfsFile.getOperation().getTransactionGroup())).getCommandsForPath(resourcePath);
                            CommandType newCommandType = CommandType.UPLOAD_RESOURCE;
                            IVfsActivity activity = null;
                            if (commands != null) {
                              for (int j = 0; j < commands.length; j++) {
                                if (commands[j] instanceof ISetContentCommand) {
                                  // The handler map is keyed by command, and handlers of set
                                  // content commands are read as VfsCommandHandler here.
                                  VfsCommandHandler commandHandler = (VfsCommandHandler)(m_commandToCommandHandler.get(commands[j]));
                                  CommandType cType = commandHandler.getCommandType();
                                  if (cType == CommandType.ADD_OPERATION) {
                                    ((TransactionGroup)(vfsFile.getOperation().getTransactionGroup())).removeCommand(commands[j], resourcePath);
                                    // This refunds exactly what the first phase charged for the
                                    // removed command, because command overhead there never
                                    // included a file length.
                                    _currentRemainingLength += 
                                          MacroOverHead.getOverHeadForCommand(commands[j]);
                                    
                                    newCommandType = CommandType.ADD_OPERATION;
                                    activity = commandHandler.m_activity;
                                  }
                                }
                              }
                            }
                            // The stream stays open at this point and is passed to both the
                            // command and its handler.
                            ICommandHandler commandHandler = 
                                new VfsSetContentCommandHandler(vfsFile, is, vfsFile.getOperation(), newCommandType, activity);

                            ((TransactionGroup)(vfsFile.getOperation().getTransactionGroup())).addCommand(command, commandHandler, vfsFile.getOperation(), vfsFile.getAbsoluteRemotePath());
                        	}
                        	catch(VfsException e) {
                        	    // A file whose content cannot be read gets failure status IStatus.ERROR, and
                        	    // uploading continues with the next file.
                        	    addFolderItemStatusForOperation(vfsFile.getOperation(), vfsFile, e.getMessage(), IStatus.ERROR, e.getMessage());
                        	    failedFolderItemsSet.add(vfsFile);
                        	}
                            
                        }
                    }
                }
                catch (VcmFailure vcmFailure) {
                    // Any VcmFailure in this group's upload block fails every upload item of the
                    // group, whatever its own progress. The items must be
                    // VfsActivityRecordedFolderItem.
                    Iterator iter = folderItemsToUploadForTransaction.iterator();
                    while(iter.hasNext()){
	                    VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)iter.next();
	                    addFolderItemStatusForOperation(folderItem.getOperation(), folderItem, vcmFailure.getMessage(), IStatus.ERROR, vcmFailure.getMessage());
	                    failedFolderItemsSet.add(folderItem);
                    }
                    // The later phases test for this IStatus.ERROR status and skip the group.
                    addTransactionStatus(vfsTransactionGroup, "Transaction failed", 0, IStatus.ERROR);
                }
            }
            
            //On success, create check-in activity requests.
            for (int i=0; i<m_transactionGroup.size(); i++) {
                VFSTransactionGroup vfsTransactionGroup =
                    (VFSTransactionGroup)m_transactionGroup.get(i);


                TransactionStatus transactionStatus = getTransactionStatus(vfsTransactionGroup);
                // Groups that failed through an operation error or an upload server failure get no
                // check-in commands.
                if (transactionStatus != null && transactionStatus.getStatusCode() == IStatus.ERROR) {
                    //This transaction is already in failure state, skip it.
                    continue;
                }

                //Get all activities belonging to this transaction group
                //for checkin to be done.
                Set activitesToCheckedIn = vfsTransactionGroup.getActivitiesToBeCheckedIn();
                if(0 == activitesToCheckedIn.size()){
                	continue;	
                }
                // An activity is checked in only if none of its recorded elements is in the failed
                // set. Otherwise it gets activity status IStatus.ERROR with the upload failure message.
                List finalActivitiesToCheckin = new ArrayList();
                //Filter out activities having elements whose upload failed
                
                Iterator iter = activitesToCheckedIn.iterator();
                while(iter.hasNext()){
                 IVfsActivity activity = (IVfsActivity)iter.next();
                 try{
                	 // getElements may throw VfsException. In that case the activity gets
                	 // IStatus.ERROR with the exception's message and is not checked in.
                	 IVfsActivityElement elements[] = activity.getElements();
                	 boolean foundFailedItem = false;
                 	 for(int j=0;j<elements.length;++j){
                 		// Elements that are not recorded folder items return null and are ignored
                 		// in the check.
                 		IVfsActivityRecordedFolderItem recordedFF = elements[j].getAsActivityRecordedFolderItem();
                 		if(recordedFF != null){
                 		if(failedFolderItemsSet.contains(recordedFF)){
                 			foundFailedItem = true;
                 			break;
                 		}
                 		}
                 	 	
                 	 }
                 	 if(!foundFailedItem){                 	 
                 	 finalActivitiesToCheckin.add(activity);
                 	 }else{
                 		String msg = "Uploading file failed";
                 		// The status is keyed by the activity's own operation, so the failure
                 		// appears among that operation's statuses.
                 		addActivityStatusForOperation(((VfsActivity)activity).getOperation(), activity, new IVfsCollision[0], msg, IStatus.ERROR);
                 	 }
                 }catch(VfsException e){
                	 addActivityStatusForOperation(((VfsActivity)activity).getOperation(), activity, new IVfsCollision[0], e.getMessage(), IStatus.ERROR);                	 
                 }
                }
	                
                if(finalActivitiesToCheckin.size() == 0){
                	continue;
                }
                
               try{
                // Each check-in costs its encoded path plus 90; for example, a 35-character path
                // costs 125.
                for (int i1 = 0; i1 < finalActivitiesToCheckin.size(); i1++) {
                    VfsActivity activity = 
                        (VfsActivity)finalActivitiesToCheckin.get(i1);
                    //Check if we can accomodate this in the same macro
                    ICommand command =
                        pureCreateActivityCheckInCommand(activity);

                    _currentRemainingLength -= 
                        MacroOverHead.getOverHeadForCommand(command);
                    
                    if (_currentRemainingLength < 0) {
                        //Execute this macro and add the command to a new one.
                        failedFolderItemsSet.addAll(executeMacro(macro));
                        try {
                            macro = createNewMacroAndCommandGroup(macroOpts, vfsTransactionGroup);
                        }
                        catch (VfsException vfsException) {
                            returnStatus = getStatusForTransactionPreperationFailure(vfsException.getMessage());
                            return returnStatus;
                        }

                        // The budget now belongs to the new macro, so the check-in is charged to
                        // it afresh.
                        _currentRemainingLength -= 
                            MacroOverHead.getOverHeadForCommand(command);
                    
                        if (_currentRemainingLength < 0) {
                            //Does not fit into an empty macro either.
                            returnStatus = getStatusForTransactionPreperationFailure(REQ_LEN_EXCEEDED_MESSAGE);
                            return returnStatus;
                        }
                    }

                    // The handler gets no folder item, only the operation, the CHECKIN_ACTIVITY
                    // type and the activity.
                    ICommandHandler commandHandler = new VfsCommandHandler(null, 
                                activity.getOperation(), CommandType.CHECKIN_ACTIVITY, activity);
                    ((TransactionGroup)activity.getOperation().getTransactionGroup()).addCommand(command, commandHandler, activity.getOperation(), activity.getAbsoluteRemotePath());
                }

                }catch(VcmFailure e){
                    // The macro executed to make room for a check-in command failed. The failure
                    // is recorded in the action history and, as for a failed final macro, every
                    // transaction gets the failure status; no check-in command is sent.
                    VfsActionRecorder.log(
                        VfsActionType.CHECKIN,
                        VfsActionStatus.FAILED,
                        new Object(),
                        "Failed to execute operations. " + e.getMessage());
                    returnStatus = getStatusForTransactionPreperationFailure("Failed to execute operations. " + e.getMessage());
                    return returnStatus;
                }
            }
            
            //Execute final macro.
            
            try {
                // Sends everything still queued. The failed items it returns are not collected,
                // because no check-in is added after this point.
                executeMacro(macro);
            }
            catch (VcmFailure vcmFailure) {
                returnStatus = getStatusForTransactionPreperationFailure("Failed to execute operations. " + vcmFailure.getMessage());
                return returnStatus;
            }
            
   
            // Reached only after the final macro ran; the statuses recorded so far make up the
            // result.
            returnStatus = constructStatusReturnStructure();

            return returnStatus;
        }
        finally {
            // Runs on every return from inside the try, failures included. It ends an open
            // progress task and releases the macro locks of all operations.
            if(getProgressMonitor() != null && m_progressMonitorStarted){
                getProgressMonitor().onTaskEnd();
                m_progressMonitorStarted = false;
            }

            // Locks are released even when no macro ran, for example after an operation failed
            // while it was performed.
            clearAllMacroLocks();
        }
    }
    /**
     * Finds the folder items of all failed commands.
     */
    private Set getFailedUploadFolderItems(){
    	// Walks the failed command responses of every transaction handler and maps each command
    	// back to its VfsCommandHandler's folder item. The set removes duplicates.
    	Set failedFolderItemSet = new HashSet();
    	for (Iterator it = m_commandGroupTrnHandler.values().iterator(); it.hasNext();) {
            TransactionHandler trn = (TransactionHandler) it.next();
			List failedCommandResponses = trn.getFailedCommandResponse();
			for(Iterator p = failedCommandResponses.iterator(); p.hasNext();){
	             ICommandResponse response = (ICommandResponse)p.next();
	             VfsCommandHandler commandHandler = (VfsCommandHandler)getCommandHandlerForCommand(response.getCommand());
	             failedFolderItemSet.add(commandHandler.getFolderItem());
			}
    }
    	return failedFolderItemSet;
    }
    /**
     * Builds the check-in command for the activity's DeltaV activity without registering it. The
     * caller measures its cost before adding it to a transaction group.
     */
    private ICheckinCommand pureCreateActivityCheckInCommand(VfsActivity vfsActivity)
    {
        ICheckinCommand checkInCommand = 
            CommandFactory.createCheckinCommand(vfsActivity.getDeltaVActivity());

        return checkInCommand;
    }

    /**
     * Builds a set content command without adding it anywhere. The request URI comes from
     * getResourceURIForFolderItem and is null when the folder item has no resource.
     */
    private ICommand pureCreateSetContentCommand(IVfsActivityRecordedFolderItem folderItem, InputStream inputStream, String contentType, long length)
    {

        String resourceURI = getResourceURIForFolderItem(folderItem);

        ISetContentCommand setContentCommand = 
            CommandFactory.createSetContentCommand(
                 folderItem.getAbsoluteRemotePath(), resourceURI, inputStream, contentType, length);
        return setContentCommand;
    }
    
    /**
     * Adds the commands of all transactions to the macro, executes it and
     * post-processes the results.
     * @return the folder items whose commands failed
     * @throws VcmFailure
     */
    private Set executeMacro(IMacro macro) throws VcmFailure {  
    	// Counts the commands copied in. An empty macro is not executed, but the failed items are
    	// still read and post-processing still runs.
    	int nCommands = 0;
    	//For each Transaction add commands
    	for (int j=0; j<m_transactionGroup.size(); j++)
        {
             //Add commands
            List commands = 
                ((TransactionGroup)m_transactionGroup.get(j)).getCommands();
          
             // Reuses or creates each transaction group's command group in this macro. A newly
             // created group takes 50 from the budget even at this point.
             ICommandGroup commandGroup =
                 getCommandGroupForTransactionGroup(macro, (ITransactionGroup)m_transactionGroup.get(j));

             for (int i1=0; i1<commands.size(); i1++) {
                 // Commands are copied in the order of the transaction group's list.
                 commandGroup.addCommand((ICommand)commands.get(i1));
                 nCommands++;
             }
        }
        //Execute the macro
        if (nCommands > 0){
        	// The first macro that executes begins the progress task, using its own command count
        	// as the total work; later macros reuse that task.
        	if(!m_progressMonitorStarted){
        			indicateTaskBegins("Performing Repository Operations...", nCommands);
        			m_progressMonitorStarted = true;
        	}
            if(getProgressMonitor() != null && m_progressMonitorStarted){
                getProgressMonitor().onSubTaskBegin("Executing Command...");
            }

            long startTime = System.currentTimeMillis();
            // A VcmFailure propagates to the caller before failed items are read or
            // post-processing runs.
            macro.execute();
           
            if(getProgressMonitor() != null && m_progressMonitorStarted){
                getProgressMonitor().onTaskEnd();
            }
            LogUtil.logElapsedTime(
                System.currentTimeMillis()-startTime, "Time for MACRO Execution on server : ");
        }
        
  		// Failed items are read before processAfterMacroEnd, which also runs the superclass
  		// post-processing.
  		Set failedFolderItemsSet = getFailedUploadFolderItems();		
  		
  	//Post-process the macro results.
  	  if(getProgressMonitor() != null && m_progressMonitorStarted){
            // This post-processing task is ended inside processAfterMacroEnd.
            getProgressMonitor().onTaskBegin("Performing Post-Processing Operations... ", nCommands);
  	  }
  	  processAfterMacroEnd();
  	  location.debugT("Macro Executed");
        
       return failedFolderItemsSet;
    }   
    
    /**
     * Picks the request URI for a set content command in this order. A set content command already
     * queued for the path gives its request path, and a queued checkout gives the placeholder of
     * its working resource variable. Otherwise the folder item's DeltaV working resource, or
     * failing that its newest DeltaV resource, gives its decoded path. If none exists, the result
     * is null and an exception is logged rather than thrown.
     */
    private String getResourceURIForFolderItem(IVfsActivityRecordedFolderItem folderItem) 
    {
        String resourceURI;

        ICommand command = null;
        // Without an operation, no queued command is looked up and only the folder item's
        // resources are used.
        Operation op = ((VfsActivityRecordedFolderItem)folderItem).getOperation();
        if (op != null) {
          command = 
            ((TransactionGroup)op.getTransactionGroup()).getCommandForPath(folderItem.getAbsoluteRemotePath());
        }

        if (command != null) {
            if (command instanceof ISetContentCommand) {
                return ((ISetContentCommand)command).getDecodedFileRequestPath();
            }
            else if (command instanceof ICheckoutCommand) {
               return ((ICheckoutCommand)command).getWorkingResourceVariable().getPlaceholder();
            } 
        }
        
        IResource deltaVResource  = null;
            
        deltaVResource = ((VfsActivityRecordedFolderItem)folderItem).getDvWorkingResource();

        if (deltaVResource == null) {
            deltaVResource = ((VfsActivityRecordedFolderItem)folderItem).getNewestDeltaVResource();
        }
        
        resourceURI = null;
        if (deltaVResource != null) {
            resourceURI = deltaVResource.getDecodedPath();
        }
        else {
            //Neither a working resource nor a newest resource exists
            //for this folder item.
            LogUtil.logException(location, new VfsException(
              "No working resource or new resource for the file for which set content is to be done"));
        }

        return resourceURI;
    }

    /**
     * Searches the handlers keyed by command group, matching transaction groups with equals.
     * Creating a group registers a TransactionHandler for it and charges 50 to the budget as a
     * side effect, so callers that care check the budget afterwards.
     */
    private ICommandGroup getCommandGroupForTransactionGroup(
        IMacro macro, ITransactionGroup vfsTransactionGroup) 
    {
        for (Iterator iterator = m_commandGroupTrnHandler.keySet().iterator(); iterator.hasNext();) {
            ICommandGroup comGrp = (ICommandGroup)iterator.next();
            ITransactionHandler handler = 
                (ITransactionHandler)m_commandGroupTrnHandler.get(comGrp);

            if (handler.getTransactionGroup().equals(vfsTransactionGroup)) {
                return comGrp;
            }
        }
       
        ICommandGroup comGrp = macro.createTransactionalCommandGroup();
        m_commandGroupTrnHandler.put(comGrp, new TransactionHandler(vfsTransactionGroup));
        _currentRemainingLength -= MacroOverHead.getOverHeadForTransaction(comGrp);
        return comGrp;
    }
     
    /**
     * Runs after every macro execution and switches cancellation off first. For each successful
     * handler, it gathers the reverted activities and sums the per-activity counts of added
     * elements. Every handler's counts and revert sets are then cleared, whether it succeeded or
     * not, so they do not carry over into the next macro.
     */
    protected void processAfterMacroEnd(){
        IVfsBasicProgressMonitor progressMonitor = getProgressMonitor();
        if(progressMonitor != null && m_progressMonitorStarted)
            getProgressMonitor().enableCancellation(false);

        Map updateActivitiesToElementCount = new HashMap();

        Set revertedActivitySet = new HashSet();
        
        Collection transactionHandlers = getTransactionHandlers();
        IXcmReportFactory reportFactory = XCMFactoryManager.getXCMInstance().getReportFactory();
        
        IMultiExpandPropertyReport multiExpandReport = null;
        IExpandPropertyReport expandPropertyReport = null;       

        for (Iterator iterator = transactionHandlers.iterator(); iterator.hasNext();) {
            ITransactionHandler handler =
               (ITransactionHandler)iterator.next();
            
            if (handler.isSuccessful()) {
                revertedActivitySet.addAll(((VFSTransactionGroup)handler.getTransactionGroup()).getRevertActivityToUpdateSet());

                // While no multi expand report exists, the counts for one activity from different
                // handlers are added together. Example: two handlers each report 1 element for the
                // same activity; the total of 2 meets the threshold in updateActivities.
                if (multiExpandReport == null) {
                	//Sum up the number of added elements per activity.
                    Map updateActivitiesToElementCountForTranscation = ((VFSTransactionGroup)handler.getTransactionGroup()).getActivitiesToUpdateToElementCountMap();
                    for (Iterator iterator2 = updateActivitiesToElementCountForTranscation.keySet().iterator(); iterator2
                            .hasNext();) {
                        IVfsActivity activity = (IVfsActivity) iterator2.next();
                        VFSTransactionGroup.IntHolder holder = (VFSTransactionGroup.IntHolder)updateActivitiesToElementCountForTranscation.get(activity);
                        VFSTransactionGroup.IntHolder oldHolder = (VFSTransactionGroup.IntHolder)updateActivitiesToElementCount.get(activity);
                        if (oldHolder == null) {
                            updateActivitiesToElementCount.put(activity, holder);
                        }
                        else {
                            // The first holder seen for an activity is stored as is, and later
                            // values are added into that holder.
                            oldHolder.setValue(oldHolder.getValue() + holder.getValue());
                        }
                    }
                }
                //Collect the resources created or checked out by successful commands for one expand property report.
                else {
                    List successResponses = handler.getSuccessfulCommandResponses();
                    for (Iterator iterator2 = successResponses.iterator(); iterator2.hasNext();) {
                      ICommandResponse response = (ICommandResponse)iterator2.next();
                      try {
                        IResource res = null;
                        if (response instanceof ICheckoutResponse) {
                           res = ((ICheckoutResponse)response).getWorkingResource();
                        }else if (response instanceof ICreateCollectionResponse) {
                           res = ((ICreateCollectionResponse)response).getCreatedResource();
                        }else if (response instanceof ISetContentResponse) {
                           res = ((ISetContentResponse)response).getCreatedResource();
                        }else if (response instanceof ICreateFusionResponse) {
                           res = ((ICreateFusionResponse)response).getCreatedResource();
                        }
                        if (res != null) {
                           // A single expand property report listing the open activity content
                           // properties is created when first needed and added for each resource.
                           if (expandPropertyReport == null) {
                             	expandPropertyReport = reportFactory.createExpandPropertyReport();
                                expandPropertyReport.add(VfsActivity.OPEN_ACTIVITY_COMPOSITE_DEF.activityContentProperties);
                              }
                             multiExpandReport.add(expandPropertyReport, res);
                         }
                      } catch (VcmFailure e) {
                         LogUtil.logException(location, e);
                      } 
                     }
                }
            }

            ((VFSTransactionGroup)handler.getTransactionGroup()).clearActivitiesToUpdateToElementCountMap();
            ((VFSTransactionGroup)handler.getTransactionGroup()).clearRevertActivityToUpdateSet();
            
        }

        if (multiExpandReport != null) {
           if (expandPropertyReport != null) {
              try {
                  multiExpandReport.execute();
              } catch (VcmFailure e) {
                 LogUtil.logException(location, e);
              }
           }
        } 
        else {
          //Fetch the contents of all the activities whose contents have changed
          updateActivities(updateActivitiesToElementCount);
        }
        
        // The superclass post-processing runs after activity contents are fetched and before
        // reverted activities are refreshed.
        super.processAfterMacroEnd();
        
        // Ends the post-processing task begun in executeMacro.
        if(getProgressMonitor() !=null && m_progressMonitorStarted)
            getProgressMonitor().onTaskEnd();
        
        //Finally, refresh the states of the reverted activities and of the
        //activities marked for refresh.
        refreshActivities(revertedActivitySet);
    }
    
    /**
     * Updates the state of the reverted activities and refreshes the open activities
     * and activity elements of the activities marked for refresh.
     * @param revertedActivitySet
     */

    private void refreshActivities(Set revertedActivitySet) {
        // Skips the revert work when no activities were reverted; the queued refresh set is still
        // processed below.
        if (revertedActivitySet.size() > 0) {
            // count the number of elements to be refreshed
            int totalNoOfElements = 0;
            for (Iterator iterator = revertedActivitySet.iterator(); iterator
                    .hasNext();)
            {
                VfsActivity activity = (VfsActivity) iterator.next();
                try {
                  // The total serves only as the work count for the progress monitor.
                  totalNoOfElements += activity.getElements().length;
                } catch (VfsException e) {
                  LogUtil.logCaughtException(location, e);
                  // A lookup failure sets the running total to -1, and activities after it still
                  // add their counts.
                  totalNoOfElements = -1;
                } 
            }

            if(getProgressMonitor()!=null && m_progressMonitorStarted){
                ((VfsEventManager)((VfsRepository)m_vfsRepository).getVersionedFileSystemManager().getEventManager()).addProgressMonitor((VfsInternalProgressMonitor)getProgressMonitor());
                getProgressMonitor().onTaskBegin("Updating State After Revert... ", totalNoOfElements);
            }

            for (Iterator iterator = revertedActivitySet.iterator(); iterator
                    .hasNext();)
            {
                VfsActivity activity = (VfsActivity) iterator.next();
                try {
                   // Each activity is updated on its own; a failure is logged and the remaining
                   // activities still run.
                   activity.updateStateAfterUncheckOut();
                } catch (VfsException e) {
                  // log this 
                  LogUtil.logCaughtException(location, e);
                }
            }

            if( getProgressMonitor()!=null && m_progressMonitorStarted){
                getProgressMonitor().onTaskEnd();
                ((VfsEventManager)((VfsRepository)m_vfsRepository).getVersionedFileSystemManager().getEventManager()).removeProgressMonitor();
            }
        }

        for (Iterator iterator = m_activityesToRefresh.iterator(); iterator
                .hasNext();)
        {
            IVfsActivity activity = (IVfsActivity) iterator.next();
            try {
                ((VfsActivity)activity).refreshOpenActivityAndActivityElements();
            } catch (VfsException vfsException) {
               LogUtil.logCaughtException(location, vfsException);
            } 
        }
        // Emptied so that queued activities are refreshed once per macro end.
        m_activityesToRefresh.clear();
    }
    
    
    /**
     * Only activities whose summed added-element count reaches ACTIVITY_ELEMENTS_ADDED_THRESHOLD,
     * which is 2, get their contents fetched and stored in m_activityToContentMap, replacing any
     * earlier map. A count of 0 or 1 leaves any stored map untouched, and failures are logged and
     * skipped.
     */
    private void updateActivities(Map updateActivitiesToElementCount){
        for (Iterator iterator = updateActivitiesToElementCount.keySet()
                .iterator(); iterator.hasNext();)
        {
            IVfsActivity activity = (IVfsActivity) iterator.next();

            VFSTransactionGroup.IntHolder holder = (VFSTransactionGroup.IntHolder)updateActivitiesToElementCount.get(activity);
            if (holder.getValue() >= ACTIVITY_ELEMENTS_ADDED_THRESHOLD) {
                // Fetch the contents of all elements at once
                try {
                    Map map = ((VfsActivity)activity).refreshAndGetActivityContents();
                    m_activityToContentMap.put(activity, map);
                } catch (VfsException vfsException) {
                   // log this
                   LogUtil.logCaughtException(location, vfsException);
                }
            }

        } 
    }
    
    
    /**
     * Releases the macro locks of the folder items and activities of all
     * operations in this group.
     */
    private void clearAllMacroLocks() {
        // Covers every operation of every group, whatever its outcome. Locked folder items get
        // setMacroLock(false, null), and the operation's activity, when present, gets
        // setMacroLock(false).
        for (int i = 0; i < m_transactionGroup.size(); i++) {
            ITransactionGroup transactionGroup = (ITransactionGroup) m_transactionGroup
                    .get(i);
            List operations = transactionGroup.getOperations();
            for (int j = 0; j < operations.size(); j++) {
                VfsOperation operation = (VfsOperation) operations.get(j);
                IVfsActivityRecordedFolderItem[] lockedFolderItems = operation.getLockedFolderItems();
                for (int k = 0; k < lockedFolderItems.length; k++) {
                    ((VfsActivityRecordedFolderItem)lockedFolderItems[k]).setMacroLock(false, null);
                }

                IVfsActivity activity = operation.getActivity();
                if (activity != null) {
                    ((VfsActivity)activity).setMacroLock(false);
                }
            }
        }
    }

    /**
     * Queues an activity for refreshOpenActivityAndActivityElements after the next macro's
     * post-processing.
     */
    public void addToActivityesToRefresh(IVfsActivity vfsActivity) {
        m_activityesToRefresh.add(vfsActivity);
    }
    
    /**
     * Records the failed and cancelled statuses of the operation in the
     * action history.
     */
    protected void displayMacroErrors(Operation operation,List folderItemStatusList) {
    	if(null == folderItemStatusList){
    		return;
    	}
    	for(int i=0;i<folderItemStatusList.size();++i){
    		IFolderItemStatus folderItemStatus = (IFolderItemStatus)folderItemStatusList.get(i);
    		String description = null;
    		Object errorObject = null;
			// A VFS folder item status reports its description and folder item; any other status
			// is read as an IVfsActivityStatus and reports its message and activity.
			if(folderItemStatus instanceof IVfsFolderItemStatus){
				description = ((VfsFolderItemStatus)folderItemStatus).getDescription();
				errorObject = ((IVfsFolderItemStatus)folderItemStatus).getAssociatedFolderItem();
			}else{
				description = folderItemStatus.getMessage();
				errorObject = ((IVfsActivityStatus)folderItemStatus).getActivity();
			}
			// Only IStatus.ERROR and IStatus.CANCEL are recorded, under the action type that
			// matches the operation type.
			if(folderItemStatus.getSeverity() == IStatus.ERROR || folderItemStatus.getSeverity() == IStatus.CANCEL){
				VfsActionRecorder.log(
		                VfsOperationType.getCorrespondingVfsActionType(operation.getOperationType()),
		                VfsActionStatus.FAILED,
		                errorObject,
		                description);			
                                }
        }
}
    
    /**
     * Returns the contents stored by updateActivities, or null when the activity has not reached
     * the threshold after any macro of this group.
     */
    public Map getPathToActivityContentMapforActivity(IVfsActivity activity){
    	return (Map)m_activityToContentMap.get(activity);
    }
    
    
    public IVfsRepository getVfsRepository()
    {
        return m_vfsRepository;
    }
  
        
    public IVfsBasicProgressMonitor getProgressMonitor()
    {
        return m_progressMonitor;
    }
	  
    /**
     * Begins the task and sets m_progressMonitorStarted only when a monitor exists.
     */
    protected void indicateTaskBegins(String taskName, int totalWork) {
        IVfsBasicProgressMonitor progressMonitor = getProgressMonitor();
        if(progressMonitor != null){
            progressMonitor.onTaskBegin(taskName, totalWork);
            m_progressMonitorStarted = true;
        }
    }

    /**
     * Gives each folder item of the operation a status with the given code. The message is the
     * exception's message followed by a colon and the error message, and it starts with the colon
     * when there is no exception. The status text is the operation type, ' on folder item ', the
     * local path, ' failed : ' and that message, while the description is the bare error message.
     */
    private void prepareCancelStatusForAllTransactionsOnOperationFailure(
      VfsOperation failedOperation, VfsException exception,
      String errorMessage, int statusCode) {
      List folderItemList = failedOperation.getFolderItems();
      String message = "";
      String statusMessage = "";
      String exceptionMessage = "";
      if (exception != null && exception.getMessage() != null) {
        message = message + exception.getMessage();
      }
      if (errorMessage != null) {
        message = message + ":" + errorMessage;
      }
      // Calling this again replaces earlier statuses, because each folder item is a key in the
      // operation's status map.
      for (int folderItemIndex = 0; folderItemIndex < folderItemList.size(); folderItemIndex++) {
        IVfsActivityRecordedFolderItem folderItem =
            (IVfsActivityRecordedFolderItem)folderItemList.get(folderItemIndex);
        statusMessage =
            failedOperation.getOperationType()
                           .toString() + " on folder item " +
            folderItem.getLocalPath() + " failed : " + message;
        addFolderItemStatusForOperation(failedOperation, folderItem, statusMessage,
                                        statusCode, errorMessage);
      }

      // For activity-level operations, an activity status with severity IStatus.CANCEL is also added under a
      // null activity key. These operation types must have an activity, because its name is read.
      if (failedOperation.getOperationType() ==
          OperationType.CHECKIN_ACTIVITY_OPERATION ||
          failedOperation.getOperationType() ==
          OperationType.REVERT_ACTIVITY_OPERATION ||
          failedOperation.getOperationType() ==
          OperationType.UPLOAD_ACTIVITY_OPERATION) {
            statusMessage =
                failedOperation.getOperationType().toString() + " on activity " +
                failedOperation.getActivity().getName() + " failed : " + message;
            statusCode = IStatus.ERROR;
            addActivityStatusForOperation(failedOperation, null, null, statusMessage,
                                          IStatus.CANCEL);


        }
    }

    /**
     * Used when the macro cannot be built or executed. Every operation of every group gets
     * severity IStatus.CANCEL, and every group gets status IStatus.ERROR with "NOT EXECUTED". The returned array covers all
     * transactions.
     */
    private ITransactionStatus[] getStatusForTransactionPreperationFailure(String errorMessage) {
        //Put same error for all transactions
        for (int i=0; i<m_transactionGroup.size(); i++) {
            ITransactionGroup transactionGroup =
                (ITransactionGroup)m_transactionGroup.get(i);

            // Each operation is passed with no exception, so its messages begin with a colon
            // followed by errorMessage.
            List operations = transactionGroup.getOperations();

            for (int operationsIndex = 0; operationsIndex < operations.size(); operationsIndex++) {
                VfsOperation tempOperation = (VfsOperation)operations.get(operationsIndex);
                prepareCancelStatusForAllTransactionsOnOperationFailure(tempOperation, null,
                                                                        errorMessage, IStatus.CANCEL);
            }
            
            addTransactionStatus(transactionGroup, "NOT EXECUTED",
                                 0, IStatus.ERROR);
        }

        return constructStatusReturnStructure();
    }
     
    /**
     * Adds a placeholder status IStatus.NONE with an empty message for each folder item, and for the
     * activity of check-in and revert operations. Command results can later replace these
     * placeholders.
     */
    private void createFolderItemStatusForOperation(VfsOperation operation) {
      // Called for each operation right after it performs in performNew. Upload activity
      // operations get no activity placeholder here, unlike in
      // prepareCancelStatusForAllTransactionsOnOperationFailure.
      List folderItemList = operation.getFolderItems();
      String message = "";
      for (int i = 0; i < folderItemList.size(); i++) {
        VfsActivityRecordedFolderItem folderItem =
            (VfsActivityRecordedFolderItem)folderItemList.get(i);

        addFolderItemStatusForOperation(operation, folderItem, message,
                                        IStatus.NONE, message);
      }
      OperationType operationType = operation.getOperationType();
      if (operationType == OperationType.CHECKIN_ACTIVITY_OPERATION ||
         operationType == OperationType.REVERT_ACTIVITY_OPERATION) {
        addActivityStatusForOperation(operation, operation.getActivity(),
                                      new IVfsCheckinCollision[] { },
                                      "", IStatus.NONE);
      }
    }

    /**
     * Turns any folder item still at the IStatus.NONE placeholder into IStatus.CANCEL with
     * 'operation cancelled'; items with a recorded result keep it. For check-in and revert
     * operations whose activity is still at IStatus.NONE, a new IStatus.NONE status with no
     * collisions is stored.
     */
    private void createFinalFolderItemStatusForOperation(VfsOperation operation) {
      List folderItemList = operation.getFolderItems();
      String message = "operation cancelled";
      for (int i = 0; i < folderItemList.size(); i++) {
        VfsActivityRecordedFolderItem folderItem =
            (VfsActivityRecordedFolderItem)folderItemList.get(i);
        // getFolderItemStatusForOperation also returns IStatus.NONE for items that were never
        // recorded, so those items are cancelled as well.
        if (getFolderItemStatusForOperation(operation, folderItem) ==
            IStatus.NONE) {
            addFolderItemStatusForOperation(operation, folderItem, message,
                                            IStatus.CANCEL, message);
        }
      }
      OperationType operationType = operation.getOperationType();
      if ((operationType == OperationType.CHECKIN_ACTIVITY_OPERATION ||
                  operationType ==
                  OperationType.REVERT_ACTIVITY_OPERATION) &&
          operation.getActivity() != null) {
          if (getActivityStatusForOperation(operation,
                                                    operation.getActivity()) ==
            IStatus.NONE) {
            addActivityStatusForOperation(operation, operation.getActivity(),
                                          new IVfsCheckinCollision[] { },
                                          "",
                                          IStatus.NONE);
          }
        }
    }
    
   
    /**
     * Statuses are kept per operation in m_operationStatus, as a map from folder item to
     * VfsFolderItemStatus; a missing or null map is created. The same map also holds activity
     * statuses from addActivityStatusForOperation, keyed by activity. A second status for the same
     * folder item replaces the first.
     */
    private void addFolderItemStatusForOperation(Operation operation,
                                                 IVfsActivityRecordedFolderItem folderItem,
                                                 String message,
                                                 int statusCode, String errorDescription){
      Map folderItemStatusMap;
      if(m_operationStatus.containsKey(operation)){
          folderItemStatusMap = (Map)m_operationStatus.get(operation);
          if(folderItemStatusMap == null){
              folderItemStatusMap = new HashMap();
              m_operationStatus.put(operation, folderItemStatusMap);
          }
      }else{
          folderItemStatusMap = new HashMap();
          m_operationStatus.put(operation, folderItemStatusMap);
      }
      folderItemStatusMap.put(folderItem,
                              new VfsFolderItemStatus(folderItem, operation,
                                                      message, statusCode,
                                                      errorDescription));
    }
    
    /**
     * Returns IStatus.NONE when the operation, its map or the folder item's entry is missing. The
     * entry is cast to VfsFolderItemStatus, so the key must belong to a folder item and not to an
     * activity.
     */
    private int getFolderItemStatusForOperation(Operation operation, IVfsActivityRecordedFolderItem folderItem){
        int status = IStatus.NONE;

        if(m_operationStatus.containsKey(operation)){
            Map folderItemStatusMap =  (Map)m_operationStatus.get(operation);
            if(folderItemStatusMap != null){
                VfsFolderItemStatus folderItemStatus = (VfsFolderItemStatus)folderItemStatusMap.get(folderItem);
                if(folderItemStatus != null){
                    status = folderItemStatus.getSeverity();
                }
            }
        }
        return status;
    }
    
    /**
     * Drops every recorded status for every operation.
     */
    private void clearOperationStatus(){
        m_operationStatus.clear();
        return;
    }
    
    /**
     * Finds the operation that produced the command through m_commandToOperation and records the
     * status, using the message as the description as well.
     */
    public void addFolderItemStatusForCommand(ICommand command, IVfsActivityRecordedFolderItem folderItem, String message, int statusCode){
        Operation opn = (Operation)m_commandToOperation.get(command);
        addFolderItemStatusForOperation(opn, folderItem, message, statusCode, message);
    }
    /**
     * Uses the same command-to-operation lookup, then stores an activity status together with its
     * collisions.
     */
    public void addActivityStatusForCommand(ICommand command, IVfsActivity activity, IVfsCollision[] collisions, String message, int statusCode){
        Operation operation = (Operation)m_commandToOperation.get(command);
        addActivityStatusForOperation(operation, activity, collisions, message, statusCode);
        return;
    }
    /**
     * Shares the per-operation map with folder item statuses. The activity, which may be null, is
     * the key, and a later status for the same activity replaces the earlier one.
     */
    public void addActivityStatusForOperation(Operation operation, IVfsActivity activity, IVfsCollision[] collisions, String message, int statusCode)
    {
        Map activityStatusMap;
        if(m_operationStatus.containsKey(operation)){
            activityStatusMap = (Map)m_operationStatus.get(operation);
            if(activityStatusMap == null){
                activityStatusMap = new HashMap();
                m_operationStatus.put(operation, activityStatusMap);
            }
        }else{
            activityStatusMap = new HashMap();
            m_operationStatus.put(operation, activityStatusMap);
        }
        activityStatusMap.put(activity,
                              new VfsActivityCheckInStatus(activity, collisions,
                                                           operation, message,
                                                           statusCode));
    }
    /**
     * Returns IStatus.NONE when no status has been recorded for the activity in this operation.
     */
    public int getActivityStatusForOperation(Operation operation, IVfsActivity activity)
    {
        int status = IStatus.NONE;

        if(m_operationStatus.containsKey(operation)){
            Map activityStatusMap =  (Map)m_operationStatus.get(operation);
            if(activityStatusMap != null){
                // The entry for this key is read as an activity status.
                VfsActivityCheckInStatus checkInStatus = (VfsActivityCheckInStatus)activityStatusMap.get(activity);
                if(checkInStatus != null){
                    status = checkInStatus.getSeverity();
                }
            }
        }
        return status;
    }
    
    /**
     * Fixed estimates of request size, in the same unit as the server limit they are subtracted
     * from. Only getOverHeadForCommand looks at its argument; the other methods return constants.
     */
    static class MacroOverHead {
        static final long MACRO_OVERHEAD = 2100;
        static final long MACRO_OPTIONS_OVERHEAD = 350;
        static final long TRANSACTION_OVERHEAD = 50;
        static final long PUT_OVERHEAD = 250;
        static final long CHECKOUT_OVERHEAD = 440;
        static final long DELETE_OVERHEAD = 90L;
        static final long CHECKIN_OVERHEAD = 90L;
        
        static long getOverHeadForMacro(IMacro macro) {
            return MACRO_OVERHEAD;
        }
        
        static long getOverHeadForMacroOptions(IMacroOptions macro) {
            return MACRO_OPTIONS_OVERHEAD;
        }

        static long getOverHeadForTransaction(ICommandGroup commandGroup) {
            return TRANSACTION_OVERHEAD;
        }

        /**
         * Cost by command type: set content and create collection take both encoded paths plus
         * 250; a checkout takes its encoded resource path, each encoded activity path plus 13, and
         * then 440; delete and uncheckout take the encoded resource path plus 440; a check-in
         * takes its encoded path plus 90; any other command costs 250. Example: a checkout of a
         * 20-character path with two 30-character activity paths costs 20 + 43 + 43 + 440 = 546.
         * File contents are not included.
         */
        static long getOverHeadForCommand(ICommand command) {
                
            if (command instanceof ISetContentCommand) {
                return Encoder.encodePath(((ISetContentCommand)command).getDecodedFilePath()).length() + 
                        Encoder.encodePath(((ISetContentCommand)command).getDecodedFileRequestPath()).length() + PUT_OVERHEAD;
            } else if (command instanceof ICheckoutCommand) {
                long retLen = (long)Encoder.encodePath(((ICheckoutCommand)command).getDecodedResourcePath()).length();
                String[] acts = null;
                acts = ((ICheckoutCommand)command).getActivityPaths();
                
                for (int i = 0; i < acts.length; i++) {
                    retLen += Encoder.encodePath(acts[i]).length() + 13;
                }
                return retLen + CHECKOUT_OVERHEAD;
            } else if (command instanceof IDeleteCommand) {
                long retLen = (long)Encoder.encodePath(((IDeleteCommand)command).getDecodedResourcePath()).length();
                
                return retLen + CHECKOUT_OVERHEAD;
            } else if (command instanceof IUncheckoutCommand) {
                long retLen = (long)Encoder.encodePath(((IUncheckoutCommand)command).getDecodedResourcePath()).length();
                return retLen + CHECKOUT_OVERHEAD;
            } else if (command instanceof ICreateCollectionCommand) {
                long retLen = (long)Encoder.encodePath(((ICreateCollectionCommand)command).getDecodedCollectionPath()).length();
                retLen += (long)Encoder.encodePath(((ICreateCollectionCommand)command).getDecodedCollectionRequestPath()).length();
                return retLen + PUT_OVERHEAD;
            } else if (command instanceof ICheckinCommand) {
                long retLen = (long)Encoder.encodePath(((ICheckinCommand)command).getDecodedPath()).length();
                return retLen + CHECKIN_OVERHEAD;
            } else {
                return PUT_OVERHEAD;
            }
        }
    }
    
    /**
     * Remaining request budget of the current macro, shared by the methods here. It is reset only
     * in createNewMacroAndCommandGroup and is reduced by every overhead, file length and new
     * command group. It may go negative, and performNew and createNewMacroAndCommandGroup test it
     * against zero.
     */
    long _currentRemainingLength;
}
