/*
 * Moves a single selected folder out of the activity or activities it is checked out in and into
 * another activity. With one open activity, the user only picks a destination. With several, a
 * selection made in the open activity view takes the folder's parent activity in that tree as the
 * source. Otherwise a first dialog asks for one or more source activities and a second asks for
 * the destination, which excludes the chosen sources. Every path that reaches a move opens the
 * command output view before passing a MoveAction to executeFinalVfsAction.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.FolderItemAndActivityTuppel;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.MoveAction;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

/**
 * This class defines the move into activity action for folders. It is based on the
 * MoveFileIntoActivityAction.
 * MoveFileIntoActivityAction provides all the necessary methods but we need to determine if the whole
 * folder has been checkout in only one activity before starting the dialog.
 * 
 */
public class MoveFolderIntoActivityAction extends MoveFileIntoActivityAction {
    /**
     * Suffixes appended to the inherited title in the two-step flow.
     */
    private static final String DIALOG_TITLE_STEP_1 = "(Step 1/2)";
    private static final String DIALOG_TITLE_STEP_2 = "(Step 2/2)";
    private static final String DIALOG_MESSAGE_CHOOSE_SOURCEACT = "The selected folder was checked-out in several activities. \n"
            + "Please select source activity/-ies.";

    protected boolean allowedMultipleSelection() {
        return false;
    }

    /**
     * Only the first element is checked, since multiple selection is switched off above.
     */
    protected boolean isEnabled(IStructuredSelection items) {
        Object selectedItem = items.getFirstElement();
        if (selectedItem instanceof IVfsFolder && isActionEnabled((IVfsFolder) selectedItem, VfsActionOnFolderItem.MOVE_INTO_ACTIVITY)) {
            return true;
        }
        return false;
    }

    protected boolean runWithinWorkerThread() {
        return true;
    }

    protected void execute(IStructuredSelection items, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        IVfsFolder selectedFolder = (IVfsFolder) items.getFirstElement();
        // This action was enabled therefore the checkout activities are not null
        IVfsActivity[] activities = selectedFolder.getOpenActivities();
        IVfsWorkspace workspace = selectedFolder.getWorkspace();
        Set activitiesToExclude = new HashSet();

        // Example: a folder checked out in three activities takes one of the two branches below; a
        // folder checked out in exactly one goes straight to the destination dialog.
        if (activities.length > 1) {
            /*
             * The parent part was the Open Activity View
             */
            if ((m_targetPart instanceof RepositoryView)
                    && ((RepositoryView) m_targetPart).getViewID().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView")) {
                // The folder's source is taken from its parent objects in the tree selection
                // rather than asked for; if these are not exactly one activity, the action ends
                // without opening a dialog.
                Object[] parentObjectsOcc = getParentObjectForTreeSelection(selectedFolder, 1);
                // Only a single activity can be selected.
                if ((parentObjectsOcc.length == 1) && (parentObjectsOcc[0] instanceof IVfsActivity)) {
                    // The parent activity is the single source and is therefore kept out of the
                    // destination list.
                    activitiesToExclude.add((IVfsActivity) parentObjectsOcc[0]);

                    SelectActivityDialog dialog2 = new SelectActivityDialog(getShell(), getPotentialDestinationActivities(workspace,
                            activitiesToExclude), workspace, false, DIALOG_TITLE, DIALOG_MESSAGE, 2, false);

                    if (dialog2.open() == Window.OK) {
                        openCommandOutputView();
                        executeFinalVfsAction(new MoveAction(selectedFolder, (IVfsActivity) parentObjectsOcc[0], dialog2
                                .getActivitySelection()[0], workerThreadMonitor));
                    }
                }
            } else { // Step by step execution.
                     // First step: Choose activity to move
                final SelectActivityDialog srcDialog = new SelectActivityDialog(getShell(), activities, workspace, true, DIALOG_TITLE
                        + " " + DIALOG_TITLE_STEP_1, DIALOG_MESSAGE_CHOOSE_SOURCEACT, 4, true);

                if (srcDialog.open() == Window.OK) {
                    // Exclude selection from destination activity
                    IVfsActivity[] sourceActivities = srcDialog.getActivitySelection();
                    // Every chosen source is excluded, so the destination dialog cannot offer a
                    // move into one of them.
                    for (int i = 0; i < sourceActivities.length; i++) {
                        activitiesToExclude.add(sourceActivities[i]);
                    }
                    // Second step: Choose destination
                    final SelectActivityDialog dstDialog = new SelectActivityDialog(getShell(), getPotentialDestinationActivities(
                            workspace, activitiesToExclude), workspace, false, DIALOG_TITLE + " " + DIALOG_TITLE_STEP_2, DIALOG_MESSAGE,
                            2, false);

                    if (dstDialog.open() == Window.OK) {
                        // Activate the console view before the action execution
                        openCommandOutputView();
                        // Example: for a folder checked out in A, B and C where the user picks A
                        // and C as sources, two tuples (folder, A) and (folder, C) go into one
                        // MoveAction; picking only B uses the single-source constructor below.
                        if (sourceActivities.length > 1) {
                            FolderItemAndActivityTuppel[] tuppels = new FolderItemAndActivityTuppel[sourceActivities.length];
                            for (int i = 0; i < sourceActivities.length; i++) {
                                tuppels[i] = new FolderItemAndActivityTuppel(selectedFolder, sourceActivities[i]);
                            }

                            executeFinalVfsAction(new MoveAction(tuppels, dstDialog.getActivitySelection()[0], workerThreadMonitor));
                        } else {
                            executeFinalVfsAction(new MoveAction(selectedFolder, sourceActivities[0], dstDialog.getActivitySelection()[0],
                                    workerThreadMonitor));
                        }
                    }
                }
            }
        } else {
            // With a single open activity, that activity is the fixed source and is kept out of
            // the destination list.
            activitiesToExclude.add(activities[0]);

            // Open dialog for selecting the destination activity.
            SelectActivityDialog dialog3 = new SelectActivityDialog(getShell(), getPotentialDestinationActivities(workspace,
                    activitiesToExclude), workspace, false, DIALOG_TITLE, DIALOG_MESSAGE, 2, false);

            if (dialog3.open() == Window.OK) {
                // Activate the console view before the action execution
                openCommandOutputView();
                // Uses the same four-argument MoveAction as the other single-source paths: folder,
                // source, chosen destination and monitor.
                executeFinalVfsAction(new MoveAction(selectedFolder, activities[0], dialog3.getActivitySelection()[0], workerThreadMonitor));
            }
        }
    }

}
