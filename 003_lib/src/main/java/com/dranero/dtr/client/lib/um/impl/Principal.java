/*
 * Holds the identity shared by users and groups: name, owning manager, status and type, with the
 * type checked when the object is built. URL lookup is delegated to the manager, and
 * asGroup/asUser give typed views based on the runtime class.
 */
package com.dranero.dtr.client.lib.um.impl;

import com.dranero.dtr.client.lib.um.IGroup;
import com.dranero.dtr.client.lib.um.IPrincipal;
import com.dranero.dtr.client.lib.um.IPrincipalManager;
import com.dranero.dtr.client.lib.um.IUser;
import com.dranero.dtr.client.lib.um.PrincipalException;
import com.dranero.dtr.client.lib.um.PrincipalStatus;
import com.dranero.dtr.client.lib.um.PrincipalTypes;

public class Principal implements IPrincipal{
	private String name = "";
	private PrincipalManager principalManager;
	/**
	 * This field is private and is never reassigned here, so every principal keeps UNKNOWN.
	 */
	private short	status = PrincipalStatus.UNKNOWN;
	private short type;

	/**
	 * A null name is stored as the empty string. A type that PrincipalTypes rejects throws
	 * IllegalArgumentException.
	 */
	Principal(PrincipalManager principalManager, String name, short type) {
		this.principalManager = principalManager;
		
		if (name == null){
			this.name = "";
		}
		else {
			this.name = name;
		}

		if (PrincipalTypes.isAllowedType(type)){
			this.type = type;
		}
		else {
			throw new IllegalArgumentException("PrincipalType is not valid");
		}
	}

	public String getName() {
	  return this.name;	
	}

	public IPrincipalManager getPrincipalManager() {
		return this.principalManager;
	}

	public short getStatus(){
		return status;
	}

	public short getType(){
		return type;
	}

	public String getURL() throws PrincipalException {
		return principalManager.getURLForPrincipal(name, type);
	}

	public IGroup asGroup() {
		if (this instanceof Group){
			return (IGroup)this;
		}
		else{
			return null;
		}
	}

	public IUser asUser() {
		if (this instanceof User){
			return (IUser)this;
		}
		else{
			return null;
		}
	}
	
	public boolean equals(Object obj){
		boolean result = true;

		if (obj instanceof Principal){
			// The manager is compared by reference, so two principals with the same name under
			// different manager instances are unequal.
			result = 	result
						& (name.equals(((Principal)obj).name))
						& (principalManager == ((Principal)obj).principalManager)
						& (status == ((Principal)obj).status)
						& (type == ((Principal)obj).type);
		}
		else {
			return false;
		}
		
		return result;
	}
	
	public int hashCode(){
		return (name == null) ? 0 : name.hashCode();
	}	
}
