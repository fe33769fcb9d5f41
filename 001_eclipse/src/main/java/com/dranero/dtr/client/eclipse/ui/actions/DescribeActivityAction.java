/*
 * Opens a description dialog for the activity behind one selected item. isEnabled accepts
 * activities, closed-activity wrappers, integrate collisions, revisions and activity elements. It
 * also accepts versions that are closed, or open and checked out in their creator workspace.
 * execute maps the same item kinds to an IVfsActivity under a busy cursor. A directly selected
 * open activity gets an editable ActivityDescribeDialog; every other resolved activity goes to a
 * DescribeActivityDialog, with showActivityElements set when the activity was reached through
 * another object.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.ActivityDescribeDialog;
import com.dranero.dtr.client.eclipse.ui.DescribeActivityDialog;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class DescribeActivityAction extends VfsObjectSelectionAction
{


    /**
     * Only one item is handled, since both isEnabled and execute read just the first element.
     */
    protected boolean allowedMultipleSelection()
    {
        return false;
    }



    /**
     * The accepted types match the dispatch in execute, so an enabled action always reaches a
     * branch there.
     */
    protected boolean isEnabled(IStructuredSelection selection)
    {
        final Object selectedItem = selection.getFirstElement();

        if (selectedItem instanceof IVfsActivity)
            return true;
        else if (selectedItem instanceof ClosedActivityWrapper)
            return true;
        else if (selectedItem instanceof IVfsIntegrateCollision)
            return true;
        else if (selectedItem instanceof IVfsRevision)
            return true;
        else if (selectedItem instanceof IVfsActivityElement)
            return true;
        else if (selectedItem instanceof IVfsVersion)
        {
            final IVfsVersion version = (IVfsVersion)selectedItem;
            // A closed version is enabled without further checks.
            if (!version.isOpen())
                return true;

            // an open version qualifies only if its file in the creator workspace is checked out

            IVfsFile associatedFileForCurrentRepository = null;
            // With no creator workspace, an open version cannot be checked and the action stays
            // disabled.
            if (version.getCreatorWorkspace() != null)
            {
                try
                {
                    // A VfsException disables the action instead of reporting an error.
                    associatedFileForCurrentRepository = version.getRepresentingFile(version.getCreatorWorkspace());
                    // if file representation exists then its a recorded folder item
                    if (associatedFileForCurrentRepository != null && !associatedFileForCurrentRepository.getActivityState().equals(VfsFolderItemActivityState.NOT_CHECKED_OUT))
                        return true;
                }
                catch (VfsException x)
                {
                    // some problem occurred
                    return false;
                }
            }
    	}

        return false;
    }



    /**
     * Execution is not handed to a worker thread, because execute opens SWT dialogs and shows the
     * busy cursor itself.
     */
    protected boolean runWithinWorkerThread()
    {
        return false;
    }



    protected void execute(final IStructuredSelection selection, final IAction action, IVfsProgressMonitor workerThreadMonitor)
    {
        // BusyIndicator.showWhile runs the runnable synchronously on the default display and shows
        // a busy cursor meanwhile.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable()
        {
            public void run()
            {
                // editable becomes true only for a directly selected open activity, and
                // showActivityElements is set for every item reached indirectly.
                boolean editable = false;
                boolean showActivityElements = false;
                IVfsActivity activity = null;

                final Object selectedItem = selection.getFirstElement();

                if (selectedItem instanceof IVfsActivity)
                {
                    activity = (IVfsActivity) selectedItem;

                    try
                    {
                        if (activity.isOpen())
                            editable = true;
                    }
                    catch (VfsException x)
                    {
                        // Although isOpen failed, activity is already assigned, so a read-only
                        // DescribeActivityDialog still opens after the error message.
                        showErrorMessage(x.getMessage());
                        LogUtil.logCaughtException(LOCATION, x);
                    }
                }
                else if (selectedItem instanceof ClosedActivityWrapper)
                {
                    activity = ((ClosedActivityWrapper) selectedItem).activity;
                    showActivityElements = true;
                }
                else if (selectedItem instanceof IVfsVersion)
                {
                    activity = ((IVfsVersion) selectedItem).getCreatingActivity();
                    showActivityElements = true;
                }
                else if (selectedItem instanceof IVfsIntegrateCollision)
                {
                    activity = ((IVfsIntegrateCollision) selectedItem).getIntegratedActivity();
                    showActivityElements = true;
                }
                else if (selectedItem instanceof IVfsRevision)
                {
                    activity = ((IVfsRevision) selectedItem).getCreatingActivity();
                    showActivityElements = true;
                }
                else if (selectedItem instanceof IVfsActivityElement)
                {
                    // An element with no version leaves activity null, which ends in the error
                    // message below.
                    final IVfsVersion version = ((IVfsActivityElement)selectedItem).getAsVersion();
                    if (version != null)
                        activity = version.getCreatingActivity();
                    showActivityElements = true;
                }

                // Reached when the selection matches no branch, or when a getter above returns no
                // activity.
                if (activity == null)
                {
                    showErrorMessage("Problem occurred: could not obtain activity.");
                    return;
                }

                // For example, an open activity selected directly gives editable true and
                // showActivityElements false, so ActivityDescribeDialog opens. A revision gives
                // false and true, so a read-only DescribeActivityDialog opens.
                if (editable && !showActivityElements)
                {
                    final ActivityDescribeDialog dialog = new ActivityDescribeDialog(getShell(), activity, true);
                    dialog.open();
                }
                else
                {
                    final DescribeActivityDialog dialog = new DescribeActivityDialog(getShell(), activity, editable, false, showActivityElements);
                    dialog.open();
                }
            }
        });
    }



    /**
     * Logging location passed to LogUtil when isOpen throws in execute.
     */
    private static final Location LOCATION = Location.getLocation(DescribeActivityAction.class);



}
