/*
 * Blocks the workbench window while a worker thread runs a VFS action, and restores it afterwards.
 * onStart disables the menu bar and each direct child control of the shell, sets a wait cursor,
 * registers the Escape listener and shows a prompt on the status line; onFinish undoes each of
 * these steps and reports any error. Both hand their work to asyncExec, so they may be called from
 * the worker thread while the widgets are touched only on the UI thread. The queued runnables run
 * in the order they were posted, so onStart's runnable runs before one posted by a later onFinish.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.lib.exceptions.ClientLibraryException;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * This class is responible to block GUI while a worker thread progresses.
 */
public final class WorkerThreadProgressMonitor implements IVfsProgressMonitor {

    final private IWorkbenchPart m_targetPart;
    /**
     * The shell whose menu bar and children are toggled. It comes from the part's site, or from
     * the display's active shell when the site gives none.
     */
    private Shell m_shell;

    /**
     * A single listener instance is kept so that removeKeyListener in onFinish removes the same
     * object that onStart added.
     */
    private final KeyListener KEY_LISTENER_ESC = new EscapeKeyListener(this);

    /**
     * WorkerThreadProgressMonitor constructor.
     * @param targetPart
     *            the activating workview
     */
    public WorkerThreadProgressMonitor(IWorkbenchPart targetPart) {
        m_targetPart = targetPart;
        m_shell = targetPart.getSite().getShell();

        if (m_shell == null) {
            m_shell = Display.getDefault().getActiveShell();
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor#onStart()
     */
    public void onStart() {
        m_shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                // Disabling the menu bar and the shell's direct children blocks input across the
                // window while the worker runs.
                m_shell.getMenuBar().setEnabled(false);
                Control[] controls = m_shell.getChildren();

                for (int i = 0; i < controls.length; i++) {
                    controls[i].setEnabled(false);
                }

                m_shell.addKeyListener(KEY_LISTENER_ESC);
                m_shell.setCursor(m_shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

                IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

                if (workbenchPage != null) {
                    workbenchPage.activate(m_targetPart);
                }

                // This prompt appears only when the part's site is an IViewSite; see
                // setMessageOnStatusLine.
                setMessageOnStatusLine("Press ESC to interrupt", IMessageProvider.INFORMATION);
            }
        });
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor#onProgress(int)
     */
    public void onProgress(int percentage) {
        // nothing
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor#onFinish(Throwable)
     */
    public void onFinish(final Throwable throwable) {
        // Thread.interrupted() clears the calling thread's interrupt flag, so a pending interrupt
        // does not stay set on that thread.
        if (Thread.interrupted()) {
        }

        m_shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                m_shell.getMenuBar().setEnabled(true);
                Control[] controls = m_shell.getChildren();

                for (int i = 0; i < controls.length; i++) {
                    controls[i].setEnabled(true);
                }

                m_shell.removeKeyListener(KEY_LISTENER_ESC);
                m_shell.setCursor(m_shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
                // A null NONE message clears both status-line slots, which removes the ESC prompt
                // or the interrupt warning.
                setMessageOnStatusLine(null, IMessageProvider.NONE);

                // Only RepositoryView parts get their tree selection revealed and their focus
                // restored.
                if (m_targetPart instanceof RepositoryView) {
                    TreeViewer tv = ((RepositoryView) m_targetPart).getRepositoryTreeViewer().getTreeViewer();

                    ISelection selection = tv.getSelection();

                    if ((selection != null) && (((IStructuredSelection) selection).getFirstElement() != null)) {

                        // testFindItem confirms that the selected element still has an item in the
                        // tree before setSelection(..., true) reveals it again.
                        if (tv.testFindItem(((IStructuredSelection) selection).getFirstElement()) != null) {
                            tv.setSelection(tv.getSelection(), true);
                        }
                    }

                    m_targetPart.setFocus();
                }

                if (throwable != null) {
                    String msg = throwable.getMessage();

                    if (throwable instanceof ClientLibraryException) {
                        ClientLibraryException ce = (ClientLibraryException) throwable;

                        if (ce.getCause() != null) {
                            // Example: the message "Update failed" with a cause message "timeout"
                            // becomes "Update failed [timeout]".
                            msg = msg + " [" + ce.getCause().getMessage() + "]";
                        }
                    }

                    Logbook.getErrorChapter().println(msg);
                    // The error stays on the status line until the next setMessageOnStatusLine
                    // call replaces it.
                    setMessageOnStatusLine(msg, IMessageProvider.ERROR);
                }
            }
        });
    }

