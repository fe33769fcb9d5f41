package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.protocol.IResponseStream;

import java.io.IOException;
import java.util.Date;

/**
 * Callback of the synchronize().
 */
public interface ISynchronizeResourceCallback {

	/**
	 * Called at the end of an synchronize call to tell about the read repository time.
	 * The time of the last resource which was returned can be read with the timestamp of the resource.
	 * @param time the current repository time
	 */
	public void currentServerTime(Date time);
	
	/**
	 * Called when a collection was processed during an synchronize() call.
	 * @param collection the processed collection
	 * @return false if a possible outstanding request should be canceled.
	 */
	public boolean receivedCollection(IResource collection);

	/**
	 * Called when a file was processed during an synchronize() call.
	 * @param file the processed file
	 * @param content the contents of the file, as stream, if checked out
	 * @throws IOException .
	 * @return false if a possible outstanding request should be canceled.
	 */
	public boolean receivedFile(IResource file, IResponseStream content) throws IOException;
	
	/**
	 * Called when a resource was deleted.
	 * @param deleted the deleted resource.
	 * @return false if a possible outstanding request should be canceled.
	 */
	public boolean deleted(IResource deleted);
	
	/**
	 * Called when a resource was moved.
	 * @param deleted the moved (and deleted) resource in the source workspace.
	 * @return false if a possible outstanding request should be canceled.
	 */
	public boolean moved(IResource deleted);	

	/**
	 * Called, if access to the resource is forbidden<br>
	 * these are immutable objects in an immutable (personal
	 * or generic) workspace, only version controlled coll-objects
	 * are possible - normally all VGINFO<br>
	 * 
	 * @param forbiddenPath the decoded path of the resource, 
	 * 			for which the access is forbidden.
	 * @return false if a possible outstanding request should be canceled.
	 * <br>For all immutable collections and files, this method will be called
	 * with their respective url.
	 */
	public boolean forbidden(String forbiddenPath);

	/**
	 * Called when a resource was not found.
	 * @param notfound the not found resource.
	 * @return false if a possible outstanding request should be canceled.
	 */
	public boolean notFound(IResource notfound);

	/**
	 * Called if a history is NOTAPPLICABLE. 
	 * this means, that there is a connection removed from
	 * the repository, but the client can not know, that there has been 
	 * a removal instead of a move.<br>
	 * (e.g. : the purge, the versions and workspacehistory to versionset, process)<br>
	 * If unable to diffentiate in result to possible move, special moved-Path will be added. 
	 * @param deleted the not applicable resource.
	 * @return false if a possible outstanding request should be canceled.
	 */
	public boolean notApplicable(IResource deleted);	

	/**
	 * Called if a collection is completed received.
	 */
	public void requestCompleted();
	
	/**
	 * Called if the resource path is illegal to set as item of the default or 
	 * private workspace. For immutable coll-resources.<br>
	 * These objects are not send out.
	 * @param invalidPath the resource path of the object.
	 * @return false if a possible outstanding request should be canceled.
	 */
	public boolean invalid(String invalidPath);	
}
