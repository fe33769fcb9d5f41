package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;

/**
 * Specification for all collisions, which are written into the collision file and will be returned
 * during a getCurrentCollisions or throw a UpdateException if another collision occurs during
 * that update.<br>
 */
public interface IPersistentCollision extends IIntegrateCollision {
    /**
    *
    * Returns the active version of the two versions, which caused this collision.
    * @return Returns the active version of the two versions, which caused this collision.
    *
    */
    public IVersion getActiveVersion();

    /**
     *
     * Returns the collision state of this collision.
     * @return Returns the collision state of this collision.
     */
    public CollisionState getCollisionState();

    /**
     * Returns the workspace, where this collision occurred, and may be not resolved.
     * @return the workspace, where this collision occurred
     */
    public IWorkspace getWorkspace();

}
