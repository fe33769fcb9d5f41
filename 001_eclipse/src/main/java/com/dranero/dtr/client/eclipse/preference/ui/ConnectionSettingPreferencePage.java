/*
 * Lets the user edit the read, connect and ping timeouts, the ping repetitions and the compression
 * flag of the repository server behind whichever DTR client the shared Configuration reports as
 * active. Values are shown in seconds but kept in milliseconds. Edits for a server are cached in
 * maps keyed by the server object when the user switches client and when OK is pressed. performOk
 * then writes every cached entry to its server, copies the ping settings into the plug-in
 * preference store and saves the configuration. The page receives active-client changes between
 * init and dispose, and a modify listener on each integer field keeps the page's valid flag and
 * the client selector in step with field validity.
 */
package com.dranero.dtr.client.eclipse.preference.ui;

import com.dranero.dtr.client.eclipse.ui.clientConfig.ClientConfigurationUtil;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.IConfigurationListener;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

/**
 * The <code>ConnectionSettingPreferencePage</code> allows to manage connection
 * settings of server(s) corresponding to the defined DTR clients. The user can
 * set the read timeout, connect timeout and ping timeout in seconds, the ping
 * repetitions and the compression.
 * <b>Note:</b> Changes on connection settings are only applied on workbench
 * restart.
 */
public class ConnectionSettingPreferencePage extends DtrPreferencePage implements IConfigurationListener {

  /**
   * Width hint, in pixels, for each integer text field.
   */
  private static final int FIELD_WIDTH = 50;
  /**
   * Parallel arrays indexed like m_integerFields and like the int[] in m_mapTOsAndRepeat: 0 read
   * timeout, 1 connect timeout, 2 ping timeout, 3 ping repetitions.
   */
  private static final String[] INTEGER_FIELD_LABELS = {"Read Timeout", "Connect Timeout", "Ping Timeout", "Ping Repetitions"};
  /**
   * Repetitions may be 0 while each timeout needs at least one second; since no minimum is below
   * 0, getIntegerFieldValue can use -1 to mean invalid.
   */
  private static final int[] INTEGER_FIELD_MIN_VALUES = {1, 1, 1, 0};

  /**
   * Disabled while any integer field is invalid, so the user cannot switch client while a field
   * holds a bad value.
   */
  private Control m_clientSelector;
  private Composite m_editArea;
  private Text m_txUrl;
  private Text[] m_integerFields;
  private Button m_cxCompress;
  /**
   * Server whose settings are shown; null when the active client yields no repository server, in
   * which case the edit area is hidden.
   */
  private IRepositoryServer m_server;
  /**
   * Pending edits not yet applied, as server -> {read ms, connect ms, ping timeout ms,
   * repetitions}; fillEditArea reads them before the server's own values, and performOk drains
   * them.
   */
  private Map m_mapTOsAndRepeat = new HashMap();
  /**
   * Compression flag for the same servers; cacheChangedSettings fills it together with the
   * previous map, so performOk and fillEditArea can unbox it without a null check.
   */
  private Map m_mapCompress = new HashMap();
  /**
   * Set by any field edit or checkbox toggle for the shown server and checked by
   * cacheChangedSettings; SWT also fires modify events on setText, so programmatic fills set it
   * too.
   */
  boolean m_currentSettingChanged;
  /**
   * Servers that have cached edits, used to restore m_currentSettingChanged when the user switches
   * back to one of them.
   */
  private Set m_setChangedServers = new HashSet();


