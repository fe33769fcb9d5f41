package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.internal.IDtrUIPluginConstants;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.impl.VfsVersionRelation;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * <code>VersionRelationSelectionAction</code>
 * 
 * Action used for operations on version relations.
 */
public class VersionRelationSelectionAction extends VfsObjectSelectionAction {
  
  //attribute that holds the action to be done
  private static final String ACTION_NAME_ATTRIBUTE = "ActionName";
  private static final String NAVIGATE_TO_COLLISION_VIEW = "NavigateToCollisionView";
  private static final String UNDO_DISCARD = "UndoDiscard";

  private static final Location LOCATION = Location.getLocation(VersionRelationSelectionAction.class);

  
  protected boolean allowedMultipleSelection() {
    return false;
  }
  

  /**
   * Enabled only for a single version relation. UndoDiscard also needs a DISCARD_MERGE relation
   * whose creating activity is still OPEN. NavigateToCollisionView also needs a
   * PRED_SUCC_COLLISION relation, which the version graph hands as its integrate collision. Any
   * other action name is enabled for every relation. Names are compared ignoring case.
   */
  protected boolean isEnabled(IStructuredSelection selection) {

    if (selection.getFirstElement() instanceof IVfsIntegrateCollision)
      return isSelectedInView(IDtrUIPluginConstants.VIEW_ID_VERSION_GRAPH) && getConfigProperty(ACTION_NAME_ATTRIBUTE, null).equalsIgnoreCase(NAVIGATE_TO_COLLISION_VIEW);
    if (selection.getFirstElement() instanceof IVfsVersionRelation) {
      String actionName = getConfigProperty(ACTION_NAME_ATTRIBUTE, null);
      VfsVersionRelation versionRelation = (VfsVersionRelation) selection.getFirstElement();
      if (actionName.equalsIgnoreCase(UNDO_DISCARD)) {
        try {
          if (!(versionRelation.getRelationType() == VfsVersionRelationType.DISCARD_MERGE && 
              versionRelation.getCreatingActivity().getState() == VfsActivityState.OPEN))
            return false;
        } catch (VfsException exc) {
          // A failure while reading the creating activity is shown to the user and logged, and it
          // leaves the action disabled.
          showErrorMessage(exc.getMessage());
          LOCATION.errorT("Caught: " + exc.getMessage());
          return false;
        }
      }
      // This check runs for every action name, but it only rejects the collision-view navigation.
      if (versionRelation.getRelationType() != VfsVersionRelationType.PRED_SUCC_COLLISION && actionName.equalsIgnoreCase(NAVIGATE_TO_COLLISION_VIEW))
        return false;
      
      return true;
    }
    
    return false;
  }
  

  protected boolean runWithinWorkerThread() {
    return false;
  }
  

  protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
    // The name is read from config again here. A name matching neither constant does nothing.
    String actionName = getConfigProperty(ACTION_NAME_ATTRIBUTE, null);
    if (actionName.equalsIgnoreCase(UNDO_DISCARD)) {
      undoDiscard((VfsVersionRelation) selection.getFirstElement());
    }
    else if (actionName.equalsIgnoreCase(NAVIGATE_TO_COLLISION_VIEW)) {
      openCollisionView();
    }
  }

  
  private void openCollisionView() {
    
    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    try {
        // showView opens the view if it is not already open. Focus is then set only when the view
        // is a RepositoryView.
        IViewPart view = page.showView("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenCollisionView");
        if (view instanceof RepositoryView) {
          ((RepositoryView)view).setFocus();
        }
    } catch (PartInitException e) {
      // The error is shown and logged but not rethrown, so execute returns normally.
      showErrorMessage(e.getMessage());
      LogUtil.logException(LOCATION, e);
    }
  }
  
  
  /**
   * Reverts the discard of the relation's target version (the discard target), in the activity
   * that recorded the discard: the relation's creating activity, open as isEnabled requires.
   */
  private void undoDiscard(VfsVersionRelation versionRelation) {
    try {
      versionRelation.getSourceVersion().getVersionHistory().getVersion(versionRelation.getTargetVersionId())
        .undoDiscard(versionRelation.getCreatingActivity());
    } catch (VfsException x) {
      // The failure is shown and logged, as the other discard actions do.
      showErrorMessage(x.getMessage());
      LogUtil.logCaughtException(LOCATION, x);
    }
  }

}
