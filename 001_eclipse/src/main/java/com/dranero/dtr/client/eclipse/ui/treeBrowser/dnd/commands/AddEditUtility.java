package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

/**
 * This class is contains utility functions that are used by the "ADD/EDIT" functionality while dealing 
 * Integration conflicts and also dropping Vfs resources on Local resources folders. 
 */
class AddEditUtility {

	/**
	 * If the passed instance is a <code>IVfsActivityRecordedFolderItem</code> or
	 * <code>IVfsIntegrateCollision</code>, it returns workspace associated with the
	 * instance.
	 * 
	 * @param data Instance of a class
	 * @return <code>IVfsWorkspace</code>
	 */
	public static IVfsWorkspace getWorkspace(final Object data) {
		// Any other type, including null since instanceof is false for null, yields a null
		// workspace.
		IVfsWorkspace workspace = null;
		if (data instanceof IVfsActivityRecordedFolderItem) {
			IVfsActivityRecordedFolderItem activityRecordedFolderItem = (IVfsActivityRecordedFolderItem) data;
			workspace = activityRecordedFolderItem.getWorkspace();
		} else if (data instanceof IVfsIntegrateCollision) {
			IVfsIntegrateCollision intergrateConflict = (IVfsIntegrateCollision) data;
			workspace = intergrateConflict.getWorkspace();
		}
		return workspace;
	}

	/**
	 * @param folderItem Instance of <code>IVfsFolderItem</code>
	 * @param parentActivity Instance of <code>IVfsActivity</code>
	 * @return boolean
	 */
	private static boolean checkEditPrerequisites(final IVfsActivityRecordedFolderItem folderItem,
		final IVfsActivity parentActivity) {
		// Files and folders count as editable only when checkout-for-edit is available; an item
		// that is neither passes this check.
		if (folderItem.asFile() != null) {
			return DNDUtility.hasAvailableAction(folderItem, VfsActionOnFolderItem.CHECKOUT_FOR_EDIT);
		} else if (folderItem.asFolder() != null) {
			return DNDUtility.hasAvailableAction(folderItem, VfsActionOnFolderItem.CHECKOUT_FOR_EDIT);
		}
		return true;
	}

