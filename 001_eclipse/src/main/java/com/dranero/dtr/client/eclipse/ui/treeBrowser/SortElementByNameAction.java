/*
 * Sets the per-view sortElementByName flag and rebuilds the tree; SortElementByPathAction writes
 * false to the same key.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class SortElementByNameAction extends Action {
    private final RepositoryView view;

    SortElementByNameAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Ignores unchecking; always stores true and passes true to updateRepositoryTree.
     */
    public void run() {
        if (!isChecked()) {
            return;
        } else {
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "sortElementByName", 
                isChecked());
            // Unlike the activity and element-direction actions, the element name and path actions
            // pass true here.
            view.updateRepositoryTree(true);
            return;
        }
    }
}
