/*
 * Fixed set of actions that can be applied to an activity. Each constant is one shared instance
 * built by the private constructor from a name only, with no display text.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsActionOnActivity extends VfsAction
{
  /**
   * Private, so no instances beyond the constants below can be created outside this class.
   */
  private VfsActionOnActivity( String name )
  {
    super( name );
  }

 /** see <code>IVfsActivity.refresh()</code>.*/
  public static final VfsActionOnActivity REFRESH   =
    new VfsActionOnActivity( "REFRESH" );

 /** see <code>IVfsActivity.checkin()</code>.*/
  public static final VfsActionOnActivity CHECKIN = 
    new VfsActionOnActivity( "CHECKIN" );

 /** see <code>IVfsActivity.integrate()</code>.*/
  public static final VfsActionOnActivity INTEGRATE   =
    new VfsActionOnActivity( "INTEGRATE" );

 /** see <code>IVfsActivity.activate()</code>.*/
  public static final VfsActionOnActivity ACTIVATE   =
    new VfsActionOnActivity( "ACTIVATE" );

 /** see <code>IVfsActivity.consolidate()</code>.*/
  public static final VfsActionOnActivity CONSOLIDATE   =
    new VfsActionOnActivity( "CONSOLIDATE" );



 /** see <code>IVfsActivity.upload()</code>.*/
  public static final VfsActionOnActivity UPLOAD = 
    new VfsActionOnActivity( "UPLOAD" );


  /** see <code>IVfsActivity.unCheckout()</code>.*/
  public static final VfsActionOnActivity UNCHECKOUT = 
      new VfsActionOnActivity( "UNCHECKOUT" );

  /** see <code>IVfsActivity.unCheckout( VfsActionOnActivity action ) </code>.*/
  public static final VfsActionOnActivity UNCHECKOUT_UNCHANGED_ITEMS = 
      new VfsActionOnActivity( "UNCHECKOUT_UNCHANGED_ITEMS" );

  /**
   * Forced counterpart of UPLOAD. Each constant is a distinct object, so
   * VfsActionOnActivity.UPLOAD and VfsActionOnFolderItem.UPLOAD are different instances despite
   * sharing a name.
   */
  public static final VfsActionOnActivity FORCE_UPLOAD = 
    new VfsActionOnActivity( "FORCE_UPLOAD" );
  
  /**
   * Belongs to activities only; the folder-item action class has no DELETE of its own, only
   * CHECKOUT_AND_DELETE.
   */
  public static final VfsActionOnActivity DELETE =
    new VfsActionOnActivity( "DELETE" );

 /** see <code>IVfsActivity.refresh()</code>.*/
  public static final VfsActionOnActivity DOWNLOAD   =
    new VfsActionOnActivity( "DOWNLOAD" );
  
    /** see <code>IVfsActivity.refresh()</code>.*/
  public static final VfsActionOnActivity FORCE_DOWNLOAD   =
    new VfsActionOnActivity( "FORCE_DOWNLOAD" );
  
  /**
   * Shares its name with VfsActionOnFolderItem.HANDLE_PROPERTIES, yet the two are instances of
   * different classes.
   */
  public static final VfsActionOnActivity HANDLE_PROPERTIES = 
  		new VfsActionOnActivity( "HANDLE_PROPERTIES" );
} // END of class
