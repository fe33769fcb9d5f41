/*
 * Removes the selected workspace resources from ADD monitoring in the workspace monitor by calling
 * setMonitorResource with the flag false. isEnabled first requires the superclass check to pass,
 * then converts the selection to resources and disables the action when hasProperty(res, false)
 * returns true. execute converts the selection again and handles each resource on its own
 * according to its type.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.workspaceMonitor.MonitorType;
import com.dranero.dtr.client.eclipse.workspaceMonitor.WorkspaceMonitor;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ExcludeResourceForAddMonitorAction extends WorkspaceResourceAction {

	
	
	protected boolean allowedMultipleSelection() {
		return true;
	}

	protected boolean isEnabled(IStructuredSelection selection) {
		
		if (super.isEnabled(selection)) {
			IResource[] res = convertFromVFSResources(selection);
			if (hasProperty(res,false))
				return false;
			else 
				return true;	
		}
		return false;
	}

	/**
	 * Returns false, so execute runs in the GUI thread; the MessageDialog it opens for folders and
	 * projects needs getShell() there.
	 */
	protected boolean runWithinWorkerThread() {
		return false;
	}

	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
		
		IResource[]  resources=convertFromVFSResources(selection);
		// Files are excluded at once with depth 0. Projects and folders are each confirmed
		// separately and then excluded with DEPTH_INFINITE. Other resource types are ignored.
		for (int i=0;i<resources.length;i++) {
			if (IResource.FILE==resources[i].getType())
			 super.fWorkpsaceMonitor.setMonitorResource(resources[i], false,MonitorType.ADD, 0);
			else
			  if (IResource.PROJECT==resources[i].getType() ||
					  IResource.FOLDER==resources[i].getType()) {
					  // A new dialog is shown for every folder or project, so selecting three
					  // folders asks three times; closing it or choosing No skips only that
					  // resource and the loop goes on.
					  MessageDialog dialog = new MessageDialog(
							getShell(), 
							"Remove Resource from Workspace Monitor", 
							null,
							"You are going to remove selected resource(s) from workspace monitor.\n"+
							"Selected resource(s) and it's childrens will not be monitored for ADDING.\n\n"+
							"Do you want to continue?",
						MessageDialog.WARNING,
						new String[] { "Yes", "No" }, 0);
					  // OK is index 0, the "Yes" button.
					  if (dialog.open()==MessageDialog.OK) 
						super.fWorkpsaceMonitor.setMonitorResource(resources[i], false,MonitorType.ADD, WorkspaceMonitor.DEPTH_INFINITE);
			  }
		}
	}
}
