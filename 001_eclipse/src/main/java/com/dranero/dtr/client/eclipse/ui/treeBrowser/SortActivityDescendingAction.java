/*
 * Chooses descending activity order by writing false to the per-view sortActivityAscending flag,
 * which SortActivityAscendingAction sets to true, then rebuilds the tree.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class SortActivityDescendingAction extends Action {
    private final RepositoryView view;

    SortActivityDescendingAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Ignores unchecking; because of that, the value stored below is always false.
     */
    public void run() {
        if (!isChecked()) {
            return;
        } else {
            // No separate descending key exists; descending is stored as ascending false.
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "sortActivityAscending", 
                !isChecked());
            view.updateRepositoryTree(false);
            return;
        }
    }
}
