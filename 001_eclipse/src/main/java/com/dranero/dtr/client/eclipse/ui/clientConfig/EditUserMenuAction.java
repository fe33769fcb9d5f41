/*
 * A menu action that opens the change-password dialog for the active client's repository server.
 * Its enabled state is driven by callbacks: the action handle is captured and disabled on the
 * first selection change, enabled on login when a client is active, disabled on logout, and
 * recomputed when the active client changes. run checks that the versioned file system manager can
 * be obtained for the active client and that its logical system has exactly one repository server
 * before opening EditUserDialog; each failure shows an error message instead.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.security.KeyStore;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class EditUserMenuAction extends MenuActionBase {
    
    /**
     * Logging location used when obtaining the file system manager fails in run.
     */
    private static final Location LOCATION = Location.getLocation(EditUserMenuAction.class);
    
    /**
     * Action handle captured on the first selectionChanged call; until then it is null, and the
     * login and client-change callbacks have nothing to enable.
     */
    private IAction m_action;
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // test VFS is running
        IClient activeClient = Configuration.getConfiguration().getActiveClient();
        // Without an active client there is no server to look up, so the action stops with an
        // error.
        if (activeClient != null) {
            try {
                // The manager is requested only as a check that the file system is available for
                // this client; the returned value is not used. A VfsException aborts with its
                // message and is logged.
                VfsManagerProvider.getInstance().getVersionedFileSystemManager(activeClient.getContext());
            } catch (VfsException x) {
                showErrorMessage("Changing password failed: " + x.getMessage());
                LogUtil.logCaughtException(LOCATION, x);
                return;
            }
        } else {
            showErrorMessage("Changing password failed: Could not determine the repository server for current DTR client!");
            return;
        }
        // try to get the server
        Iterator iter = activeClient.getLogicalSystem().repositoryServers();
        IRepositoryServer[] servers = (IRepositoryServer[]) Util.getArrayFromIterator(iter, IRepositoryServer.class);
        // Only a single server is unambiguous; zero servers or two or more both end in the same
        // error message.
        if (servers.length == 1) {
            EditUserDialog dlg = new EditUserDialog(getShell(), servers[0]);
            dlg.open();
        } else {
            showErrorMessage("Changing password failed: Could not determine the repository server for current DTR client!");
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase#notifyIDELoginEvent()
     */
    protected boolean notifyIDELoginEvent() {
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase#notifyClientConfigurationChangeEvent()
     */
    protected boolean notifyClientConfigurationChangeEvent() {
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // Only the first non-null action is kept, and it starts disabled until a login event
        // enables it; later selection changes leave the enabled state alone.
        if (m_action == null && action != null) {
            m_action = action;
            m_action.setEnabled(false);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase#onUserLoggedIn(java.lang.String[], java.security.KeyStore[])
     */
    public void onUserLoggedIn(String[] userAndPassword, KeyStore[] serverAndClientCerts) {
        // Logging in enables the action only when an active client exists, matching the first
        // check in run.
        if (m_action != null && Configuration.getConfiguration().getActiveClient() != null) {
            m_action.setEnabled(true);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase#onUserLoggedOut()
     */
    public void onUserLoggedOut() {
        if (m_action != null) {
            // Logging out disables the action whatever client is active.
            m_action.setEnabled(false);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase#onActiveClientChanged(com.dranero.dtr.client.lib.vfs.config.IClient, com.dranero.dtr.client.lib.vfs.config.IClient)
     */
    public void onActiveClientChanged(IClient newClient, IClient oldClient) {
        if (m_action != null) {
            // Enabled exactly while logged in (always so in standalone mode) and some client is active.
            m_action.setEnabled(newClient != null && VfsManagerProvider.getInstance().isUserLoggedinInSapIDE());
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase#onConfigurationChanged(com.dranero.dtr.client.lib.vfs.config.IConfiguration)
     */
    public void onConfigurationChanged(IConfiguration configuration) {}
    
}
