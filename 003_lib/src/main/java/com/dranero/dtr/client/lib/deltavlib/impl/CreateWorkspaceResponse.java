/*
 * Turns the reply to a CreateWorkspaceCommand into a WorkspaceImpl, built lazily from the
 * command's decoded path after replaceVariableReferences and Encoder.encodePath.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateWorkspaceResponse;

public class CreateWorkspaceResponse extends AbstractCommandResponse implements
        ICreateWorkspaceResponse {

    // Fields
    
    private IWorkspace workspace = null;


    // Constructor
    
    public CreateWorkspaceResponse(CreateWorkspaceCommand mkWorkspaceCommand, IResponse response,
            IConnectionIdentifier connectionIdentifier) {
        super(mkWorkspaceCommand, response, connectionIdentifier);
        mkWorkspaceCommand.removeReferenceToHttpRequestAndResponse();
    }

    
    // Methods

    public IWorkspace getWorkspace() throws VcmFailure {
        // Created on the first call after a successful reply and reused after that. If
        // successful() is false, the method returns null.
        if (workspace == null && successful()) {
            workspace = new WorkspaceImpl(connectionIdentifier,
                    Encoder.encodePath(replaceVariableReferences(((CreateWorkspaceCommand) getCommand()).getDecodedWorkspacePath())));
        }
        
        return workspace;
    }

}
