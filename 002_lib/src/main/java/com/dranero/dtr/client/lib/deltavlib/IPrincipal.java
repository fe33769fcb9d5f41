package com.dranero.dtr.client.lib.deltavlib;

/**
 * Principal resource that can also be viewed as a principal collection through
 * getAsPrincipalCollection.
 */
public interface IPrincipal extends IResource {

    /**
     * 
     * @return <code>String[]</code> the alternate URIs
     * @throws VcmFailure <code>VcmFailure</code>
     */
    public String[] getAlternateURISet() throws VcmFailure;
    
    /**
     * 
     * @return <code>String</code> the principal URL
     * @throws VcmFailure <code>VcmFailure</code>
     */
    public String getPrincipalURL() throws VcmFailure;
    
    /**
     * 
     * @return <code>IPrincipalCollection</code>
     * @throws VcmFailure <code>VcmFailure</code>
     */
    public IPrincipalCollection getAsPrincipalCollection() throws VcmFailure;
}
