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

  // cache Class objects
  static Class showDtrInfoMenuActionClass;

  /**
   * The logging location is keyed by this class, which is looked up by name when the class is
   * initialized.
   */
  private static final Location LOCATION = Location.getLocation((showDtrInfoMenuActionClass == null) ? (showDtrInfoMenuActionClass = loadClass("com.dranero.dtr.client.eclipse.ui.clientConfig.ShowDtrInfoMenuAction"))
                                                                                                    : showDtrInfoMenuActionClass);

  public void run(IAction action) {
    IWorkbenchPage actPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    if(actPage == null) {
      showErrorMessage("Show DTR info failed: Active page is null!");
      return;
    }

    try {
      // The logger view is opened before printing. If it cannot be opened, the error is shown and
      // logged, and nothing is printed.
      actPage.showView("com.dranero.dtr.client.eclipse.ui.loggerview");
    }
    catch(PartInitException x) {
      showErrorMessage("Show DTR info failed: " + x.getMessage());
      LogUtil.logException(LOCATION, x);
      return;
    }

    IClient client = Configuration.getConfiguration().getActiveClient();
    // With no active client, a null context is passed to printInfoProperties.
    IVfsContext context = (client != null) ? client.getContext()
                                           : null;

    new PropertiesFeature().printInfoProperties(context);
  }

  /**
   * Lookup failures are rethrown as an Error, so the static initializer needs no checked handling.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
