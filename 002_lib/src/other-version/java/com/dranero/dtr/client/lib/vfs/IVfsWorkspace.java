package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * models the workspace that represents the user's share of a repository. The workspace keeps the user's local hierarchy
 * layout and initiates updates within that layout.
 * <p>
 * A workspace supports: folder management, version tracking, collision handling, provides activities, version sets and
 * captures the footprint of the corresponding basic folder.
 * 
 * @see IVfsUnversionedFolderItem#getContainerWorkspace()
 * @see IVfsUnversionedFolderItem#getContainingWorkspaces()
 * @see IVfsVersionedFolderItem#getContainingWorkspaces()
 * @see IVfsWorkspaceFolder#listFolderItems(IVfsWorkspace)
 * 
 * 
 * 
 * 
 */
public interface IVfsWorkspace extends IVfsGenericFolder, IVfsUnversionedImmutablePropertySupport
{
  /**
   * returns the description of the immutable workspace.
   * 
   * @return workspace description
   * @throws VfsException error on server
   */
  String getDescription() throws VfsException;

  /**
   * gets the change model of the immutable workspace. The result is among the types
   * {@link VfsChangeModel#UCM} or {@link VfsChangeModel#XCM} or {@link VfsChangeModel#UNKNOWN_CM}.
   * <p>
   * UCMLike and XCMLike methods can be applied consequently.
   * 
   * @return change model
   * @throws VfsException error on server
   */
  VfsChangeModel getChangeModel() throws VfsException;

  /**
   * getRepository
   * 
   * @return repository
   */
  IVfsRepository getRepository();

  /**
   * creates a new subfolder with the default change model for this workspace.
   * 
   * @param name name of the new folder (ending with "/")
   * @return new workspace subfolder
   */
  IVfsFolder createSubFolder( String name );

  /**
   * returns a new activity with given name.
   * 
   * @param name name desired activity
   * @see #getActivityByName(String)
   * @return new workspace activity
   * @throws VfsException error on server
   * 
   */
  IVfsActivity createActivity( String name ) throws VfsException;

  /**
   * provides all activities in this workspace with no checked-out folder items.
   * 
   * @return empty activities
   * @throws VfsException error on server
   */
  IVfsActivity[] getEmptyActivities() throws VfsException;

  /**
   * returns the activity with the given name if it is existing in this workspace or <code>null</code> otherwise.
   * 
   * @param name name
   * @return searched activity or <code>null</code>
   * @throws VfsException error on server
   * 
   * @see #createActivity(String)
   */
  IVfsActivity getActivityByName( String name ) throws VfsException;

  /**
   * provides all open activities of the specified creator available in this workspace. If the creator is left empty the
   * activities of all users will be delivered.
   * 
   * @param creator specified creator
   * @return array of activities
   * @throws VfsException
   */
  IVfsActivity[] getOpenActivities( String creator ) throws VfsException;

  /**
   * returns the closed activities of the specified creator available in this workspace. If the creator is left empty the
   * activities of all users will be delivered.
   * 
   * @param creator
   * @return array of closed activities
   * @throws VfsException
   */
  IVfsActivity[] getClosedActivities( String creator ) throws VfsException;

  /**
   * provides the current active activity in this workspace or <code>null</code>.
   * 
   * @return current activity
   */
  IVfsActivity getCurrentActivity();

  /**
   * Provides the default activity for this workspace, which is used for new items.
   * 
   * @return default activity
   * @throws VfsException
   */
  IVfsActivity getDefaultActivity() throws VfsException;

  /**
   * Creates the default activity for this workspace and returns it. getDefaultActivity reads it,
   * setDefaultActivity(null) deletes it, and doesDefaultActivityExist reports whether one is
   * present, so callers can check that before creating one. Failures surface as VfsException.
   */
  IVfsActivity createDefaultActivity() throws VfsException;

  /**
   * sets a new default activity. If called with null as activity, the default activity of this workspace is deleted.
   * 
   * @param theActivity the new default activity
   * @throws VfsException
   */
  void setDefaultActivity( IVfsActivity theActivity ) throws VfsException;

  /**
   * return if there exist a default activity of this workspace
   * 
   * @return true, if a default one exists, otherwise false
   */
  boolean doesDefaultActivityExist();

  /**
   * provides all activities available in this workspace w.r.t. the given state.
   * 
   * @param state given state ({@link VfsActivityState#OPEN} or {@link VfsActivityState#CLOSED})
   * @return array of activities
   * @throws VfsException
   */
  IVfsActivity[] getActivities( VfsActivityState state ) throws VfsException;

  /**
   * provides the closed activities in this workspace within the given period.
   * 
   * @param from begin time (if <code>null</code>, no beginning constraint is set)
   * @param to end time (if <code>null</code>, no ending constraint is set)
   * @return activities
   * @throws VfsException
   */
  IVfsActivity[] getClosedActivitiesBy( Date from, Date to ) throws VfsException;

