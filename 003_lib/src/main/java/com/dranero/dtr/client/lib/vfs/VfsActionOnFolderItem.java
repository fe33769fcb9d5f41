package com.dranero.dtr.client.lib.vfs;

/**
 * The Vfs actions used in the explorer
 */
public class VfsActionOnFolderItem extends VfsAction
{
  /**
   * Constants built with this constructor carry only a name and no display text.
   */
  private VfsActionOnFolderItem( String name )
  {
    super( name );
  }

  /**
   * The display text is a short label. Only SYNC_TO_LATEST, CREATE_AND_CHECKOUT,
   * CHECKOUT_FOR_EDIT, CHECKOUT_FOR_EDIT_EXCLUSIVE, CHECKOUT_AND_DELETE and UNCHECKOUT use it.
   */
  private VfsActionOnFolderItem( String name, String text )
  {
    super( name, text );
  }

 /** see <code>GenericFolder.synchronize()</code>.*/
  public static final VfsActionOnFolderItem SYNC_TO_LATEST   =
      new VfsActionOnFolderItem( "SYNC_TO_LATEST", "Sync" );


  /** see <code>IVfsActivityRecordedFolderItem.synchronize()</code>.*/
  public static final VfsActionOnFolderItem SYNC_TO_PREVIOUS =
      new VfsActionOnFolderItem( "SYNC_TO_PREVIOUS" );



 /** see <code>IVfsActivityRecordedFolderItem.unmount()</code>.*/
  public static final VfsActionOnFolderItem REMOVE_FROM_CLIENT =
    new VfsActionOnFolderItem( "REMOVE_FROM_CLIENT" );

 /** Creating a folder or resource for the client and checking it out.<p>
  * see <code>IVfsFolderItem.isSyncCheckoutState();getParent().createSubFile()</code>,<br>
  *           <code> getParent().createSubFolder().synchronize();</code>.<br>
  */
  public static final VfsActionOnFolderItem CREATE_AND_CHECKOUT =
    new VfsActionOnFolderItem( "CREATE_AND_CHECKOUT", "Create" );


  /**
   * ADD_0, ADD_1 and ADD_INF differ only in their name suffix. Nothing in this class ties a suffix
   * to a value, so the meaning lies with the code that receives the action.
   */
  public static final VfsActionOnFolderItem ADD_0 =
    new VfsActionOnFolderItem( "ADD_0" );

  /**
   * Same pattern as ADD_0, and it carries no display text.
   */
  public static final VfsActionOnFolderItem ADD_1 =
    new VfsActionOnFolderItem( "ADD_1" );

  /**
   * Same pattern as ADD_0, and it carries no display text.
   */
  public static final VfsActionOnFolderItem ADD_INF =
    new VfsActionOnFolderItem( "ADD_INF" );

  /** Creating a folder or resource for the client and checking it out.<p>
  * see <code>IVfsFolderItem.isSyncCheckoutState();getParent().createSubFile()</code>,<br>
  *           <code> getParent().createSubFolder().synchronize();</code>.<br>
  */
  public static final VfsActionOnFolderItem CREATE_SUB_FOLDER_AND_CHECKOUT =
    new VfsActionOnFolderItem( "CREATE_SUB_FOLDER_AND_CHECKOUT" );

 /** The check out action. <p>
  * see <code>IVfsFolderItem.isAutoCheckedOutOrOrphanItem()</code>.<br>
  */
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT", "Edit");

  /**
   * Unlike CHECKOUT_FOR_EDIT ("Edit"), the _1 and _INF variants have no display text.
   */
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_1 = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT_1");

  /**
   * Same suffix pattern as ADD_INF.
   */
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_INF = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT_INF");

  /** Exlusive locking (only for WebDAV)*/
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_EXCLUSIVE = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT_EXCLUSIVE", "Edit Exclusive");  
  
