/*
 * Switches a single selected workspace into or out of default-activity mode, which is recorded in
 * the shared WorkspacesWithDefaultActivity registry. isEnabled stores the "activate" configuration
 * property in a field, and execute, which runs on the calling thread, adds or removes the
 * workspace according to that stored value.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class UseDefaultActivityAction extends VfsObjectSelectionAction {

	private static final String ACTIVATE_ATTRIBUTE = "activate";
	
	private static final String USE = "1";
	private static final String DONT_USE = "0";
	
	/**
	 * Set by isEnabled and read by execute, which calls equals on it, so execute relies on an
	 * earlier enablement check having set it.
	 */
	private String activate;
	
	protected boolean allowedMultipleSelection() {
		return false;
	}
	
	protected boolean isEnabled(IStructuredSelection selection) {
		
		if (selection.getFirstElement() instanceof IVfsWorkspace) {
			activate = getConfigProperty(ACTIVATE_ATTRIBUTE, null);
			
			// Enabled only when the change would have an effect: "1" for a workspace not yet using
			// a default activity, "0" for one that is. Any other value disables the action.
			if (activate != null) {
				if (activate.equals(USE) && !WorkspacesWithDefaultActivity.usingDefaultActivity((IVfsWorkspace) selection.getFirstElement())) {
					return true;
				}
				else if (activate.equals(DONT_USE) && WorkspacesWithDefaultActivity.usingDefaultActivity((IVfsWorkspace) selection.getFirstElement())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	protected boolean runWithinWorkerThread() {
		return false;
	}
	
	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
		
		if (activate.equals(USE)) {
			WorkspacesWithDefaultActivity.addWorkspace((IVfsWorkspace) selection.getFirstElement());
		}
		else if (activate.equals(DONT_USE)) {
			WorkspacesWithDefaultActivity.removeWorkspace((IVfsWorkspace) selection.getFirstElement());
		}

	}
	
	protected boolean showCommandOutputViewBeforeExecution() {
		return true;
	}
}
