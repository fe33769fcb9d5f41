/*
 * Shows the collisions held by an AutomergeEngine in a sortable table with a checkbox per row, and
 * lets the user run a console preview or an auto-merge on the checked, unresolved rows, with the
 * merge output appearing in a console table below. setInput must be called before the dialog is
 * opened, because createDialogArea hands fInput to the collision viewer and close reads its
 * collisions again. setInput registers the dialog as log listener on each collision, so merge
 * messages arrive through log() and are stored in fLogEngine, which the console viewer uses as its
 * input. Buttons, toolbar items and context-menu actions all funnel into runAction through integer
 * IDs, and after a merge each refresh calls checkButtons, which disables the merge controls once
 * nothing mergeable is left. On close the dialog unregisters from the collisions and writes its
 * shell geometry and both option checkboxes to the preference store, so the next dialog opens with
 * the same bounds and options.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.automerge.AutomergeEngine;
import com.dranero.dtr.client.eclipse.automerge.AutomergeException;
import com.dranero.dtr.client.eclipse.automerge.AutomergeLogType;
import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.automerge.CollisionState;
import com.dranero.dtr.client.eclipse.automerge.IAutomergeLogListener;
import com.dranero.dtr.client.eclipse.automerge.MessageHandler;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.ui.util.DynamicMenuManager;
import com.dranero.dtr.client.eclipse.ui.util.ImageSingletone;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.ui.util.ResizableTitleDialog;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Dialog that shows Auto-Merge options and a list of all conflicts. All operations needed
 * for performing Auto-Merge actions are available in this dialog.
 */
public class AutomergeDialog extends ResizableTitleDialog implements IMenuListener, IAutomergeLogListener {

    /**
     * Preference keys for the shell location and size, stored as strings from
     * LayoutHelper.serializeCoords; persistShellGeometry writes them on close and
     * getInitialLocation/getInitialSize read them on the next open.
     */
    private static final String AUTO_MERGE_DIALOG_LOCATION = "com.dranero.dtr.client.eclipse_AutomergeDialogLocation"; //$NON-NLS-1$
    private static final String AUTO_MERGE_DIALOG_SIZE = "com.dranero.dtr.client.eclipse_AutomergeDialogSize"; //$NON-NLS-1$
    
