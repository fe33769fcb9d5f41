/*
 * Defines a selection action that reverts the unchanged items of one or more selected activities.
 * It is enabled only when every selected element is an activity allowing
 * UNCHECKOUT_UNCHANGED_ITEMS, asks to run on a worker thread, and asks for the command output view
 * before execution; execute collects the selection into an activity array and passes it, with the
 * worker monitor, to a RevertUnchangedItemsAction.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.RevertUnchangedItemsAction;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class RevertUnchangedActivityElementsAction extends VfsObjectSelectionAction {

  protected boolean allowedMultipleSelection() {
    return true;
  }

  /**
   * @return true, if each selected item is an activity for which the action
   *         <Code>UNCHECKOUT_UNCHANGED_ITEMS</Code> is allowed or the
   *         selection is empty; otherwise false
   */
  protected boolean isEnabled(IStructuredSelection selection) {
    Iterator iter = selection.iterator();
    while (iter.hasNext()) {
      Object item = iter.next();
      // Any non-activity element fails the first test, so the cast in the second test only ever
      // sees activities.
      if (!(item instanceof IVfsActivity)
          || !isActionEnabled(
            (IVfsActivity) item,
            VfsActionOnActivity.UNCHECKOUT_UNCHANGED_ITEMS)) {
        return false;
      }
    }
    // Also reached for an empty selection, which counts as enabled.
    return true;
  }

  /**
   * @return true.
   */
  protected boolean runWithinWorkerThread() {
    return true;
  }

  protected void execute(
    IStructuredSelection activitySelection,
    IAction act,
    IVfsProgressMonitor workerThreadMonitor) {

    // The array cast relies on every selected element being an activity, which is what isEnabled
    // checks.
    IVfsActivity[] activities =
      (IVfsActivity[]) Util.getArrayFromIterator(
        activitySelection.iterator(),
        IVfsActivity.class);

    executeFinalVfsAction(
      new RevertUnchangedItemsAction(activities, workerThreadMonitor));
  }

  /**
   * @return true.
   */
  protected boolean showCommandOutputViewBeforeExecution() {
    return true;
  }

}
