package com.dranero.dtr.client.lib.deltavlib.factory;

import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionPrincipal;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;

/**
 * Factory class to create connection pools and connection identifiers.
 */
public class ConnectionFactory {

	/**
	 * Creates a connection-pool representation, with the supplied name.
	 * 
	 * @param name
	 *            for the pool.
	 */
	public static DvConnectionPool createConnectionPool(String name) {
		// A new pool object on every call, with no lookup by name, so two calls with the same name
		// give two distinct pools.
		return (new DvConnectionPool(name));
	}

	/**
	 * Creates a connection-identifier for the specified connection template
	 * 
	 * @param connTempId
	 *            the connection-template
	 * @param dvPool
	 *            the connection-pool
	 * @param dvConnPrincipal
	 *            the principal the connection is to be associated with.
	 * @return the new IConnectionIdentifier
	 */
	public static IConnectionIdentifier createConnectionIdentifier(int connTempId, DvConnectionPool dvPool,
			IConnectionPrincipal dvConnPrincipal) {

		// Checked in this order, so when both arguments are null the message names the pool.
		// connTempId is never range-checked.
		if (dvPool == null) {
			throw new IllegalArgumentException("The connection-pool parameter cannot be null");
		}

		if (dvConnPrincipal == null) {
			throw new IllegalArgumentException("The principal parameter cannot be null");
		}
		// Only reached with a non-null pool and principal; createMacro builds identifiers without
		// them directly.
		return new ConnectionIdentifier(connTempId, dvPool, dvConnPrincipal);
	}
}
