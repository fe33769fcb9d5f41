package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.internal.IIDELoginListener;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.IConfigurationListener;

import java.security.KeyStore;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Base for workbench window menu actions. Subclasses opt into IDE login and configuration events
 * by overriding the two notify methods, which init and dispose both consult.
 */
public abstract class MenuActionBase implements IWorkbenchWindowActionDelegate, IIDELoginListener, IConfigurationListener {
    private IWorkbenchWindow m_window;

    public void dispose() {
        // Removal uses the same checks as registration in init, so the notify methods must return
        // the same value for the action's whole lifetime.
        if (notifyIDELoginEvent()) {
            VfsManagerProvider.getInstance().removeIDELoginListener(this);
        }
        if (notifyClientConfigurationChangeEvent()) {
            Configuration.getConfiguration().removeConfigurationListener(this);
        }
    }

    public void init(IWorkbenchWindow window) {
        // store the workbench window for instant message transport
        m_window = window;
        // The login listener is added only if IDE login is available at init time; later
        // availability is not picked up here.
        if (notifyIDELoginEvent() && VfsManagerProvider.getInstance().isSapIDELoginAvailable()) {
            VfsManagerProvider.getInstance().addIDELoginListener(this);
        }
        if (notifyClientConfigurationChangeEvent()) {
            Configuration.getConfiguration().addConfigurationListener(this);
        }
    }

    public abstract void run(IAction action);

    /**
     * Overwrite this method to react on changes in the client object selection.
     */
    public void selectionChanged(IAction action, ISelection selection) {}

    /**
     * Indicates if the menu action will react on the ide login event.
     * 
     * @return <code>true</code> if the menu action will react on the EventSink
     *         generated when IDE login has been performed, otherwise
     *         <code>false</code>
     * @see #onUserLoggedIn(String[], KeyStore[])
     */
    protected boolean notifyIDELoginEvent() {
        return false;
    }

    /**
     * Indicates if the menu action will react on the configuration change
     * event.
     * 
     * @return <code>true</code> if the menu action will react on the
     *         EventSink generated when VFS configuration has been changed,
     *         otherwise <code>false</code>
     * @see #onActiveClientChanged(IClient, IClient)
     */
    protected boolean notifyClientConfigurationChangeEvent() {
        return false;
    }

    /** Called by the {@link VfsManagerProvider}s EventSink */
    public void onUserLoggedIn(String[] usernameAndPassword, KeyStore[] pseFiles) {}

    /**
     * Called by the {@link VfsManagerProvider}s EventSink when user IDE user
     * or IDE repository account is unavailable
     */
    public void onUserLoggedOut() {}

    /**
     * Called by the {@link Configuration}s EventSink when the active client
     * changed.
     */
    public void onActiveClientChanged(IClient alphaClient, IClient betaClient) {}

    /**
     * Called by the {@link Configuration}s EventSink when the configuration
     * changed
     */
    public void onConfigurationChanged(IConfiguration alphaConfiguration) {}

    /**
     * m_window is null until init has run.
     */
    protected Shell getShell() {
        // Return the workbench windows shell or if not set the active shell
        return m_window != null ? m_window.getShell() : Display.getDefault().getActiveShell();
    }

    /**
     * Show a message with a given severity.
     * 
     * @param message Message text
     * @param messageType Severity of the message
     */
    protected void showMessage(String message, int messageType) {
        // Fall back to the active workbench window
        if (m_window == null) {
            // The fallback window is stored, so later calls keep using this window.
            m_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        }

        IWorkbenchPart wbPart = m_window.getPartService().getActivePart();

        // Only a view has a status line here; any other active part sends the message to the
        // logbook.
        if (wbPart instanceof IViewPart) {
            IStatusLineManager statusLineManager = ((IViewPart) wbPart).getViewSite().getActionBars().getStatusLineManager();
            // Clears the previous plain and error messages before the new one is shown.
            statusLineManager.setMessage(null);
            statusLineManager.setErrorMessage(null);
            // Severity codes: 1 info, 2 warning, 3 error; any other value is shown as plain text
            // without an icon.
            switch (messageType) {
                case 1:
                    statusLineManager.setMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_INFO), message);
                    break;
                case 2:
                    statusLineManager.setMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_WARNING), message);
                    break;
                case 3:
                    // Errors use the status line's error slot, which JFace shows in place of the
                    // plain message while it is set.
                    statusLineManager.setErrorMessage(Dialog.getImage(Dialog.DLG_IMG_MESSAGE_ERROR), message);
                    break;
                default:
                    statusLineManager.setMessage(message);
            }
        } else {
            // There is no active status bar. Write the message to the log book.
            switch (messageType) {
                case 1:
                    Logbook.getInfoChapter().println(message);
                    break;
                case 2:
                    Logbook.getWarnChapter().println(message);
                    break;
                case 3:
                    Logbook.getErrorChapter().println(message);
                    break;
                default:
                    Logbook.getPlainChapter().println(message);
                    break;
            }
        }

    }

    /**
     * Show an error message in the status bar or the log book
     * 
     * @param message Error message text
     */
    protected void showErrorMessage(String message) {
        // 3 selects the error severity in showMessage.
        showMessage(message, 3);
    }
}
