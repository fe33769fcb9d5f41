package com.dranero.dtr.client.lib.acl;

/**
 * Modifiable is the interface that describes the methods for setting
 * changes to ACL objects in the local environment.
 * Using the
 * <code>save()</code> method, the changes can be applied to
 * the remote object. <br>
 * The processed ACL object must be changeable to
 * set new properties e.g with <code>IACL.save()</code> or
 * <code>IACL.delete()</code>
 * <p>
 * The following properties are accessible through this interface:
 * <ul>
 * <li> new,
 * <li> changed
 * <li> active
 * <li> delete
 * <li> changeable.
 * </ul>
 * <br>This properties are available in all states.
 * An ACL is not modifiable, if not changeable(see above) or released.
 * <br>All state change methods have no effect, if the ACL is not modifiable.
 */

public interface IModifiable {

  /**
   * Sets the ResourceState to MODIFY, if an operation is allowed.
   *
   * <br>Operation not allowed if: </br>
   * <br> the ACL is new </br>
   * <br> the ACL is modified or deleted</br>
   * 
   * or the ACL is not changeable and active.
   */
  public void modify() throws ACLException;

  /**
   * Save method for IACL and IACE in local environment.
   */
  public void save() throws ACLException;

  /**
   * Deletes the ACL object.
   */
  public void delete() throws ACLException;


}
