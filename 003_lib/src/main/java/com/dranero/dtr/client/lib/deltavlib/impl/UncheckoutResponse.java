package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IUncheckoutResponse;

/**
 * Represents the response of the uncheckout operation.
 */
public class UncheckoutResponse extends AbstractCommandResponse implements IUncheckoutResponse {

  /**
   * Constructor.
   * 
   * @param uncheckoutCommand - The corresponding uncheckout command.
   * @param httpResponse - The HTTP response object received for the uncheckout command request.
   */
  public UncheckoutResponse(UncheckoutCommand uncheckoutCommand, IResponse httpResponse, IConnectionIdentifier connectionID) {
    // Super must run first, since it consumes httpResponse. Only after that can the command drop
    // its request and response.
    super(uncheckoutCommand, httpResponse, connectionID);
    // The command no longer needs to hold the HTTP request and response
    uncheckoutCommand.removeReferenceToHttpRequestAndResponse();
  }

}
