/*
 * Shows a message dialog whose detail text area can be shown and hidden with one chosen button.
 * setDetailButton names that button; buttonPressed sends its presses to toggleDetailsArea and all
 * other buttons to the standard handling. Toggling creates or disposes the text area and resizes
 * the shell by the change in content height.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DetailMessageDialog extends MessageDialog
{
    private String fDetailMessage;
    private int fDetailButtonID;
    private Text fDetailText;

    private static final int TEXT_LINE_COUNT = 10;

    public DetailMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, String detailMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex)
    {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
        this.fDetailMessage = detailMessage;
        // The modal flag is added to the inherited style so the dialog blocks the whole
        // application.
        setShellStyle(getShellStyle() | SWT.APPLICATION_MODAL);
    }


    private void toggleDetailsArea()
    {
        Point windowSize = getShell().getSize();
        // The content height must be measured before the area is added or removed, since the
        // resize below uses the difference.
        Point oldSize = getContents().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        if (fDetailText != null)
        {
            fDetailText.dispose();
            fDetailText = null;
            getButton(fDetailButtonID).setText(IDialogConstants.SHOW_DETAILS_LABEL);
        }
        else
        {
            // The dialog contents are cast to a composite here and their layout to a grid layout
            // in createDropDownText.
            createDropDownText((Composite) getContents());
            getButton(fDetailButtonID).setText(IDialogConstants.HIDE_DETAILS_LABEL);
        }
        Point newSize = getContents().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Width is kept and only height changes; showing an area that adds 150 pixels of content
        // grows a 300 pixel high shell to 450.
        getShell().setSize(new Point(windowSize.x, windowSize.y + (newSize.y - oldSize.y)));
    }

    /**
     * Creates a drop down text showing the detail message.
     * 
     * @param parent The parent composite.
     */
    protected void createDropDownText(Composite parent)
    {
        fDetailText =
            new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        fDetailText.setFont(parent.getFont());
        fDetailText.setText(this.fDetailMessage);
        GridData data = new GridData(GridData.FILL_BOTH);
        // Spanning every column puts the text area on its own full-width row.
        data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
        // The area is ten text lines high, with scroll bars for longer details.
        data.heightHint = fDetailText.getLineHeight() * TEXT_LINE_COUNT;
        fDetailText.setLayoutData(data);
    }
    
    /**
     * Sets the ID of the button that toggles the detail area.
     * @param index
     */
    public void setDetailButton(int index)
    {
        // Until this is called the id is 0, so the button with id 0 is the one that toggles the
        // details.
        fDetailButtonID = index;
    }

    /*
     * The detail button toggles the detail area; other buttons behave as usual.
     */
    protected void buttonPressed(int buttonId)
    {
        if (buttonId == fDetailButtonID)
        {
            toggleDetailsArea();
        }
        else
        {
            super.buttonPressed(buttonId);
        }
    }

}
