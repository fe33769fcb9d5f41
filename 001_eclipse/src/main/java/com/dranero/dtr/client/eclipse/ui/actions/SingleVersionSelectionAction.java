/*
 * Views or syncs to a single selected file version, choosing between the two by the ActionName
 * configuration property. A selection may be a version, a revision or an activity element, and
 * execute reduces each to an IVfsVersion along the same cases that isEnabled tests. Viewing opens
 * the version through OpenEditorAction with a workspace taken from the version tree view or from
 * the version's creator; syncing first works out a remote workspace path from the hosting dialog
 * or view and then calls syncToVersion on the version under a busy cursor. Both run on the UI
 * thread because runWithinWorkerThread returns false.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView;
import com.dranero.dtr.client.eclipse.ui.vtree.revisionHistory.RevisionHistoryDialog;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** SingleVersionSelectionAction - Views or syncs to the single selected file version.
  */
public class SingleVersionSelectionAction extends VfsObjectSelectionAction {

  /**
   * Name of the configuration property that selects the behavior; its value is compared, ignoring
   * case, with the two constants below.
   */
  private static final String ACTION_NAME_ATTRIBUTE = "ActionName";
  private static final String VIEW_VERSION          = "ViewVersion";
  private static final String SYNC_TO_VERSION       = "SyncToVersion";

  private static final Location LOCATION = Location
      .getLocation(SingleVersionSelectionAction.class);

  protected boolean allowedMultipleSelection()
  {
    return false;
  }

  protected boolean isEnabled(IStructuredSelection selectionSource)
  {
    Object currentVersion = selectionSource.getFirstElement();
    try {
      // Sync is refused for a version that isOpen reports open; viewing any file version is
      // allowed, and so is a missing or unknown ActionName.
      if (currentVersion instanceof IVfsVersion && ((IVfsVersion)currentVersion).isFile()) {
        IVfsVersion selectedVersion = (IVfsVersion)currentVersion;
        String actionName = getConfigProperty(ACTION_NAME_ATTRIBUTE, null);
        if (SYNC_TO_VERSION.equalsIgnoreCase(actionName)) {
          if (selectedVersion.isOpen()) {
            return false;
          }
          else {
           return true;
          }
        }
        else {
          return true;
        }
      }
      else if (currentVersion instanceof IVfsRevision && ((IVfsRevision)currentVersion).getVersion().isFile()) {
        return true;
      }
      if (currentVersion instanceof IVfsActivityElement) {
        return (((IVfsActivityElement)currentVersion).getAsVersion() != null);
      }
      else {
        return false;
      }
    }
    catch(VfsException ex) {
      showErrorMessage(ex.getMessage());
      LogUtil.logCaughtException(LOCATION, ex);
      return false;
    }
  }

  protected boolean runWithinWorkerThread()
  {
    return false;
  }

  protected void execute(IStructuredSelection selectionSource,
                         IAction action,
                         IVfsProgressMonitor workerThreadMonitor)
  {
    Object currentVersion = selectionSource.getFirstElement();
    IVfsVersion selectedVersion;
    // Each branch matches a case isEnabled accepts; the final branch casts without a check,
    // relying on isEnabled having let through only these three types.
    if (currentVersion instanceof IVfsVersion) {
      selectedVersion = (IVfsVersion)currentVersion;
    }
    else if (currentVersion instanceof IVfsRevision) {
      selectedVersion = ((IVfsRevision)currentVersion).getVersion();
    }
    else {
      selectedVersion = ((IVfsActivityElement)currentVersion).getAsVersion();
    }
    try {
      if (selectedVersion.isFile()) {
        String actionName = getConfigProperty(ACTION_NAME_ATTRIBUTE, null);
        // With no ActionName configured nothing runs and a warning goes to the log book; a name
        // matching neither constant does nothing.
        if (actionName != null) {
          if (actionName.equalsIgnoreCase(VIEW_VERSION)) {
            IVfsWorkspace workspace = null;
            // In the version tree view the workspace active there is used; elsewhere the workspace
            // that created the version.
            if (m_targetPart instanceof VersionTreeView) {
              workspace = ((VersionTreeView)m_targetPart).getActiveWorkspace();
            }
            else {
              workspace = selectedVersion.getCreatorWorkspace();
            }
            OpenEditorAction.showVersion(selectedVersion, workspace);
          }
          else if (actionName.equalsIgnoreCase(SYNC_TO_VERSION)) {
            syncToVersion(selectedVersion, currentVersion);
          }
        }
        else {
          Logbook.getWarnChapter(Logbook.BOTH).println("Unknown action !");
        }
      }


    }
    catch(VfsException ex) {
      showErrorMessage(ex.getMessage());
      LogUtil.logCaughtException(LOCATION, ex);
    }
  }

  /**
   * Resolves the remote workspace path from where the action was invoked: a revision history
   * dialog owning the active shell comes first, then the version tree view, then the repository
   * tree, where the node two levels above the selection must be a workspace. In any other case the
   * path stays null and is passed to syncToVersion as is.
   */
  private void syncToVersion(final IVfsVersion version, final Object selectedObject)
  {
    String workspacePath = null;
    Shell prntShell = m_targetPart.getSite().getShell().getDisplay().getActiveShell();

    if (prntShell.getData() instanceof RevisionHistoryDialog) {
      RevisionHistoryDialog histWnd = (RevisionHistoryDialog)prntShell.getData();
      workspacePath = histWnd.getWorkspace().getAbsoluteRemotePath();
    }
    else if (m_targetPart instanceof VersionTreeView) {
      IVfsWorkspace workspace = ((VersionTreeView)m_targetPart).getActiveWorkspace();
      // Without an active workspace the sync is abandoned after telling the user which workspace
      // path the view holds.
      if (workspace == null) {
        showErrorMessage("Unable to sync to this version: workspace object not found ( " + ((VersionTreeView)m_targetPart).getActiveWorkspacePath() + " )");
        return ;
      }
      workspacePath = workspace.getAbsoluteRemotePath();
    }
    else if (m_targetPart instanceof RepositoryView) {

      Object[] parentVersionArr = getParentObjectForTreeSelection(selectedObject, 2);
      if (parentVersionArr.length == 1 && parentVersionArr[0] instanceof IVfsWorkspace) {
        workspacePath = ((IVfsWorkspace)parentVersionArr[0]).getAbsoluteRemotePath();
      }
    }
    // Context and path are copied into final locals so the anonymous Runnable can read them.
    final IVfsContext context = version.getVersionedFileSystemManager().getCurrentContext();
    final String workspaceRemotePath = workspacePath;
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run()
      {
        try {
          // The sync runs synchronously on the UI thread under a busy cursor; failures are shown
          // and logged.
          version.syncToVersion(workspaceRemotePath, context);
        }
        catch(VfsException ex) {
          showErrorMessage(ex.getMessage());
          LogUtil.logException(LOCATION, ex);
        }
      }
    });
  }

}
