package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;

import java.util.Date;

/**
 * A synchronizable resource can be marked with a time stamp. Future synchronization calls may be
 * started at this timestamp. <br>
 * Since not all <code>IResource</code> objects may be synchronized, this object wraps both
 * resource and time stamp.
 */
public class SyncableResource {

    private Date timestamp;
    private IResource resource;

    /**
     * Create a generic resource / timestamp pair.
     * @param resourceToSync
     * @param lastSyncTimeStamp
     */
    public SyncableResource(IResource resourceToSync, Date lastSyncTimeStamp) {
        // Both values are required, so the getters never return null.
        if (resourceToSync == null || lastSyncTimeStamp == null) {
            throw new NullPointerException();
        }
        // The Date is kept as given, not copied, so later changes made to it by the caller show up
        // in getTimestamp.
        timestamp = lastSyncTimeStamp;
        resource = resourceToSync;
    }
    /**
     * The synchronizable resource.
     * Actually, this can be either a workspace or a version-controlled-resource.
     * @return the synchronizable resource
     */
    public IResource getResource() {
        return resource;
    }

    /**
     * The server time of last synchronization.
     * @return the server time of last synchronization
     */
    public Date getTimestamp() {
        return timestamp;
    }
}
