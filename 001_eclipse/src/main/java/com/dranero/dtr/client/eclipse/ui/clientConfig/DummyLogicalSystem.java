package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * A working copy dummy, returned by {@ClientConfigurationProvider}if there are no logical systems yet.
 * According to {@link IConfigurationWorkingCopy#getOriginal()} it is its own <i>original</i>.
 * 
 * Instances of this class are located on fixed positions, within the working copy hierarchy.
 * Depending on commit-ability these positions are reachable from:
 * 
 * <ul>
 * <li> ... the {@DummyClient}; position in the hierarchy: middle position of the
 * working copy hierarchy</li>
 * <li> ... the {@DummyConnectionTemplate}; position in the hierarchy: lowest position of the
 * working copy hierarchy</li>
 * </ul>
 */
public class DummyLogicalSystem extends AbstractWorkingCopyLogicalSystem {
    
    private String m_systemName;
    
    private List m_templates = new ArrayList();
    
    /**
     * Creates a new {@link DummyLogicalSystem} which is its own <i>original</i>.
     */
    protected DummyLogicalSystem() {}
    
    /*
     * @see IConfigurationWorkingCopy#getOriginal()
     */
    public Object getOriginal() {
        return this;
    }
    
    /*
     * @see AbstractWorkingCopy#getId ()
     */
    public String getId() {
        // A pending "logical_system_name" edit wins over m_systemName.
        return (m_changes.containsKey("logical_system_name")) ? (String) m_changes //$NON-NLS-1$
            .get("logical_system_name") //$NON-NLS-1$
            : m_systemName;
    }
    
    /*
     * @see IConfigurationWorkingCopy#applyChanges()
     */
    public IConfigurationWorkingCopy applyChanges() throws ConfigurationEditorException {
        // throw an exception, if all children have no valid configuration yet
        AbstractWorkingCopyConnectionTemplate[] newTemplates = getConnectionTemplates();
        // At least one connection template, pending or stored, is required before a real logical
        // system is created.
        if (newTemplates.length == 0) {
            String msg = new StringBuffer("The repository server on logical system \"").append(getId()).append("\" is not yet specified.").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            throw new ConfigurationEditorException(this, msg);
        }
        
        // The name comes from pending changes, or from the stored name when no name edit is pending.
        String newSystemName = getId();
        
        // try to create the real ILogicalSystem
        try {
            // Templates are attached only after the system exists. The dummy is unregistered and
            // caches are cleared only when both steps succeed.
            ILogicalSystem newLogicalSystem = createLogicalSystem(newSystemName);
            updateConnectionTemplates(newLogicalSystem);
            
            // remove from other working copies
            ConfigurationWorkingCopyProvider.getInstance().removeWorkingCopy(this);
            
            clearCaches();
            
            // create a working copy return it over the Provider
            return getCopy(newLogicalSystem);
        }
        // catches a ConfigurationException thrown while creating the logical system
        // print the detail message of the orginal exception in an new {@link ConfigurationEditorException}
        catch (ConfigurationException x) {
            // Only the message is carried over; the original exception is not chained.
            throw new ConfigurationEditorException(this, x.getMessage());
        }
    }
    
    /*
     * @see WorkingCopy#revertChanges()
     */
    public void revertChanges() {
        // keep the system name entered so far
        if (m_systemName == null && m_changes.containsKey("logical_system_name")) { //$NON-NLS-1$
            // The name is copied only when none is stored yet, so it survives the revert through
            // getId().
            m_systemName = (String) m_changes.get("logical_system_name"); //$NON-NLS-1$
        }
        
        super.revertChanges();
    }
    
    /*
     * @see AbstractWorkingCopy#rememberLastValue(java.lang.String)
     */
    protected void rememberLastValue(final String type) {
    }
    
    /*
     * @see AbstractWorkingCopyLogicalSystem#getConnectionTemplates()
     */
    public AbstractWorkingCopyConnectionTemplate[] getConnectionTemplates() {
        // A pending "connection_templates" list replaces m_templates entirely. The two are never
        // merged.
        final List templateCopies = (m_changes.containsKey("connection_templates")) ? (List) m_changes //$NON-NLS-1$
            .get("connection_templates") //$NON-NLS-1$
            : m_templates;
        // The array is pre-sized so toArray fills this typed array. An empty list yields an empty
        // array, and the result comes back in the provider's sort order.
        AbstractWorkingCopyConnectionTemplate[] array = new AbstractWorkingCopyConnectionTemplate[templateCopies.size()];
        array = (AbstractWorkingCopyConnectionTemplate[]) templateCopies.toArray(array);
        return (AbstractWorkingCopyConnectionTemplate[]) ConfigurationWorkingCopyProvider.getInstance().getSortedCopyArray(array);
    }
    
}
