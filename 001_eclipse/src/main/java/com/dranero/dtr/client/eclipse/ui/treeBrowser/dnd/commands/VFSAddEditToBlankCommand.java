/*
 * Handles Add/Edit drops that have no destination object. Each element is checked out in an
 * activity of the workspace AddEditUtility finds for it. The drop is accepted when at least one
 * element has a workspace and passes the Add/Edit check for it. The first element of each
 * workspace fixes that workspace's activity, either the default or one picked in a dialog, and
 * later elements of the same workspace reuse it.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.HashMap;

import org.eclipse.jface.window.Window;

public class VFSAddEditToBlankCommand extends VFSAddEditCommand {

    /**
     * Maps each workspace to the activity chosen for it during the current drop. This ensures that
     * the user sees at most one dialog per workspace.
     */
    private HashMap fActivities;
    private static final Location LOCATION = Location.getLocation(VFSAddEditToBlankCommand.class);
    
    public VFSAddEditToBlankCommand() {
		super(null);
		fActivities = new HashMap();
	}

	/**
     * Checks out each element for Add/Edit in an activity of its own workspace.
     */
    protected void performAction(Object[] elements, Object destination) {
    	// activities are chosen anew for every drop
        fActivities.clear();
    	for (int i = 0; i < elements.length; i++) {
            IVfsActivity activity = getActivity(elements[i]);
            // Elements are handled one at a time, so elements whose workspace is unknown or whose
            // activity could not be obtained are skipped while the rest continue. For example, two
            // elements from workspace A and one from B give at most two dialogs.
            if (activity != null) {
                AddEditUtility.handleAddEdit(new Object[] { elements[i] } , activity); 
            }
        }
    }
    
    private IVfsActivity getActivity(Object element) {
        IVfsWorkspace workspace = AddEditUtility.getWorkspace(element);
        if (workspace == null) {
            return null;
        }
        // A cancelled dialog or a failed default-activity lookup is never cached, so the next
        // element of that workspace triggers another attempt.
        if (fActivities.get(workspace) != null) {
			return (IVfsActivity) fActivities.get(workspace);
		}
        IVfsActivity activity;
        if (WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {
			try {
                activity = workspace.getDefaultActivity();
            } catch (VfsException e) {
                LogUtil.logException(LOCATION, e);
                return null;
            }
        } else {
            SelectActivityDialog dlg = new SelectActivityDialog(getShell(), workspace);
            if (dlg.open() == Window.CANCEL) {
                return null;
            }
            activity = dlg.getActivitySelection()[0];
        }
        fActivities.put(workspace, activity);
        return activity;

    }
    protected boolean checkSourceElements(Object[] elements, Object destination) {
    	if (super.checkSourceElements(elements, destination)) {
            // The loop returns true at the first acceptable element; the drop is refused only if
            // no element has a workspace that passes the check.
            for (int i = 0; i < elements.length; i++) {
                IVfsWorkspace workspace = AddEditUtility.getWorkspace(elements[i]);
                if ((workspace == null)
                        || !AddEditUtility.checkVfsResourceForAddEdit(elements[i], workspace)) {
                    continue;
                }
                return true;
            }
        }
        return false;
	}
    protected String getErrorMessage() {
        return "Following resources couldn't be checkouted for Add/Edit:";
    }
	
}
