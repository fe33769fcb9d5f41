package com.dranero.dtr.client.eclipse.ui.clientConfig;

/**
 * Internal base implementation for connection template working copies.
 */
abstract class AbstractWorkingCopyConnectionTemplate extends AbstractWorkingCopy {

    // connection template fields definitions
    ///////////////////////////////////////////////////////////////////////////
    protected static final String SERVER_URL = "server_url";

    // super
    ///////////////////////////////////////////////////////////////////////////
    
    protected boolean neededNewInstance() {
        // Connection templates never need a new instance, whatever fields changed.
        return false;
    }
    
    // abstract connection template methods
    ///////////////////////////////////////////////////////////////////////////
    
    public abstract String getUser();
        
}
