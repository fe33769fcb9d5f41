/*
 * Factory that hands out empty collision queries and collision reports bound to a connection and a
 * request path. The private constructor leaves INSTANCE as the only instance. The int overload
 * wraps the template id in a ConnectionIdentifier and then delegates to the main createReport.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReportFactory;

public class CollisionReportFactoryImpl implements ICollisionReportFactory {
	private CollisionReportFactoryImpl() {
	}

	/**
	 * Created once when the class is initialised, and callers reach the factory only through this
	 * field.
	 */
	public static final ICollisionReportFactory INSTANCE = new CollisionReportFactoryImpl();

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReportFactory#createQuery()
	 */
	public ICollisionQuery createQuery() {
		return new CollisionQuery();
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReportFactory#createReport(com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier, java.lang.String)
	 */
	public ICollisionReport createReport(IConnectionIdentifier connectionID, String requestUri) {
		return new CollisionReportImpl(connectionID, requestUri);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReportFactory#createReport(int, java.lang.String)
	 */
	public ICollisionReport createReport(int conTemplID, String requestPath) {
		// Only the template id is set on the new identifier, and its other two arguments are
		// passed as null.
		return createReport(new ConnectionIdentifier(conTemplID, null, null), requestPath);
	}
}
