/*
 * Handles a drop of Eclipse resources onto a VFS workspace. execute turns the dropped IResource
 * array into folder items and hands them to performAddEdit. performAddEdit splits the items into
 * those the workspace accepts for Add/Edit and those it rejects, reports the rejected ones in one
 * error message, and checks out the accepted ones in a single activity. That activity is the
 * workspace's default when it uses one; otherwise the user picks it in a dialog.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.ui.part.ResourceTransfer;

public class ResourceAddEditToWorkspaceCommand extends DNDCommand {

    private final static Location LOCATION = Location.getLocation(ResourceAddEditToWorkspaceCommand.class);
     
    public ResourceAddEditToWorkspaceCommand() {
        super(IVfsWorkspace.class, ResourceTransfer.getInstance());
    }

    protected void execute(Object destination, String destinationViewType, DropTargetEvent event) {
        // Drops that do not carry a resource array are ignored.
        if (event.data == null || !(event.data instanceof IResource[]))
            return;

        IResource[] sourceResources = (IResource[]) event.data;
        IVfsWorkspace workspace = (IVfsWorkspace) destination;
        // The resources become VFS folder items so that the same Add/Edit validity check and
        // handler used for VFS drops can be applied.
        IVfsActivityRecordedFolderItem[] items = DNDUtility.convertResourcesToFolderItems(sourceResources);

        performAddEdit(items, workspace);
    }

    protected void performAddEdit(Object[] elements, IVfsWorkspace workspace) {
        List childrenOK = new ArrayList();
        List childrenNotOK = new ArrayList();
        IVfsActivity activity;

        // check validity of the vfs-elements being dropped
        for (int i = 0; i < elements.length; i++) {
            if (AddEditUtility.checkVfsResourceForAddEdit(elements[i], workspace))
                childrenOK.add(elements[i]);
            else {
                childrenNotOK.add(elements[i]);
            }
        }

        // Rejected items are reported first, but the valid ones are still processed afterwards.
        // For example, if three items are dropped and one is rejected, the message names that one
        // and the other two are still checked out.
        if (childrenNotOK.size() > 0) {
            String message = "Selected workspace could not be used for the resources for Add or Edit.";
            String resources = DNDUtility.getAsText(childrenNotOK);
            showErrorMessage(message, resources);
        }

        // determine the activity for the valid elements
        if (childrenOK.size() > 0) {
            // handleAddEdit takes an array, so the accepted items are copied out of the list.
            Object[] elements2 = Util.getArrayFromIterator(childrenOK.iterator(), Object.class);
            if (WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {
                try {
                    activity = workspace.getDefaultActivity();
                } catch (VfsException e) {
                    LogUtil.logException(LOCATION, e);
                    // If the default activity cannot be read, the failure is only logged and
                    // nothing is checked out, not even the valid items.
                    return;
                }
            } else {
                SelectActivityDialog dlg = new SelectActivityDialog(getShell(), workspace);
                if (dlg.open() == Window.CANCEL) {
                    // Cancelling the dialog ends the drop silently; rejected items have already
                    // been reported by this point.
                    return;
                }
                // Only the first selected activity is used for all accepted items.
                activity = dlg.getActivitySelection()[0];
            }

            AddEditUtility.handleAddEdit(elements2, activity);
        }
    }
}
