/*
 * Reverts (unchecks out) activities or activity-recorded folder items dragged from the tree; the
 * drop destination is not consulted. checkSourceElements accepts a selection once any element
 * offers the UNCHECKOUT action, and a folder item also needs exactly one parent in the source
 * view. The base class runs that check per element to split the selection. performAction asks for
 * confirmation, listing the valid elements, then runs a synchronous UncheckoutAction for each
 * source element.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.DNDUtility;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.VfsResourceTransfer;
import com.dranero.dtr.client.eclipse.ui.util.DetailMessageDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionManager;
import com.dranero.dtr.client.lib.vfs.actions.UncheckoutAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;

public class VFSUncheckoutCommand extends VFSDNDCommand {
    public VFSUncheckoutCommand() {
        super(null);
    }

    protected void performAction(final Object[] sourceElements, final Object destination) {
        final String message = "You are going to REVERT selected items.\n\n" + "Do you want to continue?";
        // The detail text is computed again from the transfer's current selection, not from
        // sourceElements.
        final String elements = DNDUtility.getAsText(Arrays.asList(getValidElements(destination)));
        // The buttons are Yes at index 0, No at 1 and Show details at 2. Only OK (0) goes
        // on to revert anything.
        final DetailMessageDialog dialog = new DetailMessageDialog(getShell(), "Confirm REVERT operation", null, message, elements, MessageDialog.WARNING, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.SHOW_DETAILS_LABEL }, 0);
        dialog.setDetailButton(2);
        final int result = dialog.open();
        // Any other result, such as No or closing the dialog, leaves every element untouched.
        if (result == MessageDialog.OK) {
            final IVfsActionManager actionManager = VfsActionManager.getInstance();
            for (int i = 0; i < sourceElements.length; i++) {
                // Source elements of any other type are passed over.
                if (sourceElements[i] instanceof IVfsActivity) {
                    actionManager.doSynchronously(new UncheckoutAction((IVfsActivity) sourceElements[i]));
                } else if (sourceElements[i] instanceof IVfsActivityRecordedFolderItem) {
                    final IVfsActivityRecordedFolderItem recordedFolderitem = (IVfsActivityRecordedFolderItem) sourceElements[i];
                    IVfsActivity checkoutActivity = null;
                    // With one open activity the action is built from the item alone; with
                    // several, the item's parent one level up in the source view picks the
                    // activity to revert in.
                    if (recordedFolderitem.getOpenActivities().length > 1) {
                        final Object[] parent = DNDUtility.getParentObjectForTreeSelection(VfsResourceTransfer.getInstance().getSourceViewID(), recordedFolderitem, 1);
                        if (parent.length == 1 && parent[0] instanceof IVfsActivity) {
                            checkoutActivity = (IVfsActivity) parent[0];
                        }
                    }
                    // If that parent is not a single activity, the item-only form is used.
                    if (checkoutActivity == null) {
                        actionManager.doSynchronously(new UncheckoutAction(recordedFolderitem));
                    } else {
                        actionManager.doSynchronously(new UncheckoutAction(recordedFolderitem, checkoutActivity));
                    }
                }
            }
        }
    }

    protected boolean checkSourceElements(final Object[] sourceElements, final Object destination) {
        for (int i = 0; i < sourceElements.length; i++) {
            // Returns true at the first qualifying element, so for a multi-element array one
            // revertible element is enough; the base class passes single-element arrays when
            // sorting valid from invalid items.
            if (sourceElements[i] instanceof IVfsActivity) {
                final IVfsActivity activity = (IVfsActivity) sourceElements[i];
                if (DNDUtility.hasAvailableAction(activity, VfsActionOnActivity.UNCHECKOUT)) {
                    return true;
                }
            } else if (sourceElements[i] instanceof IVfsActivityRecordedFolderItem) {
                final IVfsActivityRecordedFolderItem recordedFolderitem = (IVfsActivityRecordedFolderItem) sourceElements[i];
                // Looks one level up from the item in the view it was dragged from.
                final Object[] parent = DNDUtility.getParentObjectForTreeSelection(VfsResourceTransfer.getInstance().getSourceViewID(), recordedFolderitem, 1);
                if (DNDUtility.hasAvailableAction(recordedFolderitem, VfsActionOnFolderItem.UNCHECKOUT) && parent.length == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    protected String getErrorMessage() {
        // Shown by the base class ahead of the list of rejected items.
        return "Following elements couldn't be reverted:";
    }

    public void setDNDResponse(final DropTargetEvent event) {
        // The drop is reported to SWT as a move.
        event.detail = DND.DROP_MOVE;
    }
}
