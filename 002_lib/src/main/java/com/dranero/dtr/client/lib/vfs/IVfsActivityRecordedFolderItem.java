package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * A source controled folder item is a branch in a version graph of a folder item.
 * The structure of the version graph, when the folder was checked out is recorded,
 * so a merge of a folder structure with any other version tree or named version
 * can be properly performed. When the folder has any preceeding versions which are
 * no longer living on a latest object version in some branch, they are marked as deleted.
 * This simple behavior exists in order to be able to restore the state of a folder,
 * as some branch in a version tree existed in the past.
 */
public interface IVfsActivityRecordedFolderItem extends IVfsFolderItem {


    /**
     * Optionally can be passed this constant as value for the parameter nonExclusiveTransaction.
     * By setting this parameter as <code>EXCLUSIVE_CHECKOUT</code> it is enforced that no other owner
     * can concurrently check out a folder item, if this one is also checked out by the current owner exclusively.
     * <p/>
     * In general this is not desirable, so the user should be notified, if the current
     * owner has already checked this folder item in version already.
     * <p/>
     * This method is <b>not supported</b>, if the used server does not support dirty flag
     * locking, a corresponding exception will be notified in this case. Otherwise it will
     * easily could be cumbersome for users working on the same folder items without any
     * notification.
     */
    final static boolean EXCLUSIVE_CHECKOUT = true;

    /**
     * Optionally can be passed this constant as value for the parameter nonexclusiveTransaction.
     * By setting this parameter as <code>NON_EXCLUSIVE_CHECKOUT</code> it is enforced that no other owner
     * can checks out a folder item, but if one checked it out exclusively, he can check it out himself
     * as long as the lock is not reset explicitly. While current owner checked out this folder item,
     * the exclusiveness is suspended, but not reused to all concurrent owners.
     */
    final static boolean NON_EXCLUSIVE_CHECKOUT = false;


    /**
     * If the folder item has a branching point, if and only if some explicit
     * defined author checked out the branching point, the value of this folder item
     * is not null. Note that not all commit versions of the same branch have the
     * same assigned author. It's semantic is that the other authors are assigned to
     * subbranches regarding the version previous to branching.
     * @return the fully qualified username of author
     */
    String getAuthor() throws VfsException;

    /**
     * returns the date associated with this branch
     * @return the date associated with this branch
     */
    Date getLastModifiedDate() throws VfsException;



    /**
     * @return Fully qualified username of last modifier of affected versions.
     *         null, if none specified.
     */
    String getLastModifier();

    /**
     * merge collision counts as delete here
     * @return true if this folder item is deleted for this client
     */
    boolean isDeleted();

    /**
     * @return the workspace to which this activity recorded folder item belongs.
     */
    IVfsWorkspace getWorkspace();



    /**
     * @return remote path, omitting repo, workspace or context base path.
     * The path separator is '/'. If the remote path is the root, the empty string is returned instead,
     * all other paths will not start or end with '/'.
     */
    String getWorkspaceRelativePath();

    /**
     * This activity state is to be distinguished from checkout state.
     * @return the activity state of this folder item
     */
    VfsFolderItemActivityState getActivityState();


    /**
     * @return open activities of this folder item. Should only be used
     *         to ensure checkout state, as it is no longer synced to server.
     */
    IVfsActivity[] getOpenActivities();



    /**
     * Attach this unassociated folder item {@link com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState#REVERTED reverted} to activity.
     * @param activity Activity to attach to.
     * @throws FolderItemAssociatedWithActivityException If element alerady has an activity.
     */
    void createAndCheckout( IVfsActivity activity ) throws VfsException;



    /**
     * associates the folder item with the given activity
     * runs upload() to ensure that children that were recursively added by a create or move can be seen
     * by the server before recording the checked out state
     * @param activity the activity to associate with this
     * @throws FolderItemAssociatedWithDifferentActivityException In case the folder item is already
     *                                     checked out in another activity
     * @throws FolderItemAssociatedWithActivityException if the folder item already is associated with given activity
     * @throws  UnrefreshedLocalRepositoryItemException if uncommited changes exist
     * @throws  FutureVersionCheckoutException if you tried to checkout a folder version that is newer than the version which root you have
     */
    void checkOutForEdit( IVfsActivity activity ) throws VfsException;

