package com.dranero.dtr.client.lib.vfs;

/**
 * Abstraction of a remote location, similar to an http uri.
 *
 */
public interface IVfsRemoteLocator {

    /**
     * The connection template id is the key that IVfsContext methods such as getUserName and
     * getWebLocator take.
     */
    int getConnectionTemplateId();
    
    String getAbsoluteRemotePath();
    
    /**
     * Canonical form of the path from getAbsoluteRemotePath.
     */
    String getCanonicalAbsoluteRemotePath();
}
