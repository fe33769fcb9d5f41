/*
 * Opens a comparison between a selected file's local copy and its active version in the
 * repository. When the external-diff preference is on, the active version is written to a
 * temporary file and both paths go to runExternalDiff. Otherwise a DiffEditorInput is configured
 * and shown in Eclipse's compare editor. Selections whose first element is not an IVfsFile, or
 * whose local file does not exist, end the action without any message, while a VfsException is
 * shown to the user and logged.
 */
package com.dranero.dtr.client.eclipse.ui.actions.compare;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.ui.actions.CompareWithActiveVersionAction;
import com.dranero.dtr.client.eclipse.ui.conflict.DiffEditorInput;
import com.dranero.dtr.client.eclipse.ui.conflict.ExternalAction;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.io.File;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class CompareWithActiveAction extends CompareWithActiveVersionAction
{
    /**
     * Logging location for this class.
     */
    private static final Location LOCATION = Location.getLocation(CompareWithActiveAction.class);

    protected void execute(IStructuredSelection selection, IAction action,
        IVfsProgressMonitor workerThreadMonitor)
    {
        // The preference manager is fetched before the selection checks but is read only when
        // choosing between the external tool and the built-in editor.
        DtrPreferenceManager prefManager = BluebirdPlugin.getDefault().getPreferenceManager();

        // Only the first selected element is examined, and any further elements are ignored.
        if (!(selection.getFirstElement() instanceof IVfsFile))
        {
            return;
        }

        IVfsFile file = (IVfsFile) selection.getFirstElement();

        // Without a local copy there is nothing to compare, so the action returns quietly.
        if (file.getLocalFile().exists() == false)
        {
            return;
        }

        try
        {
            // Any VfsException thrown in this block skips straight to the catch below, so no
            // editor or external tool is started.
            IVfsVersion activeVersion = file.getActiveVersion();

            String title = file.getDisplayName()
                + " - Comparing local file with active version in repository.";

            if (prefManager.isUseExternalDiff() == true)
            {
                // The suffix embeds the branch sequence number, so version 7 gives the string
                // "_Version_7_".
                File leftFile = ExternalAction.createTmpFile(activeVersion,
                        "_Version_" + activeVersion.getBranchSequenceNumber() + "_");
                runExternalDiff(leftFile, new File(file.getLocalFile().getAbsolutePath()),
                    false);
            }
            else
            {
                // The input compares the local file against a one-element array holding the active
                // version, with no ancestor. The left label is the local path, and the right label
                // names the version number and the workspace that created it. The right side is
                // editable only while the active version is open, and the left side only when the
                // local file is writable.
                Object input = new DiffEditorInput(new File(file.getLocalFile()
                        .getAbsolutePath()), new IVfsVersion[] { activeVersion }, null, false);
                ((CompareEditorInput) input).setTitle(title);
                ((CompareEditorInput) input).getCompareConfiguration().setLeftLabel(
                    file.getLocalFile().getAbsolutePath());
                ((CompareEditorInput) input).getCompareConfiguration().setRightLabel(
                    "Active (Remote) Version " + activeVersion.getBranchSequenceNumber()
                        + " created in workspace: " + activeVersion.getCreatorWorkspaceName());
                ((CompareEditorInput) input).getCompareConfiguration().setRightEditable(
                    activeVersion.isOpen());
                ((CompareEditorInput) input).getCompareConfiguration().setLeftEditable(
                    file.getLocalFile().canWrite());
                // The "Accept enabled" property is set only for a writable local file and is left
                // unset otherwise.
                if (file.getLocalFile().canWrite()) {
                    ((CompareEditorInput) input).getCompareConfiguration().setProperty(
                        "Accept enabled",
                        Boolean.TRUE);
                }

                CompareUI.openCompareEditor((CompareEditorInput) input);
            }
            return;
        }
        catch (VfsException ex)
        {
            // The localized message is appended directly after the fixed text, and the exception
            // is also logged under this class's location.
            showErrorMessage("Can't retrieve file informations."
                + ex.getLocalizedMessage());
            LogUtil.logCaughtException(LOCATION, ex);
        }

        return;
    }

}
