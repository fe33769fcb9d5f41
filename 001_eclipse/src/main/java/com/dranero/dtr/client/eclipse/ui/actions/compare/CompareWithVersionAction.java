/*
 * Lets the user compare one selected file's local copy against the versions in its repository
 * history. isEnabled admits a single IVfsFile only when it exists both locally and on the server
 * and is not checked out for delete. execute refreshes the version history and passes its version
 * set to DiffEditorVersionsInput, which builds one comparison per version, and then opens the
 * compare editor. A missing local file ends the action silently, while a VfsException is shown and
 * logged.
 */
package com.dranero.dtr.client.eclipse.ui.actions.compare;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.actions.AbstractDiffMergeAction;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.io.File;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class CompareWithVersionAction extends AbstractDiffMergeAction
{
    private static final Location LOCATION = Location.getLocation(CompareWithVersionAction.class);

    /**
     * Returning false declares that this action does not accept a multiple selection.
     */
    protected boolean allowedMultipleSelection()
    {
        return false;
    }

    /**
     * A file that is SERVER_ONLY has no local copy and a LOCAL_ONLY file has no history, so both
     * are disabled, as is a file checked out for delete. Any other IVfsFile enables the action,
     * and a non-file element disables it.
     */
    protected boolean isEnabled(IStructuredSelection selection)
    {
        Object element;

        element = selection.getFirstElement();

        if (element instanceof IVfsFile)
        {
            IVfsFile file = (IVfsFile) element;

            if (file.getLocationState() == VfsFolderItemLocationState.SERVER_ONLY
                || file.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
                || file.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
            {
                return false;
            }

            return true;
        }

        return false;
    }

    protected void execute(IStructuredSelection selection, IAction action,
        IVfsProgressMonitor workerThreadMonitor)
    {
        String title;

        // execute repeats the type check from isEnabled and adds a check that the local file
        // exists. Both checks fail without a message.
        if (!(selection.getFirstElement() instanceof IVfsFile))
        {
            return;
        }

        IVfsFile file = (IVfsFile) selection.getFirstElement();

        if (file.getLocalFile().exists() == false)
        {
            return;
        }

        try
        {
            // The history is refreshed before it is read, so the version list reflects the
            // repository at the time of the call, and a failure lands in the catch below.
            IVfsVersionHistory versionHistory = file.refreshAndGetVersionHistory();
            title = file.getDisplayName()
                + " - Comparing local file with version in repository.";

            // The input is given no ancestor and no custom titles, so each entry is titled
            // "Version " plus its location in the graph, and open versions are skipped. The right
            // label is not set here, because DiffEditorVersionsInput sets it from the selected
            // entry's name.
            Object input = new DiffEditorVersionsInput(new File(file.getLocalFile()
                    .getAbsolutePath()), versionHistory.getVersionSet(), null, false, null);
            ((CompareEditorInput) input).setTitle(title);
            ((CompareEditorInput) input).getCompareConfiguration().setLeftLabel(
                file.getLocalFile().getAbsolutePath());

            ((CompareEditorInput) input).getCompareConfiguration().setLeftEditable(
                file.getLocalFile().canWrite());
            // "Accept enabled" is added only when the local file is writable, which matches the
            // left side's editability.
            if (file.getLocalFile().canWrite()) {
                ((CompareEditorInput) input).getCompareConfiguration().setProperty(
                    "Accept enabled",
                    Boolean.TRUE);
            }

            // The editor calls prepareInput, which runs one comparison for each non-open version
            // in the history.
            CompareUI.openCompareEditor((CompareEditorInput) input);
            return;
        }
        catch (VfsException ex)
        {
            // On failure, no editor opens, and the user sees the fixed text followed by the
            // exception's localized message.
            showErrorMessage("Can't retrieve file informations."
                + ex.getLocalizedMessage());
            LogUtil.logCaughtException(LOCATION, ex);
        }

        return;
    }
}
