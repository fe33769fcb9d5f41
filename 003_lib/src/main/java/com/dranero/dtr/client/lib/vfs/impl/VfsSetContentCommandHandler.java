/*
 * Handles the response to an add or upload command that sends file content or creates a collection
 * for a recorded folder item. On success it updates the item's local state from the response (add)
 * or marks it uploaded (upload), and reports progress with the response index. On failure it
 * records the failure message and, for adds, passes the status code and message to the item. Both
 * paths report a status for the command to the owning VFSOperationsGroup, reached through the
 * operation's transaction group, and close the supplied input stream; cleanup closes it again if
 * it is non-null.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentResponse;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.macro.IStatus;
import com.dranero.dtr.client.lib.macro.impl.CommandType;
import com.dranero.dtr.client.lib.macro.impl.TransactionGroup;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class VfsSetContentCommandHandler extends VfsCommandHandler
{
	/**
	 * Content stream handed in by the caller; this handler closes it in failed, successful and
	 * cleanup.
	 */
	InputStream m_fileIs;

	public VfsSetContentCommandHandler(IVfsActivityRecordedFolderItem folderItem, InputStream is,
			VfsOperation operation, CommandType cmdType, IVfsActivity activity) 
	{
		super(folderItem, operation, cmdType, activity);
		m_fileIs = is;
	}

	public VfsSetContentCommandHandler(IVfsActivityRecordedFolderItem folderItem, InputStream is,
			VfsOperation operation, CommandType cmdType) 
	{
		super(folderItem, operation, cmdType, null);
		m_fileIs = is;
	}

	/**
	 * @return Returns the fileIs.
	 */
	public InputStream getFileIs() {
		return m_fileIs;
	}
	

	/**
	 * <p>Will be called after failed execution of command.</p>
	 * @param commandResponse command response, may be null
	 */
	public void failed(ICommandResponse commandResponse, int responseIndex) 
	{
		String message = null;
		// Status codes passed to addFolderItemStatusForCommand: IStatus.ERROR here on the failure path, IStatus.OK for
		// success, IStatus.WARNING when local post-processing fails.
		int status = IStatus.ERROR;
		ICommand cmd = null;
		// Both casts need the operation to belong to a TransactionGroup whose operations group is
		// a VFSOperationsGroup; otherwise a ClassCastException is thrown before any status is
		// recorded.
		IOperationsGroup transactionGroup = ((TransactionGroup)m_operation.getTransactionGroup()).getOperationsGroup();
		IVfsBasicProgressMonitor progressMonitor = ((VFSOperationsGroup)transactionGroup).getProgressMonitor();
		
		try
		{
			// A null response still records an ERROR status, with a null command and message.
			if (commandResponse!=null)
			{
				cmd = commandResponse.getCommand();
				
				if (CommandType.ADD_OPERATION==m_cmdType ) 
				{
					((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterAdd(null,null,m_operation.isForcedOperation(),false, commandResponse.getStatusCode(),
							commandResponse.getFailureMessage());
				}
				message = commandResponse.getFailureMessage();
			}

		}catch (VfsException e) {
				// If updating local state fails, this message replaces the response's failure
				// message.
				message = e.getMessage()+":"+"Error during post processing. Local state could not be updated";
		}finally{
			 	((VFSOperationsGroup)transactionGroup).addFolderItemStatusForCommand(cmd,m_folderItem,
			 			message,status);
			 
				try {

					if (m_fileIs!=null)
					{
						m_fileIs.close();
					}
				} catch (IOException e1) {
					new VfsException("Close input stream failed", e1);
				}  
				
				
				//
				// Progress monitor end:
				//
				if (progressMonitor != null)
					progressMonitor.onTaskEnd();	

		}
	}

	/**
	 * <p>Will be called after successful execution of command.</p>
	 * @param commandResponse command response
	 */
	public void successful(ICommandResponse commandResponse, int responseIndex) 
	{
		String message = null;
		// Starts as ERROR so that an unchecked exception, such as a failed cast of the response,
		// still reports ERROR from the finally block before it propagates.
		int status = IStatus.ERROR;
		ICommand cmd = null;
		IOperationsGroup transactionGroup = ((TransactionGroup)m_operation.getTransactionGroup()).getOperationsGroup();
		IVfsBasicProgressMonitor progressMonitor = ((VFSOperationsGroup)transactionGroup).getProgressMonitor();
		
		try
		{
			cmd = commandResponse.getCommand();
			
			//					Update progress monitor:
			// ----------------------------------------
			if (progressMonitor != null && m_folderItem!=null)				
				progressMonitor.onSubTaskBegin(m_folderItem.getName());
			
			if (CommandType.ADD_OPERATION==m_cmdType)
			{	
					ICreatedResource cr = null;
					// Files get an ISetContentResponse and collections an
					// ICreateCollectionResponse, so the response is cast according to the item's
					// kind.
					if (m_folderItem.asFile()!=null)
						cr = ((ISetContentResponse)commandResponse).getCreatedResource();
					else
						cr = ((ICreateCollectionResponse)commandResponse).getCreatedResource();
			
					String sourcePath = cr.getPath(); 
					Map map = ((VFSOperationsGroup)transactionGroup)
												.getPathToActivityContentMapforActivity(m_activity);
					
					// When the group already holds a created resource for this path in the
					// activity's content map, that entry is used instead of the one in this
					// response.
					if (map!=null && map.containsKey(sourcePath))
					{						 
						cr = (ICreatedResource)map.get(sourcePath);
					}
					
					((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterAdd(cr, m_activity, m_operation.isForcedOperation(), true, 0, null);
			 }		
			else if (CommandType.UPLOAD_RESOURCE==m_cmdType )
			{			   
				((VfsActivityRecordedFolderItem)m_folderItem).updateStateAfterUpload();
			}
		
			message = commandResponse.getStatusMessage();
			// Set only after local state is updated, so OK means both the server command and the
			// local update succeeded.
			status = IStatus.OK;
		
			// We update progress monitor only in case of successuful event:
			//
				//	Update progress monitor:
				// -------------------------
				if (progressMonitor != null)
					progressMonitor.onProgress(responseIndex);					
			
		} 		catch (VcmFailure e)
		{
				message = e.getMessage()+":"+"Error during post processing. Local state could not be updated";			 
				// The command itself succeeded, so a post-processing failure is reported as
				// WARNING and the progress task is ended early.
				status = IStatus.WARNING;
				if (progressMonitor != null)
				    progressMonitor.onTaskEnd();
		}catch (VfsException e) {
				message = e.getMessage()+":"+"Error during post processing. Local state could not be updated";	 
				status = IStatus.WARNING;
				if (progressMonitor != null)
				    progressMonitor.onTaskEnd();
		}  finally {

				try 
				{
					if (m_fileIs!=null)
					{
						m_fileIs.close();
					}
				} catch (IOException e1) {
					new VfsException("Close input stream failed", e1);
				}  		         
		
				((VFSOperationsGroup)transactionGroup).addFolderItemStatusForCommand(cmd,m_folderItem,
 						message,status);
		}
			
		
	}

	/**
	 * The method is called to finish command processing. Usually, used
	 * to close open streams. 
	 */
	public void cleanup() 
	{
		// Runs the base cleanup before closing the stream, which failed or successful may already
		// have closed.
		super.cleanup();
		try 
		{
			if (m_fileIs!=null)
			{
				m_fileIs.close();
			}
		} catch (IOException e1) {
			new VfsException("Close input stream failed", e1);
		}  
	}
}
