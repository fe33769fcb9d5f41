/*
 * Logs the user in for the active client's VFS context from a menu action, under a busy cursor on
 * the UI thread. The action is enabled only while the configuration holds at least one client, and
 * it ignores what is selected when it runs. A failed login is reported to the error logbook, to
 * the status line or logbook, and to the trace location.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;

public class LoginAction extends VfsObjectSelectionAction {
    /**
     * Trace location that receives the exceptions caught during login in execute.
     */
    private final static Location LOCATION = Location.getLocation(LoginAction.class);

    public void selectionChanged(IAction action, ISelection selection) {
        // When IDE login is not available, the action's label becomes the standard retry label
        // before the base class handles the selection as usual.
        if (VfsManagerProvider.getInstance().isSapIDELoginAvailable() == false) {
            action.setText(IDialogConstants.RETRY_LABEL);
        }
        super.selectionChanged(action, selection);
    }

    protected boolean allowedMultipleSelection() {
        return false;
    }

    protected boolean isEnabled(IStructuredSelection items) {
        // Only enable button, if at least one client exists
        return Configuration.getConfiguration().clients().hasNext();
    }

    protected boolean runWithinWorkerThread() {
        return false;
    }

    /**
     * Ignores items, action and monitor: the login runs synchronously inside
     * BusyIndicator.showWhile, which shows a busy cursor on the shell's display until the runnable
     * returns.
     */
    protected void execute(IStructuredSelection items, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                try {
                    IConfiguration configuration = Configuration.getConfiguration();
                    IClient client = configuration.getActiveClient();
                    final IVfsContext vfsContext = client.getContext();
                    // Logs in against the context of whichever client is active when the action
                    // runs, not against the selected object.
                    VfsManagerProvider.getInstance().logIn(vfsContext);
                } catch (VfsException x) {
                    // A failed login is reported three ways: the error logbook chapter's console
                    // side (NO_LOG), the status line or logbook, and the trace location.
                    Logbook.getErrorChapter(Logbook.NO_LOG).println(x.getMessage());
                    showErrorMessage(x.getMessage());
                    LogUtil.logCaughtException(LOCATION, x);
                }
            }
        });
    }

    protected boolean showCommandOutputViewBeforeExecution() {
        return true;
    }

}