  /**
   * provides a list of version sets within the given period.
   * 
   * This method returns a list of version sets that can be used to identify all or specific concatenated replacement
   * requests if the period is set to, for example: 2007-02-06 15:00:00 - 2007-02-06 15:15:00.
   * <p>
   * The same applies for requesting the version set of a concatenated replacement request if you know its timestamp.
   * <p>
   * The getVersionSetsBy() method might be used to determine a distinct version set, even if the server throws an error
   * because too many version sets were found within the period.
   * 
   * @param from begin time (if <code>null</code>, no beginning constraint is set)
   * @param to end time (if <code>null</code>, no ending constraint is set)
   * @return version set array
   * @throws VfsException
   */
  IVfsVersionSet[] getVersionSetsBy( Date from, Date to ) throws VfsException;

  /**
   * immediate version of IVfsActivityRecordedFolderItem.immediateDelete() which supports batch deletion of multiple blobs.
   * Like immediate deletion but marks all given items and corresponding activities as deleted. It is more error tolerant than
   * the out-of-the-box version above, i.e., it protects from the complete failure for the whole batch of blobs if some of them
   * can not be deleted due to the lock.
   * 
   * @param items to delete
   * @param asSeparateBlob if it is set to true, only folder items previously checked out in extra activities will be
   *            separately committed, not those that were in corresponding activities together with another items
   * @param affectedActivityDescription
   * @param deletionReason
   * @throws VfsException
   */
  void immediateMassDelete( IVfsActivityRecordedFolderItem[] items, boolean asSeparateBlob, String affectedActivityDescription,
      String deletionReason ) throws VfsException;

  /**
   * discards the version checked-in in the activity of the collision in the workspace, in which the collision had occurred ,
   * w/o dissolving the workspace according the change model of the workspace. The given collision will be invalid after using
   * this method for discarding the colliding version.
   * 
   * @param collision activity with colliding versions to discard
   * @param affectedActivityDescription
   * @param discardReason
   * @throws VfsException
   */
  void immediateDiscardActiveVersion( IVfsIntegrateCollision collision, String affectedActivityDescription,
      String discardReason ) throws VfsException;

  /**
   * discards the specified colliding version checked-in in the corresponding activity and workspace w/o dissolving the
   * workspace according the change model of the workspace. Accepts only IVersions implementing the IVfsIntegrateCollision
   * interface
   * 
   * @param collisions Versions with colliding versions to discard
   * @param affectedActivityDescription
   * @param discardReason
   * @return Versions that could not be discarded
   * @throws VfsException
   */
  IVfsIntegrateCollision[] immediateMassDiscardActiveVersion( IVfsIntegrateCollision[] collisions,
      String affectedActivityDescription, String discardReason ) throws VfsException;

  /**
   * discards the specified colliding version and the corresponding version of the activity, which is included in the
   * workspace the specified colliding version comes from according to workspace's change model.
   * 
   * @param collision activity with colliding versions to discard
   * @param affectedActivityDescription
   * @param discardReason
   * @throws VfsException
   */
  void immediateDiscardCollidingVersion( IVfsIntegrateCollision collision, String affectedActivityDescription,
      String discardReason ) throws VfsException;

  /**
   * discards the specified colliding versions and the corresponding versions of the activities, which are included in the
   * workspace the specified colliding versions come from according to workspace's change model.
   * 
   * @param collisions activities with colliding versions to discard
   * @param affectedActivityDescription
   * @param discardReason
   * @return collisions that could not be discarded
   * @throws VfsException
   */
  IVfsIntegrateCollision[] immediateMassDiscardCollidingVersion( IVfsIntegrateCollision[] collisions,
      String affectedActivityDescription, String discardReason ) throws VfsException;

  /**
   * provides the closed activities of the specified user, if this user possesses rdwr or can_close rights for this workspace
   * and that are finished within the given period.
   * 
   * @param user specified user
   * @param from begin time (if <code>null</code>, no beginning constraint is set)
   * @param to end time (if <code>null</code>, no ending constraint is set)
   * @return array of closed activities
   * @throws VfsException
   */
  IVfsActivity[] getClosedActivitiesBy( String user, Date from, Date to ) throws VfsException;

  /**
   * provides a list of version sets of the specified user created within the given period.
   * 
   * This method returns a list of version sets that can be used to identify all or specific concatenated replacement
   * requests if the period is set to, for example: 2007-02-06 15:00:00 - 2007-02-06 15:15:00.
   * <p>
   * The same applies for requesting the version set of a concatenated replacement request of a specific user if you know its
   * timestamp.
   * <p>
   * The getVersionSetsBy() method might be used to determine a distinct version set, even if the server throws an error
   * because too many version sets were found within the period.
   * 
   * @param user specified user
   * @param from begin time
   * @param to end time
   * @return array of version sets
   * @throws VfsException
   */
  IVfsVersionSet[] getVersionSetsBy( String user, Date from, Date to ) throws VfsException;

