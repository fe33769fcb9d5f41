/*
 * Read-only view of a resource request's outcome: the server time, arrays of collections, files,
 * version-controlled collections and files, and workspaces, each with a count getter, plus
 * resources reported not found, not applicable, deleted or moved, invalid paths, and a completion
 * flag.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;

import java.util.Date;

public interface IResourceResultSet {
    Date getServerTime();
    
    ICollection[] getCollections();
    
    int getCollectionCount();
    
    IFile[] getFiles();
    
    int getFileCount();
    
    int getVcrCollectionCount();
    
    IVersionControlledResource[] getVcrCollections();
    
    int getVcrFileCount();
    
    IVersionControlledResource[]getVcrFiles();

    int getWorkspaceCount();
    
    IWorkspace[] getWorkspaces();
    
    int getTotalCount();

    IResource[] getNotFoundResources();
    
    int getNotFoundCount();

	IResource[] getNotApplicableResources();
	
	int getNotApplicableCount();
	
	IResource[] getDeletedResources();
	
	int getDeletedCount();
	
	IResource[] getMovedResources();
	
	int getMovedCount();
	
	/**
	 * Invalid entries come back as plain path strings rather than resources, unlike every other
	 * outcome category.
	 */
	String[] getInvalidResourcePaths();
	 
	int getInvalidCount();
	
	boolean getCompleted();
}
