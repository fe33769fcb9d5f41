/*
 * Wizard page where the user picks a repository folder as the destination for sharing an open
 * Eclipse project. The constructor validates the project, and createControl builds the widgets
 * through createSelectionArea after checkPrecondition has confirmed an active client and a login.
 * The chosen destination is the data object of the read-only destination text. setProjectLocation
 * or enableRepositoryTree writes it, and canFlipToNextPage, isPageComplete, getNewProjectLocation
 * and getDestinationWorkspace read it. createContextMenus must run before the create-folder button
 * is built, and updateSeletionArea only after every check box exists, because each uses what the
 * earlier step made.
 */
package com.dranero.dtr.client.eclipse.ui.share;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.OfflineModeTreeInput;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.OneElementAutoExpander;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryTreeViewer;
import com.dranero.dtr.client.eclipse.ui.util.RefreshLogic;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page to select a folder in the repository to share the project with.
 * 
 */
public class SelectProjectLocationPage extends WizardPage {

  /**
   * Texts are loaded once, when the class loads, from the Messages bundle; NAME is also the page
   * name handed to WizardPage.
   */
  protected static final String NAME = Messages.getString("SelectProjectLocationPage.name");
  private static final String TITLE = Messages.getString("SelectProjectLocationPage.title");
  private static final String MESSAGE_DEFAULT = Messages.getString("SelectProjectLocationPage.message");
  private static final String MESSAGE_DESTINATION = Messages.getString("SelectProjectLocationPage.infoMessage.errorDestination");
  private static final String MESSAGE_NOT_MOUNTED = Messages.getString("SelectProjectLocationPage.infoMessage.errorNotMounted");
  /**
   * The three non-empty texts are warnings from setProjectLocation's content check and leave the
   * folder selectable; MESSAGE_DESTINATION and MESSAGE_NOT_MOUNTED are errors that clear the
   * destination.
   */
  private static final String MESSAGE_LOCAL_NOT_EMPTY = Messages.getString("SelectProjectLocationPage.message.warning.local_not_empty");
  private static final String MESSAGE_SERVER_NOT_EMPTY = Messages.getString("SelectProjectLocationPage.message.warning.server_folder_has_local_childrens");
  private static final String MESSAGE_FOLDER_NOT_EMPTY = Messages.getString("SelectProjectLocationPage.message.error.server_folder_not_empty");

  /**
   * Logging location passed to LogUtil.logCaughtException by every catch block of this page.
   */
  static final Location LOCATION = Location.getLocation(SelectProjectLocationPage.class);

  /**
   * Project being shared, guaranteed non-null, existing and open by the constructor; its location
   * is compared against mount points, other projects and the chosen folder.
   */
  private IProject m_project;
  private String m_viewId;

  /**
   * Its "enabled" state is only a flag plus a background colour, so the tree keeps firing
   * selection events and the selection listener must consult isEnabled itself.
   */
  DisabledRepositoryTreeViewer m_repositoryTreeViewer;
  /**
   * Created only when the viewer's input provider offers more than one object, otherwise it stays
   * null.
   */
  Combo m_cbClients;
  /**
   * Hidden while the tree is enabled automatically; shown, unchecked, when the project already
   * lies in a mounted folder, so the user can unlock the tree.
   */
  Button m_cxEnableRepository;
  private Button m_cxAddIntoActivity;
  /**
   * Push button copy of m_actCreateFolder; a plain button keeps its own enabled state, so it is
   * refreshed explicitly on tree selection and on the enable check box.
   */
  Button m_bnCreateFolder;
  /**
   * Read-only: the text shows the destination's local path, and getData holds the folder item that
   * is the page's real result, or null when none is valid.
   */
  Text m_txDestination;
  /**
   * True after creation and after each client switch, so the first non-folder selection shows the
   * default message rather than an error; cleared by the first folder selection.
   */
  boolean m_firstTimeSeletionChanged = true;

  /**
   * Shared by the context menu and m_bnCreateFolder; its enablement is computed on every isEnabled
   * call instead of being stored.
   */
  IAction m_actCreateFolder;

  /**
   * Repository tree viewer that simulates a disabled state.
   * 
   */
  class DisabledRepositoryTreeViewer extends RepositoryTreeViewer {

