/*
 * Offers to create a new activity when exactly one workspace is selected and that workspace
 * permits the create-activity action. Running it opens the activity description dialog for the
 * selected workspace.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.DescribeActivityDialog;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class CreateActivityAction extends VfsObjectSelectionAction {

    @Override
    protected boolean allowedMultipleSelection() {
        return false;
    }

    @Override
    protected boolean isEnabled(IStructuredSelection selection) {
        Object selectedItem = selection.getFirstElement();
        // Any other kind of first element, or a workspace where creating an activity is not
        // permitted, leaves the action disabled.
        if ((selectedItem instanceof IVfsWorkspace)
                && isActionEnabled((IVfsWorkspace) selectedItem, VfsActionOnFolderItem.CREATE_ACTIVITY))
            return true;

        return false;
    }

    @Override
    protected boolean runWithinWorkerThread() {
        return false;
    }

    @Override
    protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        DescribeActivityDialog dialogNew = new DescribeActivityDialog(getShell(), (IVfsWorkspace) selection
                .getFirstElement());
        dialogNew.open();
    }
}
