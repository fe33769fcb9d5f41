/*
 * Minimal action that TreeShortcutKeyAdapter hands to delete actions, then reads back its enabled
 * state before running them.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class DeleteEnablementAction extends Action {
    private final TreeShortcutKeyAdapter parent;

        DeleteEnablementAction(TreeShortcutKeyAdapter parent) {
            this.parent = parent;
        }

        
}
