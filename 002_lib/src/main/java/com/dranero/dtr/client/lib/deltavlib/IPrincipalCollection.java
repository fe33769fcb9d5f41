package com.dranero.dtr.client.lib.deltavlib;

/**
 * Inherits from both ICollection and IPrincipal, so it offers member and principal operations.
 */
public interface IPrincipalCollection extends ICollection, IPrincipal {
    /**
     * 
     * @return <code>IPrincipal[]</code>
     * @throws VcmFailure <code>VcmFailure</code>
     */
    public IPrincipal[] listPrincipals() throws VcmFailure;
    
    /**
     * 
     * @return <code>IPrincipal[]</code>
     * @throws VcmFailure <code>VcmFailure</code>
     */
    public IPrincipal[] listAllPrincipals() throws VcmFailure;
}
