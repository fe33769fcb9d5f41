/*
 * Compares one file version against the active version of that file in a workspace, using either
 * the built-in compare editor or an external diff tool chosen by a preference. The enablement
 * check accepts a single local file, a version, a revision or an activity element that resolves to
 * a version. For a local file, execute fetches that file's active version and diffs the working
 * copy against it. For a version-like item, it first works out which workspace is meant from the
 * active dialog or the view holding the selection, then maps the version to that workspace's file
 * and diffs against that file's active version. A VfsException is shown as an error message and
 * logged rather than propagated.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.ui.conflict.DiffEditorInput;
import com.dranero.dtr.client.eclipse.ui.conflict.ExternalAction;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView;
import com.dranero.dtr.client.eclipse.ui.vtree.revisionHistory.RevisionHistoryDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class CompareWithActiveVersionAction extends AbstractDiffMergeAction {
    private static final Location LOCATION = Location.getLocation(CompareWithActiveVersionAction.class);
    /**
     * Appended to a workspace-relative path to form the compare editor title; a path src/A.java
     * gives "src/A.java ( Compare with Active Version in Workspace )".
     */
    private static final String COMPARE_TITLE = " ( Compare with Active Version in Workspace )";
    /**
     * Prefix of the right-hand label, followed by the active version's location in its graph as
     * seen from the workspace that created it.
     */
    private static final String ACTIVE_TITLE = "Active (Remote) Version : ";

    @Override
    protected boolean allowedMultipleSelection() {
        // Only one element can be compared at a time, and both isEnabled and execute read only the
        // first element of the selection.
        return false;
    }

    @Override
    protected boolean isEnabled(IStructuredSelection selection) {
        Object item = selection.getFirstElement();
        if ((item instanceof IVfsFile)) {
            IVfsFolderItem file = (IVfsFolderItem) item;
            if (file.getLocationState() != VfsFolderItemLocationState.NOT_MOUNTED) {
                // Because && binds tighter than ||, a mounted file qualifies when it is synced to
                // a former version, or when it is not checked out, its local copy is writable and
                // it is synced to the latest version. The cast to an activity-recorded item is
                // reached only when the first test fails.
                if ((file.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER)
                        || (((IVfsActivityRecordedFolderItem) file)
                                .getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
                                && (file.getLocalFile().canWrite())
                                && (file.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST))
                    return true;
            }
        } else if ((item instanceof IVfsVersion)) {
            IVfsVersion version = (IVfsVersion) item;
            try {
                // A version qualifies only when it denotes a file; a VfsException is logged and
                // control falls through to the final return false.
                return version.isFile();
            } catch (VfsException e) {
                LogUtil.logCaughtException(LOCATION, e);
            }
        } else if (item instanceof IVfsRevision) {
            // A revision is judged by the version it wraps, with the same file test and the same
            // logging on failure.
            IVfsVersion version = ((IVfsRevision) item).getVersion();
            try {
                return version.isFile();
            } catch (VfsException e) {
                LogUtil.logCaughtException(LOCATION, e);
            }
        } else if (item instanceof IVfsActivityElement) {
            // An activity element qualifies whenever it can be turned into a version.
            return ((IVfsActivityElement) item).getAsVersion() != null;
        }
        return false;
    }

    @Override
    protected boolean runWithinWorkerThread() {
        return false;
    }

    @Override
    protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        Object selected = selection.getFirstElement();
        DtrPreferenceManager prefManager = BluebirdPlugin.getDefault().getPreferenceManager();

        if (selected instanceof IVfsFile) {
            IVfsFile file = (IVfsFile) selected;
            // When the local copy does not exist, nothing happens: no compare opens and no message
            // is shown.
            if (file.getLocalFile().exists()) {

                try {
                    IVfsVersion activeVersion = file.getActiveVersion();
                    // A missing active version, for example one that was deleted, ends the action
                    // with an error message and no compare.
                    if (activeVersion == null) {
                        showErrorMessage("Unable to compare "
                                + " : could not retrieve active version.  Check if active version is deleted.");
                        return;
                    }
                    String title = new StringBuffer().append(file.getWorkspaceRelativePath())
                            .append(COMPARE_TITLE).toString();
                    if (prefManager.isUseExternalDiff()) {
                        // The active version is written to a temporary file whose name carries its
                        // branch sequence number (3 gives "_Version_3_"). That file becomes the
                        // left side and the local copy the right side.
                        File leftFile = ExternalAction.createTmpFile(activeVersion, new StringBuffer().append(
                                "_Version_").append(activeVersion.getBranchSequenceNumber()).append("_").toString());
                        runExternalDiff(leftFile, new File(file.getLocalFile().getAbsolutePath()),
                                false);
                    } else {

                        // The built-in compare takes the local copy as the left side and the
                        // active version as the only right-hand version.
                        DiffEditorInput input = new DiffEditorInput(new File(file.getLocalFile()
                                .getAbsolutePath()), new IVfsVersion[] { activeVersion }, null, false);
                        input.setTitle(title);
                        input.getCompareConfiguration().setLeftLabel(
                                file.getLocalFile().getAbsolutePath());
                        input.getCompareConfiguration().setRightLabel(
                                new StringBuffer().append(ACTIVE_TITLE).append(
                                        activeVersion.getLocationInGraph(activeVersion.getCreatorWorkspaceName()))
                                        .toString());
                        // we allow editing if the local file is writable
                        input.getCompareConfiguration().setRightEditable(false); // active is always
                                                                                 // read-only
                        input.getCompareConfiguration().setLeftEditable(
                                file.getLocalFile().canWrite());
                        // Accept is offered only when the local copy is writable, matching the
                        // left-side editability set just above.
                        if (file.getLocalFile().canWrite())
                            input.getCompareConfiguration().setProperty("Accept enabled",
                                    Boolean.TRUE);

                        runInternalDiff(input);
                    }

                } catch (VfsException e) {
                    // A VfsException from fetching the active version or building the input is
                    // shown and logged, and no compare opens.
                    showErrorMessage("Unable to retrieve active version :" + e.getLocalizedMessage());
                    LogUtil.logCaughtException(LOCATION, e);
                }
            }
        } else if (selected instanceof IVfsVersion || selected instanceof IVfsRevision
                || selected instanceof IVfsActivityElement) {
            IVfsVersion version = null;
            IVfsWorkspace activeVersionWorkspace = null;
            IVfsFile versionFile = null;
            IVfsVersion activeVersion = null;
            // Revisions and activity elements are first reduced to the version they stand for,
            // while a plain version is used as it is.
            if (selected instanceof IVfsRevision) {
                version = ((IVfsRevision) selected).getVersion();
            } else if (selected instanceof IVfsActivityElement) {
                version = ((IVfsActivityElement) selected).getAsVersion();
            } else {
                version = (IVfsVersion) selected;
            }

            try {
                // The workspace is looked up in priority order. A revision history dialog owning
                // the active shell wins, then a version tree view's active workspace, then the
                // layout of the repository tree.
                Shell activeShell = (m_targetPart).getSite().getShell().getDisplay()
                        .getActiveShell();
                if (activeShell.getData() instanceof RevisionHistoryDialog) {
                    RevisionHistoryDialog dialog = (RevisionHistoryDialog) activeShell.getData();
                    activeVersionWorkspace = dialog.getWorkspace();
                } else if (m_targetPart instanceof VersionTreeView) {
                    activeVersionWorkspace = ((VersionTreeView) m_targetPart).getActiveWorkspace();
                } else if (m_targetPart instanceof RepositoryView) {
                    Object[] parentObjects = getParentObjectForTreeSelection(selected, 1);
                    // Under an integrate collision, a selected version whose ID matches the
                    // collision's active version ID, compared ignoring case, uses the collision's
                    // workspace. Any other version uses the workspace of the integrated activity.
                    if ((parentObjects.length == 1) && (parentObjects[0] instanceof IVfsIntegrateCollision)) {
                        IVfsIntegrateCollision parentCollision = (IVfsIntegrateCollision) parentObjects[0];
                        if (version.getVersionId().equalsIgnoreCase(parentCollision.getActiveVersion().getVersionId())) {
                            activeVersionWorkspace = parentCollision.getWorkspace();
                        } else {
                            activeVersionWorkspace = parentCollision.getIntegratedActivity().getWorkspace();
                        }
                    } else {
                        // Without a collision parent, the element two levels up is used when it is
                        // a workspace.
                        parentObjects = getParentObjectForTreeSelection(selected, 2);
                        if ((parentObjects.length == 1) && (parentObjects[0] instanceof IVfsWorkspace)) {
                            activeVersionWorkspace = (IVfsWorkspace) parentObjects[0];
                        }
                    }
                }
                // Any other view, or a tree layout matching neither case, leaves the workspace
                // unset and ends the action with an error.
                if (activeVersionWorkspace == null) {
                    showErrorMessage("Unable to compare with active version of workspace"
                            + " : could not retrieve workspace object");
                    return;
                }
                // The selected version is mapped to the corresponding file in that workspace, and
                // that file's active version becomes the right side of the compare.
                versionFile = version.getCorrespondingFile(activeVersionWorkspace);
                activeVersion = versionFile.getActiveVersion();
                if (activeVersion == null) {
                    showErrorMessage("Unable to compare "
                            + " : could not retrieve active version.  Check if active version is deleted.");
                    return;
                }
            } catch (VfsException e) {
                showErrorMessage("Unable to retrieve active version : " + e.getLocalizedMessage());
                LogUtil.logCaughtException(LOCATION, e);
                return;
            }

            if (prefManager.isUseExternalDiff()) {
                // external diff tool

                File rightFile = null;
                // When the selected version is open and its workspace file is checked out for
                // edit, the real local file goes on the right instead of a temporary copy of the
                // active version.
                if (version.isOpen()
                        && versionFile.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                    // use real file if it was open/checked out
                    rightFile = new File((versionFile.getLocalFile()).getAbsolutePath());
                } else {
                    rightFile = ExternalAction.createTmpFile(activeVersion, new StringBuffer().append("_Version_")
                            .append(activeVersion.getBranchSequenceNumber()).append("_").toString());
                }
                // In the external tool, the selected version always goes on the left, as a
                // temporary file named with its branch sequence number.
                File leftFile = ExternalAction.createTmpFile(version, new StringBuffer().append("_Version_").append(
                        version.getBranchSequenceNumber()).append("_").toString());

                runExternalDiff(leftFile, rightFile, false);

            } else {
                // internal diff tool
                boolean leftEditable = false;
                File localFile = null;
                // In the built-in compare, the same open-and-checked-out test makes the local file
                // the editable left side. Otherwise the left side is a non-editable temporary copy
                // of the selected version, and the right side is the active version either way.
                if (version.isOpen()
                        && versionFile.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                    // use real file if it was open/checked out

                    localFile = new File((versionFile.getLocalFile()).getAbsolutePath());
                    leftEditable = true;
                } else {
                    localFile = ExternalAction.createTmpFile(version, new StringBuffer().append("_Version_").append(
                            version.getBranchSequenceNumber()).append("_").toString());
                }
                String title = new StringBuffer().append(version.getWorkspaceRelativePath()).append(COMPARE_TITLE)
                        .toString();
                DiffEditorInput input = new DiffEditorInput(localFile, new IVfsVersion[] { activeVersion }, null, false);
                input.setTitle(title);
                input.getCompareConfiguration().setLeftEditable(leftEditable);
                // With an editable left side, the label shows the version's graph location
                // followed by the local path in parentheses, so it is clear which file edits will
                // change.
                input.getCompareConfiguration().setLeftLabel(
                        leftEditable ? new StringBuffer()
                                .append(version.getLocationInGraph(version.getCreatorWorkspaceName())).append(
                                        "    ( ").append(localFile.getAbsolutePath()).append(" ) ").toString() : version
                                .getLocationInGraph(version.getCreatorWorkspaceName()));
                // active is always read-only
                input.getCompareConfiguration().setRightEditable(false);
                input.getCompareConfiguration().setRightLabel(
                        new StringBuffer().append(ACTIVE_TITLE).append(
                                activeVersion.getLocationInGraph(activeVersion.getCreatorWorkspaceName())).toString());
                // Accept is offered only when the left side is the editable local file.
                if (leftEditable)
                    input.getCompareConfiguration().setProperty("Accept enabled", Boolean.TRUE);

                runInternalDiff(input);

            }
        }

    }

}