  /**
   * @see org.eclipse.jface.preference.PreferencePage#createContents(Composite)
   */
  protected Control createContents(Composite parent) {
    // Returned even when no client exists, so the page always has a control.
    Composite out = new Composite(parent, SWT.NONE);
    IClient activeClient = Configuration.getConfiguration().getActiveClient();

    // Without an active client no widgets are built and m_editArea and m_server stay null;
    // onActiveClientChanged and performDefaults check for this.
    if (activeClient != null) {
      // setup client selection area
      GridLayout gridLayout = new GridLayout();
      gridLayout.marginWidth = 0;
      gridLayout.marginHeight = 0;
      out.setLayout(gridLayout);
      out.setLayoutData(new GridData(GridData.FILL_BOTH));

      Composite selectArea = new Composite(out, SWT.NONE);
      gridLayout = new GridLayout(2, false);
      gridLayout.marginWidth = 0;
      selectArea.setLayout(gridLayout);
      selectArea.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

      Label lbDescription = new Label(selectArea, SWT.NONE);
      lbDescription.setText("DTR Client:");
      m_clientSelector = ClientConfigurationUtil.createClientSelector(selectArea);
      m_clientSelector.setLayoutData(new GridData());

      Label s = new Label(out, SWT.SEPARATOR | SWT.HORIZONTAL);
      s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      // setup settings edit area
      m_integerFields = new Text[INTEGER_FIELD_LABELS.length];

      m_editArea = new Composite(out, SWT.NONE);
      m_editArea.setLayout(new GridLayout(2, false));
      m_editArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      // server
      Label label = new Label(m_editArea, SWT.NONE);
      label.setText("Repository Server:");
      m_txUrl = new Text(m_editArea, SWT.WRAP | SWT.READ_ONLY);
      m_txUrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      // read timeout
      label = new Label(m_editArea, SWT.NONE);
      label.setText(INTEGER_FIELD_LABELS[0] + " (in s):");
      m_integerFields[0] = new Text(m_editArea, SWT.RIGHT | SWT.BORDER);
      GridData textLayoutData = new GridData();
      textLayoutData.widthHint = FIELD_WIDTH;
      m_integerFields[0].setLayoutData(textLayoutData);

      // connect timeout
      label = new Label(m_editArea, SWT.NONE);
      label.setText(INTEGER_FIELD_LABELS[1] + " (in s):");
      m_integerFields[1] = new Text(m_editArea, SWT.RIGHT | SWT.BORDER);
      textLayoutData = new GridData();
      textLayoutData.widthHint = FIELD_WIDTH;
      m_integerFields[1].setLayoutData(textLayoutData);

      // ping timeout
      label = new Label(m_editArea, SWT.NONE);
      label.setText(INTEGER_FIELD_LABELS[2] + " (in s):");
      m_integerFields[2] = new Text(m_editArea, SWT.RIGHT | SWT.BORDER);
      textLayoutData = new GridData();
      textLayoutData.widthHint = FIELD_WIDTH;
      m_integerFields[2].setLayoutData(textLayoutData);

      // ping repetitions
      label = new Label(m_editArea, SWT.NONE);
      label.setText(INTEGER_FIELD_LABELS[3] + ":");
      m_integerFields[3] = new Text(m_editArea, SWT.RIGHT | SWT.BORDER);
      textLayoutData = new GridData();
      textLayoutData.widthHint = FIELD_WIDTH;
      m_integerFields[3].setLayoutData(textLayoutData);

      // compression
      m_cxCompress = new Button(m_editArea, SWT.CHECK);
      textLayoutData = new GridData();
      textLayoutData.horizontalSpan = 2;
      m_cxCompress.setLayoutData(textLayoutData);
      m_cxCompress.setText("Enable Compression");

      // fillEditArea runs before the listeners below are added, so its setText calls do not mark
      // the freshly loaded values as changed.
      m_server = getCorrespondingRepositoryServer(activeClient);
      if (m_server != null) {
        fillEditArea(m_server);
      }
      else {
        // Hidden rather than disposed so that onActiveClientChanged can show it again for a client
        // that has a server.
        m_editArea.setVisible(false);
        setErrorMessage("Could not determine repository server of DTR client \""
          + activeClient.getName() + "\".");
      }
      // set field modification listeners
      for (int i = 0; i < m_integerFields.length; i++) {
        // Each field gets its own listener that captures its minimum and label.
        final int minimum = INTEGER_FIELD_MIN_VALUES[i];
        final String label2 = INTEGER_FIELD_LABELS[i];
        final Text text = m_integerFields[i];
        addIntegerFieldModifyListener(text, minimum, label2);
      }
      // set compression modification listener
      m_cxCompress.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          // Any toggle counts as a change, even one that restores the previous state.
          m_currentSettingChanged = true;
        }
      });

      // setup note area
      Composite noteArea = new Composite(out, SWT.NONE);
      noteArea.setLayout(new GridLayout(2, false));
      noteArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      Label lbNote = new Label(noteArea, SWT.NONE);
      lbNote.setFont(JFaceResources.getBannerFont());
      lbNote.setText("Note:");
      lbNote.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
      Label lbText = new Label(noteArea, SWT.WRAP);
      lbText.setText("Changes on the settings are only applied on workbench restart.");
      lbText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
    }
    else {
      setMessage("No DTR client configured.");
    }
    return out;
  }


  /**
   * @see org.eclipse.jface.preference.PreferencePage#performOk()
   */
  public boolean performOk() {
    // Edits of the server currently shown are cached only on a client switch, so they must be
    // captured here before the loop.
    cacheChangedSettings();

    // apply all changed settings to the corresponding repositories
    for (Iterator iter = m_mapTOsAndRepeat.keySet().iterator(); iter.hasNext();) {
      IRepositoryServer server = (IRepositoryServer) iter.next();
      int[] tosAndRepeat = (int[]) m_mapTOsAndRepeat.get(server);
      Boolean compressed = (Boolean) m_mapCompress.get(server);

      // Timeouts arrive in milliseconds as cached; a read timeout entered as 30 is applied as
      // 30000.
      server.setReadTimeout(tosAndRepeat[0]);
      server.setConnectTimeout(tosAndRepeat[1]);
      server.setTransientPingTimeout(tosAndRepeat[2]);
      server.setTransientPingRepetitions(tosAndRepeat[3]);
      server.setCompression(compressed.booleanValue());

      // store ping settings also in the DTR Plugin Preference Store to be future default values
      String serverUrl = server.getUrl();
      // Stored in milliseconds under URL-based keys; fillEditArea prefers these keys over the
      // server's own ping values the next time this server is shown.
      getDtrPreferenceStore().setValue(super.fManager.getPreferenceKeyOfPingTimeout(serverUrl), tosAndRepeat[2]);
      getDtrPreferenceStore().setValue(super.fManager.getPreferenceKeyOfPingRepetitions(serverUrl), tosAndRepeat[3]);
    }

    // save all configurations containig (partly) the changed settings
    try {
      // If saving throws, the caches are left intact so a later OK applies the same edits again,
      // although the servers already hold the new values in memory.
      Configuration.getConfiguration().saveAll();
    }
    catch (IOException x) {
      setErrorMessage("Persist connection settings failed: " + x.getMessage());
      return false;
    }

    // remove all cached changes
    m_mapTOsAndRepeat.clear();
    m_mapCompress.clear();
    m_setChangedServers.clear();

    return true;
  }


  /**
   * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
   */
  protected void performDefaults() {
    if (m_server != null) {
      // Server defaults are in milliseconds and are shown in seconds, e.g. 60000 as 60; each
      // setText fires the modify listener, which validates the field and sets
      // m_currentSettingChanged, so a following OK caches and applies the defaults.
      m_integerFields[0].setText("" + getSeconds(m_server.getDefaultReadTimeout()));
      m_integerFields[1].setText("" + getSeconds(m_server.getDefaultConnectTimeout()));
      m_integerFields[2].setText("" + getSeconds(m_server.getDefaultTransientPingTimeout()));
      m_integerFields[3].setText("" + m_server.getDefaultTransientPingRepetitions());
      m_cxCompress.setSelection(m_server.getDefaultCompressionSetting());
    }
  }


  /**
   * @see org.eclipse.ui.IWorkbenchPreferencePage#init(IWorkbench)
   */
  public void init(IWorkbench workbench) {
    // register this as a listener for client changes
    Configuration.getConfiguration().addConfigurationListener(this);
  }


  /**
   * @see org.eclipse.jface.dialogs.IDialogPage#dispose()
   */
  public void dispose() {
    // Stops client-change callbacks from reaching this page once its widgets are disposed.
    Configuration.getConfiguration().removeConfigurationListener(this);
    // remove all cached changes
    m_mapTOsAndRepeat.clear();
    m_mapCompress.clear();
    m_setChangedServers.clear();

    super.dispose();
  }


  /**
   * @see com.dranero.dtr.client.lib.vfs.config.IConfigurationListener#onActiveClientChanged(IClient, IClient)
   */
  public void onActiveClientChanged(IClient newClient, IClient oldClient) {
    // Without edit widgets there is nothing to refill; createContents reads the active client itself.
    if (m_editArea == null) {
      return;
    }
    // The old server's edits must be cached before m_server is replaced, otherwise they would be
    // lost on the switch.
    cacheChangedSettings();
    m_server = getCorrespondingRepositoryServer(newClient);
    if (m_server != null) {
      // An error message is taken to mean the edit area was hidden for a client without a server,
      // so the area is shown again.
      if (getErrorMessage() != null) {
        m_editArea.setVisible(true);
        setErrorMessage(null);
      }
      fillEditArea(m_server);
      // fillEditArea's setText calls have just set the flag through the modify listeners; reset it
      // to whether this server already has cached edits.
      m_currentSettingChanged = m_setChangedServers.contains(m_server);
    }
    else {
      // Nothing is shown, so the next switch has nothing to cache.
      m_currentSettingChanged = false;
      m_editArea.setVisible(false);
      setErrorMessage("Could not determine repository server of DTR client \""
        + newClient.getName() + "\".");
    }
  }


  /**
   * @see com.dranero.dtr.client.lib.vfs.config.IConfigurationListener#onConfigurationChanged(IConfiguration)
   */
  public void onConfigurationChanged(IConfiguration configuration) {
  }


  private void addIntegerFieldModifyListener(final Text text, final int minimum, final String label) {
    text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // -1 means invalid; getIntegerFieldValue has already put the reason into the error
        // message.
        int newValue = getIntegerFieldValue(text, minimum, label);
        // First bad entry on a valid page: the page turns invalid and the container refreshes its
        // buttons, such as OK.
        if (isValid() && newValue == -1) {
          setValid(false);
          getContainer().updateButtons();
        }
        // The page becomes valid again only when all four fields pass; otherwise the first failing
        // field gets focus with its text selected, shows its own message, and the return skips the
        // lines below.
        if (!isValid() && newValue != -1) {
          for (int i = 0; i < m_integerFields.length; i++) {
            if (getIntegerFieldValue(m_integerFields[i], INTEGER_FIELD_MIN_VALUES[i], INTEGER_FIELD_LABELS[i]) == -1) {
              m_integerFields[i].setFocus();
              m_integerFields[i].selectAll();
              return;
            }
          }
          setValid(true);
          setErrorMessage(null);
          getContainer().updateButtons();
        }
        // The client selector is usable only while the page is valid.
        m_clientSelector.setEnabled(isValid());
        m_currentSettingChanged = true;
      }
    });
  }


  /**
   * Non-integer text, including an empty field, and values below the minimum give -1 plus an error
   * message; "0" passes for Ping Repetitions (minimum 0) but fails for Read Timeout (minimum 1).
   */
  private int getIntegerFieldValue(Text field, int minimum, String label) {
    try {
      int value = Integer.parseInt(field.getText());
      if (value < minimum) {
        setErrorMessage("The minimal value for \"" + label + "\" is " + minimum + ".");
        return -1;
      }
      else {
        return value;
      }
    }
    catch (NumberFormatException x) {
      setErrorMessage("Enter a integer value for \"" + label + "\".");
      return -1;
    }
  }


  /**
   * Uses only the first element of the logical system's repository servers; returns null for a
   * null client, a null or empty iterator, or a first element that is not an IRepositoryServer.
   */
  private IRepositoryServer getCorrespondingRepositoryServer(IClient client) {
    if (client != null) {
      Iterator iter = client.getLogicalSystem().repositoryServers();
      if (iter != null && iter.hasNext()) {
        Object obj = iter.next();
        if (obj instanceof IRepositoryServer) {
          return (IRepositoryServer) obj;
        }
      }
    }
    return null;
  }


  private int getMilliseconds(int seconds) {
    // Converts a field value in seconds to milliseconds, e.g. 30 to 30000.
    return seconds * 1000;
  }


  private int getSeconds(int milliseconds) {
    // Integer division truncates, e.g. 2500 gives 2, so a value that is edited and saved is
    // written back in whole seconds.
    return milliseconds / 1000;
  }


  private void fillEditArea(IRepositoryServer server) {
    String serverUrl = server.getUrl();

    int readTO, connectTO, pingTO, pingRepeat;
    boolean compressed;

    // get the non-saved changed parameters or the saved ones (from Configuration or from DTR Preference Store)
    if (m_mapTOsAndRepeat.containsKey(server)) {
      int[] tosAndRepeat = (int[]) m_mapTOsAndRepeat.get(server);
      readTO = tosAndRepeat[0];
      connectTO = tosAndRepeat[1];
      pingTO = tosAndRepeat[2];
      pingRepeat = tosAndRepeat[3];
      // Cached values are already in milliseconds, like the stored ones, so both paths share the
      // display code below.
      compressed = ((Boolean) m_mapCompress.get(server)).booleanValue();
    }
    else {
      String keyPingTO = super.fManager.getPreferenceKeyOfPingTimeout(serverUrl);
      String keyPingRepeat = super.fManager.getPreferenceKeyOfPingRepetitions(serverUrl);
      IPreferenceStore dtrPreferenceStore = getDtrPreferenceStore();

      readTO = server.getReadTimeout();
      connectTO = server.getConnectTimeout();
      // The preference store holds what performOk wrote for this URL; the server's own value is
      // used only when no such key exists.
      pingTO = dtrPreferenceStore.contains(keyPingTO) ? dtrPreferenceStore.getInt(keyPingTO)
        : server.getTransientPingTimeout();
      pingRepeat = dtrPreferenceStore.contains(keyPingRepeat) ? dtrPreferenceStore.getInt(keyPingRepeat)
        : server.getTransientPingRepetitions();
      compressed = server.getCompressionSetting();
    }

    m_txUrl.setText(serverUrl);
    // Timeouts are shown in seconds and repetitions unchanged.
    m_integerFields[0].setText("" + getSeconds(readTO));
    m_integerFields[1].setText("" + getSeconds(connectTO));
    m_integerFields[2].setText("" + getSeconds(pingTO));
    m_integerFields[3].setText("" + pingRepeat);
    m_cxCompress.setSelection(compressed);

    m_integerFields[0].setFocus();
  }


  private void cacheChangedSettings() {
    // Caches only when m_server exists and something was touched; an untouched server keeps no
    // entry, so performOk leaves it alone.
    if (m_server != null && m_currentSettingChanged) {
      int readTO = getMilliseconds(getIntegerFieldValue(m_integerFields[0], INTEGER_FIELD_MIN_VALUES[0], INTEGER_FIELD_LABELS[0]));
      int connectTO = getMilliseconds(getIntegerFieldValue(m_integerFields[1], INTEGER_FIELD_MIN_VALUES[1], INTEGER_FIELD_LABELS[1]));
      int pingTO = getMilliseconds(getIntegerFieldValue(m_integerFields[2], INTEGER_FIELD_MIN_VALUES[2], INTEGER_FIELD_LABELS[2]));
      int pingRepeat = getIntegerFieldValue(m_integerFields[3], INTEGER_FIELD_MIN_VALUES[3], INTEGER_FIELD_LABELS[3]);

      // Timeouts are stored in milliseconds, e.g. a ping timeout field of 5 becomes 5000, and
      // repetitions are stored as entered.
      m_mapTOsAndRepeat.put(m_server, new int[]{readTO, connectTO, pingTO, pingRepeat});
      m_mapCompress.put(m_server, new Boolean(m_cxCompress.getSelection()));
      // Lets onActiveClientChanged restore the changed flag when this server is shown again.
      m_setChangedServers.add(m_server);
    }
  }
}
