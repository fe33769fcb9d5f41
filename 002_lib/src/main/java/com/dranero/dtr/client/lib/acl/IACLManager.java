package com.dranero.dtr.client.lib.acl;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import java.util.Set;

/**
 * ACLManages manages the ACLs of all IVersionedFileItems of the remote repository.
 * ACLManager itself is not cached.
 * The API based on local ACLs makes only available ACLs that are locally loaded -
 * currently the ACL acts as an cache too. An ACL can be released which means that 
 * the ACL is destroyed locally. Remote Events informing about changes on some ACL must
 * be observed and requites appropriting actions (see ACL class).
 * This flavour of the ACLs API allows a lazy evaluation for ACLs. Instead, ACLClient requires
 * a cache state handling to explicitly load ACLs when required and release ACLs when then are 
 * no more required.
 */
public interface IACLManager {

  /** Client name prefix used when locking ACLs */
  public static final String ACL_CLIENT_NAME_PREFIX = "acl_maintenance";




  /**
   * This method gets the ACL for the given IVfsFolderItem.
   * This is freighted with a remote method call.
   * @param vfsItem the IVfsFolderItem.
   * @return the ACL if existing, <code>null</code> otherwise.
   * @throws ACLException
   */
  public IACL getACL(IVfsFolderItem vfsItem) throws ACLException;

  /**
   * This method gets the ACL for the given resource path.<br>
   * <br>This is freighted with a remote method call.
   * @param path the resource path.
   * @return the ACL object on the resource in the resource path.
   * @throws ACLException if the resource is not available for the given path.
   * @see #getACL(IVfsFolderItem)
   */
  public IACL getACL(String path) throws ACLException;

  /**
   * @return the VersionedFileSystemManager that corresponds to this ACLManager.
   */
  public IVersionedFileSystemManager getVfsManager();


  /**
   * Removes a (cached) ACL handle from ACLManager remotely and locally.
   */
  public void releaseACL(IACL acl) throws ACLException;

  /**
   * This method adds a listener to listener list of the ACLManager.
   * @param aclListener the IACLListener to be added to listener list of class ACLManager.
   */
  public void addACLListener(IACLListener aclListener);

  /**
   * This method removes a specified listener from the registered listeners of the ACLManager.
   * @param aclListener the listener to be removed from the registered listeners.
   */
  public void removeACLListener(IACLListener aclListener);


  /**
   * @param aces is a list of activated ACLs that will be insert into the activity of this ACLs
   *        IVfsItem.
   */
  public void activate(Set aces) throws ACLException;
}
