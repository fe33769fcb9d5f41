package com.dranero.dtr.client.lib.util;

/**
 * Collects all system setting
 */
public class EnvironmentVariables  {

	/**
	 * <p>Determines whether the DTR client lib uses the namespace prefixes
	 * registered at the DTR server.</p>
	 * <ul>
	 * <li> Default case: [dtr.use_registered_xcm_namespaces] is not set; <code>true</code></li>
	 * <li> <code>true</code> registered namespace prefixes are used</li>
	 * <li> <code>false</code> registered namespace prefixes are not used</li>
	 * </ul>
	 */
	public static final boolean USE_REGISTERED_XCM_NAMESPACES = (System.getProperty("dtr.use_registered_xcm_namespaces") != null) ?
																Boolean.getBoolean("dtr.use_registered_xcm_namespaces") : true;
	
	/**
	 * <p>Determines if local time is used for synchronization.</p>
	 * <ul>
	 * <li> Default case: [vfs.local_sync_timestamps] is not set; <code>false</code></li>
	 * <li> <code>false</code> Server time is used for synchronization.</li>
	 * <li> <code>true</code> Local time is used for synchronization. </li>
	 * </ul>
	 */
	public static final boolean USE_LOCAL_TIMESTAMP_FOR_SYNC = Boolean.getBoolean("vfs.local_sync_timestamps");
	
	/**
	 * <p>set maximum number of open sync databases</p>
	 * <ul>
	 * <li> Default case: [vfs.number_of_open_syncdbs] is not set, set to 20</li>
	 * <li> <code>x</code> [vfs.number_of_open_syncdbs] = x ; maximum x sync databases are open</li>
	 * </ul>
	 */
	public static final int NUMBER_OF_OPEN_SYNCDBS = Integer.getInteger("vfs.number_of_open_syncdbs", 20).intValue();
	
	/**
	 * <p>force classic synchronization</p>
	 * <ul>
	 * <li> Default case: [vfs.force_classic_sync] is not set; <code>false</code></li>
	 * <li> <code>true</code> [vfs.force_classic_sync] = true; classic synchronization is forced</li>
	 * </ul>
	 */
	public static boolean FORCE_CLASSIC_SYNC = Boolean.getBoolean("vfs.force_classic_sync");
	
	/**
	 * <p>Sets the config folder.</p>
	 * <ul>
	 * <li> Default case: [vfs.configfolder] is not set; <code>null</code></li>
	 * </ul>
	 */
	public static final String VFS_CONFIGFOLDER = System.getProperty("vfs.configfolder", null) ;
	
	/**
	 * <p>Sets the configuration file for logging.</p>
	 * <ul>
	 * <li> Default case: [vfs.logging] is not set; <code>null</code></li>
	 * </ul>
	 */
	public static String LOGGING_PROPERTIES_FILE = System.getProperty("vfs.logging", null);
	
	/**
	 * <p>Ignore the read-only status of files.</p> 
	 * <ul>
	 * <li> Default case: [vfs.ignore_readonly_flag] is not set; the default value is false; read-only status honored</li>
	 * <li> <code>true</code> Read-only status is ignored </li>
	 * <li> <code>false</code> Read-only status honored, standard </li>
	 * </ul>
	 */
	public static final boolean IGNORE_READONLY_FLAG = Boolean.getBoolean("vfs.ignore_readonly_flag");
	
	/**
	 * <p>Include workspaces with integrated activities.</p> 
	 * <ul>
	 * <li> Default case: [vfs.include_workspaces_with_integrated_activities] is not set; the default value is false; integrated activities are excluded </li>
	 * <li> <code>true</code> integrated activities included </li>
	 * </ul>
	 */
	public static final boolean INCLUDE_WORKSPACES_WITH_INTEGRATED_ACTIVITIES = Boolean.getBoolean("vfs.include_workspaces_with_integrated_activities");
	
	/**
	 * <p>Limit in milliseconds for a "long ping".</p>
	 * <ul>
	 * <li> Default case: [vfs.long_ping_millis] is not set; the default value is 60'000 millis </li>
	 * <li><code>x</code> Define the long ping limit in milliseconds </li>
	 * </ul>
	 */
	public static final int MILLIS_FOR_LONG_PING = Integer.getInteger("vfs.long_ping_millis", 60000).intValue();
	
	/**
	 * <p>Force a new mount point handling on delete.</p> 
	 * <ul>
	 * <li>Default case: [vfs.force_new_delete_mountpoint] is not set; the default value is false</li>
	 * <li> <code>true</code> Force a new mount point </li>
	 * </ul>
	 */
	public static boolean FORCE_NEW_DELETE_MOUNTPOINT = Boolean.getBoolean("vfs.force_new_delete_mountpoint");
	
	/* inverse of FORCE_NEW_DELETE_MOUNTPOINT */
	public static boolean FORCE_CLASSIC_DELETE_MOUNTPOINT = !FORCE_NEW_DELETE_MOUNTPOINT;
	
	/**
	 * <p>Force the use of the classic open activity query in VFS client lib.</p> 
	 * <ul>
	 * <li>Default case: [vfs.force_classic_open_activity_query] is not set; the default value is false</li>
	 * <li> <code>true</code> Force the use of the classic open activity query </li>
	 * </ul>
	 */
	public static boolean FORCE_CLASSIC_OPEN_ACTIVITY_QUERY = Boolean.getBoolean("vfs.force_classic_open_activity_query");
	
	/**
	 * <p>Use immediate discard.</p> 
	 * <ul>
	 * <li>Default case: [vfs.use_immediate_discard] is not set; the default value is false</li>
	 * <li><code>true</code> Always discard immediately. </li>
	 * </ul>
	 */
	public static boolean USE_IMMEDIATE_DISCARD = Boolean.getBoolean("vfs.use_immediate_discard");

}
