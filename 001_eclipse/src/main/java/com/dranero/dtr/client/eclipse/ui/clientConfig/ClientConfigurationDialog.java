/*
 * Lays out a sash with a tree of configuration working copies and three buttons on the left, and a
 * details area on the right that is rebuilt on every selection. The details fields change their
 * working copy on each edit and refresh its tree label. Nothing reaches the configuration until
 * okPressed applies the copies and saves. The provider is a shared singleton, so close resets it.
 * createDialogArea must run before showDetails, because it creates the details area and the Delete
 * button that showDetails uses.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.ResizableTitleDialog;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Editor for the whole client configuration: clients, logical systems and servers are edited as
 * working copies of ConfigurationWorkingCopyProvider. OK applies and saves the changes, Cancel
 * drops them.
 */
class ClientConfigurationDialog extends ResizableTitleDialog {

    /**
     * Used only when saving fails with an IOException in okPressed.
     */
    private static final Location LOCATION = Location.getLocation(ClientConfigurationDialog.class);

    /**
     * Title of the dialog and of every error box it opens.
     */
    private static final String DIALOG_TITLE = "DTR Client Configuration"; // TODO NLS

    /**
     * Shared singleton that holds the working copies. It is also the tree's input, so new and
     * deleted copies show up after a refresh.
     */
    private ConfigurationWorkingCopyProvider m_provider = ConfigurationWorkingCopyProvider.getInstance();

    /**
     * Single-selection tree whose selection decides what the details area shows.
     */
    private TreeViewer m_configurationViewer;

    /**
     * Right half of the sash: a two-column grid of a label followed by its field, emptied and
     * refilled by showDetails.
     */
    private Composite m_detailsArea;

    /**
     * Kept as a field because showDetails enables it exactly when a working copy is selected.
     */
    private Button m_bnDelete;

