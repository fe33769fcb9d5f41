/*
 * Groups are principals that also carry a member list, and group equality requires equal member
 * lists in the same order as well as the principal fields.
 */
package com.dranero.dtr.client.lib.um.impl;

import com.dranero.dtr.client.lib.um.IGroup;
import com.dranero.dtr.client.lib.um.PrincipalTypes;

import java.util.Vector;

public class Group
	extends Principal
	implements IGroup {
		
	Vector members = new Vector();
 
	Group(PrincipalManager principalManager, String group) {
		super(principalManager, group, PrincipalTypes.GROUP);
	}
		
	/**
	 * Returns the stored Vector itself, so any change a caller makes alters this group.
	 */
	public Vector getMembers() {
		return this.members;
	}  
	
	public boolean equals(Object obj){
		if (obj instanceof Group){
			return (members.equals(((Group)obj).members)      	 	
				 && super.equals(obj));						
	  	}
		else 
			return false;
	}
	
	public int hashCode(){
		return super.hashCode();
	}  
}