  /**
   * associates the folder item with the given activity
   * runs upload() to ensure that children that were recursively added by a create or move can be seen
   * by the server before recording the checked out state
   * @param activity the activity to associate with this (see <code>nonExclusiveTransaction</code> for more information)
   * @param nonExclusiveTransaction false, if the folder item may already have an authority associated
   *                                                 (otherwise an exception occurs); true, the folder item may associated to the same activity in order to execute non-exclusive
   *                                                 transactions (as long as you doesn't reset the exclusive checkout lock); true means that the folder item is currently associated with given activity
   * @throws FolderItemAssociatedWithDifferentActivityException In case the folder item is already
   *                                     checked out in another activity, or if nonExclusiveTransaction is true and already checked out for this user
   * @throws FolderItemAssociatedWithActivityException if the folder item already is associated with given activity or if nonExclusiveTransaction is true and the activity is already associated in a non-exclusive transaction
   * @throws  UnrefreshedLocalRepositoryItemException if uncommited changes exist
   * @throws  FutureVersionCheckoutException if you tried to checkout a folder version that is newer than the version which root you have
   */
  void checkOutForEdit( IVfsActivity activity, boolean nonExclusiveTransaction ) throws VfsException;

  /**
   * @return <code>true</code> if the folder is already checked out by others and false otherwise
   */
  boolean isCheckedOutByOthers();


  /**
   * @return an array of all users who have checked out this folder item
   */
  String[] getOtherCheckouters();

  /**
   * @return    true, if this folder item is exclusively checked out.
   */
  boolean isExclusiveCheckedOut() throws VfsException;

  /**
   * <b>Call only if {@link #isCheckedOutByOthers()} returns true!</b>
   * @return <code>true</code> if the folder item is exclusively checked out by some user mentioned in {@link #getOtherCheckouters()}
   * @throws VfsException if there is some problem in sending the request for determining whether the folder item is exclusively checked out by others
   */
  boolean isExclusiveCheckedOutByOthers() throws VfsException;

  /**
   * <p>Checks out the folder item exclusively to this user.</p>
   * This does not affect synchronization with contents on server and local filesystem.
   *
   * @throws VfsException if the lock could not be set.
   */
  void setExclusiveCheckoutLock() throws VfsException;

  /**
   * <p>Reset the possibly existing last exclusive lock for this folder item. You could not reset an exclusive lock of another user.</p>
   */
  void resetExclusiveCheckoutLock() throws VfsException;

  /**
   * deletes this folder item in an activity. This item has usually been read from another activity. The deletion is
   * directly propagated to remote, although activity has to be given in order to make the context valid and the call
   * symmetrical to checkout and uncheckout.
   * @param activity activity from which this folder item has to be deleted
   * @throws VfsException if an exception occurs - accessing filesystem, ...
   * @throws  FolderItemAssociatedWithActivityException when item for this activity has already been deleted
   * @throws  UnrefreshedLocalRepositoryItemException if uncommited changes exist
   * @throws  FutureVersionCheckoutException if you tried to checkout a folder version that is newer than the version which root you have
   * @throws  VfsException in case that the {@link #isCheckedOutByOthers()} returns true. Usually this happens only to insufficient guest rights.
   */
  void checkOutAndDelete( IVfsActivity activity ) throws VfsException;

  /**
   * removes the association to an activity (i.e. removing this item from the activity)
   * @throws VfsException if something goes wrong
   */
  void uncheckout() throws VfsException;
  /**
   * removes the association to an activity (i.e. removing this item from the activity)
   * @throws VfsException if something goes wrong
   */
  void uncheckout( IVfsActivity activity ) throws VfsException;

