/*
 * Reverts the checkout of one selected folder. When the folder is open in at most one activity, it
 * is reverted without asking. When it is open in several, the activity comes from the folder's
 * tree parent if the action was invoked in the open-activity view; otherwise the user picks
 * activities in a dialog and one folder/activity pair per choice goes to a single
 * UncheckoutAction. The dialog title and message come from configuration with built-in defaults.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.FolderItemAndActivityTuppel;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.UncheckoutAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

/**
 * Action for user interaction for uncheckout handling.
 * 
 */
public class UndoCheckoutFolderAction extends VfsObjectSelectionAction {

    private static final String DIALOG_TITLE_ATTRIBUTE   = "dialogTitle";
    private static final String DIALOG_MESSAGE_ATTRIBUTE = "dialogMessage";

    private static final String DEFAULT_DIALOG_TITLE = "Uncheckout Folder";
    private static final String DEFAULT_DIALOG_MESSAGE =
        "Select the activities the folder should be reverted in,\n" +
        "because the selected folder was checked-out in several activities.";


    /**
     * {@inheritDoc}
     */
    protected boolean allowedMultipleSelection() {
        // Only a single selection is allowed, so execute can rely on the first element.
        return false;
    }


    /**
     * Checks whether the action is enabled for the selected folder.
     */
    protected boolean isEnabled(IStructuredSelection selection) {
        // Only the first element is inspected; it must be a folder whose UNCHECKOUT action is
        // enabled.
        Object selectedItem = selection.getFirstElement();
        if (selectedItem instanceof IVfsFolder && isActionEnabled((IVfsFolder) selectedItem, VfsActionOnFolderItem.UNCHECKOUT)) {
            return true;
        }
        return false;
    }

    protected boolean runWithinWorkerThread() {
        return true;
    }

    protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        // strategy: check whether we called this method from within the open
        // activity view. If so, then the parent activity must be used.
        // otherwise check in how many activities the selected folder was
        // recorded (i.e. checked-out) and decide for which activities the checkout
        // shall be reverted.
        
        IVfsFolder folder = (IVfsFolder) selection.getFirstElement();
        IVfsActivity[] activities = folder.getOpenActivities();
        // With several open activities the target activity must be resolved before reverting.
        if (activities.length > 1) {
            if (m_targetPart instanceof RepositoryView
                && (((RepositoryView) m_targetPart).getViewID()).equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView")) {
                // If the lookup does not return exactly one activity, the action ends silently
                // without reverting.
                Object[] parentObjects = getParentObjectForTreeSelection(folder, 1);
                if (parentObjects.length == 1 && parentObjects[0] instanceof IVfsActivity) {
                    openCommandOutputView();
                    executeFinalVfsAction(new UncheckoutAction(folder, (IVfsActivity) parentObjects[0], workerThreadMonitor));
                }
            }
            else {
                String dialogTitle =
                    getConfigProperty(DIALOG_TITLE_ATTRIBUTE, DEFAULT_DIALOG_TITLE);
                
                String dialogMessage =
                    getConfigProperty(DIALOG_MESSAGE_ATTRIBUTE, DEFAULT_DIALOG_MESSAGE);

                // activities has at least two entries here, so taking the workspace from the first
                // one is always possible.
                SelectActivityDialog actDialog =
                    new SelectActivityDialog(getShell(), activities, activities[0].getWorkspace(), true, 
                        dialogTitle, dialogMessage, MessageDialog.WARNING, true);
                if (actDialog.open() == Window.OK) {
                    openCommandOutputView();
                    IVfsActivity[] selectedActivities = actDialog.getActivitySelection();
                    // One pair per chosen activity, all with the same folder; e.g. choosing two of
                    // three activities builds two pairs.
                    FolderItemAndActivityTuppel[] tuppels = new FolderItemAndActivityTuppel[selectedActivities.length];
                    for (int i = 0; i < selectedActivities.length; i++) {
                        tuppels[i] = new FolderItemAndActivityTuppel(folder, selectedActivities[i]);
                    }
                    executeFinalVfsAction(new UncheckoutAction(tuppels, workerThreadMonitor));
                }
            }
        }
        else {
            // With zero or one open activity the folder is reverted without naming an activity.
            openCommandOutputView();
            executeFinalVfsAction(new UncheckoutAction(folder, workerThreadMonitor));
        }
    }
}