	/**
	 * Checks whether the item can be added in the passed activity.
	 * 
	 * @param folderItem Instance of <code>IVfsActivityRecordedFolderItem</code>
	 * @param parentActivity Instance of <code>IVfsActivity</code>
	 * @return boolean
	 */
	private static boolean checkAddPrerequisites(final IVfsActivityRecordedFolderItem folderItem, final IVfsActivity parentActivity) {

		// Files need CREATE_AND_CHECKOUT and folders need ADD_INF; an item that is neither skips
		// straight to the parent test.
		if (folderItem.asFile() != null) {
			final boolean canAdd = DNDUtility.hasAvailableAction(folderItem, VfsActionOnFolderItem.CREATE_AND_CHECKOUT);
			if (!canAdd)
				return false;
		} else if (folderItem.asFolder() != null) {
			final boolean canAddFolder = DNDUtility.hasAvailableAction(folderItem, VfsActionOnFolderItem.ADD_INF);
			if (!canAddFolder)
				return false;
		}
		// check if the parent folder of the item is checked out for delete OR
		// has been added in another activity .
		try {
			// The parent has to be a folder; any other parent, null included, means the item
			// cannot be added.
			final IVfsFolderItem parent = folderItem.getParent();
			if (!(parent instanceof IVfsFolder)) {
				return false;
			}
			final IVfsFolder parentFolder = (IVfsFolder) parent;
			final VfsFolderItemActivityState state = parentFolder.getActivityState();
			// Adding under a parent checked out for delete is refused. Under a parent checked out
			// for create, it is allowed only when that parent's first open activity is the target
			// activity.
			if (state.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
				return false;
			} else if (state.equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)) {
				final IVfsActivity activities[] = parentFolder.getOpenActivities();
				if (!activities[0].equals(parentActivity)) {
					return false;
				}
			}
		} catch (VfsException e) {
			// A repository error while reading the parent's state is logged and treated as "cannot
			// add".
			LogUtil.logException(LOCATION, e);
			return false;
		}
		return true;
	}

	/**
	 * Check if the passed Vfs resources are applicable for "ADD/EDIT" in the <code>IVfsActivity</code>
	 * passed.
	 *  
	 * @param data Instances of Vfs resources
	 * @param activity Instance of <code>IVfsActivity</code>
	 * @return boolean
	 */
	public static boolean checkVfsResourcesForAddEdit(final Object[] data, final IVfsActivity activity) {
		
		// True as soon as one element qualifies, so a mixed selection passes if any single item
		// can be handled. Null or empty data gives false.
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				if (data[i] instanceof IVfsActivityRecordedFolderItem) {
					final IVfsActivityRecordedFolderItem folderItem = (IVfsActivityRecordedFolderItem)data[i];
					final boolean canEdit = checkEditPrerequisites(folderItem, activity); 
					final boolean canAdd = checkAddPrerequisites(folderItem, activity);
					if (canAdd || canEdit) {
						return true;
					}
				} else if (data[i] instanceof IVfsIntegrateCollision) {
					final IVfsIntegrateCollision collision = (IVfsIntegrateCollision) data[i];
					// A collision qualifies only if it has no merge version yet and belongs to the
					// same workspace as the activity.
					if (collision.getMergeVersion() == null
						&& collision.getWorkspace().equals(activity.getWorkspace())) {
							return true;
					}
				}
			}
			return false;
		}
		
		return false;
	}
	
	/**
	 * Check if the passed Vfs resources are applicable for "ADD/EDIT" in the <code>IVfsWorkspace</code>
	 * passed.
	 * 
	 * @param data Instances of Vfs resouces
	 * @param workspace Instance of <code>IVfsWorkspace</code>
	 * @return boolean
	 */
	public static boolean checkVfsResourceForAddEdit(final Object data, final IVfsWorkspace workspace) {
		
		// Single-item variant; a null workspace or null data is rejected up front.
		if (workspace == null || data == null)
			return false;

		if (data instanceof IVfsActivityRecordedFolderItem) {
			final IVfsActivityRecordedFolderItem folderItem = (IVfsActivityRecordedFolderItem) data;
			if (folderItem != null) {
				if (folderItem == null)
					return false;
				// Items from a different workspace are never accepted.
				if (!workspace.equals(folderItem.getWorkspace()))
					return false;
				boolean canEdit = false;
				boolean canAdd = false;
				// Unlike the array variant, there is no parent-folder test here. Folders are
				// considered only while NOT_CHECKED_OUT, and they use CHECKOUT_FOR_EDIT_1 rather
				// than CHECKOUT_FOR_EDIT.
				if (folderItem.asFile() != null) {
					canEdit = DNDUtility.hasAvailableAction(folderItem, VfsActionOnFolderItem.CHECKOUT_FOR_EDIT);
					canAdd = DNDUtility.hasAvailableAction(folderItem, VfsActionOnFolderItem.CREATE_AND_CHECKOUT);
				} else if (folderItem.asFolder() != null
					&& folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
						canEdit = DNDUtility.hasAvailableAction(folderItem, VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_1);
						canAdd = DNDUtility.hasAvailableAction(folderItem, VfsActionOnFolderItem.ADD_INF);
				}
				if (canAdd || canEdit) {
					return true;
				}
			}
		} else if (data instanceof IVfsIntegrateCollision) {
			final IVfsIntegrateCollision collision = (IVfsIntegrateCollision) data;
			// A collision that already has a merge version falls through to false.
			if (collision.getMergeVersion() == null) {
				return (collision.getWorkspace().equals(workspace));
			}
		}
		
		return false;
	}
	
	/**
	 * Performs "ADD/EDIT" on the passed items.
	 * 
	 * @param data Instances of Vfs resources
	 * @param activity Instance of <code>IVfsActivity</code>
	 */
	public static void handleAddEdit(final Object[] data, final IVfsActivity activity) {
		// Unlike the check methods, data must not be null. Each element is handled on its own, so
		// one failure does not stop the rest.
		for (int i = 0; i < data.length; i++) {
			if (data[i] instanceof IVfsIntegrateCollision) {
				final IVfsIntegrateCollision collision = (IVfsIntegrateCollision) data[i];
				try {
					// The merge version is created in the collision's own workspace, not in the
					// activity's. A failure is logged and also reported in the error logbook.
					collision.createMergeVersion(activity, collision.getWorkspace());
				} catch (VfsException e) {
					LogUtil.logException(LOCATION, e);
					Logbook.getErrorChapter().print(
						"Create merge version for Intergate Conflict failed.");
				}
			} else if (data[i] instanceof IVfsActivityRecordedFolderItem) {
				final IVfsActivityRecordedFolderItem folderItem = (IVfsActivityRecordedFolderItem) data[i];
				if (folderItem.asFile() != null) {
					handleFile(folderItem.asFile(), activity);
				} else if (folderItem.asFolder() != null) {
					// Folders are walked recursively, and every contained file gets the
					// edit-or-add treatment.
					handleFolder(folderItem.asFolder(), activity);
				}
			}
		}
	}
	
	/**
	 * Performs "EDIT/ADD" action on file.
	 * 
	 * @param file Instance of <code>IVfsFile</code>
	 * @param activity Instance of <code>IVfsActivity</code>
	 */
	private static void handleFile(final IVfsFile file, final IVfsActivity activity) {
		final boolean canEdit = DNDUtility.hasAvailableAction(file, VfsActionOnFolderItem.CHECKOUT_FOR_EDIT);
		final boolean canAdd = DNDUtility.hasAvailableAction(file, VfsActionOnFolderItem.CREATE_AND_CHECKOUT);
		// Edit wins when both actions are available. When neither is available the file is skipped
		// without notice.
		if (canEdit) {
			AddEditUtility.editItem(file, activity);
		} else if (canAdd) {
			AddEditUtility.addItem(file, activity);
		}
	}

	/**
	 * Performs "EDIT/ADD" on folders recurseively.
	 * 
	 * @param folder
	 * @param activity
	 */
	private static void handleFolder(final IVfsFolder folder, final IVfsActivity activity) {
		try {
			// Children are reloaded before the walk. An error here is logged and abandons only
			// this folder, because each recursive call catches its own errors and the caller
			// continues with its siblings.
			final IVfsFolderItem[] refreshFolderItems = folder.refreshFolderItems();
			for (int i = 0; i < refreshFolderItems.length; i++) {
				if (refreshFolderItems[i].asFile() != null) {
					handleFile(refreshFolderItems[i].asFile(), activity);
				} else if (refreshFolderItems[i].asFolder() != null) {
					handleFolder(refreshFolderItems[i].asFolder(), activity);
				}
			}
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
		}
	}
	
	/**
	 * Performs "ADD" on the <code>IVfsActivityRecordedFolderItem</code> passed.
	 * 
	 * @param item Instance of <code>IVfsActivityRecordedFolderItem</code>
	 * @param activity Instance of <code>IVfsActivity</code>
	 */
	private static void addItem(final IVfsActivityRecordedFolderItem item, final IVfsActivity activity) {
		// Runs synchronously, so each item finishes before the next one in the selection is
		// started.
		VfsActionManager.getInstance().doSynchronously(
			new AddAction(new IVfsActivityRecordedFolderItem[] { item }, activity, Integer.MAX_VALUE));
	}

	/**
	 * Performs "EDIT" on the <code>IVfsActivityRecordedFolderItem</code> passed.
	 * 
	 * @param item Instance of <code>IVfsActivityRecordedFolderItem</code>
	 * @param activity Instance of <code>IVfsActivity</code>
	 */
	private static void editItem(final IVfsActivityRecordedFolderItem item, final IVfsActivity activity) {
		// Synchronous for the same reason as addItem: items are processed strictly one after
		// another.
		VfsActionManager.getInstance().doSynchronously(
			new EditAction(new IVfsActivityRecordedFolderItem[] { item }, activity, Integer.MAX_VALUE));
	}
	
    /**
     * Location to use for logging
     */
    private static final Location LOCATION = Location.getLocation(AddEditUtility.class);

}
