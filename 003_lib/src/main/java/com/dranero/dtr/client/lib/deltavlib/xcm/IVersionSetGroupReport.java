package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Runs a group query; selection failures surface as VcmFailure.
 */
public interface IVersionSetGroupReport {
    /*
     * Returns the version set groups selected by the given query.
     */
    IVersionSetGroup[] select(IVersionSetGroupQuery query) throws VcmFailure;
}
