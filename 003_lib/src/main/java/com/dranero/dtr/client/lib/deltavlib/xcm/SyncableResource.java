/*
 * Pairs a resource with the point from which it was last checked: either a timestamp or a
 * non-negative ISN, plus optional path and name patterns. The two Date constructors set ISN to -1,
 * while the ISN constructor leaves the timestamp null. Callers can therefore tell the two kinds
 * apart by ISN < 0 or timestamp == null.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;

import java.util.Date;

/**
 * Internal class needed to store a resource to be synchronized plus the last time or the ISN the resource was checked.
 */
public class SyncableResource {
    private Date timestamp;
    private IResource resource;
    private int ISN;
    private String pathPattern;
    private String namePattern;

    public SyncableResource(IResource rsrc, Date d) {
        // A null resource or date fails here with NullPointerException instead of later.
        if (rsrc == null || d == null) {
            throw new NullPointerException();
        }
        this.timestamp = d;
        this.resource = rsrc;
        this.ISN = -1;
        this.namePattern = null;
        this.pathPattern = null;
    }

    public SyncableResource(IResource rsrc, Date d, String pathPattern, String namePattern) {
        if (rsrc == null || d == null) {
            throw new NullPointerException();
        }
        this.timestamp = d;
        this.resource = rsrc;
        this.pathPattern = pathPattern;
        this.namePattern = namePattern;
        this.ISN = -1;
    }

    public SyncableResource(IResource rsrc, int ISN, String pathPattern, String namePattern) {
        // A negative ISN also throws NullPointerException, so -1 can only come from the Date
        // constructors.
        if (rsrc == null || ISN < 0) {
            throw new NullPointerException();
        }
        this.ISN = ISN;
        this.resource = rsrc;
        this.pathPattern = pathPattern;
        this.namePattern = namePattern;
        this.timestamp = null;
    }

    public IResource getResource() {
        return resource;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getISN() {
        return ISN;
    }

    /**
     * 
     * @return the pathPattern
     */
    public String getPathPattern() {
        return this.pathPattern;
    }

    /**
     * 
     * @return the namePattern
     */
    public String getNamePattern() {
        return this.namePattern;
    }
}
