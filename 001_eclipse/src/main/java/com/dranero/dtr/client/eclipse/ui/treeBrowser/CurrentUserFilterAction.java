/*
 * When checked, stores an empty value under the shared "_viewForUser" key, where "*" and a typed
 * name are the alternatives, then reloads the tree and header.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class CurrentUserFilterAction extends Action {
    private final RepositoryView view;

    CurrentUserFilterAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    public void run() {
        if (!isChecked()) {
            return;
        } else {
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "viewForUser", "");
            view.updateRepositoryTree(false);
            view.updateViewHeaderForUserFilterChanged("");
            return;
        }
    }
}
