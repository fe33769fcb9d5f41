/*
 * Shows a tree of activities, either all activities of a workspace or a given list, with a
 * read-only description box and a message row below it, and reports the chosen activities to
 * selection listeners. The widgets are built lazily by getControl, which the constructor already
 * calls with no input yet, so a later setInput call supplies the data. Each tree selection change
 * is resolved into a selection of activities only, with selected elements replaced by their parent
 * activities. A context menu and getCreateActivityAction offer one action that creates an
 * activity, adds it to the tree and selects it.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.DynamicMenuManager;
import com.dranero.dtr.client.eclipse.ui.util.ImageDescriptorSingletone;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ActivitySelectionViewer extends Viewer
{
    private static final String LABEL_DESCRIPTION = "Description of activity:";

    private static final String LABEL_WORKSPACE = "Available activities under workspace";

    private static final String LABEL_ACTIVITIES = "Available activities:";

    private static final String NOT_EXISTS_STR = "[ not available for the selected activity ]";

    private static final Location LOCATION = Location.getLocation(ActivitySelectionViewer.class);

    /**
     * The composite holding the labels, the tree and the description; the message row is a sibling
     * of it in the parent, not inside it.
     */
    private Control fControl;

    private Composite fParent;

    private TreeViewer fActivityTreeViewer;

    /**
     * Fixed in the constructor; it decides both the tree style and which branch of
     * handleTreeSelection runs.
     */
    private boolean fMultipleSelection;

    private Image fImage;

    private String fMessage;

    /**
     * Package-visible and read by the create action; it is set only through setInput once the tree
     * exists.
     */
    ActivityViewerInput fInput;

    private Label fLbImage;

    /**
     * The message row's image and text; both stay null until createControl runs, which
     * setErrorMessage checks before using them.
     */
    private Label fLbMessage;

    private Label fInfoLabel;

    private Text fTxDesc;

    /**
     * What getSelection returns: after a tree change only IVfsActivity objects, after setSelection
     * whatever was passed until the tree's own change event replaces it.
     */
    private ISelection fSelection;

    /**
     * True when the latest non-empty tree selection resolved to at least one activity.
     */
    private boolean fValidSelection = false;
    
    private IAction fCreateActivityAction;

    public ActivitySelectionViewer(
        Composite parent,
        boolean alloweMultipleSelection,
        Image image,
        String message)
    {
        super();
        
        fParent = parent;
        fMultipleSelection = alloweMultipleSelection;
        fImage = image;
        fMessage = message;
        fSelection = new StructuredSelection();
        // Enabled only once an input with a workspace is set, because the dialog needs that
        // workspace to create the activity in.
        fCreateActivityAction = new Action() {
            private ImageDescriptorSingletone fImage = new ImageDescriptorSingletone("actions/create_activity.gif");
            public String getText() {
                return "Create Activity";
            }

            public boolean isEnabled() {
                return null != fInput && null != fInput.fWorkspace;
            }

            public ImageDescriptor getImageDescriptor() {
                return fImage.getImageDescriptor();
            }

            public void run() {
                DescribeActivityDialog dialogNew = new DescribeActivityDialog(parent.getShell(), fInput.fWorkspace);
                if (dialogNew.open() == Window.OK) {
                    IVfsActivity newActivity = dialogNew.getReturnedActivity();
                    // With an explicit list the tree shows only that array, so the new activity
                    // must be added to it; the set drops a duplicate if the dialog returned an
                    // activity already listed, and the tree's ascending sorter puts the unordered
                    // result back in order on display.
                    if (fInput.fActivities != null) {
                        Set activities = new HashSet();
                        for (int i = 0; i < fInput.fActivities.length; i++) {
                            activities.add(fInput.fActivities[i]);
                        }
                        activities.add(newActivity);
                        fInput.fActivities = (IVfsActivity[])Util.getArrayFromIterator(activities.iterator(), IVfsActivity.class);
                        fActivityTreeViewer.setInput(fInput.fActivities);
                    }
                    else {
                        // In workspace mode the tree reads activities through its content
                        // provider, so a refresh is enough to show the new one.
                        refresh();
                    }
                    // Selecting the new activity in the tree fires handleTreeSelection, which
                    // updates the description, the validity flag and the listeners.
                    setSelection(new StructuredSelection(newActivity), true);
                }
                
            }
        };
        
        // Builds the widgets right away; fInput is still null here, so the tree starts without
        // real input.
        getControl();
    }

    private void createControl()
    {
        Composite dialogArea = new Composite(fParent, SWT.NONE);
        int colnum = 2;
        dialogArea.setLayout(new GridLayout(colnum, false));
        dialogArea.setLayoutData(
            new GridData(GridData.FILL_BOTH));

        Label label;
        GridData gdata;

        if (fMessage != null && fMessage.length() > 0)
        {
            int colspan = colnum;

            // With an image, the image takes one of the two columns and the message the other;
            // without one, the message spans both.
            if (fImage != null)
            {
                label = new Label(dialogArea, SWT.NONE);
                label.setImage(fImage);
                label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
                --colspan;
            }

            label = new Label(dialogArea, SWT.WRAP);
            label.setText(fMessage);
            gdata = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
            gdata.horizontalSpan = colspan;
            label.setLayoutData(gdata);

            // Empty label spanning both columns as a gap before the info label.
            Label spacer = new Label(dialogArea, SWT.NONE);
            gdata = new GridData();
            gdata.horizontalSpan = colnum;
            spacer.setLayoutData(gdata);
        }

        fInfoLabel = new Label(dialogArea, SWT.WRAP);
        // fInput is null during construction, so this leaves the label blank until setInput calls
        // refresh.
        updateInfoLabelText();
        gdata = new GridData();
        gdata.horizontalSpan = 2;
        fInfoLabel.setLayoutData(gdata);

        int style = (fMultipleSelection ? SWT.MULTI : SWT.SINGLE);

        fActivityTreeViewer = new TreeViewer(dialogArea, 
            style 
            | SWT.BORDER
            | SWT.H_SCROLL
            | SWT.V_SCROLL);
        
        ActivitySelectionContentProvider content = new ActivitySelectionContentProvider();
        fActivityTreeViewer.setContentProvider(content);
        fActivityTreeViewer.setLabelProvider(new ActivitySelectionLabelProvider());
        fActivityTreeViewer.setSorter(new AscendingElementLabelSorter());
        
        // setRemoveAllWhenShown empties the menu before each opening, so the listener adds the
        // action anew every time the menu is shown.
        MenuManager menuManager = new DynamicMenuManager(); 
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(fCreateActivityAction);
            }
        });
        Menu menu = menuManager.createContextMenu(fActivityTreeViewer.getControl());
        
        fActivityTreeViewer.getTree().setMenu(menu);

        // Converts 300 dialog units to pixels with the parent's font; the tree gets that width and
        // a third of it as height, the description box a fifth. For 600 pixels: tree 600 by 200,
        // description 120 high.
        GC gc = new GC(fParent);
        gc.setFont(fParent.getFont());
        int defaultMessageWidth =
            Dialog.convertHorizontalDLUsToPixels(gc.getFontMetrics(), 300);
        gc.dispose();

        gdata =
            new GridData(
                GridData.FILL_BOTH);
        gdata.horizontalSpan = colnum;
        gdata.widthHint = defaultMessageWidth;
        gdata.heightHint = defaultMessageWidth / 3;

        fActivityTreeViewer.getTree().setLayoutData(gdata);

        label = new Label(dialogArea, SWT.WRAP);
        label.setText(LABEL_DESCRIPTION);
        gdata = new GridData();
        gdata.horizontalSpan = colnum;
        label.setLayoutData(gdata);

        fTxDesc = new Text(dialogArea, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        gdata =
            new GridData(
                GridData.FILL_BOTH);
        gdata.horizontalSpan = colnum;
        gdata.heightHint = defaultMessageWidth / 5;
        fTxDesc.setLayoutData(gdata);

        // Created in fParent next to dialogArea, so the parent's layout places it; it is not part
        // of the control returned by getControl.
        Composite messageArea = new Composite(fParent, SWT.NONE);
        messageArea.setLayout(new GridLayout(2, false));
        messageArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        fLbImage = new Label(messageArea, SWT.NONE);
        fLbImage.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_CENTER));
        fLbImage.setImage(LayoutHelper.EMPTY_IMAGE.getImage());

        fLbMessage = new Label(messageArea, SWT.WRAP);
        fLbMessage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        fActivityTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event)
            {
                handleTreeSelection(event);
            }
        });
        
        // fInput is null at this point, so this only hands null to the tree; real data comes from
        // a later setInput.
        setInput(fInput);


        fControl = dialogArea;
    }

    /**
     * Workspace mode names the workspace in the label, list mode uses a fixed label; with no input
     * the text is left unchanged.
     */
    private void updateInfoLabelText()
    {
        if (null == fInput)
        {
            return;
        }

        if (null == fInput.fActivities)
        {
            try
            {
                if (null == fInput.fWorkspace)
                {
                    fInfoLabel.setText(LABEL_WORKSPACE + ":");
                }
                else
                {
                    fInfoLabel.setText(LABEL_WORKSPACE + " \"" + fInput.fWorkspace.getDisplayName() + "\":");
                }
                // Resizes the label to the new text, which can be longer than the blank text it
                // was created with.
                fInfoLabel.pack(true);
            }
            catch (VfsException x)
            {
                // getDisplayName can fail; a question mark takes the name's place and the
                // exception is logged.
                fInfoLabel.setText("Available activities under workspace \" ? \":");
                LogUtil.logCaughtException(LOCATION, x);
            }
        }
        else
        {
            fInfoLabel.setText(LABEL_ACTIVITIES);
        }
    }

    /**
     * Blank or whitespace-only descriptions show the placeholder; a read failure goes to the
     * message row and leaves the previous description text in place.
     */
    private void setDescriptionText(IVfsActivity iva)
    {
        try
        {
            String description = iva.getDescription();
            if (null == description || description.trim().length() < 1)
            {
                description = NOT_EXISTS_STR;
            }
            fTxDesc.setText(description);
        }
        catch (VfsException x)
        {
            setErrorMessage(x.getMessage());
            LogUtil.logCaughtException(LOCATION, x);
        }
    }

    /**
     * Does nothing until createControl has built the message row; otherwise it shows the error
     * icon and red text, which stay until a later non-empty selection clears the text.
     */
    private void setErrorMessage(String message)
    {
        if (null == fLbMessage)
        {
            return;
        }
        fLbImage.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR));

        fLbMessage.setText(message);
        fLbMessage.setForeground(fControl.getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
    }

    private void handleTreeSelection(SelectionChangedEvent event)
    {
        // An empty selection only marks the selection invalid; fSelection and the listeners keep
        // the previous state.
        if (event.getSelection().isEmpty())
        {
            fValidSelection = false;
            return;
        }

        // A new non-empty selection clears an earlier error message.
        if (null != fLbMessage && !"".equals(fLbMessage.getText()))
        {
            fLbImage.setText("");
            fLbMessage.setText("");
        }

        // Elements are replaced by their parent activities and the set removes duplicates.
        // Example: activity A plus two of A's elements gives one activity, so A's description
        // shows; A and B give two, so the description is cleared.
        if (fMultipleSelection)
        {
            Set selectedActivities = new HashSet();

            IStructuredSelection selection = (IStructuredSelection)event.getSelection();
            
            for (Iterator iter = selection.iterator(); iter.hasNext();)
            {
                Object item = iter.next();

                if (item instanceof IVfsActivity)
                {
                    selectedActivities.add((IVfsActivity) item);
                }
                else if (item instanceof IVfsActivityElement)
                {
                    selectedActivities.addAll(getParentActivities((IVfsActivityElement)item));
                }
            }

            if (selectedActivities.size() != 1)
            {
                fTxDesc.setText("");
            }
            else
            {
                setDescriptionText((IVfsActivity) selectedActivities.toArray()[0]);
            }

            // Items of neither type add nothing, so a selection of only such items is invalid and
            // listeners still receive an empty activity selection.
            if (selectedActivities.isEmpty())
            {
                fValidSelection = false;
            }
            else
            {
                fValidSelection = true;
            }

            IVfsActivity[] acts = new IVfsActivity[selectedActivities.size()];

            int i = 0;

            for (Iterator iter = selectedActivities.iterator(); iter.hasNext();)
            {
                IVfsActivity act = (IVfsActivity)iter.next();
                acts[i++] = act;
            }

            setActivitySelection(acts);
        }
        else
        {
            // Only the first selected element matters in single mode.
            Object selection = ((IStructuredSelection)event.getSelection()).getFirstElement();

            IVfsActivity act = null;

            if (selection instanceof IVfsActivity)
            {
                act = (IVfsActivity)selection;
            }
            else if (selection instanceof IVfsActivityElement)
            {
                Set acts = getParentActivities((IVfsActivityElement)selection);
                
                // An element whose parent cannot be found among the selected items cannot be
                // mapped to one activity; an error is shown, act stays null and no event is fired.
                if (acts.size() != 1)
                {
                    try
                    {
                        setErrorMessage("Error: Could not find unambiguous parent activity for "
                            + ((IVfsActivityRecordedFolderItem)selection).getBrowsePath());
                    }
                    catch (VfsException x)
                    {
                        setErrorMessage(x.getMessage());
                        LogUtil.logCaughtException(LOCATION, x);
                    }

                    fValidSelection = false;
                }
                else
                {
                    act = (IVfsActivity)acts.toArray()[0];
                }

            }
            
            // Items of neither type also leave act null, so the selection is invalid and listeners
            // are not notified.
            if (null != act)
            {
                fValidSelection = true;
    
                setDescriptionText(act);
                setActivitySelection(new IVfsActivity[] { act });
            }
            else
            {
                fValidSelection = false;
            }
        }
    }

    /**
     * Works from the tree's selected items rather than the model, because the same element can
     * appear under more than one activity; each selected item holding the element adds its parent
     * item's data. With SWT.SINGLE at most one item is selected, so the set then has at most one
     * entry.
     */
    private Set getParentActivities(IVfsActivityElement activityElement)
    {
        Set parentActivities = new HashSet();

        TreeItem[] selectedTreeItems = fActivityTreeViewer.getTree().getSelection();

        for (int i = 0; i < selectedTreeItems.length; i++)
        {
            if (selectedTreeItems[i].getData().equals(activityElement))
            {
                parentActivities.add(selectedTreeItems[i].getParentItem().getData());
            }
        }
        return parentActivities;
    }

    /**
     * Replaces fSelection with the activities alone and notifies the viewer's listeners with this
     * viewer as the source.
     */
    private void setActivitySelection(IVfsActivity[] activities)
    {
        fSelection = new StructuredSelection(activities);
        fireSelectionChanged(new SelectionChangedEvent(this, fSelection));
    }

    /**
     * @see org.eclipse.jface.viewers.Viewer#getControl()
     */
    public Control getControl()
    {
        // Widgets are created on the first call only; later calls return the same composite.
        if (null == fControl)
        {
            createControl();
        }
        return fControl;
    }

    /**
     * @see org.eclipse.jface.viewers.IInputProvider#getInput()
     */
    public Object getInput()
    {
        return fInput;
    }

    /**
     * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
     */
    public ISelection getSelection()
    {
        return fSelection;
    }

    /**
     * Guards allow calls before the widgets exist. The create action calls this when the tree
     * reads from the workspace.
     */
    public void refresh()
    {
        if (null != fInfoLabel)
        {
            updateInfoLabelText();
        }

        if (null != fActivityTreeViewer)
        {
            fActivityTreeViewer.refresh();
        }
    }

    /**
     * @see org.eclipse.jface.viewers.Viewer#setInput(java.lang.Object)
     */
    public void setInput(Object input)
    {
        // Before the tree exists the input is ignored, not stored.
        if (null == fActivityTreeViewer)
        {
            return;
        }

        if (input instanceof ActivityViewerInput)
        {
            fInput = (ActivityViewerInput)input;

            // A null list means workspace mode: the tree input is the workspace and the content
            // provider lists its activities; otherwise the tree shows exactly the copied array.
            if (null == fInput.fActivities)
            {
                fActivityTreeViewer.setInput(fInput.fWorkspace);
            }
            else
            {
                fActivityTreeViewer.setInput(fInput.fActivities);
            }

            refresh();

            boolean somethingSelected = false;
            
            // Preselects the workspace's current activity; setSelection drives
            // handleTreeSelection, so the description, validity and listeners follow.
            if (null != fInput.fWorkspace)
            {
                IVfsActivity currentActivity = fInput.fWorkspace.getCurrentActivity();

                if (null != currentActivity)
                {
                    setSelection(new StructuredSelection(currentActivity), true);
                    somethingSelected = true;
                }
            }

            // only if (for whatever reason) the workspace does not contain a useful activity info,
            // we try to get one from the tree that could be selected.
            if (!somethingSelected && null != fActivityTreeViewer)
            {
                Tree tree = fActivityTreeViewer.getTree();
                if (null != tree && tree.getItemCount() > 0)
                {
                    // Falls back to the first top-level item, which the sorter has placed first.
                    TreeItem topItem = tree.getItems()[0];
                    if (null != topItem)
                    {
                        Object data = topItem.getData();
                        if (null != data)
                        {
                            setSelection(new StructuredSelection(data), true);
                        }
                    }
                }
            }
        }
        else
        {
            // Any other input goes straight to the tree and leaves fInput unchanged.
            fActivityTreeViewer.setInput(input);
        }
    }

    /**
     * @see org.eclipse.jface.viewers.Viewer#setSelection(org.eclipse.jface.viewers.ISelection, boolean)
     */
    public void setSelection(ISelection selection, boolean reveal)
    {
        // Stored before the tree call; the tree's change event then runs handleTreeSelection,
        // which replaces fSelection with the resolved activities unless the resulting tree
        // selection is empty. The control must already exist.
        fSelection = selection;

        fActivityTreeViewer.setSelection(selection, reveal);
    }

    public boolean isSelectionValid()
    {
        return fValidSelection;
    }
    
    /**
     * Returns the same action instance the context menu shows, so its enablement follows the
     * current input.
     */
    public IAction getCreateActivityAction() {
        return fCreateActivityAction;
    }

}
