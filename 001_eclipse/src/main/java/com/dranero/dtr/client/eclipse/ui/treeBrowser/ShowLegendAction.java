/*
 * Opens the legend dialog for the repository view, using the view's shell and legend manager, with
 * the action's own icon passed in as the dialog image.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.LegendDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class ShowLegendAction extends Action {
    private final RepositoryView view;

    ShowLegendAction(RepositoryView view, String text) {
        super(text);
        this.view = view;
    }

    /**
     * Asks the plugin for a new descriptor on every call rather than keeping one; run calls this
     * method too.
     */
    public ImageDescriptor getImageDescriptor() {
        return BluebirdPlugin.getDefault().createImageDescriptor(
            "showlegend.gif");
    }

    /**
     * Each run creates a new image for the legend dialog.
     */
    public void run() {
        LegendDialog dialog = 
            new LegendDialog(view.getSite().getShell(), view.getLegendManager(), 
                getImageDescriptor().createImage(true));
        dialog.open();
    }
}
