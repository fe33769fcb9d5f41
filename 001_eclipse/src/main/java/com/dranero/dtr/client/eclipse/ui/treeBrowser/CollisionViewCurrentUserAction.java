/*
 * Checkable filter action that stores the empty string as the view's user filter under viewId +
 * "_viewForUser". It then rebuilds the tree and passes the same value to the header update.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class CollisionViewCurrentUserAction extends Action {
    private final RepositoryView view;

        CollisionViewCurrentUserAction(final RepositoryView view, final String text) {
            super(text);
            this.view = view;
        }

        public void run() {
            // Ignores calls made while unchecked, so only the checked entry changes the stored
            // filter.
            if (!isChecked()) {
                return;
            }
            view.getPreferenceStore().setValue(new StringBuffer().append(view.getViewID()).append("_viewForUser").toString(),
                                         "");
            view.updateRepositoryTree(false);
            view.updateViewHeaderForUserFilterChanged("");
        }
    
}
