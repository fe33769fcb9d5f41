package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.workspaceMonitor.MonitorType;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 *         Action that clears the workspace monitor ADD properties of a resource
 */
public class ClearResourceProperties extends WorkspaceResourceAction {
	private static final Location LOCATION = Location.getLocation(ClearResourceProperties.class);

	/**
	 * Only single selection is allowed because execute touches only the first resource.
	 */
	protected boolean allowedMultipleSelection() {
		return false;
	}

	/**
	 * Enabled only if every selected resource carries the workspace monitor
	 * ADD property.
	 * 
	 * @param selection
	 * @return boolean
	 */
	protected boolean isEnabled(IStructuredSelection selection) {

		IResource[] res = convertFromVFSResources(selection);

		// An empty conversion result leaves the action enabled.
		for (int i = 0; i < res.length; i++) {

			// Disable if resource have no property
			if (!fWorkpsaceMonitor.hasWorkspaceMonitorProperty(res[i], MonitorType.ADD)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Should not be threaded.
	 * 
	 * @return boolean
	 */
	protected boolean runWithinWorkerThread() {
		return false;
	}

	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
		// remove the ADD type and depth persistent properties by setting them
		// to null
		if (selection.getFirstElement() instanceof IVfsFolderItem) {
			IResource[] res = convertFromVFSResources(selection);
			if (res.length == 0) {
				return;
			}
			try {

				// A null value removes the property. If the first call throws, the depth property
				// is left in place.
				res[0].setPersistentProperty(MonitorType.ADD.getTypeQualifiedName(), null);
				res[0].setPersistentProperty(MonitorType.ADD.getDepthQualifiedName(), null);

			} catch (CoreException e) {
				// The failure is logged and not rethrown.
				LogUtil.logException(LOCATION, e);
			}
		}

	}
}
