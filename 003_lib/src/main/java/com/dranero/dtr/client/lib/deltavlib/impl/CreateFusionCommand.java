/*
 * Prepares a MkFusionRequest for creating a fusion and keeps the paths that the matching
 * CreateFusionResponse needs to build its results. Each constructor records a decoded fusion path
 * and a decoded request path, and only the request path is encoded into the request.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.MkFusionRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateFusionCommand;

public class CreateFusionCommand extends AbstractCommand implements ICreateFusionCommand {
    
    // Fields
    
    private String decodedFusionPath = null;

    private String decodedFusionRequestPath = null;
    
    
    // Construction
    
    public CreateFusionCommand(String commandID, String fusionURI) {
        super(commandID);
        decodedFusionPath = fusionURI;
        decodedFusionRequestPath = fusionURI;
        
        request = createMkFusionRequest(fusionURI);
    }

    /**
     * Use this form when the request must go to a different URI than the fusion's own path. With
     * the two-argument form, both fields hold the same value.
     */
    public CreateFusionCommand(String commandID, String fusionPath, String requestPath) {
        super(commandID);
        decodedFusionPath = fusionPath;
        decodedFusionRequestPath = requestPath;
        
        request = createMkFusionRequest(requestPath);
    }

    private IRequest createMkFusionRequest(String fusionURI) {
        
        return new MkFusionRequest(Encoder.encodePath(fusionURI));
    }

    /**
     * Called with the server's reply. The response reads both decoded paths back from this
     * command.
     */
    protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
        return new CreateFusionResponse(this, response, connectionIdentifier);
    }

    public String getDecodedFusionPath() {
        return decodedFusionPath;
    }

    public String getDecodedFusionRequestPath() {
        return decodedFusionRequestPath;
    }

}
