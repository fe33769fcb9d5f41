/*
 * Turns the server's reply to a create-activity command into an activity object. The constructor
 * hands the command, response and connection to AbstractCommandResponse, and only then calls
 * removeReferenceToHttpRequestAndResponse on the command. getActivity then builds the ActivityImpl
 * lazily from the command's decoded activity path.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateActivityResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class CreateActivityResponse extends AbstractCommandResponse implements ICreateActivityResponse {
        
    // Fields

    private IActivity activity = null;
    
    private static final String OPEN_VERSION_SET = "open";


    // Construction
    
    public CreateActivityResponse(CreateActivityCommand createActivityCommand, IResponse response, IConnectionIdentifier connectionIdentifier) {
        super(createActivityCommand, response, connectionIdentifier);
        createActivityCommand.removeReferenceToHttpRequestAndResponse();
    }
        
        
    // Methods

    public IActivity getActivity() throws VcmFailure {
        
        // The activity is built once, and only for a successful reply. Otherwise null is returned,
        // and the check runs again on the next call.
        if (activity == null && successful()) {
            // The decoded path goes through replaceVariableReferences first and is encoded only
            // after that.
            activity = new ActivityImpl(connectionIdentifier,
                    Encoder.encodePath(replaceVariableReferences(((CreateActivityCommand) getCommand()).getDecodedActivityPath())));
            
            // Seeds the new activity through localSetProperty with version-set-state set to
            // OPEN_VERSION_SET and status 200.
            PropertyElement isClosedProp = new PropertyElement(XCM.VERSION_SET_STATE.qualifiedName, XCM.NAMESPACE_URI);
            isClosedProp.setValue(OPEN_VERSION_SET);
            isClosedProp.setStatusCode(200);
            ((ActivityImpl)activity).localSetProperty(isClosedProp);
        }
        
        return activity;
    }
    
}
