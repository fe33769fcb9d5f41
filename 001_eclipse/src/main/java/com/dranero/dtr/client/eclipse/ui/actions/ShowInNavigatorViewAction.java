package com.dranero.dtr.client.eclipse.ui.actions;

/**
 * Reveals the selection in the resource navigator view of the base workbench UI plug-in.
 */
public class ShowInNavigatorViewAction extends AbstractNavigationAction {

    protected String getRequiredPluginID() {
        return "org.eclipse.ui";
    }

    protected String getRequiredViewID() {
        return "org.eclipse.ui.views.ResourceNavigator";
    }

}
