package com.dranero.dtr.client.lib.protocol.pool;

import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;

/**
 * Hands out connections for connection templates and takes them back.
 */
public interface IConnectionPool {

    /**
     * Returns a connection for the template with the given ID; it must be given back with
     * releaseConnection.
     */
    public IConnection acquireConnection(int templateId) throws OutOfConnectionsException, TemplateException;

    /**
     * Gives a connection back.
     * @param closeConnection true closes its socket
     */
    public void releaseConnection(IConnection connection, boolean closeConnection);
}
