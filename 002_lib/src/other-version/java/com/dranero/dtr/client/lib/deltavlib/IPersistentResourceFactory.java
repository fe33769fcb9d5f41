package com.dranero.dtr.client.lib.deltavlib;

import java.io.InputStream;

/**
 * This interface provides persistent resource factory methods for various resource types. Factory methods are a fast way 
 * to create resources when needed and are the only way for creating versioned resource instances. 
 * The parameters of the methods should be already decoded and stripped from spaces.
 */

public interface IPersistentResourceFactory {

    /**
     * Creates a file resource for given path. If there is a cached resource with the same path it will be returned otherwise it will be created.
     * @param connectionTemplID connection template ID that will be used for this resource
     * @param filePath path of the file resource to be created
     * @param content content of the new resource
     * @param mimeType MIME type of the resource
     * @param size size of the new resource
     * @return file resource returned implementing the IFile interface as a strong type
     */
    public IFile createFile(int connectionTemplID, String filePath, InputStream content, String mimeType, long size) throws VcmFailure;

    /**
     * Creates a collection resource for given path. If there is a cached resource with the same path it will be returned otherwise it will be created.
     * @param connectionTemplID connection template ID that will be used for this resource
     * @param collectionPath path of the collection resource to be created
     * @return returned collection resource as a ICollection interface
     */
    public ICollection createCollection(int connectionTemplID, String collectionPath) throws VcmFailure;

    /**
     * Creates a workspace resource for given path. If there is a cached resource with the same path it will be returned otherwise it will be created.
     * @param connectionTemplID connection template ID that will be used for this resource
     * @param workspacePath path of the workspace resource to be created
     * @return returned workspace resource as a IWorkspace interface
     */
    public IWorkspace createWorkspace(int connectionTemplID, String workspacePath) throws VcmFailure;

    /**
     * Creates an activity resource for given path. If there is a cached resource with the same path it will be returned otherwise it will be created.
     * @param connectionTemplID connection template ID that will be used for this resource
     * @param activityPath path of the activity resource to be created
     * @return returned activity resource as a IActivity interface
     */
    public IActivity createActivity(int connectionTemplID, String activityPath) throws VcmFailure;


}
