/*
 * Adds the repository tree's current selection to favorites by driving a fresh AddFavoriteAction
 * on each run, with the repository view as its active part.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.actions.AddFavoriteAction;
import com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class AddFavoriteMenuAction extends Action {
    private final RepositoryView view;

    AddFavoriteMenuAction(final RepositoryView view, final String text) {
        super(text);
        this.view = view;
    }

    public ImageDescriptor getImageDescriptor() {
        return BluebirdPlugin.getDefault().createImageDescriptor("favorite.gif");
    }

    public void run() {
        view.clearStatusLine();
        VfsObjectSelectionAction addFavoriteAction;
        addFavoriteAction = new AddFavoriteAction();
        // Wires the delegate the way a workbench would: first the active part, then the tree's
        // current selection, then run. This action stands in as the IAction argument.
        addFavoriteAction.setActivePart(this, view);
        addFavoriteAction.selectionChanged(this, view.getRepositoryTreeViewer().getTreeViewer().getSelection());
        addFavoriteAction.run(this);
        super.run();
    }
}
