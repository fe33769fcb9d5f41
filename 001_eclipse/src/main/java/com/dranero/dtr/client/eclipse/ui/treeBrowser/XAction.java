package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The actions RepositoryView builds for its toolbar and view menu. A menu action becomes a check
 * box once setChecked is called on it; a toolbar action shows only its image and tooltip.
 */
class XAction extends Action {

    XAction(String text) {
        super(text);
    }

    XAction(ImageDescriptor image, String toolTipText) {
        super();
        setImageDescriptor(image);
        setToolTipText(toolTipText);
    }
}
