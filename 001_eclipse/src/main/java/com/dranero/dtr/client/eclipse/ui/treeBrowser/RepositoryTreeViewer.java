package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.DescribeActivityDialog;
import com.dranero.dtr.client.eclipse.ui.actions.OpenEditorAction;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.RepositoryDragAdapter;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.RepositoryDropAdapter;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.VfsResourceTransfer;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands.DNDCommand;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands.DNDCommandHandler;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityListener;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionListener2;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * This viewer shows the Repository Tree.
 */
public class RepositoryTreeViewer implements IVfsActivityListener, IVfsFolderItemListener, IVfsVersionListener2 {
  
  //registry to get icons for content, etc.
  private TreeProvidersRegistry myRegistry;
  //the viewer
  private TreeViewer myTreeViewer;
  private MenuManager myMenuManager;
  
  //is the viewer enabled?
  private boolean myEnabled = true;
  //the ID of the view
  private String myViewId;
  //the configuration element of the view   	 
  private IConfigurationElement myViewConfiguration;
  //the current input; the listeners are registered on it
  private IVersionedFileSystemManager myActiveInput;

  //set while a double click expands a folder
  boolean m_isExpandEvent = false;
  //string is the type of the tree viewer  
  private String m_viewType = null;
  private int m_treeStyle;
  
  private static final com.sap.tc.logging.Location LOCATION = com.sap.tc.logging.Location.getLocation(RepositoryTreeViewer.class);
  /**
   * These are the messages for method entry and exit traces.
   */
  private String ENTERING = "Entering", EXITING = "Exiting";
  
