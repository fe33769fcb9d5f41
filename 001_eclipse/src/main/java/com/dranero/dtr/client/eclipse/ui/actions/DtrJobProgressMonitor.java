package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This class implements {@link IVfsBasicProgressMonitor} interface.
 */
public final class DtrJobProgressMonitor implements IVfsBasicProgressMonitor
{
    /**
     * The target workbench part for this progress monitor.
     */
    private final IWorkbenchPart m_targetPart;
    
    /**
     * The parent shell for the <code>ProgressMonitorDialog</code> instance created by this progress monitor.
     */
    private Shell m_shell;
    
    /**
     * The <code>ProgressMonitorDialog</code> instance created by this progress monitor.
     */
    private final ProgressMonitorDialog m_progressMonitorDialog;
    
    /**
     * The cancel button on the progress monitor dialog. Null until onTaskBegin has built the
     * dialog's controls: the library reports task names, sub-tasks and progress while it prepares
     * its commands, before the task begins, and such updates are not shown.
     */
    private Button m_cancelButton;
    
    /**
     * Indicates whether cancellation was requested.
     */
    private boolean m_canceled = false;
    
    /**
     * String with the cancellation reason.
     */
    private String m_cancellationReason;
    
    /**
     * <code>KeyListener</code> instance to enable interruption of the current task through
     * the <code>Escape</code> key.
     */
    private final KeyListener KEY_LISTENER_ESC = new KeyAdapter()
    {
        // @see org.eclipse.swt.events.KeyAdapter#keyPressed(org.eclipse.swt.events.KeyEvent)
        public void keyPressed(final KeyEvent e)
        {
            // The listener is attached to the dialog shell and to every control under it, so
            // Escape interrupts the task whichever control has the focus.
            if(e.character == SWT.ESC)
            {
                // The Escape key was pressed:
                // Interrupt the current task.
                VfsActionManager.getInstance().interrupt();
                Logbook.getWarnChapter(Logbook.BOTH).println("Interrupting...");
                // The type is matched against the IMessageProvider constants in
                // setMessageOnStatusLine.
                setMessageOnStatusLine("Interrupting...", 2);
            }
        }
    };
    
    /**
     * Constructor.
     * 
     * @param targetPart The target workbench part for this progress monitor dialog.
     *        The shell of the target part's site will be used as
     *        the parent shell for the progress monitor dialog, if not <code>null</code>.
     *        Otherwise the active shell will be used instead.
     */
    DtrJobProgressMonitor(final IWorkbenchPart targetPart)
    {
        super();
        m_targetPart = targetPart;
        // targetPart and its site must not be null, because getSite() is called here. The fallback
        // to the active shell covers only a null site shell.
        m_shell = targetPart.getSite().getShell();
        if(m_shell == null)
        {
            m_shell = Display.getDefault().getActiveShell();
        }
        // Use an extension of the ProgressMonitorDialog
        // to intercept Cancel button clicks.
        m_progressMonitorDialog = new ProgressMonitorDialog(m_shell)
        {
            // This flag toggles on every press. Press 1 interrupts, press 2 only clears the flag,
            // and press 3 interrupts again.
            private boolean m_threadWasInterrupted = false;
            
            // @see org.eclipse.jface.dialogs.ProgressMonitorDialog#cancelPressed()
            protected void cancelPressed()
            {
                // super.cancelPressed() is never called. The task learns of a Cancel click only
                // through the action manager interrupt below, not through the dialog's own cancel
                // handling.
                setReturnCode(CANCEL);
                // Alternate between two states:
                // State 1: interrupt the current task through the action manager.
                // State 2: the task has already been interrupted; reset the state.
                if(!m_threadWasInterrupted)
                {
                    // State 1.
                    VfsActionManager.getInstance().interrupt();
                    m_threadWasInterrupted = true;
                }
                else
                {
                    // State 2.
                    m_threadWasInterrupted = false;
                }
            }
            
        	// Every close, including the one in onTaskEnd, runs cancelPressed first. So each close
        	// either sends an interrupt or clears the toggle.
        	public boolean close()
        	{
                // Cancel the current task and close the progress monitor dialog.
                cancelPressed();
                return super.close();
        	}
        };
    }
    
