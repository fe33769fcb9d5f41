/*
 * Helpers for integrate collisions: undoing a discard or a merge, getting a merge version, and
 * choosing one activity for a multiple selection. getMergedVersion and
 * getMultipleSelectionActivityInOneWorkspace run their work on the display thread through
 * syncExec, so they can open dialogs when called from another thread. They pass the result back
 * through a small holder object, because an anonymous Runnable cannot assign the caller's locals.
 * The activity is the workspace's default activity when WorkspacesWithDefaultActivity says the
 * workspace uses one, and otherwise comes from a SelectActivityDialog. Both return null on cancel
 * or failure.
 */
package com.dranero.dtr.client.eclipse.ui.conflict;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsMergeVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public class IntegrateCollisionUtil {

    private static final Location LOCATION = Location.getLocation(IntegrateCollisionUtil.class);

    public static void undoDiscard(IVfsIntegrateCollision collision) {
        // A target of ACTIVE_VERSION calls undoDiscardCollidingVersion and a target of
        // COLLIDING_VERSION calls undoDiscardActiveVersion, each under the workspace's default
        // activity; any other target does nothing. A VfsException, including one from
        // getDefaultActivity, is only logged, so the caller gets no sign of failure.
        if (collision.getDiscardTargets() == IVfsIntegrateCollision.VfsDiscardTargetVersion.ACTIVE_VERSION)
            try {
                collision.undoDiscardCollidingVersion(collision.getWorkspace().getDefaultActivity());
            } catch (VfsException e) {
                LOCATION.errorT("Caught: " + e.getMessage());
            }
        else if (collision.getDiscardTargets() == IVfsIntegrateCollision.VfsDiscardTargetVersion.COLLIDING_VERSION)
            try {
                collision.undoDiscardActiveVersion(collision.getWorkspace().getDefaultActivity());
            } catch (VfsException e) {
                LOCATION.errorT("Caught: " + e.getMessage());
            }
    }
    
    /**
     * Unlike undoDiscard, this lets a VfsException reach the caller.
     */
    public static void undoMerge(IVfsIntegrateCollision collision) throws VfsException {
        collision.revertMergeVersion();
    }
    
    public static IVfsMergeVersion getMergedVersion(final IVfsIntegrateCollision collision, final Shell shell) throws VfsException {
        // Written inside the Runnable on the UI thread and read after syncExec returns.
        final MergeVersionHolder result = new MergeVersionHolder();
        
        Runnable action = new Runnable() {
            public void run() {
               // One-element arrays let the nested Runnable further down assign values that this
               // code reads afterwards.
               final IVfsMergeVersion[] mergeVersion = new IVfsMergeVersion[1];
                mergeVersion[0] = collision.getMergeVersion();
                // An existing merge version is returned as it is; an activity is chosen and a new
                // version created only when none exists yet.
                if (mergeVersion[0] == null) {
                    IVfsWorkspace workspace = collision.getWorkspace();
                    final IVfsActivity[] activity = new IVfsActivity[1];

                    if (WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {
                        try {
                            activity[0] = workspace.getDefaultActivity();
                        } catch (VfsException e) {
                            LogUtil.logException(LOCATION, e);
                            result.fMergeVersion = null;
                            return;
                        }
                    } else {
                        SelectActivityDialog selectActivity = new SelectActivityDialog(shell, collision.getWorkspace());
                        int ret = selectActivity.open();

                        // Any return code other than OK leaves the result null and creates
                        // nothing.
                        if (ret != Window.OK) {
                            result.fMergeVersion = null;
                            return;
                        }
                        // Only the first selected activity is used.
                        activity[0] = selectActivity.getActivitySelection()[0];
                    }

                    // showWhile runs the Runnable on the calling thread, here already the UI
                    // thread, with a busy cursor shown meanwhile.
                    BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
                        public void run() {
                            try {
                                mergeVersion[0] = collision.createMergeVersion(activity[0], collision.getWorkspace());
                            } catch (VfsException e) {
                                // The exception is dropped unlogged; mergeVersion[0] stays null,
                                // so the final assignment below also stores null.
                                result.fMergeVersion = null;
                                return;
                            }
                        }
                    });
                }
                result.fMergeVersion = mergeVersion[0];
            }
        };
        // syncExec blocks until the action has finished, so the holder is filled by the time it is
        // read.
        shell.getDisplay().syncExec(action);
        return result.fMergeVersion;
    }

    /**
     * Returns null when the selection spans several workspaces or holds a non-collision element,
     * when every selected collision already has a merge version, or when the dialog is cancelled.
     */
    public static IVfsActivity getMultipleSelectionActivityInOneWorkspace(final IStructuredSelection selection, final Shell shell) {
        final ActivityHolder result = new ActivityHolder();
        
        Runnable action = new Runnable() {
            public void run() {
                if (!belongsToOneWorkspace(selection)) {
                    result.fActivity = null;
                    return;
                }

                // Passing both checks means the first element is an IVfsIntegrateCollision, so the
                // cast that follows cannot fail.
                if (!isActivityNeeded(selection)) {
                    result.fActivity = null;
                    return;
                }

                // get workspace
                IVfsWorkspace workspace = ((IVfsIntegrateCollision) selection.getFirstElement()).getWorkspace();

                if (WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {
                    try {
                        result.fActivity = workspace.getDefaultActivity();
                        return;
                    } catch (VfsException e) {
                        LogUtil.logException(LOCATION, e);
                        result.fActivity = null;
                        return;
                    }
                }

                // get activity
                SelectActivityDialog selectActivityDialog = new SelectActivityDialog(shell, workspace);
                int ret = selectActivityDialog.open();

                // Only CANCEL maps to null here, unlike the OK test in getMergedVersion; any other
                // return code reads the first selected activity.
                if (ret == Window.CANCEL) {
                    result.fActivity = null;
                    return;
                } else
                    result.fActivity = selectActivityDialog.getActivitySelection()[0];
            }
        };
        shell.getDisplay().syncExec(action);
        return result.fActivity;
    }
    
    /**
     * Checks if all selection items belong to one workspace.
     * @param selection
     * @return true if all items belong to one workspace
     */
    public static boolean belongsToOneWorkspace(IStructuredSelection selection) {
        
        // The iterator starts at the first element, so that element is also compared with its own
        // workspace. An empty selection has a null first element, which fails the instanceof test
        // and returns false.
        Iterator iter = selection.iterator();

        if (!(selection.getFirstElement() instanceof IVfsIntegrateCollision))
            return false;
        IVfsWorkspace workspace = ((IVfsIntegrateCollision) selection.getFirstElement()).getWorkspace();
        while (iter.hasNext()) {
            IVfsWorkspace compWorkspace;
            Object element = iter.next();
            if (element instanceof IVfsIntegrateCollision) {
                IVfsIntegrateCollision col = (IVfsIntegrateCollision) element;
                compWorkspace = col.getWorkspace();
                // Workspaces are compared with equals; a differing workspace or a single
                // non-collision element returns false at once.
                if (!compWorkspace.equals(workspace))
                    return false;
            } else
                return false;
        }
        return true;
    }

    /**
     * Checks if there are selected items that need activity.
     * @param selection
     * @return true if at least one selected item needs activity
     */

    public static boolean isActivityNeeded(IStructuredSelection selection) {
        // Non-collision elements are skipped; the first collision without a merge version returns
        // true, and an empty selection returns false.
        Iterator iter = selection.iterator();

        while (iter.hasNext()) {
            Object element = iter.next();

            if (element instanceof IVfsIntegrateCollision) {
                IVfsIntegrateCollision col = (IVfsIntegrateCollision) element;
                if (col.getMergeVersion() == null)
                    return true;
            }
        }
        return false;
    }
}
