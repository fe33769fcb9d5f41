/*
 * Mirrors Eclipse workspace deletes and moves of files and folders into a versioned repository
 * through the VFS layer, as the team provider's move/delete hook. Each public hook method first
 * offers the event to the provider's registered listener hooks and stops at the first that handles
 * it; otherwise it checks the sync state and whether the resource is monitored. It then decides
 * which repository actions are needed, asks for an activity on the UI thread when one is required,
 * and runs delete, add and uncheckout actions synchronously before it performs or reverts the
 * local change through the resource tree. Returning true tells Eclipse the hook took care of the
 * operation, while false lets Eclipse do its standard operation. Moves are done locally first,
 * with a copy back to the source path so the repository work can still see the old item, and a
 * moved session property marks resources whose follow-up delete calls must be ignored.
 */
package com.dranero.dtr.client.eclipse.workspaceMonitor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.DetailMessageDialog;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.DeleteAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionManager;
import com.dranero.dtr.client.lib.vfs.actions.UncheckoutAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;

import org.eclipse.core.internal.resources.ResourceStatus;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.Team;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Move/delete hook of the DAV team provider.
 * Registered external hooks get each event first; if none of them handles it,
 * the operation is mirrored in the repository.
 */
public class DAVMoveDeleteHook implements IMoveDeleteHook {

	/**
	 * Maps Eclipse resources to VFS folder items through getFolderItem; every repository decision
	 * below starts from such a lookup.
	 */
	private DAVTeamProvider myProvider;
	private final static Location LOCATION = Location.getLocation(DAVMoveDeleteHook.class);
	private final static String thisClassName = "DAVMoveDeleteHook";
	private final static String allCases = "*";
	/**
	 * Read once per instance; trace prints only when this option equals "*" or the class name.
	 */
	private String traceFilter = Platform.getDebugOption("com.dranero.dtr.client.eclipse/debug/filter");
	/**
	 * Shared singleton that decides, per resource and MonitorType (DELETE or MOVE), whether an
	 * operation is mirrored in the repository at all.
	 */
	private WorkspaceMonitor fWorkspaceMonitor;