  /**
   * uploads the content of this folder item to source control server
   * throws <code>ConflictingLocksException</code> in case of locked source control resources
   * if a file or folder with the same name exists on the server, the item is committed as being merged,
   * i.e. it will not be accepted if a successor exists.
   * @throws PassiveLocalRepositoryItemException if this local repository item is passive
   * @throws FolderItemNotAssociatedWithActivityException if this folder item is not part of an open activity
   * @throws VfsFileNotFoundException if the repository item to be uploaded cannot be found
   * @throws UnrefreshedLocalRepositoryItemException if the content of this folder item is older than the current version
   */
  void upload() throws VfsException;

  /**
   * Variant of upload with the same VfsException signature.
   */
  void forceUpload() throws VfsException;

  /**
   * downloads the content of this folder item to local filesystem unless the content already was synced
   * (Use  {@link #refreshAndGetVersion()} before.)
   *
   * @throws RemoteOperationException if the content of the old version could not be retrieved from server
   * @throws VfsFileNotFoundException if remote repository item cannot be found on the server
   */
  void download() throws VfsException;

    /**
     * Variant of download with the same VfsException signature.
     */
    void forceDownload() throws VfsException;


    /**
   * <p>Sets the given properties to the given folder item.</p>
   *
   * <p>Checkout is handled by the service, upload is not performed,
   * as properties needn't be directory based. Internally, the activity needs to
   * be attached to this item for conform server interaction.</p>
   *
   * @param key       key to the property to set, must be defined in the project model
   * @param value     value to the property to set, must be of the specified format in the project model
   * @param activity  the activity, to which you have checked out the item.
   * @throws VfsException if something goes wrong
   * @throws FolderItemAssociatedWithActivityException when item for this activity has already been deleted
   * @throws UnrefreshedLocalRepositoryItemException if uncommited changes exist
   * @throws FutureVersionCheckoutException if you tried to checkout a folder version that is newer than the version which root the local repository item was gotten from.
   */
  void setProperty(String key, String value, IVfsActivity activity) throws VfsException;

  /**
   * <p>Unsets or removes the given property from the given folder item.</p>
   * <p/>
   * <p>Checkout is handled by the service, upload is not performed,
   * as properties needn't be directory based. Internally, the activity needs to
   * be attached to this item for conform server interaction.</p>
   *
   * @param key       key to the property to reset, must be defined in the project model
   * @param activity  the activity, to which you have checked out the item.
   * @throws VfsException if something goes wrong
   * @throws FolderItemAssociatedWithActivityException when item for this activity has already been deleted
   * @throws UnrefreshedLocalRepositoryItemException if uncommited changes exist
   * @throws FutureVersionCheckoutException if you tried to checkout a folder version that is newer than the version which root the local repository item was gotten from.
   */
  void removeProperty(String key, IVfsActivity activity) throws VfsException;

  /**
   * Refreshes this folder item and returns its version history.
   */
  IVfsVersionHistory refreshAndGetVersionHistory();



    /**
     * receives the latest info about the folder item only (no recursion on children etc.) and returns the version
     * with the given label.
     */
    IVfsVersion refreshAndGetVersion( String versionLabel );


  /**
   * Only refreshes the newest version information of this item.
   */
    public IVfsVersion refreshAndGetVersion() throws VfsException;


    /**
   * @return the active version of this folder item
   */
  public IVfsVersion getActiveVersion() throws VfsException;


  /**
   * @return version representing last successful upload.
   */
    public IVfsVersion getSyncedVersion();



  /**
   * @throws VfsException
   * @return versioncollision on folder item for upload
   */
  public IVfsCheckinCollision getCheckinCollision() throws VfsException ;

  /**
   * Moves folder item from oldActivity to newActivity.
   *
   * @throws VfsException              When something went wrong
   */
  void move(IVfsActivity oldActivity, IVfsActivity newActivity) throws VfsException;

  boolean hasLocalRemoteNameClash();

  /**
   * Boolean counterpart of getCheckinCollision, which declares VfsException while this does not.
   */
  boolean hasCheckinCollision();

  boolean isInconsistent();

  /**
   * Pairs with isInconsistent and returns the exception describing the inconsistency.
   */
  VfsException getCauseOfInconsistency();
}
