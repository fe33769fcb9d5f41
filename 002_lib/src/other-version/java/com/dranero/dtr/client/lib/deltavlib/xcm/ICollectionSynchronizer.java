package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.util.Date;

public interface ICollectionSynchronizer {

    /**
     * Synchronizes the collection on basis of a given timestamp.
     *
     * @param aCollection the collection to synchronize.
     * @param aSinceDate the timestamp indicating the time point since when the collection should be synchronized.
     * @param aCallback the synchronize callback called for each changed resource.
     * @return the synchronization timestamp indicating the successful synchronization.
     * @throws VcmFailure
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.RoleAccessError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.WrongElementError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.ElementStateError
     */
    public
        Date
        syncSinceTimestamp(ICollection aCollection, Date aSinceDate, ISynchronizeResourceCallback aCallback)
            throws VcmFailure;

    /**
     * Synchronizes the collection on basis of a given isn.
     *
     * @param aCollection the collection to synchronize.
     * @param aSinceIsn the integrated sequence number of the workspace indicating
     *        the point since when the collection has to be synchronized.
     * @param aCallback the synchronize callback called for each changed resource.
     * @return the synchronization timestamp indicating the successful.
     * @throws VcmFailure
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.RoleAccessError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.WrongElementError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.ElementStateError
     */
    public
        Date
        syncSinceISN(ICollection aCollection, int aSinceIsn, ISynchronizeResourceCallback aCallback)
            throws VcmFailure;

    /**
     * Synchronizes the recursive collection.
     *
     * @param aCollection the collection to synchronize
     * @param aCallback the synchronize callback called for each changed resource.
     * @return the synchronization timestamp indicating the successful.
     * @throws VcmFailure
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.RoleAccessError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.WrongElementError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.ElementStateError
     */
    public
        Date
        syncAll(ICollection aCollection, ISynchronizeResourceCallback aCallback)
            throws VcmFailure;

    /**
     * Synchronizes selected resources. The resources which should be synchronizzed has to be defined
     * by SyncableResource objects. A timestamp or ISN has to be defined
     * per resource. All resources which have a lower timestamp or ISN as the one defined for each
     * specific one in the input will be part of the output
     */
    public Date syncSelected(SyncableResource[] aResources, ISynchronizeResourceCallback aCallback)
            throws VcmFailure;

   
    /**
     * Find a collection resource using path as selection criterion.
     * This method allows you to select collection resources as well as non-collection
     * resources. The meaning of the active parameter and the returned resource differs on the resource
     * type as follows:   <br>
     *
     * <strong>Collection Resource </strong>  <br>
     * path is <em>defined</em> active is <em>false</em>: Only the collection resource with
     * the given path will be returned if it is <em>not</em> active   <br>
     * path is <em>defined</em> active is <em>true</em>: Only the collection resource with
     * the given path will be returned if it <em>is</em> active   <br>
     * path is <em>null</em> active is <em>false</em>: Only the root collection
     * resource will be returned if it is <em>not</em> active   <br>
     * path is <em>null</em> active is <em>true</em>: Only the root collection resource
     * will be returned if it <em>is</em> active     <br>
     *
     * <strong>Non-collection Resource </strong> <br>
     * path is <em>defined</em> active is <em>false</em>: Searches in all collections for
     * the switched resource whose name matches the last part of the given path and whose
     * name-relative XCM path is equal to this path if its active version is <em>not</em>
     * discarded. If such a resource was found it will be returned. Otherwise a corresponding
     * exception is raised indicating that no resource was found.   <br>
     * path is <em>defined</em> active is <em>true</em>: Searches in the root collection
     * for the switched resource whose XCM-relative path is equal to the given path if its
     * active version is <em>not</em> discarded. If such a resource was found it will be
     * returned. Otherwise a corresponding exception is raised indicating that no resource
     * was found.   <br>
     * path is <em>null</em> active is <em>false</em>: For non-collection resources a null
     * path always indicates an invalid path. Therefore this call leads to a IllegalArgumentError exception.    <br>
     * path is <em>null</em> active is <em>true</em>: For non-collection resources a null
     * path always indicates an invalid path. Therefore this call leads to a IllegalArgumentError exception.        <br>
     *
     * Use the <b>path</b> parameter to restrict your search to resources with a certain
     * path. It is possible to specify a concrete path as in the following examples:    <br>
     * /collection/subcollection <br>
     * /myfile.txt       <br>
     *   <br>
     * These example paths have several things in common:   <br>
     * In both examples the paths are absolute - they start with a '/'   <br>
     * Both paths clearly identify a resource - there's no title repetition possible for
     * any other resource in the repository   <br>
     * In both paths all titles are named correctly: the title has to match
     * case-sensitively to the resource title in the repository. If something in the title
     * is not correct it can not be found   <br>
     *
     * REMARKS:  <br>
     * The <b>path</b> parameter should be a string which is containing a character
     * sequence like described above (title1/title2). Using a URL string is not supported and would lead to unexpected results. <br>
     *
     * The parameter <b>active</b> determines if the selection should only include 'active'
     * resources, i.e. ones whose state is not 'discarded'.
     *
     * @param aResourceType The resource type that is used to specify the type of the requested.
     * @param aCollectiontIdentifier The XCM relative local path of the requested collection
     * @param aOnlyActiveResources if <em>true</em> only active collection objects will be returned
     * @return the first collection object resource of the ResultSet of matching
     *           collection resources with side effects.
     * @throws VcmFailure
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.RoleAccessError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.WrongElementError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.ElementStateError
     */
    public abstract IResource findResourceByPath(
        int aResourceType,
        String aCollectiontIdentifier,
        boolean aOnlyActiveResources)
        throws VcmFailure;

