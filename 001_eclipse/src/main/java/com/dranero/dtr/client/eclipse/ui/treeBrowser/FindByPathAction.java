/*
 * Opens a search dialog over the owning view's repository tree viewer, scoped to the context of
 * the view's current VFS manager, and shows the plugin's search icon.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.SearchFolderItemInViewerDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class FindByPathAction extends Action {
    private final RepositoryView view;
 
    FindByPathAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Builds a new descriptor from the plugin's search.gif on every call.
     */
    public ImageDescriptor getImageDescriptor() {
        return BluebirdPlugin.getDefault().createImageDescriptor("search.gif");
    }

    public void run() {
        // Clears any earlier status message before the dialog opens.
        view.clearStatusLine();
        // Without a VFS manager there is no context to search in, so the action ends silently,
        // leaving only the cleared status line.
        if (view.getCurrentVfsManager() == null) {
            return;
        }
        SearchFolderItemInViewerDialog searchDialog = 
        	new SearchFolderItemInViewerDialog(
            view.m_parent.getShell(), view.getRepositoryTreeViewer().getTreeViewer(),
            view.getCurrentVfsManager().getCurrentContext());
        searchDialog.open();
    }
}
