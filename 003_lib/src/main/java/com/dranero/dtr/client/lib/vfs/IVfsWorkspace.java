package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * Represents a workspace of a repository.
 * <p>
 * Multiple workspaces are special folders that reside in the repository's
 * workspace tree. They are the basic means of sharing work in a repository.
 * </p><p>
 * All DeltaV resources in the repository have their version histories in this
 * workspace: their successive versions in the histories form a branch, whose
 * heads in a given workspace is unique for a resource. All of the heads in the
 * workspace have a compatible predecessor-successor relationship. </p>
 * <p>
 * Most of the properties of a workspace are of type xcc:RW-CV, therefore the
 * clients must always be careful to read their latest values. More details can
 * be found in the IVersionedFileSystemPropertySupport interface documentation
 * of the getProperty(...) method.
 * </p>
 */
public interface IVfsWorkspace
  extends IVfsGenericFolder, IVfsUnversionedImmutablePropertySupport
{

  /**
   * Gets the change model of the workspace.
   *
   * @return the change model of the workspace.
   */
  VfsChangeModel getChangeModel()
    throws VfsException;

	/**
	 * Gets the value of the description property.
	 * @return the description of the workspace.
	 *
	 */
  public String getDescription()
    throws VfsException;

	/**
	 * Returns the versioned file system manager that this instance belongs to.
	 * @return the versioned file system manager that this instance belongs to.
	 *
	 */
  public IVfsRepository getRepository();

  /**
   * Creates a new subfolder in this workspace and returns the proxy of a local
   * folder corresponding to the new subfolder.
   * <p>
   * For WebDAV VFS protocol,
   * a web collection is created in the repository containing all the
   * components of the name, even the non-existing ones. For DIY VFS protocol,
   * the name may consist only one non-existing component, too. In both VFS
   * protocols, the creation of the folder causes the dirty flag to be set for
   * the event receiver folder of the workspace. <br>
   * For CaCC version sets, a new WebDAV collection is created with the parent
   * of the parent of the collection. If the parent folder of folderName does not exists
   * a dirty-operation exception will be thrown.
   * </p>
   *
   * @param folderName the name of the new folder. For DIY VFS protocol, it may
   *   contain the valid delimiter of the backend server, so it may indicate
   *    non-existing path components, too. For WebDAV VFS protocol, the
   *    character '/' cannot be used in this parameter, its usage produces an
   *    IllegalArgumentException.
   *
   * @throws IllegalArgumentException if the folder name is empty string
   *   (containing the invalid DIY delimiter(s) in DIY VFS protocol at least)
   *   or the parameter is null.
   * @return the proxy of the new folder.
   */
  public IVfsFolder createSubFolder(String folderName);


  /**
   * Creates a new activity with the given name in the workspace.
   *
   * @param name the name of the activity to create. Name of activity cannot
   *             contain \ & * " \' . \n < >
   * @return the created activity.
   */
  public IVfsActivity createActivity(String name) throws VfsException;
  
  /**
   * <p>Gets all the empty activities in the workspace, if any is
   * available.</p>
   *
   * <p>Although the method accesses the repository each time it is called, it can
   * only use a cached content with no consideration to whether the activity
   * list is being refreshed at the moment or not. Therefore the call will NOT
   * trigger initialization or refreshing the local view of any activities in the
   * VFS instance associated with the client even if deferred initialization or
   * refresh of activities or activity states is needed. It is
   * expected that clients of the Versioned Filesystem should primarily use the
   * activities supplied to them by the activity state change listener.</p>
   *
   * @return the empty activities, if any.
   */
  public IVfsActivity[] getEmptyActivities() throws VfsException;
  
  /**
   * Gets an activity from the workspace by its name.
   *
   * @param name the name of the activity
   * @return the found activity with the given name. Returns null, if there is
   *   no such activity in the workspace
   */
  public IVfsActivity getActivityByName( String name )
    throws VfsException;

  /**
    * Gets all the open activities in the workspace, if there are any
    * available.
    */
  public IVfsActivity[] getOpenActivities(String uname) throws VfsException;
  
  /**
   * Gets all the closed activities in the workspace, if there are any
   * available.
   *
   * @return the all closed activities in the workspace, if there are any
   * available.
   */
  public IVfsActivity[] getClosedActivities(String uname)
    throws VfsException;

  /**
   * <p>Gets the current activity for the given user, if the client has any. The
   * client must have precisely one activity if its client definition has the
   * auto_activity option as true. Otherwise returns null to signal that the
   * client works without or with more than one activities.</p>
   *
   * @return the current activity for the given user, if the client has any.
   */
  public IVfsActivity getCurrentActivity();

  /**
   * <p>Gets the default activity of the workspace. If there is no default
   * activity, null is returned.</p>
   *
   * @return the default activity belonging to the workspace.
   */
  public IVfsActivity getDefaultActivity()
  throws VfsException;

  /**
   * <p>Creates the default activity if one does not exist already.</p>
   *
   * <p>If the default activity already exists, it is returned. If there is no
   * default activity in the workspace, it must be created and then returned.</p>
   *
   * @return the newly created default activity belonging to the workspace, or
   * null if the default activity was not created for some reason
   * @throws VfsException if an exception occurred during creating the default
   * activity.
   */
  public IVfsActivity createDefaultActivity()
  throws VfsException;

  /**
   * <p>Sets an activity as the default activity of the workspace.</p>
   *
   * @param defaultActivity the activity that is to become the default activity
   *   of the workspace
   * @throws IllegalArgumentException if defaultActivity is null
   * @throws VfsException if there is already a default activity in the workspace
   */
  public void setDefaultActivity( IVfsActivity defaultActivity )
    throws VfsException;

  /**
   * <p>Checks the existence of the default activity of the workspace. No
   * exception is thrown even if the query could not be completed. A false value
   * may be returned in that case, which is the safe way.</p>
   *
   * @return true, if the default activity exists, false if it could not be
   * retrieved for some reason
   */
  public boolean doesDefaultActivityExist();

  /**
  * Gets the activities of the workspace that have the given state among
  * their states.
  *
  * @param state determines which activities should be retrieved in dependence
  *   whether they are open or not
  * @throws VfsException if an error occurs while accessing the repository
  * @return the activities having the given state among their states
  */
 public IVfsActivity[] getActivities( VfsActivityState state )
 throws VfsException;

  /**
   * Gets all the closed activities in the workspace which were integrated into
   * the given target workspace during the given time interval, if there were
   * any. The possible target workspace values from the point of view of the
   * source workspace are the source workspace itself or any other workspace
   * with all versions visible in both workspaces.
   * <p>
   * The two bounds of the time interval can be null to signal that there is no
   * lower or upper bound on the times of integration.
   * </p>
   *
   * @param sinceTime low bound of the time interval in which to look for
   *                  activity integration, may be null
   * @param tilTime high bound of the time interval in which to look for
   *                  activity integration, may be null
   */
  public IVfsActivity[] getClosedActivitiesBy(Date sinceTime, Date tilTime)
    throws VfsException;

  /**
   * Gets all the predecessor version sets in the workspace which were produced
   * by the activity integration in the given time interval, if there were any.
   * The source and target workspaces of the integration must both be the given
   * workspace. The version sets in the repository have successor version sets
   * in the workspace which are in the returned array.
   * <p>
   * The two bounds of the time interval can be null to signal that there is no
   * lower or upper bound on the times of integration.
   * </p>
   *
   * @param sinceTime low bound of the time interval in which to look for
   *                  activity integration, may be null
   * @param tilTime high bound of the time interval in which to look for
   *                activity integration, may be null
   */
  public IVfsVersionSet[] getVersionSetsBy(Date sinceTime, Date tilTime)
    throws VfsException;

 /** <p>Operation isn't handled</p>
  */
  public void immediateMassDelete(
    IVfsActivityRecordedFolderItem[] versions,
    boolean excludeInactive,
    String userName,
    String password )
    throws VfsException;

 /** <p>Operation isn't handled</p>
  */
  public void immediateDiscardActiveVersion(
    IVfsIntegrateCollision vfsIntegrateCollision,
    String userName,
    String password )
    throws VfsException;

    /**
     *  <p>Discards the active versions in the list. It is the collision processing.</p>
     *
     * @param vfsIntegrateCollisions the array of the resource-path containers.
     * @return  exceptional conflicts of the operation.
     */
  public IVfsIntegrateCollision[]
    immediateMassDiscardActiveVersion(
      IVfsIntegrateCollision[] vfsIntegrateCollisions,
      String userName,
      String password )
    throws VfsException;

 /**
  * Replaces the active version with a resolver version for the given
  * collision.
  *
  * @param vfsIntegrateCollisions the collision to be resolved
  * @throws VfsException if an error occurs while contacting the server
  */
  public void immediateDiscardCollidingVersion(
    IVfsIntegrateCollision vfsIntegrateCollisions,
    String userName,
    String password )
    throws VfsException;

    /**
     * <p>Replaces the active version with a resolver version for all the collisions.</p>
     *
     * @param vfsIntegrateCollisions the array of the collisions.
     *
     * @return the exceptional collisions.
     */
  public IVfsIntegrateCollision[] immediateMassDiscardCollidingVersion(
      IVfsIntegrateCollision[] vfsIntegrateCollisions,
      String userName,
      String password )
    throws VfsException;

  /**
   * Gets all the closed activities in the workspace for the given path which
   * were integrated into the given target workspace during the given time
   * interval, if there were any. The possible target workspace values from the
   * point of view of the source workspace are the source workspace itself or
   * any other workspace with all versions visible in both workspaces.
   * <p>
   * The two bounds of the time interval can be null to signal that there is no
   * lower or upper bound on the times of integration.
   * </p>
   *
   * @param path the path for the object
   * @param sinceTime low bound of the time interval in which to look for
   *                  activity integration, may be null
   * @param tilTime high bound of the time interval in which to look for
   *                 activity integration, may be null
   */
  public IVfsActivity[] getClosedActivitiesBy(
    String path,
    Date sinceTime,
    Date tilTime )
    throws VfsException;

  /**
   * Gets all the predecessor version sets in the workspace which were produced
   * by the activity integration for the given path in the given time interval,
   * if there were any. The source and target workspaces of the integration
   * must both be the given workspace. The version sets in the repository have
   * successor version sets in the workspace which are in the returned array.
   * <p>
   * The two bounds of the time interval can be null to signal that there is no
   * lower or upper bound on the times of integration.
   * </p>
   *
   * @param path the path for the object
   * @param sinceTime low bound of the time interval in which to look for
   *                  activity integration, may be null
   * @param tilTime the high bound of the time interval in which to look for
   *                activity integration, may be null
   */
  public IVfsVersionSet[] getVersionSetsBy(
    String path,
    Date sinceTime,
    Date tilTime )
    throws VfsException;

  /**
   * Returns all the remote closed activities
   * that meet the following criteria:
   * <ul><li>null parameters cause no filtering for them,</li>
   * <li>a version must be visible either in the
   * source workspace of an activity or in an intervening workspace if
   * <code>historyIntervenes</code> is set as true, otherwise a version must be visible
   * only in the source workspace of an activity,</li>
   * <li>an intervening (source or target) workspace of an activity is a parallel-visibility related
   * workspace,</li>
   * <li>the owner of an activity must match the given ownerName, if applicable,</li>
   * <li>the integration of the activity must have happened after the startDate parameter
   * and before the endDate parameter.</li></ul>
   *
   * @param ownerName the name of the owner of the activity if it is not null,
   * @param startDate the beginning date of the validity interval of the closed activity
   * if it is not null,
   * @param endDate the end date of the validity interval of the closed activity
   * if it is not null,
   * @param parallelWorkspaces the names of the parallel workspaces to consider,
   * @param historyIntervenes true iff intervening workspaces
   * are to be considered between the source and target of the activity for history-dependent filtering,
   * otherwise only the source workspace is considered,
   * @return the remote closed activities meeting the given criteria,
   */
  public IVfsActivity[]
    getClosedActivitiesBy(
       String ownerName,
       Date startDate,
       Date endDate,
       String[] parallelWorkspaces,
       boolean historyIntervenes)
      throws VfsException;

  /**
   * @deprecated check VfsQuery
   */
  public IVfsVersionSet[]
    deprecated_specialGetVersionSetsBy(String path, boolean fileOnly,
       String[] workspaceState, boolean save)
    throws VfsException;

  /**
   * Gets all integration collisions of the workspace from all the
   * open activities.
   *
   * @return the integration collisions of the workspace if there any, from
   *   all the open activities; an empty array if no collisions exist
   */
  public IVfsIntegrateCollision[] getIntegrateCollisions();

  /**
   * Searches for an integration collision by the given ID.
   *
   * @param ID the ID of a collision
   * @return the collision that has the given ID
   */
  public IVfsIntegrateCollision getIntegrateCollision(String ID);

  /**
   * Returns the state of the integrate collision document in the
   * workspace.
   *
   * @return true, if there is an integrate collision document in the given
   *   workspace. Returns false otherwise.
   */
  public boolean hasIntegrateCollision();

  /** <p>Adds the given integration collision document to the integration
    * collision cache.</p>
    *
    * @param integrateCollision the integration collision document to add to
    *    the cache if it does not exist there yet. The cache is updated if
    *    the document already exists
    */
  public void addToIntegrateCollisionCache(
    IVfsIntegrateCollision integrateCollision );

   /** <p>Returns the latest integration sequence number of the given workspace.
    *     If no integration yet happened in the workspace, -1 is returned.
    * </p>
    *  @exception  VfsException
    *  @return sequence number of the integration, for no integration -1.
    */
   public int  getLatestIntegrationSequenceNumber( ) throws VfsException;

  /**
   * Returns creation date of the given workspace.
   *
   * @return creation date of the workspace
   */
  public Date getCreationDate() throws VfsException;

  /**
   * Returns creator of the given workspace.
   *
   * @return creator of the workspace
   */
  public String getCreatorName() throws VfsException;

  /**
   * <p>Creates the given remote resources and checks them out.</p>
   *
   * @param remoteFolderItemsPaths an array of paths whose root node is the
   *   workspace. The last component of the path is the name of the folder
   *   to be created.
   * @param activity the activity, in which the resources are to be created,
   *   it is null, if resources are created in a workspace
   * @param maxDepthValues Indicates the level depth to which nested items shall be checked out
   *   Should be 0, 1, VFS_CHECKOUT_INFINITY_DEPTH, or a smaller value to indicate fine grained granularity.
   * @throws VfsException if an error  occurs on server.
   */
  public void createAndCheckout(
    IVfsActivityRecordedFolderItem[] remoteFolderItemsPaths,
    IVfsActivity activity,
    int maxDepthValues)
    throws VfsException;

  /**
   * Checks out the given resources and deletes them.
   *
   * @param remoteFolderItemPaths the valid paths to the resources, paths
   *   are relative to the target folder of the workspace in use
   * @param activity the activity in which the resources are to be deleted,
   *   it is null, if resources are deleted in a workspace
   * @return returns the paths of the deleted resource. When a file could not
   *    be processed for some reason, it does not go to the result set
   * @throws VfsException in case an error occurs
   */
  public IVfsActivityRecordedFolderItem[] checkoutAndDelete(
    IVfsActivityRecordedFolderItem[] remoteFolderItemPaths,
    IVfsActivity activity)  throws VfsException;

  /**
   * Checks out the given folder items for edit.
   *
   * @param remoteFolderItemPaths the paths of resources that need check out for edit
   * @param activity the activity in which the resource is to be checked out,
   *   it is null, if resource is to be checked out in a workspace
   * @param maxDepthValues Indicates the level depth to which nested items shall be checked out.
   *    Should be 0, 1, VFS_CHECKOUT_INFINITY_DEPTH, or a smaller value to indicate fine grained granularity.
   * @param hierarchically this parameter can be used for activity based repositories.
   * @throws VfsException when an error occurs
   */
  public void checkoutAndEdit(
    IVfsActivityRecordedFolderItem[] remoteFolderItemPaths,
    IVfsActivity activity,
    int maxDepthValues,
    boolean hierarchically
    ) throws VfsException;

   /**
   * <p>Unchecks out the given folder items under an activity.</p>
   *
   * @param items the paths of resources that need no more be checked out
   * @param activity the activity in which the resource is to be unchecked out,
   *   it is null, if resource is to be unchecked out in a workspace
   * @throws VfsException in case an error occurs
   */
  public IVfsActivityRecordedFolderItem[]
    uncheckout(
      IVfsActivityRecordedFolderItem[] items,
      IVfsActivity activity,
      boolean considerInactive)
   throws VfsException;

  /**
  * Gets the predecessors of the given version sets in the given workspace
  * according to the given criteria.
  * @param versionSets the version sets to get the predecessors of
  * @param conditions the conditions to narrow the search for predecessors
  * @throws VfsException if an error occurs.
  */
  public IVfsVersionSet[] getPredecessors(
    IVfsVersionSet[] versionSets, IVfsSelectionConditions conditions )
    throws VfsException;

}
