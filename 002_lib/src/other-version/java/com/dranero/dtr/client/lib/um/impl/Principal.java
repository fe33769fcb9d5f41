/*
 * Holds a principal's name, type and status, together with the manager that created it; that
 * manager computes the URL on request. asUser and asGroup return this object only for the matching
 * subclass, and null otherwise.
 */
package com.dranero.dtr.client.lib.um.impl;

import com.dranero.dtr.client.lib.um.IGroup;
import com.dranero.dtr.client.lib.um.IPrincipal;
import com.dranero.dtr.client.lib.um.IPrincipalManager;
import com.dranero.dtr.client.lib.um.IUser;
import com.dranero.dtr.client.lib.um.PrincipalException;
import com.dranero.dtr.client.lib.um.PrincipalTypes;

public class Principal implements IPrincipal {
	
	private PrincipalManager principalManager;
	private String name = "";
	/**
	 * Stays 0 in this class, but it still takes part in equals.
	 */
	private short status = 0;
	private short type;
	
	Principal(PrincipalManager pm, String name, short type) {
		principalManager = pm;
		// A null name is stored as an empty string, so getName and equals never see null.
		if (name == null) {
			this.name = "";
		} else {
			this.name = name;
		}  
		// Types rejected by PrincipalTypes.isAllowedType throw IllegalArgumentException, so each
		// constructed principal has an allowed type.
		if (PrincipalTypes.isAllowedType(type)) {
			this.type = type;
		} else { 
			throw new IllegalArgumentException("PrincipalType is not valid");
		}
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipal#getName()
	 */
	public java.lang.String getName() {
		return name;
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipal#getPrincipalManager()
	 */
	public IPrincipalManager getPrincipalManager() {
		return principalManager;
	}

	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipal#getStatus()
	 */
	public short getStatus() {
		return status;
	}

	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipal#getType()
	 */
	public short getType() {
		return type;
	}

	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipal#getURL()
	 */
	public java.lang.String getURL() throws PrincipalException {
		return principalManager.getURLForPrincipal(name, type);
	}

	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipal#asGroup()
	 */
	public IGroup asGroup() {
		if (this instanceof Group) {
			return (IGroup)this;
		} else {
			return null;
		}
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IPrincipal#asUser()
	 */
	public IUser asUser() {
		if (this instanceof User) {
			return (IUser)this;
		} else {
			return null;
		}
	}
	
	public boolean equals(Object value) {
		if (value instanceof Principal) {
			boolean result = true;
			result &= name.equals(((Principal)value).name);
			// Managers are compared by identity, so principals from different manager instances
			// are never equal, even with the same name and type.
			result &= principalManager == ((Principal)value).principalManager;
			result &= status == ((Principal)value).status;
			result &= type == ((Principal)value).type;
			return result;
		}
		return false;
	}

}
