package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * This class describes the classes which are containing the data of the version set. 
 */
public interface IVersionSetHolder {

	/**
	 * Returns the Activity-Compositions of this object.
	 * @return the Activity-Composition array of this object.
	 */
	public IActivityComposite[] getActivityComposite();

	/**
	 * Returns the Propagationlist-Compositions of this object.
	 * @return the Propagationlist-Composition array of this object.
	 */
	public IPropagationListComposite[] getPropagationListComposite();	
}
