/*
 * Type-safe set of actions that can be applied to folder items, covering sync, creation, checkout,
 * exclusive locks, deletion, transfer and handling of activities, properties and history. The
 * private constructor keeps the values to the constants declared here, equals is not overridden so
 * they compare by reference, and toString returns the text passed at creation.
 */
package com.dranero.dtr.client.lib.vfs;

public class VfsActionOnFolderItem
{
  String m_name;

  private VfsActionOnFolderItem( String name )
  {
    this.m_name = name;
  }

  public String toString()
  {
    return this.m_name;
  }

  /**
   * Actions that sync an item to the latest or previous version or remove it from the client.
   */
  public static final VfsActionOnFolderItem SYNC_TO_LATEST = new VfsActionOnFolderItem( "SYNC_TO_LATEST" );
  public static final VfsActionOnFolderItem SYNC_TO_PREVIOUS = new VfsActionOnFolderItem( "SYNC_TO_PREVIOUS" );
  public static final VfsActionOnFolderItem REMOVE_FROM_CLIENT = new VfsActionOnFolderItem( "REMOVE_FROM_CLIENT" );

  /**
   * Creation actions; ADD_0, ADD_1 and ADD_INF follow the same suffix naming used by the checkout
   * and lock groups below.
   */
  public static final VfsActionOnFolderItem CREATE_AND_CHECKOUT = new VfsActionOnFolderItem( "CREATE_AND_CHECKOUT" );
  public static final VfsActionOnFolderItem ADD_0 = new VfsActionOnFolderItem( "ADD_0" );
  public static final VfsActionOnFolderItem ADD_1 = new VfsActionOnFolderItem( "ADD_1" );
  public static final VfsActionOnFolderItem ADD_INF = new VfsActionOnFolderItem( "ADD_INF" );
  /**
   * Apart from the deprecated delete action below, each constant's text is exactly its field name,
   * even where the declaration wraps onto a second line.
   */
  public static final VfsActionOnFolderItem CREATE_SUB_FOLDER_AND_CHECKOUT = new VfsActionOnFolderItem(
      "CREATE_SUB_FOLDER_AND_CHECKOUT" );

  /**
   * Plain checkout-for-edit actions; the exclusive variants and the lock set and reset actions
   * that follow each come as a base value plus _1 and _INF siblings.
   */
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT = new VfsActionOnFolderItem( "CHECKOUT_FOR_EDIT" );
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_1 = new VfsActionOnFolderItem( "CHECKOUT_FOR_EDIT_1" );

  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_INF = new VfsActionOnFolderItem( "CHECKOUT_FOR_EDIT_INF" );
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_EXCLUSIVE = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT_EXCLUSIVE" );
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_EXCLUSIVE_1 = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT_EXCLUSIVE_1" );
  public static final VfsActionOnFolderItem CHECKOUT_FOR_EDIT_EXCLUSIVE_INF = new VfsActionOnFolderItem(
      "CHECKOUT_FOR_EDIT_EXCLUSIVE_INF" );
  /**
   * Set and reset lock actions are declared as matching triples of base, _1 and _INF.
   */
  public static final VfsActionOnFolderItem SET_EXCLUSIVE_CHECKOUT_LOCK = new VfsActionOnFolderItem(
      "SET_EXCLUSIVE_CHECKOUT_LOCK" );
  public static final VfsActionOnFolderItem SET_EXCLUSIVE_CHECKOUT_LOCK_1 = new VfsActionOnFolderItem(
      "SET_EXCLUSIVE_CHECKOUT_LOCK_1" );
  public static final VfsActionOnFolderItem SET_EXCLUSIVE_CHECKOUT_LOCK_INF = new VfsActionOnFolderItem(
      "SET_EXCLUSIVE_CHECKOUT_LOCK_INF" );
  public static final VfsActionOnFolderItem RESET_EXCLUSIVE_CHECKOUT_LOCK = new VfsActionOnFolderItem(
      "RESET_EXCLUSIVE_CHECKOUT_LOCK" );
  public static final VfsActionOnFolderItem RESET_EXCLUSIVE_CHECKOUT_LOCK_1 = new VfsActionOnFolderItem(
      "RESET_EXCLUSIVE_CHECKOUT_LOCK_1" );
  public static final VfsActionOnFolderItem RESET_EXCLUSIVE_CHECKOUT_LOCK_INF = new VfsActionOnFolderItem(
      "RESET_EXCLUSIVE_CHECKOUT_LOCK_INF" );

