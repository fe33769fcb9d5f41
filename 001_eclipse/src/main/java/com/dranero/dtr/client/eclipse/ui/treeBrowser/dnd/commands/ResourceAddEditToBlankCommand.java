/*
 * Handles workspace resources dropped onto the tree without a specific target. Each resource is
 * mapped through its team provider to a repository folder item and workspace, then checked for add
 * or edit. Items that pass are checked out in an activity chosen per workspace, and items that
 * fail are reported in one error dialog without stopping the rest. The activity for a workspace
 * comes from its default or from a selection dialog. It is then cached for the rest of the drop,
 * so each workspace is resolved only once when resolution succeeds.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.ui.part.ResourceTransfer;

public class ResourceAddEditToBlankCommand extends DNDCommand {
	
	private static final Location LOCATION = Location.getLocation(ResourceAddEditToBlankCommand.class);
	/**
	 * Maps each workspace to the activity chosen for it. The map is cleared at the start of each
	 * drop's processing, so choices from an earlier drop are not reused.
	 */
	private HashMap fActivities = new HashMap();

	/**
	 * Consgtructor 
	 */
	public ResourceAddEditToBlankCommand() {
		// Declares no drop-target type; only resource transfer data is matched.
		super(null, ResourceTransfer.getInstance());
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands.DNDCommand#execute(java.lang.Object,
	 *      java.lang.String, org.eclipse.swt.dnd.DropTargetEvent)
	 */
	protected void execute(Object dropTargetData, String dropTargetType, DropTargetEvent event) {
		List runnables = new ArrayList();
		List errorFolderItems = new ArrayList();
		IResource[] dragData = (IResource[])event.data;
		for (int i = 0; i < dragData.length; i++) {
			IResource resource = dragData[i];
			DAVTeamProvider provider = BluebirdPlugin.getDAVTeamProvider(resource);
			IVfsWorkspace workspace = null;
			IVfsFolderItem folderItem = null;
			// For a resource with no team provider, both values stay null and are passed to the
			// check as they are.
			if (provider != null) {
				folderItem = provider.getFolderItem(resource);
				workspace = AddEditUtility.getWorkspace(folderItem);
			}
			if (AddEditUtility.checkVfsResourceForAddEdit(folderItem, workspace)) {
				runnables.add(folderItem);
			} else {
				// When no folder item could be found, the raw resource is reported so the dialog
				// can still name it.
				if (folderItem == null) {
					errorFolderItems.add(dragData[i]);
				} else {
					errorFolderItems.add(folderItem);
				}
			}
		}
		if (errorFolderItems.size() > 0) {
			String error = DNDUtility.getAsText(errorFolderItems);
			showErrorMessage("Some item(s) couldn't be checkouted in a activity.", //$NON-NLS-1$
					error);
		}
		if (runnables.size() > 0) {
			fActivities.clear();
			IVfsActivityRecordedFolderItem[] items = (IVfsActivityRecordedFolderItem[])Util.getArrayFromIterator(runnables.iterator(), IVfsActivityRecordedFolderItem.class);

			// Items are handled one at a time because each one may belong to a different workspace
			// and so need a different activity.
			for (int i = 0; i < items.length; i++) {
				IVfsActivity activity = getActivity(items[i]);
				AddEditUtility.handleAddEdit(new Object[] {items[i]}, activity);
			}
		}
	}
	
	
	/**
	 * Return activity to checkout items
	 *  
	 * @param elementWorkspace - Element whose workspace is used
	 * @return Activity 
	 */
	private IVfsActivity getActivity(Object elementWorkspace) {
		IVfsWorkspace workspace = AddEditUtility.getWorkspace(elementWorkspace);
    	if (workspace == null) {
    		return null;
    	}

		IVfsActivity activity = null;
		// On a cache hit, a workspace already resolved during this drop reuses its activity
		// without showing another dialog.
		if (fActivities.get(workspace) != null) {
			activity = (IVfsActivity)fActivities.get(workspace);
		} else {
			if (WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {
				try {
					activity = workspace.getDefaultActivity();
				} catch (VfsException e) {
					LogUtil.logException(LOCATION, e);
					return null;
				}
			} else {
				// With no default activity, the user picks one; only the first selected activity
				// is used.
				SelectActivityDialog dialog = new SelectActivityDialog(getShell(), workspace);
				int ret = dialog.open();
				// Cancelling returns null before anything is cached, so the dialog appears again
				// for the next dropped item from the same workspace.
				if (ret == Window.CANCEL) {
					return null;					
				}
				IVfsActivity[] acts = dialog.getActivitySelection();
				activity = acts[0];
			}
			// A successful result from either the default or the dialog is cached under its
			// workspace.
			fActivities.put(workspace, activity);
		}
		return activity;
	}
}
