package com.dranero.dtr.client.lib.protocol;

import java.io.IOException;

/**
 * A connection to one server, able to send one request at a time.
 */
public interface IConnection {

    /**
     * Sends the request and reads its response, including the parsed response entity.
     */
    public IResponse send(IRequest request) throws IOException, HTTPException;

    /**
     * Sets the socket read timeout in milliseconds for the following requests; 0 means infinite.
     */
    public void setSocketReadTimeout(int timeout);
}
