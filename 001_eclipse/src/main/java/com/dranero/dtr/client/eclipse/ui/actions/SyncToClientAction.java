/*
 * Synchronizes one or more selected folder items by handing them to a SyncAction, with the command
 * output view shown first. The action is enabled only when every selected element is a folder item
 * for which SYNC_TO_LATEST is enabled; a single other element disables it, while an empty
 * selection leaves the loop without a veto and returns true. runWithinWorkerThread returns true,
 * and execute passes the worker monitor it receives on to the SyncAction.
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

/* SyncToClientAction - Synchronize selected local resources to the client.
 */
public class SyncToClientAction extends VfsObjectSelectionAction {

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
    // Copies the selection into a typed IVfsFolderItem array. The cast relies on isEnabled having
    // accepted only folder items.
    IVfsFolderItem[] objArray = (IVfsFolderItem[]) Util.getArrayFromIterator(selectionSource.iterator(), IVfsFolderItem.class);
    // The two-argument SyncAction is used here, whereas the forced and preview variants pass two
    // extra flags.
    executeFinalVfsAction(new SyncAction(objArray, workerThreadMonitor));
  }

  protected boolean showCommandOutputViewBeforeExecution()
  {
    return true;
  }
}
