/*
 * Collision variant that also exposes the checked-out resource that collided.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;

public interface ICheckinCollision extends ICollision {
    public ICheckedOutResource getCollidingVersion();
}