 /**
  * The _1 and _INF exclusive variants have no display text, unlike CHECKOUT_FOR_EDIT_EXCLUSIVE
  * ("Edit Exclusive").
  */
 public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_EXCLUSIVE_1 = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT_EXCLUSIVE_1");
  
  /**
   * Same suffix pattern as ADD_INF.
   */
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_EXCLUSIVE_INF = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT_EXCLUSIVE_INF");
  
  /**Setting exlusive checkout lock (only for CAS)*/
  public static final VfsActionOnFolderItem SET_EXCLUSIVE_CHECKOUT_LOCK = new VfsActionOnFolderItem(
      "SET_EXCLUSIVE_CHECKOUT_LOCK");

   /**
    * Follows the plain, _1, _INF pattern of the checkout constants, and none of the three lock
    * constants has a display text.
    */
   public static final VfsActionOnFolderItem SET_EXCLUSIVE_CHECKOUT_LOCK_1 = new VfsActionOnFolderItem(
      "SET_EXCLUSIVE_CHECKOUT_LOCK_1");

  /**
   * Same suffix pattern as ADD_INF.
   */
  public static final VfsActionOnFolderItem SET_EXCLUSIVE_CHECKOUT_LOCK_INF = new VfsActionOnFolderItem(
      "SET_EXCLUSIVE_CHECKOUT_LOCK_INF");
  
   /**Reseting exlusive checkout lock (only for CAS)*/
  public static final VfsActionOnFolderItem RESET_EXCLUSIVE_CHECKOUT_LOCK = new VfsActionOnFolderItem(
      "RESET_EXCLUSIVE_CHECKOUT_LOCK");

   /**
    * Pairs with SET_EXCLUSIVE_CHECKOUT_LOCK_1 and uses the same suffix pattern.
    */
   public static final VfsActionOnFolderItem RESET_EXCLUSIVE_CHECKOUT_LOCK_1 = new VfsActionOnFolderItem(
      "RESET_EXCLUSIVE_CHECKOUT_LOCK_1");

  /**
   * Pairs with SET_EXCLUSIVE_CHECKOUT_LOCK_INF.
   */
  public static final VfsActionOnFolderItem RESET_EXCLUSIVE_CHECKOUT_LOCK_INF = new VfsActionOnFolderItem(
      "RESET_EXCLUSIVE_CHECKOUT_LOCK_INF");

 /**Joker delete action
  * see <code>VersionedFileSystemManager.jokerDeleteFolderItems()</code>
  * and getParent().createSubFile() <br>
  *           <code> getParent().createSubFolder().synchronize();</code>.<br>
  */
 public static final VfsActionOnFolderItem CHECKOUT_AND_DELETE =
    new VfsActionOnFolderItem( "CHECKOUT_AND_DELETE", "Delete" );

  
 /**Joker delete action
  * see <code>VersionedFileSystemManager.jokerDeleteFolderItems()</code>
  * and getParent().createSubFile() <br>
  *           <code> getParent().createSubFolder().synchronize();</code>.<br>
  */
 public static final VfsActionOnFolderItem DEPRECATED_IMMEDIATE_CHECKOUT_AND_DELETE =
    new VfsActionOnFolderItem( "IMMEDIATE_CHECKOUT_AND_DELETE");
 

 /** see <code>IVfsIntegrateCollision.unCheckout(VfsActionOnCollision)</code><br>
  *Revert of the checkout:
  *<UL>
  *<LI>If the operation is carried out on a file or a folder, then the local folder item is deleted.</LI>
  *<LI>If the operation is carried out on a folder with <code>doPropagate == true</code>, then
  * the members are deleted too.(only CACC)</LI>
  *<LI>If the operation is carried out on a folder with <code>doPropagate == false</code>, then
  * the members won't be deleted.(only CACC) </LI>
  *</UL>
  */
  public static final VfsActionOnFolderItem UNCHECKOUT =
    new VfsActionOnFolderItem( "UNCHECKOUT", "Revert" );

