package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateFusionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentResponse;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.macro.IStatus;
import com.dranero.dtr.client.lib.macro.impl.CommandType;
import com.dranero.dtr.client.lib.macro.impl.OperationsGroup;
import com.dranero.dtr.client.lib.macro.impl.TransactionGroup;
import com.dranero.dtr.client.lib.macro.operations.Operation;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Map;

/**
 * This is the DefaultCommandHandler of ICommand. It is called by OperationsGroup when a particular command
 * is successful or failed. This Handler will take care of updating the states of the physical and logical folder item on
 * which action was taken.
 */

public class VfsCommandHandler implements OperationsGroup.ICommandHandler
{
	
	/**
	 * Intended to point to the corresponding command.
	 */
	protected CommandType m_cmdType;

	/**
	 * Points to the IVfsResource object. Will be Null in case of CHECKIN_ACTIVITY
	 */
	protected IVfsActivityRecordedFolderItem m_folderItem;

	/**
	 * Points to the IVfsActivity object.
	 */
	protected IVfsActivity m_activity;

	/**
	 * Reference of the operation which is completely being executed.
	 */
	protected Operation m_operation;

	/**
	 * Constructor of VfsCommandHandler.
	 * @param folderItem - Passed when an operation is performed on a resource and after being failed or successful, state
	 *        of this object should be changed. Will be Null when Checkin Operation is done on the Activity.
	 * @param operation - The operation being performed on the resource.
	 * @param cmdType - The type of command being handled. The
	 *        command type acts as an identifier for the resource on which action is being performed.
	 * @param activity - The activity in which the operation is performed.
	 */
	public VfsCommandHandler(IVfsActivityRecordedFolderItem folderItem, VfsOperation operation, CommandType cmdType, IVfsActivity activity)
	{
		// folderItem is null for CHECKIN_ACTIVITY. Every other command type casts it to
		// VfsActivityRecordedFolderItem, so for those it must be that concrete class.
		m_folderItem = folderItem;
		m_operation = operation;
		m_activity = activity;
		m_cmdType = cmdType;
	}

