package com.dranero.dtr.client.eclipse.ui.clientConfig;

/**
 * A working copy dummy, returned by {@DummyLogicalSystem}, if there are no connection templates yet.
 * According to {@link IConfigurationWorkingCopy#getOriginal()} it has a <code>null</code> original.
 * 
 * The instance of this class is located on a fixed positions, within the working copy hierarchy.
 * Depending on commit-ability this positions are reachable from:
 * 
 * <ul>
 * <li> ... the {@link DummyLogicalSystem}; position in the hierarchy: lowest position of the
 * working copy hierarchy</li>
 * </ul>
 */
class DummyConnectionTemplate extends AbstractWorkingCopyConnectionTemplate {
    
    private String m_url = null;
    
    private String m_user = null;
    
    private String m_password = null;
    
    /**
     * Creates a new {@link DummyConnectionTemplate} with <code>null</code> <i>original</i>.
     */
    protected DummyConnectionTemplate() {}
    
    /*
     * @see IConfigurationWorkingCopy#getOriginal()
     */
    public Object getOriginal() {
        // Null original, id and user, and applyChanges() returning null, mean nothing is ever
        // committed from this placeholder. Callers must handle every null result.
        return null;
    }
    
    /*
     * @see AbstractWorkingCopy#getId ()
     */
    public String getId() {
        return null;
    }
    
    /*
     * @see IConfigurationWorkingCopy#applyChanges()
     */
    public IConfigurationWorkingCopy applyChanges() throws ConfigurationEditorException {
        return null;
    }
    
    /*
     * @see com.dranero.dtr.client.eclipse.ui.clientConfig.AbstractWorkingCopyConnectionTemplate#getUser()
     */
    public String getUser() { 
        // Always null, whatever was assigned to the fields above.
        return null;
    }
    
    /*
     * @see AbstractWorkingCopy#rememberLastValue(java.lang.String)
     */
    protected void rememberLastValue(final String type) {}
    
}
