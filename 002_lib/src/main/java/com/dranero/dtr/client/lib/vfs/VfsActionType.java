/*
 * Type-safe set of action kinds for folder items, each constant carrying the text returned by
 * toString; the private constructor allows no other instances, so values are compared with ==, as
 * map does, and map turns a folder item activity state into the matching action kind.
 */
package com.dranero.dtr.client.lib.vfs;

/**
 * provides the types of actions performed on folder items.
 * 
 * 
 * 
 * 
 */
public class VfsActionType
{
  public static final VfsActionType UNSPECIFIED = new VfsActionType( "" );
  public static final VfsActionType SYNC = new VfsActionType( "SYNC" );
  public static final VfsActionType UPDATE = new VfsActionType( "UPDATE" );
  public static final VfsActionType CREATE = new VfsActionType( "CREATE" );
  public static final VfsActionType REMOVE = new VfsActionType( "REMOVE" );
  public static final VfsActionType ADD = new VfsActionType( "ADD" );
  public static final VfsActionType EDIT = new VfsActionType( "EDIT" );
  public static final VfsActionType DELETE = new VfsActionType( "DELETE" );
  public static final VfsActionType UNDELETE = new VfsActionType( "UNDELETE" );
  public static final VfsActionType UPLOAD = new VfsActionType( "UPLOAD" );
  public static final VfsActionType DOWNLOAD = new VfsActionType( "DOWNLOAD" );
  public static final VfsActionType MOVE = new VfsActionType( "CHANGE ACTIVTY" );
  public static final VfsActionType CHECKIN = new VfsActionType( "CHECKIN" );
  /**
   * UNCHECKOUT prints REVERT rather than its field name, so log text and field names can differ.
   */
  public static final VfsActionType UNCHECKOUT = new VfsActionType( "REVERT" );

  private final String m_name;

  private VfsActionType( String name )
  {
    m_name = name;
  }

  public String toString()
  {
    return m_name;
  }

  /**
   * Maps folder item activity states to action types.
   * 
   * @param activityState
   * @return mapped action type or <code>null</code> for any other state
   */
  public static VfsActionType map( VfsFolderItemActivityState activityState )
  {
    // Checks by reference against three states; for example CHECKED_OUT_FOR_EDIT yields EDIT. Any
    // other state, including null, falls through to null, so callers must handle a null result.
    if ( activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE )
      return ADD;
    else if ( activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT )
      return EDIT;
    else if ( activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE )
      return DELETE;
    else
      return null;
  }

}
