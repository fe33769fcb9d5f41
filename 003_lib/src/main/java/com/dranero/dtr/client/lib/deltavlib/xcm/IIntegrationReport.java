package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * The report interface is the mediator to the repository. Given a query object,
 * it finds the suitable Integrations and returns them.
 *
 * 
 */
public interface IIntegrationReport {

    /**
     * @param query A Query needs to be setup before reporting
     */
    public IIntegration [] select(IIntegrationQuery query) throws VcmFailure;

}