    /**
     * Single selection means getFirstElement always describes the whole selection in the listeners
     * of this page.
     */
    public DisabledRepositoryTreeViewer(String viewId,
        IConfigurationElement cfg) {
      super(viewId, cfg, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    }

    /**
     * Reports the simulated flag, not the enabled state of the underlying SWT tree, which stays
     * enabled.
     */
    public boolean isEnabled() {
      return fEnabled;
    }

    /**
     * Workaround to avoid disabled control and set tree background color.
     */
    public void setEnabled(boolean enabled) {
      // Only the flag and background change: list background when enabled, widget background when
      // "disabled"; the tree still reacts to clicks.
      fEnabled = enabled;
      if (fEnabled) {
        this.getTreeViewer().getTree().setBackground(this.getTreeViewer().getControl().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
      } else {
        this.getTreeViewer().getTree().setBackground(this.getTreeViewer().getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
      }
    }

    /**
     * Starts true; updateSeletionArea sets it from enableRepositoryTree before the user can
     * interact.
     */
    private boolean fEnabled = true;

  }

  //
  // Constructors
  //

  /**
   * Constructs page to select the destination for sharing the project.
   * @param project project to share
   * @param viewId view to expose in the tree
   */
  public SelectProjectLocationPage(IProject project, String viewId) {
    super(NAME, TITLE, DAVConnectionExpert.TITLE_IMAGE_CONNECTION_WIZARD.getImageDescriptor());
    // A null, missing or closed project sets the error as page message and also throws, so
    // construction is aborted.
    if (project == null) {
      final String errorMsg = "Null pointer was specified instead of project in the connection wizard.";
      setMessage(errorMsg, IMessageProvider.ERROR);
      throw new RuntimeException(errorMsg);
    }
    if (!project.exists() || !project.isOpen()) {
      final String errorMsg = "Unable to perform sharing - project has incorrect state.";
      setMessage(errorMsg, IMessageProvider.ERROR);
      throw new RuntimeException(errorMsg);
    }
    m_project = project;
    // The view id is not checked here; createSelectionArea uses it to look up the view
    // configuration and to build the viewer.
    m_viewId = viewId;
  }

  //
  // Overrides
  //

  public void createControl(Composite parent) {

    // Zero margins so the inner composite fills the page edge to edge.
    Composite baseArea = new Composite(parent, SWT.NONE);
    GridLayout gridLayout_ = new GridLayout();
    gridLayout_.marginWidth = 0;
    gridLayout_.marginHeight = 0;
    baseArea.setLayout(gridLayout_);
    GridData gridData_ = new GridData(GridData.GRAB_HORIZONTAL
                                      | GridData.GRAB_VERTICAL
                                      | GridData.FILL_HORIZONTAL
                                      | GridData.FILL_VERTICAL);
    baseArea.setLayoutData(gridData_);

    // Any exception from createSelectionArea, including the IllegalStateException from
    // checkPrecondition, replaces the page with a single label showing the message, or toString()
    // when the message is null. If it fails before the check boxes exist, m_cxAddIntoActivity
    // stays null and both Next and Finish stay disabled.
    try {
      createSelectionArea(baseArea);
    } catch (Exception e) {
      baseArea.dispose();
      Label textWithError = new Label(parent, SWT.NONE);
      textWithError.setText(e.getMessage() != null ? e.getMessage() : e.toString());
      this.setControl(textWithError);
      return;
    }

    this.setControl(baseArea);
  }

  /***
   * Create the composite that contains the widgets.
   * 
   * @param parent
   *            the parent composite for the UI
   */
  private void createSelectionArea(Composite parent) {
    // check precondition(s)
    checkPrecondition();

    // Two columns; nearly every row spans both, only the remote-location label and the enable
    // check box share a row.
    Composite out = new Composite(parent, SWT.NONE);
    out.setLayout(new GridLayout(2, false));
    GridData gridData_ = new GridData(GridData.GRAB_HORIZONTAL
                                      | GridData.GRAB_VERTICAL
                                      | GridData.FILL_HORIZONTAL
                                      | GridData.FILL_VERTICAL);
    out.setLayoutData(gridData_);

    IConfigurationElement cfgElement = BluebirdPlugin.getViewConfigurationRegistry().getViewConfiguration(m_viewId);

    m_repositoryTreeViewer = new DisabledRepositoryTreeViewer(m_viewId, cfgElement);
    // The number of objects from the viewer's input provider decides whether the client combo is
    // built; with one or none, no combo exists and its listener is never added.
    int numberOfInputs = m_repositoryTreeViewer.getInputProvider().getNumberOfObjects();
    if (numberOfInputs > 1) {
      Label clientLabel = new Label(out, SWT.NONE);
      clientLabel.setText(Messages.getString("SelectProjectLocationPage.Client.label"));
      gridData_ = new GridData();
      gridData_.horizontalSpan = 2;
      clientLabel.setLayoutData(gridData_);

      m_cbClients = new Combo(out, SWT.DROP_DOWN | SWT.READ_ONLY);
      // get list of saved connections
      Iterator iter = Configuration.getConfiguration().clients();
      // TreeMap sorts clients by name and keeps one per name, a later client replacing an earlier
      // one of the same name; clients "b", "a", "b" give combo items "a", "b".
      Map clients = new TreeMap();
      while (iter.hasNext()) {
        IClient client = (IClient) iter.next();
        clients.put(client.getName(), client);
      }
      // Only names go into the combo; the selection listener looks the client up again by name.
      m_cbClients.setItems((String[]) Util.getArrayFromIterator(clients.keySet().iterator(), String.class));
      gridData_ = new GridData(GridData.FILL_HORIZONTAL);
      gridData_.horizontalSpan = 2;
      m_cbClients.setLayoutData(gridData_);
    }

    Label labelRepository = new Label(out, SWT.NONE);
    labelRepository.setText(Messages.getString("SelectProjectLocationPage.Remote_Location.label"));
    labelRepository.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

    m_cxEnableRepository = new Button(out, SWT.CHECK);
    m_cxEnableRepository.setText(Messages.getString("SelectProjectLocationPage.checkBox.Enable_Repository"));
    m_cxEnableRepository.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END));

    Composite treeArea = new Composite(out, SWT.NONE);
    GridLayout gridLayout_ = new GridLayout();
    gridLayout_.marginHeight = 0;
    gridLayout_.marginWidth = 0;

    treeArea.setLayout(gridLayout_);
    gridData_ = new GridData(GridData.GRAB_HORIZONTAL
                             | GridData.GRAB_VERTICAL
                             | GridData.FILL_HORIZONTAL
                             | GridData.FILL_VERTICAL);
    gridData_.horizontalSpan = 2;
    treeArea.setLayoutData(gridData_);

    m_repositoryTreeViewer.createControl(treeArea);
    m_repositoryTreeViewer.getTreeViewer().addTreeListener(new OneElementAutoExpander(m_repositoryTreeViewer.getTreeViewer()));

    // init context menu
    createContextMenus();

    // create button to create new folders on a remote location
    if (m_actCreateFolder != null) {
      // Label and initial enabled state are copied from the action; pressing the button runs the
      // same action as the context menu.
      m_bnCreateFolder = new Button(out, SWT.PUSH);
      m_bnCreateFolder.setText(m_actCreateFolder.getText());
      m_bnCreateFolder.setEnabled(m_actCreateFolder.isEnabled());
      m_bnCreateFolder.addSelectionListener(new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
          m_actCreateFolder.run();
        }

      });
      gridData_ = new GridData(GridData.HORIZONTAL_ALIGN_END);
      gridData_.horizontalSpan = 2;
      m_bnCreateFolder.setLayoutData(gridData_);
    }

