package com.dranero.dtr.client.lib.acl;

import com.dranero.dtr.client.lib.um.IPrincipal;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;

import java.util.List;

/**
 * Represents an ACL. All setters of this class or it's super interface
 * IModifiable do not have any effect, if the acl is either unmodifiable, not changeable or the acl is
 * deleted.
 */
public interface IACL extends IACLObject, IModifiable {

  /**
   * @return The ACLManager this ACL is assigned too.
   */
  public IACLManager getACLManager();

  /**
   * Returns an array of all ACEs of this ACL including inherited ACEs. Returned values are valid
   * remotely and accessible locally.
   * 
   * @throws ACLException
   */
  public IACE[] getACEs() throws ACLException;

  /**
   * getting parent ACLs of this ACL.
   * 
   * @return Array of the parent ACLs or <code>null</code>, if no file item is assigned to this ACL. 
   * @throws ACLException
   * @see IACL#getInheritedAces()
   */
  public IACL[] getParentACLs() throws ACLException;

  /**
   * This method returns the locally defined ACL.
   * 
   * @return A List containing the locally defined ACEs. This method is available even in the
   *         disconnected state.
   */
  public List getLocalAces();

  /**
   * This method returns the inherited ACEs.
   * 
   * @return The inherited ACEs from the parent ACLs..
   * @throws ACLException
   */
  public IACE[] getInheritedAces() throws ACLException;

  /**
   * This method gets the resource URL. The resource URL of an ACL is not accessible in the
   * disconnected state.
   * 
   * @return The ACL's resource URL.
   */
  public String getResourceURL();

  /**
   * This method returns the path of the resource the ACL is currently bound to. This method is
   * available even in disconnected state.
   */
  public String getResourcePath();

  /**
   * This method creates a new ACE with the stated values remotely and gets this locally.
   * 
   * @param principal
   *          is a principal associated with an ACE.
   * @param description
   *          is a string used as description to an ACL.
   * @param grantType
   *          is the type of grant associated with an privilege.
   * @param privilege
   *          is the type privilege associated with an principal.
   * @return the new ACE.
   * @throws ACLException
   */
  public IACE createACE(IPrincipal principal, String description, int grantType, int privilege)
      throws ACLException;

  /**
   * This method removes an ACE remotely.
   * 
   * @param ace
   *          is the ACE object that shall be removed.
   * @throws ACLException
   */
  public void removeACE(IACE ace) throws ACLException;

  /**
   * This method figures out the ACE with the principal and returns that ACE.
   * 
   * @param principal
   *          is a principal associated with an ace in a Vector.
   * @return The ACE associated with the principal as an array.
   */
  public IACE[] getACEs(IPrincipal principal);

  /**
   * For an assigned ACL this method invokes the remote isAllowed() call and gets assigned to the
   * boolean variable.
   * 
   * @param principal
   *          is a principal associated with an ACE.
   * @param privilege
   *          of this ACL.
   * @return The boolean variable with the privilege assigned to this ACL.
   */
  public boolean isAllowed(IPrincipal principal, int privilege);

  /**
   * This method checks if this ACL locally available has been released already.
   * 
   * @return <code>true</code>, if the ACL is not available locally, <code>false</code> otherwise.
   */
  public boolean isReleased();

  /**
   * This method gets the number of ACEs locally available.
   * 
   * @return The number of ACEs.
   */
  public int size();

  /**
   * This method checks the remote ACL consistency.
   * 
   * @throws ACLException
   */
  public void check() throws ACLException;

  /**
   * @return <code>true</code> if the ACL has been ACL has been modified or is new. Returns
   *         <code>false</code> even if the ACL is not connected (including released).
   */
  public boolean isChanged();

  /**
   * @return <code>true</code> if the ACL is already connected with a folderItem, unless
   *         <code>false</code>.
   */
  public boolean isActive();

  /**
   * @return <code>true</code> if the connected folderItem has been deleted (after being checked
   *         out, unless <code>false</code>.
   */
  public boolean isDeleted();

  /**
   * This method checks if the ACL resources is changeable, since the inherits methods do not have
   * meaning in case of immutable resources.
   * 
   * @return <code>true</code>, if the ACL is changeable,<code>false</code> otherwise.
   */
  public boolean isChangeable();

  /**
   * Since only relevant for activated and connected, not released and not deleted the method
   * returns this. Does not look for possible state changes (i.e. deletion) on the remote side.
   * 
   * @return <code>true</code> if this ACL can be refreshed, unless <code>false</code>.
   */
  public boolean isRefreshable();

  /**
   * @return <code>true</code> if the ACL has been modified or is new or deleted. Returns
   *         <code>false</code> even if the ACL is not connected.
   */
  public boolean isRevertable();

  /**
   * @return The activity object of the ACL resources or <code>null</code> in the disconnected
   *         mode.
   */
  public IVfsActivity getActivity() throws ACLException;

  /**
   * This method refreshes the remote ACL and gets it assigned locally.
   * 
   * @throws ACLException
   */
  public void refresh() throws ACLException;

  /**
   * This method reverts the remote ACL and gets it assigned locally.
   * 
   * @throws ACLException
   */
  public void revert() throws ACLException;

  /**
   * @return The inheritance type of this ACL.
   * @see ACLInheritanceTypes
   */
  public int getInheritanceType();

  /**
   * @see ACLInheritanceTypes
   */
  public void setInheritanceType(int inheritanceType) throws ACLException;
}
