package com.dranero.dtr.client.lib.acl;

import com.dranero.dtr.client.lib.um.IPrincipal;

/**
 * Represents an Access Control Entry. All setters of this class do not have any effect,
 * if the acl is either unmodifiable or the acl is deleted.
 */
public interface IACE extends IACLObject {

	/**
	 * @return The ACL of this ACE.
	 */
	public IACL getACL();

	/**
	 * Sets a new Principal
	 */
	public void setPrincipal(IPrincipal principal) throws ACLException;

	/**
	 * @return The Principal of this ACE
	 */
	public IPrincipal getPrincipal();

	/**
	 * Sets a new grant type
	 */
	public void setGrantType(int grantType) throws ACLException;

	/**
	 * @return The grant type of this ACE
	 */
	public int getGrantType();

	/**
	 * Sets a new privilege
	 */
	public void setPrivilege(int privilege) throws ACLException;

	/**
	 * @return The privilege of this ACE
	 */
	public int getPrivilege();
  
	/**
	 * @return <code>true</code> when this <code>IACE</code> is inherited only,
	 *         <code>false</code> otherwise.
	 */
	public boolean isInherited();

	/**
	 * Returns the resource path of the resource belonging to this ACE's ACL.
	 */
	public String getResourcePath();
    
	/**
	 * Returns this resource URL of the resource belonging to this ACE's ACL.
	 */
	public String getResourceURL();
    
	/**
	 * @return The description of this ACE
	 */
	public String getDescription();

	/**
	 * Change description of this ACE
	 */
	public void setDescription(String description) throws ACLException;

	/**
	 * Checks whether the set properties of this ACE are consistent.
	 * @return String of possible errors appearing
	 */
	public String check();

	/**
	 * Attention if multiple privileges for one principal will be set, the intermediate states are
	 * not checked otherwise can cause ACLExceptions.
	 * 
	 * @param principal
	 * @param description
	 * @param grantType
	 * @param privilege
	 */
	public void setProperties(IPrincipal principal, String description, int grantType, int privilege)
			throws ACLException;

	/**
	 * Intended for GUI support for finding the source ACE of an inherited ACE.
	 */
	public IACE getSourceAce();
  
}
