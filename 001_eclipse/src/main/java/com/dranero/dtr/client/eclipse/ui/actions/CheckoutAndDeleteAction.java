/*
 * Deletes a multi-selection of activity-recorded folder items that all belong to one workspace.
 * isEnabled admits the selection only when every element is such an item and the
 * checkout-and-delete action is enabled on it. execute then runs on a worker thread: it warns
 * about items with open integration conflicts, picks an activity unless the workspace uses its
 * default one, and hands a DeleteAction to executeFinalVfsAction.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.DeleteAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

/**
 * 
 *         Action for delete
 */
public class CheckoutAndDeleteAction extends VfsObjectSelectionAction {
	private static final String CONFLICT_DIALOG_TITLE = "Integration Conflict Found";
	private static final String BUTTON_LABEL_OPEN_VIEW = "Open Conflict View";
	private static final String BUTTON_LABEL_CONTINUE_CHECK_OUT = "Continue with Delete";
	private static final String BUTTON_LABEL_CANCEL_CHECK_OUT = "Cancel Delete";
	/**
	 * Indices into the button array built in execute: 0 is the open-view button and 1 the cancel
	 * button. The third button, continue, is index 2. The value -1 is handled as cancel as well,
	 * as JFace returns it when the dialog is closed without a button.
	 */
	private static final int OPEN_VIEW_OPTION = 0;
	private static final int CANCEL_OPTION_A = 1;
	private static final int CANCEL_OPTION_B = -1;

	@Override
	protected boolean allowedMultipleSelection() {
		return true;
	}

	@Override
	protected boolean isEnabled(IStructuredSelection selection) {
		// Selection from the same workspace?
		if (!comeSelectionsFromSameWorkspace(selection)) {
			return false;
		}
		// All selected elements must be IVfsActivityRecordedFolderItem objects
		for (Iterator iter = selection.iterator(); iter.hasNext();) {
			Object item = iter.next();
			if (!(item instanceof IVfsActivityRecordedFolderItem)) {
				return false;
			}
			// All selected elements must be deletable
			if (!isActionEnabled((IVfsActivityRecordedFolderItem) item, VfsActionOnFolderItem.CHECKOUT_AND_DELETE)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean runWithinWorkerThread() {
		return true;
	}

	@Override
	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {

		// Get workspace from selection, all selections come from the same
		// workspace
		IVfsWorkspace workspace = ((IVfsActivityRecordedFolderItem) selection.getFirstElement()).getWorkspace();

		// The cast of every element is valid only because isEnabled has already rejected any other
		// element type.
		IVfsActivityRecordedFolderItem[] folderItems = (IVfsActivityRecordedFolderItem[]) Util.getArrayFromIterator(selection
				.iterator(), IVfsActivityRecordedFolderItem.class);

		// check for conflicting files
		String[] filesWithConflict = getFilesWithIntegrationConflict(folderItems);
		if (filesWithConflict.length > 0) {
			String conflictMessage = "The following files have open Integration Conflicts : \n ";
			for (int i = 0; i < filesWithConflict.length; i++) {
				// Each conflicting file goes on its own line, so files "a" and "b" add "\n a" and
				// "\n b" after the header.
				conflictMessage = conflictMessage + "\n " + filesWithConflict[i];
			}
			conflictMessage = conflictMessage + "\n\nIt is recommended to resolve the conflict(s) from the Integration Conflict View.";
			// user response asked
			MessageDialog warnDialog = new MessageDialog(getShell(), CONFLICT_DIALOG_TITLE, null, conflictMessage,
					MessageDialog.WARNING, new String[] { BUTTON_LABEL_OPEN_VIEW, BUTTON_LABEL_CANCEL_CHECK_OUT, BUTTON_LABEL_CONTINUE_CHECK_OUT }, OPEN_VIEW_OPTION);
			int userResponse = warnDialog.open();
			// Only the continue button (index 2) matches neither branch, so that response falls
			// through to the deletion below.
			if (userResponse == OPEN_VIEW_OPTION) {
				showInConflictView(workspace);
				return;
			} else if (userResponse == CANCEL_OPTION_A || userResponse == CANCEL_OPTION_B) {
				return; // delete is cancelled
			}
		}

		IVfsActivity activity = null;
		// When the workspace uses its default activity, activity stays null and DeleteAction
		// receives null.
		if (!WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {

			// Activity protocol used
			// Let consumer select activity
			SelectActivityDialog selectActivity = new SelectActivityDialog(getShell(), workspace);

			if (selectActivity.open() != Window.OK) {
				return;
			}

			// Only the first selected activity is used, even if the dialog returned several.
			activity = selectActivity.getActivitySelection()[0];
		}

		// The output view is opened before the delete starts, so the command output can be shown
		// in it.
		openCommandOutputView();
		// execute delete
		executeFinalVfsAction(new DeleteAction(folderItems, activity));
	}

	@Override
	protected boolean executeFinalVfsActionWithProgressMonitor() {
		return true;
	}

	/**
	 * This is the negation of the method above, so it returns false as long as that one returns
	 * true.
	 */
	protected boolean executeFinalVfsActionWithWorkerThreadProgressMonitor() {
		return !executeFinalVfsActionWithProgressMonitor();
	}

}
