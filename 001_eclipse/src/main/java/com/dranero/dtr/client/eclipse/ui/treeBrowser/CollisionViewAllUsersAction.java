/*
 * Checkable filter action that stores "*" as the view's user filter under the key viewId +
 * "_viewForUser" (view "V" uses "V_viewForUser"). It then rebuilds the tree and updates the
 * header.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class CollisionViewAllUsersAction extends Action {
    private final RepositoryView view;

        CollisionViewAllUsersAction(final RepositoryView view, final String text) {
            super(text);
            this.view = view;
        }

        public void run() {
            // Only the checked state acts, so a call made while unchecked writes nothing.
            if (!isChecked()) {
                return;
            }
            view.getPreferenceStore().setValue(new StringBuffer().append(view.getViewID()).append("_viewForUser").toString(),
                                         "*");
            view.updateRepositoryTree(false);
            view.updateViewHeaderForUserFilterChanged("*");
        }
    
}
