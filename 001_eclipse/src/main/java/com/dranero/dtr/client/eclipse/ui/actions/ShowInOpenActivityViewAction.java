/*
 * Reveals in the open activity view the activities in which a selected item is checked out. Three
 * kinds of selection are accepted. An integration collision qualifies when its merge version is
 * present and is resolved to that version. An open version qualifies when the file representing it
 * in its creator workspace exists locally. A recorded folder item qualifies when it is checked
 * out. execute turns the selection into a folder item, reads its open activities, opens the view
 * through getActivityView and hands both to navigateToView.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ShowInOpenActivityViewAction extends ShowInActivityViewAction {

    private static final Location LOCATION = Location.getLocation(ShowInOpenActivityViewAction.class);

    protected boolean allowedMultipleSelection() {
        return false;
    }

    protected boolean isEnabled(IStructuredSelection selection) {
        // A collision returns right here, whatever the later checks would say.
        if (selection.getFirstElement() instanceof IVfsIntegrateCollision) {
            return ((IVfsIntegrateCollision) selection.getFirstElement()).getInternalState()
                                                                         .equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.MERGE_VERSION_PRESENT);
        }

        if (selection.getFirstElement() instanceof IVfsVersion) {
            IVfsVersion version = (IVfsVersion) selection.getFirstElement();
            // An open version whose file is missing locally does not return false yet; it falls
            // through to the target part and activity state checks below.
            if (version.isOpen()) {
                IVfsFile file = null;
                try {
                    // A missing creator workspace disables the action before getRepresentingFile
                    // is called with it. A VfsException is logged and also disables it.
                    if (version.getCreatorWorkspace() == null) {
                        return false;
                    }
                    file = version.getRepresentingFile(version.getCreatorWorkspace());
                } catch (VfsException e) {
                    LogUtil.logException(LOCATION, e);
                    return false;
                }
                if (file != null && file.getLocalFile() != null
                    && file.getLocalFile().exists()) {
                    return true;
                }
            }
        }

        // not offered from within the open activity view itself
        if (m_targetPart instanceof RepositoryView) {
            // This check comes after the collision and version checks, so those selections can
            // still enable the action inside the open activity view itself. Only plain folder
            // items are blocked there.
            if (((RepositoryView) m_targetPart).getViewID()
                                               .equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView")) {
                return false;
            }
        }

        Object selected = selection.getFirstElement();

        // only items checked out in some activity are considered
        if (selected instanceof IVfsActivityRecordedFolderItem) {
            // Any activity state other than NOT_CHECKED_OUT enables the action, so the item has to
            // be checked out in at least one activity.
            if (!VfsFolderItemActivityState.NOT_CHECKED_OUT.equals(((IVfsActivityRecordedFolderItem) selected).getActivityState())) {
                return true;
            }
        }

        return false;
    }

    protected boolean runWithinWorkerThread() {
        return false;
    }

    protected void execute(IStructuredSelection selection,
                           IAction action,
                           IVfsProgressMonitor workerThreadMonitor) {
        Object selectedElement = selection.getFirstElement();
        // A collision is swapped for its merge version and then handled exactly like a selected
        // version.
        if (selectedElement instanceof IVfsIntegrateCollision) {
            selectedElement = ((IVfsIntegrateCollision) selectedElement).getMergeVersion();
        }

        IVfsActivityRecordedFolderItem folderItem = null;
        if (selectedElement instanceof IVfsVersion) {
            IVfsVersion version = (IVfsVersion) selectedElement;
            try {
                IVfsWorkspace workspace = version.getCreatorWorkspace();
                if (workspace == null) {
                    // Each failure to resolve the version shows a message naming the workspace or
                    // the version, then stops before any view is opened.
                    showErrorMessage("Unable to retrieve workspace from selected version : "
                                     + version.getCreatorWorkspaceName());
                    return;
                }
                folderItem = version.getRepresentingFile(workspace);
                if (folderItem == null) {
                    showErrorMessage("Unable to rerieve file representing selected version: "
                                     + version.getDisplayName());
                    return;
                }
            } catch (VfsException e) {
                LogUtil.logException(LOCATION, e);
                showErrorMessage("Unable to rerieve file representing selected version: "
                                 + version.getDisplayName());
                return;
            }
        } else {
            // Any other selection is treated as a recorded folder item, the remaining type that
            // isEnabled accepts.
            folderItem = (IVfsActivityRecordedFolderItem) selectedElement;
        }

        IVfsActivity[] activities = folderItem.getOpenActivities();
        // A null array or an empty first slot is reported as an invalid state before the view is
        // opened.
        if (activities == null || activities[0] == null) {
            showErrorMessage("Invalid activity state.");
            return;
        }

        RepositoryView openActivityView = getActivityView("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView");
        // With one activity, navigateToView expands to the folder item and selects it. With
        // several, it selects all the activities and reports how many it found.
        navigateToView(openActivityView, folderItem, activities);
    }

}
