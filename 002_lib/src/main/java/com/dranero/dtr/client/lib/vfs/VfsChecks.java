package com.dranero.dtr.client.lib.vfs;

public class VfsChecks {
	public final static boolean LOGGING_ON = true;
	public final static boolean LOGGING_OFF = false;
	
	/**
	 * Checks the given activity name.
	 * 
	 * @param name
	 *            the name of the activity
	 * @param withTrace
	 *            the trace on/off - flag
	 * 
	 * @throws VfsException 
	 * 
	 */
	static public void checkActivityName(String name, boolean withTrace) throws VfsException {
		// Delegates to the implementation class with the same simple name, which raises any
		// VfsException.
		com.dranero.dtr.client.lib.vfs.impl.VfsChecks.checkActivityName(name, withTrace);
	}

}