    /**
     * Restore the initial internal state of this implementation of
     * <code>IVfsBasicProgressMonitor</code>.
     */
    private void clearPreviousState()
    {
        m_canceled = false;
        m_cancellationReason = null;
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#onTaskBegin(java.lang.String, int)
    public void onTaskBegin(final String name, final int totalWork)
    {
        // A cancellation recorded for the previous task would otherwise carry over. isCanceled
        // stops asking the dialog once m_canceled is true.
        clearPreviousState();
        // syncExec blocks the caller until the dialog is open. Updates later posted with asyncExec
        // therefore run against an open dialog; earlier ones find m_cancelButton null.
        m_shell.getDisplay().syncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Use the progress monitor dialog to display a progress bar for the current task.
                    // Establish the KeyListener instance for all widgets on the dialog.
                    m_progressMonitorDialog.create();
                    // Always cancelable.
                    m_progressMonitorDialog.setCancelable(true);
                    m_progressMonitorDialog.getShell().addKeyListener(KEY_LISTENER_ESC);
                    m_progressMonitorDialog.getShell().setFocus();
                    // Breadth-first search over all controls of the dialog:
                    // register the key listener for the Escape key on each control,
                    // queue the children of composites and remember the cancel button.
                    final Control[] controlsOnProgressMonitorDialog = m_progressMonitorDialog.getShell().getChildren();
                    // Initial capacity only; the list grows while children are added.
                    final ArrayList controls = new ArrayList(controlsOnProgressMonitorDialog.length);
                    controls.addAll(Arrays.asList(controlsOnProgressMonitorDialog));
                    int numberOfControls = controls.size();
                    // The bound is read again after children are appended, so nested controls are
                    // visited too. For example, two composites with three children each grow the
                    // list from 2 to 8 entries, and all 8 get the listener.
                    for(int i = 0; i < numberOfControls; ++i)
                    {
                        final Control control = (Control)controls.get(i);
                        control.addKeyListener(KEY_LISTENER_ESC);
                        if(control instanceof Composite)
                        {
                            controls.addAll(Arrays.asList(((Composite)control).getChildren()));
                            numberOfControls = controls.size();
                        }
                        else if(control instanceof Button)
                        {
                            // Assume here that there is only one button.
                            m_cancelButton = (Button)control;
                            // When there are several buttons, the last one reached in the search
                            // is the one kept.
                            m_cancelButton.setFocus();
                        }
                    }
                    // The listeners are attached before open(), so Escape works from the first key
                    // press.
                    m_progressMonitorDialog.open();
                    m_progressMonitorDialog.getProgressMonitor().beginTask(name, totalWork);
                    m_cancelButton.setFocus();
                }
                catch(final SWTException e)
                {
                    // The progress monitor dialog is not updated in this case.
                }
            }
        });
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#onTaskEnd()
    public void onTaskEnd()
    {
        // The caller waits until the monitor is done and the dialog is closed.
        m_shell.getDisplay().syncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    m_progressMonitorDialog.getProgressMonitor().done();
                    // Close the progress monitor.
                    m_progressMonitorDialog.close();
                }
                catch(final SWTException e)
                {
                    // The progress monitor dialog is not updated in this case.
                }
            }
        });
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#onProgress(int)
    public void onProgress(final int completedWork)
    {
        // asyncExec keeps the worker thread from waiting on the UI thread. Updates run in the
        // order they were posted.
        m_shell.getDisplay().asyncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(m_cancelButton == null)
                    {
                        return;
                    }
                    // worked() adds an increment to the work done so far. Reports of 10 and then
                    // 15 give 25 of totalWork.
                    m_progressMonitorDialog.getProgressMonitor().worked(completedWork);
                    m_cancelButton.setFocus();
                }
                catch(final SWTException e)
                {
                    // The progress monitor dialog is not updated in this case.
                }
            }
        });
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#onSubTaskBegin(java.lang.String)
    public void onSubTaskBegin(final String name)
    {
        m_shell.getDisplay().asyncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(m_cancelButton == null)
                    {
                        return;
                    }
                    m_progressMonitorDialog.getProgressMonitor().subTask(name);
                    m_cancelButton.setFocus();
                }
                catch(final SWTException e)
                {
                    // The progress monitor dialog is not updated in this case.
                }
            }
        });
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#setTaskName(java.lang.String)
    public void setTaskName(final String name)
    {
        m_shell.getDisplay().asyncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(m_cancelButton == null)
                    {
                        return;
                    }
                    m_progressMonitorDialog.getProgressMonitor().setTaskName(name);
                    m_cancelButton.setFocus();
                }
                catch(final SWTException e)
                {
                    // The progress monitor dialog is not updated in this case.
                }
            }
        });
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#enableCancellation(boolean)
    public void enableCancellation(final boolean cancellationEnabled)
    {
        // The caller waits for the dialog's cancel state to change before the flag below is reset.
        m_shell.getDisplay().syncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(m_cancelButton == null)
                    {
                        return;
                    }
                    m_progressMonitorDialog.setCancelable(cancellationEnabled);
                    m_cancelButton.setFocus();
                }
                catch(final SWTException e)
                {
                    // The progress monitor dialog is not updated in this case.
                }
            }
        });
        // This also passes setCanceled(false) to the dialog's monitor.
        if(!cancellationEnabled)
        {
            // Cancellation is disabled: reset the cancellation state.
            setCanceled(false, null);
        }
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#isCanceled()
    public boolean isCanceled()
    {
        // Dialog widgets are queried on the UI thread, so the caller blocks here.
        m_shell.getDisplay().syncExec(new Runnable()
        {
            public void run()
            {
                // Once true, the flag sticks. Only setCanceled(false, ...),
                // enableCancellation(false) or the next onTaskBegin clears it.
                if(!m_canceled && m_cancelButton != null)
                {
                    try
                    {
                        // Only query the dialog while no cancellation has been recorded.
                        m_canceled = m_progressMonitorDialog.getProgressMonitor().isCanceled();
                        m_cancelButton.setFocus();
                    }
                    catch(final SWTException e)
                    {
                        // The progress monitor dialog is not updated in this case.
                    }
                }
            }
        });
        return m_canceled;
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#getCancellationReason()
    public String getCancellationReason()
    {
        // isCanceled may query the dialog here. When a cancellation has no explicit reason, the
        // default text is returned. When there is no cancellation, the stored reason is null.
        if(isCanceled() && m_cancellationReason == null)
        {
            // This is the standard cancellation reason.
            return "Cancel button was pressed";
        }
        return m_cancellationReason;
    }
    
    // @see com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor#setCanceled(boolean, java.lang.String)
    public void setCanceled(final boolean isCanceled, final String reason)
    {
        m_canceled = isCanceled;
        // A reason is kept only together with a cancellation, so setCanceled(false, reason)
        // discards the reason.
        if(!m_canceled)
        {
            m_cancellationReason = null;
        }
        else
        {
            m_cancellationReason = reason;
        }
        // Pushing the flag to the dialog's monitor keeps the dialog in line with m_canceled.
        m_shell.getDisplay().syncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    m_progressMonitorDialog.getProgressMonitor().setCanceled(m_canceled);
                }
                catch(final SWTException e)
                {
                    // The progress monitor dialog is not updated in this case.
                }
            }
        });
    }
    
    /**
     * Set a message on the status line of the target part site's view if the target part site has a <code>IViewSite</code>.
     * 
     * @param message The message.
     * @param messageType The message type.
     */
    final void setMessageOnStatusLine(final String message, final int messageType)
    {
        // Only view sites have a status line here. For any other site, nothing is shown.
        if(m_targetPart.getSite() instanceof IViewSite)
        {
            final IStatusLineManager statusLine =
                ((IViewSite)m_targetPart.getSite()).getActionBars().getStatusLineManager();
            if(statusLine == null)
            {
                return;
            }
            // Both messages are cleared first, because an error message left from an earlier call
            // would hide the new message.
            statusLine.setErrorMessage(null);
            statusLine.setMessage(null, null);
            switch(messageType)
            {
                case IMessageProvider.INFORMATION:
                {
                    statusLine.setMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_INFO), message);
                    break;
                }
                case IMessageProvider.WARNING:
                {
                    statusLine.setMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_WARNING), message);
                    break;
                }
                case IMessageProvider.ERROR:
                {
                    statusLine.setErrorMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR), message);
                    break;
                }
                // Any other type shows the text without an image.
                default:
                {
                    statusLine.setMessage(message);
                }
            }
        }
    }
}
