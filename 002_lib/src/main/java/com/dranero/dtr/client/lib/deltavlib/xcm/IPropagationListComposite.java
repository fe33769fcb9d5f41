package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;

/**
 * This class describes the propagation list composites of IVersionSetHolder elements.
 */
public interface IPropagationListComposite {

	/**
	 * Returns the Propagationlist of this composite. 
	 * @return the Propagationlist of this composite.
	 */
	public IPropagationList getPropagationList() ;

	/**
	 * Returns all versions in the Versionset of this compisite, with the related propagation list.
	 * Returns an empty array if they are not retrieved.
	 * @return an array containing the versions of the propagation list
	 */
	public IVersion[] getVersionSet();

	/**
	 * Returns all integrations in the Integrationset of this compisite, with the related propagation list.
	 * Returns an empty array if they are not retrieved.
	 * @return an array containing the integrations of the propagation list
	 */
	public IIntegration[] getIntegrationSet();

}
