/*
 * Type-safe set of actions that can be offered for an activity or version set, such as the actions
 * a version set reports for its current state; the private constructor restricts values to the
 * constants here, and toString returns the name given to each.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsActionOnActivity
{
  String m_name;

  private VfsActionOnActivity( String name )
  {
    this.m_name = name;
  }

  public String toString()
  {
    return this.m_name;
  }

  /**
   * Every constant's text equals its field name, so toString output can be matched back to the
   * field by name.
   */
  public static final VfsActionOnActivity REFRESH = new VfsActionOnActivity( "REFRESH" );
  public static final VfsActionOnActivity CHECKIN = new VfsActionOnActivity( "CHECKIN" );
  public static final VfsActionOnActivity INTEGRATE = new VfsActionOnActivity( "INTEGRATE" );
  public static final VfsActionOnActivity ACTIVATE = new VfsActionOnActivity( "ACTIVATE" );
  public static final VfsActionOnActivity CONSOLIDATE = new VfsActionOnActivity( "CONSOLIDATE" );
  public static final VfsActionOnActivity UPLOAD = new VfsActionOnActivity( "UPLOAD" );
  public static final VfsActionOnActivity UNCHECKOUT = new VfsActionOnActivity( "UNCHECKOUT" );
  public static final VfsActionOnActivity UNCHECKOUT_UNCHANGED_ITEMS = new VfsActionOnActivity( "UNCHECKOUT_UNCHANGED_ITEMS" );
  public static final VfsActionOnActivity FORCE_UPLOAD = new VfsActionOnActivity( "FORCE_UPLOAD" );
  public static final VfsActionOnActivity DELETE = new VfsActionOnActivity( "DELETE" );

  // INFO valid for activities only
  public static final VfsActionOnActivity DOWNLOAD = new VfsActionOnActivity( "DOWNLOAD" );
  // INFO valid for activities only
  public static final VfsActionOnActivity FORCE_DOWNLOAD = new VfsActionOnActivity( "FORCE_DOWNLOAD" );
  // INFO valid for activities only
  public static final VfsActionOnActivity HANDLE_PROPERTIES = new VfsActionOnActivity( "HANDLE_PROPERTIES" );

}
