package com.dranero.dtr.client.lib.protocol;

import java.io.IOException;

/**
 * A request. The request object keeps its last response, so results are read from the
 * request after perform.
 */
public interface IRequest {

    /** The HTTP method name, e.g. "PROPFIND". */
    public String getMethod();

    /** The encoded request path; "" means the base path of the connection's template. */
    public String getPath();

    public void setPath(String path);

    /** Sets (replaces) a request header. */
    public void setHeader(String name, String value);

    /** Lets the server execute the request on behalf of another user. */
    public void setExecuteOnBehalfOf(String user);

    /** Sends the request and reads and parses its response. */
    public IResponse perform(IConnection connection) throws IOException, HTTPException;

    /**
     * Sends the request.
     * @param readEntity false leaves the response body unread in IResponse.getStream()
     */
    public IResponse perform(IConnection connection, boolean readEntity) throws IOException, HTTPException;

    /** The response of the last perform, null if none was received. */
    public IResponse getResponse();
}
