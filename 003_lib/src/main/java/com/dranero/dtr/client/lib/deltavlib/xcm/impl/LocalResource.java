package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ILocalResource;

/**
 * An in memory representation for a repository resource.
 * 
 *
 */
public class LocalResource implements ILocalResource {
    
    /**
     * Set once in the constructors; isCollection, isFusion and isFusionMember are all derived from
     * it.
     */
    private final boolean isFile;
    private final boolean isFusionOrFusionMember;
    
    private String decodedPath;
    
    /**
     * A resource from the DTR.
     * 
     * @param resource the repository resource to copy the path and kind from
     */
    public LocalResource (IResource resource) throws VcmFailure {
        this.isFile = resource.isFile();
        // Fusion and fusion member share one flag; isFile separates them again in isFusion and
        // isFusionMember.
        this.isFusionOrFusionMember = resource.isFusion() || resource.isFusionMember();
        // The path is taken as-is; unlike the String constructor, no trailing slash is added for
        // collections.
        this.decodedPath = resource.getDecodedPath();
    }
    
    /**
     * Creates a new in memory representation for a local resource. This can be either a file or a
     * collection. The DecodedPath is either the absolute local filesystem (in case of generic java.io)
     * or it is the path relative to a given workspace/directory (for the cae functionality). Must be
     * decoded as it is used with local java.io.* classes
     * 
     * @param decodedPath the decoded path of this resource (a trailing slash is appended, if this
     *            resource is a collection and the path does not end with one)
     * @param isFile true, if this is a file, else, this is a collection
     * @param isFusionOrFusionMember true, if this is a fusion or a fusion member
     */
    public LocalResource(String decodedPath, boolean isFile, boolean isFusionOrFusionMember) throws VcmFailure {
        this.isFile = isFile;
        this.isFusionOrFusionMember = isFusionOrFusionMember;
        // Check that this collection's path ends with the collection delimeter
        if (isCollection() && !decodedPath.endsWith("/")) {
            this.decodedPath = decodedPath+"/";
        } else {
            this.decodedPath = decodedPath;
        }
    }
    
    public boolean isFile() {
        return this.isFile;
    }

    public boolean isCollection() {
        return !this.isFile;
    }
    
    public boolean isFusion() {
        return (!this.isFile && this.isFusionOrFusionMember);
    }
    
    public boolean isFusionMember() {
        return (this.isFile && this.isFusionOrFusionMember);
    }
    
    public String getDecodedPath() {
        return this.decodedPath;
    }
}
