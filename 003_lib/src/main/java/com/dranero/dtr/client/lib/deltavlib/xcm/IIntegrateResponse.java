package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * IntegrateResponse represents the response object
 * from executing an IntegrateCommand object in the repository.
 * 
 */
public interface IIntegrateResponse extends ICommandResponse {

    /**
     * Returns the IIntegrateCollision objects represents the collisions
     * found during the integration. 
     * 
     * @return null if no collision occurred or any validation error occurred.
     *         If the collisions were resolved automatically the array contains
     *		   the collision information of the automatically resolved collisions.
     */
    public IIntegrateCollision[] getCollisions() throws VcmFailure;
}
