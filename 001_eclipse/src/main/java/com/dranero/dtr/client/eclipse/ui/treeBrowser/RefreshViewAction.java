package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Refresh action whose image and tooltip are fixed when it is built.
 */
class RefreshViewAction extends Action {
    final RepositoryView this$0;
    private final ImageDescriptor refreshImage;
    private final String processedTooltip;

    RefreshViewAction(RepositoryView repositoryview, ImageDescriptor imagedescriptor,
                     String tooltip) {
        this$0 = repositoryview;
        refreshImage = imagedescriptor;
        processedTooltip = tooltip;
    }

    /**
     * Needs the UI thread; the work in RefreshViewRunnable runs under a busy cursor after the status
     * line is cleared.
     */
    public void run() {
        this$0.clearStatusLine();
        BusyIndicator.showWhile(Display.getCurrent(), new RefreshViewRunnable(this));
    }

    public ImageDescriptor getImageDescriptor() {
        return refreshImage;
    }

    public String getToolTipText() {
        return processedTooltip;
    }
}
