/*
 * Removes the date limit for this view by writing "*" to the per-view dateRange key;
 * LimitedDateRangeAction writes an empty string to the same key.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class UnlimitedDateRangeAction extends Action {
    private final RepositoryView view;

    UnlimitedDateRangeAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Ignores unchecking. Writes "*" to "<viewID>_dateRange", then refreshes the tree and the
     * title image.
     */
    public void run() {
        if (!isChecked()) {
            return;
        } else {
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "dateRange", "*");
            view.updateRepositoryTree(false);
            // Unlike the sort actions, this also updates the title image.
            view.updateViewTitleImage();
            return;
        }
    }
}
