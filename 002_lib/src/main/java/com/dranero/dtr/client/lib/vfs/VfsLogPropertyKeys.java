package com.dranero.dtr.client.lib.vfs;

/**
 * Provides the keywords used to provide information in the properties parameter of the <code>log()</code> method
 * of the <code>IVfsLogService</code>.
 */
public class VfsLogPropertyKeys
{
	/**
	 * Holds only key constants. The REMOTE_URL value is also written into every log URL built by
	 * VfsLogEntryFactory, so changing it changes those URLs.
	 */
	private VfsLogPropertyKeys()
	{

	}

	/**
	 * Property key to hand in the remote url
	 */
	public static final String REMOTE_URL = "Remote-URL";

	/**
	 * Property key to hand in the local path
	 */
	public static final String LOCAL_PATH = "Local-Path";

	/**
	 * Property key to hand in the object type
	 */
	public static final String OBJECT_TYPE = "Object-Type";

	/**
	 * Property key to hand in the vfs action
	 */
	public static final String VFS_ACTION = "Vfs-Action";

}
