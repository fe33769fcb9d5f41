package com.dranero.dtr.client.lib.protocol.requests;

import java.io.IOException;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseStream;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;

/**
 * Receives the resources of a streamed report while the response is read.
 */
public interface IResourceListener {

    /**
     * Called once, when the status line and headers of the response have arrived.
     */
    public void notifyResponse(IResponse response);

    /**
     * Called for every resource of the response.
     * @param resource the resource with its status and properties
     * @param content the content of the resource (empty if the response carries none for it);
     *        only valid during this call
     * @return the listener's own answer; a listener stops the reading by throwing
     */
    public boolean notifyResource(ResourceElement resource, IResponseStream content) throws IOException;
}
