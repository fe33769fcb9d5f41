package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;

/**
 * Specification for all collisions, which occur during integrate or moveOut.
 */
public interface IIntegrateCollision extends ICollision {
    /**
     * Returns the version controlled resource which is inactive.
     * @return the version controlled resource which is inactive.
     */
    public IVersionControlledResource getInactiveVCR();
    /**
     * Returns the conflicting version of this collision.
     * @return the conflicting version of this collision.
     */
    public IVersion getCollidingVersion();
    /**
    * Returns the resource which caused the collision in the same workspace.
    * @return the resource which caused the collision in the same workspace.
    */
    public ICollisionResource getCollisionResource(); 
}