	/**
	 * The on successful will be called when the command gets executed successful. This method is useful in update the
	 * local version of the Resource or activity depending on the Operation being performed. The update of the resource
	 * Folder Item will happen depending on the command which is executed. Update of local resource wont be done when
	 * the command CommandType.CHECKIN_ACTIVITY is executed. Also this method add's status using the status of the
	 * response.
	 * @param commandResponse - The response of the command executed.
	 * @param index - The index passed by the operations group.
	 */
    public void successful(ICommandResponse commandResponse, int index)
    {
        String statusMsg = null;
        int codeOfResponse = IStatus.ERROR;

        ICommand command = null;

        IVfsCheckinCollision[] vfsColls = null;
        // These casts run before the try, so the handler requires the operation's transaction
        // group to be a TransactionGroup whose operations group is a VFSOperationsGroup. A failure
        // here bypasses the status reporting in the finally block.
        IOperationsGroup group = ((TransactionGroup) m_operation.getTransactionGroup()).getOperationsGroup();
        IVfsBasicProgressMonitor progressMon = ((VFSOperationsGroup) group).getProgressMonitor();
        try
        {
            // The command is taken first so that the finally block can report status against it
            // even when the state update below throws.
            command = commandResponse.getCommand();
            if(progressMon != null)
            {
                // Only folder-item commands report sub-task progress. An activity checkin has no
                // folder item to name.
                if(m_folderItem != null)
                {
                    progressMon.onSubTaskBegin(m_folderItem.getName());
                }
            }

            if(CommandType.EDIT_OPERATION == m_cmdType)
            {
                // These casts depend on m_cmdType matching the response. An EDIT command must
                // yield an ICheckoutResponse and be an ICheckoutCommand.
                IWorkingResource wr = ((ICheckoutResponse)commandResponse).getWorkingResource();
                int checkoutFlags = ((ICheckoutCommand) command).getCheckoutFlags();
                // The checked-out version path is read from the server's working resource before
                // wr may be replaced below. It is passed on as the last argument.
                String original = wr.getCheckedOutVersionPath();
                String checkedOutPath = wr.getPath();
                //If the checkedOutVersion is present in the macro then map its entry with the Path of the working resource obatianed and replace
                //with ICheckedOutReference Object which contains the Destination. If we dont do this then when we revert folder, path will always
                //be null in the underlying layer in the activityContentMap
                Map map = ((VFSOperationsGroup)group).getPathToActivityContentMapforActivity(m_activity);
                // When the activity content map already holds an entry for this path, its working
                // resource replaces the server's one, so the folder item records the same object
                // the map uses. If that entry yields no working resource, the server's one is
                // kept.
                if(map != null)
                {
                    if(map.containsKey(checkedOutPath))
                    {
                        ICheckedOutResource checkedOutReference = (ICheckedOutResource) map.get(checkedOutPath);
                        IWorkingResource toBeUsedAsKey = checkedOutReference.getAsWorkingResource();
                        if(toBeUsedAsKey != null){ wr = toBeUsedAsKey; };
                    }
                }
                ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterEdit(wr, m_activity, checkoutFlags, m_operation.isForcedOperation(), true, 0, null, original);
            }
            else if(CommandType.ADD_OPERATION == m_cmdType)
            {
                // At this stage, there will not be any matching FolderItem and this will have to be created. Add to a new
                // FolderItems and update this to the respective state.

                ICreatedResource resource = null;
                // Files are created by a set-content command and folders by a create-collection
                // command, so the response type follows asFile().
                if(m_folderItem.asFile() != null){
                    resource = ((ISetContentResponse)commandResponse).getCreatedResource();
                } else {
                    resource = ((ICreateCollectionResponse)commandResponse).getCreatedResource();
                }

                //If the resource is present in the macro then map its entry with the Path of the working resource obatianed and replace
                //with ICheckedOutReference Object which contains the Destination. If we dont do this then when we revert folder, path will always
                //be null in the underlying layer in the activityContentMap
                String toBeUsedAsKey = resource.getPath();
                // As for edit, an existing map entry for the created path replaces the server's
                // resource, so folder item and map share one reference.
                Map map = ((VFSOperationsGroup)group).getPathToActivityContentMapforActivity(m_activity);
                if(map != null)
                {
                    if(map.containsKey(toBeUsedAsKey))
                    {
                        resource = (ICreatedResource) map.get(toBeUsedAsKey);
                    }
                }
                ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterAdd(resource, m_activity, m_operation.isForcedOperation(), true, 0, null);
            }
            else if(CommandType.ADD_FUSION_OPERATION == m_cmdType)
            {
                // At this stage, there will not be any matching FolderItem and this will have to be created. Add to a new
                // FolderItems and update this to the respective state.
                ICreatedResource resource = ((ICreateFusionResponse)commandResponse).getCreatedResource();
                //If the resource is present in the macro then map its entry with the Path of the working resource obatianed and replace
                //with ICheckedOutReference Object which contains the Destination. If we dont do this then when we revert folder, path will always
                //be null in the underlying layer in the activityContentMap
                String toBeUsedAsKey = resource.getPath();
                // Same substitution as for a plain add, keyed by the created fusion's path.
                Map map = ((VFSOperationsGroup)group).getPathToActivityContentMapforActivity(m_activity);
                if(map != null)
                {
                    if(map.containsKey(toBeUsedAsKey))
                    {
                        resource = (ICreatedResource) map.get(toBeUsedAsKey);
                    }
                }
                ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterAdd(resource, m_activity, m_operation.isForcedOperation(), true, 0, null);
            }
            else if(CommandType.DELETE_OPERATION == m_cmdType)
            {
                ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterDelete(m_activity, m_operation.isForcedOperation(), true, 0, null);
                ((VFSOperationsGroup)group).addToActivityesToRefresh(m_activity);
            }
            else if(CommandType.REVERT_OPERATION == m_cmdType)
            {
            	// Reverting unchanged items leaves the local file content as it is
            	if(m_operation instanceof VfsRevertUnchangedOperation){
            		((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterRevert(m_activity, m_operation.isForcedOperation(), true, 0, null, VfsActivityRecordedFolderItem.ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
            
            	}else{
            		((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterRevert(m_activity, m_operation.isForcedOperation(), true, 0, null);
            	}
                
            }
            else if(CommandType.UPLOAD_RESOURCE == m_cmdType)
            {
                ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterUpload();
            }
            else if(CommandType.CHECKIN_ACTIVITY == m_cmdType)
            {
                // m_folderItem is null here. The collisions update the activity, and the converted
                // collisions go into the activity status.
                ICheckinCollision[] colls = ((ICheckinResponse)commandResponse).getCollisions();
                vfsColls = ((VfsActivity)m_activity).updateStateAfterCheckin(colls);
            }
            // These lines are reached only if no branch threw. Code IStatus.OK marks success, the catch
            // blocks use IStatus.WARNING for a post-processing failure, and failed() uses IStatus.ERROR.
            statusMsg = commandResponse.getStatusMessage();
            codeOfResponse = IStatus.OK;
            //Report progress for this item.
            if(progressMon != null)
            {
                if(m_folderItem != null)
                {
                    // Progress advances by one unit per folder item. An activity checkin adds
                    // none.
                    progressMon.onProgress(1);
                }
            }
        }
        catch (VcmFailure vcmFailure)
        {
            // The message becomes "<failure message>:Error during post processing...", and code IStatus.WARNING
            // tells a post-processing failure apart from a failed command.
            statusMsg = new StringBuffer().append(vcmFailure.getMessage()).append(":").append("Error during post processing. Local state could not be updated").toString();
            codeOfResponse = IStatus.WARNING;
            // A post-processing failure ends the whole monitored task, not just this item.
            if(progressMon != null)
            {
                progressMon.onTaskEnd();
            }
            //Log the exception
            LogUtil.logCaughtException(location, vcmFailure);
        }
        catch (VfsException e)
        {
            // Same handling as for VcmFailure. Any other exception still reaches the finally
            // block, with whatever message and code were set so far, and then propagates.
            statusMsg = new StringBuffer().append(e.getMessage()).append(":").append("Error during post processing. Local state could not be updated").toString();
            codeOfResponse = IStatus.WARNING;
            if(progressMon != null)
            {
                progressMon.onTaskEnd();
            }
            //Log the exception
            LogUtil.logCaughtException(location, e);
        }
        finally
        {
            // Add status to the status object passed.
            group = ((TransactionGroup) m_operation.getTransactionGroup()).getOperationsGroup();
            //This will be common for both delete, add, edit and revert.
            // This should also will be common for Checkin.
            if((CommandType.CHECKIN_ACTIVITY == m_cmdType) || (CommandType.REVERT_ACTIVITY == m_cmdType))
            {
                ((VFSOperationsGroup)group).addActivityStatusForCommand(command, m_activity, vfsColls, statusMsg, codeOfResponse);
            } else {
                ((VFSOperationsGroup)group).addFolderItemStatusForCommand(command, m_folderItem, statusMsg, codeOfResponse);
            }
        }
    }

	/**
	 * The method is called when a command fails. This will update the local copy of the resource with the states with
	 * reset states(states before any operation was performed on the Resource). This method also add's status using the
	 * status of the response.
	 * @param commandResponse - The response received by the command when it has failed.
	 * @param index - The index passed by the operations group.
	 */

    public void failed(ICommandResponse commandResponse, int index)
    {
        String statusMsg = null;
        int codeOfResponse = IStatus.ERROR;
        ICommand command = null;
        IVfsCheckinCollision[] vfsColls = null;
        // The group and the monitor are looked up in finally, so status is reported even when
        // commandResponse is null.
        IOperationsGroup group = null;
        IVfsBasicProgressMonitor progressMon = null;
        try
        {
            // With no response no state is reset, and status is still reported with a null
            // command, a null message and code 0.
            if(commandResponse != null)
            {
                command = commandResponse.getCommand();

                // The failure path passes no resource or activity, success false, and the server's
                // status code and failure message, so each item returns to its pre-operation
                // state.
                if(CommandType.EDIT_OPERATION == m_cmdType)
                {
                    int checkoutFlags = ((ICheckoutCommand) command).getCheckoutFlags();
                    ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterEdit(null, null, checkoutFlags, m_operation.isForcedOperation(), false , commandResponse.getStatusCode(), commandResponse.getFailureMessage(), null);
                }
                else if(CommandType.ADD_OPERATION == m_cmdType)
                {
                    ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterAdd(null, null, m_operation.isForcedOperation(), false, commandResponse.getStatusCode(), commandResponse.getFailureMessage());
                }
                else if(CommandType.DELETE_OPERATION == m_cmdType)
                {
                    ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterDelete(null, m_operation.isForcedOperation(), false, commandResponse.getStatusCode(), commandResponse.getFailureMessage());
                }
                else if(CommandType.REVERT_OPERATION == m_cmdType)
                {
                    ((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterRevert(null, m_operation.isForcedOperation(), false, commandResponse.getStatusCode(), commandResponse.getFailureMessage());
                }
                else if(CommandType.CHECKIN_ACTIVITY == m_cmdType)
                {
                    // colls stays null when the collisions cannot be read, and the activity is
                    // updated anyway.
                    ICheckinCollision[] colls = null;
                    
                    try
                    {
                        colls = ((ICheckinResponse)commandResponse).getCollisions();
                    }
                    catch (VcmFailure vcmFailure)
                    {
                        statusMsg = new StringBuffer().append(vcmFailure.getMessage()).append(":").append("Error during post processing. connot get the collisions in the activity").toString();
                    }
                    
                    vfsColls = ((VfsActivity)m_activity).updateStateAfterCheckin(colls);
                }
                if(statusMsg == null)
                {
                    statusMsg = commandResponse.getFailureMessage();
                }
                // Code IStatus.ERROR marks a failed command. The VfsException catch below keeps it and only
                // replaces the message.
                codeOfResponse = IStatus.ERROR;
            }
        }
        catch (VfsException e)
        {
            statusMsg = new StringBuffer().append(e.getMessage()).append(":").append("Error during post processing. Local state could not be updated").toString();

        }
        finally
        {
            // Add status to the status object passed
            group = ((TransactionGroup) m_operation.getTransactionGroup()).getOperationsGroup();
            progressMon = ((VFSOperationsGroup)group).getProgressMonitor();

            // Unlike successful(), only CHECKIN_ACTIVITY reports activity status here. Every other
            // type, REVERT_ACTIVITY included, reports against m_folderItem.
            if(CommandType.CHECKIN_ACTIVITY == m_cmdType)
            {
                ((VFSOperationsGroup)group).addActivityStatusForCommand(command, m_activity, vfsColls, statusMsg, codeOfResponse);
            } else {
            	((VFSOperationsGroup)group).addFolderItemStatusForCommand(command, m_folderItem, statusMsg, codeOfResponse);
            }

            // Every failed command ends the monitored task, whether or not a response was given.
            if(progressMon != null)
            {
                progressMon.onTaskEnd();
            }
        }
    }

	/**
	 * Calling this method would ensure that states of files are not modified to the original.
	 * @param command - The command whose status is added.
	 * @param statusMsg - The specified status message.
	 * @param codeOfResponse - The status code.
	 */
	public void addStatusWithoutStateUpdation(ICommand command, String statusMsg, int codeOfResponse)
	{
		// Status is recorded against the folder item, which may be null, and the item's state is
		// left untouched.
		IOperationsGroup group = null;
		group = ((TransactionGroup) m_operation.getTransactionGroup()).getOperationsGroup();

		((VFSOperationsGroup)group).addFolderItemStatusForCommand(command, m_folderItem, statusMsg, codeOfResponse);

	}

	/**
	 * Returns the IVfsActivityRecordedFolderItem object
	 */
	public IVfsActivityRecordedFolderItem getFolderItem()
	{
		return m_folderItem;
	}

	/**
	 * Returns the IVfsActivity object
	 */
	public IVfsActivity getActivity()
	{
		return m_activity;
	}

	public void cleanup()
	{
	}

    /**
     * Returns the COmmand type
     * @return CommandType
     */
    public CommandType getCommandType()
    {
        return m_cmdType;
    }
	
    // === LOGGING
    private static final Location location = Location.getLocation(VfsCommandHandler.class);


}
