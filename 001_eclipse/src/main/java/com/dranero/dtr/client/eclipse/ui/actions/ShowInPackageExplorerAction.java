/*
 * Names the JDT UI plug-in and its Package Explorer view as the plug-in and view this inherited
 * navigation action requires.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

public class ShowInPackageExplorerAction extends AbstractNavigationAction {

    private static final String JDT_PLUGIN_ID  = "org.eclipse.jdt.ui";
    private static final String PACKAGE_EXPLORER_ID = "org.eclipse.jdt.ui.PackageExplorer";
    
    protected String getRequiredPluginID() {
        return JDT_PLUGIN_ID;
    }

    protected String getRequiredViewID() {
        return PACKAGE_EXPLORER_ID;
    }

}
