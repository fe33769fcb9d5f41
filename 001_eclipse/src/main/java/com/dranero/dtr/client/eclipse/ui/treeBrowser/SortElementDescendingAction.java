/*
 * Sets the per-view sortElementDescending flag and rebuilds the tree; SortElementAscendingAction
 * clears the same key.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class SortElementDescendingAction extends Action {
    private final RepositoryView view;

    SortElementDescendingAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Ignores unchecking; because of that, the value stored below is always true.
     */
    public void run() {
        if (!isChecked()) {
            return;
        } else {
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "sortElementDescending", 
                isChecked());
            // Passes false, as the direction actions do; only the element name and path actions
            // pass true.
            view.updateRepositoryTree(false);
            return;
        }
    }
}
