package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;

/**
 * Object representing the version history.
 */
public interface IVersionHistory extends IResource
{
	/**
	 * Root version of this history. It declares VcmFailure like every other version lookup here.
	 */
	public IVersion getRootVersion() throws VcmFailure;
    
	/**
	 * Get all versions for all workspaces
	 * @return the version set
	 */
	public IVersion[] getVersionSet() throws VcmFailure;

	/**
	 * Get all versions for all workspaces
	 * @return the version set
	 */
	public IEnhancedVersion[] getEnhancedVersionSet() throws VcmFailure;

	/**
	 * Takes an activity, unlike getVersionSet, which covers all workspaces. The result therefore
	 * depends on the activity passed.
	 */
	public IVersion getLatestVersion(IActivity activity) throws VcmFailure;
    
	/**
	 * Gets a version by name.
	 */
	public IVersion getVersion(String name) throws VcmFailure;

	/**
	 * Release the cached version set
	 */
	public void releaseVersionSet();
	
     /**
      * Refresh and initialise VersionSet cache.
      */
    public void refreshVersionSet() throws VcmFailure;
    
    /**
	 * Find active version for a given workspace
	 *
	 * @return IVersion
	 */
    public IVersion getActiveVersionInWorkspace(IWorkspace workspace) throws VcmFailure;
}
