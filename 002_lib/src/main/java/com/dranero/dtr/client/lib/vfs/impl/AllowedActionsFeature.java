/*
 * Works out which actions a user may run on a versioned folder item from its location state, its
 * activity state and whether it is modifiable. The overloads for workspace folders, workspaces,
 * folders and ambiguous folders first decide whether the item, or anything below it, is mounted.
 * They then pass the category, the item and that flag to one shared private method that builds the
 * list. Files get their own rule set inline. Each call returns a fresh array in the order the
 * actions were appended, which is empty for a deleted item. A VfsException raised while probing
 * mount points or lock state is caught here instead of being passed to the caller.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;

class AllowedActionsFeature
{
  private static final Location LOCATION = Location.getLocation (AllowedActionsFeature.class);


  /**
   * The folder counts as mounted if it is mounted itself or has at least one mount-point item
   * below it. If that lookup fails, a warning is logged and the flag stays false, so every
   * mount-dependent sync action is left out.
   */
  VfsActionOnFolderItem[] getAllowedActionsForCurrentState (VfsWorkspaceFolder workspaceFolder)
  {
    boolean isMounted = false;

    try {
      isMounted = workspaceFolder.isMounted ()
        || FolderUtil.getMountPointFolderItemsBelow (workspaceFolder).size () > 0;
    }
    catch (VfsException x) {
      final String METHOD = "getAllowedActionsForCurrentState";
      LOCATION.warningT (METHOD,
          "Could not get folder items for mountpoints below workspace {0}",
          new Object[] { workspaceFolder.getAbsoluteRemotePath () } );
    }

    return getActionsForState (workspaceFolder.getCategory (), workspaceFolder, isMounted);
  }

  /**
   * Same mount test as for workspace folders, applied to a workspace. The result later decides
   * whether the workspace offers the SYNC_TO_PREVIOUS action.
   */
  VfsActionOnFolderItem[] getAllowedActionsForCurrentState (VfsWorkspace workspace)
  {
    boolean isMounted = false;

    try {
      isMounted = workspace.isMounted ()
        || FolderUtil.getMountPointFolderItemsBelow (workspace).size () > 0;
    }
    catch (VfsException x) {
      final String METHOD = "getAllowedActionsForCurrentState";
      LOCATION.warningT (METHOD,
          "Could not get folder items for mountpoints below workspace {0}",
          new Object[] { workspace.getAbsoluteRemotePath () } );
    }
   
    return getActionsForState (workspace.getCategory (), workspace, isMounted);
  }

  /**
   * Same mount test for a plain folder. A failed lookup below the folder leaves it treated as
   * unmounted.
   */
  VfsActionOnFolderItem[] getAllowedActionsForCurrentState (VfsFolder folder)
  {
    boolean isMounted = false;

    try {
      isMounted = folder.isMounted ()
        || FolderUtil.getMountPointFolderItemsBelow (folder).size () > 0;
    }
    catch (VfsException x) {
      final String METHOD = "getAllowedActionsForCurrentState";
      LOCATION.warningT (METHOD,
          "Could not get folder items for mountpoints below workspace {0}",
          new Object[] { folder.getAbsoluteRemotePath () } );
    }

    return getActionsForState (folder.getCategory (), folder, isMounted);
  }

  /**
   * Files skip the mount test and the shared folder rules. The list is built by appending from
   * independent checks, so the order of the if blocks below is the order of the actions in the
   * result.
   */
  VfsActionOnFolderItem[] getAllowedActionsForCurrentState (VfsFile file)
  {
    final VfsFolderItemLocationState locationState = file.getLocationState ();
    final VfsFolderItemActivityState activityState = file.getActivityState ();

    boolean isEditable = file.isModifiable ();
    boolean isCheckedOutByOthers = file.isCheckedOutByOthers ();
    ArrayList actions = new ArrayList ();

    // The empty branch falls through to the conversion at the end, which yields a zero-length
    // array.
    if (locationState == VfsFolderItemLocationState.DELETED) {
      // deleted files offer no actions
    }
    else if (activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
    {
      // A file checked out for deletion can only be un-checked-out, and only when it is
      // modifiable. Every other rule in the else branch is skipped.
      if (isEditable) {
        actions.add (VfsActionOnFolderItem.UNCHECKOUT);
      }
    }
    else {

      // Creating is offered only for a file that exists just locally, is not checked out, is
      // modifiable and whose name does not clash with a remote item.
      if ( (locationState == VfsFolderItemLocationState.LOCAL_ONLY)
        && (activityState == VfsFolderItemActivityState.NOT_CHECKED_OUT)
        && isEditable && !file.hasLocalRemoteNameClash ())
      {
        actions.add (VfsActionOnFolderItem.CREATE_AND_CHECKOUT);
      }

      if ( (locationState == VfsFolderItemLocationState.SERVER_ONLY)
        && (activityState == VfsFolderItemActivityState.NOT_CHECKED_OUT))
      {
        actions.add (VfsActionOnFolderItem.SYNC_TO_LATEST);
        actions.add (VfsActionOnFolderItem.SYNC_TO_PREVIOUS);
      }

      // Deleting requires that no one else has the file checked out. A server-only file qualifies
      // here even though it is not on the client.
      if ( (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST
         || locationState == VfsFolderItemLocationState.SERVER_ONLY)
        && (activityState == VfsFolderItemActivityState.NOT_CHECKED_OUT) && isEditable 
        && !isCheckedOutByOthers )
      {
        actions.add (VfsActionOnFolderItem.CHECKOUT_AND_DELETE);
      }

      if ( (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST)
        && (activityState == VfsFolderItemActivityState.NOT_CHECKED_OUT))
      {
        // Example: a synced, modifiable file that another user holds non-exclusively gets
        // CHECKOUT_FOR_EDIT, SYNC_TO_PREVIOUS and REMOVE_FROM_CLIENT. If the exclusivity check
        // throws, the failure is only logged and no edit action is added.
        if (isEditable)
        {
          if (isCheckedOutByOthers) {

            try {
              if (!file.isExclusiveCheckedOutByOthers ()) {
                actions.add (VfsActionOnFolderItem.CHECKOUT_FOR_EDIT);
              }
            }
            catch (VfsException e) {
              LogUtil.logCaughtException (LOCATION, e);
            }
          }
          else {
            actions.add (VfsActionOnFolderItem.CHECKOUT_FOR_EDIT);
            actions.add (VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE);
          }
        }
        actions.add (VfsActionOnFolderItem.SYNC_TO_PREVIOUS);
        actions.add (VfsActionOnFolderItem.REMOVE_FROM_CLIENT);
      }

      if ( (locationState == VfsFolderItemLocationState.SYNCED_TO_FORMER)
        && (activityState == VfsFolderItemActivityState.NOT_CHECKED_OUT))
      {
        actions.add (VfsActionOnFolderItem.SYNC_TO_LATEST);
        actions.add (VfsActionOnFolderItem.SYNC_TO_PREVIOUS);
        actions.add (VfsActionOnFolderItem.REMOVE_FROM_CLIENT);
      }

      if ( (activityState != VfsFolderItemActivityState.NOT_CHECKED_OUT)
          && (activityState != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
          && isEditable )
      {
        actions.add (VfsActionOnFolderItem.UPLOAD);
        actions.add (VfsActionOnFolderItem.FORCE_UPLOAD);
        actions.add (VfsActionOnFolderItem.DOWNLOAD);
        actions.add (VfsActionOnFolderItem.FORCE_DOWNLOAD);
      }

      // HANDLE_PROPERTIES is offered for every file except one that is local-only and not checked
      // out.
      if ( (locationState != VfsFolderItemLocationState.LOCAL_ONLY)
          || (activityState != VfsFolderItemActivityState.NOT_CHECKED_OUT) )
      {
        actions.add (VfsActionOnFolderItem.HANDLE_PROPERTIES);
      }

      if ( (activityState != VfsFolderItemActivityState.NOT_CHECKED_OUT) && isEditable)
      {
        actions.add (VfsActionOnFolderItem.UNCHECKOUT);
        actions.add (VfsActionOnFolderItem.MOVE_INTO_ACTIVITY);
      }

      // Only a modifiable file checked out for edit gets a lock toggle. It gets SET when it is not
      // yet exclusive and no one else holds it, and RESET when it is exclusive. If exclusivity
      // cannot be read, both are offered.
      if ( (activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) && isEditable)
      {
        try {
          if (!file.isExclusiveCheckedOut ()) {
            if (!isCheckedOutByOthers) {
              actions.add (VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK);
            }
          }
          else
          {
            actions.add (VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK);
          }
        }
        catch (VfsException e) {
          actions.add (VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK);
          actions.add (VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK);
        }
      }
    }

    // Copying into an array sized from the list fills it exactly, so the caller never sees null
    // slots.
    VfsActionOnFolderItem[] possibleActions = new VfsActionOnFolderItem [actions.size ()];
    actions.toArray (possibleActions);

    return possibleActions;
  }

  /**
   * Walks the underlying folders and stops at the first one that is mounted or has mount points
   * below it. Each element must be a VfsFolderItem, because of the cast. A failed lookup on one
   * folder is logged and the loop goes on with the next.
   */
  VfsActionOnFolderItem[] getAllowedActionsForCurrentState (VfsAmbiguousFolder ambiguousFolder)
  {
    boolean hasMountPoints = false;

    for (int i = 0; i < ambiguousFolder.m_unambiguousFolders.length; i++)
    {
      IVfsGenericFolder unambiguousFolder = ambiguousFolder.m_unambiguousFolders[i];

      try
      {
        if (((VfsFolderItem)unambiguousFolder).isMounted () || FolderUtil.getMountPointFolderItemsBelow (unambiguousFolder).size () > 0)
        {
          hasMountPoints = true;
          break;
        }
      }
      catch (VfsException x)
      {
        final String METHOD = "getAllowedActionsForCurrentState";
        LOCATION.warningT (METHOD,
            "Could not get folder items for mountpoints below workspace {0}",
            new Object[] { unambiguousFolder.getAbsoluteRemotePath () } );
      }
    }

    return getActionsForState (ambiguousFolder.getCategory (), ambiguousFolder, hasMountPoints);
  }

  /**
   * Shared rules for every folder-like category. Sync and remove actions come first, then the
   * FOLDER-only actions, recursive lock actions, and WORKSPACE or WORKSPACE_FOLDER/ROOT extras.
   * The common properties, transfer and un-checkout actions come last.
   */
  private VfsActionOnFolderItem[] getActionsForState (VfsFolderItemCategory category,
                                                      IVfsGenericFolder folder,
                                                      boolean isMounted)
  {
    VfsFolderItemLocationState locationState = folder.getLocationState ();
    // Items without an activity record are treated as not checked out, so none of the
    // checkout-dependent actions apply to them.
    VfsFolderItemActivityState activityState = (folder.asActivityRecordedFolderItem ()!=null) ? folder.asActivityRecordedFolderItem ().getActivityState () :  VfsFolderItemActivityState.NOT_CHECKED_OUT;
    boolean isEditable = folder.isModifiable ();
    ArrayList actions = new ArrayList ();

    // Deleted items return before the common tail, so they get no action at all, not even
    // HANDLE_PROPERTIES.
    if (locationState == VfsFolderItemLocationState.DELETED) {
      return new VfsActionOnFolderItem[0];
    }
    else if (activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
    {
      if (isEditable) {
        actions.add (VfsActionOnFolderItem.UNCHECKOUT);
      }
      // A folder checked out for deletion also returns early and offers at most UNCHECKOUT.
      return (VfsActionOnFolderItem[])actions.toArray (new VfsActionOnFolderItem[0] );
    } 
    else 
    {
      // SYNCTO <relationship>
      if (isMounted && locationState != VfsFolderItemLocationState.LOCAL_ONLY)
      {
        actions.add (VfsActionOnFolderItem.SYNC_TO_LATEST);
        actions.add (VfsActionOnFolderItem.REMOVE_FROM_CLIENT);
      }

      if (category == VfsFolderItemCategory.FOLDER)
      {
        // ADD <relationship>
        if ( (locationState == VfsFolderItemLocationState.LOCAL_ONLY)
          && (activityState == VfsFolderItemActivityState.NOT_CHECKED_OUT)
          && isEditable)
        {
          actions.add (VfsActionOnFolderItem.ADD_0);
        }
        
        // SYNCTO <relationship>
        if (isMounted && locationState != VfsFolderItemLocationState.LOCAL_ONLY) {
          actions.add (VfsActionOnFolderItem.SYNC_TO_PREVIOUS);
        }

        // ADD_1
        if ( (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST
            || locationState == VfsFolderItemLocationState.MOUNTED
            || locationState == VfsFolderItemLocationState.LOCAL_ONLY)
          && isEditable)
        {
          actions.add (VfsActionOnFolderItem.ADD_1);
          actions.add (VfsActionOnFolderItem.ADD_INF);
        }
        
        // CHECKOUT_FOR_EDIT <relationship>
        if ( (locationState == VfsFolderItemLocationState.MOUNTED
            || locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST)
          && isEditable)
        {
          // The non-exclusive recursive checkouts and the exclusive _1/_INF checkouts are added
          // unconditionally here. Only the plain exclusive checkout depends on the folder not
          // being checked out by others.
          actions.add (VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_1);
          actions.add (VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_INF);
          if ( ! folder.asActivityRecordedFolderItem ().isCheckedOutByOthers ())  
           actions.add (VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE);
          actions.add (VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE_1);
          actions.add (VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE_INF);
        }

        // CHECKOUT_AND_DELETE <relationship>
        if ( (locationState == VfsFolderItemLocationState.MOUNTED
            || locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST
            || locationState == VfsFolderItemLocationState.SERVER_ONLY)
          && (activityState == VfsFolderItemActivityState.NOT_CHECKED_OUT)
          && isEditable)
        {
          try {
            // Deletion is considered only when nothing below is checked out. CHECKOUT_AND_DELETE
            // also needs no items on the server, while the deprecated immediate variant does not.
            // If either check fails, the wrapped error naming the local path is logged and no
            // delete action is added.
            if (!((VfsFolder)folder).hasCheckedOutFolderItems ()) {
              if (!((VfsFolder)folder).hasFolderItemsOnServer ()) {
                actions.add (VfsActionOnFolderItem.CHECKOUT_AND_DELETE);
              }
              actions.add (VfsActionOnFolderItem.DEPRECATED_IMMEDIATE_CHECKOUT_AND_DELETE);
            }
          }
          catch (VfsException e) {
            VfsException e1 = new VfsException ("Checking if action 'delete' is allowed failed: " + folder.getLocalPath (), e);
            LogUtil.logCaughtException (LOCATION, e1);
          }
        }

        // SET_/RESET..
        if ( (activityState == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
          && isEditable)
        {
          // Same set/reset lock choice as for files, with the same fallback of offering both when
          // the lock state cannot be read.
          try {
            if (!folder.asFolder ().isExclusiveCheckedOut ()) {
              if ( ! folder.asFolder ().isCheckedOutByOthers ()) {
                actions.add (VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK);
              }
            }
            else
            {
              actions.add (VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK);
            }
          }
          catch (VfsException e) {
            actions.add (VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK);
            actions.add (VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK);
          }
        }
      }

      // The recursive lock actions apply to editable items that exist both locally and on the
      // server. DELETED and CHECKED_OUT_FOR_DELETE have already returned above, so those two tests
      // never exclude anything here.
      if ( (locationState != VfsFolderItemLocationState.SERVER_ONLY)
        && (locationState != VfsFolderItemLocationState.LOCAL_ONLY)
        && (locationState != VfsFolderItemLocationState.DELETED)
        && (activityState != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
        && isEditable)
      {
        actions.add (VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK_1);
        actions.add (VfsActionOnFolderItem.SET_EXCLUSIVE_CHECKOUT_LOCK_INF);
        actions.add (VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK_1);
        actions.add (VfsActionOnFolderItem.RESET_EXCLUSIVE_CHECKOUT_LOCK_INF);
      }

      // Example: a mounted, modifiable workspace that is SYNCED_TO_LATEST and not checked out
      // yields SYNC_TO_LATEST, REMOVE_FROM_CLIENT, the four _1/_INF lock actions, CREATE_ACTIVITY,
      // SYNC_TO_PREVIOUS and HANDLE_PROPERTIES.
      if (category == VfsFolderItemCategory.WORKSPACE)
      {
        if (isEditable) {
          actions.add (VfsActionOnFolderItem.CREATE_ACTIVITY);
        }

        if (isMounted) {
          actions.add (VfsActionOnFolderItem.SYNC_TO_PREVIOUS);
        }
      }

      if ( (category == VfsFolderItemCategory.WORKSPACE_FOLDER || category == VfsFolderItemCategory.ROOT)
        && isMounted)
      {
        actions.add (VfsActionOnFolderItem.SYNC_TO_PREVIOUS);
      }
    }
    

    // This tail runs for every non-deleted item that is not checked out for delete, whatever its
    // category.
    if ( (locationState != VfsFolderItemLocationState.LOCAL_ONLY)
        || (activityState != VfsFolderItemActivityState.NOT_CHECKED_OUT) )
    {
      actions.add (VfsActionOnFolderItem.HANDLE_PROPERTIES);
    }

    if ( (activityState != VfsFolderItemActivityState.NOT_CHECKED_OUT) && isEditable)
    {
      actions.add (VfsActionOnFolderItem.UPLOAD);
      actions.add (VfsActionOnFolderItem.FORCE_UPLOAD);
      actions.add (VfsActionOnFolderItem.DOWNLOAD);
      actions.add (VfsActionOnFolderItem.FORCE_DOWNLOAD);
    }

    if ( (activityState != VfsFolderItemActivityState.NOT_CHECKED_OUT) && isEditable)
    {
      actions.add (VfsActionOnFolderItem.UNCHECKOUT);
      actions.add (VfsActionOnFolderItem.MOVE_INTO_ACTIVITY);
    }
    
    return (VfsActionOnFolderItem[])actions.toArray (new VfsActionOnFolderItem[0] );
  }
  
}
