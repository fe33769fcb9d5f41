/*
 * Chooses path order for elements by writing false to the per-view sortElementByName flag, which
 * SortElementByNameAction sets to true, then rebuilds the tree.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class SortElementByPathAction extends Action {
    private final RepositoryView view;

    SortElementByPathAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Ignores unchecking; always stores false and passes true to updateRepositoryTree.
     */
    public void run() {
        if (!isChecked()) {
            return;
        } else {
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "sortElementByName", 
                !isChecked());
            // Passes true, like SortElementByNameAction; the direction actions pass false.
            view.updateRepositoryTree(true);
            return;
        }
    }
}
