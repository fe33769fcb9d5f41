/*
 * Adds the client fields to the working-copy scheme, along with the steps that write them onto a
 * configuration client. The modify methods only record changes under the field keys. createClient,
 * updateMountPionts and updateClientFilter push values to an IClient. The last two branch on
 * neededNewInstance, which is true while the name, the local root or the logical system has a
 * pending change. The abstract getters supply current values, such as the filter that a new client
 * inherits.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.util.Iterator;

/**
 * Internal base implementation for client working copies.
 */
abstract class AbstractWorkingCopyClient extends AbstractWorkingCopy {

    // client fields definitions
    ///////////////////////////////////////////////////////////////////////////
    protected static final String CLIENT_NAME     = "client_name";
    protected static final String LOGICAL_SYSTEM  = "logical_system";
    protected static final String LOCAL_ROOT      = "local_root";
    protected static final String CLIENT_FILTER   = "client_filter";
    protected static final String MOUNT_POINTS    = "mount_points";


    // super
    ///////////////////////////////////////////////////////////////////////////
    
    protected boolean neededNewInstance() {
        // Changes to these three fields count as needing a new client; a pending filter or mount
        // point change alone does not.
        return m_changes.containsKey(LOGICAL_SYSTEM)
            || m_changes.containsKey(LOCAL_ROOT)
            || m_changes.containsKey(CLIENT_NAME);
    }


    // modify section
    ///////////////////////////////////////////////////////////////////////////

    public void modifyClientName(final String newName) {
        modify(CLIENT_NAME, newName);
    }
    
    public void modifyLogicalSystem(final IConfigurationWorkingCopy newSystemCopy) {
        // The stored value is the logical system's working copy, not an ILogicalSystem.
        modify(LOGICAL_SYSTEM, newSystemCopy);
    }

    public void modifyLocalRoot(final String newLocalRoot) {
        modify(LOCAL_ROOT, newLocalRoot);
    }
    
    public void modifyClientFilter(final String newClientFilter) {
        modify(CLIENT_FILTER, newClientFilter);
    }
    
    
    // protected methods
    ///////////////////////////////////////////////////////////////////////////
    
    protected IClient createClient(final String clientName, final String localRoot, 
                                   final ILogicalSystem logicalSystem)
                                   throws ConfigurationException {
        try {
            final IClient newClient = Configuration.getConfiguration().createClient(clientName,
                                                                                    localRoot,
                                                                                    logicalSystem);   
            // The new client becomes the configuration's active client whenever this copy reports
            // itself active.
            if (Boolean.valueOf(isActive()).booleanValue()) {
                Configuration.getConfiguration().setActiveClient(newClient);
            }
            return newClient;
        } catch (IllegalArgumentException x) {
            // An IllegalArgumentException from the configuration is rethrown as a
            // ConfigurationException that keeps its message.
            throw new ConfigurationException("Creating client faild: " + x.getMessage());
        }
    }

    protected void updateMountPionts(IClient client) {
        if (m_changes.containsKey(MOUNT_POINTS)) {
            // The pending mount point value is an Iterator, and this loop consumes it, so each
            // stored value can be walked only once. Each entry is recreated on the given client
            // with its server and both relative roots.
            final Iterator iter = ((Iterator) m_changes.get(MOUNT_POINTS));
            while (iter.hasNext()) {
                IMountPoint mp = (IMountPoint) iter.next();
                client.createMountPoint(mp.getRepositoryServer(),
                                        mp.getRelativeRemoteRoot(),
                                        mp.getRelativeLocalRoot());
            }
        } else if (neededNewInstance()) {
            // With no explicit mount point changes, a new instance gets one default mount point
            // per repository server of its logical system, with remote root "ws" and an empty
            // local root. Example: a system with two servers yields two mount points.
            final Iterator iter = client.getLogicalSystem().repositoryServers();
            while (iter.hasNext()) {
                final IRepositoryServer server = (IRepositoryServer) iter.next();
                client.createMountPoint(server, ClientConfigurationUtil.PATH_DTR_WS, ""); // NLS_IGNORE
            }
        }
    }

    protected void updateClientFilter(final IClient client)
        throws ConfigurationException {
        if (neededNewInstance()) {
            // A new client first copies the current filter from getClientFilter; a pending filter
            // change, applied after that, overrides it.
            client.setClientFilter(getClientFilter());
        }
        if (m_changes.containsKey(CLIENT_FILTER)) {
            client.setClientFilter((String) m_changes.get(CLIENT_FILTER));
        }
    }
    

    // abstract client methods
    ///////////////////////////////////////////////////////////////////////////
    
    abstract public boolean isActive();
    
    abstract public AbstractWorkingCopyLogicalSystem getLogicalSystem();
    
    abstract public String getLocalRoot();
    
    abstract public String getClientFilter();

}
