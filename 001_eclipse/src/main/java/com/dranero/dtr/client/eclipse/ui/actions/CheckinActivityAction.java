/*
 * Checks in the single selected activity on a worker thread. It saves the dirty editors first,
 * then lets the user confirm and describe the activity in a dialog, opens the command output view
 * and runs a CheckinAction. The CheckinAction is kept in m_checkinAction so that the
 * CheckinMonitor wrapping the worker's progress monitor can read its collisions when the check-in
 * finishes. Cancelling the save or the dialog ends the action with nothing checked in.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.DescribeActivityDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CheckinActivityAction extends VfsObjectSelectionAction
{    
    private final static String DIALOG_TITLE_ATTRIBUTE = "dialogTitle";
    private final static String DIALOG_MESSAGE_ATTRIBUTE = "dialogMessage";
    
    private final static String DEFAULT_DIALOG_TITLE = "Check-in Error";
    private final static String DEFAULT_DIALOG_MESSAGE = 
        "Check-in of activity failed due to conflicts." +
        " You have to resolve the conflicts before checking-in first.\n" +
        "To resolve a conflict, you have to\n" +
        "\t1) Merge your local file with the remote file, OR\n" +
        "\t2) Accept your local file, OR\n" +
        "\t3) Accept the remote file.\n" + 
        "\nIn case of name clash if the activity element is" +
        "\n- a File, you have to revert the file and rename or delete the " +
        "local file,\n" + 
        "- a Discard Target Version, you have to delete the file with " +
        "same name in the repository.";

    
    /**
     * Package-visible so CheckinMonitor can read the collisions; it is assigned before
     * executeFinalVfsAction starts the check-in.
     */
    CheckinAction m_checkinAction = null;

    protected boolean allowedMultipleSelection()
    {
        return false;
    }

    // it is possible to check in only one activity a time
    protected boolean isEnabled(IStructuredSelection selection)
    {
        // Only the first element is examined, which matches the single selection allowed above.
        Object selectedItem = selection.getFirstElement();

        if (selectedItem instanceof IVfsActivity
                && isActionEnabled((IVfsActivity) selectedItem,
                        VfsActionOnActivity.CHECKIN))
            return true;
        return false;
    }

    protected boolean runWithinWorkerThread()
    {
        return true;
    }

    protected void execute(IStructuredSelection selection, IAction action,
            IVfsProgressMonitor workerThreadMonitor)
    {
        // A failed or cancelled save stops the check-in before the dialog opens.
        if (!saveAllEditors())
            return;

        IVfsActivity activity = (IVfsActivity) selection.getFirstElement();

        // Open describe activity dialog

        DescribeActivityDialog dialogDesc = new DescribeActivityDialog(
                getShell(), // parent shell
                activity, // activity to display or edit
                true, true, false); // options of the dialog

        // Any result other than OK leaves the activity unchanged.
        if (dialogDesc.open() == Window.OK)
        {
            // open command output view
            openCommandOutputView();

            // check in the activity
            m_checkinAction = new CheckinAction(activity, new CheckinMonitor(
                    this, workerThreadMonitor));
            // The monitor created just above reads m_checkinAction when the action finishes, so
            // the field must hold this action first.
            executeFinalVfsAction(m_checkinAction);
        }
    }

    // saves the dirty editors of all workbench pages; the user is prompted
    // unless auto-save before check-in is enabled
    private boolean saveAllEditors()
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        // With no workbench or no window list the method reports failure, which cancels the
        // check-in.
        if (workbench == null)
            return false;
        IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
        if (windows == null)
            return false;
        // When the preference "autoSave_beforeCheckin" is true, prompt becomes false and editors
        // are saved without asking.
        boolean prompt = !(BluebirdPlugin.getDefault().getPreferenceStore()
                .getBoolean("autoSave_beforeCheckin"));
        for (int i = 0; i < windows.length; i++)
        {
            IWorkbenchPage pages[] = windows[i].getPages();
            for (int j = 0; j < pages.length; j++)
            {
                // The first page whose save fails or is cancelled ends the loop, and the pages
                // after it are left unsaved.
                if (!pages[j].saveAllEditors(prompt))
                    return false;
            }

        }

        return true;
    }
}
