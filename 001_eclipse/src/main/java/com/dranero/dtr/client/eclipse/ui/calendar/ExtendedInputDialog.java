package com.dranero.dtr.client.eclipse.ui.calendar;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * An input dialog with an area below the text field where subclasses put further controls, and
 * whose value can be read and set while the dialog is open.
 */
public class ExtendedInputDialog extends InputDialog {

    private Composite fAdditions;

    public ExtendedInputDialog(Shell parentShell, String dialogTitle, String dialogMessage,
                               String initialValue, IInputValidator validator) {
        super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        fAdditions = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        fAdditions.setLayout(layout);
        fAdditions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return composite;
    }

    /**
     * The area below the text field; it exists once the dialog area is created.
     */
    protected Composite getAdditions() {
        return fAdditions;
    }

    /**
     * The text currently entered while the dialog is open, afterwards the value it was closed
     * with.
     */
    public String getValue() {
        if (getText() != null && !getText().isDisposed()) {
            return getText().getText();
        }
        return super.getValue();
    }

    /**
     * Puts the value into the text field, where it is validated as if typed.
     */
    protected void setValue(String value) {
        getText().setText(value);
    }
}
