package com.dranero.dtr.client.eclipse.ui.actions;

/**
 * Reveals the selection in the Project Explorer, the resource navigator of the workbench.
 */
public class ShowInNavigatorViewAction extends AbstractNavigationAction {

    protected String getRequiredPluginID() {
        return "org.eclipse.ui.navigator.resources";
    }

    protected String getRequiredViewID() {
        return "org.eclipse.ui.navigator.ProjectExplorer";
    }

}
