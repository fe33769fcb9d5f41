package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardResponse;

/**
 * Implementation of {@link com.dranero.dtr.client.lib.deltavlib.xcm.IDiscardResponse}.
 */
public class DiscardResponse extends AbstractCommandResponse implements
    IDiscardResponse
{
    /**
     * Standard constructor.
     * 
     * @param discardCommand     The command object, which works as a
     *                           function object.
     * @param response           The discard response.
     * @param connectionIdentifier The connection identifier.
     */
    public DiscardResponse(DiscardCommand discardCommand,
                           IResponse response,
                           final IConnectionIdentifier connectionIdentifier)
    {
        super(discardCommand, response, connectionIdentifier);
        // Runs after the base constructor has been given the command and response. From then on
        // the command no longer holds the HTTP request and response.
        discardCommand.removeReferenceToHttpRequestAndResponse();
    }

}
