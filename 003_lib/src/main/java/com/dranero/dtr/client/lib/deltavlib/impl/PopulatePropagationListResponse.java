/*
 * Response wrapper for the populate-propagation-list command; once it is built, the command drops
 * its references to the HTTP request and response.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPopulatePropagationListResponse;

/**
 * Wrapper for the response of the Populate propagation list command.
 */
public class PopulatePropagationListResponse extends AbstractCommandResponse
                                              implements IPopulatePropagationListResponse {

  public PopulatePropagationListResponse(
      final PopulatePropagationListCommand populatePropagationListCommand,
      final IResponse response,
      final IConnectionIdentifier connectionIdentifier)
  {
    super(populatePropagationListCommand, response, connectionIdentifier);
    // This runs after super, so the base constructor still sees the command with those references
    // attached.
    populatePropagationListCommand.removeReferenceToHttpRequestAndResponse();
  }

}
