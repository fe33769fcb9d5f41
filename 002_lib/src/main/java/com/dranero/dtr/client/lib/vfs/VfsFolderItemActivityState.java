/*
 * Checkout states of a folder item as shared constants. Each holds a constant-style code returned
 * by toString and a readable phrase returned by getText for display.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsFolderItemActivityState {

	String m_name;
	String m_text;

	/**
	 * Private, so the constants below are the only instances and callers can compare states with
	 * ==.
	 */
	private VfsFolderItemActivityState(String name, String text) {
		m_name = name;
		m_text = text;
	}

	@Override
	public String toString() {
		return m_name;
	}
	
	public String getText()
	{
		return m_text;
	}

	public final static VfsFolderItemActivityState NOT_CHECKED_OUT = new VfsFolderItemActivityState("NOT_CHECKED_OUT","not checked-out");
	public final static VfsFolderItemActivityState CHECKED_OUT_FOR_CREATE = new VfsFolderItemActivityState("CHECKED_OUT_FOR_CREATE","checked-out for create");
	/**
	 * Its code is "CHECKED_OUT_FOR_COPY", which differs from the field name, so code that matches
	 * on toString output must use that string.
	 */
	public final static VfsFolderItemActivityState CHECKED_OUT_FOR_CREATE_COPY = new VfsFolderItemActivityState("CHECKED_OUT_FOR_COPY","checked-out for copy");
	public final static VfsFolderItemActivityState CHECKED_OUT_FOR_EDIT = new VfsFolderItemActivityState("CHECKED_OUT_FOR_EDIT","checked-out for edit");
	public final static VfsFolderItemActivityState CHECKED_OUT_FOR_MOVE = new VfsFolderItemActivityState("CHECKED_OUT_FOR_MOVE","checked-out for move");
	public final static VfsFolderItemActivityState CHECKED_OUT_FOR_DELETE = new VfsFolderItemActivityState("CHECKED_OUT_FOR_DELETE","checked-out for delete");
	public final static VfsFolderItemActivityState CHECKED_OUT_FOR_UNDELETE = new VfsFolderItemActivityState("CHECKED_OUT_FOR_UNDELETE","checked-out for undelete");
}
