package com.dranero.dtr.client.lib.deltavlib;

/**
 * Version-controlled resource that points to the collection it controls.
 */
public interface IConfiguration extends IVersionControlledResource {

    /**
     * Returns the resource controlled by this configuration
     * 
     * @return the baseline collection, may return null if the target collection has been deleted or is unaccessible
     */
    public ICollection getBaselineControlledCollection() throws VcmFailure;

}
