package com.dranero.dtr.client.lib.deltavlib;

/**
 * Interface for checked out configurations
 */

public interface ICheckedOutConfiguration extends ICheckedOutResource {

    /** 
     * @return <code>IBaseline[]</code> the subbaselines under this configuration
     */
    public IBaseline[] getSubbaselineSet() throws VcmFailure;

    /**
     * @param subbaselines the list of subbaselines to be attached to this configuration
     * Replaces all exisitng subbaselines
     */
    public void setSubbaselineSet(IBaseline[] subbaselines) throws VcmFailure;

}
