/*
 * Offers navigation to the closed activity view for a single selected version that is not open.
 * execute runs without a worker thread. It pairs the version's creating activity with its creator
 * workspace in a ClosedActivityWrapper, opens the closed activity view, and has navigateToView
 * expand workspace and activity and then select the version.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ShowInClosedActivityViewAction extends ShowInActivityViewAction {

    protected boolean allowedMultipleSelection() {
        return false;
    }

    protected boolean isEnabled(IStructuredSelection selection) {
        if (selection.getFirstElement() instanceof IVfsVersion) {
            // closed versions only
            IVfsVersion version = (IVfsVersion) selection.getFirstElement();
            // Open versions are left to the open activity view action, so only closed ones enable
            // this one.
            if (!version.isOpen()) {
                return true;
            }
        }
        return false;
    }

    protected boolean runWithinWorkerThread() {
        return false;
    }

    protected void execute(IStructuredSelection selection,
                           IAction action,
                           IVfsProgressMonitor workerThreadMonitor) {
        if (selection.getFirstElement() instanceof IVfsVersion) {
            IVfsVersion version = (IVfsVersion) selection.getFirstElement();
            IVfsActivity activity = version.getCreatingActivity();
            // The wrapper sends navigateToView down its single-path branch, with the creator
            // workspace as the top node to expand.
            ClosedActivityWrapper wrapper = new ClosedActivityWrapper(activity,
                                                                      version.getCreatorWorkspace());

            RepositoryView closedActivityView = getActivityView("com.dranero.dtr.client.eclipse.ui.treeBrowser.ClosedActivityView");
            navigateToView(closedActivityView, version, wrapper);
        }
    }

}
