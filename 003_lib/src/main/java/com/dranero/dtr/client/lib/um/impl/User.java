package com.dranero.dtr.client.lib.um.impl;

import com.dranero.dtr.client.lib.um.IUser;
import com.dranero.dtr.client.lib.um.PrincipalTypes;

/**
 * A user wraps information about a user within a Workspace.
 */
public class User extends Principal implements IUser {
	private String eMail="";
	private String fullName="";
	
	User(PrincipalManager principalManager, String name) {
		super(principalManager, name, PrincipalTypes.USER);
	}

	public String getFullName() {
		return this.fullName;
	}
	
	public String getEMail() {
		return this.eMail; 
	}
		
	/**
	 * Sets the e-mail address; null is stored as the empty string.
	 */
	public void setEMail(String eMail) {
		if(eMail == null){
			this.eMail = "";
		}else{
			this.eMail = eMail;
		}
	}
		
	/**
	 * Sets the full name; null is stored as the empty string.
	 */
	public void setFullName(String fullName) {
		if(fullName == null){
			this.fullName = "";
		}else{
			this.fullName = fullName;
		}
	}
	
	/**
	 * Both fields start as "" and the setters map null to "", so they can be compared without null
	 * checks. Equality is stricter than hashCode, which uses the name only.
	 */
	public boolean equals(Object obj){
		if (obj instanceof User){
			return ((eMail.equals(((User)obj).eMail))
				  	 && (fullName.equals(((User)obj).fullName))
				  	 && super.equals(obj));			
	  	}
		else 
			return false;
	}
	
	public int hashCode(){
		return super.hashCode();
	}

}
