/*
 * Decides, for one file during a delta sync, whether the transfer should go ahead. It compares the
 * item's checkout state, the local file's existence and writability, and the lastModified time
 * against the synced version time. It returns true only when there is no name clash, the item is
 * not checked out, the file is not both existing and writable, and the file either is missing or
 * has lastModified later than the synced time. Each refusal writes an action record. Most refusals
 * also update the location state and the mget sync database, and some store an exception in the
 * inherited _exception field.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDBMget;

import java.util.Date;
import java.util.Map;

class DeltaSynchronizeResourceCallback extends AbstractSynchronizeResourceCallback
{
  /**
   * Adds no state of its own. Every argument is handed to the base class, whose fields such as
   * _syncDBMget and _previewSync are read below.
   */
  public DeltaSynchronizeResourceCallback (SyncRemoveFeatureMget syncRemoveFeatureMget, IVfsContext context, IFileService fileService, VersionedFileSystemManager manager, SyncDB syncDB, Map checkedOutItemsByLocalPath, boolean previewSync, SyncDBMget syncDBMget, Map syncedVersionDateByLocalPath, int connectionTemplateId)
  {
    super (syncRemoveFeatureMget, context, fileService, manager, syncDB, checkedOutItemsByLocalPath, previewSync, syncDBMget, syncedVersionDateByLocalPath, connectionTemplateId);
  }


  boolean checkPreconditions (boolean hasLocalRemoteNameclash, VfsActivityRecordedFolderItem folderItem, IVersionControlledResource dvVersionControlledResource, IVirtualFile virtualFile, long syncedVersionTime, boolean checkedOut, long lastModified, IResource dvFileResource, boolean exists, boolean writable, long currentServerTime)
  {
    String absoluteLocalPath = virtualFile.getAbsolutePath ();

    // sync time rounded to full seconds but less than a second older than the file:
    // take over the milliseconds of the file time
    final long dtDiff = lastModified - syncedVersionTime;
    // Example: with syncedVersionTime 12000 and lastModified 12345, the difference of 345 is under
    // a second and 12000 is a whole second. syncedVersionTime therefore becomes 12345, and the
    // file is then judged "in sync" rather than newer.
    if (dtDiff > 0 && dtDiff < 1000
        && syncedVersionTime % 1000 == 0)
    {
      syncedVersionTime += lastModified % 1000;
    }

    // On a name clash, the remote resource is stored on the item when one exists, the sync fails,
    // and the file is still entered in the sync database.
    if (hasLocalRemoteNameclash)
    {
      if (folderItem != null) {
        folderItem.setDvLocalRemoteNameClashVcr (dvVersionControlledResource);
      }

      VfsActionRecorder.log (VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, "File has local-remote name clash");

      lockInSyncDbMget (_syncDBMget, virtualFile, syncedVersionTime, _previewSync);
      return false;
    }
    else {

      // A checked-out file is never overwritten. It only becomes a warning when lastModified is
      // later than the synced version.
      if (checkedOut) {

        lockInSyncDbMget (_syncDBMget, virtualFile, syncedVersionTime, _previewSync);

        if (lastModified > syncedVersionTime) {
          VfsActionRecorder.log (VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN, virtualFile, "File is " + folderItem.getActivityState ());
        }
        else {
          VfsActionRecorder.log (VfsActionType.SYNC, VfsActionStatus.SKIPPED, virtualFile, "File is in sync");
        }
        updateLocationState (folderItem, dvFileResource, syncedVersionTime, lastModified);
        return false;
      }
      else {
        if (exists && writable)
        {
          // A writable, un-checked-out file is entered in the sync database with -1 in place of
          // the synced time. It fails the sync with an exception only if lastModified is later,
          // and otherwise it is just a warning.
          lockInSyncDbMget (_syncDBMget, virtualFile, -1, _previewSync);

          if (lastModified > syncedVersionTime)
          {
            VfsActionRecorder.log (VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, "File is writable");
            _exception = new VfsException ("Sync failed (file is writable): " + virtualFile.getAbsolutePath ());
          }
          else
          {
            VfsActionRecorder.log (VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN, virtualFile, "File is writable");
          }

          updateLocationState (folderItem, dvFileResource, syncedVersionTime, lastModified);
          return false;
        }
        else
        {
          if (exists)
          {
            // A lastModified earlier than the synced time is treated as an error, with both times
            // in the message.
            if (lastModified < syncedVersionTime)
            {
              String errorMessage = "Synced file is newer (" + new Date (syncedVersionTime) + ") than active repository version (" + new Date (lastModified) + ")";
              VfsActionRecorder.log (VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, errorMessage);
              _exception = new VfsException (errorMessage);

              updateLocationState (folderItem, dvFileResource, syncedVersionTime, lastModified);
              lockInSyncDbMget (_syncDBMget, virtualFile, syncedVersionTime, _previewSync);
              return false;
            }
            else if (lastModified == syncedVersionTime)
            {
              VfsActionRecorder.log (VfsActionType.SYNC, VfsActionStatus.SKIPPED, virtualFile, "File is in sync");
              updateLocationState (folderItem, dvFileResource, syncedVersionTime, lastModified);

              // When the times are equal, the server time is recorded as the last remote sync for
              // this path, except in a preview run.
              if (!_previewSync) {
                _syncDBMget.setLastRemoteSyncTime (absoluteLocalPath, currentServerTime);
              }
              return false;
            }
          }
        }
      }
    }

    // This point is reached only when the file does not exist or its lastModified is later than
    // the synced time.
    return true;
  }
}
