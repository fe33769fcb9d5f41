/*
 * Wraps the server reply to an integrate command and extracts the collisions it reports. A 207
 * multi-status reply lists them: each resource element becomes a CollisionImpl whose property
 * cache is filled from the reply, and that is wrapped in an IntegrateCollision. Parsing happens
 * lazily on the first getCollisions call; after that the raw reply is dropped and later calls
 * return the built array.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateResponse;

import java.util.ArrayList;
import java.util.Iterator;

public class IntegrateResponse extends AbstractCommandResponse implements IIntegrateResponse {
    private static final Location loc = Location.getLocation(IntegrateResponse.class);
    private IIntegrateCollision[] integrateCollisions = null;
    /**
     * Kept here because the constructor drops the command's own reference to the HTTP response;
     * getCollisions nulls it after reading.
     */
    protected IResponse response = null;

    public IntegrateResponse(IntegrateCommand integrateCommand, IResponse response, IConnectionIdentifier connectionIdentifier) {
        super(integrateCommand, response, connectionIdentifier);
        this.response = response;
        // 207 = multi-status
        if( response.getStatus() == 207 ){
            // A multi-status reply carries the collision list rather than an error, so any failure
            // message the superclass set is cleared.
            this.failureMessage = null;
        }
        integrateCommand.removeReferenceToHttpRequestAndResponse();
    }

    public IIntegrateCollision[] getCollisions() throws VcmFailure {
        // All four conditions must hold. A reply that is not 207, or is unsuccessful, returns null
        // and the reply is kept.
        if( integrateCollisions == null && successful() && response != null &&
            response.getStatus() == 207 ){
            MultiStatusEntity entity = (MultiStatusEntity)response.getEntity();
            if( entity != null ){
                integrateCollisions = createIntegrateCollisions(connectionIdentifier, entity);
                // A 207 entity with no resources, or with no resource iterator, yields null here
                // and is reported as an internal error.
                if( integrateCollisions == null ){
                    loc.errorT("Can't read collisions reported by server");
                    throw new VcmFailure("client internal error");
                }
            }
            // Also set when the entity was null, so later calls skip parsing and return the cached
            // result, which may be null.
            response = null;
        }
        return integrateCollisions;
    }

    private IIntegrateCollision[] createIntegrateCollisions(IConnectionIdentifier connectionIdentifier, MultiStatusEntity integrateResponse) throws VcmFailure {
        ArrayList collisions = new ArrayList(integrateResponse.countResources());        
        Iterator resources = integrateResponse.getResources();
        if( resources != null ){
            ResourceElement nextResource = null;
            while( resources.hasNext() ){
                nextResource = (ResourceElement)resources.next();
                CollisionImpl collision = new CollisionImpl(connectionIdentifier, nextResource.getPath());
                collision.initializePropertyCache(nextResource.getProperties());
                collisions.add(new IntegrateCollision(collision));
            }
            if( collisions.size() > 0 ){
                IIntegrateCollision[] integrateCollisions = new IIntegrateCollision[collisions.size()];
                collisions.toArray(integrateCollisions);
                return integrateCollisions;
            }
        }
        return null;
    }
}
