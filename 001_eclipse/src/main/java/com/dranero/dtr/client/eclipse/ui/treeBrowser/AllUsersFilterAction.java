/*
 * Switches the repository view's user filter to all users, but only after the user confirms a
 * warning about slow retrieval. The choice is kept as "*" in the view's preference store under the
 * view ID plus "_viewForUser". The tree is then reloaded and the header updated.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

class AllUsersFilterAction extends Action {
    private final RepositoryView view;

    AllUsersFilterAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    public void run() {
        // Does nothing when the action is unchecked, so only selecting it can bring up the
        // warning.
        if (!isChecked()) {
            return;
        } else {
            // Default button 0 is Yes.
            MessageDialog dialog = new MessageDialog(view.getSite().getShell(), 
                "Show for all Users", null, "This setting will result in a long delay while retrieving data.\n\n" +
                                             "Are you sure you want to select this option?", MessageDialog.WARNING, new String[] {
                IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL
            }, 0);
            if (dialog.open() == MessageDialog.OK) {
                view.getPreferenceStore().setValue(view.getViewID() + "_" + "viewForUser", "*");
                view.updateRepositoryTree(false);
                view.updateViewHeaderForUserFilterChanged("*");
            }
            return;
        }
    }
}
