/*
 * Handles VFS elements dropped onto an activity. The drop passes only if the inherited source-view
 * check passes and AddEditUtility accepts the whole element array for that activity. performAction
 * then checks the elements out for Add/Edit directly in the destination activity, without any
 * dialog. getErrorMessage supplies the heading for rejected resources.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;

public class VFSAddEditToActivityCommand extends VFSAddEditCommand {
    private static Location LOCATION = Location.getLocation(VFSAddEditToActivityCommand.class);
    
    public VFSAddEditToActivityCommand() {
        super(IVfsActivity.class);
    }

    protected boolean checkSourceElements(Object[] elements, Object destination) {
        // first call the super method
        if (super.checkSourceElements(elements, destination)) {
            IVfsActivity activity = (IVfsActivity) destination;
            return AddEditUtility.checkVfsResourcesForAddEdit(elements, activity);
        }
        return false;
    }

	protected void performAction(Object[] elements, Object destination) {
	    IVfsActivity activity = (IVfsActivity) destination;
	    AddEditUtility.handleAddEdit(elements, activity);
	}

    protected String getErrorMessage() {
        return "Selected activity could not be used for the following resources for Add/Edit:";
    }
}
