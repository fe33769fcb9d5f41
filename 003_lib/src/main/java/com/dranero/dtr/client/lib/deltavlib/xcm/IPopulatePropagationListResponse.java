package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * PopulatePropagationListResponse represents the response object
 * from executing an PopulatePropagationListCommand object in the repository.
 *
 * 
 */
public interface IPopulatePropagationListResponse extends ICommandResponse {
}