  /**
   * Creates a new RepositoryTreeViewer instance. It creates the data
   * structures of this class, but doesn't initialize the viewer. 
   * That must be done with {@link #createControl(Composite)}.
   */
  public RepositoryTreeViewer(final String viewId, final IConfigurationElement cfg) {
    // This is the default style: multi-selection with both scroll bars.
    this(viewId, cfg, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
  }
  
  /**
   * Same as {@link #RepositoryTreeViewer(String,IConfigurationElement)},
   * but allows to set a different style for the viewer.
   * The default is SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL;
   */
  public RepositoryTreeViewer(final String viewId, final IConfigurationElement cfg, int style) {
    myViewId = viewId;
    myViewConfiguration = cfg;

    if (cfg != null) {
      String value = cfg.getAttribute("type");
      if(value != null) {
        // The type is trimmed and upper-cased once here, so the later equals checks against
        // "ACTIVITY_OPEN", "VERSION" and the other types are effectively case-insensitive. A
        // missing attribute leaves m_viewType null, and then no model listeners are registered and
        // no drag-and-drop commands are installed.
        m_viewType = value.trim().toUpperCase();
      }
    }
    
    myRegistry = new TreeProvidersRegistry(viewId);
    
    m_treeStyle = style;
  }

  
  /**
   * Creates the viewer.
   * @param parent The parent Composite to create the control of this viewer in.
   */
  public void createControl(Composite parent) {
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    parent.setLayout(layout);
    
    /*
     * The tree viewer uses a wait cursor when expanding elements. The repository tree viewer
     * can show huge amounts of data so the feedback to the user is very much appreciated.
     */
    myTreeViewer = new WaitCursorTreeViewer(this, parent, m_treeStyle);
    getTreeViewer().getTree().addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        // This must mirror the per-type registration in setInput. A view type that registers a
        // listener there has to remove the same one here, or the manager keeps a listener on a
        // disposed tree.
        if(m_viewType != null && myActiveInput != null) {
          if (m_viewType.equals("ACTIVITY_OPEN")) {
            myActiveInput.removeActivityListener(RepositoryTreeViewer.this);
            myActiveInput.removeFolderItemListener(RepositoryTreeViewer.this);
            myActiveInput.removeVersionListener(RepositoryTreeViewer.this);
          }
          else if (m_viewType.equals("ACTIVITY_CLOSED")) {
            myActiveInput.removeActivityListener(RepositoryTreeViewer.this);
          }
          else if (m_viewType.equals("FOLDER_ITEM")) {
            myActiveInput.removeFolderItemListener(RepositoryTreeViewer.this);
          }
          else if (m_viewType.equals("VERSION")) {
            myActiveInput.removeVersionListener(RepositoryTreeViewer.this);
          }
        }
          
      }
    });
    
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.verticalAlignment = GridData.FILL;
    gridData.grabExcessVerticalSpace = true;
    gridData.grabExcessHorizontalSpace = true;
    getTreeViewer().getTree().setLayoutData(gridData);
    
    
    getTreeViewer().setContentProvider(getRegistry().getTreeContentProvider());
    getTreeViewer().setLabelProvider(getRegistry().getLabelProvider());
    getTreeViewer().setUseHashlookup(true);
    
    // get the default input object
    TreeInputProvider inputProvider = getRegistry().getInputProvider();
    
    myMenuManager = new MenuManager();
    // The menu is created from the manager before it is attached to the tree below.
    Menu menu = myMenuManager.createContextMenu(myTreeViewer.getTree());

    // the context menu groups are added each time the menu is shown
    myMenuManager.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        
        // some configurable groups
        manager.add(new Separator("dtr.dynamic"));
        manager.add(new GroupMarker("dtr.dynamic-end"));
        manager.add(new Separator("dtr.comfort"));
        manager.add(new GroupMarker("dtr.comfort-end"));
        manager.add(new Separator("dtr.main1"));
        manager.add(new GroupMarker("dtr.main1-end"));
        manager.add(new Separator("dtr.main2"));
        manager.add(new GroupMarker("dtr.main2-end"));
        manager.add(new Separator("dtr.change"));
        manager.add(new GroupMarker("dtr.change-end"));
        manager.add(new Separator("dtr.content"));
        manager.add(new GroupMarker("dtr.content-end"));
        manager.add(new Separator("dtr.navigation"));
        manager.add(new GroupMarker("dtr.navigation-end"));
        manager.add(new Separator("dtr.additions1"));
        manager.add(new GroupMarker("dtr.additions1-end"));
        manager.add(new Separator("dtr.additions2"));
        manager.add(new GroupMarker("dtr.additions2-end"));
        // "additions" has no end marker. It is the usual group id for contributions that name no
        // specific group.
        manager.add(new Separator("additions"));
        manager.add(new Separator("dtr.properties"));
        manager.add(new GroupMarker("dtr.properties-end"));
      }
    });
    // With remove-all-when-shown, every item is dropped before the menu opens and menuAboutToShow
    // rebuilds the groups. The group ids therefore have to be added in the listener each time, not
    // once at creation.
    myMenuManager.setRemoveAllWhenShown(true);

    myTreeViewer.getTree().setMenu(menu);
     
    //listener for expanding 
    if("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView".equals(myViewId)) {
      (myTreeViewer).addTreeListener(new OneElementAutoExpander(getTreeViewer()));
    }

    // Double-clicking on an element will open the default editor for this element type
    getTreeViewer().addDoubleClickListener(new IDoubleClickListener() { 
      public void doubleClick(DoubleClickEvent doubleClick) {
        
        final ISelection s = doubleClick.getSelection();
        
        if (s instanceof IStructuredSelection) {
          final Object selected = ((IStructuredSelection)s).getFirstElement();
          
          // An empty selection has no first element, and nothing happens.
          if (selected == null) { return; }
          
          // an expanded folder is collapsed, otherwise the element is expanded or opened
          if(getTreeViewer().getExpandedState(selected) && selected instanceof IVfsGenericFolder) {
            getTreeViewer().collapseToLevel(selected, 1);
            return;
          }
          
          // Expanding or opening may take a while, so a busy cursor is shown for the duration.
          BusyIndicator.showWhile(getTreeViewer().getControl().getDisplay(), new Runnable() {
            public void run() {
              if (selected instanceof IVfsGenericFolder) {
                // ensure that the selected folder is expanded one level
                m_isExpandEvent = true;
                getTreeViewer().expandToLevel(selected, 1);
              }
              else if (selected instanceof IVfsFile) {
                IVfsFile file = (IVfsFile)selected;
                OpenEditorAction.showFile(file);
              }
              else if (selected instanceof IVfsVersion) {
                IVfsVersion version = (IVfsVersion)selected;
                OpenEditorAction.showVersion(version, version.getCreatorWorkspace());
              }
              else if (selected instanceof IVfsActivity) {
                (new DescribeActivityDialog(getTreeViewer().getControl().getShell(), 
                  (IVfsActivity)selected, true, false, true)).open();
              }
              else if (selected instanceof ClosedActivityWrapper) {
                (new DescribeActivityDialog(getTreeViewer().getControl().getShell(), 
                  ((ClosedActivityWrapper)selected).activity, false, false, true)).open();
              }
              else if (selected instanceof IVfsActivityElement) {
                IVfsVersion version = ((IVfsActivityElement)selected).getAsVersion();
                OpenEditorAction.showVersion(version, version.getCreatorWorkspace());
              }
            }
          });
        }
      }
    });
    // When an IDE login exists but the user is not logged in, the offline placeholder is shown.
    // setInput is not called, so no model listeners are registered.
    if (VfsManagerProvider.getInstance().isSapIDELoginAvailable() && !VfsManagerProvider.getInstance().isUserLoggedinInSapIDE()) {
      getTreeViewer().setInput(new OfflineModeTreeInput());
    }
    else {
      // get the default input object 
      try {
        Object o = inputProvider.getInputObject(inputProvider.getIndexOfDefaultInputObject());
        if(o instanceof IVersionedFileSystemManager) {
          setInput((IVersionedFileSystemManager)o);
        }
        else {
          getTreeViewer().setInput(new OfflineModeTreeInput());
        }
      }
      catch (ConfigurationException e) {
        // This call has no effect, because setInput ignores null.
        setInput(null);
        
        // The error goes to the status line of every open RepositoryView. getView(false) does not
        // restore views, so views that are not restored return null and are skipped.
        IViewReference[] views=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
        for(int i=0; i < views.length; i++){
          IViewPart view=views[i].getView(false);
          if(view instanceof RepositoryView){
            view.getViewSite().getActionBars().getStatusLineManager().setErrorMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR), e.getMessage());
          }
        }
        LogUtil.logException(LOCATION, e);
      }
    }
    
    // initialize drag and drop support
    initDragAndDrop();
  }
  
  /**
   * Commands are installed after the tree control exists, because each command is given the
   * control's shell.
   */
  private void initDragAndDrop() {
    initDragSupport();
    initDropSupport();
    installCommands();
  }

  private void initDragSupport() {
    // Dragged elements are offered as repository resources and as files.
    int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
    Transfer[] transferTypes = new Transfer[] {
      VfsResourceTransfer.getInstance(),
      org.eclipse.swt.dnd.FileTransfer.getInstance(),
    };
    org.eclipse.jface.viewers.TreeViewer tv = myTreeViewer;
    tv.addDragSupport(operations, transferTypes, new RepositoryDragAdapter(m_viewType, myTreeViewer, myViewId));
  }

  private void installCommands() {
    BluebirdPlugin plugin = BluebirdPlugin.getDefault();
    IExtensionPoint dragAndDropExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint(plugin.getBundle().getSymbolicName(), "dragAndDrop");
    if (dragAndDropExtensionPoint == null) {
      return;
    }
    
    IExtension[] allExtensions = dragAndDropExtensionPoint.getExtensions();
    for (int i = 0; i < allExtensions.length; i++) {
      IExtension nextExtension = allExtensions[i];
      IConfigurationElement[] viewTypeConfs = nextExtension.getConfigurationElements();
      for (int j = 0; j < viewTypeConfs.length; j++) {
        IConfigurationElement nextConf = viewTypeConfs[j];
        String viewType = nextConf.getAttribute("type");
        // Only commands declared for this viewer's type are installed. A viewer without a type
        // installs none.
        if (m_viewType == null || !m_viewType.equalsIgnoreCase(viewType)) {
          continue;
        }
        
        IConfigurationElement[] commandConfs = nextConf.getChildren("command");
        for (int k = 0; k < commandConfs.length; k++) {
          IConfigurationElement nextCommandConf = commandConfs[k];
          try {
            // Each command is created from the "class" attribute. A CoreException is logged and
            // the loop goes on with the next command.
            DNDCommand command = (DNDCommand) nextCommandConf.createExecutableExtension("class");
            command.setShell(myTreeViewer.getControl().getShell());
            command.setDestinationViewType(viewType);
            DNDCommandHandler.installCommand(command);
          }
          catch (CoreException ce) {
            LogUtil.logException(LOCATION, ce);
          }
        }
      }
    }

  }
  
  private void initDropSupport() {
    // Besides copy, move and link, the drop target also accepts the target-move operation.
    int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_TARGET_MOVE;
    Transfer[] transferTypes = new Transfer[] {
      // For objects transferred from a eclipse view
      ResourceTransfer.getInstance(),
      // For objects transferred from within the repository view 
      VfsResourceTransfer.getInstance(),
      // For objects transferred from a file system view
      org.eclipse.swt.dnd.FileTransfer.getInstance(),
      // For text objects
      TextTransfer.getInstance() 
    };
    org.eclipse.jface.viewers.TreeViewer tv = myTreeViewer;
    tv.addDropSupport(operations, transferTypes, new RepositoryDropAdapter(m_viewType, myTreeViewer));
   
  }

  /**
   * Sets the input of the viewer. Listeners are only registered for known viewTypes;
   * a null input is ignored.
   * @param inputManager The new input object. A valid IVersionedFileSystemManager.
   */
  public void setInput(IVersionedFileSystemManager inputManager) {
    // A null input is a no-op: the old input, its listeners and myActiveInput all stay as they
    // were. The ConfigurationException branch in createControl relies on this.
    if (inputManager == null) {
      return;
    }
    
    //remove old listeners first
    if (myActiveInput != null) {
      // All three listener kinds are removed whatever the view type, so switching input never
      // leaves this viewer registered on the old manager.
      myActiveInput.removeActivityListener(this);
      myActiveInput.removeFolderItemListener(this);
      myActiveInput.removeVersionListener(this);
    }
    
    if(m_viewType != null) {
      if (m_viewType.equals("ACTIVITY_OPEN")) {
        inputManager.addActivityListener(this);
        inputManager.addFolderItemListener(this);
        inputManager.addVersionListener(this);
      }
      else if (m_viewType.equals("ACTIVITY_CLOSED")) {
        inputManager.addActivityListener(this);
      }
      else if (m_viewType.equals("FOLDER_ITEM")) {
        inputManager.addFolderItemListener(this);
      }
      else if (m_viewType.equals("VERSION")) {
        inputManager.addVersionListener(this);
      }
    }

    // clear the selection
    getTreeViewer().setSelection(null);
    
    final String METHOD = "setInput";
    // This is logged before the new input is set, so getInput still returns the old one.
    LOCATION.debugT(METHOD, "old input: {0}, new input: {1}", new Object[] { getTreeViewer().getInput(), inputManager });

    // set the new input
    getTreeViewer().setInput(inputManager);
    
    // myActiveInput is updated last. The dispose listener and the next setInput use it to find the
    // listeners to remove.
    myActiveInput = inputManager;
  }

  /**
   * Adds a new SelectionChangedListener {@link ISelectionChangedListener} to the viewer.
   * @param listener
   */
  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    getTreeViewer().addSelectionChangedListener(listener);
  }

  /**
   * Removes a SelectionChangedListener {@link ISelectionChangedListener} from the viewer.
   * @param listener
   */
  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    getTreeViewer().removeSelectionChangedListener(listener);
  }

  /**
   * Registers an input change listener at the registry of this viewer.
   * @param listener
   */
  public void addInputChangelistener(IContentProvider listener) {
    getRegistry().addInputChangeListener(listener);
  }
  
  /**
   * Removes an input change listener from the registry of this viewer.
   * @param listener
   */
  public void removeInputChangelistener(IContentProvider listener) {
    getRegistry().removeInputChangeListener(listener);
  }

  /**
   * Gets the menu manager for this viewer. Use
   * {@link #getMenu}
   * instead to get the Menu associated to this viewer.
   * @return The menu manager.
   */
  public MenuManager getMenuManager() {
    return this.myMenuManager;
  }
  
  /**
   * Gets the Menu associated to this viewer.
   * @return The SWT Menu.
   */
  public Menu getMenu() {
    return myTreeViewer.getTree().getMenu();
  }
  
  /**
   * Gets the list of PluggableProviders.
   * @return The list of PluggableProviders.
   */
  public PluggableProvider[] getPluggableProviders() {
    return getRegistry().getPluggableProviders();
  }
  
  /**
   * Refreshes the viewer, i.e. its current input element
   * and the associated tree.
   */
  public void refresh() {
    // The input provider refreshes the model first, so the viewer refresh that follows reads the
    // updated content.
    Object input = getTreeViewer().getInput();
    getRegistry().getInputProvider().refreshInput(input);
    getTreeViewer().refresh();
  }
  
  /**
   * Gets the viewer.
   * @return The viewer (TreeViewer)
   */
  public TreeViewer getTreeViewer() {
    return myTreeViewer;
  }

  /**
   * Adds the selected folder item as a favorite of the active client, asking for its name
   * (AddFavoriteMenuAction).
   */
  public void storeFavorite() {
    new AddFavoriteMenuAction(getRepositoryView(), "").run();
  }

  /**
   * Opens the dialog that selects a folder item in this tree by its path (FindByPathAction).
   */
  public void findByPath() {
    new FindByPathAction(getRepositoryView(), "").run();
  }

  /**
   * Selects the favorite's folder item in this tree. If it no longer exists, the user may delete
   * the favorite (GotoFavoriteAction).
   */
  public void gotoFavorite(String clientdefName, String path) {
    new GotoFavoriteAction(getRepositoryView(), storedPath(path), clientdefName, "").run();
  }

  /**
   * Deletes the favorite without asking (DeleteFavoriteAction). As for gotoFavorite, the path may
   * start with an extra "/".
   */
  public void deleteFavoritePath(String clientdefName, String path) {
    new DeleteFavoriteAction(getRepositoryView(), clientdefName, storedPath(path), "").run();
  }

  /** The favorite's path as stored: the view's favorite menus add an extra "/" before it. */
  private static String storedPath(String path) {
    return path.startsWith("//") ? path.substring(1) : path;
  }

  /**
   * The view showing this tree: the favorite menus exist only in that view's menu, so it is
   * open on the active page.
   */
  private RepositoryView getRepositoryView() {
    return (RepositoryView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(myViewId);
  }
  
  /**
   * Gets the TreeInputProvider responsible for holding the model of this tree.
   * @return The input provider.
   */
  public TreeInputProvider getInputProvider() {
    return getRegistry().getInputProvider();
  }
  
  /**
   * Enables/disables this viewer. Note that this does not affect the
   * enablement of contributed actions in the viewers menu!
   * @param enabled
   */
  public void setEnabled(boolean enabled) {
    this.myEnabled = enabled;
    this.getTreeViewer().getTree().setEnabled(enabled);
  }
  
  /**
   * Is this tree viewer enabled?
   * @return True iff this viewer is enabled. The default is true.
   * @see RepositoryTreeViewer#setEnabled(boolean)
   */
  public boolean isEnabled() {
    return this.myEnabled;
  }
  
  /**
   * Gets the registry of the tree providers.
   * @return The current TreeProvidersRegistry.
   */
  private TreeProvidersRegistry getRegistry() {
    return myRegistry;
  }
  
  /**
   * Creates a new TreeProvidersRegistry for this viewer.
   */
  public void createNewProviderRegistry() {
    // Only later calls through getRegistry use the new registry. The content and label providers
    // that createControl set on the viewer are not replaced.
    myRegistry = new TreeProvidersRegistry(myViewId);
  }

  /**
   * Refreshes the given object, or the entire tree if it is null.
   * Objects that are not shown in the tree are not refreshed.
   * This must run in the UI thread.
   * @param toRefresh
   */
  private void refreshViewer(final Object toRefresh) {
    LOCATION.pathT("refreshViewer: {0}", new Object[] { toRefresh });
    
    // testFindItem returns null for an element that has no item in the tree, so events about
    // elements that are not shown are dropped here. A null argument skips this test and always
    // leads to a full refresh.
    if (toRefresh != null && myTreeViewer.testFindItem(toRefresh) == null) {
      return;
    }
    
    // The runnable is posted asynchronously, so the tree may already be disposed when it runs. In
    // that case nothing is refreshed.
    if (!getTreeViewer().getControl().isDisposed()) {
      BusyIndicator.showWhile(getTreeViewer().getControl().getDisplay(), new Runnable() {
        public void run() {
          LOCATION.pathT("refreshing: {0}", new Object[] { toRefresh });
          if (toRefresh != null) {
            getTreeViewer().refresh(toRefresh, true);
          }
          else {
            getTreeViewer().refresh(true);
          }
        }
      });
    }
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivityListener#beforeCheckin(com.dranero.dtr.client.lib.vfs.IVfsActivity)
   */
  public void beforeCheckin(IVfsActivity activity) {
    // nothing to do
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivityListener#created(com.dranero.dtr.client.lib.vfs.IVfsActivity)
   */
  public void created(final IVfsActivity activity) {
    final String METHOD = "created";
    LOCATION.pathT(METHOD, ENTERING);

    try {
      if(m_viewType != null && m_viewType.equals("ACTIVITY_OPEN")) {
        //only activities of the current input are updated
        if(getTreeViewer().getInput() == activity.getVersionedFileSystemManager()) {
          // The refresh is posted to the display thread, because refreshViewer must run in the UI
          // thread. The input test above uses identity, so only events from the exact manager
          // instance shown here are handled.
          getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
            public void run() {
              
              IVfsWorkspace ws = activity.getWorkspace();
              
              // If the workspace node is already shown, only it is refreshed. Otherwise the full
              // refresh lets the node appear.
              if(getTreeViewer().testFindItem(ws) != null) {
                refreshViewer(ws);
              }
              else {
                // the workspace is not shown yet, perform a full refresh
                refreshViewer(null);
              }
            }
          });
        }
      }
    }
    finally {
      LOCATION.pathT(METHOD, EXITING);
    }
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivityListener#deleted(com.dranero.dtr.client.lib.vfs.IVfsActivity)
   */
  public void deleted(final IVfsActivity activity, VfsActivityState oldState) {
    final String METHOD = "deleted";
    LOCATION.pathT(METHOD, ENTERING);
 
    try {
      if (m_viewType != null && m_viewType.equals("ACTIVITY_OPEN")) {
        //only activities of the current input are updated
        if (getTreeViewer().getInput() == activity.getVersionedFileSystemManager()) {
          getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
            public void run() {
              try {
                IVfsWorkspace ws = activity.getWorkspace();
                // Example: 0 open and 2 empty activities gives 2, so only this workspace is
                // refreshed. 0 and 0 gives 0, so the whole tree is refreshed, because the
                // workspace node itself may have to change.
                if(ws.getActivities(VfsActivityState.OPEN).length + ws.getEmptyActivities().length > 0) {
                  //refresh this workspace with its children
                  refreshViewer(ws);
                }
                else {
                  //refresh the entire tree
                  refreshViewer(null);
                }
              }
              catch (VfsException e) {
                LogUtil.logCaughtException(LOCATION, e);
              }
            }
          });
        }
      }
    }
    finally {
      LOCATION.pathT(METHOD, EXITING);
    }

  }
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivityListener#itemsAddedOrRemoved(com.dranero.dtr.client.lib.vfs.IVfsActivity)
   */
  public void itemsAddedOrRemoved(final IVfsActivity activity) {
    final String METHOD = "itemsAddedOrRemoved(IVfsActivity)";
    LOCATION.pathT(METHOD, ENTERING);

    try {
      if(m_viewType != null && m_viewType.equals("ACTIVITY_OPEN") ) {
        //only activities of the current input are updated
        if(getTreeViewer().getInput() == activity.getVersionedFileSystemManager()) {
          getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
            public void run() {
              // The activity is refreshed only if it is shown in the tree.
              refreshViewer(activity);
            }
          });
        }
      }
    }
    finally {
      LOCATION.pathT(METHOD, EXITING);
    }

  }
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivityListener#stateChanged(com.dranero.dtr.client.lib.vfs.IVfsActivity, com.dranero.dtr.client.lib.vfs.VfsActivityState)
   */
  public void stateChanged(final IVfsActivity activity, VfsActivityState oldState) {
    final String METHOD = "stateChanged";
    
    LOCATION.pathT(METHOD, ENTERING);
    
    try {
      // Only a transition into CLOSED is handled, and it is handled for both activity view types.
      // getState may throw VfsException, which is logged below and aborts the update.
      if (activity.getState() == VfsActivityState.CLOSED) {
        //only activities of the current input are updated
        if (getTreeViewer().getInput() == activity.getVersionedFileSystemManager()) {
          final IVfsWorkspace ws = activity.getWorkspace();
          
          getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
            public void run() {
              //test if the workspace is already included
              if(getTreeViewer().testFindItem(ws) != null) {
                
                if (m_viewType != null && m_viewType.equals("ACTIVITY_CLOSED")) {
                  //refresh the entire workspace
                  refreshViewer(ws);
                }
                else if (m_viewType != null && m_viewType.equals("ACTIVITY_OPEN")) {
                  //check new state of the workspace
                  try {
                    if(ws.getActivities(VfsActivityState.OPEN).length + ws.getEmptyActivities().length > 0) {
                      //refresh this workspace with its children
                      refreshViewer(ws);
                    }
                    else {
                      //refresh the entire tree
                      refreshViewer(null);
                    }
                  }
                  catch (VfsException e) {
                    LogUtil.logCaughtException(LOCATION, e);
                  }
                }
              }
              else {
                // the workspace is not shown yet, perform a full refresh
                refreshViewer(null);
              }
            }
          });
        }
      }
    }
    catch (VfsException e) {
      LogUtil.logCaughtException(LOCATION, e);
    }
    finally {
      LOCATION.pathT(METHOD, EXITING);
    }
    
  }
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivityListener#nameOrDescriptionChanged(com.dranero.dtr.client.lib.vfs.IVfsActivity)
   */
  public void nameOrDescriptionChanged(final IVfsActivity activity) {
    final String METHOD = "nameOrDescriptionChanged";
    LOCATION.pathT(METHOD, ENTERING);
 
    try {
      if(getTreeViewer().getInput() == activity.getVersionedFileSystemManager()) {
        getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
          public void run() {
            if (m_viewType != null && m_viewType.equals("ACTIVITY_OPEN")) {
              //ensure that the activity is there and refresh it
              if(getTreeViewer().testFindItem(activity) != null) {
                // After the change the activity is refreshed and selected, but only when its item
                // is shown.
                refreshViewer(activity);
                getTreeViewer().setSelection(new StructuredSelection(activity));
              }
            }
          }
        });
      }
    }
    finally {
      LOCATION.pathT(METHOD, EXITING);
    }
    
  }
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener#activityStateChanged(com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem, com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState)
   */
  public void activityStateChanged(final IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState stateChanged) {
    final String METHOD = "activityStateChanged";
    LOCATION.pathT(METHOD, ENTERING);

    try {
      if (m_viewType != null) {
        // Any typed view refreshes the item here, when the item's manager is the current input.
        if (getTreeViewer().getInput() == folderItem.getVersionedFileSystemManager()) {
          getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
            public void run() {
              refreshViewer(folderItem);
            }
          });
        }
      }
    }
    finally {
      LOCATION.pathT(METHOD, EXITING);
    }

  }

  /* (non-Javadoc)
  * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener#itemsAddedOrRemoved(com.dranero.dtr.client.lib.vfs.IVfsGenericFolder)
  */
 public void itemsAddedOrRemoved(final IVfsGenericFolder folder) {
   final String METHOD = "itemsAddedOrRemoved(IVfsGenericFolder)";
   LOCATION.pathT(METHOD, ENTERING);

   try {
     if (m_viewType != null && m_viewType.equals("FOLDER_ITEM")){
       // The flag is set by a double-click on a folder just before expandToLevel. The first folder
       // event seen by a FOLDER_ITEM view after that is skipped, and the flag is cleared. Only one
       // event is ever suppressed per double-click.
       if(m_isExpandEvent){
         //no further action on an expand event caused by a double click
         m_isExpandEvent = false;
         return;
       }
       
       if(getTreeViewer().getInput() == folder.getVersionedFileSystemManager()) {
         getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
           public void run() {
             refreshViewer(folder);
           }
         });
       }
     }
   }
   finally {
     LOCATION.pathT(METHOD, EXITING);
   }

 }

 /* (non-Javadoc)
  * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener#locationStateChanged(com.dranero.dtr.client.lib.vfs.IVfsFolderItem, com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState)
  */
 public void locationStateChanged(final IVfsFolderItem folderItem, VfsFolderItemLocationState stateChanged) {
   final String METHOD = "locationStateChanged";
   LOCATION.pathT(METHOD, ENTERING);
   
   try {
     if (getTreeViewer().getInput() == folderItem.getVersionedFileSystemManager()) {
       getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
         public void run() {
           //do not refresh released items
           if (folderItem.isReleased()) { 
             return; 
           }
           else {
             refreshViewer(folderItem);
           }
         }
       });
     }
   }
   finally {
     LOCATION.pathT(METHOD, EXITING);
   }
 }

 /* (non-Javadoc)
  * @see com.dranero.dtr.client.lib.vfs.IVfsVersionListener2#versionOnFolderItemChanged(com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem, com.dranero.dtr.client.lib.vfs.IVfsVersion)
  */
 public void versionOnFolderItemChanged(final IVfsActivityRecordedFolderItem folderItem, IVfsVersion newVersion) {
   final String METHOD = "versionOnFolderItemChanged";
   LOCATION.pathT(METHOD, ENTERING);
    
   try {
     if (getTreeViewer().getInput() == folderItem.getVersionedFileSystemManager()) {
       getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
         public void run() {
           refreshViewer(folderItem);
         }
       });
     }
   }
   finally {
     LOCATION.pathT(METHOD, EXITING);
   }
 }

 /* (non-Javadoc)
  * @see com.dranero.dtr.client.lib.vfs.IVfsVersionListener#stateOnActivityElementChanged(com.dranero.dtr.client.lib.vfs.IVfsActivityElement)
  */
 public void stateOnActivityElementChanged(final IVfsActivityElement activityElement) {
   final String METHOD = "stateOnActivityElementChanged";
   LOCATION.pathT(METHOD, ENTERING);
   
   try {
     if (getTreeViewer().getInput() == activityElement.getAsVersion().getVersionedFileSystemManager()) {
       getTreeViewer().getControl().getDisplay().asyncExec(new Runnable() {
         public void run() {
           //do not refresh invalid elements
           if (!activityElement.isInvalid()) { 
             refreshViewer(activityElement);
           }
         }
       });
     }
   }
   finally {
     LOCATION.pathT(METHOD, EXITING);
   }
 }

 /**
  * This class provides a TreeViewer that will set the busy cursor for
  * tree expands exactly like it should be done for all tree viewers
  * that potentially handle huge amounts of data and thus expanding
  * items might take some time.
 */
 private static class WaitCursorTreeViewer extends TreeViewer {
  final RepositoryTreeViewer outer;
  
  WaitCursorTreeViewer(final RepositoryTreeViewer outer, Composite parent, int treeStyle) {
    super(parent, treeStyle);
    this.outer = outer;
  }

  /**
   * Expansion runs with a busy cursor, because loading children from the repository can be slow.
   */
  protected void handleTreeExpand(final TreeEvent event) {
     BusyIndicator.showWhile(this.getControl().getDisplay(), new Runnable() {
      public void run() {
        WaitCursorTreeViewer.super.handleTreeExpand(event);
      }
    });
  }
}
  
}
