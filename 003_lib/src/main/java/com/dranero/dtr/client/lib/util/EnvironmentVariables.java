package com.dranero.dtr.client.lib.util;

/*
 * Virtual File System settings read from system properties.
 */
public class EnvironmentVariables {
  
  /* If set to true the access to lists of items (workspaces, activities, ...) from the repository
   * will be limited to items registered in namespaces.
   * Defaults to true if the property is not set.
   */
  public static final boolean USE_REGISTERED_XCM_NAMESPACES = (System.getProperty("dtr.use_registered_xcm_namespaces") != null ? Boolean.getBoolean("dtr.use_registered_xcm_namespaces") : true);
  
  /*
   * If set to true the sync timestamps for synchronization with the repository will be based on the
   * time of the local machine instead of the server.
   * If not set (default) the server time will be used.
   */
  public final static boolean USE_LOCAL_TIMESTAMP_FOR_SYNC = Boolean.getBoolean("vfs.local_sync_timestamps");
  
  /*
   * Number of pooled SyncDbs, default = 20.
   */
  public final static int NUMBER_OF_OPEN_SYNCDBS = Integer.getInteger("vfs.number_of_open_syncdbs", 20).intValue();
  
  /*
   * Always do classic synchronization.
   */
  public static boolean FORCE_CLASSIC_SYNC = Boolean.getBoolean("vfs.force_classic_sync");
  
  /*
   * Location of configuration files.
   */
  public final static String VFS_CONFIGFOLDER = System.getProperty("vfs.configfolder", null);
  
  /*
   * Logging properties file to use
   */
  public static String LOGGING_PROPERTIES_FILE = System.getProperty("vfs.logging", null);
  
  /**
   * If true the ReadOnly flag of files is ignored.
   */
  public final static boolean IGNORE_READONLY_FLAG = Boolean.getBoolean("vfs.ignore_readonly_flag");
  
  /*
   * If true workspaces with integrated activities are included.
   */
  public final static boolean INCLUDE_WORKSPACES_WITH_INTEGRATED_ACTIVITIES = Boolean.getBoolean("vfs.include_workspaces_with_integrated_activities");
  
  /*
   * Long ping time in milliseconds, default = 60000.
   */
  public final static int MILLIS_FOR_LONG_PING = Integer.getInteger("vfs.long_ping_millis", 60000).intValue();
  
  
  /*
   * Shall the new algorithm (mount point) to decide whether an item is deleted from the repository be used?
   * False by default.
   */
  public static boolean FORCE_NEW_DELETE_MOUNTPOINT = Boolean.getBoolean("vfs.force_new_delete_mountpoint");
  
  /*
   * Use the classic algorithm to decide whether an item is deleted from the repository;
   * always the opposite of FORCE_NEW_DELETE_MOUNTPOINT.
   */  
  public static boolean FORCE_CLASSIC_DELETE_MOUNTPOINT = !FORCE_NEW_DELETE_MOUNTPOINT;
  
  /*
   * Use classic algorithm to get items for local repository of an open activity.
   */
  public static boolean FORCE_CLASSIC_OPEN_ACTIVITY_QUERY = Boolean.getBoolean("vfs.force_classic_open_activity_query");
  
  /*
   * If an activity shall be discarded it is tried to discard the activity immediately.
   */
  public static boolean USE_IMMEDIATE_DISCARD = Boolean.getBoolean("vfs.use_immediate_discard");
  
  /*
   * Switches for the use of macros.
   */
  public final static boolean DO_NOT_USE_MACRO = Boolean.getBoolean("vfs.donotusemacro");
  /**
   * The two macro switches come from separate properties and are read independently. Each is true
   * only when its property equals "true", ignoring case. Nothing in this class stops both from
   * being true or decides which wins. Like the other static finals here, they are read once at
   * class initialization, so later changes to the system properties have no effect.
   */
  public final static boolean FORCE_USE_MACRO = Boolean.getBoolean("vfs.forceusemacro");
}
