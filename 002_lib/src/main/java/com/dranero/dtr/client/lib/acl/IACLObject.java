package com.dranero.dtr.client.lib.acl;

/**
 * An ACLObject is an object under ACL{@link IACLManager} maintenance.Each ACLObject may have
 * listeners of type IACLListener.
 */
public interface IACLObject {

	
  /**
   * Methods adds the listener to the listener list of the IACLObject.
   */
  public void addListener(IACLListener aclListener);

  /**
   * @return <code>true</code>, if this IACLObject is
   * not managed any longer, otherwise <code>false</code>. IACLObjects
   * with assigned resources have to be explicitly released
   * (see {@link IACLManager#releaseACL(IACL)} invoked) 
   */
  public boolean isReleased();

}
