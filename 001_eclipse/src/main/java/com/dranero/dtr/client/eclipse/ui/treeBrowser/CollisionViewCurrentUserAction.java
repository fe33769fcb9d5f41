package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class CollisionViewCurrentUserAction extends Action {
    private final RepositoryView this$0;

        CollisionViewCurrentUserAction(final RepositoryView this$0, final String text) {
            super(text);
            this.this$0 = this$0;
        }

        public void run() {
            // run is also invoked when the action becomes unchecked. Only the transition to
            // checked stores and applies the filter value.
            if (!isChecked()) {
                return;
            }
            this$0.getPreferenceStore().setValue(new StringBuffer().append(this$0.getViewID()).append("_viewForUser").toString(),
                                         "");
            this$0.updateRepositoryTree(false);
            this$0.updateViewHeaderForUserFilterChanged("");
        }
    
}
