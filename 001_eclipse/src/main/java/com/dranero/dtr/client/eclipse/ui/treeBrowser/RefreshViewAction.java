/*
 * Refreshes the repository view by clearing the status line and running RefreshViewRunnable under
 * a busy cursor. The image and tooltip are fixed at construction and returned exactly as given.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

class RefreshViewAction extends Action {
    /**
     * Package-visible so that RefreshViewRunnable, which receives this action, can reach the view.
     */
    final RepositoryView view;
    private final ImageDescriptor refreshImage;
    private final String processedTooltip;

    RefreshViewAction(RepositoryView view, ImageDescriptor refreshImage,
                     String tooltip) {
        this.view = view;
        this.refreshImage = refreshImage;
        processedTooltip = tooltip;
    }

    /**
     * Needs the UI thread; the work in RefreshViewRunnable runs under a busy cursor after the status
     * line is cleared.
     */
    public void run() {
        view.clearStatusLine();
        BusyIndicator.showWhile(Display.getCurrent(), new RefreshViewRunnable(this));
    }

    public ImageDescriptor getImageDescriptor() {
        return refreshImage;
    }

    public String getToolTipText() {
        return processedTooltip;
    }
}
