/*
 * Deletes a whole folder subtree in one irreversible step after a warning dialog. The action is
 * enabled only for a single selected folder that permits the immediate checkout-and-delete action.
 * On confirmation it opens the command output view, then hands an ImmediateDeleteAction built from
 * that folder and the worker monitor to executeFinalVfsAction.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.ImmediateDeleteAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class DeleteSubtreeAction extends VfsObjectSelectionAction {

  private static final String DIALOG_TITLE = "Delete whole Subtree";
  private final static String BUTTON_LABEL_OK = "    Delete and Check-in    ";
  private static final String DIALOG_MESSAGE =
    "Attention: This operation will delete the whole subtree.\n\n" + 
    "When \"Delete and Check-in\" is pressed then a new activity will be created " +
    "automatically and this activity will be checked-in IMMEDIATELY! Reverting this " +
    "operation is NOT possible!\n\n" +
    "Are you sure to delete this folder with whole subtree?";
  
  @Override
  protected boolean allowedMultipleSelection() {
    return false;
  }

  @Override
  protected boolean isEnabled(IStructuredSelection selection) {
    Object selectedItem = selection.getFirstElement();
    // Only a folder that allows the deprecated immediate checkout-and-delete action enables this;
    // files and other items leave it disabled.
    if ((selectedItem instanceof IVfsFolder)
        && isActionEnabled((IVfsFolder) selectedItem, VfsActionOnFolderItem.DEPRECATED_IMMEDIATE_CHECKOUT_AND_DELETE))
      return true;

    return false;
  }
  
  protected boolean runWithinWorkerThread() {
    // Unlike the other actions in this package shown here, this one asks to run within a worker
    // thread, and the monitor it receives is passed on to the delete action.
    return true;
  }
  
  @Override
  protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
    // show dialog first
    MessageDialog warnDialog = new MessageDialog(
        getShell(),
        DIALOG_TITLE,
        null,
        DIALOG_MESSAGE,
        MessageDialog.WARNING,
        new String[] { BUTTON_LABEL_OK, IDialogConstants.CANCEL_LABEL },
        1);
    // Cancel is the default button, index 1. open returns the pressed button's index, so only OK
    // (0, Delete and Check-in) proceeds.
    int nRet = warnDialog.open();
    if (nRet != MessageDialog.OK)
      return; // cancel pressed
    
    // Both steps run only after Delete and Check-in was chosen, so cancelling leaves the views and
    // the repository untouched. The output view is opened before the delete action starts.
    openCommandOutputView();
    executeFinalVfsAction(new ImmediateDeleteAction((IVfsFolder) selection.getFirstElement(), workerThreadMonitor));
  }
    
}