    public ClientConfigurationDialog(Shell parentShell) {
        super(parentShell, DIALOG_TITLE, ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.CONFIG_IMAGE_SETTINGS));
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // The left pane and the details area become the sash's two children, in that order.
        SashForm sash = new SashForm(area, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite left = new Composite(sash, SWT.NONE);
        // Three columns, so the three buttons share one row under the tree, which spans all of
        // them.
        left.setLayout(new GridLayout(3, false));
        m_configurationViewer = new TreeViewer(left, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 3;
        gridData.widthHint = 250;
        gridData.heightHint = 350;
        m_configurationViewer.getTree().setLayoutData(gridData);
        m_configurationViewer.setContentProvider(new ClientConfigurationContentProvider());
        m_configurationViewer.setLabelProvider(new ClientConfigurationLabelProvider());
        m_configurationViewer.setInput(m_provider);
        // Expands every level so all clients, logical systems and servers are visible at once.
        m_configurationViewer.expandAll();
        m_configurationViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                showDetails(getSelectedCopy());
            }
        });

        Button bnNewClient = new Button(left, SWT.PUSH);
        bnNewClient.setText("New Client"); // TODO NLS
        bnNewClient.setImage(ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.IMAGE_FILE_NAME_ADD));
        bnNewClient.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The new copy is added to the provider first, then showNewCopy selects it, and
                // the selection listener shows its details.
                showNewCopy(m_provider.createNewClient());
            }
        });
        Button bnNewSystem = new Button(left, SWT.PUSH);
        bnNewSystem.setText("New Logical System"); // TODO NLS
        bnNewSystem.setImage(ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.CONFIG_IMAGE_NEW_LOGICAL_SYSTEM));
        bnNewSystem.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                showNewCopy(m_provider.createNewLogicalSystem());
            }
        });
        m_bnDelete = new Button(left, SWT.PUSH);
        m_bnDelete.setText("Delete"); // TODO NLS
        m_bnDelete.setImage(ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.IMAGE_FILE_NAME_DELETE));
        // Stays disabled until a working copy is selected.
        m_bnDelete.setEnabled(false);
        m_bnDelete.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                deleteSelectedCopy();
            }
        });

        m_detailsArea = new Composite(sash, SWT.NONE);
        m_detailsArea.setLayout(new GridLayout(2, false));
        // SashForm needs one weight per child, so this comes after both panes exist; 2:3 gives the
        // details area the wider part.
        sash.setWeights(new int[] { 2, 3 });
        return area;
    }

    /**
     * The selected working copy, or null when nothing or a group node is selected.
     */
    private IConfigurationWorkingCopy getSelectedCopy() {
        // The tree allows a single selection, so the first element is the whole selection.
        Object selected = ((IStructuredSelection) m_configurationViewer.getSelection()).getFirstElement();
        return selected instanceof IConfigurationWorkingCopy ? (IConfigurationWorkingCopy) selected : null;
    }

    private void showNewCopy(IConfigurationWorkingCopy copy) {
        // The tree is refreshed and expanded first so the new copy has a visible tree item.
        // Setting the selection then fires selectionChanged, which fills the details area.
        m_configurationViewer.refresh();
        m_configurationViewer.expandAll();
        m_configurationViewer.setSelection(new StructuredSelection(copy), true);
    }

    /**
     * A copy still used by another element is not deleted; the reason is shown instead.
     */
    private void deleteSelectedCopy() {
        IConfigurationWorkingCopy copy = getSelectedCopy();
        if (copy == null) {
            return;
        }
        try {
            // If deletion throws, the refresh and clearing below are skipped and tree and details
            // stay as they were. On success showDetails(null) empties the details area and
            // disables Delete.
            m_provider.deleteWorkingCopy(copy);
            m_configurationViewer.refresh();
            showDetails(null);
        } catch (ConfigurationEditorException x) {
            MessageDialog.openError(getShell(), DIALOG_TITLE, x.getMessage());
        }
    }

    /**
     * Rebuilds the details area for the copy: editable fields for clients and logical systems, the
     * connection data for servers, nothing for null.
     */
    private void showDetails(IConfigurationWorkingCopy copy) {
        // Old controls are disposed first; otherwise new rows would be appended to the old ones in
        // the two-column grid.
        Control[] oldDetails = m_detailsArea.getChildren();
        for (int i = 0; i < oldDetails.length; i++) {
            oldDetails[i].dispose();
        }
        m_bnDelete.setEnabled(copy != null);
        // The types are tried in this order. A copy of none of these types gets an empty area,
        // though Delete is still enabled.
        if (copy instanceof AbstractWorkingCopyClient) {
            createClientDetails((AbstractWorkingCopyClient) copy);
        } else if (copy instanceof AbstractWorkingCopyLogicalSystem) {
            createLogicalSystemDetails((AbstractWorkingCopyLogicalSystem) copy);
        } else if (copy instanceof AbstractWorkingCopyConnectionTemplate) {
            // Servers get labels only, with the copy's id shown as the server name.
            createLabel("Server:"); // TODO NLS
            createLabel(copy.getId());
            createLabel("User:"); // TODO NLS
            createLabel(((AbstractWorkingCopyConnectionTemplate) copy).getUser());
        }
        // Lays out the new controls, which would otherwise stay unpositioned.
        m_detailsArea.layout(true);
    }

    private void createClientDetails(final AbstractWorkingCopyClient clientCopy) {
        createLabel("Name:"); // TODO NLS
        // Every keystroke changes the working copy at once; update with null properties then
        // redraws the copy's tree label.
        createText(clientCopy.getId(), new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                clientCopy.modifyClientName(((Text) e.widget).getText());
                m_configurationViewer.update(clientCopy, null);
            }
        });
        createLabel("Local Root:"); // TODO NLS
        createText(clientCopy.getLocalRoot(), new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                clientCopy.modifyLocalRoot(((Text) e.widget).getText());
                m_configurationViewer.update(clientCopy, null);
            }
        });
        createLabel("Logical System:"); // TODO NLS
        // The combo items are added in array order, so a combo index is also an index into
        // systemCopies, which the selection listener relies on.
        final AbstractWorkingCopyLogicalSystem[] systemCopies = m_provider.getLogicalSystemWorkingCopies();
        final Combo systemCombo = new Combo(m_detailsArea, SWT.READ_ONLY);
        systemCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        for (int i = 0; i < systemCopies.length; i++) {
            systemCombo.add(systemCopies[i].getId());
            // Selects the entry equal to the client's current logical system. If none matches, the
            // combo starts with no selection.
            if (systemCopies[i].equals(clientCopy.getLogicalSystem())) {
                systemCombo.select(i);
            }
        }
        systemCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Maps the chosen combo index back to its working copy through the shared order of
                // combo and array.
                clientCopy.modifyLogicalSystem(systemCopies[systemCombo.getSelectionIndex()]);
                m_configurationViewer.update(clientCopy, null);
            }
        });
        createLabel("Client Filter:"); // TODO NLS
        createText(clientCopy.getClientFilter(), new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                clientCopy.modifyClientFilter(((Text) e.widget).getText());
                m_configurationViewer.update(clientCopy, null);
            }
        });
        // The mount points of a saved client are shown; they are not edited here.
        if (clientCopy.getOriginal() instanceof IClient) {
            // The mount-point tree gets the saved IClient as input, not the working copy, so it
            // shows the saved state.
            createLabel("Mount Points:"); // TODO NLS
            TreeViewer mountPointViewer = new TreeViewer(m_detailsArea, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
            mountPointViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
            mountPointViewer.setContentProvider(new MountPointTreeContentProvider());
            mountPointViewer.setLabelProvider(new MountPointTreeLabelProvider());
            mountPointViewer.setInput(clientCopy.getOriginal());
        }
    }

    private void createLogicalSystemDetails(final AbstractWorkingCopyLogicalSystem systemCopy) {
        createLabel("Name:"); // TODO NLS
        createText(systemCopy.getId(), new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                systemCopy.modifyLogicalSystemName(((Text) e.widget).getText());
                m_configurationViewer.update(systemCopy, null);
            }
        });
        // The logical system uses the checked servers.
        createLabel("Servers:"); // TODO NLS
        // Lists every server working copy; the checked ones are the servers the logical system
        // currently uses.
        final CheckboxTableViewer serverViewer = CheckboxTableViewer.newCheckList(m_detailsArea, SWT.BORDER);
        serverViewer.getTable().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        serverViewer.setContentProvider(new ArrayContentProvider());
        serverViewer.setLabelProvider(new ClientConfigurationLabelProvider());
        serverViewer.setInput(m_provider.getConnectionTemplateWorkingCopies());
        serverViewer.setCheckedElements(systemCopy.getConnectionTemplates());
        serverViewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                // The whole checked set replaces the system's servers on each change. It is copied
                // into an ArrayList because Arrays.asList gives a fixed-size list.
                List templates = new ArrayList(Arrays.asList(serverViewer.getCheckedElements()));
                systemCopy.modifyConnectionTemplates(templates);
                m_configurationViewer.update(systemCopy, null);
            }
        });
        // The filters of a saved logical system's servers are shown; they are not edited here.
        if (systemCopy.getOriginal() instanceof ILogicalSystem) {
            createLabel("Filters:"); // TODO NLS
            TreeViewer filterViewer = new TreeViewer(m_detailsArea, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
            filterViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
            filterViewer.setContentProvider(new FilterTreeContentProvider());
            filterViewer.setLabelProvider(new FilterTreeLabelProvider());
            // Input is the saved ILogicalSystem, so the filters shown are the saved ones.
            filterViewer.setInput(systemCopy.getOriginal());
        }
    }

    private void createLabel(String text) {
        Label label = new Label(m_detailsArea, SWT.NONE);
        // SWT's Label.setText rejects null, so a missing value is shown as empty text.
        label.setText(text != null ? text : "");
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
    }

    private void createText(String value, ModifyListener listener) {
        Text text = new Text(m_detailsArea, SWT.BORDER | SWT.SINGLE);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The listener is added only after the initial text is set, because setText fires a modify
        // event that would otherwise write the unchanged value back into the copy.
        text.setText(value != null ? value : "");
        text.addModifyListener(listener);
    }

    /**
     * Applies all changed working copies and deletions, then saves the configuration. On failure
     * the dialog stays open with the changes kept.
     */
    protected void okPressed() {
        try {
            // Working copies and deletions are applied to the configuration first, then saveAll
            // writes it out.
            m_provider.saveConfiguration(true);
            Configuration.getConfiguration().saveAll();
        } catch (ConfigurationEditorException x) {
            MessageDialog.openError(getShell(), DIALOG_TITLE, x.getMessage());
            // Returning before super.okPressed keeps the dialog open, with all working copies left
            // as they are.
            return;
        } catch (IOException x) {
            // An IOException is also written to the trace with its stack trace; a
            // ConfigurationEditorException is only shown.
            LogUtil.logException(LOCATION, x);
            MessageDialog.openError(getShell(), DIALOG_TITLE, "Saving the configuration failed: " + x.getMessage()); // TODO NLS
            return;
        }
        // Dialog.okPressed sets the OK return code and calls close, which resets the provider.
        super.okPressed();
    }

    /**
     * However the dialog closes, the working copies are dropped, so the next dialog starts from
     * the saved configuration.
     */
    public boolean close() {
        // Runs for OK, Cancel and closing the window alike, before the shell goes away.
        m_provider.reset();
        return super.close();
    }
}
