package com.dranero.dtr.client.lib.propagation.clientapi;

import java.sql.SQLException;

/**
 * Interface to inspect the result of an integration.
 */
public interface IIntegration {

	/**
	 * Returns the sequence number of the propagation.
	 * 
	 * @return the sequence number
	 */
	public int getSequenceNumber();

	/**
	 * Returns the number of collisions that occured as a result of the
	 * propagation. A collision occurs if two work items change one resource
	 * in two different development lines.
	 * 
	 * @return number of collisions
	 * @throws SQLException In case of database errors
	 */
	public int getCollisionCount() throws SQLException;

}
