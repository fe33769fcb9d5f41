/*
 * Handles VFS elements dropped onto a workspace. The drop is accepted when the inherited
 * source-view check passes and at least one element passes the Add/Edit check for that workspace.
 * performAction chooses one activity for the whole drop, either the workspace default or one
 * picked in a dialog, and hands every dropped element to AddEditUtility with it.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.jface.window.Window;

public class VFSAddEditToWorkspaceCommand extends VFSAddEditCommand {
    private static final Location LOCATION = Location.getLocation(VFSAddEditToWorkspaceCommand.class);
    
    public VFSAddEditToWorkspaceCommand() {
        super(IVfsWorkspace.class);
    }

    protected boolean checkSourceElements(Object[] elements, Object destination) {
        // firstly we call the super method
        if (super.checkSourceElements(elements, destination)) {
            IVfsWorkspace workspace = (IVfsWorkspace) destination;
            for (int i = 0; i < elements.length; i++) {
                // One valid element is enough; a drop of three elements where only one qualifies
                // is still accepted.
                if (AddEditUtility.checkVfsResourceForAddEdit(elements[i], workspace)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void performAction(Object[] elements, Object destination) {
        /*
         * firstly we need to get the selected activity for the selected
         * workspace
         */
        IVfsActivity activity;
        // A failed default-activity lookup or a cancelled dialog ends the whole drop, and nothing
        // is checked out.
        if (WorkspacesWithDefaultActivity.usingDefaultActivity((IVfsWorkspace) destination)) {
            try {
                activity = ((IVfsWorkspace) destination).getDefaultActivity();
            } catch (VfsException e) {
                LogUtil.logException(LOCATION, e);
                return;
            }
        } else {
            SelectActivityDialog dlg = new SelectActivityDialog(getShell(), (IVfsWorkspace) destination);
            if (dlg.open() == Window.CANCEL) {
                return;
            }
            activity = dlg.getActivitySelection()[0];
        }
        // All dropped elements are passed on, including any that failed the per-element check
        // above.
        AddEditUtility.handleAddEdit(elements, activity);
    }

    protected String getErrorMessage() {
        return "Selected workspace could not be used for the following resources for Add/Edit:";
    }
}