	public DAVMoveDeleteHook(DAVTeamProvider provider) {
		myProvider = provider;
		fWorkspaceMonitor = WorkspaceMonitor.getInstance();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.resources.team.IMoveDeleteHook#deleteFile(org.eclipse.core.resources.team.IResourceTree,
	 * org.eclipse.core.resources.IFile, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean deleteFile(IResourceTree tree, IFile file, int updateFlags, IProgressMonitor monitor) {
		// Written only when the debug filter selects this class.
		trace("deleteFile - " + file.toString());

		//Delete is got as a result of a move in workspace;
		//redirect this call to ResourceChangeListener
		try {
			// A file flagged by a move is not deleted again: the flag is cleared, so a later
			// genuine delete of the same resource takes the normal path, and true stops Eclipse
			// from deleting it.
			if (Boolean.TRUE.equals(file.getSessionProperty(ResourceChangeListener.MOVED_PROPERTY_NAME))) {
				file.setSessionProperty(ResourceChangeListener.MOVED_PROPERTY_NAME, Boolean.FALSE);
				return true;
			}
		} catch (CoreException ex) {
			LogUtil.logException(LOCATION, ex);
			// If the property cannot be read, the delete is reported as handled, so neither the
			// local file nor the repository item is touched.
			return true;
		}
		
		// before perform any operation: check if other external hooks
		// implemented for deleteFile should handle this event.
		Iterator iter = DAVTeamProvider._moveDeleteHookListeners.iterator();
		// Listeners are asked in iteration order; the first one returning true ends the call, and
		// a listener that throws is logged and the next one is tried.
		while (iter.hasNext()) {
			IMoveDeleteHook hook = (IMoveDeleteHook) iter.next();
			try {
				boolean treated = hook.deleteFile(tree, file, updateFlags, monitor);
				if (treated) {
					return true;
				}
			} catch (Exception e) {
				LogUtil.logException(LOCATION, e);
			}
		}

		// With FORCE the sync check is skipped and an out-of-sync file is deleted anyway.
		boolean force = (updateFlags & IResource.FORCE) != 0;
		if (!force) {
			boolean sync = tree.isSynchronized(file, IResource.DEPTH_ZERO);
			// Fails only when the resource tree is out of sync and the file still exists on disk;
			// tree.failed records the status and returning true keeps Eclipse from deleting it.
			if (!sync && file.getLocation().toFile().exists()) {
				String message = file.getFullPath().toOSString() + " is not in sync with local file system.";
				IStatus status = new ResourceStatus(IResourceStatus.OUT_OF_SYNC_LOCAL, file.getFullPath(), message);
				tree.failed(status);
				return true;
			}
		}
		
		// Null for ignored files, resources unknown to the provider, and items that are not files;
		// all of these fall through to the standard delete.
		IVfsFile dfi = getFileForVFSDelete(file);
		// Unmonitored or non-VFS files return false, so Eclipse deletes them itself.
		if (dfi != null && fWorkspaceMonitor.isMonitored(file, MonitorType.DELETE)) {
			//Save file (editor) when there is unsaved data
			saveEditorWhenDirty(file);

			//Handle as a VFS operation
			boolean fileDeleted = deleteRepositoryFile(dfi);
			// The local file is removed only if the repository side reports success; on a
			// cancelled activity dialog or a refused delete the file stays, yet true is still
			// returned so Eclipse does not delete it either.
			if (fileDeleted && file.exists()) {
				/* Remove the local file once the repository delete succeeded. */
				tree.standardDeleteFile(file, updateFlags, monitor);
			}
			return true;
		} else {
			return false;
		}

	}

	private void saveEditorWhenDirty(IFile file) {
		// Searches every workbench page of every window for an editor on this file and saves the
		// first dirty one it finds, then stops; a null window or page also ends the search.
		IEditorInput input = new FileEditorInput(file);
		IWorkbenchWindow[] windows = BluebirdPlugin.getDefault().getWorkbench().getWorkbenchWindows();
		if (windows == null)
			return;

		for (int window_idx = 0; window_idx < windows.length; window_idx++){
			IWorkbenchWindow window = windows[window_idx];
			if (window == null)
				return;
			IWorkbenchPage[] pages = window.getPages();
			if (pages == null)
				return;

			for (int page_idx = 0; page_idx < pages.length; page_idx++) {
				IWorkbenchPage page = pages[page_idx];
				if (page == null){
					return;
				}
				IEditorPart ep = page.findEditor(input);
				if (ep != null){
					if (ep.isDirty()) {
						// The false argument saves without asking the user for confirmation.
						page.saveEditor(ep, false);
						return;
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.resources.team.IMoveDeleteHook#deleteFolder(org.eclipse.core.resources.team.IResourceTree,
	 * org.eclipse.core.resources.IFolder, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean deleteFolder(IResourceTree tree, IFolder folder, int updateFlags, IProgressMonitor monitor) {

		//Delete is got as a result of a move in workspace;
		//redirect this call to ResourceChangeListener
		try {
			// Same moved-flag handling as for files: clear the flag and report the delete as
			// handled.
			if (Boolean.TRUE.equals(folder.getSessionProperty(ResourceChangeListener.MOVED_PROPERTY_NAME))) {
				folder.setSessionProperty(ResourceChangeListener.MOVED_PROPERTY_NAME, Boolean.FALSE);
				return true;
			}
		} catch (CoreException ex) {
			LogUtil.logException(LOCATION, ex);
			return true;
		}

		// before perform any operation: check if other external hooks
		// implemented for deleteFolder should handle this event.
		Iterator iter = DAVTeamProvider._moveDeleteHookListeners.iterator();
		// Listeners get the first chance, in order; exceptions are logged and do not stop the
		// loop.
		while (iter.hasNext()) {
			IMoveDeleteHook hook = (IMoveDeleteHook) iter.next();
			try {
				boolean treated = hook.deleteFolder(tree, folder, updateFlags, monitor);
				if (treated) {
					return true;
				}
			} catch (Exception e) {
				LogUtil.logException(LOCATION, e);
			}
		}

		// Always true here, so isDeleteFolderAllowed also rejects folders that contain outdated
		// files.
		boolean deleteLocally = true;
		boolean force = (updateFlags & IResource.FORCE) != 0;
		if (!force) {
			boolean sync = tree.isSynchronized(folder, IResource.DEPTH_ZERO);
			// Out of sync with an existing local folder fails the operation through the tree
			// instead of deleting.
			if (!sync && folder.getLocation().toFile().exists()) {
				String message = folder.getFullPath().toOSString() + " is not in sync with local file system.";
				IStatus status = new ResourceStatus(IResourceStatus.OUT_OF_SYNC_LOCAL, folder.getFullPath(), message);
				tree.failed(status);
				return true;
			}
		}
		
		// Without a provider no VFS lookup is possible and Eclipse does the standard delete.
		if (myProvider == null){
			return false;
		}
		
		IVfsFolderItem item = myProvider.getFolderItem(folder);
		// Folders unknown to VFS or only present locally need no repository work and are deleted
		// by Eclipse.
		if (item == null || item.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) { // Folder does not exist in VFS.
			return false;
		}

		final IVfsFolder vfsFolder = item.asFolder();
		if (vfsFolder != null && fWorkspaceMonitor.isMonitored(folder, MonitorType.DELETE)) {
			// Allowed only in a modifiable workspace when neither the folder nor any file beneath
			// it is checked out or outdated; see isDeleteFolderAllowed.
			if (isDeleteFolderAllowed(vfsFolder, deleteLocally)) {
				boolean activityNeeded;
				try {
					// Decides whether files under the folder still need an activity for their
					// delete; a VfsException here is caught below.
					activityNeeded = isSourceActivityNeeded(vfsFolder);
					// When the members already share one activity or need none, the folder is
					// deleted locally only. With an activity, the UI thread asks for it, and only on
					// OK the repository delete runs and then the local one.
					if (activityNeeded) {
						// One-element array lets the anonymous Runnable report back; syncExec
						// blocks until the dialog closes, so reading it afterwards sees the final
						// value.
						final boolean[] confirmed = new boolean[1];
						// activity selection is needed
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								SelectActivityDialog activityDlg = new SelectActivityDialog(getShell(), vfsFolder.getWorkspace());
								if (Window.OK == activityDlg.open()) {
									// Get selected activity
									IVfsActivity activity = activityDlg.getActivitySelection()[0];
									// The repository delete runs on the UI thread inside the
									// dialog callback, with the first selected activity.
									deleteRepositoryFolder(vfsFolder, activity);
									confirmed[0] = true;
								}
							}
						});
						// On cancel nothing is deleted locally or remotely, yet true is returned,
						// so the folder stays in place.
						if (confirmed[0] && folder.exists()) {
							tree.standardDeleteFolder(folder, updateFlags, monitor);
						}
					} else {
						// No activity needed: only the local delete is done.
						tree.standardDeleteFolder(folder, updateFlags, monitor);
					}
				} catch (VfsException e1) {
					// A VFS failure is logged and reported as handled, leaving the folder
					// untouched.
					LogUtil.logCaughtException(LOCATION, e1);
					return true;
				}
			} else {
				// Refused deletes show an error dialog listing the possible reasons; true keeps
				// Eclipse from deleting the folder.
				showFolderDeleteErrorMessage(vfsFolder);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks the VFS folder tree recursively and issues a DeleteAction for each eligible file under
	 * one activity; folders themselves get no action of their own. A failed refresh logs and skips
	 * the rest of that subtree.
	 */
	private void deleteRepositoryFolder(IVfsFolder folder, IVfsActivity activity) {
		if (folder == null) {
			return;
		}
		IVfsFolderItem[] members;
		try {
			// refreshFolderItems gives the current members rather than a cached list.
			members = folder.refreshFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return;
		}

		IVfsActionManager manager = VfsActionManager.getInstance();
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FILE) {
				IVfsFile itemFile = members[idx].asFile();
				if (itemFile.hasLocalRemoteNameClash()) {
					// Skip item's processing - will be done during refresh
					continue;
				}
				// Items that would offer CREATE_AND_CHECKOUT are left for the refresh, like name
				// clashes.
				if (hasAvailableAction(itemFile, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
					// Skip item's processing - will be done during refresh
					continue;
				}
				// Files that exist only on the server have nothing local to delete and are
				// skipped.
				if (itemFile.getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
					// File not existing locally skip it
					continue;
				}
				// Synchronous, so each delete has finished before the next member is processed.
				manager.doSynchronously(new DeleteAction(itemFile, activity, null));
			} else if (members[idx].getCategory() == VfsFolderItemCategory.FOLDER) {
				deleteRepositoryFolder(members[idx].asFolder(), activity);
			}
		}

	}

	/**
	 * Recursive check: any disallowed member anywhere in the subtree makes the whole folder delete
	 * disallowed, and a failed refresh also counts as disallowed.
	 */
	private boolean isDeleteFolderAllowed(IVfsFolder folder, boolean deleteLocally) {
		if (!folder.getWorkspace().isModifiable()) //the folder must be in modifiable workspace or repository
		{
			return false;
		}

		IVfsFolderItem[] members;
		try {
			members = folder.refreshFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return false;
		}

		// UNCHECKOUT being available means the folder itself is checked out.
		if (hasAvailableAction(folder, VfsActionOnFolderItem.UNCHECKOUT)) {
			// folder itself is checked-out
			return false;
		}
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FILE) {
				IVfsFile itemFile = members[idx].asFile();
				// Any open activity on a member file blocks the delete.
				if (itemFile.getOpenActivities().length > 0) {
					// A member is checked-out
					return false;
				} else if (itemFile.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER && deleteLocally) {
					// A member is outdated
					return false;
				}
			} else if (members[idx].getCategory() == VfsFolderItemCategory.FOLDER) {
				IVfsFolder memberFolder = members[idx].asFolder();
				// Recursion stops at the first subfolder that is not allowed.
				if (!isDeleteFolderAllowed(memberFolder, deleteLocally)) {
					// one child is not allowed
					return false;
				}
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.resources.team.IMoveDeleteHook#deleteProject(org.eclipse.core.resources.team.IResourceTree,
	 * org.eclipse.core.resources.IProject, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean deleteProject(IResourceTree tree, IProject project, int updateFlags, IProgressMonitor monitor) {

		// before perform any operation: check if other external hooks
		// implemented for deleteProject should handle this event.
		Iterator iter = DAVTeamProvider._moveDeleteHookListeners.iterator();
		// Listeners are asked in order; the first to return true ends the call.
		while (iter.hasNext()) {
			IMoveDeleteHook hook = (IMoveDeleteHook) iter.next();
			try {
				boolean treated = hook.deleteProject(tree, project, updateFlags, monitor);
				if (treated) {
					return true;
				}
			} catch (Exception e) {
				LogUtil.logException(LOCATION, e);
			}
		}

		// Without ALWAYS_DELETE_PROJECT_CONTENT the project is left entirely to Eclipse's standard
		// handling.
		boolean force = (updateFlags & IResource.ALWAYS_DELETE_PROJECT_CONTENT) != 0;
		if (!force) {
			return false;
		} else {
			// The project must be known to VFS; otherwise false and Eclipse deletes it normally.
			if (myProvider != null && myProvider.getFolderItem(project) != null) {
				IVfsFolder dfo = myProvider.getFolderItem(project).asFolder();

				/* check if there are check-outed resources in tree.
				 * if yes - cancel delete operation. */
				try {
					// A checked-out item anywhere in the project aborts the delete with an
					// unchecked exception that propagates to the caller.
					if (dfo.hasCheckedOutFolderItems()) {
						throw new VfsRuntimeException("Delete project is not allowed: There are checked-out resources in subtree.");
					}
				} catch (VfsException e) {
					throw new VfsRuntimeException(e.getMessage(), e);
				}

				try {
					// Removes the project's client-side VFS state; false then lets Eclipse perform
					// the local delete.
					dfo.removeFromClient();
				} catch (VfsException e) {
					throw new VfsRuntimeException(e.getMessage(), e);
				}
				return false;
			}
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.resources.team.IMoveDeleteHook#moveFile(org.eclipse.core.resources.team.IResourceTree,
	 * org.eclipse.core.resources.IFile, org.eclipse.core.resources.IFile, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean moveFile(IResourceTree tree, IFile source, IFile destination, int updateFlags, IProgressMonitor monitor) {

		// before perform any operation: check if other external hooks
		// implemented for moveFile should handle this event.
		Iterator iter = DAVTeamProvider._moveDeleteHookListeners.iterator();
		// Listeners are tried first; the first returning true wins, and exceptions are logged.
		while (iter.hasNext()) {
			IMoveDeleteHook hook = (IMoveDeleteHook) iter.next();
			try {
				boolean treated = hook.moveFile(tree, source, destination, updateFlags, monitor);
				if (treated) {
					return true;
				}
			} catch (Exception e) {
				LogUtil.logException(LOCATION, e);
			}
		}

		// Unmonitored moves are left to Eclipse.
		if (!fWorkspaceMonitor.isMonitored(source, MonitorType.MOVE)) {
			return false;
		}

		// For non-VFS files or read-only workspaces the move is claimed but nothing is done, so
		// the file stays at its source.
		final IVfsFile srcFile = myProvider.getFolderItem(source) != null ? myProvider.getFolderItem(source).asFile() : null;
		if (srcFile == null || !srcFile.getWorkspace().isModifiable()) {
			return true;
		}

		// The destination item is looked up before any local move, so a conflict stops the move
		// with nothing changed.
		final IVfsFile dstFile = myProvider.getFolderItem(destination) != null ? myProvider.getFolderItem(destination).asFile() : null;
		if (dstFile != null) {
			// A destination that is known to the server but cannot be checked out for delete is
			// treated as already checked out for delete in an open activity.
			if (isCheckoutForDelete(dstFile)) {
				// The first open activity of the destination is shown in the error details.
				final IVfsActivity openActivity = dstFile.getOpenActivities()[0];
				String errorTitle = "Destination file is already check-out for delete in a open activity.\nFile move isn't allowed.";
				String errorDetail = "";
				String activityDisplayName = "";
				try {
					activityDisplayName = openActivity.getDisplayName();
				} catch (VfsException ex) {
					LogUtil.logCaughtException(LOCATION, ex);
				}
				// Fills the three placeholders with the source path, the destination path and the
				// activity display name, which stays empty if it cannot be read.
				errorDetail = MessageFormat.format("Source file:\n\t{0}\nDestination file:\n\t{1}\nActivity:\n\t{2}", new String[] { source.getLocation().toOSString(), destination.getLocation().toOSString(), activityDisplayName });
				final String detailedMessage = errorDetail;
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// Button index 0 is OK and is the default; index 1 is the details button.
						DetailMessageDialog ddlg = new DetailMessageDialog(getShell(), "File Move", null, "Destination file is already check-out for delete in a open activity.\nFile move isn't allowed.", detailedMessage, MessageDialog.ERROR, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.SHOW_DETAILS_LABEL }, 0);
						// the second button shows the details
						ddlg.setDetailButton(1);
						ddlg.open();
					}
				});
				// Thrown after the dialog closes, since syncExec blocks; the exception propagates
				// to Eclipse and the move is aborted.
				throw new RuntimeException(errorTitle);
			}
		}

		// Step one moves the file locally and copies it back; if this fails the local state is
		// reverted and the move reported as handled.
		if (!prepareFileMove(tree, source, destination, updateFlags, monitor)) {
			revertMoveFile(tree, source, destination, updateFlags, monitor);
			return true;
		}

		// Step two records the move in the repository; on failure or cancel the local move is
		// undone, on success the source copy is removed.
		if (!moveRepositoryFile(tree, source, destination, updateFlags, monitor)) {
			revertMoveFile(tree, source, destination, updateFlags, monitor);
		} else {
			// Guards against the copy back to the source path having already disappeared.
			if (source.exists()) {
				tree.standardDeleteFile(source, updateFlags, monitor);
			}
		}
		return true;
	}

	/**
	 * True when the file exists on the server and CHECKOUT_AND_DELETE is not currently offered;
	 * for example a synced file already checked out for delete lacks that action and yields true.
	 */
	private boolean isCheckoutForDelete(IVfsFile file) {
		if (file.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY && !hasAvailableAction(file, VfsActionOnFolderItem.CHECKOUT_AND_DELETE)) {
			return true;
		}
		return false;
	}

	/**
	 * Flags the source, moves it to the destination, then copies the destination back to the
	 * source path, so after success the file exists at both paths and the repository step can
	 * still reach the old item.
	 */
	private boolean prepareFileMove(IResourceTree tree, IFile source, IFile destination, int update, IProgressMonitor monitor) {
		try {
			source.setSessionProperty(ResourceChangeListener.MOVED_PROPERTY_NAME, Boolean.TRUE);
			tree.standardMoveFile(source, destination, update, monitor);
			// The true argument forces the copy even if the tree is out of sync.
			destination.copy(source.getFullPath(), true, monitor);
		} catch (CoreException e) {
			LogUtil.logCaughtException(LOCATION, e);
			return false;
		}
		return true;
	}

	/**
	 * Removes the source copy, flags the destination, and moves it back to the source path; a
	 * CoreException stops the revert and is logged.
	 */
	private boolean revertMoveFile(IResourceTree tree, IFile source, IFile destination, int update, IProgressMonitor monitor) {
		try {
			if (source.exists()) {
				tree.standardDeleteFile(source, update, monitor);
			}
			destination.setSessionProperty(ResourceChangeListener.MOVED_PROPERTY_NAME, Boolean.TRUE);
			tree.standardMoveFile(destination, source, update, monitor);
		} catch (CoreException e) {
			LogUtil.logCaughtException(LOCATION, e);
			return false;
		}
		return true;
	}

	/**
	 * Returns false to make the caller revert the local move; true when the repository work is
	 * done or is deliberately left to a refresh.
	 */
	private boolean moveRepositoryFile(IResourceTree tree, final IFile source, final IFile destination, int updateFlags, IProgressMonitor monitor) {
		IVfsActivity sourceAc = null;
		IVfsActivity destinationAc = null;

		final IVfsFile srcFile = myProvider.getFolderItem(source) != null ? myProvider.getFolderItem(source).asFile() : null;
		final IVfsFile dstFile = myProvider.getFolderItem(destination) != null ? myProvider.getFolderItem(destination).asFile() : null;
		// Both the old and the new path must map to VFS files; the destination exists here because
		// prepareFileMove already created it.
		if (dstFile == null || srcFile == null) {
			return false;
		}

		// Files offering CREATE_AND_CHECKOUT, like name clashes below, are left to the refresh,
		// and the local move stands.
		if (hasAvailableAction(srcFile, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
			// Will be processed by refresh
			return true;
		}

		if (srcFile.hasLocalRemoteNameClash()) {
			// Will be processed by refresh
			return true;
		}

		// Outdated files cannot be moved: an error dialog is shown and the local move is reverted.
		if (srcFile.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
			// File is not up-to-date
			showFileMoveErrorMessage(srcFile);
			return false;
		}

		// Within one workspace the move uses one activity; across workspaces it is a delete in the
		// source workspace plus an add in the destination one.
		boolean oneWorkspaceItem = srcFile.getWorkspace().equals(dstFile.getWorkspace());

		// open activity selection dialogs ...
		IVfsActivity[] openActivity = srcFile.getOpenActivities();
		// A file already checked out keeps its first open activity and no dialog is shown.
		if (openActivity.length > 0) {
			sourceAc = openActivity[0];
		}
		String message;
		// selection of source activity
		if (oneWorkspaceItem) {
			// The wording reflects that a move across workspaces deletes the source item.
			message = "Select Activity for Moving - " + File.separatorChar + destination.getProjectRelativePath().toOSString();
		} else {
			message = "Select Activity for Deleting - " + File.separatorChar + destination.getProjectRelativePath().toOSString();
		}
		if (sourceAc == null) {
			// Created here but opened inside syncExec below, so the dialog runs on the UI thread.
			final SelectActivityDialog activityDlg = new SelectActivityDialog(getShell(), srcFile.getWorkspace(), false, message, null, 0);
			final boolean[] activitySelectionDialogResult = new boolean[1];

			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					int result = activityDlg.open();
					if (Window.OK == result) {
						// Get selected activity
						activitySelectionDialogResult[0] = true;
					} else {
						activitySelectionDialogResult[0] = false;
					}
				}
			});
			// Cancelling returns false, which reverts the local move.
			if (activitySelectionDialogResult[0]) {
				sourceAc = activityDlg.getActivitySelection()[0];
			} else {
				return false;
			}
		}
		if (oneWorkspaceItem) {
			// Same workspace: the add and the delete share the source activity.
			destinationAc = sourceAc;
		} else {
			// Across workspaces a second dialog picks the activity for adding the destination
			// file.
			final SelectActivityDialog refreshActivityDlg = new SelectActivityDialog(getShell(), dstFile.getWorkspace(), false, "Select Activity for Adding - " + File.separatorChar + destination.getProjectRelativePath().toOSString(), null, 0);
			final boolean[] activitySelectionDialogResult = new boolean[1];

			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					int result = refreshActivityDlg.open();
					if (Window.OK == result) {
						// Get selected activity
						activitySelectionDialogResult[0] = true;
					} else {
						activitySelectionDialogResult[0] = false;
					}
				}
			});
			// Cancelling the second dialog also reverts the whole move.
			if (activitySelectionDialogResult[0]) {
				destinationAc = refreshActivityDlg.getActivitySelection()[0];
			} else {
				return false;
			}
		}

