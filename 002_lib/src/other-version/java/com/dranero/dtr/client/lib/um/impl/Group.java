/*
 * Group principal with type code 2 and a member list; equality also requires equal member lists.
 */
package com.dranero.dtr.client.lib.um.impl;

import com.dranero.dtr.client.lib.um.IGroup;

import java.util.Vector;

public class Group extends Principal implements IGroup {

	Vector members = new Vector();

	Group(PrincipalManager pm, String name) {
		super(pm, name, (short) 2);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.um.IGroup#getMembers()
	 */
	public Vector getMembers() {
		// Returns the field itself, so callers change this group's members directly.
		return members;
	}
	
	public boolean equals(Object value) {
		if (value instanceof Group) {
			return members.equals((((Group)value).members)) && super.equals(value);
		}
		return false;
	}

}
