/*
 * Disconnects the one selected project from its repository provider. It first visits every
 * resource of the project and collects the activity-recorded folder items that are in any activity
 * state other than NOT_CHECKED_OUT. If any are found, the user must confirm before they are
 * reverted synchronously by an UncheckoutAction. It then calls RepositoryProvider.unmap inside a
 * workspace-modify operation while a busy cursor is shown.
 */
package com.dranero.dtr.client.eclipse.ui.share;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.actions.UncheckoutAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.ui.actions.TeamAction;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class UnmanageAction extends TeamAction {
	/*
	 * logger for this class
	 */
	private static final Location LOCATION = Location.getLocation(UnmanageAction.class);
	
	protected void execute(IAction action) throws InvocationTargetException, InterruptedException {
		// Only the first selected project is handled. isEnabled allows the action only when
		// exactly one project is selected and that project has a provider.
		IProject project = getSelectedProjects()[0];
		if (project == null)
			return;
		
		// check for checked-out resources
		final Set folderItemSet = new HashSet(); // of IVfsActivityRecordedFolderItem
		final DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider(project);

		IResourceVisitor visitor= new IResourceVisitor() {
			public boolean visit(IResource resource) {
				IVfsFolderItem item = teamProvider.getFolderItem(resource);
				if (item != null) {
					IVfsActivityRecordedFolderItem actFolderItem = item.asActivityRecordedFolderItem();
					// Every state except NOT_CHECKED_OUT counts as checked out, and the Set keeps
					// each item only once.
					if (actFolderItem != null && actFolderItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
						folderItemSet.add(actFolderItem);
					}
				}// item
				
				// Returning true makes the visitor descend into the children of folders and of the
				// project.
				return true;
			}// visit
		};
		
		try {
			// Phantom resources are excluded. A CoreException is only logged, so the disconnect
			// goes on with whatever items were collected before the failure.
			project.accept(visitor, IResource.DEPTH_INFINITE, false);
		}// try
		catch (CoreException x) {
			LogUtil.logException(LOCATION, x);
		}// catch

		if (folderItemSet.size() > 0) {
			MessageDialog dialog = new MessageDialog(getShell(), 
					"Checked-out Resources",
					null, // accept the default window icon
					"This project contains checked-out resources.\n\nBefore disconnecting all checked-out resources will be reverted. This will result in the loss of all changes of non-local files.\n\nProceed with revert?",
					MessageDialog.WARNING,
					new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL },
					1 // Cancel is the default
				);
			// Any result other than OK aborts, and the project stays connected with
			// nothing reverted.
			if (dialog.open() != MessageDialog.OK)
				return;

			// Because the revert runs synchronously, it finishes before unmap removes the provider
			// that the visitor relied on.
			IVfsActivityRecordedFolderItem[] items = (IVfsActivityRecordedFolderItem[])
				Util.getArrayFromIterator(folderItemSet.iterator(), IVfsActivityRecordedFolderItem.class);
			VfsActionManager.getInstance().doSynchronously(new UncheckoutAction(items));
		}// folderItemSet

		run(new WorkspaceModifyOperation() {
			public void execute(IProgressMonitor monitor) throws  InterruptedException, InvocationTargetException {
				try {
					// The selection is read again here instead of reusing the local project
					// variable.
					RepositoryProvider.unmap(getSelectedProjects()[0]);
				}// try
				catch (Exception e) {
					// Any failure from unmap is wrapped, so run reports it as an
					// InvocationTargetException.
					throw new InvocationTargetException(e);
				}// catch
			}// execute
		}, "Disconnecting project", PROGRESS_BUSYCURSOR);		
	}// run

	public boolean isEnabled() {
		IProject[] selectedProjects = getSelectedProjects();
		if(selectedProjects.length != 1) {
			return false;
		}
		// A project without a provider is not shared, so there is nothing to disconnect.
		if(RepositoryProvider.getProvider(selectedProjects[0])==null) {
			return false;
		}
		return true;
	}// isEnabled
}// UnmanageAction
