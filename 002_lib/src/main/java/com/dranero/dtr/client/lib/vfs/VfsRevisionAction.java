/*
 * Actions a revision can record (create, edit, delete, integrate, force integrate, discard and
 * unknown) as shared constants. Each is registered by name in a static table when the class loads.
 */
package com.dranero.dtr.client.lib.vfs;

import java.util.Hashtable;

public final class VfsRevisionAction {
	private String m_actionName;

	/**
	 * Must stay above the constants, since static fields initialize in text order and the
	 * constructor writes each new action into this table.
	 */
	private static final Hashtable NAME_TO_TYPE = new Hashtable();

	/**
	 * Creates a VfsRevisionAction.
	 * 
	 * @param actionName the name of the action.
	 */
	private VfsRevisionAction(String actionName) {
		m_actionName = actionName;
		NAME_TO_TYPE.put(m_actionName, this);
	}

	/**
	 * returns the name of the action.
	 * 
	 * @return the name
	 */
	public String toString() {
		return m_actionName;
	}

	public static final VfsRevisionAction CREATE = new VfsRevisionAction("Create");
	public static final VfsRevisionAction EDIT = new VfsRevisionAction("Edit");
	public static final VfsRevisionAction DELETE = new VfsRevisionAction("Delete");
	public static final VfsRevisionAction INTEGRATE = new VfsRevisionAction("Integrate");
	public static final VfsRevisionAction FORCE_INTEGRATE = new VfsRevisionAction("Force Integrate");
	public static final VfsRevisionAction DISCARD = new VfsRevisionAction("Discard");
	public static final VfsRevisionAction UNKNOWN = new VfsRevisionAction("Unknown");
}
