/*
 * Opens a drop-down menu for one tool item of AutomergeDialog. On the first selection the menu is
 * built once, with four check entries or four uncheck entries chosen by the menu ID. Each item
 * stores its action id as an Integer, together with a MenuItemSelectionListener. That listener
 * hides the menu and hands the id to the dialog's runAction. Clicks on the arrow toggle the menu,
 * which opens just below the tool item.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

class AutomergeToolBarSelectionListener extends SelectionAdapter {

    /**
     * The menu ID selects the entries: CHECK or UNCHECK; any other value gives an empty menu.
     */
    public AutomergeToolBarSelectionListener(AutomergeDialog dialog, String menuID) {
        fID = null;
        fDialog = dialog;
        fID = menuID;
    }

    /**
     * Items are added to the menu field, so the menu must already exist when this is called.
     */
    private MenuItem createMenuItem(String text, Image image, int id) {
        MenuItem menuitem = new MenuItem(menu, SWT.NONE);
        if(text != null)
            menuitem.setText(text);
        if(image != null)
            menuitem.setImage(image);
        // The id is boxed so that the item listener can read it back with getData and pass it to
        // runAction.
        menuitem.setData(new Integer(id));
        menuitem.addSelectionListener(new MenuItemSelectionListener(this));
        return menuitem;
    }

    public void widgetSelected(SelectionEvent selectionevent) {
        // The menu is built lazily on the first selection and reused afterwards, so its entries
        // are fixed from then on.
        if(menu == null)
        {
            Shell shell =  fDialog.getShell();
            menu = new Menu(shell);
            if(fID == CHECK)
            {
                createMenuItem(AutomergeDialog.CHECK_ALL_LABEL, null, AutomergeDialog.CHECK_ALL_ID);
                createMenuItem(AutomergeDialog.CHECK_ACTIVE_CHANGES_LABEL, null, AutomergeDialog.CHECK_ACTIVE_CHANGES_ID);
                createMenuItem(AutomergeDialog.CHECK_COLLIDING_CHANGES_LABEL, null, AutomergeDialog.CHECK_COLLIDING_CHANGES_ID);
                createMenuItem(AutomergeDialog.CHECK_NO_INTERSECTING_CHANGES_LABEL, null, AutomergeDialog.CHECK_NO_INTERSECTING_CHANGES_ID);
            } else
            		if(fID == UNCHECK)
            		{
            		    createMenuItem(AutomergeDialog.UN_CHECK_ALL_LABEL, null, AutomergeDialog.UN_CHECK_ALL_ID);
            		    createMenuItem(AutomergeDialog.UN_CHECK_ACTIVE_CHANGES_LABEL, null, AutomergeDialog.UN_CHECK_ACTIVE_CHANGES_ID);
            		    createMenuItem(AutomergeDialog.UN_CHECK_COLLIDING_CHANGES_LABEL, null, AutomergeDialog.UN_CHECK_COLLIDING_CHANGES_ID);
            		    createMenuItem(AutomergeDialog.UN_CHECK_NO_INTERSECTING_CHANGES_LABEL, null, AutomergeDialog.UN_CHECK_NO_INTERSECTING_CHANGES_ID);
            		}
        }
        // click on the drop-down arrow of the tool item
        if(selectionevent.detail == SWT.ARROW)
            if(menu.isVisible())
            {
                // A second arrow click on an open menu closes it.
                setMenuVisible(false);
            } 	else
            {
            	// A click on the button itself only builds the menu. The
            	// menu opens directly below the tool item, in display coordinates.
            	ToolItem toolitem = (ToolItem)selectionevent.widget;
            	ToolBar toolbar = toolitem.getParent();
            	Rectangle rectangle = toolitem.getBounds();
            	Point point = toolbar.toDisplay(new Point(rectangle.x, rectangle.y));
            	menu.setLocation(point.x, point.y + rectangle.height);
            	setMenuVisible(true);
            }
    }

    /**
     * Shared by the arrow toggle and the item listener, so both change the same menu's visibility.
     */
    private void setMenuVisible(boolean visible) {
        menu.setVisible(visible);
    }

    private Menu menu = null;
    private AutomergeDialog fDialog;
    private String fID;
    protected static final String CHECK = "Check";
    protected static final String UNCHECK = "Uncheck";

    /**
     * A static nested class that reaches the outer listener through an explicit reference instead
     * of an implicit enclosing instance.
     */
    static class MenuItemSelectionListener extends SelectionAdapter {

	
		/**
		 * The menu is hidden first, then the dialog runs the action whose id was stored on the
		 * clicked item.
		 */
		public void widgetSelected(SelectionEvent event) {
            outer.setMenuVisible(false);
            MenuItem menuitem = (MenuItem)event.getSource();
            outer.fDialog.runAction((Integer)menuitem.getData());
        }

		MenuItemSelectionListener(AutomergeToolBarSelectionListener listener) {
			super();
			outer = listener;
		}
		
		private final AutomergeToolBarSelectionListener outer;
	}

}
