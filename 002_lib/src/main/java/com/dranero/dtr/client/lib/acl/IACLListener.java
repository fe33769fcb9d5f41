package com.dranero.dtr.client.lib.acl;

/**
 * ACLListeners must implement this interface and are invoked by an ACL when
 * <br>an ACE was added</>
 * <br>an ACE was modified</br>
 * <br> an ACE was removed</>
 * <br> an ACL was saved</br>
 * .
 * Attached listeners on the source ACL of an inherited ACE do not get any events. 
 */
public interface IACLListener {

  /**
   * Informs the listener when an acl was added.
   */
  public void added(IACL acl);

  /**
   * Informs the listener when an acl was changed and successfully saved.
   */
  public void saved(IACL acl);

  /**
   * Informs the listener when an acl was activated.
   */
  public void activated(IACL acl);

  /**
   * Informs the listener when an acl was deleted.
   */
  public void deleted(IACL acl);

  /**
   * Informs the listener when an acl was refreshed.
   */
  public void refreshed(IACL acl);

  /**
   * Informs the listener when an ACE was added to the acl.
   */
  public void aceAdded(IACL acl, IACE ace);

  /**
   * Informs the listener when an ACE was removed from the acl.
   */
  public void aceRemoved(IACL acl, IACE ace);

  /**
   * Informs the listener when an ACE was changed.
   */
  public void aceChanged(IACL acl, IACE ace);
}
