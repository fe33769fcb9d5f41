/*
 * Moves one or more selected files from their open activity into another activity that the user
 * picks. isEnabled admits only files from one workspace that all permit MOVE_INTO_ACTIVITY.
 * execute pairs each file with its first open activity and gathers those source activities. It
 * then offers the workspace's other open activities, plus its empty ones, in a dialog. On OK it
 * opens the command output view and hands one MoveAction, carrying all pairs and the chosen
 * destination, to executeFinalVfsAction.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.FolderItemAndActivityTuppel;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.MoveAction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

/**
 * <code>MoveFileIntoActivityAction</code> extends
 * <code>VfsObjectSelectionAction</code> to move files into another activity.
 * 
 */
public class MoveFileIntoActivityAction extends VfsObjectSelectionAction {
    /**
     * Title and prompt are protected so that the folder subclass reuses them for its destination
     * dialogs.
     */
    protected final static String DIALOG_TITLE = "Move into Activity";
    protected final static String DIALOG_MESSAGE = "Select a destination activity for moving.";
    private final static Location LOACTION = Location.getLocation(MoveFileIntoActivityAction.class);

    protected boolean allowedMultipleSelection() {
        return true;
    }

    protected boolean isEnabled(IStructuredSelection items) {
        // Mixed workspaces are rejected before any item is inspected, because execute takes the
        // workspace from the first element only.
        if (comeSelectionsFromSameWorkspace(items) == false) {
            return false;
        }

        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            Object selectedItem = iter.next();
            // All items have to be files
            if (!(selectedItem instanceof IVfsFile)) {
                return false;
            }
            // The move has to be enabled for every file
            if (isActionEnabled((IVfsFile) selectedItem, VfsActionOnFolderItem.MOVE_INTO_ACTIVITY) == false) {
                return false;
            }
        }
        return true;
    }

    protected boolean runWithinWorkerThread() {
        return true;
    }

    protected void execute(IStructuredSelection items, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        // The array is sized to the selection; i counts only the files that received a tuple.
        FolderItemAndActivityTuppel[] tuppels = new FolderItemAndActivityTuppel[items.size()];
        Set srcActivitySet = new HashSet();

        int i = 0;
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            IVfsFile vfsFolderItem = (IVfsFile) iter.next();
            // Only the first open activity of each file is taken as its move source.
            IVfsActivity openActivity = vfsFolderItem.getOpenActivities()[0];
            // A file without a first open activity contributes neither a tuple nor a source
            // activity.
            if (openActivity != null) {
                tuppels[i++] = new FolderItemAndActivityTuppel(vfsFolderItem, openActivity);
                // The set keeps each source activity once, even when several files share it, so
                // that the destination list can exclude them.
                srcActivitySet.add(openActivity);
            }
        }

        IVfsWorkspace workspace = ((IVfsFile) items.getFirstElement()).getWorkspace();
        SelectActivityDialog dialog = new SelectActivityDialog(getShell(), getPotentialDestinationActivities(workspace,
                srcActivitySet), workspace, false, DIALOG_TITLE, DIALOG_MESSAGE, 2, false);
        if (dialog.open() == Window.OK) {
            // Activate the console view before the action execution
            openCommandOutputView();

            // Only the first selected activity is used as the destination.
            IVfsActivity selectedActivity = dialog.getActivitySelection()[0];
            executeFinalVfsAction(new MoveAction(tuppels, selectedActivity, workerThreadMonitor));
        }
    }

    /**
     * Determine activities for the select activity dialog.
     * 
     * @param workspace Current workspace
     * @param activitiesToExclude Activities which sould be not contained in the
     *        list
     * @return List of possible destination activities for the move operation
     */
    protected IVfsActivity[] getPotentialDestinationActivities(IVfsWorkspace workspace, Set activitiesToExclude) {
        // A set is used, so an activity listed both as open and as empty appears only once in the
        // dialog.
        Set activitiesToChooseSet = new HashSet();
        try {
            IVfsActivity[] openActivities = workspace.getActivities(VfsActivityState.OPEN);
            for (int i = 0; i < openActivities.length; i++) {
                // Exclude source of the move from the potential destination
                // activities
                if (activitiesToExclude.contains(openActivities[i]) == false) {
                    activitiesToChooseSet.add(openActivities[i]);
                }
            }

            // Empty activities are added without being checked against activitiesToExclude.
            IVfsActivity[] emptyActivities = workspace.getEmptyActivities();
            for (int i = 0; i < emptyActivities.length; i++) {
                activitiesToChooseSet.add(emptyActivities[i]);
            }
        } catch (VfsException x) {
            showErrorMessage(x.getMessage());
            LogUtil.logCaughtException(LOACTION, x);
        }

        if (activitiesToChooseSet.isEmpty() == false) {
            // Element order follows HashSet iteration, not the order the workspace returned.
            IVfsActivity[] activitiesToChoose = new IVfsActivity[activitiesToChooseSet.size()];
            int i = 0;
            Iterator iter = activitiesToChooseSet.iterator();
            while (iter.hasNext()) {
                activitiesToChoose[i++] = (IVfsActivity) iter.next();
            }
            return activitiesToChoose;
        }
        else {
            return new IVfsActivity[0];
        }
    }

}
