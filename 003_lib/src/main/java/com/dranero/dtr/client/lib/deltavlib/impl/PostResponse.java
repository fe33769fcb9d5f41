/*
 * Response wrapper for PostCommand that makes the command release its HTTP request and response
 * references once the wrapper is built.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPostResponse;

/**
 * Wrapper for the response of the post command.
 */
public class PostResponse extends AbstractCommandResponse implements IPostResponse {
  public PostResponse(PostCommand postCommand, IResponse response, IConnectionIdentifier connectionIdentifier) {
    super(postCommand, response, connectionIdentifier);
    // Called after super, so the base constructor still runs with those references attached.
    postCommand.removeReferenceToHttpRequestAndResponse();
  }
}
