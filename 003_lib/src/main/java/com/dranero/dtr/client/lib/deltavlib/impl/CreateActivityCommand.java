/*
 * Command that creates an activity at a given path. The constructor builds an MKACTIVITY request
 * from the encoded path and keeps the unencoded path for getDecodedActivityPath. The server reply
 * is wrapped in a CreateActivityResponse.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateActivityCommand;

public class CreateActivityCommand extends AbstractCommand implements ICreateActivityCommand {
	
	private String decodedActivityPath;

	public CreateActivityCommand(String commandID, String activityPath) {
		super(commandID);
		// Cleared before createActivityRequest runs, and that call then sets it to the path as
		// passed in. The request field assigned on the next line is inherited from
		// AbstractCommand.
		decodedActivityPath = null;
		request = createActivityRequest(activityPath);
	}

	private IRequest createActivityRequest(String activityPath) {
		decodedActivityPath = activityPath;
		String encodedPath = Encoder.encodePath(activityPath);
		return new MkActivityRequest(encodedPath);
	}
	
	protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
		// Passes this command to the response object together with the raw response and the
		// connection.
		return new CreateActivityResponse(this, response, connectionIdentifier);
	}

	public String getDecodedActivityPath() {
		return decodedActivityPath;
	}
	
}
