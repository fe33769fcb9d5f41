/*
 * Lets the user pick one activity, or several when multiple selection is allowed, and can create a
 * new activity on the spot. The activities come from a workspace or from a fixed array copied at
 * construction, and ActivityViewerInput wraps them as input for an ActivitySelectionViewer. A
 * selection listener keeps the OK button's enablement in step with the viewer and records each
 * non-empty selection. The New button opens DescribeActivityDialog, rebuilds or refreshes the
 * viewer and preselects the created activity. Callers read the result through getActivitySelection
 * once the dialog has closed.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectActivityDialog extends Dialog
{
    private static final String DEFAULT_TITLE = "Select Activity";
    private static final String BUTTON_LABEL_NEW = "New...";
    /**
     * Offset from CLIENT_ID so the id cannot clash with the stock OK or Cancel ids; buttonPressed
     * routes presses on this id to the New handling.
     */
    private static final int BUTTON_ID_NEW = IDialogConstants.CLIENT_ID + 1;
    private String m_title;
    private String m_message;
    private Image m_image;
    private boolean m_multiple;

    private IVfsWorkspace m_workspace = null;
    /**
     * Stays null when the dialog lists the workspace's activities; when non-null, it is the fixed
     * list the viewer shows and that New extends.
     */
    private IVfsActivity[] m_activities = null;
    private boolean m_suppressNewButton = false;

    /**
     * Set only from a non-empty structured selection, so clearing the selection keeps the previous
     * value; it stays null if nothing was ever selected.
     */
    private IVfsActivity[] m_activitySelection;

    private ActivitySelectionViewer fViewer;

    public SelectActivityDialog(Shell parentShell, IVfsWorkspace workspace)
    {
        // Single selection with no title or message; a title of null falls back to DEFAULT_TITLE,
        // and message type 0 matches none of the cases, so there is no image.
        this(parentShell, workspace, false, null, null, 0);
    }

    public SelectActivityDialog(
        Shell parentShell,
        IVfsWorkspace workspace,
        boolean allowedMultipleSelection,
        String title,
        String message,
        int messageType)
    {
        super(parentShell);

        setShellStyle(getShellStyle() | SWT.RESIZE);

        m_workspace = workspace;
        setMemberAttributes(allowedMultipleSelection, title, message, messageType);
    }

    public SelectActivityDialog(
        Shell parentShell,
        IVfsActivity[] activities,
        IVfsWorkspace workspace,
        boolean allowedMultipleSelection,
        String title,
        String message,
        int messageType,
        boolean suppressNewButton)
    {
        super(parentShell);

        setShellStyle(getShellStyle() | SWT.RESIZE);

        // The copy keeps later changes to the caller's array out of the dialog; a null array
        // throws NullPointerException here.
        m_activities = new IVfsActivity[activities.length];
        System.arraycopy(activities, 0, m_activities, 0, activities.length);

        m_workspace = workspace;
        setMemberAttributes(allowedMultipleSelection, title, message, messageType);
        m_suppressNewButton = suppressNewButton;
    }

    private void setMemberAttributes(
        boolean allowedMultipleSelection,
        String title,
        String message,
        int messageType)
    {
        m_multiple = allowedMultipleSelection;

        // A null or blank title falls back to the default, e.g. "   " becomes "Select Activity",
        // while " Pick " becomes "Pick".
        if(title == null || title.trim().length() < 1)
        {
            m_title = DEFAULT_TITLE;
        }
        else
        {
            m_title = title.trim();
        }
        
        m_message = message;
        if(m_message != null)
        {
            m_message = m_message.trim();
        }

        // Only the four MessageDialog kinds get a standard JFace image; any other value leaves the
        // viewer with no image.
        switch(messageType)
        {
            case MessageDialog.ERROR :
                m_image = Dialog.getImage("dialog_error_image");
                break;
            case MessageDialog.INFORMATION :
                m_image = Dialog.getImage("dialog_info_image");
                break;
            case MessageDialog.QUESTION :
                m_image = Dialog.getImage("dialog_question_image");
                break;
            case MessageDialog.WARNING :
                m_image = Dialog.getImage("dialog_warning_image");
                break;
            default :
                m_image = null;
        }
    }

    /* (non-Javadoc)
    * @see org.eclipse.jface.window.Window#configureShell(Shell)
    */
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText(m_title);
    }

    /* (non-Javadoc)
    * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
    */
    protected Control createDialogArea(Composite parent)
    {
        Composite baseArea = (Composite) super.createDialogArea(parent);

        fViewer = new ActivitySelectionViewer(baseArea, m_multiple, m_image, m_message);

        ActivityViewerInput input = new ActivityViewerInput(m_workspace, m_activities);

        fViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                public void selectionChanged(SelectionChangedEvent event)
                {
                    handleSelectionChange(event);
                }
            });

        // The listener is in place before the input is set, so selection events raised during
        // setInput already reach handleSelectionChange while the OK button does not yet exist.
        fViewer.setInput(input);

        return fViewer.getControl();
    }

    private void setActivitySelection(IVfsActivity[] activities)
    {
        m_activitySelection = activities;
    }

    /* (non-Javadoc)
    * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(Composite)
    */
    protected void createButtonsForButtonBar(Composite parent)
    {
        // JFace builds the button bar after the dialog area, so fViewer is already set when the
        // initial validity check below runs.
        Button bnOK = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        Button bnNew = null;
        if (m_suppressNewButton == false) {
            bnNew = createButton(parent, BUTTON_ID_NEW, BUTTON_LABEL_NEW, false);
        }
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

        // Evaluate initial OK-button enablement:
        if (!fViewer.isSelectionValid()) {
            bnOK.setEnabled(false);
            if (bnNew != null) {
                bnNew.setFocus();
            }
        }
    }

    /* (non-Javadoc)
    * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
    */
    protected void buttonPressed(int buttonId)
    {
        // If the new activity dialog is cancelled, the list is left unchanged and focus goes back
        // to the viewer.
        if (buttonId == BUTTON_ID_NEW)
        {
        	DescribeActivityDialog dialogNew = new DescribeActivityDialog(getShell(), m_workspace);
        	
        	if (dialogNew.open() == Dialog.OK)
        	{
	        	IVfsActivity newActivity = dialogNew.getReturnedActivity();
	 
	        	// refresh the tree, the new activity must show up
	        	if (m_activities != null) {
	        		// The viewer's input, not m_activities, holds what its Create Activity added.
	        		m_activities = ((ActivityViewerInput)fViewer.getInput()).fActivities;
	        		// The HashSet drops an activity that is already present, so the list has no
	        		// duplicates, but the array order then follows the set, not the old list.
	        		Set activities = new HashSet();
	        		for (int i = 0; i < m_activities.length; i++) {
						activities.add(m_activities [i]);
					}
	        		activities.add(newActivity);
	        		m_activities = (IVfsActivity[])Util.getArrayFromIterator(activities.iterator(), IVfsActivity.class);
	        		
	        		ActivityViewerInput input = new ActivityViewerInput(m_workspace, m_activities);
	        		// A fresh input object is needed because the viewer must rebuild from the
	        		// enlarged array.
	        		fViewer.setInput(input);
	        		
	        	}
	        	else
	        		fViewer.refresh();
	        	
	        	// preselect activity
	        	if (newActivity != null) {
	        		// The true argument reveals the item, and the selection event updates
	        		// m_activitySelection through the listener. OK is enabled explicitly so the
	        		// new activity can be confirmed straight away.
	        		fViewer.setSelection(new StructuredSelection(newActivity), true);	        		
	        		getButton(IDialogConstants.OK_ID).setEnabled(true);
	        		getButton(IDialogConstants.OK_ID).setFocus();	        		
	        	}        		
        	}
        	else
        		fViewer.getControl().setFocus();
        }
        else
        {
            // OK and Cancel keep the default handling, which sets the return code and closes the
            // dialog.
            super.buttonPressed(buttonId);
        }
    }

    /**
     * @see Dialog#okPressed()
     */
    protected void okPressed()
    {
        super.okPressed();
    }

    /**
     * Handles selection changes in the activity viewer.
     * @param event the selection event
     */
    private void handleSelectionChange(SelectionChangedEvent event) {

        // The button is null while events arrive before the button bar exists, for example during
        // setInput in createDialogArea.
        if (getButton(IDialogConstants.OK_ID) != null)
        {
            getButton(IDialogConstants.OK_ID).setEnabled(fViewer.isSelectionValid());
        }
    	if (!event.getSelection().isEmpty() && event.getSelection() instanceof IStructuredSelection)
    	{
	    	IStructuredSelection sel = (IStructuredSelection)event.getSelection();
	    	// Util turns the selection iterator into a typed IVfsActivity array, in the viewer's
	    	// selection order.
	    	setActivitySelection((IVfsActivity[])Util.getArrayFromIterator(sel.iterator(), IVfsActivity.class));
    	}              
    }

    /**
     * May be null when the dialog closed without any activity ever being selected.
     */
    public IVfsActivity[] getActivitySelection()
    {
        return m_activitySelection;
    }

}
