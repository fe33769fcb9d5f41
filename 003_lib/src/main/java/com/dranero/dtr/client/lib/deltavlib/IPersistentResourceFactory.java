package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.io.InputStream;

/**
 * A factory for creating resource objects from a repository server url.
 *
 */
public interface IPersistentResourceFactory
{
    /**
     * Create a new file detached to not adding the resource to the server.
     * @param connectionTemplateId template id of the file. The id is used to get a connection to the
     * repository in order to call operations on the server. 
     * @param fileUrl url of the file. If the file doesn't exists a failure will be thrown
     * if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @param content stream containing the file bytes.
     * @param mimeType mime type of the file.
     * @param length the length of the data. If the length exceeds the actual length the full
     * stream is uploaded to the server without throwing an exception. If the length is smaller
     * than the actual length only the bytes up to the specified length are added to the file. 
     * @return a detached IFile object representing the given url
     */
    public IFile createFile(int connectionTemplateId, String fileUrl, InputStream content, String mimeType, long length) throws VcmFailure;

    /**
     * Create a new file detached to not adding the resource to the server.
     * @param connection the connection identifier for the file.The connection is used to get a connection to 
     * the
     * repository in order to call operations on the server. 
     * @param fileUrl url of the file. If the file doesn't exists a failure will be thrown
     * if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @param content stream containing the file bytes.
     * @param mimeType mime type of the file.
     * @param length the length of the data. If the length exceeds the actual length the full
     * stream is uploaded to the server without throwing an exception. If the length is smaller
     * than the actual length only the bytes up to the specified length are added to the file. 
     * @return a detached IFile object representing the given url
     */
    public IFile createFile(IConnectionIdentifier connection, String fileUrl, InputStream content, String mimeType, long length) throws VcmFailure;


    /**
     * Create a new detached collection to not adding the resource to the server.
     * @param connectionTemplateId template id of the file. The id is used to get a connection to the
     * repository in order to call operations on the server. 
     * @param collectionUrl url of the collection. If the collection doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @return a detached collection object representing the given url
     */
    public ICollection createCollection(int connectionTemplateId, String collectionUrl) throws VcmFailure;

    /**
     * Create a new detached collection to not adding the resource to the server.
     * @param connection the connection identifier for the file.The connection is used to get a connection to 
     * the
     * repository in order to call operations on the server. 
     * @param collectionUrl url of the collection. If the collection doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @return a detached collection object representing the given url
     */
    public ICollection createCollection(IConnectionIdentifier connection, String collectionUrl) throws VcmFailure;

    /**
     * Create a new detached workspace to not adding the resource to the server.
     * @param connectionTemplateId template id of the file. The id is used to get a connection to the
     * repository in order to call operations on the server. 
     * @param workspaceUrl url of the workspace. If the workspace doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @return a detached workspace object representing the given url
     */
    public IWorkspace createWorkspace(int connectionTemplateId, String workspaceUrl) throws VcmFailure;

    /**
     * Create a new detached workspace to not adding the resource to the server.
     * @param connection the connection identifier for the file. It is used for the connection to 
     * the repository. 
     * @param workspaceUrl url of the workspace. If the workspace doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @return a detached workspace object representing the given url
     */
    public IWorkspace createWorkspace(IConnectionIdentifier connection, String workspaceUrl) throws VcmFailure;

    /**
     * Create a new detached workspace to not adding the resource to the server.
     * @param connectionTemplateId template id of the file. The id is used to get a connection to the
     * repository in order to call operations on the server. 
     * @param workspaceUrl url of the workspace. If the workspace doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @param createNewActivity if the server does support activity filed workspaces it will create a
     * new server provided activity
     * @return a detached workspace object representing the given url. It throws a <tt>UnsupportedOperationException</tt> if 
     * <tt>createNewActivity</tt> is set to true but the server doesn't support the feature activity loacted workspaces
     */
    public IWorkspace createWorkspace(int connectionTemplateId, String workspaceUrl, boolean createNewActivity) throws VcmFailure;

    /**
     * Create a new detached workspace to not adding the resource to the server.
     * @param connection the connection identifier for the file. It is used for the connection to 
     * the repository. 
     * @param workspaceUrl url of the workspace. If the workspace doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @param createNewActivity if the server does support activity filed workspaces it will create a
     * new server provided activity
     * @return a detached workspace object representing the given url. It throws a <tt>UnsupportedOperationException</tt> if 
     * <tt>createNewActivity</tt> is set to true but the server doesn't support the feature activity loacted workspaces
     */
    public IWorkspace createWorkspace(IConnectionIdentifier connection, String workspaceUrl, boolean createNewActivity) throws VcmFailure;

    /**
     * Create a new detached activity to not adding the resource to the server.
     * @param connectionTemplateId template id of the file. The id is used to get a connection to the
     * repository in order to call operations on the server. 
     * @param activityUrl url of the activity. If the activity doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @return a detached activity object representing the given url
     */
    public IActivity createActivity(int connectionTemplateId, String activityUrl) throws VcmFailure;

    /**
     * Create a new detached activity to not adding the resource to the server.
     * @param connection the connection identifier for the file. The connection is used to get a connection to 
     * the
     * repository in order to call operations on the server. 
     * @param activityUrl url of the activity. If the activity doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @return a detached activity object representing the given url
     */
    public IActivity createActivity(IConnectionIdentifier connection, String activityUrl) throws VcmFailure;

    /**
     * Create a new detached activity to not adding the resource to the server.
     * @param connectionTemplateId template id of the file. The id is used to get a connection to the
     * repository in order to call operations on the server. 
     * @param activityUrl url of the activity. If the activity doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @param activityDescription description of the activity. Use <tt>null</tt> to keep the set server side
     * description.
     * @return a detached activity object representing the given url
     */
    public IActivity createActivity(int connectionTemplateId, String activityUrl, String activityDescription) throws VcmFailure;

    /**
     * Create a new detached activity to not adding the resource to the server.
     * @param connection the connection identifier for the file. The connection is used to get a connection to 
     * the
     * repository in order to call operations on the server. 
     * @param activityUrl url of the activity. If the activity doesn't exists a failure
     * will be thrown if used. Only the path part of the url is evaluated. 
     * NOTE: The Collection creation is cheap because it doesn't call the server.
     * @param activityDescription description of the activity. Use <tt>null</tt> to keep the set server side
     * description.
     * @return a detached activity object representing the given url
     */
    public IActivity createActivity(IConnectionIdentifier connection, String activityUrl, String activityDescription) throws VcmFailure;
}
