/*
 * Wraps the protocol response to a REVERT command as a command response, then has the command drop
 * its references to its HTTP request and response.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IRevertResponse;

/**
 * Implements the interface for a REVERT response.
 */
public class RevertResponse extends AbstractCommandResponse implements IRevertResponse {

    public RevertResponse( final RevertCommand revertCommand, final IResponse response, final IConnectionIdentifier connectionID ) {
        super( revertCommand, response, connectionID );
        // This runs after the base constructor has received the command and response, so the
        // release happens only once the base class is built.
        revertCommand.removeReferenceToHttpRequestAndResponse();
    }

}
