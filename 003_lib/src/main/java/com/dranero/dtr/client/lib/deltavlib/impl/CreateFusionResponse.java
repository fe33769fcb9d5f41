/*
 * Builds two cached results from the reply to a CreateFusionCommand: a FusionImpl from the decoded
 * fusion path, and an ICreatedResource from ActivityContent.getNewFusion using the decoded request
 * path. Each path goes through replaceVariableReferences, then Encoder.encodePath.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateFusionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;

public class CreateFusionResponse extends AbstractCommandResponse implements
        ICreateFusionResponse {

    // Fields
    
    private ICreatedResource createdResource = null;

    private IFusion fusion = null;
        
    
    // Construction

    public CreateFusionResponse(CreateFusionCommand mkFusionCommand, IResponse response, IConnectionIdentifier connectionIdentifier) {
        super(mkFusionCommand, response, connectionIdentifier);
        mkFusionCommand.removeReferenceToHttpRequestAndResponse();
    }


    // Methods
    
    public IFusion getFusion() throws VcmFailure {
        // Created at most once, and only if successful() holds; a failed reply yields null.
        if (fusion == null && successful()) {
            fusion = new FusionImpl(connectionIdentifier,
                    Encoder.encodePath(replaceVariableReferences(((CreateFusionCommand) getCommand()).getDecodedFusionPath())));
        }
        
        return fusion;
    }

    public ICreatedResource getCreatedResource() throws VcmFailure {
        // Has its own cache field, so calling getFusion does not create this object, and this
        // method does not create the fusion.
        if (createdResource == null && successful()) {
            createdResource = ActivityContent.getNewFusion(connectionIdentifier,
                    Encoder.encodePath(replaceVariableReferences(((CreateFusionCommand) getCommand()).getDecodedFusionRequestPath())));
        }
        
        return createdResource;
    }

}
