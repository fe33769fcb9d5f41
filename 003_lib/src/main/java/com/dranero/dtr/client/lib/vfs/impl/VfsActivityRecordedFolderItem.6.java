package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem
{
    private VfsWorkspace m_workspace;
    private HashMap m_activities = new HashMap();
    
    /**
     * Holds one activity for the checkout call; element 0 is overwritten before each use.
     */
    private IActivity[] singleActivityArray = new IActivity[1];
    
    /*
     * set while a macro operation is in progress: uncheckouts then
     * only record revert commands for the operation
     */
    private boolean m_macroLock = false;
    
    /*
     * ref to the operation involved in a macro context
     */
    private VfsOperation m_operation = null;
    
    /**
     * Fixed set of three instances behind a private constructor, so values are compared by
     * identity; m_action is only a label.
     */
    static class ActionOnLocalDisc
    {
        static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT = new ActionOnLocalDisc ("remove file");
        static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION = new ActionOnLocalDisc ("resync checked out file version");
        static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT = new ActionOnLocalDisc ("dont change file content");
        
        private String m_action;
        private ActionOnLocalDisc (String action) { m_action = action; }
    }
    
   /**
    * Acquire and release connection
    */
    static IConnection getConnection (int connectionTemplateId) throws VfsException
    {
        try
        {
            IConnectionPool pool = ConnectionPool.getInstance ();
            IConnection conn = pool.acquireConnection (connectionTemplateId);
            pool.releaseConnection (conn, false);
            return conn;
        }
        catch (OutOfConnectionsException e)
        {
            throw new VfsException (e.getMessage (), e);
        }
        catch (TemplateException e)
        {
            throw new VfsException (e.getMessage (), e);
        }
    }

	/**
	 * Checks run in order: manager state, activity, item must be DELETED, activity must be open,
	 * the local file must not exist, then other open activities. Only after all of them is the
	 * checkout made.
	 */
	void checkOutForUndelete_preliminaryUncompleteImplementation (IVfsActivity activity) throws VfsException
	{
		getVfsManager().checkState();
		checkParameterState (activity);

		if (getLocationState() != VfsFolderItemLocationState.DELETED)
		{
			UnsupportedOperationException e = new UnsupportedOperationException ("Undelete is not possible because folder item is not deleted");
			VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}

		// A null result means the activity is closed; otherwise the returned activity replaces the
		// one passed in.
		IVfsActivity properActivity = checkAndGetProperActivityForCheckout (activity);
		if (properActivity == null)
		{
			VfsException e = new VfsException ("Checkout for undelete is not possible because activity is closed");
			VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		if (properActivity != activity)
		{
			activity = properActivity;
		}

		// Only files are checked for a local copy; folders skip this check.
		if (this.asFile() != null && getLocalFile() != null && getLocalFile().exists())
		{
			VfsException e = new VfsException ("Undelete is not possible because local file already exists: ");
			VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}

		checkDiscardTargetVersionInOpenActivities (VfsActionType.UNDELETE);

		// The activity must be a VfsActivity; its DeltaV activity is the one the checkout is made
		// in.
		singleActivityArray[0] = ((VfsActivity) activity).getDeltaVActivity();
		ICheckedOutResource dvCheckedOutResource;
		try
		{
			dvCheckedOutResource = m_dvVcr.getAsVersionControlled().getAsCheckedIn().checkout (singleActivityArray, 2);
			// Success is recorded as EDIT, while failures of this method are recorded as UNDELETE.
			VfsActionRecorder.log (VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, "Checked-out for undelete");
		}
		catch (VcmFailure vcmFailure)
		{
			VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
			throw new VfsException ("Checkout folder item failed", vcmFailure);
		}

		if (this.asFile() != null)
		{
			try
			{
				// If the latest predecessor is no longer marked deleted, another client undeleted
				// first, and the checkout just made is removed again.
				IVersion dvCheckedOutPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor (dvCheckedOutResource.getAsWorkingResource(), (VfsWorkspace) getWorkspace());
				//another client has already undeleted: revert own checkout
				if (!dvCheckedOutPredecessor.markedAsDeleted())
				{
					try
					{
						// A failing remove is only logged, so the caller still gets the undelete
						// exception rather than the remove failure.
						dvCheckedOutResource.remove();
					}
					catch (VcmFailure removeFailure)
					{
						LogUtil.logException (LOCATION, removeFailure);
					}
					throw new VfsException ("Undelete was already done by another client");
				}
			}
			catch (VcmFailure vcmFailure)
			{
				try
				{
					dvCheckedOutResource.remove();
				}
				catch (VcmFailure removeFailure)
				{
					LogUtil.logException (LOCATION, removeFailure);
				}
				throw new VfsException ("Undelete failed because get checked-out version failed");
			}
		}

		((VfsActivity) activity).addActivityElement (this);
		m_workspace.addActivityToOpenActivityCache (activity);
	}
    
	public void uncheckout() throws VfsException 
	{
		//the virtual file system checkState
		getVfsManager().checkState(); 

		//to check if there are delta v workspace modifications
		try
		{
			checkIsModifiable();
		}
		catch (VfsException ex)
		{
			VfsException e = new VfsException ("Uncheckout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}

		if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
		{
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is not checked-out");
			throw new VfsException ("Uncheckout not possible: Folder item is not checked out");
		}
		
		//check if folder item is deleted
		if (getLocationState() == VfsFolderItemLocationState.DELETED)
		{
		    VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is deleted");			
		    throw new VfsException ("Uncheckout not possible: folder item is deleted");
		}
		
		if (this.asFolder() != null)
		{
		    VfsFolder folder = (VfsFolder) this.asFolder();
			// Children are refreshed first so the two checks below see the current server state.
			folder.refreshFolderItems ();
			if (folder.hasCheckedOutForDeleteFolderItems ())
			{
				VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder still has children that were checked-out for delete");
			    throw new VfsException ("Uncheckout is not allowed: folder still has children that were checked out for delete");
			}
			if (folder.hasNewCreatedFolderItems ())
			{
			    VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder still has children that were added to repository");
				throw new VfsException ("Uncheckout is not allowed: folder still has children that were added to the repository");		
			}
		}

		//get activities where this element was activity element
		HashMap previousActivities = new HashMap (m_activities);

		//begin the progress monitor
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
    
		// Cancellation is checked before anything is changed, so a canceled call leaves the item
		// checked out.
		if (currentProgressMonitor.isCanceled())
		{
			VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : e.getMessage() + currentProgressMonitor.getCancellationReason());			
			throw e;
		}

		currentProgressMonitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
		currentProgressMonitor.onSubTaskBegin(this.getName());
            
		boolean exceptionOccured = false;
   try
   {
		/**
		 * Uncheckout Function
		 */
		try
		{
			pureUncheckout();
		}
		catch (VfsException e)
		{
			exceptionOccured=true;
			// Cancellation is reported before the original exception is rethrown.
			currentProgressMonitor.checkIfCanceledAndNotify();
            throw e;
		}
   }
   finally 
   {
		// Runs whether or not pureUncheckout threw, so every activity the item belonged to
		// beforehand gets its items-changed event even after a failure. On failure, FAILED entries
		// whose folder item is no longer an element of the activity are rewritten as SUCCEEDED.
		Iterator activityIterator = previousActivities.values().iterator();
		VersionedFileSystemManager vfsManager = this.getVfsManager();
      VfsActivity activity;
		IVfsActivityElement [] elements;
		VfsActionRecorder actionRecorder;
		ArrayList list;
		IVfsActionRecorder.ActionEntry entry;
		Object object;
		boolean found;
		int i, j;
		IVfsActionRecorder.ActionEntry newEntry;
		while (activityIterator.hasNext())
		{
			activity = (VfsActivity) activityIterator.next();
			vfsManager.fireEventActivityItemsAddedOrRemoved (activity);
			if (exceptionOccured)
			{
				//failed entries whose items are no longer activity elements: FAILED->SUCCEEDED
				elements =  activity.getElements();
				actionRecorder = VfsActionRecorder.getInstance();
				list = actionRecorder.getAllActionEntries();
				for (i=0; i<list.size(); ++i)
				{
					entry = (IVfsActionRecorder.ActionEntry) list.get(i);
					object = entry.getInvolvedObject();
					if (object instanceof IVfsActivityRecordedFolderItem && entry.getStatus() == VfsActionStatus.FAILED)
					{
						found = false;	
						for (j=0; j<elements.length; ++j)
						{
							// Items are matched by absolute remote path, ignoring case.
							if (elements[j].getAsActivityRecordedFolderItem().getAbsoluteRemotePath().equalsIgnoreCase(((IVfsActivityRecordedFolderItem) object).getAbsoluteRemotePath()))
							{
								found=true;
								break;
							}					
						}	
						if (!found)
						{
							newEntry = new VfsActionEntry (entry.getType(), VfsActionStatus.SUCCEEDED, entry.getInvolvedObject(), entry.getDetails(), entry.getInvolvedType());							
							// Removing at i and inserting at i keeps the list size and order, so
							// the index loop still visits each entry once.
							list.remove (i);
							list.add (i, newEntry);							
						}
					}
				}
			}
		}
   }
		// After the finally block, so progress is reported only when the uncheckout succeeded.
		currentProgressMonitor.onProgress(1);			
	}

	public void uncheckout(IVfsActivity activity) throws VfsException
	 {
      //the virtual file system checkState
		getVfsManager().checkState(); 
		
		//check activity
      checkParameterState (activity);
	
		//forward to:
		uncheckout (activity, ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
	 }
	
	/**
	 * Unlike uncheckout(), manager state is not checked here and folder children are not
	 * refreshed; the child checks apply only to the given activity.
	 */
	void uncheckout (IVfsActivity activity, ActionOnLocalDisc handleLocalFile) throws VfsException 
	{
		//to check if there are delta v workspace modifications
		try
		{
			checkIsModifiable();
		}    
		catch (VfsException ex)
		{
			VfsException e = new VfsException ("Uncheckout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
			
		if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
		{
	    	VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is not checked-out");
			throw new VfsException ("Uncheckout not possible: Folder item is not checked out");
		}
		
		// m_activities is keyed by the activity's absolute remote path; the item must be checked
		// out in exactly this activity.
		if (m_activities.get (activity.getAbsoluteRemotePath()) == null)
		{
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is not checked-out in the specified activity");
			throw new VfsException ("Uncheckout not possible: Folder item is not checked-out in the specified activity");
		}
		
		//check if folder item is deleted
		if (getLocationState() == VfsFolderItemLocationState.DELETED)
		{
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is deleted");
			throw new VfsException ("Uncheckout not possible: folder item is deleted");
		}
		
		if (this.asFolder() != null)
		{
			VfsFolder folder = (VfsFolder)this.asFolder();	
			if (folder.hasCheckedOutForDeleteFolderItems ((VfsActivity) activity ))
			{
				VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder still has children that were checked-out for delete");
			   throw new VfsException ("Uncheckout is not allowed: folder still has children that were checked out for delete");
			}
			if (folder.hasNewCreatedFolderItems ((VfsActivity) activity ))
			{
				VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder still has children that were added to repository");
				throw new VfsException ("Uncheckout is not allowed: folder still has children that were added to the repository");		
			}
		}
				
		//begin the progress monitor
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
		if (currentProgressMonitor.isCanceled())
		{
			VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : e.getMessage() + currentProgressMonitor.getCancellationReason());
			throw e;
		}
		currentProgressMonitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
		currentProgressMonitor.onSubTaskBegin(this.getName());

		boolean exceptionOccured = false;
		try
		{
			/**
		 	* Uncheckout Function
		 	*/
			pureUncheckout((VfsActivity) activity, handleLocalFile);
		}
		catch (VfsException e)
		{
			exceptionOccured=true;
			currentProgressMonitor.checkIfCanceledAndNotify();
			throw e;
		}
		finally
		{
			//refresh internal states of all activity items for this activity
			if (!getMacroLock())
			{
				refreshInternalStateAfterUncheckout ((VfsActivity)activity);
	
				VersionedFileSystemManager vfsManager = getVfsManager();	
				vfsManager.fireEventActivityItemsAddedOrRemoved (activity);
				if (exceptionOccured)
				{
					//failed entries whose items are no longer activity elements: FAILED->SUCCEEDED
					IVfsActivityElement [] elements =  activity.getElements();
					VfsActionRecorder actionRecorder = VfsActionRecorder.getInstance();
					ArrayList list = actionRecorder.getAllActionEntries();
					for (int i=0; i<list.size(); ++i)
					{
						IVfsActionRecorder.ActionEntry entry = (IVfsActionRecorder.ActionEntry) list.get(i);
						Object object = entry.getInvolvedObject();
						if (object instanceof IVfsActivityRecordedFolderItem && entry.getStatus() == VfsActionStatus.FAILED)
						{
							boolean found = false;	
							for (int j=0; j<elements.length; ++j)
							{
								if (elements[j].getAsActivityRecordedFolderItem().getAbsoluteRemotePath().equalsIgnoreCase(((IVfsActivityRecordedFolderItem)object).getAbsoluteRemotePath()))
								{
									found=true;
									break;
								}					
							}	
							if (!found)
							{
								IVfsActionRecorder.ActionEntry newEntry = new VfsActionEntry (entry.getType(), VfsActionStatus.SUCCEEDED, entry.getInvolvedObject(), entry.getDetails(), entry.getInvolvedType());							
								list.remove (i);
								list.add (i, newEntry);							
							}
						}
					}
				}
			}
			currentProgressMonitor.onProgress(1);
		}
	}
				
	private void pureUncheckout () throws VfsException
	{
		Iterator activityIterator = m_activities.values().iterator();
		while(activityIterator.hasNext())
		{
			VfsActivity activity = (VfsActivity) activityIterator.next();
			//if a macro operation is in progress -- only log the revert command
			if (m_macroLock)
			{
				IWorkingResource dvWorkingResource = getDvWorkingResource (activity);
				IResource resourceToBeReverted = dvWorkingResource;
				if (resourceToBeReverted == null)
				{
					resourceToBeReverted = getDvNewResource (activity);
				}
				((VFSOperationsManager) VFSOperationsManager.getInstance()).createRevertCommandForOperation 
				(this, resourceToBeReverted, activity, m_operation);
				return;
			}
			pureUncheckout (activity);
			// Refreshes after each activity's uncheckout, before the next activity is handled.
			refreshInternalStateAfterUncheckout (activity);
		}
	}
	
	void pureUncheckout (VfsActivity activity) throws VfsException
	{
		//if a macro operation is in progress -- only log data		
		if (m_macroLock)
		{
			IWorkingResource dvWorkingResource = getDvWorkingResource (activity); 	
		   IResource resourceToBeReverted = dvWorkingResource;
		   if (resourceToBeReverted == null)
		   {
		   	resourceToBeReverted = getDvNewResource (activity);
		   }
			//log the revert command and return 
			((VFSOperationsManager) VFSOperationsManager.getInstance()).createRevertCommandForOperation 
			(this, resourceToBeReverted, activity, m_operation);
		}
		else
		{
			pureUncheckout (activity, ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
		}
	}

	/**
	 * Under the macro lock only a revert command is recorded and nothing on the server or local
	 * disc changes.
	 */
	void pureUncheckout (VfsActivity activity, ActionOnLocalDisc handleLocalFile) throws VfsException
	{
		//isExclusive is taken here before the dvWorkingResource remove()
		boolean exclusive = isExclusiveCheckedOut();

		try
		{
			IWorkingResource dvWorkingResource = getDvWorkingResource (activity);
			
			//if a macro operation is in progress -- only log data		
			if (m_macroLock)
			{
				IResource resourceToBeReverted = dvWorkingResource;
				if (resourceToBeReverted == null)
				{
					resourceToBeReverted = getDvNewResource (activity);
				}
				//log the revert command and return 
				((VFSOperationsManager) VFSOperationsManager.getInstance()).createRevertCommandForOperation 
				(this, resourceToBeReverted, activity, m_operation);

				return;
			}
			else
			{
				//remove the working resource (folder and its items or delete)
				if (dvWorkingResource != null)
				{
		 			dvWorkingResource.remove();
				}
				else
				{
					ICreatedResource dvNewResource = getDvNewResource (activity);
			 		dvNewResource.remove();
				}
				
				// Details are given only for folders, whose added or deleted children are removed
				// with them.
				VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.SUCCEEDED, this, (this.asFolder() != null ? "Folder and its folder items which were added or deleted" : null));
			}
		}
		catch (VcmFailure vcmFailure)
		{
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
			throw new VfsException ("Uncheckout the folder item failed", vcmFailure);
		}

	 	//update the orig resource if it was exclusive - exclusive functionality
		if (exclusive)
		{
		   try
		   {
			   getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate (null);
		   }
		   catch (VcmFailure e)
		   {
			   LogUtil.logCaughtException (LOCATION, e);
		   }
		}
		// Reached only after a successful removal; handleLocalFile decides what happens to the
		// local file.
		refreshLocalFileSystemAfterUncheckout (handleLocalFile);
	}

	/**
	 * Defaults to resyncing the local file with the checked-out version.
	 */
	void refreshLocalFileSystemAfterUncheckout () throws VfsException
	{
		refreshLocalFileSystemAfterUncheckout (ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
	}
}
