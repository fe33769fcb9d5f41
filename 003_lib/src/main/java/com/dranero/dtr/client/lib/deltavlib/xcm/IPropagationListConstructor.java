package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.util.Date;

/**
 * Collects the parameters for a propagation list and creates it.
 *
 * 
 */
public interface IPropagationListConstructor {

	/**
	 * Propagate the given integration interval.
	 *
	 * @param fromIntegration propagates all versions
	 *                                               from this sequence number on
	 * @param toIntegration propagates all versions
	 *                                               until this sequence number
	 */
	public void setIntegrationRange(int fromIntegration, int toIntegration);

	/**
	 * Propagate the given date interval.
	 *
	 * @param fromDate propagates versions created
	 *                                        from this date on
	 * @param toDate propagates versions created
	 *                                        until this date
	 */
	public void setIntegrationRange(Date fromDate, Date toDate);
	
	/**
	 * Add all the versions of the given version controlled resources.
	 *
	 * @param versionedResources The resources whose versions should be populated.
	 * @exception VcmFailure
	 */
	public void addVersionControlledResources(IVersionControlledResource []versionedResources) throws VcmFailure;
	
	/**
	 * Create the propagation list according to the given parameters.
	 *
	 * @exception VcmFailure
	 */
	public IPropagationList createPropagationList() throws VcmFailure;

}
