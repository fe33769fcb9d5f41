/*
 * Wraps the progress monitor handed over by CheckinActivityAction and forwards onStart, onProgress
 * and both onFinish calls to it whenever that monitor is non-null. After forwarding a finish, it
 * reads the collisions of the action's m_checkinAction, and if there are any it shows an error
 * dialog with the configured or default title and message. Both onFinish overloads behave alike
 * apart from what they forward.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class CheckinMonitor implements IVfsProgressMonitor
{
	/**
	 * May be null, so each forwarding call checks it first.
	 */
	IVfsProgressMonitor m_monitor;
    /**
     * Its m_checkinAction must already be assigned when either onFinish runs, since both
     * dereference it.
     */
    final CheckinActivityAction action;
    
	CheckinMonitor( CheckinActivityAction action,IVfsProgressMonitor m )
	{
        this.action = action;
		
        m_monitor = m;
	}

	public void onFinish(Throwable throwable)
	{
		// The wrapped monitor is told of the finish before any error dialog appears.
		if (m_monitor != null)
			m_monitor.onFinish(throwable);
		
        final IVfsCheckinCollision[] checkinCollisions = action.m_checkinAction.getCollisions();
        // A null or empty collision array means the check-in hit no conflicts, and no dialog is
        // shown.
        if (checkinCollisions != null && checkinCollisions.length > 0)
		{    
			// These keys and defaults match the dialog constants declared in
			// CheckinActivityAction.
			final String dialogTitle = action.getConfigProperty(
                "dialogTitle",
				"Check-in Error");
		
			final String dialogMessage = action.getConfigProperty(
				"dialogMessage",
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
				"same name in the repository.");
            
			Runnable onFinishRunnable = new Runnable()
			{
				public void run() 
				{
					MessageDialog.openError(action.getShell(), dialogTitle, dialogMessage);
				}
			};
			// syncExec runs the dialog on the UI thread and blocks the calling thread until the
			// user closes it.
			Display.getDefault().syncExec(onFinishRunnable);
		}
	}

    /**
     * Same conflict handling as the one-argument version, and it passes the already-logged flag
     * through to the wrapped monitor.
     */
    public void onFinish(Throwable throwable, boolean alreadyLoggedInActionLog) {
        if (m_monitor != null) m_monitor.onFinish(throwable, alreadyLoggedInActionLog);
        final IVfsCheckinCollision[] checkinCollisions = action.m_checkinAction.getCollisions();
        if (checkinCollisions != null && checkinCollisions.length > 0)
        {    
            final String dialogTitle = action.getConfigProperty(
                "dialogTitle",
                "Check-in Error");
        
            final String dialogMessage = action.getConfigProperty(
                "dialogMessage",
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
                "same name in the repository.");
            
            Runnable onFinishRunnable = new Runnable()
            {
                public void run() 
                {
                    MessageDialog.openError(action.getShell(), dialogTitle, dialogMessage);
                }
            };
            Display.getDefault().syncExec(onFinishRunnable);
        }        
    }

    /**
     * Pure pass-through; progress is not tracked here.
     */
    public void onProgress(int percentCompleted)
	{
		if (m_monitor != null)
			m_monitor.onProgress(percentCompleted);
	}
	
	public void onStart()
	{
		if (m_monitor != null)
			m_monitor.onStart();
	}
}
