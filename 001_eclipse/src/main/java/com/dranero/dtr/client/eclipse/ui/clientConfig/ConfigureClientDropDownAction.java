/*
 * Builds a workbench pull-down menu listing every configured DTR client sorted by name, with a
 * check image on the active one. Choosing an entry makes that client active only if the VFS
 * manager's client filter check passes for its context. Each getMenu call disposes the previous
 * menu and builds a fresh one, so the list matches the configuration at the moment it opens. The
 * init, run and selectionChanged callbacks do nothing.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.eclipse.ui.util.ImageDescriptorSingletone;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;

public class ConfigureClientDropDownAction implements IWorkbenchWindowPulldownDelegate
{
  protected static final ImageDescriptor IMAGE_DESCRIPTOR_CHECKED =
  new ImageDescriptorSingletone("checked.gif").getImageDescriptor();

  private Menu m_menu = null;
  private boolean m_showConfigureMenu;

  public ConfigureClientDropDownAction()
  {
    this(true);
  }

  public ConfigureClientDropDownAction(boolean showConfigureMenu)
  {
    m_showConfigureMenu = showConfigureMenu;

  }

  public Menu getMenu(Control parent)
  {
    // Only the latest menu is kept; the old one is disposed before a new one replaces it, and
    // dispose frees whichever remains.
    if (getCreatedMenu() != null) {
      getCreatedMenu().dispose();
    }

    setCreatedMenu(new Menu(parent));
    return createMenu(getCreatedMenu());
  }

  public void dispose()
  {
    if (getCreatedMenu() != null) {
      getCreatedMenu().dispose();
    }
  }

  protected Menu getCreatedMenu()
  {
    return m_menu;
  }

  protected void setCreatedMenu(Menu createdMenu)
  {
    m_menu = createdMenu;
  }

  protected Menu createMenu(Menu menu)
  {
    // A TreeMap keyed by client name orders the entries alphabetically; if two clients share a
    // name, only the last one read gets an entry.
    Map map = new TreeMap();
    final IConfiguration config = Configuration.getConfiguration();
    
    Iterator clients = config.clients();
    while (clients.hasNext()) {
      IClient clt = (IClient)clients.next();
      map.put(clt.getName(), clt);
    }

    for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
      final IClient client = (IClient)map.get(iter.next());
      // Text and image come from overridden getters, so they read the client's name and the
      // current active client whenever the item asks, not once at creation.
      Action switchAction = new Action() {
        public void run()
        {
          if (VfsManagerProvider.getInstance().performClientFilterCheck(client.getContext())) {
            config.setActiveClient(client);
          }
        }

        public String getText()
        {
          return client.getName();
        }

        public ImageDescriptor getImageDescriptor()
        {
          if (client.equals(config.getActiveClient()))
            return IMAGE_DESCRIPTOR_CHECKED;
          return null;
        }
      };

      ActionContributionItem item = new ActionContributionItem(switchAction);
      // Index -1 appends the item at the end of the menu.
      item.fill(menu, -1);
    }

    // An empty configuration gets a single disabled placeholder entry instead of an empty menu.
    if (map.isEmpty()) {
      Action noClientAction = new Action("<No Client>") {//Add a dummy action here
      };
      noClientAction.setEnabled(false);

      ActionContributionItem item = new ActionContributionItem(noClientAction);
      item.fill(menu, -1);
    }

    if (m_showConfigureMenu) {
    }
    return menu;
  }

  public void init(IWorkbenchWindow window)
  {
    //Nothing
  }

  public void run(IAction action)
  {
    //Nothing
  }

  public void selectionChanged(IAction action, ISelection selection)
  {
    //Nothing
  }
}
