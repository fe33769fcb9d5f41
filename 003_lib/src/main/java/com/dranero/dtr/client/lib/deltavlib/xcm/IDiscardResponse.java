package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * DiscardResponse represents the response
 * from executing an DiscardCommand object in the repository.
 *
 */
public interface IDiscardResponse extends ICommandResponse {
}
