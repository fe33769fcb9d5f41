/*
 * Lets the user choose which workspaces the repository view shows, and keeps that choice per view
 * and per active client.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.MultipleSelectionMessageDialog;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

class WorkspaceFilterAction extends Action {
    private final RepositoryView view;

    WorkspaceFilterAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    public ImageDescriptor getImageDescriptor() {
        return BluebirdPlugin.getDefault().createImageDescriptor(
            "ws_filters.gif");
    }

    public void run() {
        if (view.getCurrentVfsManager() != null)
        {
            IVfsFolderItem allWorkspaces[] = view.getCurrentVfsManager().getWorkspaces();
            // Stays empty when no filter is stored, which makes the dialog preselect every
            // workspace.
            IVfsFolderItem lastWorkspaceFilter[] = new IVfsWorkspace[0];
            // The key joins the view ID, "_selectedWorkspaces-" and the active client name, so
            // each client keeps its own filter.
            List workspaces = Util.restoreWorkspaceFilter(view.getCurrentVfsManager(),
            		view.getViewID() + "_" + "selectedWorkspaces-" + view.getActiveClientName());
            // The array cast needs every restored element to be an IVfsWorkspace, or toArray
            // throws ArrayStoreException.
            if (workspaces != null)
                lastWorkspaceFilter = (IVfsWorkspace[])workspaces.toArray(new IVfsWorkspace[workspaces.size()]);
            MultipleSelectionMessageDialog dialog = new MultipleSelectionMessageDialog(
            view.getSite().getShell(), 
            "Workspace Filter", "Select the workspaces to view", MessageDialog.INFORMATION, allWorkspaces,
                lastWorkspaceFilter.length <= 0 ? allWorkspaces : lastWorkspaceFilter);
            if (dialog.open() == Window.OK)
            {
                IStructuredSelection selection = dialog.getReturnedSelection();
                IVfsWorkspace newWorkspaceFilter[] = (IVfsWorkspace[])Util.getArrayFromIterator(selection.iterator(), IVfsWorkspace.class);
                // Only counts are compared. With 5 workspaces, picking 3 stores those 3, while
                // picking all 5 counts as no filter. An empty pick (0 of 5) is also stored as a
                // filter.
                if (newWorkspaceFilter.length != allWorkspaces.length)
                {
                    view.storeWorkspaceFilter(newWorkspaceFilter);
                    view.updateRepositoryTree(false);
                } else
                if (lastWorkspaceFilter.length > 0)
                {
                    // Reached when every workspace is selected and a filter was stored: the key is
                    // cleared to "" and the tree reloaded. If nothing was stored, selecting all
                    // skips the reload.
                    view.getPreferenceStore().setValue(view.getViewID() + "_" + "selectedWorkspaces-" + 
                                  view.getActiveClientName(), "");
                    view.updateRepositoryTree(false);
                }
            }
        }
    }

}
