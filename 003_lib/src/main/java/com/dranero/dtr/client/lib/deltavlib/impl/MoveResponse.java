package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMoveResponse;

/**
 * This class provides the VCM-Access to the response returned by a issued MOVE resource command.
 */
public class MoveResponse extends AbstractCommandResponse implements IMoveResponse {

  /**
   * This Constructor constructs a MoveResponse, which provides the VCM-Access to the response
   * of a Move command.
   * 
   * @param moveCommand          the corresponding command
   * @param response             the response from HTTP layer
   * @param connectionIdentifier the connection identifier
   */
  public MoveResponse(MoveCommand moveCommand, IResponse response,
      IConnectionIdentifier connectionIdentifier) {
    // The superclass gets the command while it still holds its request and response.
    super(moveCommand, response, connectionIdentifier);
    // the httpRequest and httpResponse are not needed any more, so the command drops them
    moveCommand.removeReferenceToHttpRequestAndResponse();
  }

  public String getDecodedTargetResourcePath() throws VcmFailure {
    return ((MoveCommand)getCommand()).getDecodedTargetResourcePath();
  }

}
