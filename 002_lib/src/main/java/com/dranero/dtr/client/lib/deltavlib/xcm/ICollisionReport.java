package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Both selects read from the workspace and propagation mode fixed when ICollisionReportFactory
 * created the report.
 */
public interface ICollisionReport {

    /**
     * Returns collision set from the workspace that matches the described parameter.
     *
     * @param aQuery the collision query which describes the collisions to retrieve.
     * @return the collision set.
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.CollisionNotFoundError if no collisions are returned.
     */
    public IPersistentCollision[] select(ICollisionQuery aQuery)
        throws VcmFailure;

    /**
     * Returns collisions as resources carrying the named properties, rather than as
     * IPersistentCollision objects.
     */
    public abstract ICollisionResource[] select(ICollisionQuery aQuery, String[] aPropertyNames)
            throws VcmFailure;


}
