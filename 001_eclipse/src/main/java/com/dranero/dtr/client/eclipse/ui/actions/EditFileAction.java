/*
 * Checks out the selected files for editing. isEnabled accepts a selection only when it passes the
 * same-workspace check and every element is a file allowing CHECKOUT_FOR_EDIT. execute warns about
 * files with open integration conflicts, asks for an activity unless the workspace uses its
 * default one, and passes all files to one EditAction together with the worker-thread monitor.
 * Each early return in execute ends the action before any edit starts.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

public class EditFileAction extends VfsObjectSelectionAction
{
	private static final String CONFLICT_DIALOG_TITLE = "Integration Conflict Found";
	private static final String BUTTON_LABEL_OPEN_VIEW = "Open Conflict View";
	private static final String BUTTON_LABEL_CONTINUE_CHECK_OUT = "Continue with Edit";
	private static final String BUTTON_LABEL_CANCEL_CHECK_OUT = "Cancel Edit";
	
	// Button identifiers for the Integration Conflict dialog.
	private static final int OPEN_VIEW_OPTION = 0;
	/**
	 * MessageDialog.open returns the index of the pressed button, so 1 is the second label, Cancel
	 * Edit; index 2, Continue with Edit, has no constant and falls through to the edit.
	 */
	private static final int CANCEL_OPTION_A = 1;
	/**
	 * -1 is what MessageDialog.open returns when the dialog is closed through the window rather
	 * than a button; it is handled like Cancel Edit.
	 */
	private static final int CANCEL_OPTION_B = -1;
	
	// @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#allowedMultipleSelection()
	protected boolean allowedMultipleSelection()
	{
		return true;
	}
	
	// @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#isEnabled(org.eclipse.jface.viewers.IStructuredSelection)
	protected boolean isEnabled(final IStructuredSelection selection)
	{
		if(!comeSelectionsFromSameWorkspace(selection))
		{
			return false;
		}
		// A single element that is not a file, or a file that does not allow the action, disables
		// it for the whole selection.
		for(final Iterator iter = selection.iterator(); iter.hasNext(); )
		{
			final Object item = iter.next();
			if(!(item instanceof IVfsFile))
			{
				return false;
			}
			if(!isActionEnabled((IVfsFile)item, VfsActionOnFolderItem.CHECKOUT_FOR_EDIT))
			{
				return false;
			}
		}
		return true;
	}
	
	// @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#runWithinWorkerThread()
	protected boolean runWithinWorkerThread()
	{
		return true;
	}
	
	// @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#execute(org.eclipse.jface.viewers.IStructuredSelection, org.eclipse.jface.action.IAction, com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor)
	protected void execute(final IStructuredSelection selection, final IAction action,
		final IVfsProgressMonitor workerThreadMonitor)
	{
		// The workspace is read from the first element only, which relies on the selection having
		// passed the same-workspace check in isEnabled.
		final IVfsWorkspace workspace = ((IVfsFile)selection.getFirstElement()).getWorkspace();
		final IVfsFile[] files = (IVfsFile[])Util.getArrayFromIterator(selection.iterator(), IVfsFile.class);
		
		// check the selected files for Integration Conflict before checkout
		String[] filesWithConflict = this.getFilesWithIntegrationConflict(files);
		
		if(filesWithConflict.length > 0)
		{
			// For two conflicting files a and b, the message lists "a" and "b" on their own
			// indented lines, then adds the recommendation after a blank line.
			String message = "The following files have open Integration Conflicts : \n ";
			for( int i = 0; i < filesWithConflict.length; i++){
				message += "\n " + filesWithConflict[i];
			}
			message += "\n\nIt is recommended to resolve the conflict(s) from the Integration Conflict View.";
			
			// open a confirmation window and ask the user if the edit operation should continue
			final MessageDialog warnDialog = new MessageDialog(this.getShell(), CONFLICT_DIALOG_TITLE, null, message,
				MessageDialog.WARNING, new String[] { BUTTON_LABEL_OPEN_VIEW, BUTTON_LABEL_CANCEL_CHECK_OUT, BUTTON_LABEL_CONTINUE_CHECK_OUT}, 0);
			// The last constructor argument, 0, makes Open Conflict View the default button.
			final int userResponse = warnDialog.open();

			if(userResponse == OPEN_VIEW_OPTION)
			{
				this.showInConflictView(workspace);
				return;
			}else if(userResponse == CANCEL_OPTION_A || userResponse == CANCEL_OPTION_B)
			{
				return;
			}
		}
		
		final IVfsActivity activity;
		// With a default activity, no dialog is shown and EditAction receives null as the
		// activity.
		if(WorkspacesWithDefaultActivity.usingDefaultActivity(workspace))
		{
			activity = null;
		}
		else
		{
			final SelectActivityDialog selectActivity = new SelectActivityDialog(getShell(), workspace);
			if(selectActivity.open() != Window.OK)
			{
				return;
			}
			// Only the first selected activity is used; any result other than OK ends the action
			// before the output view opens.
			activity = selectActivity.getActivitySelection()[0];
		}
		openCommandOutputView();
		// All files go into one EditAction; the third argument is 0 here, where EditFolderAction
		// passes its depth.
		executeFinalVfsAction(new EditAction(files, activity, 0, workerThreadMonitor));
	}
}
