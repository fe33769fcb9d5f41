package com.dranero.dtr.client.eclipse.ui.automerge;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Class is used for showing a drop-down menu when the cursor button in the tool item
 * is pressed. User can select one type of operation that can be performed.
 *
 */
class AutomergeDropDownSelectionListener extends SelectionAdapter {

	/**
	 * Constructor for AutomergeDropDownSelectionListener.
	 * @param dialog AutomgergeDialog which is used as parent shell for the menu.
	 * @param menuID String menu identifier
	 */
	public AutomergeDropDownSelectionListener(AutomergeDialog dialog, String menuID) {
		super();
		fDialog = dialog;
		fID = menuID;
	}

	/**
	 * Creates the menu on first use and toggles it when the drop-down arrow is pressed.
	 */
	public void widgetSelected(SelectionEvent event) {
		// Create the menu if it has not already been created
		if (menu == null) {
			// Create the menu item and attach a selection listener
			Shell shell = fDialog.getShell();
			// The menu is built once, on the first selection, and reused afterwards.
			menu = new Menu(shell);
			MenuItem menuItem = new MenuItem(menu, SWT.NONE);
			// fID is compared by identity, so menuID must be AUTOMERGE_ID, PREVIEW_ID or an equal
			// string literal. Any other id leaves both items without text or data.
			if (fID == AUTOMERGE_ID) {
				menuItem.setText("Do not Resolve Conflicts After Finish");
				// The Integer stored as item data is what fDialog.runAction receives when the item
				// is chosen.
				menuItem.setData(new Integer(1028));
			} else if (fID == PREVIEW_ID) {
				menuItem.setText("Do not Resolve Conflicts After Finish (Console)");
				menuItem.setData(new Integer(1025));
			}
			menuItem.addSelectionListener(new MenuItemSelectionListener(this));

			menuItem = new MenuItem(menu, SWT.NONE);
			if (fID == AUTOMERGE_ID) {
				menuItem.setText("Resolve Conflicts After Finish");
				menuItem.setData(new Integer(1029));
			} else if (fID == PREVIEW_ID) {
				menuItem.setText("Resolve Conflicts After Finish (Console)");
				menuItem.setData(new Integer(1026));
			}
			menuItem.addSelectionListener(new MenuItemSelectionListener(this));
		}

		// If the source of the event has been a drop-down arrow
		// then pop-up the menu.
		if (event.detail == SWT.ARROW) {
			// Pressing the arrow while the menu is shown hides it. A click on the item body only
			// builds the menu.
			if (menu.isVisible()) {
				setMenuVisible(false);
			} else {
				ToolItem toolItem = (ToolItem) event.widget;
				ToolBar toolBar = toolItem.getParent();

				Rectangle toolItemBounds = toolItem.getBounds();
				// The item's top-left corner is converted to display coordinates, and the menu is
				// placed just below it. For example, a point at y 100 with height 22 puts the menu
				// at y 122.
				Point point = toolBar.toDisplay(new Point(toolItemBounds.x, toolItemBounds.y));
				menu.setLocation(point.x, point.y + toolItemBounds.height);
				setMenuVisible(true);
			}
		}
	}

	/**
	 * Sets the menu visibility.
	 */
	private void setMenuVisible(boolean visible) {
		menu.setVisible(visible);
	}

	/**
	 * Static, so it reaches the listener only through the explicit owner reference.
	 */
	static class MenuItemSelectionListener extends SelectionAdapter {
		private final AutomergeDropDownSelectionListener owner;

		MenuItemSelectionListener(AutomergeDropDownSelectionListener owner) {
			this.owner = owner;
		}

		/**
		 * Hides the menu and runs the action stored in the selected item
		 */
		public void widgetSelected(SelectionEvent e) {
			// The menu is hidden before the action runs so it does not stay open during it.
			owner.setMenuVisible(false);
			MenuItem item = (MenuItem) e.getSource();
			owner.fDialog.runAction((Integer) item.getData());
		}
	}

	private Menu menu = null;
	private AutomergeDialog fDialog;
	private String fID;
	protected static final String PREVIEW_ID = "Preview";
	protected static final String AUTOMERGE_ID = "Automerge";
}
