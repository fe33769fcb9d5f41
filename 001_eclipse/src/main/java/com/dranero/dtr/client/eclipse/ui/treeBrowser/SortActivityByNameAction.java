/*
 * Sets the per-view sortActivityByName flag and rebuilds the tree; SortActivityByDateAction clears
 * the same key.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class SortActivityByNameAction extends Action {
    private final RepositoryView view;

    SortActivityByNameAction(RepositoryView view, String text) {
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
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "sortActivityByName", 
                isChecked());
            // Passes false here, as the activity sort actions do; the element name and path
            // actions pass true.
            view.updateRepositoryTree(false);
            return;
        }
    }
}
