package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

/**
 * Has no behaviour of its own. The delete actions use it only through its enabled flag.
 */
class RepositoryView$45 extends Action {
    private final RepositoryView$44 this$1;

        RepositoryView$45(RepositoryView$44 this$1) {
            this.this$1 = this$1;
        }

        
}
