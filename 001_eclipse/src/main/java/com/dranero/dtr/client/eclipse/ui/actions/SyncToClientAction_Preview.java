/*
 * Follows the same enabling rule and flow as the plain sync to client, but builds the SyncAction
 * with its third constructor flag cleared and its fourth set. The action applies only when every
 * selected element is a folder item whose SYNC_TO_LATEST action is enabled; any other element
 * disables it. It receives a worker-thread monitor and shows the command output view before
 * running.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.SyncAction;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

/** SyncToClientAction_Preview - Synchronize selected local resources to the client.
    <p>
    <b>Everything that supports this action must have the IVfsFolderItem interface.
    </p>
  */
public class SyncToClientAction_Preview extends VfsObjectSelectionAction {

  protected boolean allowedMultipleSelection()
  {
    return true;
  }

  protected boolean isEnabled(IStructuredSelection selectionSource)
  {
    Iterator it = selectionSource.iterator();
    Object selectedObject;
    while (it.hasNext()) {
      selectedObject = it.next();
      if (selectedObject instanceof IVfsFolderItem) {
        IVfsFolderItem contextPart = (IVfsFolderItem)selectedObject;
        if (! isActionEnabled(contextPart, VfsActionOnFolderItem.SYNC_TO_LATEST) ) {
          return false;
        }
      }
      else {
        return false;
      }
    }
    return true;
  }

  protected boolean runWithinWorkerThread()
  {
    return true;
  }

  protected void execute(IStructuredSelection selectionSource,
                         IAction action,
                         IVfsProgressMonitor workerThreadMonitor)
  {
    // Copies the selection into a typed array.
    IVfsFolderItem[] objArray = (IVfsFolderItem[]) Util.getArrayFromIterator(selectionSource.iterator(), IVfsFolderItem.class);
    // Flags false and true, the opposite of the forced variant, while the plain action uses the
    // two-argument constructor.
    executeFinalVfsAction(new SyncAction(objArray, workerThreadMonitor, false, true));
  }

  /**
   * Returning true requests the command output view before the sync begins.
   */
  protected boolean showCommandOutputViewBeforeExecution()
  {
    return true;
  }
}
