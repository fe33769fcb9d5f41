/*
 * Wraps a revision-history Table in a JFace viewer and gives it a context menu whose named
 * separators and group markers are rebuilt each time the menu opens, so contributors can place
 * actions into groups by id. The viewer registers itself as the table's selection listener, but
 * both listener callbacks do nothing, so a table click alone sends no selection change to viewer
 * listeners. A selection is published only when a caller passes a SelectionEvent to
 * fireSelectionChangedEvent. That method turns the event's table item into a selection holding
 * that row's version.
 */
package com.dranero.dtr.client.eclipse.ui.vtree.revisionHistory;

import com.dranero.dtr.client.lib.vfs.IVfsRevision;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

/**
 *	Table viewer for the revision history that is also a SelectionListener of its table.
 *
 */

class RevisionHistoryTableViewer extends TableViewer
        implements SelectionListener {

    private Table table;
    private ISelection currentSelection;
    private MenuManager menuManager;

    public RevisionHistoryTableViewer(Table table) {
        super(table);
        this.table = table;
        this.currentSelection = StructuredSelection.EMPTY;
        table.addSelectionListener(this);
        menuManager = new MenuManager();
        Menu menu = menuManager.createContextMenu(table);
        // Remove-all-when-shown is set below, so the menu is emptied before each opening and this
        // listener recreates the group skeleton; a menu listener added later through
        // getMenuManager runs after this one and can add to these groups.
        menuManager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(new Separator("dtr.dynamic"));
                manager.add(new GroupMarker("dtr.dynamic-end"));
                manager.add(new Separator("dtr.comfort"));
                manager.add(new GroupMarker("dtr.comfort-end"));
                manager.add(new Separator("dtr.main1"));
                manager.add(new GroupMarker("dtr.main1-end"));
                manager.add(new Separator("dtr.main2"));
                manager.add(new GroupMarker("dtr.main2-end"));
                manager.add(new Separator("dtr.change"));
                manager.add(new GroupMarker("dtr.change-end"));
                manager.add(new Separator("dtr.content"));
                manager.add(new GroupMarker("dtr.content-end"));
                manager.add(new Separator("dtr.navigation"));
                manager.add(new GroupMarker("dtr.navigation-end"));
                manager.add(new Separator("dtr.additions1"));
                manager.add(new GroupMarker("dtr.additions1-end"));
                manager.add(new Separator("dtr.additions2"));
                manager.add(new GroupMarker("dtr.additions2-end"));
                manager.add(new Separator("additions"));
                manager.add(new Separator("dtr.properties"));
                manager.add(new GroupMarker("dtr.properties-end"));
            }
        });
        menuManager.setRemoveAllWhenShown(true);
        table.setMenu(menu);
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public Menu getMenu() {
        // Returns the menu the constructor installed on the table, unless other code has since
        // replaced it with setMenu.
        return table.getMenu();
    }

    public void refresh() {

        super.refresh();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        ;	// NOP
    }

    public void widgetSelected(SelectionEvent e) {
        ;	// NOP
    }

    /**
     *	Fires a selection changed event carrying the version of the item
     *	selected in the given event. Public so that a suppressed selection
     *	change event can be fired again by the corresponding widget.
     */
    public void fireSelectionChangedEvent(SelectionEvent e) {

        super.fireSelectionChanged(new SelectionChangedEvent(this, getSelectedVersions(e)));
    }

    public ISelection getSelectedVersions(SelectionEvent e) {

        // The event's item is the affected row; when it is null the result is the empty selection.
        TableItem item = (TableItem) e.item;
        if (item != null) {
            // Each row's data must be an IVfsRevision; the selection holds only its version, not
            // the revision itself.
            return new StructuredSelection(((IVfsRevision) item.getData()).getVersion());
        } else {
            return StructuredSelection.EMPTY;
        }
    }

}
