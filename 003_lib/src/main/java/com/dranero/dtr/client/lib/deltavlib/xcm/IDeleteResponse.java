package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * DeleteResponse represents the response object
 * from executing a DeleteCommand object in the repository.
 *
 */
public interface IDeleteResponse extends ICommandResponse {
}
