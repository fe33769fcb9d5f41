package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;

import java.util.Date;

/**
 * Access methods to deliver-Property result. Normally used as result of
 * synchronize calls.
 */
public interface IResourceResultSet {

	/**
	 * Returns the server time during the retrieval of the initialResults.
	 * The server time is which was sent by the repository at the beginning of the synchronize() process.
	 * If no current servertime has been received, null will be returned.
	 * @return the server time during the retrieval the initialResults
	 */
	public Date getServerTime();

	/**
	 * Returns the collections of the initialResults.
	 * If no initialResults has been received, the array will be empty.
	 * @return an array containing the retrieved collections
	 */
	public ICollection[] getCollections();

	/**
	 * Returns the number of collections of the initialResults.
	 * If no initialResults has been received, the count will be zero.
	 * @return the number retrieved collections
	 */
	public int getCollectionCount();

	/**
	 * Returns the number of files of the initialResults.
	 * If no initialResults has been received, the count will be zero.
	 * @return the number retrieved files
	 */
	public int getFileCount();

	/**
	 * Returns the number of versioncontrolled collections of the initialResults.
	 * If no initialResults has been received, the count will be zero.
	 * @return the number retrieved version controlled collections
	 */
	public int getVcrCollectionCount();

	/**
	 * Returns the versioncontrolled collections of the initialResults.
	 * If no initialResults has been received, the array will be empty.
	 * @return an array containing the retrieved version controlled collections
	 */
	public IVersionControlledResource[] getVcrCollections();

	/**
	 * Returns the number of versioncontrolled files of the initialResults.
	 * If no initialResults has been received, the count will be zero.
	 * @return the number retrieved version controlled files
	 */
	public int getVcrFileCount();

	/**
	 * Returns the versioncontrolled files of the initialResults.
	 * If no initialResults has been received, the array will be empty.
	 * @return an array containing the retrieved version controlled files
	 */
	public IVersionControlledResource[] getVcrFiles();

	/**
	 * Returns the number of workspaces of the initialResults.
	 * If no initialResults has been received, the count will be zero.
	 * @return the number retrieved workspaces
	 */
	public int getWorkspaceCount();

	/**
	 * Returns the workspaces of the initialResults.
	 * If no initialResults has been received, the array will be empty.
	 * @return an array containing the retrieved workspaces
	 */
	public IWorkspace[] getWorkspaces();

	/**
	 * Returns the total number of resources of the initialResults.
	 * @return the total number retrieved resources
	 */
	public int getTotalCount();

	/**
	 * Returns the notfound resources of the initialResults.
	 * @return an array containing the notfound resources
	 */
	public IResource[] getNotFoundResources();

	/**
	 * Returns the notfound resource count
	 * @return the count of the notfound resources 
	 */
	public int getNotFoundCount();

	/**
	 * Returns the notapplicable resources of the initialResults.
	 * @return an array containing the notapplicable resources
	 */
	public IResource[] getNotApplicableResources();

	/**
	 * Returns the notapplicable resource count
	 * @return the count of the notapplicable resources 
	 */
	public int getNotApplicableCount();

	/**
	 * Returns the deleted resources of the initialResults.
	 * @return an array containing the deleted resources
	 */
	public IResource[] getDeletedResources();

	/**
	 * Returns the deleted resource count
	 * @return the count of the deleted resources 
	 */
	public int getDeletedCount();

	/**
	 * Returns the moved resources of the initialResults.
	 * @return an array containing the moved resources
	 */
	public IResource[] getMovedResources();

	/**
	 * Returns the moved resource count
	 * @return the count of the moved resources 
	 */
	public int getMovedCount();
	
	/**
	 * Returns the invalid resource paths of the initialResults.
	 * <br>These are the resources, for which a forbidden response 
	 * is send. For immutable collections or files, the resource is 
	 * part of this array. No other calls are allowed for these resources.
	 * @return an array containing the invalid resource paths
	 */
	public String[] getInvalidResourcePaths();

	/**
	 * Returns the invalid resource path count.
	 * <br>This are the resources, for which a forbidden response 
	 * is send.
	 * @return the count of the invalid resource paths 
	 */
	public int getInvalidCount();

	/**
	 * Returns the "request completed" state.
	 * <br>If the synchronize processing is interrupted by user or called method, 
	 * this method returns <b>false</b>, 
	 * if it was finished by the server, it returns <b>true</b>.
	 * @return the request completed state.
	 */
	public boolean getCompleted();
}
