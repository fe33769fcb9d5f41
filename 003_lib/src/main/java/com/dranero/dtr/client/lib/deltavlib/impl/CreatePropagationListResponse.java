/*
 * Wraps the reply to a CreatePropagationListCommand. Once the reply is successful, it builds and
 * caches a PropagationListImpl from the command's decoded list path, after
 * replaceVariableReferences and Encoder.encodePath.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatePropagationListResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;

public class CreatePropagationListResponse extends AbstractCommandResponse implements
        ICreatePropagationListResponse {

    private IPropagationList propagationList = null;
    
    public CreatePropagationListResponse(CreatePropagationListCommand createPropagationListCommand,
            IResponse response, IConnectionIdentifier connectionIdentifier) {
        super(createPropagationListCommand, response, connectionIdentifier);
        createPropagationListCommand.removeReferenceToHttpRequestAndResponse();
    }

    public IPropagationList getPropagationList() throws VcmFailure {
        // After a failed reply, null is returned and the check runs again on the next call.
        if (propagationList == null && successful()) {
            propagationList = new PropagationListImpl(connectionIdentifier,
                    Encoder.encodePath(replaceVariableReferences(((CreatePropagationListCommand) getCommand()).getDecodedPropagationListPath())));
        }
        
        return propagationList;
    }

}
