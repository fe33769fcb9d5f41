package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

/**
 * Action can set default activity.
 */
public class SetDefaultActivityAction extends VfsObjectSelectionAction {

  private static final String MSG_DLG_TITLE = "Select Default Activity";
  private static final String MSG_DLG_MESSAGE_1 =
    "Currently you do not have any open activity for workspace";
  private static final String MSG_DLG_MESSAGE_2 = "A default activity will be used on demand.";

  private static final Location LOCATION = Location.getLocation(SetDefaultActivityAction.class);

  /**
   * Single selection only, so execute reads just the first element.
   */
  protected boolean allowedMultipleSelection() {
    return false;
  }

  /**
   * @return <code>true</code> if one of them is true: selected object is a workspace; selected object is
   *         <code>IVfsActivity</code> which is open and is not default; <code>false</code> otherwise
   */
  protected boolean isEnabled(IStructuredSelection selection) {
    Object selectedItem = selection.getFirstElement();
    if (selectedItem instanceof IVfsWorkspace) {
      return true;
    }
    if (selectedItem instanceof IVfsActivity) {
      // A VfsException while checking the activity shows the error and leaves the action disabled.
      try {
        if (((IVfsActivity) selectedItem).isOpen() && !((IVfsActivity) selectedItem).isDefaultActivity()) {
          return true;
        }
      } catch (VfsException x) {
        showErrorMessage(x.getMessage());
        LogUtil.logCaughtException(LOCATION, x);
      }
    }
    return false;
  }

  /**
   * Runs on the calling thread because execute opens dialogs on getShell().
   */
  protected boolean runWithinWorkerThread() {
    return false;
  }

  protected void execute(
    IStructuredSelection selection,
    IAction act,
    IVfsProgressMonitor workerThreadMonitor) {

    Object selectedItem = selection.getFirstElement();
    try {
      // selection contains only one item
      if (selectedItem instanceof IVfsWorkspace) {
        // With no open and no empty activities there is nothing to choose from. The user is told a
        // default activity will be used on demand, and the workspace is still registered.
        IVfsWorkspace ws = (IVfsWorkspace) selectedItem;
        // if there is no activity show message box, otherwise show activity selection dialog
        if (ws.getActivities(VfsActivityState.OPEN).length
          + ws.getEmptyActivities().length < 1) {
          // show message box
          String wsName = ws.getDisplayName();
          MessageDialog.openInformation(
            getShell(),
            MSG_DLG_TITLE,
            MSG_DLG_MESSAGE_1 +
            " \"" + wsName + "\".\n" +
            MSG_DLG_MESSAGE_2);
          // open console view only if the workspace is not yet using a default activity
          if (!WorkspacesWithDefaultActivity.usingDefaultActivity(ws)) {
            openCommandOutputView();
          }
          // register workspace as using a default activity
          WorkspacesWithDefaultActivity.addWorkspace(ws);
        } else {
          // show activity selection dialog
          SelectActivityDialog selectActivity = new SelectActivityDialog(getShell(), ws);
          // Cancelling the dialog changes nothing. Only the first selected activity becomes the
          // default.
          if (selectActivity.open() == Window.OK) {
            ws.setDefaultActivity(selectActivity.getActivitySelection()[0]);
            // open console view only if the workspace is not yet using a default activity
            if (!WorkspacesWithDefaultActivity.usingDefaultActivity(ws)) {
              openCommandOutputView();
            }
            // register workspace since a new default activity was set
            WorkspacesWithDefaultActivity.addWorkspace(ws);
          }
        }
      }

      else if (selectedItem instanceof IVfsActivity) {
        IVfsWorkspace ws = ((IVfsActivity) selectedItem).getWorkspace();
        // sets passed activity as default activity
        ws.setDefaultActivity((IVfsActivity) selectedItem);
        // This check comes before addWorkspace so it sees the state from before this call.
        if (!WorkspacesWithDefaultActivity.usingDefaultActivity(ws)) {
          openCommandOutputView();
        }
        // register workspace since a new default activity was set
        WorkspacesWithDefaultActivity.addWorkspace(ws);
      }
    } catch (VfsException x) {
      // If setDefaultActivity throws, the workspace is not registered and the command output view
      // is not opened.
      showErrorMessage(x.getMessage());
      LogUtil.logCaughtException(LOCATION, x);
    }
  }

}