    /**
     * Only non-widget objects are built here: the log engine, which createOutput later sets as the
     * console input, and the menu actions, which menuAboutToShow adds to the rebuilt context menus
     * each time one opens.
     */
    public AutomergeDialog(Shell parent, String title, Image titleImage) {
        super(parent, title, titleImage);
        this.fLogEngine = new AutomergeLogEngine();
        createTableMenuActions();
        createConsoleMenuActions();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#getInitialSize()
     */
    protected Point getInitialSize() {
        // The preference store returns an empty string for a key that was never set, so the first
        // open uses the computed default; a stored string that parseCoordinates cannot read (null)
        // also falls back to the default.
        String sizeString = getPreferenceStore().getString(AUTO_MERGE_DIALOG_SIZE);
        if (sizeString.length() > 0) {
            Point sizePoint = LayoutHelper.parseCoordinates(sizeString);
            if (sizePoint != null)
                return sizePoint;
        }
        return super.getInitialSize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#getInitialLocation(org.eclipse.swt.graphics.Point)
     */
    protected Point getInitialLocation(Point initialSize) {
        // Same fallback as getInitialSize: no stored value, or one that does not parse, leaves the
        // placement to the default Window logic.
        String locationString = getPreferenceStore().getString(AUTO_MERGE_DIALOG_LOCATION);
        if (locationString.length() > 0) {
            Point locationPoint = LayoutHelper.parseCoordinates(locationString);
            if (locationPoint != null)
                return locationPoint;
        }
        return super.getInitialLocation(initialSize);
    }

    /**
     * Persists the location and size of the current dialog.
     */
    private void persistShellGeometry() {
        // Called from close before super.close, while the shell still exists; after the shell is
        // disposed its bounds can no longer be read.
        Point shellLocation = getShell().getLocation();
        Point shellSize = getShell().getSize();
        String locationString = LayoutHelper.serializeCoords(shellLocation);
        String sizeString = LayoutHelper.serializeCoords(shellSize);
        getPreferenceStore().setValue(AUTO_MERGE_DIALOG_LOCATION, locationString);
        getPreferenceStore().setValue(AUTO_MERGE_DIALOG_SIZE, sizeString);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // Preview is the default button (last argument true), so pressing Enter runs a console
        // preview rather than a real merge. Exit uses CANCEL_ID, which runAction ignores and
        // Dialog.buttonPressed turns into cancelPressed, closing the dialog through close().
        createButton(parent, PREVIEW_ID, PREVIEW_LABEL, true);

        createButton(parent, AUTOMERGE_ID, AUTOMERGE_LABEL, false);

        createButton(parent, IDialogConstants.CANCEL_ID, "Exit", false); //$NON-NLS-1$
    }

    /**
     * Creates the automerge output console for this dialog, containing text, warnings and
     * errors while automerging is being performed.
     * 
     * @param parent
     *            the parent composite of this console
     */
    private void createOutput(Composite parent) {
        // The console is a two-column table with hidden headers: a fixed icon column (weight 20,
        // minimum 20 pixels, not resizable) and a message column whose weight of 2000 gives it
        // nearly all of the width.
        Label outputLabel = new Label(parent, SWT.NONE);
        outputLabel.setText("Auto Merge output Console:"); //$NON-NLS-1$
        outputLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        
        Table logTable = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
        TableLayout layout = new TableLayout();
        TableColumn column = new TableColumn(logTable, SWT.NONE);
        column.setText(""); //$NON-NLS-1$
        ColumnWeightData data = new ColumnWeightData(20, 20, false);
        layout.addColumnData(data);
        column.setResizable(false);

        column = new TableColumn(logTable, SWT.NONE);
        column.setText("Message"); //$NON-NLS-1$
        data = new ColumnWeightData(2000, 80, true);
        layout.addColumnData(data);
        column.setResizable(true);
        logTable.setLayout(layout);
        logTable.setHeaderVisible(false);
        logTable.setLinesVisible(false);
        
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        logTable.setLayoutData(layoutData);

        // The viewer input is the log engine itself, so log() only has to add a message to the
        // engine and refresh the viewer for a new row to appear.
        fLog = new TableViewer(logTable);
        fLog.setContentProvider(new AutomergeLogContentProvider());
        fLog.setLabelProvider(new AutomergeLogLabelProvider());
        fLog.setInput(fLogEngine);
        
        // The id given here is what menuAboutToShow compares against CONSOLE_ID. With
        // removeAllWhenShown set, the menu is emptied every time it opens and the listener fills
        // it again, so enablement is checked freshly on each opening.
        MenuManager logMenuManager = new DynamicMenuManager("Console menu", CONSOLE_ID); //$NON-NLS-1$
        Menu logMenu = logMenuManager.createContextMenu(logTable);
        logMenuManager.addMenuListener(this);
        logMenuManager.setRemoveAllWhenShown(true);
        logTable.setMenu(logMenu);

        column.pack();
    }

    /**
     * Creates the collision table for this dialog.
     * 
     * @param parent
     *            the dialog parent composite
     */
    private void createCollisionTable(Composite parent) {
        // Lays out a two-column row: on the left a vertical strip with the check and uncheck
        // drop-down items and the toggle button, on the right the checkbox table that fills the
        // rest of the space.
        Composite tableParent = new Composite(parent, SWT.NONE);
        GridData data = new GridData(GridData.FILL_BOTH);
        tableParent.setLayoutData(data);

        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginHeight = 0;
        gridLayout.numColumns = 2;
        tableParent.setLayout(gridLayout);
        
        Composite toolBarComposite = new Composite(tableParent, SWT.NONE);
        toolBarComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        GridLayout toolBarLayout = new GridLayout();
        toolBarComposite.setLayout(toolBarLayout);

        ToolBar checkBar = new ToolBar(toolBarComposite, SWT.HORIZONTAL);
        checkBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        // A DROP_DOWN item reports clicks on the arrow with detail SWT.ARROW. The anonymous
        // listener below skips those and runs CHECK_ALL_ID only for clicks on the item body, while
        // the AutomergeToolBarSelectionListener added afterwards with the CHECK constant is
        // notified for the same selections.
        ToolItem checkItem = new ToolItem(checkBar, SWT.DROP_DOWN);
        checkItem.setToolTipText("Select All"); //$NON-NLS-1$
        checkItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e.detail != SWT.ARROW) { // the arrow only opens the menu
                    // Goes through buttonPressed, so the ID takes the same runAction path as a
                    // dialog button; Dialog.buttonPressed does nothing for client IDs, so the
                    // dialog stays open.
                    buttonPressed(CHECK_ALL_ID);
                }
            }
        });
        checkItem.setImage(fCheckImage.getImage());
        checkItem.addSelectionListener(new AutomergeToolBarSelectionListener(this, AutomergeToolBarSelectionListener.CHECK));

        ToolBar uncheckBar = new ToolBar(toolBarComposite, SWT.HORIZONTAL);
        uncheckBar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        // Mirrors the check item: a body click runs UN_CHECK_ALL_ID, and the UNCHECK listener
        // added below is registered on the same item.
        ToolItem uncheckItem = new ToolItem(uncheckBar, SWT.DROP_DOWN);
        uncheckItem.setToolTipText("Deselect All"); //$NON-NLS-1$
        uncheckItem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e.detail != SWT.ARROW) { // the arrow only opens the menu
                    buttonPressed(UN_CHECK_ALL_ID);
                }
            }
        });
        uncheckItem.setImage(fUncheckImage.getImage());
        uncheckItem.addSelectionListener(new AutomergeToolBarSelectionListener(this, AutomergeToolBarSelectionListener.UNCHECK));
        
        // Plain push button with no menu; each press runs TOGGLE_SELECTION_ID through runAction.
        Button toggleSelection = new Button(toolBarComposite, SWT.PUSH);
        toggleSelection.setToolTipText(TOGGLE_SELECTION_LABEL);
        toggleSelection.setImage(fToggleImage.getImage());
        toggleSelection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        toggleSelection.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                buttonPressed(TOGGLE_SELECTION_ID);
            }
        });
        
        // The sorter is shared by the header listener and the viewer, so changing its column and
        // direction and then refreshing the viewer re-sorts the rows.
        final AutomergeSorter sorter = new AutomergeSorter();
        // SWT.SINGLE allows at most one selected row, which is why menuAboutToShow only inspects
        // the first selected item; SWT.CHECK gives each row the checkbox read by runAutomerge and
        // runPreview.
        final Table table = new Table(tableParent, SWT.CHECK | SWT.SINGLE | SWT.FULL_SELECTION
                | SWT.V_SCROLL | SWT.BORDER);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        fViewer = new CollisionTableViewer(table);

        SelectionListener headerListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // On each header click the clicked column becomes the sort column, reverseOrder
                // runs, the old column's arrow image is removed and the clicked one gets the arrow
                // that matches isAscending. Example: sorting on File (1) and clicking Pseudo
                // Changes (5) clears the arrow on column 1, sets column 5 and draws its arrow from
                // the reversed direction.
                int column = table.indexOf((TableColumn) e.widget);
                int oldColumn = sorter.getColumn();
                sorter.setColumn(column);
                sorter.reverseOrder();
                table.getColumn(oldColumn).setImage(null);
                ((TableColumn)e.widget).setImage(sorter.isAscending() ? fAscending.getImage() : fDescending.getImage());
                fViewer.refresh();
            }
        };

        TableLayout layout = new TableLayout();
        // Seven columns in index order: 0 checkbox, 1 File, 2 active changes, 3 conflicting
        // changes, 4 intersecting changes, 5 pseudo changes, 6 trailing blank. Only columns 1 to 5
        // get the header listener, so 0 and 6 never become the sort column.
        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText(""); //$NON-NLS-1$
        ColumnWeightData data1 = new ColumnWeightData(30, false);
        layout.addColumnData(data1);
        column.setResizable(false);

        column = new TableColumn(table, SWT.NONE);
        column.setText("File"); //$NON-NLS-1$
        data1 = new ColumnWeightData(500, true);
        layout.addColumnData(data1);
        column.addSelectionListener(headerListener);
        // Only the File column gets an arrow at start; other headers get one after their first
        // click.
        column.setImage(sorter.isAscending() ? fAscending.getImage() : fDescending.getImage());

        column = new TableColumn(table, SWT.NONE);
        column.setText("Active Version Changes"); //$NON-NLS-1$
        data1 = new ColumnWeightData(200, true);
        layout.addColumnData(data1);
        column.addSelectionListener(headerListener);

        column = new TableColumn(table, SWT.NONE);
        column.setText("Conflicting Version Changes"); //$NON-NLS-1$
        data1 = new ColumnWeightData(200, true);
        layout.addColumnData(data1);
        column.addSelectionListener(headerListener);

        column = new TableColumn(table, SWT.NONE);
        column.setText("Intersecting Changes"); //$NON-NLS-1$
        data1 = new ColumnWeightData(200, true);
        layout.addColumnData(data1);
        column.addSelectionListener(headerListener);

        column = new TableColumn(table, SWT.NONE);
        column.setText("Pseudo Changes"); //$NON-NLS-1$
        data1 = new ColumnWeightData(200, true);
        layout.addColumnData(data1);
        column.addSelectionListener(headerListener);

        column = new TableColumn(table, SWT.NONE);
        column.setText(""); //$NON-NLS-1$
        data1 = new ColumnWeightData(20, true);
        layout.addColumnData(data1);

        table.setLayout(layout);
        data = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_BEGINNING);
        // heightHint of 100 sets the preferred table height; with FILL_BOTH the table can still
        // grow when the dialog is enlarged.
        data.heightHint = 100;
        table.setLayoutData(data);

        AutomergeTableContentProvider contentProvider = new AutomergeTableContentProvider();
        fViewer.setContentProvider(contentProvider);
        // fInput must already be set through setInput, since the content provider reads the
        // collisions from it when the table is filled here.
        fViewer.setInput(fInput);

        AutomergeTableLabelProvider labelProvider = new AutomergeTableLabelProvider();
        fViewer.setLabelProvider(labelProvider);
        fViewer.setSorter(sorter);

        MenuManager menuManager = new DynamicMenuManager("Table menu", TABLE_ID); //$NON-NLS-1$
        Menu menu = menuManager.createContextMenu(table);
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(this);
        table.setMenu(menu);

        // The handler creates its own tip shell as a child of the dialog shell, so the tip is
        // disposed together with the dialog.
        new ToolTipHandler(fViewer.getTable().getShell()).activateHoverHelp(fViewer.getTable());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        // Widgets are added in order: info message, collision table, console, then the two option
        // checkboxes, and the grid layout stacks them top to bottom in that order.
        Composite out = (Composite) super.createDialogArea(parent);
        
        Composite messageParent = new Composite(out, SWT.NONE);
        GridLayout gLayout = new GridLayout();
        gLayout.numColumns = 2;
        messageParent.setLayout(gLayout);
        messageParent.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_BEGINNING
                | GridData.FILL_HORIZONTAL));

        Label img = new Label(messageParent, SWT.NONE);
        img.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        img.setImage(JFaceResources.getImage(Dialog.DLG_IMG_INFO));

        Label txt = new Label(messageParent, SWT.NONE);
        txt.setText("To perform Auto-Merge on multiple files together, check the files and click 'Auto-Merge'.\nTo merge or preview individual files manually, use the context menu on the selected item."); //$NON-NLS-1$

        createCollisionTable(out);
        createOutput(out);

        // initialize checked states
        TableItem[] items = fViewer.getTable().getItems();
        for (int i = 0; i < items.length; i++) {
            Collision col = (Collision) items[i].getData();
            if (col.isBinary()) {
                items[i].setChecked(false);
            } else {
                items[i].setChecked(true);
            }
        }
        
        fMarkAsResolved = new Button(out, SWT.CHECK);
        fMarkAsResolved.setText("Mark conflict as resolved after Auto-Merge"); //$NON-NLS-1$
        // Both option checkboxes start from the stored preferences; saveSettings writes their
        // state back on close.
        fMarkAsResolved.setSelection(fManager.isAutomergeMarkAsResolved());
        fMarkAsResolved.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        fForceAutomerge = new Button(out, SWT.CHECK);
        fForceAutomerge.setText("Force Auto-Merge intersecting changes (needs manual post-pocessing)"); //$NON-NLS-1$
        fForceAutomerge.setSelection(fManager.isAutomergeForce());
        fForceAutomerge.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        
        return out;
    }

    /**
     * Sets the dialog input model. The AutomergeEngine can be used to retrieve all auto-merge
     * related changes and all intersections and conflicting changes. 
     * 
     * @param input
     */
    public void setInput(AutomergeEngine input) {
        // Registration covers the collisions the engine returns at this moment; close removes the
        // dialog from the collisions returned at close time.
        fInput = input;
        
        // set self as listener to all log messages from the engine:
        Collision[] collisions = input.getCollisions();
        for (int i = 0; i < collisions.length; i++) {
            collisions[i].addLogListener(this);
        }
    }

    /**
     * Returns whatever setInput stored; null until setInput has been called.
     */
    public AutomergeEngine getInput() {
        return fInput;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#close()
     */
    public boolean close() {
        // remove self from all log listener collection:
        Collision[] collisions = fInput.getCollisions();
        for (int i = 0; i < collisions.length; i++) {
            collisions[i].removeLogListener(this);
        }
        persistShellGeometry();
        saveSettings();
        return super.close();
    }

    /**
     * Reads the checkbox widgets, so it must run while they still exist, as close() ensures.
     */
    private void saveSettings() {
        fManager.setAutomergeForce(fForceAutomerge.getSelection());
        fManager.setAutomergeMarkAsResolved(fMarkAsResolved.getSelection());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.action.IMenuListener#menuAboutToShow(org.eclipse.jface.action.IMenuManager)
     */
    public void menuAboutToShow(IMenuManager manager) {
        // Runs each time either context menu opens, because both menus empty themselves first. The
        // table menu always gets the merge actions and a Preview submenu; after a named preview
        // separator, the type of the first selected row's original collision adds either the
        // check-in actions or the integrate actions, and neither set if it is of another type or
        // nothing is selected.
        if (manager.getId().equals(TABLE_ID)) {
            manager.add(fAutomergeAction);
            manager.add(fManualMergeAction);
            manager.add(fMarkAsResolvedAction);
            manager.add(new Separator());

            MenuManager previewSubMenu = new MenuManager("Preview"); //$NON-NLS-1$
            previewSubMenu.add(fAutomergePreviewAction);
            previewSubMenu.add(fAutomergeVisualPreviewAction);
            manager.add(previewSubMenu);

            manager.add(new Separator("preview")); //$NON-NLS-1$
            
            TableItem[] selectedItems = fViewer.getTable().getSelection();
            if (selectedItems != null && selectedItems.length > 0) {
                manager.add(new Separator());
                Collision col = (Collision) selectedItems[0].getData();
                Object originalCollision = col.getOriginalCollision();
                if (originalCollision instanceof IVfsCheckinCollision) {
                    manager.add(fCheckin_AcceptActiveAction);
                    manager.add(fCheckin_AcceptLocalAction);
                    manager.add(fCheckin_ComapreWithActiveAction);
                } else if (originalCollision instanceof IVfsIntegrateCollision) {
                    manager.add(fIntegrate_DiscardCollidingAction);
                    manager.add(fIntegrate_DiscardActiveAction);
                    manager.add(fIntegrate_ShowDifferenceAction);
                }
            }
        } else if(manager.getId().equals(CONSOLE_ID)) {
            manager.add(fClearConsole);
            manager.add(new Separator("Clipboard actions")); //$NON-NLS-1$
            manager.add(fCopySelectedToClipboardAction);
            manager.add(fCopyAllToClipboardAction);
        }
        // Both menus end with the standard additions separator, the usual group where other
        // contributions are inserted.
        manager.add(new Separator("additions")); //$NON-NLS-1$
    }

    /**
     * Returned as the generic Viewer type; the actual object is the CollisionTableViewer created
     * in createCollisionTable, or null before the dialog area exists.
     */
    public Viewer getCollisionViewer() {
        return fViewer;
    }

    /*
     * Creates all table menu related actions.
     */
    private void createTableMenuActions() {
        // Every table action receives the dialog, so they can use its viewer and runAction. They
        // are built once and reused each time the menu is rebuilt.
        fAutomergeAction = new AutomergeAction(this);
        fAutomergeVisualPreviewAction = new AutomergePreviewAction(this);
        fManualMergeAction = new ManualMergeAction(this);
        fAutomergePreviewAction = new ConsolePreviewAction(this);

        fCheckin_AcceptActiveAction = new CheckinAcceptActiveVersionAction(this);
        fCheckin_AcceptLocalAction = new CheckinAcceptLocalVersionAction(this);
        fCheckin_ComapreWithActiveAction = new CheckinCompareWithActiveVersionAction(this);

        fIntegrate_DiscardCollidingAction = new IntegrateDiscardCollidingVersionAction(this);
        fIntegrate_DiscardActiveAction = new IntegrateDiscardActiveVersionAction(this);
        fIntegrate_ShowDifferenceAction = new IntegrateShowDifferenceAction(this);

        fMarkAsResolvedAction = new MarkAsResolvedAction(this);
    }

    /*
     * Creates all console menu related actions.
     */
    private void createConsoleMenuActions() {
        // Copies from the log engine's messages rather than the table rows, joining each message
        // with the platform line separator, including after the last one. Example: messages a and
        // b on a system whose separator is a newline give "a\nb\n". The clipboard is disposed
        // right after setContents because it holds native resources.
        fCopyAllToClipboardAction = new Action() {
            public String getText() {
                return "Copy All Output to Clipboard"; //$NON-NLS-1$
            }
            public void run() {
                Clipboard clipboard = new Clipboard(Display.getDefault());
                StringBuffer buffer = new StringBuffer();
                String EOL = System.getProperty("line.separator"); //$NON-NLS-1$
                AutomergeLogEngine.AutomergeMessage[] logItems = fLogEngine.getMessages();
                for (int i = 0; i < logItems.length; i++) {
                    buffer.append(logItems[i].fMessage);
                    buffer.append(EOL);
                }
                Object[] data = new Object[] { buffer.toString() };
                Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
                clipboard.setContents(data, transferTypes);
                clipboard.dispose();
            }
            // Enabled only while the console table has at least one row, so the menu item is
            // greyed out on an empty console.
            public boolean isEnabled() {
                if (fLog.getTable().getItemCount() == 0) {
                    return false;
                }
                return true;
            }
        };
        // Copies only the selected console rows, in the order the table returns them, reading each
        // row's AutomergeMessage from its item data.
        fCopySelectedToClipboardAction = new Action() {
            public String getText() {
                return "Copy Selected Line(s) to Clipboard"; //$NON-NLS-1$
            }
            public boolean isEnabled() {
                if (fLog.getTable().getSelectionIndices().length == 0) {
                    return false;
                }
                return true;
            }
            public void run() {
                Clipboard clipboard = new Clipboard(Display.getDefault());
                StringBuffer buffer = new StringBuffer();
                String EOL = System.getProperty("line.separator"); //$NON-NLS-1$
                TableItem[] selectedItems = fLog.getTable().getSelection();
                for (int i = 0; i < selectedItems.length; i++) {
                    buffer.append(((AutomergeLogEngine.AutomergeMessage) selectedItems[i].getData()).fMessage);
                    buffer.append(EOL);
                }
                Object[] data = new Object[] { buffer.toString() };
                Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
                clipboard.setContents(data, transferTypes);
                clipboard.dispose();
            }
        };
        // Deselects first, then empties the engine and refreshes, so the table ends with no rows
        // and no stale selection indices.
        fClearConsole = new Action() {
            public void run() {
                fLog.getTable().deselectAll();
                fLogEngine.clear();
                fLog.refresh();
            }
            public boolean isEnabled() {
                if (fLog.getTable().getItemCount() == 0) {
                    return false;
                }
                return true;
            }
            public String getText() {
                return "Clear Console"; //$NON-NLS-1$
            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    protected void buttonPressed(int buttonId) {
        // runAction handles the client IDs; Dialog.buttonPressed then only reacts to the standard
        // OK and Cancel IDs, so Preview and Auto-Merge leave the dialog open.
        runAction(buttonId);
        
        super.buttonPressed(buttonId);
    }

    /**
     * Runs the action indicated by the specified button ID.
     * 
     * @param actionId
     *            the ID of the action to be run
     */
    public void runAction(int actionId) {
        // Public so toolbar listeners and menu actions can trigger the same operations with these
        // IDs. The NO_RESOLVE and RESOLVE variants fix the resolve flag and reload every collision
        // afterwards, while PREVIEW_ID and AUTOMERGE_ID take it from the checkbox. Any ID without
        // a case, such as CANCEL_ID, does nothing here.
        switch (actionId) {
        case PREVIEW_NO_RESOLVE_ID:
            runPreview(false, fForceAutomerge.getSelection());
            break;
        case PREVIEW_ID:
            runPreview(fMarkAsResolved.getSelection(), fForceAutomerge.getSelection());
            break;
        case AUTOMERGE_NO_RESOLVE_ID:
            runAutomerge(false, fForceAutomerge.getSelection());
            refreshAllCollisions();
            break;
        case AUTOMERGE_RESOLVE_ID:
            runAutomerge(true, fForceAutomerge.getSelection());
            refreshAllCollisions();
            break;
        case AUTOMERGE_ID:
            runAutomerge(fMarkAsResolved.getSelection(), fForceAutomerge.getSelection());
            break;
        case CHECK_ALL_ID:
            fViewer.setAllChecked(true);
            break;
        case CHECK_ACTIVE_CHANGES_ID:
            fViewer.checkActiveChanges();
            break;
        case CHECK_COLLIDING_CHANGES_ID:
            fViewer.checkCollidingChanges();
            break;
        case CHECK_NO_INTERSECTING_CHANGES_ID:
            fViewer.checkNoIntersectingChanges();
            break;
        case UN_CHECK_ALL_ID:
            fViewer.uncheckAll();
            break;
        case UN_CHECK_ACTIVE_CHANGES_ID:
            fViewer.uncheckActiveChnages();
            break;
        case UN_CHECK_COLLIDING_CHANGES_ID:
            fViewer.uncheckCollidingChanges();
            break;
        case UN_CHECK_NO_INTERSECTING_CHANGES_ID:
            fViewer.uncheckNoIntersectingChanges();
            break;
        case TOGGLE_SELECTION_ID:
            fViewer.toggleSelection();
            break;
        }
    }

    /**
     * Runs on the UI thread under a busy cursor. Each successfully merged collision is refreshed
     * on its own through refreshCollision, which also refreshes the viewer and calls checkButtons.
     * Example: with three checked rows where the second is already resolved and the third throws,
     * only the first is merged and refreshed, the second is skipped and an error dialog appears
     * for the third.
     */
    private void runAutomerge(final boolean resolve, final boolean forceIntersecting) {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                // The checked collisions are taken before the loop, since each refresh re-sorts
                // the rows.
                Object[] checked = fViewer.getCheckedElements();
                for (int i = 0; i < checked.length; i++) {
                    // Only checked, unresolved collisions are merged. A collision whose merge
                    // throws AutomergeException is reported and not refreshed, and the loop goes
                    // on with the next collision.
                    Collision col = (Collision) checked[i];
                    if (!col.isResolved()) {
                        try {
                            fInput.runAutomerge(col, resolve, forceIntersecting);
                            refreshCollision(col);
                        } catch (AutomergeException e) {
                            handleAutomergeException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Unlike runAutomerge, reads the checkbox of each table row in display order and never
     * refreshes the collisions or the viewer after a preview.
     */
    private void runPreview(final boolean resolve, final boolean forceIntersecting) {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                TableItem[] items = fViewer.getTable().getItems();
                for (int i = 0; i < items.length; i++) {
                    if (items[i].getChecked()) {
                        try {
                            Collision col = (Collision) items[i].getData();
                            if (!col.isResolved()) {
                                fInput.runAutomergePreview(col, resolve, forceIntersecting);
                            }
                        } catch (AutomergeException e) {
                            handleAutomergeException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles and displays a potential exception that might occur during Auto-Merge process.
     * 
     * @param ex
     *            the occurred exception
     */
    protected void handleAutomergeException(AutomergeException ex) {
        // Opens a modal error dialog for each failing collision, so the merge or preview loop
        // waits until the user closes it before going on to the next collision.
        MessageDialog.openError(getShell(), "Auto-Merge error", ex.getMessage()); //$NON-NLS-1$
    }

    /**
     * Retrieves all collisions from the engine, causing to reevaluate all conflicts.
     */
    public void refreshAllCollisions() {
        // Only the engine update runs under the busy cursor; the viewer refresh and checkButtons
        // follow on the UI thread once all collisions have been re-evaluated.
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                fInput.updateAllCollisions();
            }
        });
        fViewer.refresh();
        checkButtons();
    }

    /**
     * Refreshes the specified collision model.
     * 
     * @param col
     *            the collision to be refreshed
     */
    public void refreshCollision(final Collision col) {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                fInput.updateCollision(col); 
            }
        });
        fViewer.refresh();
        checkButtons();
    }

    /**
     * Disables all automerge related buttons if no more conflicts can be tracked.
     */
    protected void checkButtons() {
        // Returns at the first collision that is neither resolved nor binary, since that one can
        // still be merged. Example: one resolved text collision plus one unresolved binary one
        // lets the loop finish and disables every merge control; an empty collision array does the
        // same.
        Collision[] collisions = fInput.getCollisions();
        for (int i = 0; i < collisions.length; i++) {
            if (!collisions[i].isResolved() && !collisions[i].isBinary()) {
                return;
            }
        }
        // getButton returns null for any ID never passed to createButton, and only PREVIEW_ID,
        // AUTOMERGE_ID and CANCEL_ID are created in this dialog, so disableButton skips nulls.
        disableButton(getButton(AUTOMERGE_NO_RESOLVE_ID));
        disableButton(getButton(AUTOMERGE_RESOLVE_ID));
        disableButton(getButton(PREVIEW_NO_RESOLVE_ID));
        disableButton(getButton(PREVIEW_RESOLVE_ID));
        disableButton(getButton(PREVIEW_ID));
        disableButton(getButton(AUTOMERGE_ID));
        disableToolItem(fPreviewToolItem);
        disableToolItem(fAutomergeToolitem);
    }

    /**
     * Skips null, so IDs without a created button can be passed safely.
     */
    private void disableButton(Button button) {
        if(button != null) {
            button.setEnabled(false);
        }
    }
    
    /**
     * Null check as for buttons, so tool items that were never set are skipped.
     */
    private void disableToolItem(ToolItem item) {
        if(item != null) {
            item.setEnabled(false);
        }
    }

    /**
     * Listener callback from the collisions. After adding the message it refreshes, selects only
     * the last row and scrolls to it, so the newest line is always visible; the table has at least
     * one row at this point, since a message was just added.
     */
    public void log(String message, AutomergeLogType type) {
        fLogEngine.addMessage(message, type);
        fLog.refresh();
        fLog.getTable().deselectAll();
        fLog.getTable().select(fLog.getTable().getItemCount() -1);
        fLog.getTable().showSelection();
    }

    /**
     * Writes a single-space line with a null type, marking the end of a run's output.
     */
    public void logEnd() {
        log(" ", null); //$NON-NLS-1$
    }

    /**
     * Adds two empty lines to separate a new run from earlier output; skipped on an empty console
     * so the output never starts with blank lines.
     */
    public void logStart() {
        if(fLog.getTable().getItemCount() == 0) {
            return;
        }
        log("", null); //$NON-NLS-1$
        log("", null); //$NON-NLS-1$
    }

    /**
     * Once the dialog is closed and the checkbox disposed, falls back to the preference value that
     * saveSettings wrote during close; until then it reads the live checkbox.
     */
    public boolean isForce() {
        if(fForceAutomerge.isDisposed()) {
            return fManager.isAutomergeForce();
        }
        return fForceAutomerge.getSelection();
    }

    /**
     * Same rule as isForce, for the mark-as-resolved option.
     */
    public boolean isResolve() {
        if(fMarkAsResolved.isDisposed()) {
            return fManager.isAutomergeMarkAsResolved();
        }
        return fMarkAsResolved.getSelection();
    }

    /**
     * Taken from the plugin when the dialog object is created; it supplies the initial checkbox
     * states and receives them back in saveSettings.
     */
    private DtrPreferenceManager fManager = BluebirdPlugin.getDefault().getPreferenceManager();
    private AutomergeEngine fInput;

    /**
     * These three fields have default (package) access; fLogEngine holds the console messages,
     * fViewer the collision table and fLog the console table.
     */
    AutomergeLogEngine fLogEngine;
    CollisionTableViewer fViewer;
    TableViewer fLog;

    /**
     * Created in createDialogArea; read by runAction, isForce, isResolve and saveSettings.
     */
    private Button fForceAutomerge;
    private Button fMarkAsResolved;
    private ToolItem fPreviewToolItem;
    private ToolItem fAutomergeToolitem;

    /**
     * Built by createTableMenuActions and added to the table menu each time it opens.
     */
    private IAction fAutomergeAction;
    private IAction fManualMergeAction;
    private IAction fAutomergePreviewAction;
    private IAction fAutomergeVisualPreviewAction;
    private IAction fMarkAsResolvedAction;
    
    private IAction fCheckin_AcceptActiveAction;
    private IAction fCheckin_AcceptLocalAction;
    private IAction fCheckin_ComapreWithActiveAction;

    private IAction fIntegrate_DiscardCollidingAction;
    private IAction fIntegrate_DiscardActiveAction;
    private IAction fIntegrate_ShowDifferenceAction;

    /**
     * Built by createConsoleMenuActions and added to the console menu each time it opens.
     */
    private IAction fCopySelectedToClipboardAction;
    private IAction fCopyAllToClipboardAction;
    private IAction fClearConsole;
    
    /**
     * IDs from CLIENT_ID + 1 to CLIENT_ID + 15, each used once, so they cannot clash with each
     * other or with JFace's standard IDs; the same numbers serve both as button IDs and as
     * runAction codes.
     */
    protected static final int PREVIEW_NO_RESOLVE_ID = IDialogConstants.CLIENT_ID + 1;
    protected static final String PREVIEW_NO_RESOLVE_LABEL = "Do not Resolve Conflicts After Finish (Console)"; //$NON-NLS-1$
    protected static final int PREVIEW_RESOLVE_ID = IDialogConstants.CLIENT_ID + 2;
    protected static final String PREVIEW_RESOLVE_LABEL = "Resolve Conflicts After Finish (Console)"; //$NON-NLS-1$
    protected static final String PREVIEW_LABEL = "Preview (Console)"; //$NON-NLS-1$
    protected static final int PREVIEW_ID = IDialogConstants.CLIENT_ID + 3;

    protected static final int AUTOMERGE_NO_RESOLVE_ID = IDialogConstants.CLIENT_ID + 4;
    protected static final String AUTOMERGE_NO_RESOLVE_LABEL = "Do not Resolve Conflicts After Finish"; //$NON-NLS-1$
    protected static final int AUTOMERGE_RESOLVE_ID = IDialogConstants.CLIENT_ID + 5;
    protected static final String AUTOMERGE_RESOLVE_LABEL = "Resolve Conflicts After Finish"; //$NON-NLS-1$
    protected static final int AUTOMERGE_ID = IDialogConstants.CLIENT_ID + 6;
    protected static final String AUTOMERGE_LABEL = "Auto-Merge"; //$NON-NLS-1$

    protected static final int CHECK_ALL_ID = IDialogConstants.CLIENT_ID + 7;
    protected static final String CHECK_ALL_LABEL = "Select All Conflicts"; //$NON-NLS-1$
    protected static final int CHECK_ACTIVE_CHANGES_ID = IDialogConstants.CLIENT_ID + 8;
    protected static final String CHECK_ACTIVE_CHANGES_LABEL = "Select only Conflicts with Active Version Changes"; //$NON-NLS-1$
    protected static final int CHECK_COLLIDING_CHANGES_ID = IDialogConstants.CLIENT_ID + 9;
    protected static final String CHECK_COLLIDING_CHANGES_LABEL = "Select only Conflicts with Conflicting Version Changes"; //$NON-NLS-1$
    protected static final int CHECK_NO_INTERSECTING_CHANGES_ID = IDialogConstants.CLIENT_ID + 10;
    protected static final String CHECK_NO_INTERSECTING_CHANGES_LABEL = "Select Conflicts with no Intersecting Changes"; //$NON-NLS-1$

    protected static final int UN_CHECK_ALL_ID = IDialogConstants.CLIENT_ID + 11;
    protected static final String UN_CHECK_ALL_LABEL = "Unselect All Conflicts"; //$NON-NLS-1$
    protected static final int UN_CHECK_ACTIVE_CHANGES_ID = IDialogConstants.CLIENT_ID + 12;
    protected static final String UN_CHECK_ACTIVE_CHANGES_LABEL = "Unselect only Conflicts with Active Version Changes"; //$NON-NLS-1$
    protected static final int UN_CHECK_COLLIDING_CHANGES_ID = IDialogConstants.CLIENT_ID + 13;
    protected static final String UN_CHECK_COLLIDING_CHANGES_LABEL = "Unselect only Conflicts with Conflicting Version Changes"; //$NON-NLS-1$
    protected static final int UN_CHECK_NO_INTERSECTING_CHANGES_ID = IDialogConstants.CLIENT_ID + 14;
    protected static final String UN_CHECK_NO_INTERSECTING_CHANGES_LABEL = "Unselect Conflicts with No Intersecting Changes"; //$NON-NLS-1$

    protected static final int TOGGLE_SELECTION_ID = IDialogConstants.CLIENT_ID + 15;
    protected static final String TOGGLE_SELECTION_LABEL = "Toggle Selection"; //$NON-NLS-1$

    /**
     * Compared against IMenuManager.getId() in menuAboutToShow to tell the table menu from the
     * console menu.
     */
    private String CONSOLE_ID = "Console"; //$NON-NLS-1$
    private String TABLE_ID = "Table"; //$NON-NLS-1$
    
    /**
     * Static, so each image holder is shared by every dialog instance and by the static tooltip
     * handler; fAscending and fDescending have package access.
     */
    private static final ImageSingletone fInfoImage = new ImageSingletone("info.gif"); //$NON-NLS-1$
    private static final ImageSingletone fWarningImage = new ImageSingletone("warning.gif"); //$NON-NLS-1$
    private static final ImageSingletone fResolvedImage = new ImageSingletone("automerge/resolved.gif"); //$NON-NLS-1$
    private static final ImageSingletone fCheckImage = new ImageSingletone("automerge/check.gif"); //$NON-NLS-1$
    private static final ImageSingletone fUncheckImage = new ImageSingletone("automerge/uncheck.gif"); //$NON-NLS-1$
    private static final ImageSingletone fToggleImage = new ImageSingletone("automerge/toggle.gif"); //$NON-NLS-1$
    static final ImageSingletone fAscending = new ImageSingletone("automerge/ascending.gif");  //$NON-NLS-1$
    static final ImageSingletone fDescending = new ImageSingletone("automerge/descending.gif");  //$NON-NLS-1$

    /**
     * Exists only for displaying more readable tooltip messages for the selected conflict in
     * the table. Otherwise this would be default implementation of the SWT library.
     */
    protected static class ToolTipHandler {

        /**
         * The borderless ON_TOP shell that shows the tip; it stays hidden until a hover over a
         * table cell.
         */
        Shell tipShell;
        
        Widget tipWidget; // widget this tooltip is hovering over
        
        Point tipPosition; // the position being hovered over
        
        /**
         * Column of the cell the tip was last built for; together with tipWidget it lets a
         * repeated hover over the same cell skip rebuilding.
         */
        int widgetColumn;
        
        /**
         * Image label left of the text; fillText sets its icon from the collision state.
         */
        private Label fIconLabel;

        StyledText styledText;

        /**
         * Creates a new tooltip handler
         * 
         * @param parent
         *            the parent Shell
         */
        public ToolTipHandler(Shell parent) {
            // Builds a two-column tip: a bold title spanning both columns, then the state icon and
            // the styled text on one row.
            final Display display = parent.getDisplay();
            this.tipShell = new Shell(parent, SWT.ON_TOP);
            GridLayout gridLayout = new GridLayout();
            gridLayout.numColumns = 2;
            gridLayout.marginWidth = 2;
            gridLayout.marginHeight = 1;
            tipShell.setLayout(gridLayout);
            // SWT colors hold native resources, so this one is disposed together with the tip
            // shell through the dispose listener.
            final Color bgColor = new Color(parent.getDisplay(), 240, 240, 255);
            tipShell.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    bgColor.dispose();
                }
            });
            tipShell.setBackground(bgColor);
            createBoldLabel(tipShell, "Conflict description:", null, bgColor, 2); //$NON-NLS-1$
            fIconLabel = createBoldLabel(tipShell, "", null, bgColor, 1); //$NON-NLS-1$
            styledText = new StyledText(tipShell, SWT.NONE);
            styledText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
            styledText.setBackground(bgColor);
            styledText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
        }

        /**
         * Label in the banner font; a null foreground or background leaves the system default, and
         * span sets how many grid columns it covers.
         */
        private Label createBoldLabel(Composite parent, String text, Color fg, Color bg, int span) {
            Label label = new Label(parent, SWT.NONE);
            label.setFont(JFaceResources.getBannerFont());
            label.setText(text);
            if (fg != null) {
                label.setForeground(fg);
            }
            if (bg != null) {
                label.setBackground(bg);
            }
            GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
            data.horizontalSpan = span;
            label.setLayoutData(data);
            return label;
        }

        /**
         * Null text is skipped, so a missing message leaves the text as it is.
         */
        private void appendNormal(String normalText) {
            if (normalText != null) {
                styledText.append(normalText);
            }
        }

        /**
         * Enables customized hover help for a widget.
         */
        public void activateHoverHelp(final Control control) {
            // Hover and exit are tracked on the given control only; the tip shell itself gets no
            // mouse listener.
            control.addMouseTrackListener(new MouseTrackAdapter() {
                // Clearing tipWidget makes the next hover rebuild the tip, even over the same
                // cell.
                public void mouseExit(MouseEvent e) {
                    if (tipShell.isVisible()) {
                        tipShell.setVisible(false);
                    }
                    tipWidget = null;
                }

                // Maps the pointer to a table item and column. A point with no item hides the tip;
                // the same item and column as last time leave it as shown. Otherwise the tip is
                // refilled, packed to its content and placed at the cell's top-left corner in
                // display coordinates, moved 18 pixels right for column 1.
                public void mouseHover(MouseEvent event) {
                    Point pt = new Point(event.x, event.y);
                    Widget widget = event.widget;
                    int currentColumn = -1;
                    if (widget instanceof Table) {
                        Table w = (Table) widget;
                        widget = w.getItem(pt);
                        currentColumn = getColumnIndex(w, event.x);
                    }
                    if (!(widget instanceof TableItem)) {
                        widget = null;
                    }
                    if (widget == null) {
                        tipShell.setVisible(false);
                        tipWidget = null;
                        return;
                    }
                    if (widget == tipWidget && currentColumn == widgetColumn) {
                        return;
                    }
                    tipWidget = widget;
                    widgetColumn = currentColumn;
                    TableItem tableItem = (TableItem) widget;
                    Rectangle bounds = tableItem.getBounds(currentColumn);
                    pt = new Point(bounds.x, bounds.y);
                    tipPosition = control.toDisplay(pt);
                    if (currentColumn == 1) {
                        tipPosition.x += 18;
                    }
                    // Cleared first because fillText only appends to the styled text.
                    styledText.setText(""); //$NON-NLS-1$
                    fillText((Collision)widget.getData());
                    tipShell.pack();
                    setHoverLocation(tipShell, tipPosition, bounds.width);
                    tipShell.setVisible(true);
                }
            });
        }

        /**
         * MessageFormat fills the three bullet lines with the type, resolve and state messages of
         * the collision. The icon follows the state: RESOLVED gives the resolved image,
         * PARTIALLY_RESOLVED the warning image and any other state the info image.
         */
        final void fillText(Collision collision) {
            String template = "  * {0}\n  * {1}\n  * {2}\n"; //$NON-NLS-1$
            appendNormal(MessageFormat.format(template, new String[] {
                    MessageHandler.getTypeMessage(collision),
                    MessageHandler.getResolveMessage(collision),
                    MessageHandler.getStateMessage(collision), }));
            if(collision.getCollisionState() == CollisionState.RESOLVED) {
                fIconLabel.setImage(fResolvedImage.getImage());
            } else if(collision.getCollisionState() == CollisionState.PARTIALLY_RESOLVED) {
                fIconLabel.setImage(fWarningImage.getImage());
            } else {
                fIconLabel.setImage(fInfoImage.getImage());
            }
        }

        /**
         * Adds column widths from left to right; x belongs to column i when start < x <= start +
         * width. Example: widths 30, 500 and 200 give x=30 → 0, x=31 → 1, x=600 → 2 (530 < 600 <=
         * 730), while x=0 or any x past 730 gives -1.
         */
        final int getColumnIndex(Table table, int x) {
            TableColumn[] columns = table.getColumns();
            int currentPosition = 0;
            for (int i = 0; i < columns.length; i++) {
                int width = columns[i].getWidth();
                if (x > currentPosition && x <= currentPosition + width) {
                    return i;
                }
                currentPosition += width;
            }
            return -1;
        }

        /**
         * Places the shell 16 pixels below the given point and clamps it on screen: x to [0,
         * display width − shell width] and y likewise. Example: on a 1920-pixel display a
         * 400-pixel tip at x=1700 moves to 1520; a shell wider than the display ends at x=0.
         */
        final void setHoverLocation(Shell shell, Point position, int itemWidth) {
            Rectangle displayBounds = shell.getDisplay().getBounds();
            Rectangle shellBounds = shell.getBounds();
            shellBounds.x = Math.max(Math.min(position.x, 
                            displayBounds.width - shellBounds.width), 0);
            shellBounds.y = Math.max(Math.min(position.y 
                            + 16, displayBounds.height - shellBounds.height), 0);
            shell.setBounds(shellBounds);
        }
    }

}
