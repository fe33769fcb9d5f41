/*
 * Sync to client that first asks the user to confirm a warning, then runs a SyncAction with its
 * third constructor flag set and its fourth cleared. Enabling is looser than in the plain sync:
 * every selected element must be a folder item for which SYNC_TO_LATEST or SYNC_TO_PREVIOUS is
 * enabled, and any other element disables the action. runWithinWorkerThread returns true, and the
 * command output view is shown before execution.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.SyncAction;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

/** SyncToClientAction_Forced - Synchronize selected local resources to the client in forced mode.
    <p>
    The user has to confirm the overwrite before the sync starts.
    </p>
  */
public class SyncToClientAction_Forced extends VfsObjectSelectionAction {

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

        // Either sync action being enabled is enough, so an item that only allows SYNC_TO_PREVIOUS
        // still qualifies.
        if (!(isActionEnabled(contextPart, VfsActionOnFolderItem.SYNC_TO_LATEST) ||
              isActionEnabled(contextPart, VfsActionOnFolderItem.SYNC_TO_PREVIOUS)) ) {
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

    // Title and warning text for the confirmation; the text says that files with local-remote name
    // clashes and writable files that are not checked out will be overwritten.
    String successText = "Forced Sync";
    String successText_long = "Caution:\n\nThis will overwrite all files with local-remote nameclashes\nand all writable files (that are not checked-out).";
    String[] buttonLabels = new String[2];
    buttonLabels[0] = IDialogConstants.OK_LABEL;
    buttonLabels[1] = IDialogConstants.CANCEL_LABEL;

    // OK sits at index 0 and Cancel at index 1; the last argument makes Cancel the default button,
    // and open returns the index of the button pressed, so only pressing OK continues.
    int buttonIdSelected = (new MessageDialog(getShell(),
                                              successText,
                                              null,
                                              successText_long,
                                              MessageDialog.WARNING,
                                              buttonLabels,
                                              1)).open();

      // Check if OK button not selected, i.e. nothing else to do here !
    if (buttonIdSelected != MessageDialog.OK) {
      return ;
    }

    // The cast relies on isEnabled having accepted only folder items.
    IVfsFolderItem[] objArray = (IVfsFolderItem[]) Util.getArrayFromIterator(selectionSource.iterator(), IVfsFolderItem.class);
    // Flags true and false, the reverse of the pair the preview variant passes.
    executeFinalVfsAction(new SyncAction(objArray, workerThreadMonitor, true, false));
  }

  protected boolean showCommandOutputViewBeforeExecution()
  {
    return true;
  }
}
