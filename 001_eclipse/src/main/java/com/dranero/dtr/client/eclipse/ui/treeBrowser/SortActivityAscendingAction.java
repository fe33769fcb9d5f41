/*
 * Stores ascending activity order for this view and rebuilds the tree;
 * SortActivityDescendingAction writes false to the same key.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class SortActivityAscendingAction extends Action {
    private final RepositoryView view;

    SortActivityAscendingAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Ignores unchecking; always stores true for "<viewID>_sortActivityAscending".
     */
    public void run() {
        if (!isChecked())
            return;
        // The key is prefixed with the view ID, so each view keeps its own order.
        view.getPreferenceStore().
            setValue(view.getViewID() + "_" + "sortActivityAscending",
            isChecked());
        view.updateRepositoryTree(false);
    }
}
