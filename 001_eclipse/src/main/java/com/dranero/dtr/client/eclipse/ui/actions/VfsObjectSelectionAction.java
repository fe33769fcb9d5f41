package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.VFSAdaptableWrapper;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.part.ViewPart;

/**
 * Superclass for Object Contribution Actions. This class tracks the active part
 * so that when an action is performed, it knows which part is active. Certain
 * subclasses may require this.
 */

// The subclass should decide whether the selection is convertable for the action,
// this superclass will communicate with this subclass for the results.

public abstract class VfsObjectSelectionAction
  implements IObjectActionDelegate, IExecutableExtension {

  private final static Location LOCATION = Location.getLocation(VfsObjectSelectionAction.class);

  // The associated targetPart (view, editor or...). If there is no targetPart
  // then this field is null.
  protected IWorkbenchPart m_targetPart;

  // The configElement is used to pass parameters to the action as defined in
  // the plugin.xml file. If there is no configElement then the field is null.
  private IConfigurationElement m_configuration;

  private IStructuredSelection m_selectedElement;

  /**
   * A shared zero-length array for subclasses to return instead of allocating a new one.
   */
  protected static final Object[] EMPTY_OBJECTS= new Object[0];

  // Subclasses should decide whether the selection is suitable for this Action
  protected abstract boolean isEnabled(IStructuredSelection p_selection);

  // ** Subclasses should say whether they can work with multiple selection or not
  protected abstract boolean allowedMultipleSelection();

  // ** Subclasses should handle the selection and actually do the logic of the Action

  // ProgressMonitor is needed only if subclass says they run within WorkerThread
  // If subclass says - do not run within WorkerThread, then this ProgressMonitor is null
  protected abstract void
    execute(IStructuredSelection p_selection, IAction p_action, IVfsProgressMonitor p_progressMonitor);

  // Subclasses should decide whether they run in WorkerThread(true), or not(false)
  protected abstract boolean runWithinWorkerThread();


  /**
   * The part may be null. getShell() and showMessage() handle that case.
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    m_targetPart = targetPart;
  }

  /* (non-Javadoc)
   * org.eclipse.core.runtime.IExecutableExtension#setInitializationData
   * (org.eclipse.core.runtime.IConfigurationElement, java.lang.String,
   * java.lang.Object)
   */
  public void setInitializationData(
    IConfigurationElement config,
    String propertyName,
    Object data)
    throws CoreException {
    m_configuration = config;
  }

  /* (non-Javadoc)
   * @see IActionDelegate#selectionChanged
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // This method is called when the user clicks on an item in a workbench
    // part. This marks the selection as well as if the action Enables/Disables
    // its self and the action is applied to it.

    // Forget the previously saved selection:
    resetSavedSelection();

    // No action to enable or disable
    if (action == null) {
      return;
    }

    // The selection is in wrong format
    if (!(selection instanceof IStructuredSelection)) {
      action.setEnabled(false);
      return;
    }

    // A view's own menu action (IViewActionDelegate) gets the view's selection with its elements
    // wrapped by the view's VFSAdaptableSelectionProvider: the elements themselves are checked.
    if (((IStructuredSelection) selection).getFirstElement() instanceof VFSAdaptableWrapper) {
      Object[] elements = ((IStructuredSelection) selection).toArray();
      for (int i = 0; i < elements.length; i++) {
        elements[i] = ((VFSAdaptableWrapper) elements[i]).getSource();
      }
      selection = new StructuredSelection(elements);
    }

    // The raw selection is stored before it is checked, so getSelectedProjectResources() and the
    // fallback in getSelectionForAction() see it even when the checks below disable the action.
    m_selectedElement = (IStructuredSelection) selection;

    try {
      // The conversion result is kept in the shared SelectionUtil singleton. isConvertionFailed(),
      // getConvertedSelection() and run() all read that state, so this call must come first.
      SelectionUtil.getInstance().checkSelection(m_selectedElement);
    } catch (VfsException exception) {
      showErrorMessage(exception.getMessage());
      LogUtil.logCaughtException(LOCATION, exception);
      action.setEnabled(false);
      return;
    }

    // The conversion of selection was failed
    if (SelectionUtil.getInstance().isConvertionFailed()) {
      action.setEnabled(false);
      return;
    }

    // The selection is not appropriate in the view. With nothing selected in the view, the subclass
    // decides for a view's own menu action.
    if (!isSelectionPlausible(m_selectedElement)) {
      action.setEnabled(m_selectedElement.isEmpty() && this instanceof IViewActionDelegate && isEnabled(m_selectedElement));
      return;
    }

    // From here we should get only IVfsFolderItems
    IStructuredSelection converterSelection =
      SelectionUtil.getInstance().getConvertedSelection();

    // The selection is empty
    if ((converterSelection == null) || (converterSelection.size() == 0)) {
      action.setEnabled(false);
      return;
    }

    // The subclass should make the final verdict about the enablement of the action
    action.setEnabled(isEnabled(converterSelection));
  }

  private void resetSavedSelection() {
    m_selectedElement = null;
  }

  private boolean isSelectionPlausible(IStructuredSelection selection) {
    // Only the raw selection is checked here. An empty selection is always rejected, and a
    // selection of two or more is rejected unless the subclass allows multiple selection.
    if (selection.isEmpty()
      || ((selection.size() > 1) && (!allowedMultipleSelection()))) {
      return false;
    }
    return true;
  }

  protected IResource[] getSelectedProjectResources() {
    List selectedResources = new ArrayList();
    if (m_selectedElement != null && !m_selectedElement.isEmpty()) {
      Iterator i = m_selectedElement.iterator();
      while (i.hasNext()) {
        Object next = i.next();
        // Elements are accepted directly as IResource or through their IResource adapter. Anything
        // else is skipped, so the result can be an empty array.
        if (next instanceof IResource) {
          selectedResources.add(next);
        } else if (next instanceof IAdaptable) {
          IAdaptable adaptable = (IAdaptable) next;
          Object adapter = adaptable.getAdapter(IResource.class);
          if (adapter instanceof IResource) {
            selectedResources.add(adapter);
          }
        }
      }
    }
    return (IResource[]) selectedResources.toArray(new IResource[selectedResources.size()]);
  }

  protected Shell getShell() {
    // Without a target part, this falls back to the active shell of the default display, which can
    // be null when no shell is active.
    if (m_targetPart != null)
      return m_targetPart.getSite().getShell();
    return Display.getDefault().getActiveShell();
  }

  private IStructuredSelection getSelectionForAction() {
    // The converted selection of folder items is used when present. Otherwise the raw workbench
    // selection is used.
    if (getFolderItemsFromSelectedResources() != null) {
      return getFolderItemsFromSelectedResources();
    } else {
      return m_selectedElement;
    }
  }

  /**
  * Helper method to get item based on ID from a config element. If not found
  * return default, or "?" if the default is empty.
  * 
  */

  protected String getConfigProperty(String property, String defaultString) {
    String raw = null;
    if (m_configuration != null) {
      raw = m_configuration.getAttribute(property);
      // An empty attribute counts as missing. For example, an attribute of "" with a null default
      // returns "?".
      if (raw != null && !raw.equals(""))
        return raw;
    }

    if (defaultString == null || defaultString.equals("")) {
      return "?";
    }

    return defaultString;
  }

  //Checks if ONE is the action enabled
  protected boolean isActionEnabled(IVfsFolderItem folderItem, VfsActionOnFolderItem action) {

    if (folderItem != null) {
      VfsActionOnFolderItem[] actionArray =
        SelectionUtil.getInstance().getAllowedActions(folderItem);
      for (int i = 0; i < actionArray.length; i++) {
        // Allowed actions are compared by identity, not equals().
        if (actionArray[i] == action) {
          return true;
        }
      }
      return false;
    }
    return false;

  }

  //Checks if ONE is the action enabled
  protected boolean isActionEnabled(IVfsActivity activity, VfsActionOnActivity action) {

    if (activity != null) {
      try {

        VfsActionOnActivity[] actionArray =
          SelectionUtil.getInstance().getAllowedActions(activity);
        if (actionArray != null) {
          for (int i = 0; i < actionArray.length; i++) {
            if (actionArray[i] == action) {
              return true;
            }
          }
        } else {
          return false;
        }
      } catch (VfsException exception) {
        showErrorMessage(exception.getMessage());
        LogUtil.logCaughtException(LOCATION, exception);
      }
    }
    return false;

  }

  protected boolean comeSelectionsFromSameWorkspace(IStructuredSelection selection) {
    return SelectionUtil.getInstance().comeSelectionsFromSameWorkspace(selection);
  }

  protected boolean isSelectedInView(String viewId) {

    if (viewId != null) {

      if (m_targetPart instanceof RepositoryView) {
        // A RepositoryView is matched on its own view ID, case-sensitively. Other view parts are
        // matched on the site id, ignoring case.
        return viewId.equals(((RepositoryView) m_targetPart).getViewID());
      } else {
        if (m_targetPart instanceof ViewPart) {
          IViewSite viewSite = ((ViewPart) m_targetPart).getViewSite();
          if (viewSite != null) {
            return viewId.equalsIgnoreCase(viewSite.getId());
          }
        }
      }

    }
    return false;
  }

  protected Object[] getParentObjectForTreeSelection(
    Object currentObject,
    int parentLevel) {
    Set result = new HashSet();
    // Only a RepositoryView has a tree to walk. Any other part yields an empty array.
    if (m_targetPart instanceof RepositoryView) {
      // A level below 1 returns the object itself, without looking at the tree.
      if (parentLevel < 1) {
        return new Object[] { currentObject };
      }

      // A HashSet holds the parents, so several selected tree items that lead to the same data are
      // returned once, in no particular order.
      Set parents = new HashSet();
      TreeItem[] selected =
        ((RepositoryView) m_targetPart).getRepositoryTreeViewer().getTreeViewer().getTree().getSelection();
      for (int i = 0; i < selected.length; i++) {
        if (selected[i].getData().equals(currentObject))
          parents.add(selected[i]);
      }
      Iterator iter = parents.iterator();
      while (iter.hasNext()) {
        TreeItem currentItem = (TreeItem) iter.next();

        // Goes up in the tree to get the wanted level
        for (int i = 0; i < parentLevel; i++) {
          currentItem = currentItem.getParentItem();
          // The climb has passed the top-level items. That item contributes nothing, so with
          // parentLevel 2 a child of a top-level item yields no result.
          if (currentItem == null)
            break;
        }
        if (currentItem != null) {
          result.add(currentItem.getData());
        }
      }
    }
    return result.toArray();
  }

  /**
  * General function to communicate with the User
  * 
  */
  protected void showMessage(String p_message, int messageType) {

    if (m_targetPart instanceof IViewPart) {

      IStatusLineManager statusLineManager =
        ((IViewPart) m_targetPart).getViewSite().getActionBars().getStatusLineManager();

      // Both the error and the plain message are reset first, so a stale error does not stay
      // visible alongside the new message.
      statusLineManager.setErrorMessage(null);
      statusLineManager.setMessage(null);
      // Message types are 1 for info, 2 for warning and 3 for error. Any other value is shown as
      // plain text.
      switch (messageType) {

        case 1 :
          statusLineManager.setMessage(Dialog.getImage("dialog_messasge_info_image"), p_message);
          break;

        case 2 :
          statusLineManager.setMessage(Dialog.getImage("dialog_messasge_warning_image"), p_message);
          break;

        case 3 :
          statusLineManager.setErrorMessage(Dialog.getImage("dialog_message_error_image"), p_message);
          break;

        default :
          statusLineManager.setMessage(p_message);
      }

    } else { // Write to the log, because we are not in a View

      switch (messageType) {

        case 1 :
          Logbook.getInfoChapter().println(p_message);
          break;

        case 2 :
          Logbook.getWarnChapter().println(p_message);
          break;

        case 3 :
          Logbook.getErrorChapter().println(p_message);
          break;

        default :
          Logbook.getPlainChapter().println(p_message);
      }
    }
  }

  protected void showErrorMessage(String p_message) {
    showMessage(p_message, 3);
  }

  public IStructuredSelection getFolderItemsFromSelectedResources() {
    return SelectionUtil.getInstance().getConvertedSelection();
  }

  protected IResource getProjectResource(IVfsFolderItem folderItem) {
    if (folderItem != null) {
      IVirtualFile localFile = folderItem.getLocalFile();
      if (localFile == null) {
        return null;
      }

      try {
        // Files map to an IFile and folders to a container, both by canonical local path. A folder
        // item without a local file, or a path that cannot be resolved, gives null.
        if (folderItem.asFile() != null) {
          return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(
            new Path(localFile.getCanonicalPath()));
        } else {
          return ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(
            new Path(localFile.getCanonicalPath()));
        }
      } catch (IOException ioException) {
        LogUtil.logException(LOCATION, ioException);
      }
    }
    return null;
  }

  protected IResource getProjectResource(IVfsVersion version, IVfsWorkspace workspace) {
    if (version != null) {
      try {
        // Resolves the version to its file in the given workspace. A VfsException is logged and
        // gives null.
        return getProjectResource(version.getCorrespondingFile(workspace));
      } catch (VfsException exception) {
        LogUtil.logCaughtException(LOCATION, exception);
      }
    }
    return null;
  }

  protected boolean isIgnoredForAdding(IVfsFolderItem folderItem) {
    return isIgnoredForAdding(getProjectResource(folderItem));
  }

  protected boolean isIgnoredForAdding(IResource resource) {
    return SelectionUtil.getInstance().isIgnoredForAdding(resource);
  }

  /**
   * Executes the action.
   * 
   * @param action The action proxy that handles the presentation portion of the action
   */

  //Our starting point
  public void run(IAction action) {

    if (m_targetPart instanceof IViewPart) {

      // Both status-line texts are cleared on the UI thread before the action starts, so an
      // earlier message is not left on display.
      Display.getDefault().syncExec(new Runnable() {
        public void run() {
          IViewSite viewSite = ((IViewPart) m_targetPart).getViewSite();
          IStatusLineManager statusLineManager = viewSite.getActionBars().getStatusLineManager();
          statusLineManager.setErrorMessage(null);
          statusLineManager.setMessage(null);
        }
      });
    }

    IStructuredSelection selection = getSelectionForAction();
    if (selection == null) {
      showErrorMessage("Selection is <null>.");
      return;
    }

    if (showCommandOutputViewBeforeExecution()) {
      openCommandOutputView();
    }

    // On the worker path, execute runs in the calling thread with a progress monitor. Otherwise it
    // runs on the UI thread with a null monitor, as the execute contract states.
    if (runWithinWorkerThread()) {
      // Execute within WorkerThread:
      IVfsProgressMonitor progressMonitor = new WorkerThreadProgressMonitor(m_targetPart);
      execute(selection, action, progressMonitor);

    } else {
      // Execute within EDT:
      Display.getDefault().syncExec(new Runnable() {
        public void run() {
          execute(selection, action, null);
        }
      });
    }

    // The current selection has been handled, so we clear out the caches
    SelectionUtil.getInstance().clearCaches();
  }

  /**
   * Returns <code>true</code> if the final vfs action is executed with a
   * <code>DtrJobProgressMonitor</code>.
   * 
   * Default implementation returns <code>true</code>.
   */
  protected boolean executeFinalVfsActionWithProgressMonitor() {
    return true;
  }

  /**
  * Returns <code>true</code> if the final vfs action is executed with
  * a <code>WorkerThreadProgressMonitor</code>.
  * <p>
  * Default implementation returns <code>!executeFinalVfsActionWithProgressMonitor()</code>.
  * <p>
  */
  protected boolean executeFinalVfsActionWithWorkerThreadProgressMonitor() {
    return !executeFinalVfsActionWithProgressMonitor();
  }

  /**
   * Executes the passed vfs action with a <code>DtrJobProgressMonitor</code> if
   * <code>executeFinalVfsActionWithProgressMonitor()</code> returns
   * <code>true</code>, otherwise with a <code>WorkerThreadProgressMonitor</code>.
   * The action runs asynchronously if <code>runWithinWorkerThread()</code>
   * returns <code>true</code>, otherwise synchronously.
   *
   * @param   action        the vfs action to execute.
   */
  protected void executeFinalVfsAction(IVfsAction action) {

    // The monitor type depends only on executeFinalVfsActionWithProgressMonitor().
    // runWithinWorkerThread() independently chooses whether the action runs asynchronously or
    // synchronously.
    if (executeFinalVfsActionWithProgressMonitor()) {
      IVfsBasicProgressMonitor progressMonitor = new DtrJobProgressMonitor(m_targetPart);
      action.setProgressMonitor(progressMonitor);

    } else {
      IVfsProgressMonitor progressMonitor = new WorkerThreadProgressMonitor(m_targetPart);
      action.setProgressMonitor(progressMonitor);
    }

    if (runWithinWorkerThread()) {
      VfsActionManager.getInstance().doAsynchronously(action);

    } else {
      VfsActionManager.getInstance().doSynchronously(action);
    }
  }

  protected boolean showCommandOutputViewBeforeExecution() {
    return false;
  }

  protected void openCommandOutputView() {

    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        // The busy cursor shows on the display of getShell(). A missing window or page is reported
        // as an error, while a failure to open the view is only logged.
        BusyIndicator.showWhile(
          getShell().getDisplay(),
          new Runnable() {
            public void run() {
              IWorkbenchWindow actWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

              if (actWindow == null) {
                showErrorMessage("Active window is <null>.");
                return;
              }

              IWorkbenchPage actPage = actWindow.getActivePage();
              if (actPage == null) {
                showErrorMessage("Active page is <null>.");
                return;
              }

              try {
                actPage.showView("com.dranero.dtr.client.eclipse.ui.loggerview");
              } catch (PartInitException exception) {
                LogUtil.logException(LOCATION, exception);
              }
            }
          });
      }
    });
  }

  protected void showInConflictView(final IVfsWorkspace workspace) {
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        BusyIndicator.showWhile(
          getShell().getDisplay(),
          new Runnable() {
            public void run() {
              if (workspace != null) {
                RepositoryView repositoryView = openIntegrationConflictView();
                if (repositoryView != null) {
                  TreeViewer treeViewer = repositoryView.getRepositoryTreeViewer().getTreeViewer();
                  if (treeViewer != null) {
                    // Expanding two levels makes the tree create items for the top levels, so
                    // setSelection can reveal the workspace. A null from testFindItem means no
                    // tree item exists for it, for example because a filter hides it.
                    treeViewer.expandToLevel(2);
                    treeViewer.setSelection(new StructuredSelection(workspace), true);
                    if (treeViewer.testFindItem(workspace) == null) {
                      showErrorMessage("Could not find the workspace \"" + workspace.getAbsoluteRemotePath() + "\". Check your workspace filter settings.");
                    } else {
                      treeViewer.expandToLevel(workspace, 1);
                    }
                  }
                }
              } else {
                showErrorMessage("Could not find the corresponding workspace in Integration Conflict View.");
              }
            }
          });
      }
    });
  }

  protected RepositoryView openIntegrationConflictView() {

    IWorkbench workbench = PlatformUI.getWorkbench();
    IWorkbenchPage activePage = null;
    IWorkbenchWindow actWindow = workbench.getActiveWorkbenchWindow();

    if (actWindow == null) {
      return null;
    }

    activePage = actWindow.getActivePage();
    if (activePage == null) {
      return null;
    }

    // See if view is already open:    
    IViewPart repoBrowserView = null;
    IViewReference[] refs = activePage.getViewReferences();
    for (int i = 0; i < refs.length; i++) {
      // getView(false) does not restore a view that is not yet instantiated. Such a view is
      // treated as closed and is opened again below.
      IViewPart view = refs[i].getView(false);
      if (view instanceof RepositoryView)
        if (((RepositoryView) view).getViewID().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenCollisionView")) {
          repoBrowserView = view;
          break;
        }
    }

    // If not, open it:
    if (repoBrowserView == null) {
      try {

        // Switching perspective can replace the active page, so the page is read again before the
        // view is shown.
        if (!activePage.getPerspective().getId().equals("com.dranero.dtr.client.eclipse.DTRPerspective")) {
          workbench.showPerspective("com.dranero.dtr.client.eclipse.DTRPerspective", actWindow);
          activePage = actWindow.getActivePage();
        }
        repoBrowserView = activePage.showView("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenCollisionView");

      } catch (WorkbenchException exception) {
        LogUtil.logException(LOCATION, exception);
      }
    }

    // Select the Integrattion conflict view:
    if (repoBrowserView instanceof RepositoryView) {
      activePage.activate(repoBrowserView);
      repoBrowserView.setFocus();
    }
    // Record the part that is active now as the target, so later status-line messages and
    // getShell() use it rather than the part that started the action. If the view could not be
    // shown, the cast below returns null.
    setActivePart(null, activePage.getActivePart());
    return (RepositoryView) repoBrowserView;
  }

  protected String[] getFilesWithIntegrationConflict(IVfsActivityRecordedFolderItem[] changedFiles) {

    ArrayList resultList = new ArrayList();
    for (int i = 0; i < changedFiles.length; i++) {
      // Only file entries are examined, and only their names are returned, in input order.
      if (changedFiles[i] instanceof IVfsFile) {
        if (changedFiles[i].asFile().hasIntegrateConflict()) {
          resultList.add(changedFiles[i].getName());
        }
      }
    }
    return (String[]) resultList.toArray(new String[resultList.size()]);
  }
}
