/*
 * Menu action that opens the logger view in the active workbench page and then prints info
 * properties for the active client's context. A missing page or a failure to open the view is
 * reported to the user and ends the action early. A view failure is also logged, and in that case
 * nothing is printed.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.impl.PropertiesFeature;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ShowDtrInfoMenuAction extends MenuActionBase {

  /**
   * The logging location is keyed by this class.
   */
  private static final Location LOCATION = Location.getLocation(ShowDtrInfoMenuAction.class);

  public void run(IAction action) {
    IWorkbenchPage actPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    // With no active page there is nowhere to show the view, so nothing is printed.
    if(actPage == null) {
      showErrorMessage("Show DTR info failed: Active page is null!");
      return;
    }

    try {
      actPage.showView("com.dranero.dtr.client.eclipse.ui.loggerview");
    }
    catch(PartInitException x) {
      showErrorMessage("Show DTR info failed: " + x.getMessage());
      // The exception is logged under this class's location, in addition to the message shown to
      // the user.
      LogUtil.logException(LOCATION, x);
      return;
    }

    IClient client = Configuration.getConfiguration().getActiveClient();
    // With no active client, the context passed on for printing is null.
    IVfsContext context = (client != null) ? client.getContext()
                                           : null;

    new PropertiesFeature().printInfoProperties(context);
  }
}
