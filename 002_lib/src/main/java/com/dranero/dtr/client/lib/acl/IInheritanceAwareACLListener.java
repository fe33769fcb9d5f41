package com.dranero.dtr.client.lib.acl;

/**
 * ACLListeners must implement this interface and are invoked by an ACL when its <code>inheritance</code> was changed.
 */
public interface IInheritanceAwareACLListener extends IACLListener {

	/**
	 * Informs the listener when the inheritance type of the acl was changed.
	 * 
	 * @see ACLInheritanceTypes
	 */
	public void inheritanceChanged(IACL acl, int inheritanceType);

}
