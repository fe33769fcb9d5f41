package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.util.Date;

/**
 * This interface represents a service for the Craam VCM resource synchronization which operates on a
 * per-configuration base.
 *
 */

public interface ICollectionSynchronizer
{

  /**
   * Calls stuff for all resources since the given synchronization date.
   *
   * @param collection the collection to synchronize, must not be null.
   * @param sinceTimestamp the date stamp to look for modifications, must not be null.
   * @param runner the runner to be called for each resource, must not be null.
   * @param option the selecting options -
   * @return the timestamp after which the calls have been made. You should save it and use it for the next
   * syncSinceTimestmp.
   * @throws VcmFailure if an error occured.
   */
  public Date syncSinceTimestamp( ICollection               collection,
                                  Date                      sinceTimestamp,
                                  ISynchronizeResourceCallback runner,
                                  SelectResourcesOption     option )
              throws VcmFailure;

  /**
   * Calls stuff for all resources in the config. <br>
   * Not supported for fusions (these will be ignored). Instead, their content is synchronized.
   *
   * @param collection the collection to synchronize, must not be null.
   * @param runner the runner to be called for each resource, must not be null.
   * @param option the selecting option which influences the rev.label of the appended workspaces -
   * @return the timestamp after which the calls have been made. You should save it and use it for the next
   * syncSinceTimestmp.
   * @throws VcmFailure if an error occured.
   */
  public Date syncAll( ICollection               collection,
                       ISynchronizeResourceCallback runner,
                       SelectResourcesOption     option )
              throws VcmFailure;

  /**
   * Calls stuff for all given resources.
   *
   * @param resources the list of resources to process for, each entry must not be null.
   * @param runner the runner to be called for each of the resource passed, must not be null.
   * @param option the selecting option which influences the rev.label of the appended workspaces -
   * @return the timestamp after which the calls have been made. You should save it and use it for the next
   * syncSinceTimestmp.
   * @throws VcmFailure if an error occured.
   */
  public Date syncSelected( SyncableResource[]        resources,
                            ISynchronizeResourceCallback runner,
                            SelectResourcesOption     option )
              throws VcmFailure;

  /**
   * Searches for a resource of a configuration using the relative path in the configuration of the resource. It also
   * does follows fusions. The path of the resource in the task is applied in the configuration (and to
   * all fusions of this configuration)
   *
   * @param connectionId the connectionId to use, must not be -1.
   * @param path the server path without server and config name prefix and WITHOUT DECODING such as "/" followed by the path
   *             to the resource in this configuration, must not be null.
   * @param includeFusions if the search should also consider subfusions.
   * @return the resource found
   * @throws VcmFailure if an error occured.
   */
    public IResource findResourceByPath(int connectionId, String path, boolean includeFusions ) throws VcmFailure;

  /**
   * Searches for a resource of a configuration using the relative path in the configuration of the resource. It also
   * does follows fusions. The path of the resource in the task is applied in the configuration (and to
   * all fusions of this configuration)
   *
   * @param connectionId the connectionId to use.
   * @param path the server path without server and config name prefix and WITHOUT DECODING such as '/' followed by the path
   *             to the resource in this configuration, must not be null.
   * @param includeFusions if the search should also consider subfusions.
   * @return the resource found
   * @throws VcmFailure if an error occured.
   */
    public IResource findResourceByPath(IConnectionIdentifier connectionId, String path, boolean includeFusions ) throws VcmFailure;

  /**
   * Searches the resources as the server orders them without joining the information it has about the path and
   * resource relation. It returns the set of RESOURCE resources.
   *
   * @param connectionId the connectionId to use.
   * @param paths the array of paths to search for, not null such as a resources configuration path such as "/ECPMAgent.sdc'.
   * Must not be null.
   * @param option the selecting option which influences the rev.label of the appended workspaces - .
   * @return set of resource resources.
   * @throws VcmFailure if an error occured.
   */
    public IResourceResultSet findSelectedResources( int connectionId, String[] paths, SelectResourcesOption option) throws VcmFailure;

  /**
   * Searches the resources as the server orders them without joining the information it has about the path and
   * resource relation. It returns the set of VERSIONED resources & FILE resources. In getExecutedPaths is the requested set
   * of paths.
   *
   * @param connectionId the connectionId to use, .
   * @param paths the array of paths to search for, not null such as a resources configuration path such as "/ECPMAgent.sdc'.
   * Must not be null.
   * @param option the selecting option which influences the rev.label of the appended workspaces .
   * @return the set of versioned resources and files identified by getExecutedPaths and files.
   * @throws VcmFailure if an error occured.
   */
    public IResourceResultSet findSelectedResources( IConnectionIdentifier connectionId, String[] paths, SelectResourcesOption option) throws VcmFailure;

    // Variants without a SelectResourcesOption
    public Date syncAll( ICollection collection, ISynchronizeResourceCallback runner) throws VcmFailure;
    /**
     * Same as the three-argument syncSelected, without a selecting option. No entry of resources
     * may be null, and runner must not be null. Keep the returned Date for the next
     * syncSinceTimestamp.
     */
    public Date syncSelected(SyncableResource[] resources,ISynchronizeResourceCallback runner) throws VcmFailure;
    /**
     * Same as the four-argument syncSinceTimestamp, without an option. Collection, sinceTimestamp
     * and runner must not be null. Pass the returned Date as sinceTimestamp on the next call, so
     * that the next run starts where this one ended.
     */
    public Date syncSinceTimestamp(ICollection collection,Date sinceTimestamp,ISynchronizeResourceCallback runner) throws VcmFailure;
    /**
     * Works like syncSinceTimestamp, but the starting point is an integration sequence number
     * rather than a date. The int result takes the place of the returned timestamp.
     */
    public int syncSinceISN(ICollection collection,int sinceISN,ISynchronizeResourceCallback runner) throws VcmFailure;
    /**
     * The sequence-number variant that also takes a selecting option, which influences the
     * revision label of the appended workspaces.
     */
    public int syncSinceISN(ICollection collection,int sinceISN,ISynchronizeResourceCallback runner,SelectResourcesOption option) throws VcmFailure;

}
