package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.eclipse.ui.util.ImageSingletone;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Drop down menu action of IDE's Toolbar to switch to another configuration in one step.
 * 
 */
public class SelectClientMenuAction extends ConfigureClientDropDownAction implements IMenuCreator {

  // One shared image for every opening of the menu.
  private static final ImageSingletone IMAGE_CHECKED = new ImageSingletone("checked.gif");

  public SelectClientMenuAction() {
    // super call of ConfigureClientDropDownAction with false as argument
    super(false);
  }

  public Menu getMenu(Menu parent) {
    Menu menu = new Menu(parent);
    // The menu returned is the one built by createMenu under menu, not menu itself.
    final Menu subMenu = super.createMenu(menu);
    subMenu.addMenuListener(new MenuListener() {
      public void menuShown(MenuEvent e) {
        // mark the active client in the choice menu
        IClient activeClient = Configuration.getConfiguration().getActiveClient();
        if(activeClient != null) {
          String name = activeClient.getName();
          int count = subMenu.getItemCount();
          for(int i=0; i<count; i++) {
            MenuItem item = subMenu.getItem(i);
            if(item.getText().equals(name)) {
              item.setImage(IMAGE_CHECKED.getImage());
            }
            else {
              item.setImage(null);
            }
          }
        }
      }

      public void menuHidden(MenuEvent e) {
      }
    });
    return subMenu;
  }

  public void selectionChanged(IAction action, ISelection selection) {
    // Only an Action can take a menu creator, so any other IAction is disabled.
    if(action instanceof Action) {
      ((Action)action).setMenuCreator(this);
    }
    else {
      action.setEnabled(false);
    }
  }
}
