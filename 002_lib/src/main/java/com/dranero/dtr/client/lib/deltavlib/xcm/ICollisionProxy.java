package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * ICollisionProxy representing collisions which can be used as "light weight"
 * navigation structure.
 */
public interface ICollisionProxy {
    /**
     * @return the persistent path of the collision.
     */
    public String getCollisionPath();

    /**
     * @return the CollisionState of the colllision.
     */
    public CollisionState getState();

    /**
     * @return the persistent path of the workspace where the collision was detected.
     */
    public String getWorkspacePath();

    /**
     * The returned collision is initilized with only the persistent path and the collision state information.
     * All other information are lazy loaded.
     * @return the ICollision related to the proxy object.
     * @throws VcmFailure
     */
    public IPersistentCollision getCollision() throws VcmFailure;
}
