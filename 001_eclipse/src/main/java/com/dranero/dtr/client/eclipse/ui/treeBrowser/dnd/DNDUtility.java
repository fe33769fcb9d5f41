/*
 * Helper routines for the repository tree's drag and drop. They check whether a folder item or
 * activity currently allows a given action, and turn selections, workspace resources and path
 * strings into activity-recorded folder items. They also build a quoted text listing of dragged
 * objects and find the tree parents of a selected object in an open repository view. All methods
 * are static and keep no state besides the log location and a shared empty array; items that
 * cannot be resolved are dropped rather than reported.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DNDUtility {
	private static final Location LOCATION = Location.getLocation(DNDUtility.class);
	/**
	 * Zero-length result that convertToFolderItems returns when no path resolves, so that case
	 * allocates nothing.
	 */
	private static final IVfsActivityRecordedFolderItem[] EMPTY_VFS_ARRAY = new IVfsActivityRecordedFolderItem[0];
	   
    /**
     * Compares by identity against the actions the item reports for its present state; an empty
     * action array yields false.
     */
    public static boolean hasAvailableAction(IVfsFolderItem item, VfsActionOnFolderItem action) {
        VfsActionOnFolderItem[]  availableActions = item.getActionsForCurrentState();
        for (int i = 0; i < availableActions.length; i++) {
            if (availableActions[i] == action) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Same identity test for activities; if the activity cannot report its actions, the exception
	 * is logged and the answer is false.
	 */
	public static boolean hasAvailableAction(IVfsActivity activity, VfsActionOnActivity action) {
		try {
			VfsActionOnActivity[] availableActions = activity.getActionsForCurrentState();
			for (int i = 0; i < availableActions.length; i++) {
				if (availableActions[i] == action) {
					return true;
				}
			}
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
		}
		return false;	
	}

	/**
	 * Builds one line per element, each preceded by a newline, so the result starts with a newline
	 * and is empty for an empty list. Closed-activity wrappers are unwrapped first. Activities and
	 * workspaces get a type prefix: an activity named Fix gives the line Activity - "Fix", while a
	 * file gives only its quoted absolute path.
	 */
	public static String getAsText(List list) {
		StringBuffer message = new StringBuffer();
		String type;
		String msg;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (element instanceof ClosedActivityWrapper) {
				element = ((ClosedActivityWrapper)element).activity;
			}
			
			type = null;
			if (element instanceof File) {
				msg = ((File)element).getAbsolutePath();
			}
			else if (element instanceof IResource) {
				msg = ((IResource)element).getLocation().toOSString();
			} else if (element instanceof IVfsActivity) {
				type = "Activity";
				try {
					msg = ((IVfsActivity)element).getDisplayName();
				} catch (VfsException e) {
					LogUtil.logException(LOCATION, e);
					msg = "couldn't retrieve activity display name";
				}
			} else if (element instanceof IVfsWorkspace) {
				type = "Workspace";
				try {
					msg = ((IVfsWorkspace)element).getBrowsePath();
				} catch (VfsException e) {
					LogUtil.logException(LOCATION, e);
					msg = "couldn't retrieve workspace display name";
				}
			} else if (element instanceof IVfsFolderItem) {
				msg = ((IVfsFolderItem)element).getLocalPath();
			} else {
				msg = element.toString();
			}
						
			// type stays null for files, resources, folder items and other objects, so those lines
			// carry no prefix.
			if (type == null || type.equals("")) {
				message.append("\n\"" + msg + "\"");
			} else {
				message.append("\n" + type + " - \"" + msg + "\"");
			}
		}
				
		return message.toString();
	}
	
	/**
	 * converts an ISelection object into an array
	 */
	public static Object[] convertSelction(ISelection selection) {
		// Non-structured or empty selections give an empty array rather than null, so callers can
		// iterate without a null check.
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			return new IVfsActivityRecordedFolderItem[0];
		} 
		
		Object[] returnValue = null;
		IStructuredSelection sel = (IStructuredSelection)selection;
						
		returnValue = Util.getArrayFromIterator(sel.iterator(), Object.class);
		
		return returnValue;		
	}

	/**
	 * Resources without a team provider, or whose provider has no folder item for them, are
	 * skipped, so the result can be shorter than the input. The cast expects the provider to
	 * return activity-recorded items.
	 */
	public static IVfsActivityRecordedFolderItem[] convertResourcesToFolderItems(IResource[] resources) {
		IVfsActivityRecordedFolderItem[] ret;
		List out = new ArrayList();
		for (int i = 0; i < resources.length; i++) {
			DAVTeamProvider provider = BluebirdPlugin.getDAVTeamProvider(resources[i]);
			if (provider != null) {
				IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem)provider.getFolderItem(resources[i]);
				if (item != null) {
					out.add(item);
				}
			}
		}
		ret = (IVfsActivityRecordedFolderItem[]) out.toArray(new IVfsActivityRecordedFolderItem[out.size()]);			
		return ret;
	}

	/**
	 * Resolves a path through the active client's file system manager. Returns null when no client
	 * is active, the lookup throws, or the item is not activity-recorded.
	 */
	public static IVfsActivityRecordedFolderItem convertToFolderItem(String file) {
		IVfsActivityRecordedFolderItem recordedItem = null;
		IClient client = Configuration.getConfiguration().getActiveClient();
		if (client != null) {
			IVfsContext context = client.getContext();
			try {
				IVersionedFileSystemManager manager = VersionedFileSystemFactory.getVersionedFileSystemManager(context);
				IVfsFolderItem item = manager.getFolderItem(file);
				if (item != null) {
					if (item instanceof IVfsActivityRecordedFolderItem) {
						recordedItem = (IVfsActivityRecordedFolderItem)item;
					}
				}
			} catch (VfsException e) {
				LogUtil.logException(LOCATION, e);
			}
		} 
		return recordedItem;
	}
	
	/**
	 * Unresolvable paths are left out, so for ["a", "b"] with only "b" known the result has one
	 * element.
	 */
	public static IVfsActivityRecordedFolderItem[] convertToFolderItems(String[] files) {
		List out = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			IVfsActivityRecordedFolderItem item = convertToFolderItem(files[i]);
			if (item != null) {
				out.add(item);
			}
		}
		if (out.size() > 0) {
			return (IVfsActivityRecordedFolderItem[]) out.toArray(new IVfsActivityRecordedFolderItem[out.size()]);
		}
		else {
			return EMPTY_VFS_ARRAY;
		}	
	}


	/**
	 * Returns the data objects of the tree items aboveLevel steps above every selected tree item
	 * that shows selectedObject. A level below 1 returns the object itself, and a missing or
	 * non-repository view yields an empty array. The set removes duplicates when several matching
	 * items share a parent.
	 */
	public static Object[] getParentObjectForTreeSelection(String viewID, Object selectedObject, int aboveLevel) {
		IViewPart view = getView(viewID);
		Set parents = new HashSet();
		if ((view != null) && (view instanceof RepositoryView)) {
			if (aboveLevel < 1) {
				return new Object[] {selectedObject};
			}
			Set correspondingTreeItems = new HashSet();
			TreeItem[] selectedTreeItems = ((RepositoryView)view).getRepositoryTreeViewer().getTreeViewer().getTree().getSelection();
			for(int i = 0; i < selectedTreeItems.length; i++) {
				// The same object can appear in more than one selected tree item, so every match
				// is collected.
				if (selectedTreeItems[i].getData().equals(selectedObject)) {
					correspondingTreeItems.add(selectedTreeItems[i]);
				}
			}
			for (Iterator iter = correspondingTreeItems.iterator(); iter.hasNext();) {
				TreeItem currentTreeItem = (TreeItem)iter.next();
				TreeItem parentTreeItem = currentTreeItem;
				// Walking up stops at the top of the tree. With aboveLevel 2 and an item directly
				// under a root item, the second step returns null and that item adds no parent.
				for (int i = 0; i < aboveLevel; i++) {
					parentTreeItem = parentTreeItem.getParentItem();
					if (parentTreeItem == null) {
						break;
					}
				}
				if (parentTreeItem != null) {
					parents.add(parentTreeItem.getData());
				}
			}
		} 
		return parents.toArray();
	}

	
	

	/**
	 * Returns null when there is no workbench, active window or active page, or when the page has
	 * no view with that ID.
	 */
	private static IViewPart getView(String viewID) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null) {
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			if (window != null) {
				IWorkbenchPage page = window.getActivePage();
				if (page != null) {
					return page.findView(viewID);
				}
			}
		}
		return null;
	}
}
