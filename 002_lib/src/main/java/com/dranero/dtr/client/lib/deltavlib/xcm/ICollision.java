package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;

/**
 * A Collision provides information and operations on collisions. Collisions can be accessed
 * and resolved through the DtrCollisionReport methods to query the collision set and through
 * ResolveCheckinCollision via DtrResourceOperationScheduler#scheduleResolveCheckinCollision
 *
 */
public interface ICollision {

    /**
     * Returns the common predecessor of the corresponding version controlled resource.
     * Conceptually this is the version of the resource from where both colliding
     * workspace versions of the colliding version controlled resource originate from.
     *
     * @return the original version of the colliding version controlled resource.
     * @see com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource#getVersionGraph VersionGraph()
     */
    public IVersion getOriginalVersion();
    /**
     * Returns the workspace version of the corresponding version controlled resource.
     * Conceptually this object describes the current contents in the workspace.
     *
     * @return the workspace version of the colliding version controlled resource.
     * @see com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource#getVersionGraph VersionGraph()
     */
    public IVersion getWorkspaceVersion();
    /**
     * Returns the corresponding version controlled resources of the collision means the version
     * controlled resource which has triggered the collision.
     * The getPersistentPath() or getNamePath() method from the returned object provides
     * the path of the colliding resource.
     *
     * @return the version controlled resource which collides.
     */
    public IVersionControlledResource getVCR();


    /**
     * Returns the type of the collision.
     *
     * @return collision type.
     */
    public CollisionType getCollisionType();
}
