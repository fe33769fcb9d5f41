/*
 * Holds one favorite's browse path and client-definition name. When run, it passes itself to
 * GotoFavoriteRunnable under a busy cursor, and that runnable reads these package-visible fields
 * to navigate.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

class GotoFavoriteAction extends Action {
    final String path;
    final String clientdefName;
    final RepositoryView view;

    GotoFavoriteAction(RepositoryView view, String favoritePath, String favoriteClientdefName,
                      String text) {
        super(text);
        this.view = view;
        path = favoritePath;
        clientdefName = favoriteClientdefName;
    }

    public void run() {
        BusyIndicator.showWhile(Display.getCurrent(), new GotoFavoriteRunnable(this));
    }
}