		// Adds the destination, uncheckouts the source if needed and deletes it, all
		// synchronously.
		moveFileInRepository(srcFile, dstFile, sourceAc, destinationAc);

		return true;
	}

	/**
	 * Tells whether the given action is currently available for the item.
	 */
	private boolean hasAvailableAction(IVfsFolderItem item, VfsActionOnFolderItem actionOnItem) {
		// Null items never have actions.
		if (item == null) {
			return false;
		}
		// State is refreshed first so the result reflects the current server state; each call
		// therefore costs a refresh.
		item.refreshState();
		VfsActionOnFolderItem[] actions = item.getActionsForCurrentState();
		for (int idx = 0; idx < actions.length; idx++) {
			if (actions[idx] == actionOnItem) {
				return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.resources.team.IMoveDeleteHook#moveFolder(org.eclipse.core.resources.team.IResourceTree,
	 * org.eclipse.core.resources.IFolder, org.eclipse.core.resources.IFolder, int, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean moveFolder(IResourceTree tree, IFolder source, IFolder destination, int updateFlags, IProgressMonitor monitor) {
		// Written only when the debug filter selects this class.
		trace("moveFolder - " + source.toString() + ", to: " + destination.toString());

		// before perform any operation: check if other external hooks
		// implemented for moveFolder should handle this event.
		Iterator iter = DAVTeamProvider._moveDeleteHookListeners.iterator();
		// External hooks are consulted in order before any local or repository work.
		while (iter.hasNext()) {
			IMoveDeleteHook hook = (IMoveDeleteHook) iter.next();
			try {
				boolean treated = hook.moveFolder(tree, source, destination, updateFlags, monitor);
				if (treated) {
					return true;
				}
			} catch (Exception e) {
				LogUtil.logException(LOCATION, e);
			}
		}
		boolean force = (updateFlags & IResource.FORCE) != 0;
		// The whole source subtree must be in sync unless FORCE is given.
		boolean inSync = tree.isSynchronized(source, IResource.DEPTH_INFINITE);

		// Without force an out-of-sync tree fails the move through the resource tree and is
		// reported as handled.
		if (!(force || inSync)) {
			String message = source.getFullPath().toString() + " Is out of sync with local file system";

			IStatus status = new ResourceStatus(4, source.getFullPath(), message);
			tree.failed(status);
			return true;
		}

		// Unmonitored folders are moved by Eclipse.
		if (!fWorkspaceMonitor.isMonitored(source, MonitorType.MOVE)) {
			return false;
		}

		final IVfsFolder srcFolder = myProvider.getFolderItem(source) != null ? myProvider.getFolderItem(source).asFolder() : null;
		// Without a VFS folder or its workspace the move is logged and claimed as handled, so
		// nothing moves.
		if (srcFolder == null || srcFolder.getWorkspace() == null) {
			Logbook.getInfoChapter().println("Moving folder not possible, could not get VFS folder for '" + (source != null ? source.getName() : "?") + "' or could not get workspace.");
			return true;
		}

		// A read-only source workspace also ends the move with nothing changed.
		if (!srcFolder.getWorkspace().isModifiable()) { //the source folder must be in modifiable workspace or repository
			return true;
		}

		// Local move plus copy back; on failure the local state is reverted.
		if (!prepareMoveFolder(tree, source, destination, updateFlags, monitor)) {
			revertMoveFolder(tree, source, destination, updateFlags, monitor);
			return true;
		}

		// On success moveRepositoryFolder has already removed the source files; on failure or
		// cancel the local move is reverted.
		if (!moveRepositoryFolder(tree, source, destination, updateFlags, monitor)) {
			revertMoveFolder(tree, source, destination, updateFlags, monitor);
		}
		return true;
	}

	/**
	 * Flags the whole source tree, moves it, copies it back to the source path, and flags the
	 * destination tree too, so delete callbacks for either tree are ignored; a failed copy returns
	 * false.
	 */
	private boolean prepareMoveFolder(IResourceTree tree, IFolder source, IFolder destination, int updateFlags, IProgressMonitor monitor) {
		setMovePropertyToTree(source, Boolean.TRUE);
		tree.standardMoveFolder(source, destination, updateFlags, monitor);
		try {
			destination.copy(source.getFullPath(), true, monitor);
		} catch (CoreException ex) {
			LogUtil.logException(LOCATION, ex);
			return false;
		}
		setMovePropertyToTree(destination, Boolean.TRUE);
		return true;
	}

	/**
	 * Deletes the source copy if present, then moves the flagged destination back; always returns
	 * true.
	 */
	private boolean revertMoveFolder(IResourceTree tree, IFolder source, IFolder destination, int updateFlags, IProgressMonitor monitor) {
		if (source.exists()) {
			tree.standardDeleteFolder(source, updateFlags, monitor);
		}
		setMovePropertyToTree(destination, Boolean.TRUE);
		tree.standardMoveFolder(destination, source, updateFlags, monitor);
		return true;
	}

	/**
	 * Recursive search for any file in SYNCED_TO_FORMER state; a failed refresh counts as not
	 * outdated.
	 */
	private boolean hasOutdatedElement(IVfsFolder folder) {
		IVfsFolderItem[] members;
		try {
			members = folder.refreshFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return false;
		}
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FILE) {
				IVfsFile itemFile = members[idx].asFile();
				if (itemFile.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
					return true;
				}
			} else if (members[idx].getCategory() == VfsFolderItemCategory.FOLDER) {
				IVfsFolder orgFolder = members[idx].asFolder();
				boolean result = hasOutdatedElement(orgFolder);
				if (result) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns false to make the caller revert the local move, after an outdated member, a VFS
	 * error, a cancelled dialog or a failed tree walk.
	 */
	private boolean moveRepositoryFolder(IResourceTree tree, final IFolder source, final IFolder destination, int updateFlags, IProgressMonitor monitor) {
		IVfsActivity destinationAc = null;
		IVfsActivity sourceAc = null;
		final IVfsFolder sourceFolder;
		boolean needSourceActivity;
		boolean needDestinationActivity;

		IVfsFolderItem item = myProvider.getFolderItem(source);
		sourceFolder = item != null ? item.asFolder() : null;
		// Any outdated file anywhere below the source blocks the move with an error dialog.
		if (hasOutdatedElement(sourceFolder)) {
			// some member(s) is/are outdated
			showFolderMoveErrorMessage(sourceFolder);
			return false;
		}

		try {
			needSourceActivity = isSourceActivityNeeded(sourceFolder);
		} catch (VfsException e1) {
			LogUtil.logCaughtException(LOCATION, e1);
			return false;
		}

		item = myProvider.getFolderItem(destination);
		final IVfsFolder destinationFolder = item != null ? item.asFolder() : null;
		// Needed when the source is shared and either the workspaces differ or the source is fully
		// checked out across several activities.
		needDestinationActivity = isDestinationActivityNeeded(sourceFolder, destinationFolder);

		// open activity selection dialogs ...
		//select a source activity
		String message;
		// Across workspaces the source side of the move is a delete, hence the different prompt.
		if (sourceFolder.getWorkspace().equals(destinationFolder.getWorkspace())) {
			message = "Select Activity for Moving - " + File.separatorChar + source.getProjectRelativePath().toOSString();
		} else {
			message = "Select Activity for Deleting - " + File.separatorChar + source.getProjectRelativePath().toOSString();
		}
		
		// Without a dialog the activity comes from the first checked-out direct file of the
		// source, which may give null.
		if (needSourceActivity) {
			final boolean[] okPressed = new boolean[1];
			final IVfsActivity[] activityResult = new IVfsActivity[1];
			final String msg = message;
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					SelectActivityDialog dlg = new SelectActivityDialog(getShell(), sourceFolder.getWorkspace(), false, msg, null, 0);
					if (Window.OK == dlg.open()) {
						activityResult[0] = dlg.getActivitySelection()[0];
						okPressed[0] = true;
					} else {
						okPressed[0] = false;
					}
				}
			});
			// Taken before the OK check; on cancel the method returns false and the value is
			// unused.
			sourceAc = activityResult[0];
			if (!okPressed[0]) {
				return false;
			}
		} else {
			sourceAc = getSourceActivity(sourceFolder);
		}
		
		// The destination dialog covers the add side of the move.
		if (needDestinationActivity) {
			final boolean[] okPressed = new boolean[1];
			final IVfsActivity[] activityResult = new IVfsActivity[1];
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					SelectActivityDialog dlg = new SelectActivityDialog(getShell(), destinationFolder.getWorkspace(), false, "Select Activity for Adding - " + File.separatorChar + destination.getProjectRelativePath().toOSString(), null, 0);
					if (Window.OK == dlg.open()) {
						activityResult[0] = dlg.getActivitySelection()[0];
						okPressed[0] = true;
					} else {
						okPressed[0] = false;
					}
				}
			});
			destinationAc = activityResult[0];
			if (!okPressed[0]) {
				return false;
			}
			
		} else {
			// No separate destination activity: adds share the source activity.
			destinationAc = sourceAc;
		}

		try {
			// The number of local files under the source sizes the sub-monitor; moveRepositoryTree
			// reports one unit per file. For example, 2 files plus a subfolder with 3 files gives
			// 5 units.
			int worked = getFileCountInTree(source);
			IProgressMonitor childMonitor = new SubProgressMonitor(monitor, worked);
			String taskName = "Performing repository actions...";
			childMonitor.beginTask(taskName, worked);

			// A failed walk returns false before any local file is deleted, so the caller can
			// revert.
			if(!moveRepositoryTree(sourceFolder, destinationFolder, sourceAc, destinationAc, childMonitor, 0)) {
				return false;
			}
			
			// Removes the source copy's files through the tree, leaving its folder structure in
			// place.
			if (source.exists()) {
				deleteFilesInTree(tree, source, updateFlags, monitor);
			}
			
			childMonitor.done();
			return true;
		} catch (Throwable e) { //move would be rolled back
			LogUtil.logException(LOCATION, e);
			return false;
		}
	}

	/**
	 * Deletes all files below the given folder, keeping the folder structure.
	 */
	private void deleteFilesInTree(IResourceTree tree, IFolder folder, int updateFlags, IProgressMonitor monitor) {
		IResource[] members;
		try {
			// If members cannot be read, this folder and its subtree are left as they are.
			members = folder.members();
		} catch (CoreException e1) {
			LogUtil.logException(LOCATION, e1);
			return;
		}
		
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx] instanceof IFile) {
				tree.standardDeleteFile((IFile) members[idx], updateFlags, monitor);
			}
			if (members[idx] instanceof IFolder) {
				deleteFilesInTree(tree, (IFolder) members[idx], updateFlags, monitor);
			}
		}
		
	}

	/**
	 * Recursive count of IFile members; a folder whose members cannot be read counts as 0.
	 */
	private int getFileCountInTree(IFolder folder) {
		int result = 0;
		IResource[] members;
		try {
			members = folder.members();
		} catch (CoreException e) {
			LogUtil.logException(LOCATION, e);
			return result;
		}
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx] instanceof IFile) {
				result++;
			}
			if (members[idx] instanceof IFolder) {
				result += getFileCountInTree((IFolder) members[idx]);
			}
		}
		return result;
	}

	/**
	 * Only the direct file members are checked, not subfolders; returns the first open activity of
	 * the first checked-out file, or null when none is checked out.
	 */
	private IVfsActivity getSourceActivity(IVfsFolder item) {
		IVfsFolderItem[] members;
		try {
			members = item.refreshFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return null;
		}
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FILE) {
				IVfsFile itemFile = members[idx].asFile();
				IVfsActivity[] act = itemFile.getOpenActivities();
				if (act.length > 0) {
					return act[0];
				}
			}
		}
		return null;
	}

	/**
	 * Cases: a null folder needs none; different workspaces need one if the source is shared; same
	 * workspace and unshared needs none; same workspace, fully checked out, needs one only when
	 * several activities are involved.
	 */
	private boolean isDestinationActivityNeeded(IVfsFolder source, IVfsFolder destination) {
		if (source == null || destination == null) {
			return false;
		}
		if (!source.getWorkspace().equals((destination.getWorkspace()))) {
			return isShared(source);
		}
		if (!isShared(source)) {
			return false;
		}

		// both items are in same subworkspace ...
		if (isWholeSubtreeCheckouted(source)) {
			return !isSubtreeCheckoutedInOneActivity(source);
		}
		return false;
	}

	/**
	 * True when every file that exists both locally and on the server offers UNCHECKOUT,
	 * recursively; local-only and server-only files are ignored, and a failed refresh gives false.
	 */
	private boolean isWholeSubtreeCheckouted(IVfsFolder folder) {

		IVfsFolderItem[] members;
		try {
			members = folder.refreshFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return false;
		}
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].asFile() != null) {
				IVfsFile testFile = members[idx].asFile();
				if ((testFile.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY)  && (testFile.getLocationState() != VfsFolderItemLocationState.SERVER_ONLY) && !hasAvailableAction(testFile, VfsActionOnFolderItem.UNCHECKOUT)) {
					return false;
				}
			} else if (members[idx].asFolder() != null) {
				IVfsFolder testFolder = members[idx].asFolder();
				boolean newFolderTest = isWholeSubtreeCheckouted(testFolder);
				if (newFolderTest == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Looks only at direct file members: finds the first open activity, then requires every
	 * checked-out file to share it. For example, files in activity X, not checked out, and X give
	 * true, while X and Y give false; no checked-out file gives false.
	 */
	private boolean isSubtreeCheckoutedInOneActivity(IVfsFolder folder) {

		IVfsFolderItem[] members;
		IVfsActivity first = null;

		try {
			members = folder.refreshFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return false;
		}
		// get the for files first activity
		fileFirstLoop: for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FILE) {
				IVfsFile testFile = members[idx].asFile();
				if (testFile.getOpenActivities().length > 0) {
					first = testFile.getOpenActivities()[0];
					break fileFirstLoop;
				}
			}
		}
		if (first == null) {
			return false;
		}
		// compare that all other resources are checked-out in the same activity
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FILE) {
				IVfsFile testFile = members[idx].asFile();
				if (testFile.getOpenActivities().length > 0) {
					IVfsActivity test = testFile.getOpenActivities()[0];
					if (!first.equals(test)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * A folder counts as unshared only when it is local-only and cannot be uncheckouted.
	 */
	private boolean isShared(IVfsFolder folder) {
		if ((folder.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) && !hasAvailableAction(folder, VfsActionOnFolderItem.UNCHECKOUT)) {
			return false;
		}
		return true;
	}

	/**
	 * Order matters: the destination is added in destinationAc, then a checked-out source is
	 * uncheckouted, then deleted in sourceAc unless it now offers CREATE_AND_CHECKOUT.
	 */
	private void moveFileInRepository(IVfsFile source, IVfsFile destination, IVfsActivity sourceAc, IVfsActivity destinationAc) {
		if (source == null) {
			return;
		}
		if (hasAvailableAction(source, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
			// Will be processed by refresh
			return ;
		}
		// For a checked-out source its own activity replaces the given one; it is read before the
		// uncheckout below.
		if (hasAvailableAction(source, VfsActionOnFolderItem.UNCHECKOUT)) {
			sourceAc = source.getOpenActivities()[0];
		}

		IVfsActionManager actionManager = VfsActionManager.getInstance();
		// Null when no same-named file was found at the destination; then only the source side is
		// processed.
		if (destination != null) {
			actionManager.doSynchronously(new AddAction(new IVfsFile[] { destination }, destinationAc, 0));
		}
		if (source.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
			actionManager.doSynchronously(new UncheckoutAction(source));
		}
		// After the uncheckout a file offering CREATE_AND_CHECKOUT is left to the refresh and not
		// deleted.
		if (!hasAvailableAction(source, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
			actionManager.doSynchronously(new DeleteAction(source, sourceAc));
		}
	}

	/**
	 * Matches by exact name among the refreshed direct file members of the destination parent; the
	 * first match wins, and null means no match or a failed refresh.
	 */
	private IVfsFile findCorrespondingDestinationFile(IVfsFile source, IVfsFolder destinationParent) {
		if (destinationParent == null) {
			return null;
		}

		IVfsFolderItem[] members;
		try {
			members = destinationParent.refreshFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return null;
		}
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FILE) {
				IVfsFile dstFile = members[idx].asFile();
				if (source.getName().equals(dstFile.getName())) {
					return members[idx].asFile();
				}
			}
		}
		return null;
	}

	/**
	 * Matches a subfolder by exact name but reads the folder items without refreshing, unlike the
	 * file lookup above.
	 */
	private IVfsFolder findCorrespondingDestinationNode(IVfsFolder source, IVfsFolder destinationParent) {
		if (destinationParent == null) {
			return null;
		}

		String name = source.getName();
		IVfsFolderItem[] members = null;
		try {
			members = destinationParent.getFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return null;
		}
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FOLDER && name.equals(members[idx].getName())) {
				return members[idx].asFolder();
			}
		}
		return null;
	}

	/**
	 * Walks the source tree in step with the destination tree, moving each file to its same-named
	 * counterpart; a subfolder without a counterpart is walked with a null destination, so its
	 * files get no add.
	 */
	private boolean moveRepositoryTree(IVfsFolder source, IVfsFolder destination, IVfsActivity sourceAc, IVfsActivity destinationAc,
	      IProgressMonitor monitor, int worked) {
		boolean ok = true;

		IVfsFolderItem[] members;
		try {
			// Only a failed refresh makes the result false; failed actions inside
			// moveFileInRepository do not.
			members = source.refreshFolderItems();
		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return false;
		}
		for (int idx = 0; idx < members.length; idx++) {
			if (members[idx].getCategory() == VfsFolderItemCategory.FILE) {
				IVfsFile srcFile = members[idx].asFile();
				IVfsFile destFile = findCorrespondingDestinationFile(srcFile, destination);

				moveFileInRepository(srcFile, destFile, sourceAc, destinationAc);
				// Incremented only locally; progress is reported through the monitor.
				worked++;
				// one unit of work per moved file
				monitor.worked(1);
			} else if (members[idx].getCategory() == VfsFolderItemCategory.FOLDER) {
				IVfsFolder dest = findCorrespondingDestinationNode(members[idx].asFolder(), destination);

				// The recursive call comes before "&& ok" so later subfolders are still processed
				// after an earlier one failed.
				ok = moveRepositoryTree(members[idx].asFolder(), dest, sourceAc, destinationAc, monitor, worked) && ok;
			}
		}
		return ok;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.resources.team.IMoveDeleteHook#moveProject(org.eclipse.core.resources.team.IResourceTree,
	 * org.eclipse.core.resources.IProject, org.eclipse.core.resources.IProjectDescription, int,
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	public boolean moveProject(IResourceTree tree, IProject source, IProjectDescription description, int updateFlags, IProgressMonitor monitor) {

		// before perform any operation: check if other external hooks
		// implemented for moveProject should handle this event.
		Iterator iter = DAVTeamProvider._moveDeleteHookListeners.iterator();
		// Project moves are never mirrored in the repository: only listeners can handle them,
		// otherwise Eclipse does.
		while (iter.hasNext()) {
			IMoveDeleteHook hook = (IMoveDeleteHook) iter.next();
			try {
				boolean treated = hook.moveProject(tree, source, description, updateFlags, monitor);
				if (treated) {
					return true;
				}
			} catch (Exception e) {
				LogUtil.logException(LOCATION, e);
			}
		}

		return false;
	}

	/**
	 * For example, a filter of "*" or "DAVMoveDeleteHook" prints "[DAVMoveDeleteHook] - " followed
	 * by the text.
	 */
	private void trace(String string) {
		if (traceFilter != null && (traceFilter.equals(allCases) || traceFilter.equals(thisClassName))) {
			Logbook.getPlainChapter(Logbook.BOTH).println("[" + thisClassName + "] - " + string);
		}
	}

	/**
	 * @return the shell of the active workbench window
	 */
	private Shell getShell() {
		// Fetches the shell through syncExec, so it can be called from any thread; on the UI
		// thread the Runnable runs directly.
		final Shell[] result = new Shell[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				result[0] = BluebirdPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
			}
		});
		return result[0];
	}

	/**
	 * Returns the VFS file to delete in the repository, or null when the repository is not
	 * involved.
	 */
	private IVfsFile getFileForVFSDelete(IResource resource) {
		// ignored files are not handled in the repository
		if (resource instanceof IFile && Team.isIgnoredHint(resource)) {
			return null;
		}

		// Resources the provider does not know yield null.
		IVfsFolderItem deletingItem = myProvider.getFolderItem(resource);
		if (deletingItem == null) {
			return null;
		}
		return deletingItem.asFile();
	}

	/**
	 * Returns true when the caller may delete the local file, false to keep it. Checks run in a
	 * fixed order: refresh-handled cases, refusal, checked-out files, then an activity dialog.
	 */
	private boolean deleteRepositoryFile(final IVfsFile file) {
		boolean outOfSyncMapped = false;

		file.refreshState();
		// SYNC_TO_LATEST being available marks the file as out of sync with the server version.
		outOfSyncMapped = hasAvailableAction(file, VfsActionOnFolderItem.SYNC_TO_LATEST);

		boolean deleteAllowed = !outOfSyncMapped && file.getWorkspace().isModifiable(); // the resource must be in repository or modifiable workspace

		
		if (hasAvailableAction(file, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
			// Delete resource, which is already deleted remotely.
			// The main job is done by refresh
			return true;
		}

		// With no actions available only the local file is removed.
		if (file.getActionsForCurrentState().length == 0) {
			// Do only local delete. Remote delete is done by refresh.
			return true;
		}

		// Name clashes are also left to the refresh.
		if (file.hasLocalRemoteNameClash()) {
			return true;
		}

		// Out of sync or in a read-only workspace: the user is told why and the local file is
		// kept.
		if (!deleteAllowed) {
			showFileDeleteErrorMessage(file);
			return false;
		}

		// A checked-out file is reverted first and then deleted in the same activity it was
		// checked out in; that activity is read before the uncheckout.
		if (hasAvailableAction(file, VfsActionOnFolderItem.UNCHECKOUT)) {
			final IVfsActivity activity = file.getOpenActivities()[0];
			IVfsActionManager actionManager = VfsActionManager.getInstance();
			actionManager.doSynchronously(new UncheckoutAction(file));
			file.refreshState();
			// skip delete action, if create-and-checkout action is now available 
			if (hasAvailableAction(file, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
				return true;
			}
			// Synchronous, so the delete has finished before the caller removes the local file.
			actionManager.doSynchronously(new DeleteAction(file, activity));
			return true;
		}

		// Otherwise the user picks an activity; the delete runs inside the dialog callback, and
		// cancel keeps the local file.
		final boolean[] result = new boolean[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				SelectActivityDialog dlg = new SelectActivityDialog(getShell(), file.getWorkspace(), false, "Select Activity to Delete File - .../" + file.getWorkspaceRelativePath(), null, 0);
				if (Window.OK == dlg.open()) {
					// Get selected activity
					IVfsActivity activity = dlg.getActivitySelection()[0];
					VfsActionManager.getInstance().doSynchronously(new DeleteAction(file, activity));
					result[0] = true;
				} else {
					result[0] = false;
				}
			}
		});

		return result[0];
	}

	/**
	 * True when some file under the folder would need an activity for a delete. Exceptions from
	 * refreshFolderItems propagate to the caller.
	 */
	protected boolean isSourceActivityNeeded(IVfsFolder folder) throws VfsException {
		
		// if the folder's files are checked-out in one activity
		// there is no need
		if (isSubtreeCheckoutedInOneActivity(folder)) {
			return false;
		}
		
	    IVfsFolderItem[] folderitems = folder.refreshFolderItems();
        for (int i = 0; i < folderitems.length; i++) {
           if (folderitems[i].asFile() != null) {
              // new local-only files need no activity
           	  IVfsFile testFile = folderitems[i].asFile();
           	  // New local-only files that offer CREATE_AND_CHECKOUT are skipped.
           	  if ((testFile.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) && hasAvailableAction(testFile, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
                  continue;
              }
              // A modifiable file without a name clash, present on the server and not yet checked
              // out, needs an activity.
              if (testFile.isModifiable() &&
                    !testFile.hasLocalRemoteNameClash() &&
                    (testFile.getLocationState() != VfsFolderItemLocationState.SERVER_ONLY) && 
                    (testFile.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT))  {
                 return true;
              }
           } else {
              if (folderitems[i].asFolder() != null) {
                 IVfsFolder folderItem = folderitems[i].asFolder();
                 // Recursion returns true as soon as any subfolder needs an activity.
                 boolean folderTest = isSourceActivityNeeded(folderItem);
                 if (folderTest) {
                    return true;
                 }
              }
           }
        }
		return false;
	}

	/**
	 * Sets the moved property on the folder and recursively on every file and subfolder; a
	 * CoreException stops the walk at that folder and is logged.
	 */
	private void setMovePropertyToTree(IFolder folder, Boolean value) {
		try {
			folder.setSessionProperty(ResourceChangeListener.MOVED_PROPERTY_NAME, value);
			IResource[] members = folder.members();
			for (int idx = 0; idx < members.length; idx++) {
				if (members[idx].getType() == IResource.FOLDER && members[idx] instanceof IFolder) {
					setMovePropertyToTree((IFolder) members[idx], value);
				} else if (members[idx] instanceof IFile) {
					members[idx].setSessionProperty(ResourceChangeListener.MOVED_PROPERTY_NAME, value);
				}
			}
		} catch (CoreException ex) {
			LogUtil.logException(LOCATION, ex);
		}
	}

	/**
	 * Shows the error on the UI thread and blocks until it is closed. The out-of-sync text is the
	 * default, replaced by the checked-out text, or otherwise by the outdated text.
	 */
	private void showFileDeleteErrorMessage(final IVfsFile item) {
		Runnable action = new Runnable() {
			public void run() {
				String reason;
				String solution;
				IVfsActivityRecordedFolderItem activityRecorded = item.asActivityRecordedFolderItem();
				VfsFolderItemLocationState state = item.getLocationState();
				// Set appropriate message. Default is 'out-of-sync'.
				reason = "is not in sync with latest version.";
				solution = "- check-in changes and then delete.\n  - revert resource and then delete.";
				// Checked out takes precedence over outdated.
				if (activityRecorded.getOpenActivities().length > 0) {
					// File is checked-out
					reason = "is checked-out for edit.";
					solution = "- check-in all changes and then delete.\n - revert checked-out file and then delete.";
				} else if (state.equals(VfsFolderItemLocationState.SYNCED_TO_FORMER)) {
					// File is outdated
					reason = "is outdated.";
					solution = "- synchronize to latest version and then delete.";

				}
				// Placeholders: item name, reason, solution.
				MessageDialog.openError(getShell(), "Delete is not Allowed",
				      MessageFormat.format("Resource {0} {1}\n\nTo delete resource:\n {2}", new String[] { item.getName(), reason, solution }));
			}
		};
		Display.getDefault().syncExec(action);

	}

	/**
	 * Same logic as the delete message, with move wording; runs on the UI thread and blocks until
	 * closed.
	 */
	private void showFileMoveErrorMessage(final IVfsFile item) {
		Runnable action = new Runnable() {
			public void run() {
				String reason;
				String solution;
				IVfsActivityRecordedFolderItem activityRecorded = item.asActivityRecordedFolderItem();
				VfsFolderItemLocationState state = item.getLocationState();
				// Set appropriate message. Default is 'out-of-sync'.
				reason = "is not in sync with latest version.";
				solution = "- check-in changes and then move.\n  - revert resource and then move.";
				if (activityRecorded.getOpenActivities().length > 0) {
					// File is checked-out
					reason = "is checked-out for edit.";
					solution = "- check-in all changes and then delete.\n - revert checked-out file and then move.";
				} else if (state.equals(VfsFolderItemLocationState.SYNCED_TO_FORMER)) {
					// File is outdated
					reason = "is outdated.";
					solution = "- synchronize to latest version and then move.";

				}
				MessageDialog.openError(getShell(), "Move is not Allowed",
				      MessageFormat.format("Resource {0} {1}\n\nTo move resource:\n {2}", new String[] { item.getName(), reason, solution }));
			}
		};
		Display.getDefault().syncExec(action);

	}

	/**
	 * Lists every possible reason for a refused folder delete, since isDeleteFolderAllowed does
	 * not report which check failed.
	 */
	private void showFolderDeleteErrorMessage(final IVfsFolder item) {
		Runnable action = new Runnable() {
			public void run() {
				String reason;
				String solution;
				reason = "could not be deleted because of following reasons:";
				solution = "- folder itself is checked-out\n - some member(s) is/are checked-out\n - some member(s) is/are outdated";
				MessageDialog.openError(getShell(), "Delete is not Allowed",
				      MessageFormat.format("Folder {0} {1}\n\n {2}", new String[] { ".../" + item.getWorkspaceRelativePath(), reason, solution }));
			}
		};
		Display.getDefault().syncExec(action);

	}

	/**
	 * Shown when moveRepositoryFolder finds an outdated member below the source; runs on the UI
	 * thread and blocks until closed.
	 */
	private void showFolderMoveErrorMessage(final IVfsFolder item) {
		Runnable action = new Runnable() {
			public void run() {
				String reason;
				String solution;
				reason = "could not be moved because of following reasons:";
				solution = "- some member(s) is/are) outdated";
				MessageDialog.openError(getShell(), "Move is not Allowed",
				      MessageFormat.format("Folder {0} {1}\n\n {2}", new String[] { ".../" + item.getWorkspaceRelativePath(), reason, solution }));
			}
		};
		Display.getDefault().syncExec(action);

	}

}
