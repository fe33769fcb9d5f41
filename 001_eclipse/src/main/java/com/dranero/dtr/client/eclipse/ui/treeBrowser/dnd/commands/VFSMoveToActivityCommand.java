/*
 * Moves activity-recorded folder items dropped on an activity node into that activity.
 * checkSourceElements accepts an item only if it is open in some activity, belongs to the
 * destination's workspace and is not already in the destination. performAction casts the sources,
 * and moveToActivity finds each item's current activity and runs a synchronous MoveAction from it
 * to the destination. isInActivity confirms membership by refreshing an activity and scanning its
 * open elements.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.VfsResourceTransfer;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.MoveAction;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;

public class VFSMoveToActivityCommand extends VFSDNDCommand {
	
	private final static Location LOCATION = Location.getLocation(VFSMoveToActivityCommand.class);

	public VFSMoveToActivityCommand() {
		super(IVfsActivity.class);
	}

	/**
	 * The base class calls this with one element at a time to split valid from invalid items, and
	 * with the whole selection from isValid.
	 */
	protected boolean checkSourceElements(final Object[] sourceElements, final Object destination) {
		final IVfsActivity destActivity = (IVfsActivity) destination;
		final IVfsWorkspace activityWS = destActivity.getWorkspace();
		for (int i = 0; i < sourceElements.length; i++) {
			if(!(sourceElements[i] instanceof IVfsActivityRecordedFolderItem)){
				return false;
			}
			final IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) sourceElements[i];
			// An item open in no activity has no activity to move from.
			if(item.getOpenActivities().length==0){
				return false;
			}
			if(!activityWS.equals(item.getWorkspace())){
				return false;
			}
			// The parent is the tree node the item was dragged from, as recorded by the transfer.
			final Object parent = VfsResourceTransfer.getInstance().getParentObject(item);
			if(parent!=null && parent instanceof IVfsActivity){
				// item dragged from an activity: valid unless dropped onto the same one
				return !destActivity.equals(parent);
			}else{
				// Without a recorded parent there is no drag source to judge, so the item is
				// rejected.
				if(parent==null){
					return false;
				}
				// Dragged from a node that is not an activity: rejected if the destination already
				// holds it, so an item open in activities A and B cannot be dropped on B.
				final IVfsActivity[] activities = item.getOpenActivities();
				for (int j = 0; j < activities.length; j++) {
					if(destActivity.equals(activities[j])) return false;
				}
			}
		}
		return true;
	}
	
	protected void performAction(final Object[] sourceElements, final Object destination) {
		// The casts assume checkSourceElements has already accepted only
		// IVfsActivityRecordedFolderItem sources.
		IVfsActivityRecordedFolderItem[] folderItems = new IVfsActivityRecordedFolderItem[sourceElements.length];
		for (int i = 0; i < folderItems.length; i++) {
			folderItems[i] = (IVfsActivityRecordedFolderItem)sourceElements[i];
		}
		IVfsActivity destActivity = (IVfsActivity)destination;
		moveToActivity(folderItems,destActivity);
	}
	
	
	private void moveToActivity(final IVfsFolderItem[] folderItems,final IVfsActivity destinatioActivity) {
		for (int i = 0; i < folderItems.length; i++) {
			final IVfsActivityRecordedFolderItem item = folderItems[i].asActivityRecordedFolderItem();
			
			if(item!=null){
				final Object parentItem = VfsResourceTransfer.getInstance().getParentObject(item);
				// The source activity is the tree parent when the item came from an activity,
				// otherwise the first open activity whose refreshed contents include the item.
				IVfsActivity parentActivity = null;
				if(parentItem != null && parentItem instanceof IVfsActivity){
					parentActivity = (IVfsActivity) parentItem;
				}else{
					final IVfsActivity[] openActivities = item.getOpenActivities();
					for (int j = 0; j < openActivities.length && parentActivity == null; j++) {
						if(isInActivity(openActivities[j], item)){
							parentActivity = openActivities[j];
						}
					}
				}
				//check if item is part of the parent activity
				if(isInActivity(parentActivity, item)){
					// Items whose source activity cannot be confirmed are skipped without notice,
					// and each move finishes before the next item is handled.
					fActionManager.doSynchronously(new MoveAction(item, parentActivity, destinatioActivity));
				}
			}
				
			
		}
	}
	
	private boolean isInActivity(IVfsActivity parentActivity, IVfsActivityRecordedFolderItem item) {
		
		
		if (parentActivity != null && item != null){
			try {
				// Refreshed on every lookup, so scanning several open activities refreshes each
				// one it reaches.
				parentActivity.refresh();
				final IVfsActivityRecordedFolderItem[] items = parentActivity.getElementsFromOpenActivity();
				for (int j = 0; j < items.length; j++) {
					if(items[j].equals(item)){
						return true;
					}
				}
			} catch (VfsException e) {
				// A failed refresh or read is logged and the item counts as not in the activity.
				LogUtil.logCaughtException(LOCATION, e);
			}
		}
		return false;
	}

	public void setDNDResponse(DropTargetEvent event) {
		event.detail = DND.DROP_MOVE;
	}

	protected String getErrorMessage() {
		return "";
	}
}
