/*
 * A JFace dialog that changes the password of one user on one repository server. Each constructor
 * resolves the server and the user name up front, directly or through the global configuration,
 * and throws IllegalArgumentException when a lookup fails, so the dialog is never built without
 * both. createDialogArea builds a read-only user field and three masked password fields whose
 * modify listeners keep OK enabled only while the new password and its confirmation match.
 * okPressed sends the change and then either closes the dialog or shows the error in the message
 * area until focus leaves Cancel.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog enabling the user to change the password.
 */
public class EditUserDialog extends Dialog {
    
    /**
     * Logging location used when a failed password change is recorded in okPressed.
     */
    private static final Location LOCATION = Location.getLocation(EditUserDialog.class);
    
    /**
     * Mask character shown in place of typed characters in all three password fields.
     */
    private static final char ECHO_CAHR = '*';
    
    /**
     * Server whose setPassword is called; every constructor sets it before createDialogArea reads
     * its URL.
     */
    private IRepositoryServer m_server;
    
    /**
     * User name shown read-only and passed to setPassword; it always comes from a connection
     * template's session context.
     */
    private String m_user;
    
    /**
     * Holds the info or error icon; it and m_message are rewritten by setInfoMassage and
     * setErrorMessage, which must not run before createDialogArea creates them.
     */
    private Label m_image;
    
    private Label m_message;
    
    private Text m_txOldPwd;
    
    private Text m_txNewPwd;
    
    /**
     * Creates a new instance of EditUserDialog.
     */
    public EditUserDialog(Shell parentShell, IRepositoryServer repositoryServer) {
        super(parentShell);
        // Adding SWT.RESIZE to the default shell style lets the user resize the dialog.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        m_server = repositoryServer;
        // The user is looked up by the server's URL; if no connection template exists for it,
        // construction fails with IllegalArgumentException.
        setCurrentUser(m_server.getUrl());
    }
    
