package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;

/**
 * Specification of internal methods which are not accessible to
 * the users of the client library. 
 */
public interface IInternalCommandGroup extends ICommandGroup {


	/**
	 * returns the underlying connection identifier
	 * @return	the connection identifier
	 */	
	public IConnectionIdentifier getConnectionIdentifier();
	
	
	/**
	 * Returns a unique identifier of a command-group. This identifier is a simple number, which is not 
	 * used in the request-uri headers as prefix.
	 * 
	 * @return the unique identifier of a command group
	 */
    public String getCommandGroupID() ;

	
	/**
	 * The command-group closes the checked-in activities, which it has created during its execution.
	 */
	public void closeCheckedInActivities();
	
}
