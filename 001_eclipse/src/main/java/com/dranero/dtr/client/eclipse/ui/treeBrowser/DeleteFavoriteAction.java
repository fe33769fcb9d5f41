/*
 * Menu action bound to one saved favorite: on run it clears the view's status line, then hands the
 * stored clientdef name and path to RepositoryBrowseFavorite.deleteFavorite.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.eclipse.ui.util.RepositoryBrowseFavorite;

import org.eclipse.jface.action.Action;

/**
 * Removes one favorite, identified by clientdef name and path, without asking for confirmation.
 */
class DeleteFavoriteAction extends Action {
    private final RepositoryView view;
    /**
     * Name and path are fixed at construction and together identify the favorite to delete.
     */
    private final String clientdefName;
    private final String path;

    DeleteFavoriteAction(RepositoryView view, String favoriteClientdefName, 
        String favoritePath, String text) {
        super(text);
        this.view = view;
        clientdefName = favoriteClientdefName;
        path = favoritePath;
    }

    public void run() {
        view.clearStatusLine();
        RepositoryBrowseFavorite.deleteFavorite(clientdefName, path);
    }
}
