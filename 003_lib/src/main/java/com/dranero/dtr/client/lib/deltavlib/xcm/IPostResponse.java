package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * PostResponse represents the response
 * from executing a PostCommand object in the repository.
 *
 */
public interface IPostResponse extends ICommandResponse {
}