  /**
   * provides the closed activities of the specified user created within the given period. Such activities are returned, that
   * include folder item/version that correspond to the specified substring or their parent directories such that the
   * specified string is included in the path of the item/version
   * <p>
   * This is a performant method for searching activities created in the given timeframe of the specific creator and naming
   * patterns.
   * 
   * @param user specified user
   * @param from begin time (if <code>null</code>, no beginning constraint is set)
   * @param to end time (if <code>null</code>, no ending constraint is set)
   * @param itemNames names of folder items to search (All activities satisfying all the specified criterias are returned)
   * @param generateActivitiesContainingCollisions whether activities containing collisions are generated
   * @return array of closed activities
   * @throws VfsException
   */
  IVfsActivity[] getClosedActivitiesBy( String user, Date from, Date to, String[] itemNames,
      boolean generateActivitiesContainingCollisions ) throws VfsException;

  /**
   * provides a list of version sets of the specified user that correspond to the given URL substrings.
   * <p>
   * This is a performant method for searching version sets of the specific creator and naming pattern.
   * 
   * @param user specified user
   * @param withCardinalityOnly if true, only the cardinality of the version set (wanted number of versions blobs that were
   *            replaced) is computed (for better performance reason regardless its wanted or not)
   * @param urlSubstrings wanted URL substrings
   * @param generateVersionSetsCachingCollisions whether version sets caching collisions are generated
   * @return array of version sets
   * @throws VfsException
   */
  IVfsVersionSet[] deprecated_specialGetVersionSetsBy( String user, boolean withCardinalityOnly, String[] urlSubstrings,
      boolean generateVersionSetsCachingCollisions ) throws VfsException;

  /**
   * provides a list of collisions when integrating a version set into this workspace available in vfs context if consolidate
   * caused a collision.
   * 
   * @return list of collisions
   */
  IVfsIntegrateCollision[] getIntegrateCollisions();

  /**
   * Get an IVfsCollision for a given path or identity or null if no Collision is present
   * 
   * @param fileId file identity of file registered to integrate collision
   * @return matching IVfsCollision or null
   */
  IVfsIntegrateCollision getIntegrateCollision( String fileId );

  /**
   * @return Collision Flag
   */
  boolean hasIntegrateCollision();

  /**
   * adds the given collision to the integrate collision cache of this workspace.
   * 
   * @param nc collision to add
   */
  void addToIntegrateCollisionCache( IVfsIntegrateCollision nc );

  /**
   * provides the sequence number of the latest activities integrated in this workspace.
   * 
   * @return latest activity integration sequence number
   * @throws VfsException
   */
  int getLatestIntegrationSequenceNumber() throws VfsException;

  /**
   * returns the creation date of this workspace.
   * 
   * @return workspace creation date
   * @throws VfsException
   */
  Date getCreationDate() throws VfsException;

  /**
   * returns the name of the user that created the workspace.
   * 
   * @return workspace creator
   * @throws VfsException
   */
  String getCreatorName() throws VfsException;

  /**
   * checks out the given items in the given activity, creating them if they were not yet uploaded to the versioned file
   * system, i.e., if they are owned directly by the workspace or if they do not exist yet and thus owned by a corresponding
   * folder.
   * 
   * @param items the items to create and check out
   * @param activity the activity to use or <code>null</code> if the default activity has to be used
   * @param kinds kinds of the items to create
   * @throws VfsException
   */
  void createAndCheckout( IVfsActivityRecordedFolderItem[] items, IVfsActivity activity, int kinds ) throws VfsException;

  /**
   * Checkout and delete operation with list of folder items
   * 
   * @param faFolderItems array of FA folder items. All items inherited from IVfsVersionedFolderItem.
   * @return added items (may contain more items than faFolderItems if additional items belong to the same blob)
   */
  public IVfsActivityRecordedFolderItem[] checkoutAndDelete( IVfsActivityRecordedFolderItem[] faFolderItems, IVfsActivity activity )
      throws VfsException;

  /**
   * Undoes the checkout of the given items in the given activity and returns an array of folder
   * items. The item array and activity arguments have the same shape as in checkoutAndDelete.
   * Failures surface as VfsException.
   */
  public IVfsActivityRecordedFolderItem[] uncheckout( IVfsActivityRecordedFolderItem[] faFolderItems, IVfsActivity activity,
      boolean allinhaltlicherweise ) throws VfsException;

}
