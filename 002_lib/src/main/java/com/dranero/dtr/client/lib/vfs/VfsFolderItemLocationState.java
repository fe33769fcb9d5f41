/*
 * Where a folder item stands relative to the server: local only, remote only, current or outdated
 * copy, deleted, fully, partly or not mounted, or invalid. These are shared constants printed by
 * toString.
 */
package com.dranero.dtr.client.lib.vfs;

/**
 * State of an IVfsFolderItem.
 */
public class VfsFolderItemLocationState {

	private String m_name;

	private VfsFolderItemLocationState(String name) {
		m_name = name;
	}

	@Override
	public String toString() {
		return m_name;
	}

	/**
	 * Four codes differ from their field names: LOCAL_ONLY prints "LOCAL", SERVER_ONLY "REMOTE",
	 * SYNCED_TO_LATEST "UP_TO_DATE" and SYNCED_TO_FORMER "OUTDATED". Comparisons on toString
	 * output must use these codes.
	 */
	public final static VfsFolderItemLocationState LOCAL_ONLY = new VfsFolderItemLocationState("LOCAL");
	public final static VfsFolderItemLocationState SERVER_ONLY = new VfsFolderItemLocationState("REMOTE");
	public final static VfsFolderItemLocationState SYNCED_TO_LATEST = new VfsFolderItemLocationState("UP_TO_DATE");
	public final static VfsFolderItemLocationState SYNCED_TO_FORMER = new VfsFolderItemLocationState("OUTDATED");
	public final static VfsFolderItemLocationState DELETED = new VfsFolderItemLocationState("DELETED");
	public final static VfsFolderItemLocationState MOUNTED = new VfsFolderItemLocationState("MOUNTED");
	public final static VfsFolderItemLocationState NOT_MOUNTED = new VfsFolderItemLocationState("NOT_MOUNTED");
	public final static VfsFolderItemLocationState PARTLY_MOUNTED = new VfsFolderItemLocationState("PARTLY_MOUNTED");
	public final static VfsFolderItemLocationState INVALID = new VfsFolderItemLocationState("INVALID");

}
