/*
 * Moves the repository tree to a favorite's browse path, taking the path, the client-definition
 * name and the view from the owning action. It resolves the path through the view's current VFS
 * manager and asks RepositoryBrowseFavorite to select the item. If that fails, it reports the
 * error and offers to delete the favorite.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.eclipse.ui.util.RepositoryBrowseFavorite;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

class GotoFavoriteRunnable
    implements Runnable {

    public void run() {
        parent.view.clearStatusLine();
        try {
            // With no VFS manager there is nothing to resolve against, so the run ends after the
            // status line is cleared.
            if (parent.view.getCurrentVfsManager() != null)
            {
                if (!RepositoryBrowseFavorite.gotoFavorite(parent.view.getRepositoryTreeViewer().getTreeViewer(), parent.view.getCurrentVfsManager().getFolderItemByBrowsePath(parent.path)))
                {
                    parent.view.showErrorMessage("Could not find \"" + parent.path + "\".");
                    // Default button 0 is Yes.
                    MessageDialog dialog = new MessageDialog(parent.view.m_parent.getShell(), "Resource not found", null,
                        "The corresponding resource \"" + parent.path + "\" is not longer available.\n\n" + "Would you like to delete this favorite?", MessageDialog.ERROR, new String[] {
                            IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL
                        }, 0);
                    // open() returns the index of the pressed button, so OK (0) means Yes.
                    if (dialog.open() == MessageDialog.OK )
                        RepositoryBrowseFavorite.deleteFavorite(parent.clientdefName, parent.path);
                }
            }
        } catch (VfsException x) {
            // Lookup failures go to the status line and the log, and no deletion is offered here,
            // unlike a false result from gotoFavorite.
            parent.view.showErrorMessage(x.getMessage());
            LogUtil.logCaughtException(RepositoryView.LOCATION, x);
        }
    }

    private final GotoFavoriteAction parent;

    GotoFavoriteRunnable(GotoFavoriteAction parent) {
        this.parent = parent;
    }
}
