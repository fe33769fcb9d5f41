package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * MoveResponse represents the response
 * from executing an MoveCommand object in the repository.
 *
 */
public interface IMoveResponse extends ICommandResponse {
    
    /**
     * Returns the path to the target of the moved resource.
     *
     * @return the path to the target of the move
     */
    public String getDecodedTargetResourcePath() throws VcmFailure;
}
