/*
 * User principal with type code 1 plus an e-mail address and a full name. Both setters turn null
 * into an empty string, so the getters never return null and equals can compare the fields
 * directly.
 */
package com.dranero.dtr.client.lib.um.impl;

import com.dranero.dtr.client.lib.um.IUser;

public class User extends Principal implements IUser {

	private String eMail = "";
	private String fullName = "";
	
	User(PrincipalManager pm, String name) {
		super(pm, name, (short) 1);
	} 
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IUser#getEMail()
	 */
	public java.lang.String getEMail() {
		return eMail;
	}	
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IUser#setEMail(String)
	 */
	public void setEMail(java.lang.String value) {
		if (value == null) {
			eMail = "";
		} else {
			eMail = value;
		}
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IUser#getFullName()
	 */
	public java.lang.String getFullName() {
		return fullName;
	}
	

	/**
	 * @see com.dranero.dtr.client.lib.um.IUser#setFullName(String)
	 */
	public void setFullName(java.lang.String value) {
		if (value == null) {
			fullName = "";
		} else {
			fullName = value;
		}
	}
	
	/**
	 * Two users are equal only when e-mail, full name and all principal fields match.
	 */
	public boolean equals(Object value) {
		if (value instanceof User) {
			return eMail.equals((((User)value).eMail)) &&
				fullName.equals(((User)value).fullName) && super.equals(value);
		}
		return false;
	}	

}
