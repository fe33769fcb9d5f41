/*
 * Enables the version graph command for one selected file, activity element, or file version shown
 * in the repository view, and on execution opens the version tree view, gives it a workspace and
 * then reveals the selection there. isEnabled and getWorkspace both inspect only the first
 * selected element and branch on the same types. execute runs on the UI thread, because
 * runWithinWorkerThread returns false, and does its work under a busy cursor. The workspace for a
 * version is found from its parent nodes in the repository tree, so it is only looked up when the
 * target part is the RepositoryView.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView;
import com.dranero.dtr.client.eclipse.ui.vtree.revisionHistory.RevisionHistoryDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/* ShowVersionGraphAction - Version graph view selected version
 */
public class ShowVersionGraphAction extends VfsObjectSelectionAction {

  /**
   * Logging location.
   */
  private static final Location LOCATION = Location.getLocation(ShowVersionGraphAction.class);

  /**
   * Returning false declares that the action takes a single element; the other methods read only
   * the first one.
   */
  protected boolean allowedMultipleSelection()
  {
    return false;
  }
  
  protected boolean isEnabled(IStructuredSelection selectionSource)
  {
    Object firstSelection = selectionSource.getFirstElement();
    
    // A file qualifies unless its location state is LOCAL_ONLY or it is marked inconsistent.
    if (firstSelection instanceof IVfsFile
        && !((IVfsFile) firstSelection).getLocationState().equals(VfsFolderItemLocationState.LOCAL_ONLY)
        && !((IVfsFile) firstSelection).isInconsistent()) 
    {
      return true;
    }
    if (firstSelection instanceof IVfsVersion)
    {
      // A version is refused while the active shell carries a RevisionHistoryDialog as its data;
      // outside that dialog only a file version in the RepositoryView qualifies.
      Shell prntShell = m_targetPart.getSite().getShell().getDisplay().getActiveShell();
      if (prntShell.getData() instanceof RevisionHistoryDialog) {
        return false;
      }
      else if (m_targetPart instanceof RepositoryView) 
      {
        try
        {
          if (((IVfsVersion)firstSelection).isFile()) {
            return true;
          }
          else {
            return false;
          }
        }
        catch(VfsException ex)
        {
          // A failure while asking whether the version is a file is shown to the user and logged,
          // and leaves the action disabled.
          showErrorMessage(ex.getMessage());
          LogUtil.logCaughtException(LOCATION, ex);
          return false;
        }
      }
      else {
        return false;
      }
    } 
    else if ((firstSelection instanceof IVfsActivityElement)) {
      return true;
    }
    else {
      return false;
    }
  }

  protected boolean runWithinWorkerThread() 
  {
    return false;
  }
  
  protected void execute(final IStructuredSelection selectionSource, IAction action,
                         IVfsProgressMonitor workerThreadMonitor)
  {
    // showWhile runs the body synchronously on the display with a busy cursor.
    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
      public void run() 
      {
        IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = activeWindow.getActivePage();
        try
        {
          // showView opens the view, or activates it if already open, and throws PartInitException
          // when it cannot be created; the workspace handed over may be null when getWorkspace
          // finds none.
          IViewPart vtreeView = page.showView("com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView");
          if (vtreeView instanceof VersionTreeView)
          {
            ((VersionTreeView)vtreeView).setWorkspaceSelection(getWorkspace(selectionSource));
            ((VersionTreeView)vtreeView).selectReveal(selectionSource);
          }
        }
        catch(PartInitException ex)
        {
          showErrorMessage("Show version graph failed: " + ex.getMessage());
          LogUtil.logException(LOCATION, ex);
        }
      }
    }); 
  }

  /**
   * Returns the workspace the first selected element belongs to, or null when none is found. For a
   * version in the RepositoryView it checks the tree parents: the parent one level up for an
   * integrate collision, otherwise the node two levels up for a workspace.
   */
  private IVfsWorkspace getWorkspace(IStructuredSelection selectionSoure) 
  {
    IVfsWorkspace workspace = null;
    Object firstSelection = selectionSoure.getFirstElement();
    if (firstSelection instanceof IVfsFile) 
    {
      workspace = ((IVfsFile) firstSelection).getWorkspace();
    }
    else if (firstSelection instanceof IVfsVersion) 
    {
      IVfsVersion selVersion = (IVfsVersion) firstSelection;
      
      if (m_targetPart instanceof RepositoryView) 
      {
        Object[] parentCollArr = getParentObjectForTreeSelection(firstSelection, 1);
        if (parentCollArr.length == 1 && parentCollArr[0] instanceof IVfsIntegrateCollision) 
        {
          IVfsIntegrateCollision integrateCollision = (IVfsIntegrateCollision)parentCollArr[0];
          try
          {
            // Inside a collision, a version whose id matches the active version's id, ignoring
            // case, belongs to the collision's own workspace; any other version maps to the
            // workspace that created the integrated activity.
            if (selVersion.getVersionId().equalsIgnoreCase(integrateCollision.getActiveVersion().getVersionId()))
              workspace = integrateCollision.getWorkspace();
            else
              workspace = integrateCollision.getIntegratedActivity().getCreationWorkspace();
          }
          catch(VfsException ex)
          {
            // On failure the error is only logged and null is returned to the caller.
            LogUtil.logCaughtException(LOCATION, ex);
          }
        } 
        else 
        {
          Object[] parentVersionArr = getParentObjectForTreeSelection(firstSelection, 2);
          if (parentVersionArr.length == 1 && parentVersionArr[0] instanceof IVfsWorkspace)
            workspace = (IVfsWorkspace)parentVersionArr[0];
        }
      }
    } 
    else if (firstSelection instanceof IVfsIntegrateCollision) 
    {
      workspace = ((IVfsIntegrateCollision) firstSelection).getWorkspace();
    }
    else if (firstSelection instanceof IVfsActivityElement) 
    {
      workspace = ((IVfsActivityElement) firstSelection).getWorkspace();
    }
    return workspace;
  }
  
}