   /** check-in transport action.<br>
  *this operation must be applied only for working-version- based activities
  * to folder items that are checked out.<br>
  * For the assignment to local changes see the <code>IVfsFolderItem.increaseProgressCounter()</code>.<br>
  * note that this action leads via <code> IVfsActivity.upload()</code>*/
  public static final VfsActionOnFolderItem UPLOAD  =
    new VfsActionOnFolderItem( "UPLOAD" );

 /**  see <code>setSyncState(VfsSyncState.UPLOAD_COLLISION_UNKNOWN_SYNC_STATE)</code>.*/
  public static final VfsActionOnFolderItem FORCE_UPLOAD = 
    new VfsActionOnFolderItem( "FORCE_UPLOAD" );

  /**
   * set sync state to "download"
   * - download of the latest versions since
   *   1. the file was not checked out
   *   2. the file was checked out but actually there is a newer version on the repository
   * 
   * see <code>GenericFolder.synchronize("SYNC_TO_LATEST")</code>; no DOWNLOAD in
   * actual implementation*/
   public static final VfsActionOnFolderItem DOWNLOAD  =
    new VfsActionOnFolderItem( "DOWNLOAD" );
  
  /**  see <code>IVfsFolderItem.downloadLocalFile()</code>.*/
  public static final VfsActionOnFolderItem FORCE_DOWNLOAD = 
    new VfsActionOnFolderItem( "FORCE_DOWNLOAD" );

 /**
  * No javadoc and no display text. The action is identified only by the name "MOVE_INTO_ACTIVITY".
  */
 public static final VfsActionOnFolderItem MOVE_INTO_ACTIVITY =
    new VfsActionOnFolderItem( "MOVE_INTO_ACTIVITY");

  /**
   * The HANDLE_* constants below share names with constants in VfsActionOnActivity. They are
   * separate objects of a different class, so match on type as well as name.
   */
  public static final VfsActionOnFolderItem HANDLE_PROPERTIES = new VfsActionOnFolderItem(
      "HANDLE_PROPERTIES");

  /**
   * HANDLE_OPEN_ACTIVITY (singular) and HANDLE_OPEN_ACTIVITIES (plural) are separate constants
   * with separate names.
   */
  public static final VfsActionOnFolderItem HANDLE_OPEN_ACTIVITY = new VfsActionOnFolderItem(
      "HANDLE_OPEN_ACTIVITY");

  public static final VfsActionOnFolderItem HANDLE_VERSION_HISTORY = new VfsActionOnFolderItem(
      "HANDLE_VERSION_HISTORY");

  public static final VfsActionOnFolderItem HANDLE_OPEN_ACTIVITIES = new VfsActionOnFolderItem(
      "HANDLE_OPEN_ACTIVITIES");

  public static final VfsActionOnFolderItem HANDLE_NOT_ACTIVATED_ACTIVITIES = new VfsActionOnFolderItem(
      "HANDLE_NOT_ACTIVATED_ACTIVITIES");

  public static final VfsActionOnFolderItem HANDLE_NOT_CONSOLIDATED_ACTIVITIES = new VfsActionOnFolderItem(
      "HANDLE_NOT_CONSOLIDATED_ACTIVITIES");

  /**
   * Name only, with no display text, as for all the HANDLE_* constants.
   */
  public static final VfsActionOnFolderItem HANDLE_DEFAULT_ACTIVITY = new VfsActionOnFolderItem(
      "HANDLE_DEFAULT_ACTIVITY");

  /**
   * CREATE_ACTIVITY is a folder-item action. VfsActionOnActivity has no constant with this name.
   */
  public static final VfsActionOnFolderItem CREATE_ACTIVITY = new VfsActionOnFolderItem(
      "CREATE_ACTIVITY");

  /**
   * Name only, with no display text.
   */
  public static final VfsActionOnFolderItem HANDLE_INTEGRATION_COLLISIONS = new VfsActionOnFolderItem(
      "HANDLE_INTEGRATION_COLLISIONS");

}
