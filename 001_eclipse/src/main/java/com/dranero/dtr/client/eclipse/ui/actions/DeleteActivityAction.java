/*
 * Deletes one or more selected activities. The action is enabled only when every selected element
 * is an activity that permits deletion. Execution deletes them in selection order under a busy
 * cursor, between start and finish calls on the shared action recorder.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class DeleteActivityAction extends VfsObjectSelectionAction {

  private static final Location LOCATION = Location.getLocation(DeleteActivityAction.class);

  private static final String ERROR_DEL_ACT = "Problem occurred during deleting activity";

  protected boolean allowedMultipleSelection() {
    return true;
  }

  protected boolean isEnabled(IStructuredSelection selection) {
    // An empty selection passes the loop and yields true. The first element that is not an
    // activity, or an activity that forbids deletion, disables the action.
    for (Iterator iter = selection.iterator(); iter.hasNext();) {
      Object item = iter.next();
      if (!(item instanceof IVfsActivity)) {
        return false;
      }
      if (!isActionEnabled((IVfsActivity) item, VfsActionOnActivity.DELETE)) {
        return false;
      }
    }
    return true;
  }

  protected boolean runWithinWorkerThread() {
    return false;
  }

  protected void execute(final IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {

    // Recording starts before any deletion and finishes only after showWhile returns, because
    // showWhile runs the runnable synchronously on the calling thread.
    VfsActionRecorder.getRecorder().start();

    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

      public void run() {

        for (Iterator iter = selection.iterator(); iter.hasNext();) {
          IVfsActivity activity = (IVfsActivity) iter.next();
          try {
            activity.delete();
          }
          catch (VfsException x) {
            showErrorMessage("Problem occurred during deleting activity: " + x.getMessage());
            LogUtil.logCaughtException(LOCATION, x);
            // The first failure is reported and logged and the loop stops. Activities earlier in
            // the selection stay deleted, and later ones are not attempted.
            break;
          }
        }
      }
    });

    VfsActionRecorder.getRecorder().finish();
  }

  protected boolean showCommandOutputViewBeforeExecution() {
    return true;
  }

}
