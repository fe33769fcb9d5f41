/*
 * Puts the selected workspace resources back under ADD monitoring in the workspace monitor by
 * calling setMonitorResource with the flag true. isEnabled requires the superclass check to pass
 * and hasProperty(res, true) to return false.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.workspaceMonitor.MonitorType;
import com.dranero.dtr.client.eclipse.workspaceMonitor.WorkspaceMonitor;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class IncludeResourceForAddMonitorAction extends WorkspaceResourceAction {

	
	protected boolean allowedMultipleSelection() {
		return true;
	}

	/**
	 * The selection is converted here and again in execute, so no resource array is kept between
	 * the two calls.
	 */
	protected boolean isEnabled(IStructuredSelection selection) {
		
		if (super.isEnabled(selection)) {
			IResource[] res=convertFromVFSResources(selection);

			if (hasProperty(res,true))
				return false;
			else 
				return true;
		}
		return false;
	}

	
	
	/**
	 * Returns false, so execute runs in the GUI thread even though it opens no dialog.
	 */
	protected boolean runWithinWorkerThread() {
		return false;
	}

	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
		IResource[]  resources=convertFromVFSResources(selection);
		// Files get depth 0, while projects and folders get DEPTH_INFINITE with no confirmation. Other
		// resource types are skipped.
		for (int i=0;i<resources.length;i++) {
		  if (IResource.FILE==resources[i].getType())
			super.fWorkpsaceMonitor.setMonitorResource(resources[i], true,MonitorType.ADD, 0);
		  else
		    if (IResource.PROJECT==resources[i].getType() ||
		    	IResource.FOLDER==resources[i].getType()) 
		    	super.fWorkpsaceMonitor.setMonitorResource(resources[i], true, MonitorType.ADD,WorkspaceMonitor.DEPTH_INFINITE);
		}

	}
}
