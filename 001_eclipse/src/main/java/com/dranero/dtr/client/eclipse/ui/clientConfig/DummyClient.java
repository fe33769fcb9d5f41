package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;

/**
 * A working copy dummy, returned by {@ClientConfigurationProvider}if there are no clients.
 * According to {@link IConfigurationWorkingCopy#getOriginal()} it is its own original.
 * 
 * Instances of this class are located on fixed positions, within the working copy hierarchy.
 * Depending on commit-ability these positions are reachable from:
 * 
 * <ul>
 * <li> ... the {@ClientConfigurationProvider}; position in the hierarchy: top position of the
 * working copy hierarchy</li>
 * <li> ... the {@DummyLogicalSystem}; position in the hierarchy: lowest position of the
 * working copy hierarchy</li>
 * </ul>
 */
class DummyClient extends AbstractWorkingCopyClient {
    
    /**
     * Holds the client name once revertChanges() has saved it; getId() falls back to it when no
     * "client_name" edit is pending.
     */
    private String m_clientName;
    
    private String m_localRoot = null;
    
    private String m_clientFilter = ""; //$NON-NLS-1$
    
    private AbstractWorkingCopyLogicalSystem m_systemCopy = null;
    
    /**
     * Creates a new {@link DummyClient} which is its own <i>original</i>.
     */
    protected DummyClient() {}
    
    /*
     * @see IConfigurationWorkingCopy#getOriginal()
     */
    public Object getOriginal() {
        // A dummy is its own original, so callers cannot tell it from a committed client through
        // getOriginal() alone.
        return this;
    }
    
    /*
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.AbstractWorkingCopy#getId()
     */
    public String getId() {
        // A pending "client_name" edit in m_changes wins over the stored name; the other getters
        // follow the same rule for their own keys.
        return (m_changes.containsKey("client_name")) ? (String) m_changes //$NON-NLS-1$
            .get("client_name") //$NON-NLS-1$
            : m_clientName;
    }
    
    /*
     * @see IConfigurationWorkingCopy#applyChanges()
     */
    public IConfigurationWorkingCopy applyChanges() throws ConfigurationEditorException {
        // throw an exception, if all children have no valid configuration yet
        String newLocalRoot = getLocalRoot();
        // Null and empty local roots are both rejected. Checks run in this order: local root, then
        // logical system, then a committed system. No client is created until all three pass.
        if (newLocalRoot == null || newLocalRoot.equals("")) { //$NON-NLS-1$
            String msg = new StringBuffer("The absolute local root of client \"").append(getId()).append("\" is not yet specified.").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            throw new ConfigurationEditorException(this, msg);
        }
        
        AbstractWorkingCopyLogicalSystem systemCopy = getLogicalSystem();
        if (systemCopy == null) {
            String msg = new StringBuffer("The logical system of client \"").append(getId()).append("\" is not yet specified.").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            throw new ConfigurationEditorException(this, msg);
        }
        
        // Only an ILogicalSystem original can back the new client. Any other original is reported
        // as an incompletely configured system.
        if (!(systemCopy.getOriginal() instanceof ILogicalSystem)) {
            String msg = new StringBuffer("The logical system \"").append(systemCopy.getId()).append("\" on client \"").append(getId()).append("\" is not yet completly configured.").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            throw new ConfigurationEditorException(this, msg);
        }
        ILogicalSystem newLogicalSystem = (ILogicalSystem) systemCopy.getOriginal();
        
        // values are ok, try to create the real IClient
        String newClientName = getId();
        // Steps run in order: create the client, set its filter, set its mount points, clear
        // caches, then drop this dummy and return a copy of the new client. The dummy stays
        // registered if any step throws.
        try {
            // create the real client
            IClient newClient = createClient(newClientName, newLocalRoot, newLogicalSystem);
            
            // create the client filter
            updateClientFilter(newClient);
            
            // update the mount points
            updateMountPionts(newClient);
            
            clearCaches();
            
            // remove from other working copies
            ConfigurationWorkingCopyProvider.getInstance().removeWorkingCopy(this);
            
            // create the new working copy
            return getCopy(newClient);
        }
        // catches a ConfigurationException thrown while creating the client
        catch (ConfigurationException x) {
            // Only the message is carried over; the ConfigurationException itself is not attached
            // as a cause.
            throw new ConfigurationEditorException(this, x.getMessage());
        }
    }
    
    /*
     * @see IconfigurationWorkingCopy#isActive ()
     */
    public boolean isActive() {
        // The dummy is active only while the configuration has no clients at all.
        return (!Configuration.getConfiguration().clients().hasNext());
    }
    
    /*
     * @see AbstractWorkingCopy#revertChanges()
     */
    public void revertChanges() {
        // keep the client name entered so far
        if (m_clientName == null && m_changes.containsKey("client_name")) { //$NON-NLS-1$
            // The name is copied only when none is stored yet, so getId() still returns it after
            // super.revertChanges() runs.
            m_clientName = (String) m_changes.get("client_name"); //$NON-NLS-1$
        }
        
        super.revertChanges();
    }
    
    /*
     * @see AbstractWorkingCopy#rememberLastValue (java.lang.String)
     */
    protected void rememberLastValue(final String type) {
        if (type.equals("client_filter")) { //$NON-NLS-1$
            // Only "client_filter" keeps a last value; every other type is ignored.
            m_lastValues.put("client_filter", m_clientFilter); //$NON-NLS-1$
        }
    }
    
    /*
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.AbstractWorkingCopyClient#getLogicalSystem()
     */
    public AbstractWorkingCopyLogicalSystem getLogicalSystem() {
        return (m_changes.containsKey("logical_system")) ? (AbstractWorkingCopyLogicalSystem) m_changes.get("logical_system") : m_systemCopy; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /*
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.AbstractWorkingCopyClient#getLocalRoot()
     */
    public String getLocalRoot() {
        return (m_changes.containsKey("local_root")) ? (String) m_changes.get("local_root") : m_localRoot; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /*
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.AbstractWorkingCopyClient#getClientFilter()
     */
    public String getClientFilter() {
        return (m_changes.containsKey("client_filter")) ? (String) m_changes.get("client_filter") : m_clientFilter; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
}
