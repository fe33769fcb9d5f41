package com.dranero.dtr.client.lib.deltavlib;

import java.util.List;

/**
 * connectionTemplID is a String here, while IResource.getConnectionTemplID and the factory methods
 * use int, so callers must convert between the two. getWorskpaceCollectionSet keeps its spelling
 * as declared. getFunctionalitySet takes a List of options header names, and getFunctionality
 * takes a single name and returns a single result.
 */
public interface IRepositoryOptions {

    /**
     * Gets an array of resources pointing to the workspace collections. Can be used for workspace collection discovery
     * @param flags option flags
     * @param connectionTemplID connection template identifier to associate with the new resources
     * @return ICollection[] the most appropriate root paths
     */
    public ICollection[] getWorskpaceCollectionSet(final int flags, final String connectionTemplID) throws VcmFailure;
    
    /**
     * Gets an array of resources pointing to the activity collections. Can be used for activity collection discovery
     * @param flags option flags
     * @param connectionTemplID connection template identifier to associate with the new resources
     * @return <code>IActivityCollection[]</code> the most appropriate activity collections
     */
    public IActivityCollection[] getActivityCollectionSet(final int flags, final String connectionTemplID) throws VcmFailure;
    
    /**
     * Gets an array of resources pointing to the version history collections. Can be used for version history collection discovery
     * @param flags options flags
     * @param connectionTemplID connection template identifier to associate with the new resources
     * @return the most appropriate version history collections
     */
    public ICollection[] getVersionHistoryCollectionSet(final int flags, final String connectionTemplID) throws VcmFailure;
    
    /**
     * Gets an array of resources pointing to the principal collections. Can be used for principal collection discovery.
     * @param flags options flags
     * @param connectionTemplID connection template identifier to associate with the new resources
     * @return <code>IPrincipalCollection[]</code> the principal collections discovered
     */
    public IPrincipalCollection[] getPrincipalCollectionSet(final int flags, final String connectionTemplID) throws VcmFailure;
    
    /**
     * DeltaV option and DAV:search request headers queries
     * @param flags options flags
     * @param optionsHeaderName <code>List</code> the names of the options properties
     * @return <code>IRepositoryFunctionality[]</code> 
     */
    public IRepositoryFunctionality[] getFunctionalitySet(final int flags, final List optionsHeaderName) throws VcmFailure;
    
    /**
     * DeltaV option and DAV:search request headers queries
     * @param flags options flags
     * @param optionsHeaderName <code>String</code> the name of the options property
     * @return <code>IRepositoryFunctionality</code> 
     */
    public IRepositoryFunctionality getFunctionality(final int flags, final String optionsHeaderName) throws VcmFailure;
}
