package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Drop command for workspace resources dropped onto an activity. Each accepted file is added or
 * checked out for edit in that activity, and folders are walked recursively.
 */
public class ResourceAddEditToActivityCommand extends DNDCommand {

	private static final Location LOCATION = Location.getLocation(ResourceAddEditToActivityCommand.class);

	/**
	 * Constructor.
	 */
	public ResourceAddEditToActivityCommand() {
		super(IVfsActivity.class, ResourceTransfer.getInstance());
	}

	/**
	 * @see DNDCommand#execute(Object, String, DropTargetEvent)
	 */
	protected void execute(Object dropTargetData, String dropTargetType, DropTargetEvent event) {
		if (event.data == null && !(event.data instanceof IResource[])) {
			return;
		}
		// get the dragged resources
		IResource[] resources = (IResource[]) event.data;
		if (dropTargetData instanceof IVfsActivity) {
			IVfsActivityRecordedFolderItem[] items = DNDUtility
					.convertResourcesToFolderItems(resources);
			List errorFolderItems = new ArrayList();
			List droppingItems = new ArrayList();
			// Items are checked one at a time, so one rejected item does not reject the whole
			// drop.
			for (int i = 0; i < items.length; i++) {
				if (!AddEditUtility
						.checkVfsResourcesForAddEdit(
								new IVfsActivityRecordedFolderItem[] { items[i] },
								(IVfsActivity) dropTargetData)) {
					errorFolderItems.add(items[i]);
				} else {
					droppingItems.add(items[i]);
				}
			}
			if (errorFolderItems.size() > 0) {
				String error = DNDUtility.getAsText(errorFolderItems);
				showErrorMessage(
						"Selected activity could be used for the resources from different workspace(s):", //$NON-NLS-1$
						error);
			}
			items = (IVfsActivityRecordedFolderItem[]) droppingItems
					.toArray(new IVfsActivityRecordedFolderItem[droppingItems.size()]);
			// Also called when droppingItems is empty; the loop then does nothing.
			handleAddEdit(items, (IVfsActivity) dropTargetData);
		}
	}

	
	/**
	 * Adding and editing a folder item.
	 * 
	 * @param items Folder items.
	 * @param activity Activity.
	 */
	private void handleAddEdit(IVfsActivityRecordedFolderItem[] items, IVfsActivity activity) {
		for (int i = 0; i < items.length; i++) {
			// An item that is neither a file nor a folder is skipped without a message.
			if (items[i].asFile() != null) {
				handleFile(items[i].asFile(), activity);
			} else if (items[i].asFolder() != null) {
				handleFolder(items[i].asFolder(), activity);
			}
		}
	}

	/**
	 * Add or edit (depending on available actions) a file.
	 * 
	 * @param item File to add or edit.
	 * @param activity Activity where the action will be performed.
	 */
	private void handleFile(IVfsFile item, IVfsActivity activity) {
		boolean isEdit = DNDUtility.hasAvailableAction(item,
				VfsActionOnFolderItem.CHECKOUT_FOR_EDIT);
		boolean isAdd = DNDUtility.hasAvailableAction(item, VfsActionOnFolderItem.CREATE_AND_CHECKOUT);
		// Edit wins when both actions are available. A file with neither action is skipped
		// silently.
		if (isEdit) {
			editItem(item, activity);
		} else if (isAdd) {
			addItem(item, activity);
		}
	}

	/**
	 * Add or edit files from the folder.
	 * 
	 * @param item Folder.
	 * @param activity Activity where the action will be performed.
	 */
	private void handleFolder(IVfsFolder item, IVfsActivity activity) {
		try {
			// A VfsException is logged and ends only this folder's walk; children already handled
			// stay done.
			IVfsFolderItem[] folderItems = item.refreshFolderItems();
			for (int i = 0; i < folderItems.length; i++) {
				if (folderItems[i].asFile() != null) {
					handleFile(folderItems[i].asFile(), activity);
				} else if (folderItems[i].asFolder() != null) {
					// The recursion covers the whole subtree, so its depth follows the folder
					// nesting.
					handleFolder(folderItems[i].asFolder(), activity);
				}
			}
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
		}
	}

	/**
	 * Add an Item
	 * 
	 * @param item - folder item
	 * @param activity - Activity to add
	 */
	private void addItem(IVfsActivityRecordedFolderItem item, IVfsActivity activity) {
		AddAction addAction = new AddAction(new IVfsActivityRecordedFolderItem[] { item },
				activity, Integer.MAX_VALUE);
		// Each file gets its own action, run synchronously, so the drop returns only after every
		// file was processed.
		VfsActionManager.getInstance().doSynchronously(addAction);
	}

	/**
	 * Edit an Item
	 * 
	 * @param item - folder item
	 * @param activity - Activity to add
	 */
	private void editItem(IVfsActivityRecordedFolderItem item, IVfsActivity activity) {
		EditAction editAction = new EditAction(new IVfsActivityRecordedFolderItem[] { item },
				activity, Integer.MAX_VALUE);
		VfsActionManager.getInstance().doSynchronously(editAction);
	}
}