    // set alias of client selected by default
    IClient activeClient = Configuration.getConfiguration().getActiveClient();
    // The combo preselects the client name of the viewer's current manager input, falling back to
    // the active client; a null name or one matching no item leaves nothing selected, since
    // equals(null) is false.
    Object input = m_repositoryTreeViewer.getTreeViewer().getInput();
    if (m_cbClients != null) {
      String name = null;
      if (input instanceof IVersionedFileSystemManager) {
        name = ((IVersionedFileSystemManager) input).getClientName();
      } else if (activeClient != null) {
        name = activeClient.getName();
      }
      String[] comboItems = m_cbClients.getItems();
      for (int i = 0; i < comboItems.length; ++i) {
        if (comboItems[i].equals(name)) {
          m_cbClients.select(i);
          break;
        }
      }
    }

    Label labelDestinationFolder = new Label(out, SWT.LEFT);
    labelDestinationFolder.setText(Messages.getString("SelectProjectLocationPage.labels.new_location"));
    gridData_ = new GridData();
    gridData_.horizontalSpan = 2;
    labelDestinationFolder.setLayoutData(gridData_);

    // Read-only so only setProjectLocation and enableRepositoryTree change the destination; its
    // modify listener refreshes the wizard buttons.
    m_txDestination = new Text(out, SWT.READ_ONLY | SWT.BORDER);
    gridData_ = new GridData(GridData.FILL_HORIZONTAL);
    gridData_.horizontalSpan = 2;
    m_txDestination.setLayoutData(gridData_);

    Label labelSpacer = new Label(out, SWT.NONE);
    gridData_ = new GridData();
    gridData_.horizontalSpan = 2;
    labelSpacer.setLayoutData(gridData_);

