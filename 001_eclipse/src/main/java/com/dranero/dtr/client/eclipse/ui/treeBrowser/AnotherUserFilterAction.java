/*
 * Lets the user type a name to filter the repository view by. The name is stored under the view ID
 * plus "_viewForUser", and the tree and header are reloaded.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;

class AnotherUserFilterAction extends Action {
    private final RepositoryView view;

    AnotherUserFilterAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    public void run() {
        InputDialog dialog = 
            new InputDialog(view.getSite().getShell(),
            "View for User...", "Enter a user name:", "< Name >",
            new UserNameNotEmptyValidator(this));
        // Skips the store and reload when the dialog is cancelled or the name equals the stored
        // one, so entering the current name again costs no fetch.
        if (dialog.open() == Window.OK &&  !view.getUserFromPreferenceStrore().equals(dialog.getValue())) {
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "viewForUser", dialog.getValue());
            view.updateRepositoryTree(false);
            view.updateViewHeaderForUserFilterChanged(dialog.getValue());
        }
    }
}