  public static final VfsActionOnFolderItem CHECKOUT_AND_DELETE = new VfsActionOnFolderItem( "CHECKOUT_AND_DELETE" );
  /**
   * Its field name carries a DEPRECATED_ prefix that its printed text lacks, so it prints as
   * IMMEDIATE_CHECKOUT_AND_DELETE; look it up by field, not by toString output.
   */
  public static final VfsActionOnFolderItem DEPRECATED_IMMEDIATE_CHECKOUT_AND_DELETE = new VfsActionOnFolderItem(
      "IMMEDIATE_CHECKOUT_AND_DELETE" );

  /**
   * Uncheckout plus transfer actions; the FORCE_ variants sit beside their plain counterparts.
   */
  public static final VfsActionOnFolderItem UNCHECKOUT = new VfsActionOnFolderItem( "UNCHECKOUT" );
  public static final VfsActionOnFolderItem UPLOAD = new VfsActionOnFolderItem( "UPLOAD" );
  public static final VfsActionOnFolderItem FORCE_UPLOAD = new VfsActionOnFolderItem( "FORCE_UPLOAD" );

  public static final VfsActionOnFolderItem DOWNLOAD = new VfsActionOnFolderItem( "DOWNLOAD" );
  public static final VfsActionOnFolderItem FORCE_DOWNLOAD = new VfsActionOnFolderItem( "FORCE_DOWNLOAD" );

  /**
   * Handling actions for properties, activities, version history and collisions, plus moving an
   * item into an activity and creating an activity.
   */
  public static final VfsActionOnFolderItem MOVE_INTO_ACTIVITY = new VfsActionOnFolderItem( "MOVE_INTO_ACTIVITY" );
  public static final VfsActionOnFolderItem HANDLE_PROPERTIES = new VfsActionOnFolderItem( "HANDLE_PROPERTIES" );
  public static final VfsActionOnFolderItem HANDLE_OPEN_ACTIVITY = new VfsActionOnFolderItem( "HANDLE_OPEN_ACTIVITY" );
  public static final VfsActionOnFolderItem HANDLE_VERSION_HISTORY = new VfsActionOnFolderItem( "HANDLE_VERSION_HISTORY" );
  public static final VfsActionOnFolderItem HANDLE_OPEN_ACTIVITIES = new VfsActionOnFolderItem( "HANDLE_OPEN_ACTIVITIES" );
  public static final VfsActionOnFolderItem HANDLE_NOT_ACTIVATED_ACTIVITIES = new VfsActionOnFolderItem(
      "HANDLE_NOT_ACTIVATED_ACTIVITIES" );
  public static final VfsActionOnFolderItem HANDLE_NOT_CONSOLIDATED_ACTIVITIES = new VfsActionOnFolderItem(
      "HANDLE_NOT_CONSOLIDATED_ACTIVITIES" );
  public static final VfsActionOnFolderItem HANDLE_DEFAULT_ACTIVITY = new VfsActionOnFolderItem( "HANDLE_DEFAULT_ACTIVITY" );
  public static final VfsActionOnFolderItem CREATE_ACTIVITY = new VfsActionOnFolderItem( "CREATE_ACTIVITY" );
  public static final VfsActionOnFolderItem HANDLE_INTEGRATION_COLLISIONS = new VfsActionOnFolderItem(
      "HANDLE_INTEGRATION_COLLISIONS" );

}