    /**
     * Returns find result set of matching collection resources with side effects according
     * to the given parameter.
     *
     * This method allows to select collection resources as well as non-collection
     * resources. The searching criteria are specified in the SelectResourcesOption
     * object. The behaviour which depends on the defined searching criteria as well
     * as the underlying resource type can be summarized as follows:  <br>
     *
     * a) <strong>$path is defined; $onlyActiveResource == false </strong>  <br>
     *  - For a collection scope resource: Find and return all resources with the given
     *       path respecting the switched resource activity    <br>
     *  - For a non-collection scope resource: Find all switched resources whose name matches
     *      the last part of the given path. If such a resource was found and its XCM-name relative
     *      path is equal to the given path it will be returned otherwise not.    <br>
     * b) <strong>$path is defined; $onlyActiveResource == true</strong> <br>
     *  - For a collection scope resource: Find and return all resources with the given
     *       path respecting the switched resource activity     <br>
     *  - For a non-collection scope resource: Find all switched resources with the given path
     *      if its active version is not discarded.      <br>
     * c) <strong>$path is null; $onlyActiveResource == false</strong>      <br>
     *  - For a collection scope resource: The root collection resource is selected.
     *  - For a non-collection scope resource:  Indicates an invalid path. Therefore this method
     *      leads to a ValidationError exception.  <br>
     * $path is null; $onlyActiveResource == true      <br>
     *  - For a collection scope resource: The root collection resource is selected.
     *  - For a non-collection scope resource:  Indicates an invalid path. Therefore this method
     *       leads to a ValidationError exception   <br>
     *
     * <strong> REMARKS: </strong><br>
     *  - The activity of the switched root collection resource is emulated       <br>
     *  - If the selection option $setMaxRecursePathElements is set to true it will have
     *      the following effect     <br>
     *  - If only one resource is selected the result can be found in
     *         IResourceResultSet.resourcesResultSet.collectionResources.     <br>
     *  - All other cases result in a returned IResoultSet with empty
     *          IResourceResultSet.resourcesResultSet.collectionResources container.     <br>
     *
     * @param aCollectionScope determines the scope to do the search
     * @param aPropertyNames the names of the properties to return
     * @param aOption should contain the options for the selection.
     * @return a resource result set.
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.ValidationError for invalid options. (e.g. invalid expression)
     * @throws VcmFailure
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.RoleAccessError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.WrongElementError
     * @throws com.dranero.dtr.client.lib.deltavlib.exception.ElementStateError
     */
    public abstract IResourceResultSet findSelectedResources(
        int aCollectionScope,
        String[] aPropertyNames,
        SelectResourcesOption aOption)
        throws VcmFailure;
}
