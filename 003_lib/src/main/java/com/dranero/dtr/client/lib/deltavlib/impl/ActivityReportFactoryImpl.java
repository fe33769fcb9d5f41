/*
 * Hands out activity query objects and three kinds of activity report, each bound to a connection
 * and a request path. One shared instance exists, reached through getInstance because the
 * constructor is private. The int overloads build a ConnectionIdentifier from the template id with
 * its other two arguments null; the other overloads pass the given identifier through unchanged.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityIntersectionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivitySequenceNumReport;

public class ActivityReportFactoryImpl implements IActivityReportFactory {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this same object.
     */
    private final static IActivityReportFactory instance = new ActivityReportFactoryImpl();

    private ActivityReportFactoryImpl() {
    }

    public static IActivityReportFactory getInstance() {
        return instance;
    }

    public IActivityQuery createQuery() {
        return new ActivityQuery();
    }

    public IActivityReport createReport( int conTemplID,
            String requestPath ) {
        return new ActivityReportImpl(
                new ConnectionIdentifier(conTemplID, null, null), requestPath);
    }

    /**
     * Builds the sequence-number report; ActivityIsnReportImpl encodes requestPath itself and
     * throws NullPointerException for a null path.
     */
    public IActivitySequenceNumReport create( int conTemplID,
            String requestPath ) {
        return new ActivityIsnReportImpl(new ConnectionIdentifier(conTemplID,
                null, null), requestPath);
    }

    public IActivityIntersectionReport createIntersectionReport(
            int conTemplID, String requestPath ) {
        return new ActivityIntersectionReportImpl(new ConnectionIdentifier(
                conTemplID, null, null), requestPath);
    }

    public IActivityReport createReport(
            IConnectionIdentifier connectionID, String requestPath ) {
        return new ActivityReportImpl(connectionID, requestPath);
    }

    /**
     * No request path is given, so this report sends its requests to the empty-string URI.
     */
    public IActivityIntersectionReport createIntersectionReport(
            IConnectionIdentifier connectionID ) {
        return new ActivityIntersectionReportImpl(connectionID);
    }

    public IActivityIntersectionReport createIntersectionReport(
            IConnectionIdentifier connectionID, String requestPath ) {
        return new ActivityIntersectionReportImpl(connectionID, requestPath);
    }

    public IActivitySequenceNumReport create( IConnectionIdentifier connectionID, String requestPath ) {
        return new ActivityIsnReportImpl(connectionID, requestPath);
    }
}
