package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class CollisionViewAllUsersAction extends Action {
    private final RepositoryView this$0;

        CollisionViewAllUsersAction(final RepositoryView this$0, final String text) {
            super(text);
            this.this$0 = this$0;
        }

        public void run() {
            // As in the sibling filter action, the unchecked transition is ignored. The same value
            // goes to the preference and the header.
            if (!isChecked()) {
                return;
            }
            this$0.getPreferenceStore().setValue(new StringBuffer().append(this$0.getViewID()).append("_viewForUser").toString(),
                                         "*");
            this$0.updateRepositoryTree(false);
            this$0.updateViewHeaderForUserFilterChanged("*");
        }
    
}
