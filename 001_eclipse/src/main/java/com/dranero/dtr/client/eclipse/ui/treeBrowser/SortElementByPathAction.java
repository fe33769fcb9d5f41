package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;

class SortElementByPathAction extends Action {
    private final RepositoryView view;

    SortElementByPathAction(RepositoryView repositoryview, String text) {
        super(text);
        view = repositoryview;
    }

    /**
     * Ignores unchecking; always stores false and passes true to updateRepositoryTree.
     */
    public void run() {
        if (!isChecked()) {
            return;
        } else {
            view.getPreferenceStore().setValue(view.getViewID() + "_" + "sortElementByName", 
                !isChecked());
            view.updateRepositoryTree(true);
            return;
        }
    }
}
