/*
 * Handles files dropped from the operating system onto an activity. Each dropped path is converted
 * to a recorded folder item, and items from a workspace other than the activity's are filtered
 * out. The remaining items are added or edited in that activity. Paths that cannot be converted
 * and items from other workspaces are reported together in one error dialog before the remaining
 * items are processed.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;

public class FileAddEditToActivityCommand extends DNDCommand {

	/**
	 * Constructor
	 */
	public FileAddEditToActivityCommand() {
		// Matches only activity drop targets, and only accepts file-path data from the system file
		// transfer.
		super(IVfsActivity.class, FileTransfer.getInstance());
	}

	/**
	 * @see DNDCommand#execute(Object, String, DropTargetEvent)
	 */
	protected void execute(Object dropTargetData, String dropTargetType, DropTargetEvent event) {
		if (event.data == null && !(event.data instanceof String[])) {
			return;
		}
		// get the dragged strings
		String[] filenames = ((String[]) event.data);
		// The method makes two passes, one to convert the paths and one to filter by workspace.
		// errorFolderItems collects failures from both passes, so it holds unconverted path
		// strings as well as folder items.
		List folderItems = new ArrayList();
		List errorFolderItems = new ArrayList();
		for (int i = 0; i < filenames.length; i++) {
			IVfsActivityRecordedFolderItem folderItem = DNDUtility
					.convertToFolderItem(filenames[i]);
			if (folderItem != null) {
				folderItems.add(folderItem);
			} else {
				errorFolderItems.add(filenames[i]);
			}
		}
		IVfsActivityRecordedFolderItem[] addedEditedItems = (IVfsActivityRecordedFolderItem[]) Util
				.getArrayFromIterator(folderItems.iterator(),
						IVfsActivityRecordedFolderItem.class);
		IVfsActivity targetActivity = (IVfsActivity) dropTargetData;
		// The list is reused to hold the result of the second pass, so it must be emptied here;
		// otherwise every converted item would be added a second time.
		folderItems.clear();
		for (int i = 0; i < addedEditedItems.length; i++) {
			// check if the activity destination belongs to the same workspace
			// as the items
			if (targetActivity.getWorkspace().equals(addedEditedItems[i].getWorkspace())) {
				folderItems.add(addedEditedItems[i]);
			} else {
				errorFolderItems.add(addedEditedItems[i]);
			}
		}

		// make error message
		if (errorFolderItems.size() > 0) {
			String error = DNDUtility.getAsText(errorFolderItems);
			showErrorMessage("Selected activity could be used for the resources from different workspace(s).", //$NON-NLS-1$
					error);
		}

		// If no item survives both passes, no add or edit starts, although the error dialog may
		// already have been shown.
		if (folderItems.size() > 0) {
			addedEditedItems = (IVfsActivityRecordedFolderItem[]) Util.getArrayFromIterator(
					folderItems.iterator(), IVfsActivityRecordedFolderItem.class);
			AddEditUtility.handleAddEdit(addedEditedItems, targetActivity);
		}
	}
}
