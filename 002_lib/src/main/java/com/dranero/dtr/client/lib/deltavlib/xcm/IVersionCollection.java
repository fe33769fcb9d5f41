package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Provide access to the version members of a version collection
 */
public interface IVersionCollection extends IVersion {
	

	/**
	 * List the version members of the version collection.
	 * The member elments are returned as IVersion objects.
	 * All versions are the predecessor of the version history of the version collection.
	 * @throws VcmFailure 
	 * @return IVersion[] all predecessor of the version collection
	 */  
	public IVersion[] listVersionMembers() throws VcmFailure;
}