    /**
     * Creates a new instance of EditUserDialog.
     */
    public EditUserDialog(Shell parentShell, IConnectionTemplate connectionTemplate) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        // The server is resolved from the template's URL and this throws if no logical system
        // knows it; the user comes straight from the template, so no second lookup is needed.
        setRepositoryServer(connectionTemplate.getUrl());
        m_user = connectionTemplate.getSessionContext().getUser();
    }
    
    /**
     * Creates a new instance of EditUserDialog.
     */
    public EditUserDialog(Shell parentShell, String serverUrl) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        // Server and user are both resolved from the same URL, and either lookup may throw
        // IllegalArgumentException.
        setRepositoryServer(serverUrl);
        setCurrentUser(serverUrl);
    }
    
    /**
     *  Sets the repository server to be used by this dialog.
     */
    private void setRepositoryServer(String serverUrl) {
        IRepositoryServer server = null;
        // Logical systems are scanned in iteration order; the first one returning a server for the
        // URL wins and the loop stops. With no logical systems, or none knowing the URL, server
        // stays null and the check below throws.
        Iterator iter = Configuration.getConfiguration().logicalSystems();
        while (iter.hasNext()) {
            server = ((ILogicalSystem) iter.next()).getRepositoryServer(serverUrl);
            if (server != null) {
                m_server = server;
                break;
            }
        }
        if (server == null) {
            throw new IllegalArgumentException("Could not determine the repository server for given URL!"); //$NON-NLS-1$
        }
    }
    
    /**
     * Sets the current user.
     */
    private void setCurrentUser(String serverUrl) {
        // When no connection template is known for the URL, an IllegalArgumentException is thrown
        // rather than leaving m_user null for the user name field.
        IConnectionTemplate connectionTemplate = ClientConfigurationUtil.getConnectionTemplate(serverUrl);
        if (connectionTemplate != null) {
            m_user = connectionTemplate.getSessionContext().getUser();
        } else {
            throw new IllegalArgumentException("Could not determine the current user!"); //$NON-NLS-1$
        }
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Change Password");
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        
        Composite dialog = (Composite) super.createDialogArea(parent);
        
        // message area
        Composite messageArea = new Composite(dialog, SWT.NONE);
        // Two columns: the icon on the left and the wrapping message on the right.
        messageArea.setLayout(new GridLayout(2, false));
        messageArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        m_image = new Label(messageArea, SWT.NONE);
        m_image.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING));
        
        m_message = new Label(messageArea, SWT.WRAP);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        // The width hint gives the wrapping label a fixed preferred width, so long messages wrap
        // instead of widening the dialog.
        gridData.widthHint = getMinimumMessageWidth();
        m_message.setLayoutData(gridData);
        // Needs m_image and m_message to exist, so this must stay after both labels are created.
        setInfoMassage("Change password on DTR server \"" + m_server.getUrl() + "\":");
        
        // edit area
        Composite editArea = new Composite(dialog, SWT.NONE);
        // Two columns pair each caption label with its text field.
        editArea.setLayout(new GridLayout(2, false));
        editArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Label l = new Label(editArea, SWT.NONE);
        l.setText("User Name:");
        
        // SWT.NO_FOCUS together with setEditable(false) keeps the user name display-only.
        Text txName = new Text(editArea, SWT.BORDER | SWT.SINGLE | SWT.NO_FOCUS);
        txName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txName.setEditable(false);
        txName.setText(m_user);
        
        l = new Label(editArea, SWT.NONE);
        l.setText("Old Password:");
        
        m_txOldPwd = new Text(editArea, SWT.BORDER | SWT.SINGLE);
        m_txOldPwd.setEchoChar(ECHO_CAHR);
        m_txOldPwd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // space
        Label spacer = new Label(editArea, SWT.NONE);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        // Spanning both columns, the empty label adds a blank row between the old password and the
        // new ones.
        gridData.horizontalSpan = 2;
        spacer.setLayoutData(gridData);
        
        l = new Label(editArea, SWT.NONE);
        l.setText("New Password:");
        
        m_txNewPwd = new Text(editArea, SWT.BORDER | SWT.SINGLE);
        m_txNewPwd.setEchoChar(ECHO_CAHR);
        m_txNewPwd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        l = new Label(editArea, SWT.NONE);
        l.setText("Confirmation:");
        
        final Text txNewPwdConf = new Text(editArea, SWT.BORDER | SWT.SINGLE);
        txNewPwdConf.setEchoChar(ECHO_CAHR);
        txNewPwdConf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // On edits of the new password, OK is enabled only if the confirmation is non-empty and
        // equals the new password, both compared after trim; an empty confirmation keeps OK
        // disabled. Example: new "abc" and confirmation "abc " enable OK, since trailing blanks
        // are dropped.
        m_txNewPwd.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                String confirm = txNewPwdConf.getText().trim();
                if (confirm.length() > 0) {
                    boolean isSame = confirm.equals(m_txNewPwd.getText().trim());
                    EditUserDialog.super.getButton(Dialog.OK).setEnabled(isSame);
                } else {
                    EditUserDialog.super.getButton(Dialog.OK).setEnabled(false);
                }
            }
        });
        
        // On edits of the confirmation, OK is enabled when it equals the trimmed new password; the
        // OK button is looked up at edit time, after the button bar exists.
        txNewPwdConf.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                boolean isSame = txNewPwdConf.getText().trim().equals(m_txNewPwd.getText().trim());
                EditUserDialog.super.getButton(Dialog.OK).setEnabled(isSame);
            }
        });
        
        // initial focus
        m_txOldPwd.setFocus();
        
        return dialog;
    }
    
    /**
     * Returns the minimum message width in pixels.
     */
    private int getMinimumMessageWidth() {
        // 300 horizontal dialog units are converted with the dialog's font metrics, so the width
        // scales with the font.
        return convertHorizontalDLUsToPixels(300);
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
        // The superclass creates OK and Cancel; they exist only after this call, which the
        // getButton calls below rely on.
        super.createButtonsForButtonBar(parent);
        
        // OK is enabled once the new password has been confirmed
        super.getButton(Dialog.OK).setEnabled(false);
        // When focus leaves Cancel, the info message replaces any error shown by okPressed; since
        // a failure moves focus to Cancel, the error stays visible until the user moves on.
        super.getButton(Dialog.CANCEL).addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {}
            
            public void focusLost(FocusEvent e) {
                setInfoMassage("Change password on DTR server \"" + m_server.getUrl() + "\":");
            }
        });
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        // setPassword runs synchronously on the UI thread while a busy cursor is shown, so the
        // dialog blocks until the server call returns.
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                try {
                    // Old and new passwords are trimmed just as in the listeners, so the values
                    // sent match the values compared.
                    m_server.setPassword(m_user, m_txOldPwd.getText().trim(), m_txNewPwd.getText().trim());
                    // The dialog closes only after a successful change; on ConfigurationException
                    // it stays open for another attempt.
                    EditUserDialog.super.okPressed();
                } catch (ConfigurationException x) {
                    EditUserDialog.super.getButton(Dialog.CANCEL).setFocus();
                    setErrorMessage(x.getMessage());
                    LogUtil.logCaughtException(LOCATION, x);
                }
            }
        });
    }
    
    /**
     * Sets an error message to be displayed.
     */
    private void setErrorMessage(String message) {
        // Error icon with red text on the normal widget background, distinct from the info colors
        // used by setInfoMassage.
        m_image.setImage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR));
        m_message.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        m_message.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        m_message.setText(message);
    }
    
    /**
     * Sets an info massage to be displayed.
     */
    private void setInfoMassage(String message) {
        m_image.setImage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
        m_message.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        m_message.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        m_message.setText(message);
    }
    
}
