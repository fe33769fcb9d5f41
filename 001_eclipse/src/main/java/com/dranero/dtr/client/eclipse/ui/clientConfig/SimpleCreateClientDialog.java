/*
 * Collects a client name, a server URL, an optional user name and password, and a local root
 * directory. It then creates a logical system, a repository server, a client and the client's
 * mount point in the shared configuration. createDialogArea builds the fields with proposed
 * defaults, and each field gets a modify listener that re-validates that field. okPressed runs the
 * same check methods in order, then performs the four creation steps inside a busy indicator,
 * undoing earlier steps when a later one throws. Failures are reported through the message label
 * and the m_creatingClientFailed flag, which keeps the dialog open.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

class SimpleCreateClientDialog
  extends Dialog {
  
  // ui componts
  private Label m_image;
  /**
   * Shows either the instruction text or the latest error; setErrorMessage fills it and
   * clearMessageArea empties it.
   */
  private Label m_message;

  /**
   * Parent of the field editors, passed back whenever a StringFieldEditor's text or label control
   * is looked up.
   */
  private Composite m_editArea;
  private StringFieldEditor m_feClientName;
  private StringFieldEditor m_feServerUrl;
  /**
   * Stays null when the provider reports an IDE login; checkUserName then yields an empty user
   * name instead of reading a field.
   */
  private StringFieldEditor m_feUserName;                // optional in case if SAP IDE is not installed
  private StringFieldEditor m_fePwd;                     // optional in case if SAP IDE is not installed
  
  Text m_txLocalRoot;
  
  // creating client failed
  private boolean m_creatingClientFailed;
  
  //
  // construtors 
  //
  
  public SimpleCreateClientDialog(Shell parent) {
    super(parent);
    // Adds SWT.RESIZE to the default shell style so the user can resize the dialog.
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  //
  // overwritten methods
  //
  
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("New DTR Client");
  }
  
  protected Control createDialogArea(Composite parent) {
    Composite baseArea = (Composite) super.createDialogArea(parent);
    
    // 1. message area
    {
      Composite messageArea = new Composite(baseArea, SWT.NONE);
      GridLayout gridLayout = new GridLayout(2, false);
      gridLayout.marginHeight     = 0;
      gridLayout.marginWidth      = 0;
      messageArea.setLayout(gridLayout);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      messageArea.setLayoutData(gridData);
      
      
      m_image = new Label(messageArea, SWT.NONE);
      m_image.setImage(Dialog.getImage("dialog_messasge_info_image"));
      m_image.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
      
      m_message = new Label(messageArea, SWT.WRAP);
      m_message.setText("Specify following parameters:");
      gridData = new GridData(GridData.FILL_HORIZONTAL);
      // Because the label wraps, a fixed hint of 300 dialog units makes long error messages wrap
      // instead of widening the dialog.
      gridData.widthHint = convertHorizontalDLUsToPixels(300);
      m_message.setLayoutData(gridData);
    }
    
    // 2. edit area      - logical system's settings
    String clientName = null;
    {
      m_editArea = new Composite(baseArea, SWT.NONE);
      GridLayout gridLayout = new GridLayout(2, false);
      gridLayout.makeColumnsEqualWidth = false;
      gridLayout.marginWidth  = 0;
      m_editArea.setLayout(gridLayout);
      m_editArea.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_END));
      
      m_feClientName = new StringFieldEditor("", "Client Name:", m_editArea);
      // getNewClientName(0) yields the first unused default name. The same value is reused below
      // to build the default local root.
      clientName = getNewClientName(0);
      m_feClientName.setStringValue(clientName);
      m_feClientName.fillIntoGrid(m_editArea, 2);
      // Clears the message first so the check's own error text, if any, is what remains; OK is
      // enabled only while the name is non-empty and unused.
      m_feClientName.getTextControl(m_editArea).addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          clearMessageArea();
          setOkButtonEnabled(checkClientName() != null);
        }
      });
      
      m_feServerUrl = new StringFieldEditor("", "DTR Server URL:", m_editArea);
      m_feServerUrl.setStringValue("<please specify>");
      m_feServerUrl.fillIntoGrid(m_editArea, 2);
      m_feServerUrl.getTextControl(m_editArea).addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          clearMessageArea();
          setOkButtonEnabled(checkServerUrl() != null);
        }
      });
      
      // The user name and password fields are only built when no IDE login is available. Otherwise
      // both stay null, and okPressed passes an empty user and password to the server.
      if (!VfsManagerProvider.getInstance().isSapIDELoginAvailable()) {
        m_feUserName = new StringFieldEditor("", "User Name:", m_editArea);
        // Defaults the user name to the operating-system account name.
        m_feUserName.setStringValue(System.getProperty("user.name"));
        m_feUserName.fillIntoGrid(m_editArea, 2);
        m_feUserName.getTextControl(m_editArea).addModifyListener(new ModifyListener() {
          public void modifyText(ModifyEvent e) {
            clearMessageArea();
            setOkButtonEnabled(checkUserName() != null);
          }
        });
        
        m_fePwd = new StringFieldEditor("", "Password:", m_editArea);
        m_fePwd.getTextControl(m_editArea).setEchoChar('*');
        m_fePwd.fillIntoGrid(m_editArea, 2);
      }
    }
    
    // 3. local root settings
    {
      Composite localRootArea = new Composite(baseArea, SWT.NONE);
      GridLayout gridLayout = new GridLayout(3, false);
      gridLayout.marginHeight = 0;
      gridLayout.marginWidth = 0;
      localRootArea.setLayout(gridLayout);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      localRootArea.setLayoutData(gridData);
      
      Label label = new Label(localRootArea, SWT.NONE);
      label.setText("Local Root:");
      // Takes the widest label of the edit area so that "Local Root:" lines up with the field
      // editor labels above. For example, label widths of 70, 95, 80 and 60 pixels give 95, and
      // the width hint becomes 98.
      int labelWidth = LayoutHelper.getControlWidthHint(m_feClientName.getLabelControl(m_editArea));
      {
        int dummyWidth = LayoutHelper.getControlWidthHint(m_feServerUrl.getLabelControl(m_editArea));
        if (dummyWidth > labelWidth) {
          labelWidth = dummyWidth;
        }
      }
      if (m_feUserName != null) {
        int dummyWidth = LayoutHelper.getControlWidthHint(m_feUserName.getLabelControl(m_editArea));
        if (dummyWidth > labelWidth) {
          labelWidth = dummyWidth;
        }
      }
      if (m_fePwd != null) {
        int dummyWidth = LayoutHelper.getControlWidthHint(m_fePwd.getLabelControl(m_editArea));
        if (dummyWidth > labelWidth) {
          labelWidth = dummyWidth;
        }
      }
      gridData = new GridData();
      gridData.widthHint = labelWidth + 3;
      label.setLayoutData(gridData);
      
      m_txLocalRoot = new Text(localRootArea, SWT.BORDER);
      String pathProposal = null;
      {
        // get the user specific local root directory
        pathProposal = ClientConfigurationUtil.getUserWorkingDirectory();
        // An empty stored directory means none was remembered. The proposal then becomes the home
        // directory with a trailing separator, followed by "dtr", a backslash and the proposed
        // client name.
        if ("".equals(pathProposal)) {
          // user does not specify the local root -> use default
          pathProposal = PathUtilities.assureTrailingSeparator(System.getProperty("user.home"), 
                                                               new LocalFileService()) + 
                         "dtr" + "\\" + clientName;
        }
      }
      m_txLocalRoot.setText(pathProposal);
      m_txLocalRoot.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      m_txLocalRoot.addModifyListener(new ModifyListener() {
        public void modifyText (ModifyEvent e) {
          clearMessageArea();
          setOkButtonEnabled(checkLocalRoot() != null);
        }
      });
      
      Button bnBrowse = new Button(localRootArea, SWT.PUSH);
      bnBrowse.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
      gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
      // Sizes the browse button from the text field's height: the width equals that height and the
      // height is 2 pixels less, so it sits beside the field.
      gridData.widthHint = LayoutHelper.getControlHeigthHint(m_txLocalRoot);
      gridData.heightHint = gridData.widthHint - 2;
      bnBrowse.setLayoutData(gridData);
      bnBrowse.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected (SelectionEvent e) {
          DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.NONE);
          dialog.setText("Local Root");
          dialog.setMessage("Specify the absolute local root of the client:");
          // Starts the chooser at the current text. A cancelled chooser returns null, and the text
          // is then left unchanged.
          dialog.setFilterPath(m_txLocalRoot.getText());
          String path = dialog.open();
          if (path != null) {
            m_txLocalRoot.setText(path);
          }
        }
      });
    }
    
    return baseArea;
  }

  /**
   * Checks name, URL, user and local root in that order. The first failure disables OK, selects
   * and focuses that field, and returns with the check's error still shown.
   */
  protected void okPressed() {
    String clientName = checkClientName();
    if (clientName == null) {
      setOkButtonEnabled(false);
      m_feClientName.getTextControl(m_editArea).selectAll();
      m_feClientName.setFocus();
      return;
    }

    String serverUrl = checkServerUrl();
    if (serverUrl == null) {
      setOkButtonEnabled(false);
      m_feServerUrl.getTextControl(m_editArea).selectAll();
      m_feServerUrl.setFocus();
      return;
    }
    
    String userName = checkUserName();
    if (userName == null) {
      setOkButtonEnabled(false);
      // checkUserName only returns null when the user field exists, so this guard only protects
      // the focus calls.
      if (m_feUserName != null) {
        m_feUserName.getTextControl(m_editArea).selectAll();
        m_feUserName.setFocus();
      }
      return;
    }

    String localRoot = checkLocalRoot();
    if (localRoot == null) {
      setOkButtonEnabled(false);
      m_txLocalRoot.selectAll();
      m_txLocalRoot.setFocus();
      return;
    }
    
    // all the settings are ok, so create client
    
    final String pwd = (m_fePwd != null) ? m_fePwd.getStringValue() : "";
    // Spaces become underscores, e.g. "New DTR Client (1)" gives "New_DTR_Client_(1)";
    // getNewLogicalSystemName then adds _1, _2 and so on if that name is taken.
    final String logicalSystemName = clientName.replace(' ', '_');
    final IConfiguration dtrConfig = Configuration.getConfiguration();
    // Reset before every attempt because the field keeps its value across OK presses; only
    // handleExceptionDuringCreating sets it to true.
    m_creatingClientFailed = false;
    // BusyIndicator.showWhile runs the runnable synchronously on this thread, so the failure flag
    // is settled before it is tested below.
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      public void run() {
        // Step 1. create new logical system
        ILogicalSystem newLogicalSystem = null;
        try {
          // The first step has nothing to undo; a failure only reports the error.
          newLogicalSystem = dtrConfig.createLogicalSystem(getNewLogicalSystemName(logicalSystemName, 0));
        } catch (Exception x) {
          handleExceptionDuringCreating(x);
          return;
        }

        // Step 2. create new repository server
        IRepositoryServer newServer = null;
        try {
          // If the server cannot be added, the URL field is selected for correction and the
          // logical system from step 1 is removed.
          newServer = newLogicalSystem.addRepositoryServer(serverUrl, userName, pwd);
        } catch (Exception x) {
          handleExceptionDuringCreating(x);
          // remove other created entities
          m_feServerUrl.getTextControl(m_editArea).selectAll();
          m_feServerUrl.setFocus();
          dtrConfig.removeLogicalSystem(newLogicalSystem);
          return;
        }

        // Step 3. create new client
        IClient newClient = null;
        try {
          // If the client cannot be created, the logical system from step 1 is removed before
          // returning.
          newClient = dtrConfig.createClient(clientName, localRoot, newLogicalSystem);
        } catch (Exception x) {
          handleExceptionDuringCreating(x);
          // remoce other created entities
          dtrConfig.removeLogicalSystem(newLogicalSystem);
          return;
        }
        
        // Step 4. create mount point for new client
        try {
          newClient.createMountPoint(newServer, "ws/", "");
          
          // also change client fileter to <clientName>:<user name>:<hostname>
          String clientFilter = ("".equals(userName)) 
                                ? (System.getProperty("user.name") + ":" + ClientConfigurationUtil.getHostName()) 
                                : (userName + ":" + ClientConfigurationUtil.getHostName());
          // The filter has the form clientName:user:host. Without a user field the
          // operating-system user is used; for example, client "Dev", user "ann" and host "pc1"
          // give "Dev:ann:pc1".
          newClient.setClientFilter(clientName + ":" + clientFilter);
          
          // saveAll sits inside the same try, so a failed save also triggers the rollback below.
          dtrConfig.saveAll();
          
        } catch (Exception x) {
          // Any failure in step 4, including the save, deletes the new client by name and then its
          // logical system.
          handleExceptionDuringCreating(x);
          
          // remove other created entities
          dtrConfig.deleteClient(newClient.getName());
          dtrConfig.removeLogicalSystem(newLogicalSystem);
          return;
          
          
        }
        
        final IClient client = newClient;
        // Only reached after all four steps succeed. asyncExec queues the activation for the UI
        // event loop instead of running it inside this call.
        getShell().getDisplay().asyncExec(new Runnable() {
          public void run() {
            // set the newly created client as active client
            dtrConfig.setActiveClient(client);
          }
        }); 
        
      }
    });
    
    // On failure the dialog stays open with the error shown, and the local root is not remembered.
    if (m_creatingClientFailed) {
      return;
    }
    
    // remember the specified loacl root as proposal for the next creation
    ClientConfigurationUtil.setUserWorkingDirectory(localRoot);

    
    // super.okPressed closes the dialog with the OK return code.
    super.okPressed();
  }

  /**
   * Runs inside the busy-indicator runnable on the UI thread. It shows the exception message,
   * disables OK until a field is edited again, and marks the attempt as failed for okPressed.
   */
  private void handleExceptionDuringCreating (Exception x) {
    setErrorMessage(x.getMessage());
    setOkButtonEnabled(false);
    m_creatingClientFailed = true;
  }
  
  /**
   * Returns the trimmed name, or null after setting an error. The existence lookup uses the
   * trimmed value, so " Dev " clashes with an existing "Dev".
   */
  private String checkClientName () {
    String clientName = m_feClientName.getStringValue().trim();
    if ("".equals(clientName)) {
      setErrorMessage("The client name must not be empty.");
      return null;
    }
    if (doClientAlreadyExists(clientName)) {
      setErrorMessage("Another client with same name \"" + clientName + "\" already exists.");
      return null;
    }

    return clientName;
  }
   
  
  /**
   * Only rejects input that is empty after trimming; the URL's form is not checked here.
   */
  private String checkServerUrl () {
    String serverUrl = m_feServerUrl.getStringValue().trim();
    if ("".equals(serverUrl)) {
      setErrorMessage("The server URL must not be empty.");
      return null;
    }
    
    return serverUrl;
  }
  
  /**
   * Returns "" when no user field exists, which counts as valid; the client filter in okPressed
   * then uses the operating-system user name.
   */
  private String checkUserName () {
    String userName = (m_feUserName != null) ? m_feUserName.getStringValue().trim() : "";
    if ((m_feUserName != null) && "".equals(userName)) {
      setErrorMessage("The user name must not be empty.");
      return null;
    }
    
    return userName;
  }

  /**
   * Returns the trimmed path or null; only emptiness is checked, not whether the directory exists.
   */
  private String checkLocalRoot () {
    String localRoot = m_txLocalRoot.getText().trim();
    if ("".equals(localRoot)) {
      setErrorMessage("The absolute local root of client must not be empty.");
      return null;
    }
    
    return localRoot;
  }
  
  //
  // some helper methods
  //
  
  private void setErrorMessage (final String message) {
    // Switches the icon to the error image and shows the text in red. Packing the parent resizes
    // the message area to fit the new text.
    m_image.setImage(Dialog.getImage("dialog_message_error_image"));
    m_message.setText(message);
    m_message.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
    m_message.getParent().pack();
  }
  
  /**
   * Empties the message text and packs the area so it shrinks. setErrorMessage sets the red colour
   * again each time it is called.
   */
  private void clearMessageArea () {
    m_image.setText("");
    m_message.setText("");
    m_message.getParent().pack();
  }
  
  /**
   * Recurses until a free name is found: count 0 tries "New DTR Client", then "New DTR Client
   * (1)", "New DTR Client (2)" and so on. Each try is a lookup in the configuration.
   */
  private String getNewClientName (int count) {
    String result = "New DTR Client" + (count > 0 ? " (" + count + ")" : "");
    if (!doClientAlreadyExists(result)) {
      return result;
    }

    return getNewClientName(count + 1);
  }   

  /**
   * A name counts as taken when the configuration returns a client for it.
   */
  private boolean doClientAlreadyExists (final String clientName) {
    IClient client = Configuration.getConfiguration().getClient(clientName);
    return client != null;
  }
  
  /**
   * For proposal "Dev" it tries "Dev", "Dev_1", "Dev_2" and so on until no logical system of that
   * name exists.
   */
  private String getNewLogicalSystemName (String proposal, int count) {
    String result = proposal + (count > 0 ? "_" + count : "");
    if (!doLogicalSystemAlreadyExists(result)) {
      return result;
    }
    
    return getNewLogicalSystemName(proposal, count + 1);
  }

  private boolean doLogicalSystemAlreadyExists (final String logicalSystemName) {
    ILogicalSystem logicalSystem = Configuration.getConfiguration().getLogicalSystem(logicalSystemName);
    return logicalSystem != null;
  }
  
  /**
   * Standard Eclipse's setButtonEnabled () modifies the position of the button panel.
   * To avoid this we modify directly via the ok button.
   * 
   * @param enabled - enabled status to be set to ok button
   */
  private void setOkButtonEnabled (boolean enabled) {
    // getButton returns null until the button bar is created, which JFace does after
    // createDialogArea; the check makes calls made before then do nothing.
    Button okButton = getButton(IDialogConstants.OK_ID);
    if (okButton != null) {
      okButton.setEnabled(enabled);
    }
  }
}
