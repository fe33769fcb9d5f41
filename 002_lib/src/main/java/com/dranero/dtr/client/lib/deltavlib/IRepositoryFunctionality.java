package com.dranero.dtr.client.lib.deltavlib;

/**
 * Options are held as namespaced names, and containsOption expects that same namespaced form.
 */
public interface IRepositoryFunctionality {

    /**
     * Gets the name of functionality
     * @return <code>String</code> the name of the resource prefixed by the namespace if not DAV:
     */
    public String getName();
    
    /**
     * @return <code>String[]</code> the names of supported options (together with their namespace)
     */
    public String[] getOptions();
    
    /**
     * @param namespacedName <code>String<code> the name space and name
     * @return <code>boolean</code> true if the option is found otherwise false
     */
    public boolean containsOption(String namespacedName);
}
