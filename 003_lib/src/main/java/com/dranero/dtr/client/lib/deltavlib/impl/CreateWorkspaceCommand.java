/*
 * Builds a MkWorkspaceRequest for the encoded workspace path and keeps the decoded path for
 * CreateWorkspaceResponse, which this command creates from the server's reply.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkWorkspaceRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateWorkspaceCommand;

public class CreateWorkspaceCommand extends AbstractCommand implements ICreateWorkspaceCommand {

    // Fields

    private String decodedWorkspacePath = null;


    // Constructors

    public CreateWorkspaceCommand(String commandID, String workspacePath) {
        super(commandID);
        
        request = createMkWorkspaceRequest(workspacePath);
    }

    /**
     * Records the decoded path before encoding it, so getDecodedWorkspacePath returns the caller's
     * string unchanged while the request carries the encoded form.
     */
    private IRequest createMkWorkspaceRequest(String workspacePath) {
        decodedWorkspacePath = workspacePath;
        return new MkWorkspaceRequest(Encoder.encodePath(workspacePath));
    }
    
    
    // Methods

    protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
        // The response reads the decoded path back from this command to build its workspace
        // object.
        return new CreateWorkspaceResponse(this, response, connectionIdentifier);
    }

    public String getDecodedWorkspacePath() {
        return decodedWorkspacePath;
    }

}