    // Chooses between Next (checked) and Finish (unchecked) once a destination folder is set.
    m_cxAddIntoActivity = new Button(out, SWT.CHECK);
    m_cxAddIntoActivity.setText(Messages.getString("SelectProjectLocationPage.addIntoActivity.label"));
    gridData_ = new GridData();
    gridData_.horizontalSpan = 2;
    m_cxAddIntoActivity.setLayoutData(gridData_);

    // initialize all widget in the wizard page
    updateSeletionArea();

    // add listeners for important widgets in the Wizard Page.
    if (numberOfInputs > 1) {
      // numberOfInputs above one guarantees m_cbClients was created; listeners are attached only
      // after the initial state has been computed.
      m_cbClients.addSelectionListener(new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
          // The switch runs under a busy indicator on the current display while the client's file
          // system manager is obtained and the tree reloaded.
          BusyIndicator.showWhile(Display.getCurrent(),
              new Runnable() {

                public void run() {
                  // look up the selected client
                  String clientName = m_cbClients.getItem(m_cbClients.getSelectionIndex());
                  IClient client = Configuration.getConfiguration().getClient(clientName);
                  IVersionedFileSystemManager input = null;
                  // On VfsException the failure is shown and logged and input stays null, so the
                  // offline tree input is used below.
                  try {
                    input = VfsManagerProvider.getInstance().getVersionedFileSystemManager(client.getContext());
                  } catch (VfsException ex) {
                    setMessage(ex.getMessage(), IMessageProvider.ERROR);
                    LogUtil.logCaughtException(LOCATION, ex);
                  }
                  // set input for tree viewer
                  if (input instanceof IVersionedFileSystemManager) {
                    m_repositoryTreeViewer.setInput(input);
                  } else {
                    m_repositoryTreeViewer.getTreeViewer().setInput(new OfflineModeTreeInput());
                  }
                  // Resetting the flag and clearing text and data keeps a folder from the previous
                  // client from remaining the result; updateSeletionArea then re-detects a
                  // destination for the new input.
                  m_firstTimeSeletionChanged = true;
                  m_txDestination.setText("");
                  m_txDestination.setData(null);
                  updateSeletionArea();
                  // remember selected client as active
                  Configuration.getConfiguration().setActiveClient(client);
                }

              });
        }

      });
    }
    // Checking the box unlocks the tree and reruns enableRepositoryTree on a valid input, which
    // may navigate to and reset the detected destination; the message depends on its result.
    // Unchecking relocks the tree and restores the default message. Focus returns to the tree
    // either way.
    m_cxEnableRepository.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        m_repositoryTreeViewer.setEnabled(m_cxEnableRepository.getSelection());
        if (m_cxEnableRepository.getSelection()) {
          if (isRepositoryTreeInputCorrect()) {
            if (enableRepositoryTree((IVersionedFileSystemManager) m_repositoryTreeViewer.getTreeViewer().getInput())) {
              setMessage("Detected corresponding destination location at DTR.", WizardPage.INFORMATION);
            } else {
              setMessage(Messages.getString("SelectProjectLocationPage.message.projectMove"), WizardPage.WARNING);
            }
          }
        }
        m_bnCreateFolder.setEnabled(m_actCreateFolder.isEnabled());
        if (!m_cxEnableRepository.getSelection()) {
          setDefaultMessage();
        }
        m_repositoryTreeViewer.getTreeViewer().getTree().setFocus();
      }

    });
    // Each text change re-evaluates canFlipToNextPage and isPageComplete through the container;
    // both read the text's data.
    m_txDestination.addModifyListener(new ModifyListener() {

      public void modifyText(ModifyEvent e) {
        getContainer().updateButtons();
      }

    });
    // Toggling the box swaps which of Next and Finish may be enabled.
    m_cxAddIntoActivity.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        getContainer().updateButtons();
      }

    });
    m_repositoryTreeViewer.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent selectionEvent) {
        // The old message is cleared first; every path below either sets its own message or leaves
        // none.
        setMessage(null);
        if (m_bnCreateFolder != null) {
          m_bnCreateFolder.setEnabled(m_actCreateFolder.isEnabled());
        }
        // With offline input the selection is ignored and the destination is left unchanged.
        if (!isRepositoryTreeInputCorrect()) {
          return;
        }
        ISelection selection = selectionEvent.getSelection();
        if (selection instanceof IStructuredSelection) {
          Object selectedElement = ((IStructuredSelection) selection).getFirstElement();
          if (selectedElement instanceof IVfsFolderItem) {
            // While the tree is "disabled", clicking another item moves the selection back to the
            // destination. That setSelection fires this listener again with the destination
            // selected; it then equals destFolder, so the recursion ends after one step.
            if (!m_repositoryTreeViewer.isEnabled()) {
              IVfsFolderItem destFolder = getSelectedVfsFolder();
              if (destFolder != null && !destFolder.equals(selectedElement)) {
                // keep the viewer on the current destination
                navigateToObjectInViewer(m_repositoryTreeViewer.getTreeViewer(), destFolder);
              }
              if (m_firstTimeSeletionChanged) {
                m_firstTimeSeletionChanged = false;
              }
              return;
            }
            // With the tree enabled, the selected item becomes the candidate destination and is
            // validated there.
            setProjectLocation((IVfsFolderItem) selectedElement);
            if (m_firstTimeSeletionChanged) {
              m_firstTimeSeletionChanged = false;
            }
            return;
          }
        }
        // An empty selection or an element that is no folder item clears the destination and shows
        // the default or error message.
        setProjectLocation(null);
      }

    });
  }

  /**
   * Checks active configuration and active client.
   * @throws IllegalStateException in the case of unexpected extraordinary situation
   */
  private void checkPrecondition() throws IllegalStateException {

    // check repository configuration
    IClient activeClient = Configuration.getConfiguration().getActiveClient();
    // Without an active client the page cannot work, so the error is set and thrown for
    // createControl to turn into its error label.
    if (activeClient == null) {
      final String errorMsg = Messages.getString("SelectProjectLocationPage.No_clients_available._1");
      setMessage(errorMsg, IMessageProvider.ERROR);
      throw new IllegalStateException(errorMsg);
    }

    // check that client is authenticated against IDE Infrastructure
    try {
      // Short-circuit order: logIn is called only when the IDE login facility exists and the user
      // is not yet logged in; a false result from logIn is reported as a cancelled login.
      if (VfsManagerProvider.getInstance().isSapIDELoginAvailable()
          && !VfsManagerProvider.getInstance().isUserLoggedinInSapIDE()
          && !VfsManagerProvider.getInstance().logIn(activeClient.getContext())) {
        final String errorMsg = Messages.getString("SelectProjectLocationPage.User_cancelled_login._2");
        setMessage(errorMsg, IMessageProvider.ERROR);
        throw new IllegalStateException(errorMsg);
      }
    } catch (VfsException e) {
      // Any VfsException is logged and rethrown as IllegalStateException with the same message, so
      // createControl handles both failures alike.
      setMessage(e.getMessage(), IMessageProvider.ERROR);
      LogUtil.logCaughtException(LOCATION, e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Create context menu in the repository tree viewer.
   */
  private void createContextMenus() {

    // menu item Create Folder...
    m_actCreateFolder = new Action(Messages.getString("SelectProjectLocationPage.Action.Create_Folder")) {

      public boolean isEnabled() {
        // True only with a valid input, the tree enabled, and a first selected element that is a
        // workspace or folder whose remote path is a mount point or below one; above or outside a
        // mount point, or without a context, it is false. A null first element fails both
        // instanceof checks.
        if (isRepositoryTreeInputCorrect() && m_repositoryTreeViewer.isEnabled()) {
          ISelection sel = m_repositoryTreeViewer.getTreeViewer().getSelection();
          if (sel instanceof IStructuredSelection) {
            IVfsFolderItem el = (IVfsFolderItem) ((IStructuredSelection) sel).getFirstElement();
            if (el instanceof IVfsWorkspace || el instanceof IVfsFolder) {
              IVfsContext context = el.getContext();
              if (context != null) {
                IVfsContext.MountpointRelation relation = context.getMountpointRelation(el.getAbsoluteRemotePath());
                if (relation == IVfsContext.MountpointRelation.MOUNTPOINT || relation == IVfsContext.MountpointRelation.BELOW_MOUNTPOINT) {
                  return true;
                }
              }
            }
          }
        }
        return false;
      }

      // The new folder is created only on the local disk under the selected folder's local file;
      // the dialog has no validator, so a name such as "a/b" creates both levels through mkdirs.
      // The mkdirs result is not checked, so an existing folder of that name is simply reselected.
      public void run() {
        ISelection sel = m_repositoryTreeViewer.getTreeViewer().getSelection();
        if (sel instanceof IStructuredSelection) {
          IVfsFolderItem parentFolder = (IVfsFolderItem) ((IStructuredSelection) sel).getFirstElement();
          File localFile = new File(parentFolder.getLocalFile().getAbsolutePath());
          InputDialog dialog = new InputDialog(getShell(),
              Messages.getString("SelectProjectLocationPage.Dialog.title.Create_New_Folder"),
              Messages.getString("SelectProjectLocationPage.Dialog.message.Create_New_Folder"),
              "",
              null);
          if (dialog.open() == Window.OK) {
            File newDir = new File(localFile, dialog.getValue());
            newDir.mkdirs();
            Object input = m_repositoryTreeViewer.getTreeViewer().getInput();
            // The RefreshLogic flag is switched on only for the two refresh calls and switched off
            // right after them.
            RefreshLogic.setRefresh(true);
            m_repositoryTreeViewer.getInputProvider().refreshInput(input);
            m_repositoryTreeViewer.getTreeViewer().refresh(parentFolder);
            RefreshLogic.setRefresh(false);
            try {
              // The new path is looked up through the parent's manager and selected with reveal,
              // which fires the tree selection listener and makes it the destination via
              // setProjectLocation.
              IVfsFolderItem newFolderItem = parentFolder.getVersionedFileSystemManager().getFolderItem(newDir.getAbsolutePath());
              if (newFolderItem != null) {
                m_repositoryTreeViewer.getTreeViewer().setSelection(new StructuredSelection(newFolderItem), true);
              }
            } catch (VfsException x) {
              setMessage(x.getMessage(), IMessageProvider.ERROR);
              LogUtil.logCaughtException(LOCATION, x);
            }
          }
        }
      }

    };
    final IContributionItem contItem = new ActionContributionItem(m_actCreateFolder) {

      /**
       * Marks the item as dynamic so its state is re-evaluated each time the context menu is shown.
       * @see org.eclipse.jface.action.ActionContributionItem#isDynamic()
       */
      public boolean isDynamic() {
        return true;
      }

    };
    // add our context menu items to context menu of repository GUI component
    m_repositoryTreeViewer.getMenuManager().addMenuListener(new IMenuListener() {

      // The same dynamic contribution item instance is added each time the menu is about to show.
      public void menuAboutToShow(IMenuManager menuManager) {
        menuManager.add(contItem);
      }

    });
  }

  /**
   * Returns whether this page can flip to the next page. 
   * <p>
   * Subclasses may override this method, but should consider overriding <code>isPageComplete</code> instead. 
   */
  public boolean canFlipToNextPage() {
    // Next is possible only when "add into activity" is checked, and Finish (isPageComplete) only
    // when it is unchecked, so exactly one of them can be active. Both need the destination data
    // to be an IVfsFolder; a selected workspace never qualifies.
    // Without a client the page shows only the error label, and the check box is never created.
    return m_cxAddIntoActivity != null && m_cxAddIntoActivity.getSelection() && m_txDestination.getData() instanceof IVfsFolder;
  }

  /**
   * Returns whether this page is complete. 
   * <p>
   * Subclasses should override
   */
  public boolean isPageComplete() {
    // Counterpart of canFlipToNextPage: with a folder chosen and the box unchecked this is true
    // and Next is false; checking the box swaps them.
    return m_cxAddIntoActivity != null && !m_cxAddIntoActivity.getSelection() && m_txDestination.getData() instanceof IVfsFolder;
  }

  /**
   * Accepts only a mounted IVfsFolder that is neither another project's root nor inside another
   * project; workspaces and other items are treated like null. Only an accepted folder is stored
   * in the destination text, and everything else clears it.
   */
  private void setProjectLocation(IVfsFolderItem folderItem) {
    boolean isSelectedDestinationAllowable = false;
    if (folderItem instanceof IVfsFolder) {
      if (folderItem.getLocationState() != VfsFolderItemLocationState.NOT_MOUNTED) {
        isSelectedDestinationAllowable = true;
        IVfsFolder folder = (IVfsFolder) folderItem;

        LocalFileService localFileService = new LocalFileService();
        // Trailing separators make prefix tests match whole segments: project "/ws/app/" is not a
        // prefix of folder "/ws/app2/" but is of "/ws/app/src/".
        String folderPath = PathUtilities.assureTrailingSeparator(folder.getLocalPath(), localFileService);

        // Do not allow other project roots or sub-folders to be chosen
        // as project destination.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (int i = 0; i < projects.length; i++) {
          // Identity comparison skips the project being shared, so its own location stays a valid
          // destination.
          if (projects[i] == m_project) {
            // do not check against the selected project itself
            // since it's empty and it is valid destination location.
            continue;
          }
          String projectPath = PathUtilities.assureTrailingSeparator(projects[i].getLocation().toOSString(), localFileService);
          // Equality is tested before startsWith because an equal path would also pass startsWith;
          // the first conflicting project ends the loop.
          if (projectPath.equals(folderPath)) {
            setMessage("Selected folder is the project root of another project \"" + projects[i].getName() + "\".", WizardPage.ERROR);
            isSelectedDestinationAllowable = false;
            break;
          }
          if (folderPath.startsWith(projectPath)) {
            setMessage("Selected folder is under another existing project \"" + projects[i].getName() + "\".", WizardPage.ERROR);
            isSelectedDestinationAllowable = false;
            break;
          }
        }

        // detect errors when sharing projects with folder that is not empty.
        if (isSelectedDestinationAllowable) {
          try {
            IVfsFolderItem[] childrens = folder.refreshFolderItems();
            if (childrens != null && childrens.length > 0) {
              // For a folder known to the server, any child not LOCAL_ONLY gives
              // MESSAGE_FOLDER_NOT_EMPTY and stops the loop, while only local-only children give
              // MESSAGE_SERVER_NOT_EMPTY; children [local-only, remote] give the first.
              if (folder.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY) {
                boolean existsRemoteChild = false;
                for (int i = 0; i < childrens.length; ++i) {
                  if (childrens[i].getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY) {
                    setMessage(MESSAGE_FOLDER_NOT_EMPTY, WizardPage.WARNING);
                    existsRemoteChild = true;
                    break;
                  }
                }
                if (!existsRemoteChild) {
                  setMessage(MESSAGE_SERVER_NOT_EMPTY, WizardPage.WARNING);
                }
              } else {
                // A local-only folder with children warns only when it is not the project's own
                // location, where the children are the project's files.
                String projectPath = PathUtilities.assureTrailingSeparator(m_project.getLocation().toOSString(), localFileService);
                if (!projectPath.equals(folderPath)) {
                  setMessage(MESSAGE_LOCAL_NOT_EMPTY, WizardPage.WARNING);
                }
              }
            }
          } catch (VfsException e) {
            // A failed child listing is reported, but the folder is still stored as destination
            // below.
            setMessage("Retrieving folder items from selected destination failed.\n(" + e.getMessage() + ")", WizardPage.ERROR);
            LogUtil.logCaughtException(LOCATION, e);
          }
          // Text is set before data, so the modify listener's button update still sees the old
          // data; the final updateButtons re-evaluates with the new one.
          m_txDestination.setText(folderPath);
          m_txDestination.setData(folder);
        }
      } else {
        setMessage(MESSAGE_NOT_MOUNTED, WizardPage.ERROR);
      }
    } else {
      // The first non-folder selection after creation or a client switch shows the default message
      // rather than an error.
      if (m_firstTimeSeletionChanged) {
        setDefaultMessage();
      } else {
        setMessage(MESSAGE_DESTINATION, WizardPage.ERROR);
      }
    }
    if (!isSelectedDestinationAllowable) {
      m_txDestination.setText("");
      m_txDestination.setData(null);
    }
    getContainer().updateButtons();
  }

  /**
   * Returns the destination of the share all operation.
   */
  private IVfsFolder getSelectedVfsFolder() {
    // Null before the controls exist; otherwise the stored folder or null.
    if (m_txDestination != null) {
      return (IVfsFolder) m_txDestination.getData();
    }
    return null;
  }

  /**
   * Returns the destination of the share all operation or <code>null</code>
   */
  public File getNewProjectLocation() {
    if (m_txDestination != null) {
      IVfsFolder dest = (IVfsFolder) m_txDestination.getData();
      if (dest != null) {
        // Only a mounted destination yields a location; the returned File is built from the local
        // file's absolute path.
        if (dest.getLocationState() != VfsFolderItemLocationState.NOT_MOUNTED) {
          return new File(dest.getLocalFile().getAbsolutePath());
        }
      }
    }
    return null;
  }

  /**
   * Gets a workspace contains selected destination location or <code>null</code>
   * @return workspace which holds selected destination location. Method returns null in the case of destination in not recorded
   * activity.
   */
  public IVfsWorkspace getDestinationWorkspace() {
    IVfsFolderItem item = getSelectedVfsFolder();
    // Only an item that reports an activity-recorded view yields a workspace; the item itself is
    // then cast to reach it.
    if (item != null && item.asActivityRecordedFolderItem() != null) {
      return ((IVfsActivityRecordedFolderItem) item).getWorkspace();
    }
    return null;
  }

  /**
   * Gets flag whether in the case of sharing into activity recorded folder
   * an activity must be created to share the project.
   * @return flag whether in the case of sharing into activity recorded folder
   * an activity must be created to share the project
   */
  public boolean getAddIntoActivity() {
    // Reads the check box directly, so it may only be called after the controls were created.
    return m_cxAddIntoActivity.getSelection();
  }

  final boolean isRepositoryTreeInputCorrect() {
    // False before the viewer exists and whenever the input is the offline placeholder rather than
    // a file system manager.
    if (m_repositoryTreeViewer != null) {
      return m_repositoryTreeViewer.getTreeViewer().getInput() instanceof IVersionedFileSystemManager;
    }
    return false;
  }

  final void setDefaultMessage() {
    setMessage(MESSAGE_DEFAULT);
  }

  /**
   *  Updates selection area to correspond to selected client
   *
   */
  final void updateSeletionArea() {
    m_repositoryTreeViewer.getTreeViewer().getTree().setFocus();
    Object input = m_repositoryTreeViewer.getTreeViewer().getInput();
    // With a manager input, enableRepositoryTree decides: true leaves the tree enabled with the
    // box checked, hidden and the tree expanded two levels; false means the project already sits
    // in a mounted folder, so the tree is locked and the box shown unchecked. Example: mount point
    // /m/ws and a folder at project location /m/ws/p give false.
    if (input instanceof IVersionedFileSystemManager) {
      boolean enable = enableRepositoryTree((IVersionedFileSystemManager) input);
      m_repositoryTreeViewer.setEnabled(enable);
      m_cxEnableRepository.setEnabled(true);
      m_cxEnableRepository.setSelection(enable);
      m_cxEnableRepository.setVisible(!enable);
      m_cxAddIntoActivity.setEnabled(true);
      if (enable) {
        // auto expand two levels
        m_repositoryTreeViewer.getTreeViewer().expandToLevel(2);
        setDefaultMessage();
      } else {
        setMessage("Detected corresponding destination location at DTR.", WizardPage.INFORMATION);
      }
    } else {
      // Without a manager the tree and both check boxes are disabled and an error names the active
      // client, or reports the failed connection when there is none.
      m_repositoryTreeViewer.setEnabled(false);
      m_cxEnableRepository.setEnabled(false);
      m_cxAddIntoActivity.setEnabled(false);

      IClient activeClient = Configuration.getConfiguration().getActiveClient();
      if (activeClient != null) {
        setMessage(Messages.getString("SelectProjectLocationPage.Client.selection.error.message.part1") + activeClient.getName()
                            + Messages.getString("SelectProjectLocationPage.Client.selection.error.message.part2"), WizardPage.ERROR);
      } else {
        setMessage("Connecting to repository server failed.", WizardPage.ERROR);
      }
    }
  }

  final boolean enableRepositoryTree(final IVersionedFileSystemManager input) {
    boolean m_defaultEnabled = true;
    if (input == null) {
      return false;
    }
    // Only the first mount point whose path is a segment-wise prefix of the project location is
    // examined, and the loop stops there even if the lookup fails.
    String[] mountPoints = input.getCurrentContext().getAbsoluteLocalPathsOfMountPoints();
    for (int i = 0; i < mountPoints.length; ++i) {
      IPath mountPointPath = new Path(mountPoints[i]);
      if (mountPointPath.isPrefixOf(m_project.getLocation())) {
        try {
          IVfsFolderItem item = input.getFolderItem(m_project.getLocation().toOSString());
          if (item != null && item.asFolder() != null) {
            m_defaultEnabled = false;
            // When the tree's selection listener is already registered this selection runs it too;
            // the next two lines set the destination directly either way, making false mean
            // "destination detected".
            navigateToObjectInViewer(m_repositoryTreeViewer.getTreeViewer(), item);
            m_txDestination.setText(item.getLocalPath());
            m_txDestination.setData(item);
          }
        } catch (VfsException e) {
          setMessage("Failed to retrieve folder items for selected project.\n(" + e.getMessage() + ")", WizardPage.ERROR);
          LogUtil.logCaughtException(LOCATION, e);
        }
        break;
      }
    }
    return m_defaultEnabled;
  }

  private boolean navigateToObjectInViewer(StructuredViewer viewer, Object destObject) {
    if (destObject == null) {
      return false;
    }
    // Selects and reveals the object; the result tells whether the viewer now has a widget item
    // for it.
    viewer.setSelection(new StructuredSelection(destObject), true);
    return viewer.testFindItem(destObject) != null;
  }

}