    /**
     * @param throwable
     *            the exception in case of a error
     */
    public void onFinish(final Throwable throwable, final boolean alreadyLoggedInActionLog) {
        // Clears the calling thread's interrupt flag, as in onFinish(Throwable).
        if (Thread.interrupted()) {
        }

        m_shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                m_shell.getMenuBar().setEnabled(true);
                Control[] controls = m_shell.getChildren();

                for (int i = 0; i < controls.length; i++) {
                    controls[i].setEnabled(true);
                }

                m_shell.removeKeyListener(KEY_LISTENER_ESC);
                m_shell.setCursor(m_shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
                setMessageOnStatusLine(null, IMessageProvider.NONE);

                if (m_targetPart instanceof RepositoryView) {
                    TreeViewer tv = ((RepositoryView) m_targetPart).getRepositoryTreeViewer().getTreeViewer();

                    ISelection selection = tv.getSelection();

                    if ((selection != null) && (((IStructuredSelection) selection).getFirstElement() != null)) {

                        if (tv.testFindItem(((IStructuredSelection) selection).getFirstElement()) != null) {
                            tv.setSelection(tv.getSelection(), true);
                        }
                    }

                    m_targetPart.setFocus();
                }

                if (throwable != null) {
                    String msg = throwable.getMessage();

                    if (throwable instanceof ClientLibraryException) {
                        ClientLibraryException ce = (ClientLibraryException) throwable;

                        if (ce.getCause() != null) {
                            msg = msg + " [" + ce.getCause().getMessage() + "]";
                        }
                    }

                    // When the caller has already logged the error, it is not written to the
                    // Logbook error chapter again, but the composed message is still shown on the
                    // status line.
                    if (!alreadyLoggedInActionLog) {
                        Logbook.getErrorChapter().println(msg);
                    }

                    setMessageOnStatusLine(msg, IMessageProvider.ERROR);
                }
            }
        });
    }

    /**
     * @param message
     *            the message to be set
     * @param messageType
     *            one of the following: NONE, INFORMATION, WARNING, ERROR
     */
    final void setMessageOnStatusLine(String message, int messageType) {
        // Parts whose site is not an IViewSite, such as editor parts, get no status text at all.
        if (m_targetPart.getSite() instanceof IViewSite) {
            IStatusLineManager statusLine = ((IViewSite) m_targetPart.getSite()).getActionBars().getStatusLineManager();

            if (statusLine == null) {
                return;
            }

            // The error and the normal message are both cleared first, so switching from ERROR to
            // another type leaves no old error showing over the new message.
            statusLine.setErrorMessage(null);
            statusLine.setMessage(null, null);

            // messageType takes IMessageProvider constants. Each type picks a dialog icon, ERROR
            // goes to the error slot, and NONE or any unknown value sets plain text with no icon.
            // Example: WARNING with "Interrupting..." shows the warning icon beside that text.
            switch (messageType) {
                case IMessageProvider.NONE:
                    statusLine.setMessage(message);
                    break;
                case IMessageProvider.INFORMATION:
                    statusLine.setMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_INFO), message);
                    break;
                case IMessageProvider.WARNING:
                    statusLine.setMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_WARNING), message);
                    break;
                case IMessageProvider.ERROR:
                    statusLine.setErrorMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR), message);
                    break;

                default:
                    statusLine.setMessage(message);
            }
        }
    }

}
