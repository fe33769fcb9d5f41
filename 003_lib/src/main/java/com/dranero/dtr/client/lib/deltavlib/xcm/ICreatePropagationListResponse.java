package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * CreatePropagationListResponse represents the response object
 * from executing an CreatePropagationListCommand object in the repository.
 * 
 */
public interface ICreatePropagationListResponse extends ICommandResponse {

	/**
	 * Returns the IPropagationList object identified by the
	 * propagationListPath passed with 
	 * ICreatePropagationListCommand.create(String, String)
	 * 
	 * @return Propagation list identified by passed path
	 */
	public IPropagationList getPropagationList() throws VcmFailure;

}
