/*
 * Keeps a local folder tree and its SyncDB records in step with a DeltaV repository. The remove
 * methods delete synced, read-only files and empty synced folders from disk, then drop their
 * SyncDB entries and reset the cached folder items to SERVER_ONLY. The sync methods download the
 * latest version, a historic version (by calendar time, closed activity or branch sequence number)
 * or a given version, and record the version URL and remote time for each absolute local path.
 * Public entry points dispatch on the folder item type: mounted items work through their local
 * IVirtualFile, and unmounted ones recurse into the mount points below them. A map of checked-out
 * items keyed by absolute local path is built once per operation and passed down, so checked-out
 * items are skipped, as are local-only and writable ones, with the reason reported through
 * VfsActionRecorder. Syncing a mounted folder is left to the subclass.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionCollection;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionCollectionFactory;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.TimeUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains the sync and remove features of the versioned file system manager.
 */
abstract class SyncRemoveFeature {

  /**
   * Logger location for the warnings, debug timings and caught exceptions of this class.
   */
  private static final Location LOCATION = Location.getLocation(SyncRemoveFeature.class);


  /**
   * Removes a workspace folder's content from the client by recursing into its child workspace
   * folders and workspaces, then deletes its own local directory, but only when that directory is
   * empty. A null argument is logged and ignored.
   */
  public void removeFromClient(final VfsWorkspaceFolder workspacefolder) throws VfsException {

    if (isNull(workspacefolder)) {
      return;
    }

    IVfsFolderItem[] folderitems = workspacefolder.getFolderItems();

    // A failure below one child is logged and the loop goes on, so one broken workspace does not
    // stop the removal of its siblings.
    for (int i = 0; i < folderitems.length; i++) {
      try {
        IVfsFolderItem folderitem = folderitems[i];
        if (folderitem.asWorkspaceFolder() != null) {
          removeFromClient((VfsWorkspaceFolder)(folderitem.asWorkspaceFolder()));
        } else if (folderitem.asWorkspace() != null) {
          removeFromClient((VfsWorkspace)(folderitem.asWorkspace()));
        } else {
          // Only workspace folders and workspaces are handled as children here; anything else is
          // reported and left alone.
          LOCATION.warningT("Illegal folderitem type under workspacefolder detected: {0}",
                            new Object[] { folderitem });
        }
      } catch (VfsException ex) {
        LogUtil.logCaughtException(LOCATION, ex);
      }
    }

    // Finally try to delete the local ioFolder
    if (workspacefolder.isMounted()) {
      IVirtualFile ioFolder = workspacefolder.getLocalFile();
      String ioFolderPath = ioFolder.getAbsolutePath();
      if (ioFolder.exists()) {
        // Children that were kept (checked out, local-only or writable) leave entries in the
        // directory, so the folder stays on disk and its state is not changed.
        if ((ioFolder.list().length == 0)) {
          if (ioFolder.delete()) {
            // Once the empty directory is gone the item exists only on the server; its SyncDB
            // entry is dropped and its last remote sync time is reset to 0, as in the file and
            // orphan cleanup paths.
            workspacefolder.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
            SyncDB syncDB = workspacefolder.getContext().getSyncDb(ioFolderPath);
            syncDB.removeEntry(ioFolderPath);
            syncDB.getSyncDbMget().setLastRemoteSyncTime(ioFolderPath, 0);
          }
        }
      }
    }

  }


  /**
   * Removes a workspace from the client. A mounted workspace has its local tree removed bottom-up,
   * and then the SyncDB entries left below it are cleaned up. An unmounted workspace delegates to
   * the mount points beneath it.
   */
  public void removeFromClient(final VfsWorkspace workspace) throws VfsException {

    if (isNull(workspace)) {
      return;
    }

    if (workspace.isMounted()) {
      // Built once and passed down, so every path in the tree can be tested for a checkout with a
      // single map lookup by absolute local path.
      Map checkedOutItemsByLocalPath = FolderUtil.constructCheckedOutItemsByLocalPathMap(workspace);
      IVirtualFile ioObject = workspace.m_localFile;
      // The SyncDB is looked up with a path that ends in a separator, while
      // removeIoFolderFromClient below keys its own lookups by ioObject.getAbsolutePath().
      String localPath = PathUtilities.assureTrailingSeparator(workspace.getLocalPath(), true);
      SyncDB syncDB = workspace.getContext().getSyncDb(localPath);
      removeIoFolderFromClient(workspace.getVfsManager(), ioObject, syncDB,
                               checkedOutItemsByLocalPath, false);
      // Runs after the physical removal, so entries whose files were just deleted or were already
      // missing are collected in one pass; entries for checked-out paths are kept.
      garbageCollectOrphanedSyncEntriesBelowFolder(workspace.getVfsManager(), ioObject, syncDB,
                                                   checkedOutItemsByLocalPath);
    } else {
      removeMountedFoldersBelowWorkspace(workspace);
    }

  }


  /**
   * Same flow as for a workspace, but the checkout map comes from the folder's workspace, and a
   * LOCAL_ONLY folder is skipped with a logged reason before anything is touched.
   */
  public void removeFromClient(final VfsFolder folder) throws VfsException {

    if (isNull(folder)) {
      return;
    }

    if (folder.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
      VfsActionRecorder
        .log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED, folder, "Folder is "
             + VfsFolderItemLocationState.LOCAL_ONLY);
      return;
    }

    if (folder.isMounted()) {

      Map checkedOutItemsByLocalPath = FolderUtil.constructCheckedOutItemsByLocalPathMap(folder.getWorkspace());
      IVirtualFile ioObject = folder.m_localFile;
      String localPath = PathUtilities.assureTrailingSeparator(folder.getLocalPath(), true);
      SyncDB syncDB = folder.getContext().getSyncDb(localPath);
      removeIoFolderFromClient(folder.getVfsManager(), ioObject, syncDB, checkedOutItemsByLocalPath,
                               false);
      garbageCollectOrphanedSyncEntriesBelowFolder(folder.getVfsManager(), ioObject, syncDB,
                                                   checkedOutItemsByLocalPath);
    } else {
      removeMountedFoldersBelowWorkspace(folder);
    }

  }


  /**
   * Removes one file from the client. A DELETED file is reported as failed, and a checked-out or
   * unmounted file is skipped with a warning. Only a mounted file that is not checked out reaches
   * removeIoFileFromClient.
   */
  public void removeFromClient(final VfsFile file) {

    if (isNull(file)) {
      return;
    }

    if (file.getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.FAILED, file,
                            "File cannot be removed because it is " + file.getLocationState());
      return;
    }

    if (file.isMounted()) {

      // precondition: file is not checked out
      if (file.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED_BUT_WARN, file,
                              "File is " + file.getActivityState());
        return;
      }

      // The checkout test was already done on the item itself, so an empty map is passed and the
      // checkout check in removeIoFileFromClient never applies.
      Map checkedOutItemsByLocalPath = Collections.EMPTY_MAP;
      IVirtualFile ioObject = file.m_localFile;
      // The trailing separator comes from the context's file service, not from the platform
      // default.
      String localPath = Util.assureTrailingFileSeparator(file.getLocalPath(), file.getContext()
                                                                                   .getFileService()
                                                                                   .getSeparator());
      SyncDB syncDB = file.getWorkspace().getContext().getSyncDb(localPath);
      removeIoFileFromClient(file.getVfsManager(), ioObject, syncDB, checkedOutItemsByLocalPath,
                             false);

    } else {
      VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED_BUT_WARN, file,
                            "File is not mounted");
    }

  }


  /**
   * Reports whether the argument is null and logs a warning when it is, so the public remove
   * methods can return quietly on null input.
   */
  private boolean isNull(final VfsFolderItem folder) {
    if (folder == null) {
      LOCATION.warningT("Parameter folderItem is null.");
      return true;
    }
    return false;
  }


  /**
   * Runs removeFromClient on each mount point item below an unmounted workspace or folder,
   * choosing the overload from the item's type: workspace folder, workspace, folder, then file.
   */
  private void removeMountedFoldersBelowWorkspace(final IVfsGenericFolder genericFolder)
    throws VfsException {

    Collection mounts = FolderUtil.getMountPointFolderItemsBelow(genericFolder);
    Iterator mountsIt = mounts.iterator();
    while (mountsIt.hasNext()) {
      VfsFolderItem folderItem = (VfsFolderItem)(mountsIt.next());
      try {
        if (folderItem.asWorkspaceFolder() != null) {
          removeFromClient((VfsWorkspaceFolder)(folderItem.asWorkspaceFolder()));
        } else if (folderItem.asWorkspace() != null) {
          removeFromClient((VfsWorkspace)(folderItem.asWorkspace()));
        } else if (folderItem.asFolder() != null) {
          removeFromClient((VfsFolder)(folderItem.asFolder()));
        } else if (folderItem.asFile() != null) {
          removeFromClient((VfsFile)(folderItem.asFile()));
        } else {
          LOCATION.warningT("Unknown folder item type: {0}", new Object[] { folderItem });
        }
      } catch (VfsException ex) {
        // log VfsExceptions and keep on running over the mounts
        LogUtil.logCaughtException(LOCATION, ex);
      }
    }

  }


  /**
   * Sends a local path to folder or file removal. A path that is neither a directory nor a file,
   * for example one that no longer exists, is only logged. syncIoFolderToDvCollection also uses it
   * for local entries that have no historic counterpart.
   */
  void removeIoObjectFromClient(final VersionedFileSystemManager vfsManager,
                                final IVirtualFile ioObject, final SyncDB syncDB,
                                final Map checkedOutItemsByLocalPath, final boolean preview) {
    if (ioObject.isDirectory()) {
      removeIoFolderFromClient(vfsManager, ioObject, syncDB, checkedOutItemsByLocalPath, preview);
    } else {
      if (ioObject.isFile()) {
        removeIoFileFromClient(vfsManager, ioObject, syncDB, checkedOutItemsByLocalPath, preview);
      } else {
        LOCATION.warningT("IO-File does not exist or has unknown type: {0}",
                          new Object[] { ioObject });
      }
    }
  }


  /**
   * Removes a synced local folder from the client after removing its children. Checked-out and
   * local-only folders are kept.
   */
  private void removeIoFolderFromClient(final VersionedFileSystemManager vfsManager,
                                        final IVirtualFile ioFolder, final SyncDB syncDB,
                                        final Map checkedOutItemsByLocalPath, final boolean preview) {

    // Every decision below uses state captured once on entry: the SyncDB entry, whether the
    // directory exists, and the checkout lookup by absolute path.
    String localPath = ioFolder.getAbsolutePath();
    IVfsActivityRecordedFolderItem checkedOutFolderItem = (IVfsActivityRecordedFolderItem)checkedOutItemsByLocalPath
                                                                                                                 .get(localPath);
    SyncEntry syncEntry = syncDB.getEntry(localPath);
    boolean isSynced = syncEntry != null;
    boolean existsFolder = ioFolder.exists();
    boolean isCheckedOut = checkedOutFolderItem != null;
    boolean removedFolder = false;
    {
      // preconditions
      if (!isSynced && existsFolder) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED, ioFolder, "Folder is "
                                                                                       + VfsFolderItemLocationState.LOCAL_ONLY,
                              2);
        return;
      }

    }

    // An interrupted thread stops the walk here, before any child is touched; folders already
    // removed elsewhere in the tree stay removed.
    if (Thread.currentThread().isInterrupted()) {
      return;
    }

    /* Remove children first */
    if (!preview) {
      // In preview mode children are not visited, so a preview reports only this folder.
      IVirtualFile[] children = ioFolder.listFiles();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          removeIoObjectFromClient(vfsManager, children[i], syncDB, checkedOutItemsByLocalPath,
                                   preview);
        }
      }
    }

    if (Thread.currentThread().isInterrupted()) {
      return;
    }

    // A path that is no longer a directory counts as empty, e.g. a synced folder that was already
    // deleted by hand.
    boolean isEmpty = (!(ioFolder.isDirectory())) || (ioFolder.list().length == 0);

    // The checkout test comes after the children were processed, so files inside a checked-out
    // folder that are not checked out themselves are still removed, while the folder itself stays.
    if (isCheckedOut) {

      VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED_BUT_WARN, ioFolder,
                            "Folder is " + checkedOutFolderItem.getActivityState(), 2);
      return;
    }

    // Children kept above (local-only, writable or checked out) leave the folder non-empty, and it
    // is then left in place.
    if (!isEmpty && !preview) {
      VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED, ioFolder,
                            "Folder is not empty", 2);
      return;
    }

    // Do removal
    if (!isCheckedOut && isSynced && existsFolder && isEmpty && !preview) {
      // Reaching this line outside preview means the folder is not checked out and is empty; it is
      // deleted only if it is also synced and still exists.
      removedFolder = ioFolder.delete();
      if (!removedFolder) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.FAILED, ioFolder, null, 2);
        return;
      }
    }

    // By the checks above this condition holds only in preview: a non-preview run with an existing
    // folder has either returned already or deleted the folder. The exception marks that
    // reasoning.
    if ((existsFolder && !removedFolder) || isCheckedOut || preview) {

      // In case of preview return immediately
      if (preview) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SUCCEEDED, ioFolder, "preview",
                              2);
        return;
      }

      // To reach this point, the removal should be executed but it was canceled above!
      throw new IllegalStateException("Unreachable point");
    }

    // Update client model
    syncDB.removeEntry(localPath);
    // Example: a synced folder already missing on disk arrives here with removedFolder false; its
    // entry is dropped and its cached item becomes SERVER_ONLY, but no success is logged.
    syncDB.getSyncDbMget().setLastRemoteSyncTime(localPath, 0);

    // If a cached folder item exists for this path, it loses its synced version and becomes
    // SERVER_ONLY, so the model matches the disk.
    VfsFolderItem folderItemWithLocalPath = vfsManager.getFolderItemCache()
                                                      .getFolderItemWithLocalPath(localPath);
    if (folderItemWithLocalPath != null) {
      if (folderItemWithLocalPath.asFolder() != null) {
        ((VfsFolder)(folderItemWithLocalPath.asFolder())).setSyncedVersion(null);
      } else {
        // A non-folder item at a folder path cannot have its synced version reset; this is
        // recorded as PENDING, and its location state is still changed.
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.PENDING,
                              folderItemWithLocalPath,
                              "Reset synced version failed - folder expected ("
                                + folderItemWithLocalPath.getCategory() + ")", 2);
      }
      folderItemWithLocalPath.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
    }

    if (removedFolder) {
      VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SUCCEEDED, ioFolder, null, 2);
    }
  }


  /**
   * Removes one synced, read-only file that is not checked out from disk, then from the SyncDB and
   * the folder item cache, and fires a REMOVED event. Checked-out and writable files are skipped
   * with a warning, and local-only files are skipped.
   */
  private void removeIoFileFromClient(final VersionedFileSystemManager vfsManager,
                                      final IVirtualFile ioFile, final SyncDB syncDB,
                                      final Map checkedOutItemsByLocalPath, final boolean preview) {

    String localPath = ioFile.getAbsolutePath();

    IVfsActivityRecordedFolderItem checkedOutFolderItem = (IVfsActivityRecordedFolderItem)checkedOutItemsByLocalPath
                                                                                                                 .get(localPath);

    SyncEntry syncEntry = syncDB.getEntry(localPath);
    boolean exists = ioFile.exists();
    boolean isSynced = syncEntry != null;
    boolean isCheckedOut = checkedOutFolderItem != null;
    boolean isReadonly = !(ioFile.canWrite(false));
    {
      // preconditions

      if (isCheckedOut) {
        // Checkout is tested first, so a checked-out file that is also writable is reported as
        // checked out.
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED_BUT_WARN, ioFile,
                              "File is " + checkedOutFolderItem.getActivityState(), 1);
        return;
      }

      // A file on disk without a SyncDB entry is local-only and is never deleted. A missing file
      // with no entry passes on, and only its model state is cleaned.
      if (!isSynced && exists) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED, ioFile, "File is "
                                                                                     + VfsFolderItemLocationState.LOCAL_ONLY,
                              1);
        return;
      }

      if ((!isReadonly) && exists) {

        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED_BUT_WARN, ioFile,
                              "File is writable", 1);
        return;
      }

    }

    // Do the removal
    if (isSynced && exists && (!isCheckedOut) && isReadonly) {
      // Preview leaves exists true, which sends a preview of an existing file to the else branch
      // below.
      if (!preview) {
        // exists is reused to hold the state after the delete: a successful delete sets it to
        // false and lets the cleanup below run.
        exists = !(ioFile.delete());
        if (exists) {
          VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.FAILED, ioFile, null, 1);
          return;
        }
      }
    }

    // Non-preview runs always reach this line with exists false and no checkout. Either the file
    // was just deleted, or it was already missing while still registered in the SyncDB.
    if ((!exists) && (!isCheckedOut)) {

      // In case of preview return immediately
      if (preview) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SUCCEEDED, ioFile, "preview", 1);
        return;
      }

      // The order is SyncDB entry and sync time first, then the cached item, then the success log
      // and the REMOVED event.
      syncDB.removeEntry(localPath);
      syncDB.getSyncDbMget().setLastRemoteSyncTime(localPath, 0);

      VfsFolderItem folderItemWithLocalPath = vfsManager.getFolderItemCache()
                                                        .getFolderItemWithLocalPath(localPath);
      if (folderItemWithLocalPath != null) {

        if (folderItemWithLocalPath.asFile() != null) {
          ((VfsFile)(folderItemWithLocalPath.asFile())).setSyncedVersion(null);
        } else {
          VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.PENDING,
                                folderItemWithLocalPath,
                                "Reset synced version failed - file expected ("
                                  + folderItemWithLocalPath.getCategory() + ")", 1);
        }

        folderItemWithLocalPath.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
      }
      VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SUCCEEDED, ioFile, null, 1);
      // Listeners receive the removal by local path rather than by folder item, so they hear of it
      // even when no cached item existed.
      vfsManager.fireEventFolderItemContentChanged(localPath,
                                                   IVfsFolderItemListener2.ContentChangeReasons.REMOVED);

    } else {

      // A preview of an existing file ends here with a preview success; the exception below could
      // only be reached if the preconditions above changed.
      if (preview) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SUCCEEDED, ioFile, "preview", 1);
        return;
      }

      throw new IllegalStateException("Unreachable point");
    }
  }


  /**
   * Drops the SyncDB entries below a folder whose paths are neither checked out nor present on
   * disk, and resets the matching cached items to SERVER_ONLY with no synced version. Paths are
   * matched with a plain string prefix test against the absolute path of currentIoFolder. The
   * count and duration are logged at debug level.
   */
  private void garbageCollectOrphanedSyncEntriesBelowFolder(final VersionedFileSystemManager vfsManager,
                                                            final IVirtualFile currentIoFolder,
                                                            final SyncDB syncDB,
                                                            final Map checkedOutItemsByLocalPath) {

    String currentIoFolderPath = currentIoFolder.getAbsolutePath();

    LOCATION.debugT("Collecting orphaned sync enries below {0} ...",
                    new Object[] { currentIoFolderPath });

    long startTime = System.currentTimeMillis();
    int total = 0;

    // Paths are gathered first and removed in a second loop, so the SyncDB is not changed while
    // its resourcePaths iterator is still in use.
    ArrayList pathsOfOrphans = new ArrayList();

    Iterator pathsOfAllRegisteredResourcesIt = syncDB.resourcePaths();

    while (pathsOfAllRegisteredResourcesIt.hasNext()) {
      // total counts every registered path in the SyncDB, not only those below this folder; e.g.
      // 500 entries scanned with 3 orphans found logs "Collected 3 ... (out of 500)".
      total++;
      String localPath = (String)(pathsOfAllRegisteredResourcesIt.next());
      // step 1: check if child
      if (localPath.startsWith(currentIoFolderPath)) {
        // step 2: check if it is a checked out item
        if (!checkedOutItemsByLocalPath.containsKey(localPath)) {
          // step 3: check if on disk
          if (!vfsManager.getCurrentContext().getFileService().constructFile(localPath).exists()) {
            pathsOfOrphans.add(localPath);
          }
        }
      }
    }

    // now remove them
    for (int i = 0; i < pathsOfOrphans.size(); i++) {
      String localPath = (String)(pathsOfOrphans.get(i));

      // Update client model
      syncDB.removeEntry(localPath);
      syncDB.getSyncDbMget().setLastRemoteSyncTime(localPath, 0);

      VfsFolderItem folderItemWithLocalPath = vfsManager.getFolderItemCache()
                                                        .getFolderItemWithLocalPath(localPath);
      if (folderItemWithLocalPath != null) {

        // Files and folders both carry a synced version. Other item kinds are recorded as PENDING
        // but are still set to SERVER_ONLY.
        if (folderItemWithLocalPath.asFile() != null) {
          ((VfsFile)(folderItemWithLocalPath.asFile())).setSyncedVersion(null);
        } else if (folderItemWithLocalPath.asFolder() != null) {
          ((VfsFolder)(folderItemWithLocalPath.asFolder())).setSyncedVersion(null);
        } else {
          VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.PENDING,
                                folderItemWithLocalPath,
                                "Reset synced version failed - activity recorded folder item expected ("
                                  + folderItemWithLocalPath.getCategory() + ")");
        }

        folderItemWithLocalPath.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
      }

      // Logged against the bare path, which works whether or not a cached item existed for it.
      VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.PENDING, localPath,
                            "Removed orphaned sync entry");

    }

    long endTime = System.currentTimeMillis();
    LOCATION.debugT("Collected {0} orphaned sync enries (out of {1}) below {2} in {3}ms.",
                    new Object[] { new Integer(pathsOfOrphans.size()), new Integer(total),
                                  currentIoFolderPath, new Long(endTime - startTime) });
  }


  /**
   * Syncs the files touched by a closed activity to the versions that activity holds, each
   * resolved to its file in the given workspace. Non-file versions and versions with no
   * corresponding file are skipped. A failure on one file is logged and the rest continue.
   */
  public void syncActivityContent(IVfsActivity activity, IVfsWorkspace workspace)
    throws VfsException {
    // Versions are read through getElementsFromClosedActivity, so an open activity is rejected up
    // front with a VfsException.
    if (activity.isOpen()) {
      throw new VfsException("Cannot sync activity if activity is open. Try download activity.");
    }

    IVfsVersion[] versionsOfActivity = activity.getElementsFromClosedActivity();
    for (int j = 0; j < versionsOfActivity.length; j++) {
      if (versionsOfActivity[j].isFile()) {
        VfsFile fileToSync = (VfsFile)(versionsOfActivity[j].getCorrespondingFile(workspace));
        if (fileToSync != null) {
          try {
            // Passes true, so adaptSyncStateForPathToLocalRoot runs on each file after its content
            // has been written.
            syncToVersion(fileToSync, ((VfsVersion)(versionsOfActivity[j])).getDvVersion(), true);
          } catch (VfsException vex) {
            LogUtil.logCaughtException(LOCATION, vex);
          }
        }
      }
    }
  }


  /**
   * Folder sync dispatch: mounted folders go to the subclass's syncMountedFolder, and unmounted
   * ones are walked through the mount points below them.
   */
  public void sync(VfsFolder folderItem, final boolean forceSync, final boolean preview,
                   final boolean adaptSyncStateForPathToLocalRoot) throws VfsException {
    if (folderItem.isMounted()) {
      syncMountedFolder(folderItem, forceSync, preview, adaptSyncStateForPathToLocalRoot);
    } else {
      syncNotMountedFolder(folderItem, forceSync, preview);
    }
  }


  /**
   * Each mount point below is synced with adaptSyncStateForPathToLocalRoot false. Failures are
   * collected, so every mount point is tried before handleCollectedExceptions rethrows them.
   */
  private void syncNotMountedFolder(VfsFolder folderItem, final boolean forceSync,
                                    final boolean preview) throws VfsException {
    /* recurse */
    Collection mounts = FolderUtil.getMountPointFolderItemsBelow(folderItem);
    ArrayList ex = new ArrayList(mounts.size());
    Iterator mountsIt = mounts.iterator();
    while (mountsIt.hasNext()) {
      VfsFolder subFolder = (VfsFolder)(mountsIt.next());
      try {
        sync(subFolder, forceSync, preview, false);
      } catch (VfsException e) {
        ex.add(e);
        LogUtil.logCaughtException(LOCATION, e);
      }
    }
    handleCollectedExceptions(ex, folderItem);
  }


  /**
   * Hook for syncing a mounted folder; subclasses supply it and receive the same flags as the
   * public sync.
   */
  protected abstract void syncMountedFolder(VfsFolder folderItem, final boolean forceSync,
                                            final boolean preview,
                                            final boolean adaptSyncStateForPathToLocalRoot) throws VfsException;


  /**
   * Handles a folder whose server resource was deleted. Its SyncDB entry is removed in every case.
   * The local directory is deleted only when it is empty; the folder then becomes DELETED and is
   * removed from its cached parent. If the directory still has entries or cannot be deleted, the
   * folder is kept as LOCAL_ONLY with no synced version.
   */
  protected void removeDeletedFolder(VfsFolder folder) {

    // remove SyncDB entry in any case
    String localPath = folder.getLocalPath();
    SyncDB syncDB = folder.getContext().getSyncDb(localPath);
    syncDB.removeEntry(localPath);

    // only remove local folder if it has no other children
    if ((folder.m_localFile.listFiles()).length == 0) {
      if (folder.m_localFile.delete()) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SUCCEEDED, folder,
                              "Removed deleted folder");
        folder.setLocationState(VfsFolderItemLocationState.DELETED);
        folder.setSyncedVersion(null);

        /* in this case, also the parent must be updated */
        VfsFolderItem parentFolder = folder.getVfsManager()
                                           .getFolderItemCache()
                                           .getFolderItemWithLocalPath(PathUtilities.getParentPath(localPath,
                                                                                                   true,
                                                                                                   false));
        // The parent's child map is keyed by absolute remote path, so a one-entry map is passed to
        // removeFolderItems; listeners are then told that the parent's children changed.
        if ((parentFolder != null) && (parentFolder.asFolder() != null)) {
          Map map = new HashMap(1);
          map.put(folder.getAbsoluteRemotePath(), folder);
          ((VfsFolder)(parentFolder.asFolder())).removeFolderItems(map);

          folder.getVfsManager().fireEventFolderItemsAddedOrRemoved((parentFolder.asFolder()));
        }
      } else {
        VfsActionRecorder
          .log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED, folder,
               "Could not remove deleted folder (maybe some other process locks it).");
        // just remove info about location
        folder.setLocationState(VfsFolderItemLocationState.LOCAL_ONLY);
        folder.setSyncedVersion(null);
      }
    } else {
      VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SKIPPED, folder,
                            "Could not remove deleted folder, because it still contains local files");
      // just remove info about location
      folder.setLocationState(VfsFolderItemLocationState.LOCAL_ONLY);
      folder.setSyncedVersion(null);
    }
  }


  /**
   * Maps each child's name to its IVirtualFile. When listFiles gives null, for example for a
   * folder that does not exist yet, it returns an empty modifiable map. Callers remove entries
   * from the map as they match server children.
   */
  private Map constructLocalFilesByNameMap(final IVirtualFile ioFolder) {
    // Create Map: {localFileName, localFile}
    IVirtualFile[] currentChildren = ioFolder.listFiles();
    HashMap localFilesByName = new HashMap();
    if (currentChildren != null) {
      for (int i = 0; i < currentChildren.length; i++) {
        IVirtualFile currentChild = currentChildren[i];
        localFilesByName.put(currentChild.getName(), currentChild);
      }
      return localFilesByName;
    }
    return localFilesByName;
  }


  /**
   * Brings a local folder to the content of a historic version collection. Each historic member is
   * handled in turn, and a same-name local entry is taken out of the name map when it matches.
   * Files go through syncIoFileToX and subfolders through syncIoFolderToX, which recurses back
   * into this method. Local entries still in the map afterwards have no historic counterpart and
   * are removed from the client, and the cached parent drops the matching folder items.
   */
  private void syncIoFolderToDvCollection(final IVirtualFile currentIoFolder,
                                          final IVersionCollection historicDvCollection,
                                          final Map checkedOutItemsByLocalPath,
                                          final SyncDB syncDB, final IVfsWorkspace workspace)
    throws VfsException {

    Map currentLocalFilesByName = constructLocalFilesByNameMap(currentIoFolder);

    // A failed listing aborts the whole folder with a VfsException; the empty default only matters
    // while the call is in progress.
    IVersion[] historicDvChildResources = new IVersion[0];
    try {
      historicDvChildResources = historicDvCollection.listVersionMembers();
    } catch (VcmFailure ex) {
      throw new VfsException("Could not get historic DV children", ex);
    }
    for (int i = 0; i < historicDvChildResources.length; i++) {

      IVersion historicDvChildResource = historicDvChildResources[i];
      boolean isFile = false;
      try {
        // A member whose type cannot be read is reported and skipped. Its name stays in the name
        // map, so a same-name local entry is treated as having no counterpart and goes through
        // removal below.
        isFile = historicDvChildResource.isFile();
      } catch (VcmFailure ex1) {
        // log and skip this one
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
                              historicDvChildResource.getDecodedPath(), "could not test whether file");
        continue;
      }
      if (isFile) {

        syncIoFileToX(currentIoFolder, historicDvChildResource, currentLocalFilesByName, syncDB,
                      checkedOutItemsByLocalPath, workspace);
      } else {

        syncIoFolderToX(currentIoFolder, historicDvChildResource, currentLocalFilesByName, syncDB,
                        checkedOutItemsByLocalPath, workspace);
      }
    }

    // The remaining local files have no historic counterpart. Remove them from client.

    FolderItemCache folderItemCache = ((VersionedFileSystemManager)(workspace.getVersionedFileSystemManager())).getFolderItemCache();

    VfsFolderItem currentVfsParentFolderItem = folderItemCache.getFolderItemWithLocalPath(currentIoFolder.getAbsolutePath());

    Map nonDeletedRemoteNamesOfRemovedHandledLocalFolderItems = new HashMap();
    Iterator currentLocalFilesByNameIt = currentLocalFilesByName.values().iterator();

    while (currentLocalFilesByNameIt.hasNext()) {
      IVirtualFile currentIoChild = (IVirtualFile)(currentLocalFilesByNameIt.next());

      // Removal follows the usual rules, so checked-out, local-only and writable leftovers
      // survive; the cache is looked up afterwards to see how each child was handled.
      removeIoObjectFromClient(((VersionedFileSystemManager)(workspace.getVersionedFileSystemManager())),
                               currentIoChild, syncDB, checkedOutItemsByLocalPath, false);

      VfsFolderItem handledChildFolderItem = folderItemCache.getFolderItemWithLocalPath(currentIoChild.getAbsolutePath());
      if (handledChildFolderItem != null) {
        // Only children whose cached item has no DeltaV resource, or a deleted one, are collected
        // for removal from the parent. The keys are absolute remote paths, as the other
        // removeFolderItems calls in this class use.
        if ((handledChildFolderItem.m_dvVcr == null)
            || VfsActivityRecordedFolderItem.isDvResourceDeleted(handledChildFolderItem.m_dvVcr)) {
          nonDeletedRemoteNamesOfRemovedHandledLocalFolderItems.put(
                                                                    handledChildFolderItem.getAbsoluteRemotePath(),
                                                                    handledChildFolderItem);
        }
      }
    }

    // The parent may be a folder or the workspace root. Either way listeners are told its children
    // changed, even when the map is empty.
    if (currentVfsParentFolderItem != null) {
      if (currentVfsParentFolderItem.asFolder() != null) {
        ((VfsFolder)(currentVfsParentFolderItem)).removeFolderItems(nonDeletedRemoteNamesOfRemovedHandledLocalFolderItems);
      } else if (currentVfsParentFolderItem.asWorkspace() != null) {
        ((VfsWorkspace)(currentVfsParentFolderItem)).removeFolderItems(nonDeletedRemoteNamesOfRemovedHandledLocalFolderItems);
      }

      currentVfsParentFolderItem.getVfsManager()
                                .fireEventFolderItemsAddedOrRemoved(((currentVfsParentFolderItem).asGenericFolder()));
    }
  }


  /**
   * Syncs one historic subfolder. It resolves the subfolder's version collection, recurses into
   * it, makes sure the local directory exists, and records the historic version URL and
   * last-modified time in the SyncDB. If resolving or recursing fails, the failure is logged and
   * the subfolder is skipped without touching its SyncDB entry.
   */
  private void syncIoFolderToX(final IVirtualFile currentIoFolder,
                               final IVersion historicDvVersion, final Map currentLocalFilesByName,
                               final SyncDB syncDB, final Map checkedOutItemsByLocalPath,
                               final IVfsWorkspace workspace) {

    // Retrieve versioned collection to which the current folder is to be synced
    IVersionCollection historicDvVersionCollection = null;
    try {
      historicDvVersionCollection = VersionCollectionFactory.createVersionCollection(historicDvVersion.getConnectionTemplID(),
                                                                                     historicDvVersion.getDecodedPath(),
                                                                                     PathEncodingFlag.DECODED);
    } catch (VcmFailure ex) {
      // log and skip this one
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
                            historicDvVersion.getDecodedPath(), "could not create versioned collection",
                            2);
      return;
    }

    // Sync sub folder to its historic collection
    {
      try {
        // The recursion runs before the directory is created below. For a new folder the child map
        // is simply empty, and file syncs create their parent directories themselves.
        syncIoFolderToDvCollection(workspace.getContext()
                                            .getFileService()
                                            .constructFile(currentIoFolder, historicDvVersion.getName()),
                                   historicDvVersionCollection, checkedOutItemsByLocalPath, syncDB,
                                   workspace);
      } catch (VfsException ex) {
        // log and skip this one
        LogUtil.logCaughtException(LOCATION, ex);
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
                              historicDvVersion.getDecodedPath(), ex.getMessage(), 2);
        return;
      }
    }

    // Create local folder if it does not already exist. If it exists remove its
    // entry from the current local files container.
    IVirtualFile sameNameIoFolder = workspace.getContext()
                                             .getFileService()
                                             .constructFile(currentIoFolder, historicDvVersion.getName());
    // A matching local entry is taken out of the map, so the caller does not remove it as a
    // leftover.
    if (currentLocalFilesByName.containsKey(historicDvVersion.getName())) {
      currentLocalFilesByName.remove(historicDvVersion.getName());
    } else {
      sameNameIoFolder.mkdirs();
    }

    // Update syncDB
    SyncEntry syncEntry = syncDB.getEntry(sameNameIoFolder.getAbsolutePath());
    if (syncEntry == null) {
      // New folder entries get the placeholder object ID; file entries take the version's XCM
      // object ID in syncToVersion.
      syncEntry = syncDB.createEntry(sameNameIoFolder.getAbsolutePath(), "UNKNOWN_OBJECT_ID");
    }
    // Epoch 0 stays as the time if lastModified fails. The failure is only logged, and the entry
    // is still written with time 0.
    Date lastModfiedDate = new Date(0);
    try {
      lastModfiedDate = historicDvVersion.lastModified();
    } catch (VcmFailure ex) {
      // Just log for this Exception
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.ERROR_LOG,
                            historicDvVersion.getDecodedPath(), ex.getMessage(), 2);
    }

    syncEntry.setVersionUrlAndRemoteSyncTime(historicDvVersion.getPersistentURL(),
                                             lastModfiedDate.getTime());
    syncDB.getSyncDbMget().setLastRemoteSyncTime(sameNameIoFolder.getAbsolutePath(),
                                                 lastModfiedDate.getTime());

    // Adapt client model for current folder. Get affected VfsFolder
    VfsFolderItem currentVfsFolder = ((VersionedFileSystemManager)(workspace.getVersionedFileSystemManager())).getFolderItemCache()
                                                                                                               .getFolderItemWithLocalPath(currentIoFolder.getAbsolutePath());

    // The cached item looked up here is at currentIoFolder's path, that is, the folder being
    // synced into, not the subfolder just created.
    if (currentVfsFolder != null && currentVfsFolder.asActivityRecordedFolderItem() != null) {
      VfsActivityRecordedFolderItem currVfsFolder = (VfsActivityRecordedFolderItem)(currentVfsFolder.asActivityRecordedFolderItem());
      // Invalidation is needed when no synced version is recorded or its last-modified time
      // differs, e.g. 5000 ms recorded against a historic 6000 ms. The item then gets a new
      // VfsVersion and becomes SYNCED_TO_FORMER.
      boolean needInvalidation = false;
      if (currVfsFolder.getSyncedVersion() != null) {
        if (currVfsFolder.getSyncedVersion().getLastModifiedDate().getTime() != lastModfiedDate.getTime()) {
          needInvalidation = true;
        }

      } else {
        needInvalidation = true;
      }
      if (needInvalidation) {
        currVfsFolder.setSyncedVersion(new VfsVersion((VersionedFileSystemManager)(workspace.getVersionedFileSystemManager()),
                                                      historicDvVersion));
        currVfsFolder.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
      }
    }
  }


  /**
   * Syncs one historic file into the local folder. A same-name local file is taken out of the name
   * map, and it is overwritten only if its SyncDB entry says it is synced, its remote sync time
   * differs from the historic last-modified time, and it is not checked out. When no local file
   * has that name, the file is created from the historic version.
   */
  private void syncIoFileToX(final IVirtualFile currentIoFolder,
                             final IVersion historicDvChildResource,
                             final Map currentLocalFilesByName, final SyncDB syncDB,
                             final Map checkedOutItemsByLocalPath, final IVfsWorkspace workspace)
    throws VfsException {

    if (currentLocalFilesByName.containsKey(historicDvChildResource.getName())) {

      IVirtualFile sameNameLocalIoFile = (IVirtualFile)(currentLocalFilesByName.remove(historicDvChildResource.getName()));

      SyncEntry syncEntry = syncDB.getEntry(sameNameLocalIoFile.getAbsolutePath());

      // A local file without a synced entry is treated as local-only and left as it is; since it
      // was taken out of the map, it is not deleted later either.
      if (syncEntry == null || !(syncEntry.isSynced())) {
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN,
                              sameNameLocalIoFile, "File is "
                                                     + VfsFolderItemLocationState.LOCAL_ONLY, 1);
        return;

      }
      Date historicLastModified = null;
      try {
        historicLastModified = historicDvChildResource.lastModified();
      } catch (VcmFailure ex) {
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, sameNameLocalIoFile,
                              "could not get last modified", 1);
        return;

      }
      // Equal times mean the file already holds this version, e.g. entry time 1700 and historic
      // time 1700; no content is fetched.
      if (syncEntry.getRemoteSyncTime() == historicLastModified.getTime()) {
        // nothing to do
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, sameNameLocalIoFile,
                              "already synced", 1);
        return;
      }
      // The checkout test comes after the time test, so a checked-out file already at the wanted
      // time is logged as synced, not as checked out.
      if (checkedOutItemsByLocalPath.get(sameNameLocalIoFile.getAbsolutePath()) != null) {
        VfsActivityRecordedFolderItem checkedOutFolderItem = (VfsActivityRecordedFolderItem)checkedOutItemsByLocalPath.get(sameNameLocalIoFile.getAbsolutePath());
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN,
                              checkedOutFolderItem,
                              "File is " + checkedOutFolderItem.getActivityState());
        return;
      }

      syncToVersion(sameNameLocalIoFile, historicDvChildResource,
                    ((VersionedFileSystemManager)(workspace.getVersionedFileSystemManager())),
                    syncDB);

    } else {
      // no local file with this name yet: create it by syncing
      IVirtualFile sameNameLocalIoFile = workspace.getContext()
                                                  .getFileService()
                                                  .constructFile(currentIoFolder,
                                                                 historicDvChildResource.getName());
      syncToVersion(sameNameLocalIoFile, historicDvChildResource,
                    ((VersionedFileSystemManager)(workspace.getVersionedFileSystemManager())),
                    syncDB);
    }
  }


  /**
   * Syncs a folder to its state at the given calendar time. An unmounted folder delegates to each
   * mount point below, and the first failure stops that loop. A mounted folder whose historic
   * collection did not exist at that time is removed from the client; otherwise its tree is synced
   * through syncIoFolderToDvCollection and its path state is adapted.
   */
  public void syncToCalendar(final VfsFolder folderItem, final Calendar calendar)
    throws VfsException {
    if (!(folderItem.isMounted())) {
      Collection mounts = FolderUtil.getMountPointFolderItemsBelow(folderItem);
      Iterator mountsIt = mounts.iterator();
      while (mountsIt.hasNext()) {
        VfsFolder vfsFolder = (VfsFolder)(mountsIt.next());
        syncToCalendar(vfsFolder, calendar);
      }
      return;
    }

    IVersionCollection historicDvCollection = getDvVersionCollection(folderItem, calendar);

    // Null comes from the 404 handling in getDvVersionCollection, meaning no collection existed at
    // that time.
    if (historicDvCollection == null) {
      removeFromClient(folderItem);
    } else {

      IVirtualFile currentIoFolder = folderItem.getLocalFile();

      // Built from the whole workspace; lookups are by absolute local path, so only the entries
      // below this folder are ever hit.
      Map checkedOutItemsByLocalPath = FolderUtil.constructCheckedOutItemsByLocalPathMap(folderItem.getWorkspace());

      syncIoFolderToDvCollection(currentIoFolder, historicDvCollection, checkedOutItemsByLocalPath,
                                 folderItem.getSyncDB(), folderItem.getWorkspace());
      folderItem.adaptSyncStateForPathToLocalRoot();
    }

  }


  /**
   * Dispatches a child item to the matching sync overload. Folders and files get
   * adaptSyncStateForPathToLocalRoot false, and the calling workspace sync adapts its own path
   * afterwards.
   */
  protected void syncFolderItem(VfsFolderItem folderItem, final boolean forceSync,
                                final boolean preview) throws VfsException {

    if (folderItem.asFolder() != null) {
      sync((VfsFolder)(folderItem.asFolder()), forceSync, preview, false);
    } else if (folderItem.asFile() != null) {
      sync((VfsFile)(folderItem.asFile()), forceSync, preview, false);
    } else if (folderItem.asWorkspace() != null) {
      sync((VfsWorkspace)(folderItem.asWorkspace()), forceSync, preview);
    } else if (folderItem.asWorkspaceFolder() != null) {
      sync((VfsWorkspaceFolder)(folderItem.asWorkspaceFolder()), forceSync, preview);
    } else {
      // An item of no known category stops the sync with an unchecked exception, which is not
      // collected the way VfsExceptions are.
      throw new IllegalStateException("Unknown folder item category: "
                                      + folderItem.getCategory());
    }
  }


  /**
   * Syncs a workspace folder to latest; the same object serves as both the folder item and the
   * generic folder passed on.
   */
  public void sync(VfsWorkspaceFolder workspaceFolder, final boolean forceSync, final boolean preview)
    throws VfsException {
    syncWorkspaceOrWorkspaceFolder(workspaceFolder, workspaceFolder, forceSync, preview);
  }


  /**
   * Shared sync for workspaces and workspace folders. For a mounted item it creates the local
   * directory if needed, refreshes the children and syncs each one, collecting failures. It then
   * marks the item SYNCED_TO_LATEST and writes a placeholder SyncDB entry, and only after that
   * rethrows the collected failures. An unmounted item syncs the mount points below it with
   * adaptSyncStateForPathToLocalRoot true.
   */
  private void syncWorkspaceOrWorkspaceFolder(VfsFolderItem workspaceOrWorkspaceFolder,
                                              final IVfsGenericFolder genericFolder,
                                              final boolean forceSync, final boolean preview)
    throws VfsException {

    // A DELETED workspace or workspace folder is an error here, not a skip as it is for files.
    if (workspaceOrWorkspaceFolder.getLocationState() == VfsFolderItemLocationState.DELETED) {
      throw new VfsException("Folder is deleted");
    }

    // Captured before mkdirs, so the location-state event can report the previous state.
    VfsFolderItemLocationState oldState = workspaceOrWorkspaceFolder.getLocationState();

    if (workspaceOrWorkspaceFolder.isMounted()) {

      // Create the folder for workspace or folder or sub-folder
      boolean madeDirs = workspaceOrWorkspaceFolder.m_localFile.mkdirs();
      // The state change and event happen only when mkdirs reports true.
      if (madeDirs) {
        workspaceOrWorkspaceFolder.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
        workspaceOrWorkspaceFolder.getVfsManager()
                                  .fireEventFolderItemLocationStateChanged(workspaceOrWorkspaceFolder,
                                                                           oldState);

      }

      try {
        genericFolder.refreshFolderItems();
      } catch (VfsException ex) {
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
                              workspaceOrWorkspaceFolder, ex.getMessage());
        // The thrown exception carries the browse path; the original message goes only to the
        // action recorder.
        throw new VfsException("Sync (getting children) failed: "
                               + workspaceOrWorkspaceFolder.getBrowsePath());
      }

      IVfsFolderItem[] children = genericFolder.getFolderItems();

      /* recurse */
      ArrayList ex = new ArrayList(children.length);
      for (int i = 0; i < children.length; i++) {
        VfsFolderItem childFolderItem = (VfsFolderItem)(children[i]);
        try {

          // Child failures are collected rather than thrown, so every child is attempted.
          syncFolderItem(childFolderItem, forceSync, preview);
        } catch (VfsException e) {
          ex.add(e);
          LogUtil.logCaughtException(LOCATION, e);
        }
      }

      // Set the state of the workspace to SYNCED_TO_LATEST
      workspaceOrWorkspaceFolder.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);

      // The state was set to SYNCED_TO_LATEST even if some children failed; those failures surface
      // only through handleCollectedExceptions at the end.
      SyncDB syncDB = workspaceOrWorkspaceFolder.getContext()
                                                .getSyncDb(workspaceOrWorkspaceFolder.getLocalPath());
      SyncEntry syncEntry = syncDB.getEntry(workspaceOrWorkspaceFolder.getLocalPath());
      if (syncEntry == null) {
        syncEntry = syncDB.createEntry(workspaceOrWorkspaceFolder.getLocalPath(),
                                       "UNKNOWN_OBJECT_ID");
      }
      // Writes the placeholder version URL with remote time 1, the same pair the file sync's
      // failure path writes for files still on disk.
      syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1);
      workspaceOrWorkspaceFolder.adaptSyncStateForPathToLocalRoot();

      // Rethrown last, after the state and the SyncDB entry have already been written.
      handleCollectedExceptions(ex, workspaceOrWorkspaceFolder);
    } else {
      /* recurse */
      Collection mounts = FolderUtil.getMountPointFolderItemsBelow(genericFolder);
      ArrayList ex = new ArrayList(mounts.size());
      Iterator mountsIt = mounts.iterator();
      while (mountsIt.hasNext()) {
        VfsFolder subFolder = (VfsFolder)(mountsIt.next());
        try {
          // Mount points below an unmounted item pass true, so each one adapts the path state up
          // to its local root itself.
          sync(subFolder, forceSync, preview, true);
        } catch (VfsException e) {
          ex.add(e);
          LogUtil.logCaughtException(LOCATION, e);
        }
      }
      handleCollectedExceptions(ex, workspaceOrWorkspaceFolder);
    }
  }


  /**
   * Syncs a workspace to latest through the shared workspace routine.
   */
  public void sync(VfsWorkspace workspace, final boolean forceSync, final boolean preview)
    throws VfsException {
    syncWorkspaceOrWorkspaceFolder(workspace, workspace, forceSync, preview);
  }


  /**
   * Turns the failures collected during a recursive sync into at most one exception. With none it
   * returns, a single failure is rethrown unchanged, and two or more are wrapped in a new
   * INFO-severity VfsException that names the folder's browse path and carries all of them as
   * causes; e.g. three failed mount points give one exception with three causes.
   */
  protected void handleCollectedExceptions(ArrayList collectedExceptions,
                                           final IVfsFolderItem folderItem) throws VfsException {
    switch (collectedExceptions.size()) {
      case 0:
        return;
      case 1:
        throw (VfsException)(collectedExceptions.get(0));
      default:
        throw new VfsException(ExceptionSeverity.INFO,
                               ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER,
                               new Object[] { "Sync failures below: "
                                                + folderItem.getBrowsePath() },
                               (Throwable[])(collectedExceptions.toArray(new Throwable[collectedExceptions.size()])));
    }
  }


  /**
   * Calendar sync for a workspace, following the folder overload but using the workspace root as
   * the historic path. If the root collection did not exist at that time, the whole workspace is
   * removed from the client.
   */
  public void syncToCalendar(VfsWorkspace workspace, Calendar calendar) throws VfsException {

    // The workspace is used both as a folder item (mount state, local file, SyncDB) and as a
    // generic folder (mount points, historic path).
    VfsFolderItem workspaceAsFolderItem = workspace;
    IVfsGenericFolder genericFolder = workspace;

    if (!(workspaceAsFolderItem.isMounted())) {
      Collection mounts = FolderUtil.getMountPointFolderItemsBelow(genericFolder);
      Iterator mountsIt = mounts.iterator();
      while (mountsIt.hasNext()) {
        VfsFolder vfsFolder = (VfsFolder)(mountsIt.next());
        syncToCalendar(vfsFolder, calendar);
      }
      return;
    }

    IVersionCollection historicDvCollection = getDvVersionCollection(genericFolder, calendar);
    if (historicDvCollection == null) {
      removeFromClient(workspace);
      return;
    }

    IVirtualFile currentIoFolder = workspaceAsFolderItem.getLocalFile();
    Map checkedOutItemsByLocalPath = FolderUtil.constructCheckedOutItemsByLocalPathMap(workspace);
    syncIoFolderToDvCollection(currentIoFolder, historicDvCollection, checkedOutItemsByLocalPath,
                               workspaceAsFolderItem.getSyncDB(), workspace);
    workspaceAsFolderItem.adaptSyncStateForPathToLocalRoot();

  }


  /**
   * Brings one file to the latest remote version. NOT_MOUNTED and DELETED files are skipped even
   * under forceSync. Without forceSync, local-only files and files already in sync are skipped,
   * and files that became writable fail. Checked-out files only get a report, and a file whose
   * remote resource is deleted is removed locally. Otherwise the content is downloaded into the
   * read-only local file and the SyncDB entry, synced version and location state are updated; the
   * finally block records a failed state if the download did not finish.
   */
  public void sync(VfsFile fileItem, final boolean forceSync, final boolean preview,
                   final boolean adaptSyncStateForPathToLocalRoot) throws VfsException {

    if (!forceSync) {
      if (fileItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
        // A local-only file that clashes with a remote name is reported as a warning; other
        // local-only files are a plain skip.
        if (fileItem.hasLocalRemoteNameClash()) {
          VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN, fileItem,
                                "File has local-remote name clash");
        } else {
          VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, fileItem, "File is "
                                                                                          + fileItem.getLocationState());
        }
        return;
      }
    }

    // These two states are skipped whatever forceSync says.
    if ((fileItem.getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED)
        || (fileItem.getLocationState() == VfsFolderItemLocationState.DELETED)) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, fileItem, "File is "
                                                                                    + fileItem.getLocationState());
      return;
    }

    // refresh the VCR so that the latest remote state is seen
    if (fileItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      // A checked-out file keeps its current VCR; it only gets the report below.
      fileItem.replaceDvVcrByReplacingVcrAndRefresh();
    }

    String localPath = fileItem.getLocalPath();

    // something else to be synced? check syncDB
    SyncDB syncDB = fileItem.getWorkspace().getContext().getSyncDb(localPath);

    SyncEntry syncEntry = syncDB.getEntry(localPath);

    if (fileItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      // For a checked-out file, getShouldDate only decides the report: a pending remote change
      // gives a warning and no change gives a plain skip. Nothing is written.
      if (getShouldDate(fileItem, syncEntry) != null) {
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN, fileItem,
                              "File is " + fileItem.getActivityState());
      } else {
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, fileItem,
                              "File is in sync");
      }

      return;
    }

    // A deleted remote resource is handled before the date check, so even forceSync removes the
    // local copy instead of fetching it.
    if (VfsActivityRecordedFolderItem.isDvResourceDeleted(fileItem.m_dvVcr)) {
      if (!preview) {
        // removeDeletedFile is called with false, so the item ends up DELETED and leaves its
        // cached parent.
        removeDeletedFile(fileItem, syncDB, false);
      } else {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SUCCEEDED, fileItem,
                              "preview-only");
      }
      return;
    }

    Date shouldDate = null;
    if (!forceSync) {
      // Null means either in sync or a date that could not be read. Under forceSync the date stays
      // null here, and getContent reads it from the VCR instead.
      shouldDate = getShouldDate(fileItem, syncEntry);
      if (shouldDate == null) {
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, fileItem,
                              "File is in sync");
        return;
      }

      // Fail if the local file has become writable
      if (fileItem.m_localFile.canWrite(false)) {
        // Under forceSync this test is skipped; unlike the skip cases above, it raises an
        // exception.
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, fileItem,
                              "File is writable");
        throw new VfsException("Sync failed (file is writable): " + fileItem.getLocalPath());
      }
    }

    // Recorded before writing, so the result is logged and announced as UPDATE or CREATE.
    boolean fileExisted = fileItem.m_localFile.exists();

    if (!preview) {
      IVirtualFile ioFolder = fileItem.m_localFile.getParentFile();
      // Parent directories are created, and adaptSyncStateForPathToLocalRoot runs, before the
      // download starts rather than after it.
      ioFolder.mkdirs();
      if (adaptSyncStateForPathToLocalRoot) {
        fileItem.adaptSyncStateForPathToLocalRoot();
      }

      if (fileExisted) {
        // An existing synced file is read-only, so it is made writable before getContent
        // overwrites it; getContent sets it read-only again.
        fileItem.m_localFile.setWritable();
      }
    } else {
      // Preview ends here without touching the SyncDB; parent directories and path state are left
      // alone too.
      if (fileExisted) {
        VfsActionRecorder.log(VfsActionType.UPDATE, VfsActionStatus.SUCCEEDED, fileItem,
                              "preview-only");
      } else {
        VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.SUCCEEDED, fileItem,
                              "preview-only");
      }
      return;
    }

    String propfindEtag = null;

    boolean gettingContentSucceeded = false;
    try {
      // The PROPFIND entity tag is taken before the download, so getContent can check that the
      // downloaded content belongs to the same version.
      propfindEtag = fileItem.m_dvVcr.getEntityTag();
    } catch (VcmFailure ex) {
      LogUtil.logException(LOCATION, ex);
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, fileItem,
                            "Can't get entity tag from VCR for file: " + ex.getMessage());
      throw new VfsException("Sync failed (can't get entity tag from VCR for file): "
                             + fileItem.getBrowsePath());
    }

    try {

      try {
        shouldDate = getContent(fileItem, propfindEtag, shouldDate);
      } catch (VcmFailure ex6) {
        // On a 404 (not found) the file is made read-only first, because removeDeletedFile refuses
        // writable files, and is then removed as deleted. The return still passes through the
        // finally block below with gettingContentSucceeded false.
        if (ex6.getStatusCode() == 404) {
          fileItem.m_localFile.setReadOnly();
          removeDeletedFile(fileItem, syncDB, false);
          return;
        }
        // Other VcmFailures go to the outer VcmFailure handler without the retry.
        throw ex6;
      } catch (Exception ex) {
        // retry once
        LogUtil.logException(LOCATION, ex);
        // Any other failure, including the tag-mismatch VfsException from getContent, gets exactly
        // one retry with a fresh entity tag. The file is made writable again because getContent
        // leaves it read-only. A second failure goes to the outer handlers.
        if (fileItem.m_localFile.exists()) {
          fileItem.m_localFile.setWritable();
        }
        propfindEtag = fileItem.m_dvVcr.getEntityTag();
        shouldDate = getContent(fileItem, propfindEtag, shouldDate);
      }

      // Set only once the content is on disk; the bookkeeping after it is not undone by the
      // finally block.
      gettingContentSucceeded = true;

      // The synced version is the VCR's active version. Its persistent URL and shouldDate go into
      // the SyncDB entry, which is created with the file's object ID when missing.
      IVersion dvVersion = fileItem.m_dvVcr.getAsVersionControlled().getActiveVersion();
      fileItem.setSyncedVersion(new VfsVersion(fileItem.getVfsManager(), dvVersion));

      String historicVersionPurl = dvVersion.getPersistentURL();
      if (syncEntry == null) {
        syncEntry = syncDB.createEntry(localPath, fileItem.getObjectID());
      }
      // shouldDate here is the value getContent returned, which is the VCR's last-modified time
      // when no date was passed in.
      syncEntry.setVersionUrlAndRemoteSyncTime(historicVersionPurl, shouldDate.getTime());
      syncDB.getSyncDbMget().setLastRemoteSyncTime(localPath, shouldDate.getTime());

      fileItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);

      if (fileExisted) {
        VfsActionRecorder.log(VfsActionType.UPDATE, VfsActionStatus.SUCCEEDED, fileItem, null);
        // Listeners get UPDATED for a file that existed before and ADDED for a new one.
        fileItem.getVfsManager()
                .fireEventFolderItemContentChanged(localPath,
                                                   IVfsFolderItemListener2.ContentChangeReasons.UPDATED);
      } else {
        VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.SUCCEEDED, fileItem, null);
        fileItem.getVfsManager()
                .fireEventFolderItemContentChanged(localPath,
                                                   IVfsFolderItemListener2.ContentChangeReasons.ADDED);
      }
    } catch (IOException ex2) {
      String msg = "Writing failed on file \"" + localPath + "\"";
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, fileItem,
                            "Writing local content failed (" + ex2.getMessage() + ")");
      throw new VfsException(msg, ex2);
    } catch (VcmFailure ex3) {
      String msg = "Getting content failed for remote file \"" + localPath + "\"";
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, fileItem,
                            "Getting remote content failed (" + ex3.getMessage() + ")");
      throw new VfsException(msg, ex3);

    } catch (VfsException x) {

      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, fileItem, x.getMessage());
      throw x;

    } finally {
      // On any failure before gettingContentSucceeded is set, the remote sync time is zeroed. A
      // file still on disk keeps a SyncDB entry with the placeholder URL and time 1 and becomes
      // SYNCED_TO_FORMER; a missing file loses its entry and becomes SERVER_ONLY.
      if (!gettingContentSucceeded) {
        // set syncDb entry to failed state
        syncDB.getSyncDbMget().setLastRemoteSyncTime(localPath, 0);

        if (fileItem.m_localFile.exists()) {

          if (syncEntry == null) {
            syncEntry = syncDB.createEntry(localPath, fileItem.getObjectID());
          }
          syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1);

          fileItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);

        } else {

          syncDB.removeEntry(fileItem.getLocalPath());

          fileItem.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);

        }
      }
    }

  }


  /**
   * Syncs one file to its version at the calendar time. If no version existed then (404), the file
   * is removed from the client instead.
   */
  public void syncToCalendar(VfsFile fileItem, final Calendar calendar,
                             final boolean adaptSyncStateForPathToLocalRoot) throws VfsException {

    IVersion dvVersion = getDvVersion(fileItem, calendar);
    if (dvVersion != null) {
      syncToVersion(fileItem, dvVersion, adaptSyncStateForPathToLocalRoot);
    } else {
      removeFromClient(fileItem);
    }
  }


  /**
   * Returns the remote last-modified date the file should be synced to, or null when nothing needs
   * fetching. It returns null when the date cannot be read, or when the SyncDB entry's remote sync
   * time is at or after that date and the local file exists. Example: an entry at 2000 against a
   * remote 1500 gives null, but the same entry with the local file deleted returns 1500, so the
   * file is fetched again.
   */
  private Date getShouldDate(final VfsFile fileItem, final SyncEntry syncEntry) {
    Date shouldDate = null;
    try {
      shouldDate = fileItem.m_dvVcr.lastModified();
    } catch (VcmFailure ex) {
      LogUtil.logException(LOCATION, ex);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.ERROR_LOG, fileItem,
                            "Can't get lastmodified date from VCR for file");
      return null;
    }
    if (syncEntry != null) {
      if (syncEntry.getRemoteSyncTime() >= shouldDate.getTime()) {
        if (fileItem.m_localFile.exists()) {
          // already synced to correct version
          return null;
        }
      }
    }
    return shouldDate;
  }


  /**
   * Removes the local copy of a file whose remote resource is gone; a writable file is reported
   * and left untouched. With isSyncedToCalendarSync false, the item gets a deleted VCR if it lacks
   * one, becomes DELETED and is removed from its cached parent. With true, only the remote sync
   * time is zeroed and the item becomes SERVER_ONLY. Either way the SyncDB entry and the synced
   * version are cleared and a REMOVED event fires.
   */
  private void removeDeletedFile(final VfsFile fileItem, final SyncDB syncDB,
                                 boolean isSyncedToCalendarSync) {

    if (fileItem.m_localFile.canWrite(false)) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, fileItem, "File is writable");
      return;
    }
    fileItem.m_localFile.delete();
    if (!isSyncedToCalendarSync) {
      if (!VfsActivityRecordedFolderItem.isDvResourceDeleted(fileItem.m_dvVcr)) {
        try {
          // A failure to build the deleted VCR is only logged; the item is still marked DELETED.
          fileItem.setVcrResource(VfsActivityRecordedFolderItem.createDeletedVcrResource((VfsWorkspace)(fileItem.getWorkspace()),
                                                                                         fileItem.getObjectID()));
        } catch (VfsException ex) {
          LogUtil.logCaughtException(LOCATION, ex);
        }

      }
      fileItem.setLocationState(VfsFolderItemLocationState.DELETED);
    } else {
      syncDB.getSyncDbMget().setLastRemoteSyncTime(fileItem.getLocalPath(), 0);
    }

    syncDB.removeEntry(fileItem.getLocalPath());

    VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.SUCCEEDED, fileItem, null);

    if (!isSyncedToCalendarSync) {
      fileItem.setLocationState(VfsFolderItemLocationState.DELETED);

      // in this case, also the parent must be updated
      VfsFolderItem parentFolder = fileItem.getVfsManager()
                                           .getFolderItemCache()
                                           .getFolderItemWithLocalPath(PathUtilities.getParentPath(fileItem.getLocalPath(),
                                                                                                   true,
                                                                                                   false));

      // The cached parent drops this file from its children, keyed by absolute remote path, and
      // listeners are told that the parent changed.
      if ((parentFolder != null) && (parentFolder.asFolder() != null)) {
        Map map = new HashMap(1);
        map.put(fileItem.getAbsoluteRemotePath(), fileItem);
        ((VfsFolder)(parentFolder.asFolder())).removeFolderItems(map);

        fileItem.getVfsManager().fireEventFolderItemsAddedOrRemoved(parentFolder.asFolder());
      }
    } else {
      // In the calendar case the item stays in its parent and becomes SERVER_ONLY.
      fileItem.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
    }
    fileItem.setSyncedVersion(null);
    fileItem.getVfsManager().fireEventFolderItemContentChanged(fileItem.getLocalPath(),
                                                               IVfsFolderItemListener2.ContentChangeReasons.REMOVED);

  }


  /**
   * Streams the VCR's content into the local file and returns the date used for its timestamp. The
   * entity tag returned by the GET is compared with propfindEtag. On a mismatch the VCR is
   * refreshed and the content is fetched again into a discarding stream just to read the tags. The
   * finally block always closes the stream, sets the timestamp and makes the file read-only, and
   * it deletes the file when the tags could not be reconciled.
   */
  private Date getContent(final VfsFile fileItem, final String propfindEtag, Date shouldDate)
    throws VcmFailure, IOException, VfsException {
    IVirtualFile ioFile = fileItem.m_localFile;

    IResource dvVcr = fileItem.m_dvVcr;

    if (shouldDate == null) {
      // With no date passed in, the VCR's own last-modified date is used. If that is null, the
      // file is made read-only and a VcmFailure is thrown before anything is written.
      shouldDate = dvVcr.lastModified();
      if (shouldDate == null) {
        ioFile.setReadOnly();
        throw new VcmFailure("Could not get lastModified date.");
      }
    }

    LazyBufferedFileOutputStream fileOut = new LazyBufferedFileOutputStream(ioFile);
    boolean fileFailure = false;

    try {
      String contentEtag = dvVcr.getAsFile().getContent(fileOut);
      fileOut.forceFlush();

      if (!propfindEtag.equals(contentEtag)) {
        // retry 1x

        dvVcr.refresh();
        String propfindEtag2 = dvVcr.getEntityTag();
        String contentEtag2 = dvVcr.getAsFile().getContent(new OutputStream() {

          public void write(int b) throws IOException {
            // discard the content, only the etag is needed
          }
        });

        // The mismatch is treated as a foreign check-in when the PROPFIND tag moved between the
        // two reads and the second GET tag either changed too or now equals the new PROPFIND tag;
        // e.g. PROPFIND A, GET B, then PROPFIND C and GET C. shouldDate is read again first, so
        // the finally block stamps the kept file with the newer date.
        if (!propfindEtag2.equals(propfindEtag)
            && (!contentEtag2.equals(contentEtag) || contentEtag2.equals(propfindEtag2))) {
          shouldDate = dvVcr.lastModified();

          throw new VfsException(
                                 "Can't handle two consecutive (foreign) checkins when syncing "
                                   + fileItem.getLocalPath() + ".");

        }

        // Otherwise the four tags are logged, e.g. PROPFIND A, GET B, PROPFIND A, GET B, and the
        // file is marked for deletion in the finally block.
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.WARN_LOG, fileItem,
                              "#### GET <etag> differs from PROPFIND <etag> ! ####");
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.WARN_LOG, fileItem,
                              "PROPFIND 1 <etag> = " + propfindEtag);
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.WARN_LOG, fileItem,
                              "GET        <etag> = " + contentEtag);
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.WARN_LOG, fileItem,
                              "PROPFIND 2 <etag> = " + propfindEtag2);
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.WARN_LOG, fileItem,
                              "GET retry  <etag> = " + contentEtag2);

        fileFailure = true;
        throw new VfsException("Internal error: ETag problem occured.");
      }
    } finally {
      // A close failure is held back until the timestamp and the read-only flag have been applied,
      // and is then rethrown.
      IOException exIo = null;
      try {
        fileOut.close();

        // workaround for case-insensitive file systems: remember correct name of intermediate
        // folders
        WrongCaseOfFolderPathUtil.rememberWrongCaseOfFolderPathAfterLocalWrite(fileItem.getContext(),
                                                                               fileItem.getLocalFile());

      } catch (IOException ex) {
        // log now, rethrow after cleanup
        Logbook.getErrorChapter().println("Closing file " + ioFile.getAbsolutePath() + " failed.");
        exIo = ex;
      }
      // Runs even when the download failed, so a partly written file still ends read-only with the
      // shouldDate timestamp.
      VfsFile.refreshTimestampOnSyncedFile(ioFile, shouldDate);
      if (!ioFile.setReadOnly()) {
        Logbook.getErrorChapter().println("Setting file " + ioFile.getAbsolutePath()
                                          + " to read-only failed.");
      }
      if (exIo != null) {
        throw exIo;
      }
      // On a tag mismatch the new file is deleted and the item becomes SERVER_ONLY, after the
      // read-only flag and timestamp were already applied; the caller's retry or finally block
      // then finds no local file.
      if (fileFailure) {
        VfsActionRecorder.log(VfsActionType.REMOVE, VfsActionStatus.WARN_LOG, fileItem,
                              "Removed because of ETag problem.");
        ioFile.delete();
        fileItem.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
      }
    }
    return shouldDate;
  }


  // always updates SyncDB
  private void syncToVersion(final IVirtualFile ioFile, final IVersion dvVersion,
                             final VersionedFileSystemManager vfsManager, final SyncDB syncDB)
    throws VfsException {

    // Only file versions are accepted; a collection, or a type that cannot be read, ends in a
    // VfsException before anything is written.
    boolean isFileValue;

    try {
      isFileValue = dvVersion.isFile();
      if (!isFileValue) {
        throw new VfsException("Not a file.");
      }
    } catch (VcmFailure ex) {
      throw new VfsException("Checking if file failed.", ex);
    }

    Date lastModfiedDate = null;
    try {
      // The last-modified date is read before the download and later serves as both the SyncDB
      // remote time and the log text.
      lastModfiedDate = dvVersion.lastModified();
    } catch (VcmFailure ex1) {
      throw new VfsException("Could not get last modified date.", ex1);
    }

    // Throws before writing if the local file exists and is writable, so that failure leaves the
    // SyncDB untouched.
    boolean existedBeforeUpdate = updateFileToVersionContent(ioFile, dvVersion,
                                                             vfsManager.getCurrentContext());

    String localPath = ioFile.getAbsolutePath();
    SyncEntry syncEntry = syncDB.getEntry(localPath);
    if (syncEntry == null) {
      try {
        // The entry is keyed by absolute local path and takes the version's XCM object ID, or the
        // placeholder ID if that lookup fails.
        syncEntry = syncDB.createEntry(localPath, dvVersion.getXCMObjectId());
      } catch (VcmFailure ex2) {
        LogUtil.logException(LOCATION, ex2);
        syncEntry = syncDB.createEntry(localPath, "UNKNOWN_OBJECT_ID");
      }
    }

    // Both the entry and the SyncDbMget record get the version's last-modified time, as in the
    // other sync paths.
    syncEntry.setVersionUrlAndRemoteSyncTime(dvVersion.getPersistentURL(), lastModfiedDate.getTime());
    syncDB.getSyncDbMget().setLastRemoteSyncTime(localPath, lastModfiedDate.getTime());

    // if parent folder already listed, also refresh the folder item
    VfsFolder parentFolder = (VfsFolder)(vfsManager.getFolderItemCache()
                                                   .getFolderItemWithLocalPath(PathUtilities.getParentPath(localPath,
                                                                                                           true,
                                                                                                           false)));

    VfsFolderItem sccFile = vfsManager.getFolderItemCache().getFolderItemWithLocalPath(localPath);

    // A parent that was listed at least once gets a fresh folder item for this path added, so a
    // newly created file appears among its children. Otherwise only an item already in the cache
    // is updated.
    if ((parentFolder != null) && (parentFolder.m_isRefreshedOnce)) {
      sccFile = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(parentFolder.getWorkspace(),
                                                                               VfsFolderItem.KEEP_DELTAV_RESOURCE,
                                                                               vfsManager.getCurrentContext()
                                                                                         .getFileService()
                                                                                         .constructFile(localPath));

      parentFolder.addFolderItem(sccFile);
    }

    // Adapt file state for affected VfsFile
    if ((sccFile != null) && (sccFile.asFile() != null)) {

      VfsFile sccFile2 = (VfsFile)(sccFile.asFile());

      VfsFolderItemLocationState newLocationState = null;

      try {
        // The file is SYNCED_TO_FORMER when its remote resource is deleted or the synced version
        // is older than the active version, and SYNCED_TO_LATEST otherwise; e.g. syncing to a
        // version at 1000 while the active one is at 2000 gives FORMER. A failure reading the
        // active version also gives FORMER.
        if (VfsActivityRecordedFolderItem.isDvResourceDeleted(sccFile2.m_dvVcr)
            || lastModfiedDate.before(sccFile2.m_dvVcr.getAsVersionControlled()
                                                      .getActiveVersion()
                                                      .lastModified())) {
          newLocationState = VfsFolderItemLocationState.SYNCED_TO_FORMER;
        } else {
          newLocationState = VfsFolderItemLocationState.SYNCED_TO_LATEST;
        }
      } catch (VcmFailure ex3) {
        LogUtil.logException(LOCATION, ex3);
        newLocationState = VfsFolderItemLocationState.SYNCED_TO_FORMER;
      }
      sccFile2.setLocationState(newLocationState);

      sccFile2.setSyncedVersion(new VfsVersion(vfsManager, dvVersion));
    }

    // The log says UPDATE or CREATE depending on whether the file existed before the download, and
    // gives the version time as text.
    VfsActionRecorder.log(existedBeforeUpdate ? VfsActionType.UPDATE : VfsActionType.CREATE,
                          VfsActionStatus.SUCCEEDED, ioFile,
                          "to " + TimeUtilities.toTimeString(lastModfiedDate));

    if (existedBeforeUpdate) {
      vfsManager.fireEventFolderItemContentChanged(localPath,
                                                   IVfsFolderItemListener2.ContentChangeReasons.UPDATED);
    } else {
      vfsManager.fireEventFolderItemContentChanged(localPath,
                                                   IVfsFolderItemListener2.ContentChangeReasons.ADDED);
    }

  }


  /**
   * Syncs a file item to a given version. Local-only, deleted, checked-out and unmounted files are
   * skipped with a logged reason; otherwise the content and SyncDB are updated, and the path state
   * is adapted when asked.
   */
  public void syncToVersion(final VfsFile fileItem, IVersion version,
                            final boolean adaptSyncStateForPathToLocalRoot) throws VfsException {

    if ((fileItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY)
        || (fileItem.getLocationState() == VfsFolderItemLocationState.DELETED)) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, fileItem, "file is "
                                                                                   + fileItem.getLocationState());
      return;
    }

    // Prevent syncing if checked out
    if (fileItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN, fileItem,
                            "file is " + fileItem.getActivityState());
      return;
    }

    if (!fileItem.isMounted()) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN, fileItem,
                            "file is not mounted");
      return;
    }

    syncToVersion(fileItem.getLocalFile(), version, fileItem.getVfsManager(), fileItem.getSyncDB());
    if (adaptSyncStateForPathToLocalRoot) {
      fileItem.adaptSyncStateForPathToLocalRoot();
    }
  }


  /**
   * Overwrites the local file with a version's content and reports whether the file existed
   * before. An existing writable file is refused before anything changes. The finally block closes
   * the stream, stamps the version time if it was read, and sets the file read-only even when the
   * download failed.
   */
  private boolean updateFileToVersionContent(final IVirtualFile ioFile,
                                             final IVersion dvVersion, final IVfsContext context)
    throws VfsException {
    boolean existedBeforeUpdate = ioFile.exists();

    if (existedBeforeUpdate) {
      if (ioFile.canWrite(false)) {
        throw new VfsException("Cannot sync writable file.");
      }
    }

    // Parent directories are created first. The file is made writable only if it exists, which
    // after the check above means it was read-only.
    IVirtualFile ioFolder = ioFile.getParentFile();
    ioFolder.mkdirs();

    if (ioFile.exists()) {
      ioFile.setWritable();
    }

    // Get content
    LazyBufferedFileOutputStream outputStream = new LazyBufferedFileOutputStream(ioFile);
    Date lastModifiedDate = null;
    try {
      dvVersion.getAsFile().getContent(outputStream);
      outputStream.forceFlush();

      // The time is read only after a successful write, so a failed download leaves the file's
      // timestamp unchanged.
      lastModifiedDate = dvVersion.lastModified();

    } catch (VcmFailure getContentException) {
      throw new VfsException("Getting remote content failed.", getContentException);
    } catch (IOException contentWriteFailedException) {
      throw new VfsException("Writing content to local file failed.",
                             contentWriteFailedException);

    } finally {
      try {
        outputStream.close();

        // workaround for case-insensitive file systems
        WrongCaseOfFolderPathUtil.rememberWrongCaseOfFolderPathAfterLocalWrite(context, ioFile);

      } catch (IOException ex1) {
        LogUtil.logException(LOCATION, ex1);
      }
      if (lastModifiedDate != null) {
        VfsFile.refreshTimestampOnSyncedFile(ioFile, lastModifiedDate);
      }
      // The remove and sync paths here skip or fail on writable files, so leaving the file
      // read-only keeps it open to later sync and removal.
      ioFile.setReadOnly();
    }

    return existedBeforeUpdate;
  }


  /**
   * Resolves the file's version at the calendar time through its workspace-relative path. A 404
   * means no version existed then and returns null; other failures become a VfsException.
   */
  private IVersion getDvVersion(final VfsFile file, final Calendar calendar) throws VfsException {
    String absoluteRemoteVersionPath = VfsSpecialPaths.getAbsoluteRemoteVersionPath(file.getWorkspace(),
                                                                                    calendar,
                                                                                    file.getWorkspaceRelativePath());

    IVersion dvVersion = null;

    try {
      dvVersion = ResourceFactoryManager.getInstance()
                                        .getLocatorFactory()
                                        .createVersion(file.getConnectionTemplateId(),
                                                       absoluteRemoteVersionPath,
                                                       PathEncodingFlag.DECODED);
    } catch (VcmFailure ex) {
      if (ex.getStatusCode() == 404) {
        return null;
      } else {
        throw new VfsException("DeltaV resource not found.", ex);
      }
    }

    return dvVersion;
  }


  /**
   * Resolves the historic collection of a workspace (empty relative path, its root) or of a folder
   * at the calendar time. Any other generic folder gives null, and so does a 404, which callers
   * treat as absent and answer by removing the item from the client.
   */
  private IVersionCollection getDvVersionCollection(final IVfsGenericFolder folder,
                                                    final Calendar calendar) throws VfsException {

    String absoluteRemoteVersionPath = null;

    if (folder.asWorkspace() != null) {
      absoluteRemoteVersionPath = VfsSpecialPaths.getAbsoluteRemoteVersionPath(folder.asWorkspace(),
                                                                               calendar, "");
    } else {
      if (folder.asFolder() != null) {
        absoluteRemoteVersionPath = VfsSpecialPaths.getAbsoluteRemoteVersionPath(folder.asFolder()
                                                                                                        .getWorkspace(),
                                                                                 calendar,
                                                                                 ((VfsFolder)(folder.asFolder())).getWorkspaceRelativePath());
      } else {
        return null;
      }
    }

    IVersionCollection dvCollection = null;

    try {
      dvCollection = VersionCollectionFactory.createVersionCollection(((VfsFolderItem)folder).getConnectionTemplateId(),
                                                                      absoluteRemoteVersionPath,
                                                                      PathEncodingFlag.DECODED);
      // The result of isCollection is ignored; the call only forces a request, so a missing path
      // shows up as a 404 inside this try block.
      dvCollection.isCollection(); // check existence
    } catch (VcmFailure ex) {
      if (ex.getStatusCode() == 404) {
        return null;
      } else {
        throw new VfsException("DeltaV resource not found.", ex);
      }
    }

    return dvCollection;
  }


  /**
   * Syncs a file to the version with the given sequence number on its line of descent, counting
   * from 1 at the root. Local-only, unmounted, deleted and writable files are skipped. A number
   * outside [1, active sequence number] is reported as failed, and a number equal to
   * refreshAndGetVersion's sequence number is skipped.
   */
  public void syncToBranchSequenceNumber(VfsFile file, final int branchSequenceNumber)
    throws VfsException {

    if ((((file.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY)
          || (file.getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED)) || (file.getLocationState() == VfsFolderItemLocationState.DELETED))) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, file, "file is "
                                                                                 + file.getLocationState());
      return;
    }

    // precondidition: file not null
    if (file == null) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, file, "no file (null)");
      return;
    }

    if (file.m_localFile.canWrite(false)) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, file, "file is writable");
      return;
    }

    // The active version's number bounds the valid range; the refreshed version's number is used
    // to skip a request that asks for it again.
    int activeVersionSeqNum = file.getActiveVersion().getBranchSequenceNumber();
    int currentVersionSeqNum = file.refreshAndGetVersion().getBranchSequenceNumber();

    // precondition: right range
    if ((activeVersionSeqNum < branchSequenceNumber) || (branchSequenceNumber < 1)) {
      // Example: with the active version at sequence 5, numbers 1 to 5 are accepted, while 0 or 6
      // is reported as failed with the range in the message.
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, file,
                            "Invalid branch sequence number (" + branchSequenceNumber
                              + "), valid range is [1," + activeVersionSeqNum + "]");
      return;
    }

    // precondition: if not already considered
    if (branchSequenceNumber == currentVersionSeqNum) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, file,
                            "Already synced to branch sequence number " + branchSequenceNumber);
      return;
    }

    IVfsVersionHistory vh = file.refreshAndGetVersionHistory();
    if (vh == null) {
      throw new VfsException("Getting version history failed.");
    }

    // The line of descent is the one named by the active version's creator workspace; a failure to
    // get it is logged and rethrown.
    VfsVersionGraph vg = new VfsVersionGraph(vh);

    VfsVersionGraph.VfsLineOfDescent los = null;

    try {
      los = (VfsVersionGraph.VfsLineOfDescent)(vg.getDescentLine(file.getActiveVersion().getCreatorWorkspaceName()));
    } catch (VfsException ex) {
      LogUtil.logCaughtException(LOCATION, ex);
      throw ex;
    }

    // version element of the los
    VfsVersionGraph.VfsLineOfDescent.VfsVersionElement ve = (VfsVersionGraph.VfsLineOfDescent.VfsVersionElement)(los.getRootElements()[0]);

    // The walk starts at sequence 1 on the first root element and follows the first line successor
    // at each step; e.g. for 3 it moves twice. If the line ends earlier, the last element reached
    // is used.
    int seq = 1;

    // walk along the line of descent up to the requested sequence number
    while ((seq != branchSequenceNumber) && (ve.getLineSuccessors().size() != 0)) {

      ve = (VfsVersionGraph.VfsLineOfDescent.VfsVersionElement)(ve.getLineSuccessors().get(0));
      seq++;
    }

    VfsVersion version = (VfsVersion)(ve.getVersion());

    // Passing true lets the file adapt its path state after writing; the SUCCEEDED log follows
    // whenever syncToVersion returns without an exception.
    syncToVersion(file, version.getDvVersion(), true);

    VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SUCCEEDED, file,
                          "To branch sequence number " + branchSequenceNumber);

  }


  /**
   * Writes a version's content to a local file with no state checks and no SyncDB change. It
   * creates parent directories, makes the file writable, downloads the content, then stamps the
   * time and sets the file read-only. The REVERTED event fires from the finally block, so
   * listeners are told even when the download failed.
   */
  void pureSyncVersion(final IVirtualFile ioFile, final IVersion dvVersion,
                       final IVfsContext context, final VersionedFileSystemManager vfsManager)
    throws VfsException {
    // Step 1: Create folder structure, if non-existing
    IVirtualFile ioFolder = ioFile.getParentFile();
    ioFolder.mkdirs();

    // Step 2: Make the file writable
    ioFile.setWritable();

    // Step 3: Get DV Resource content
    LazyBufferedFileOutputStream outputStream = new LazyBufferedFileOutputStream(ioFile);
    Date lastModifiedDate = null;
    try {
      dvVersion.getAsFile().getContent(outputStream);
      outputStream.forceFlush();

      lastModifiedDate = dvVersion.lastModified();

    } catch (VcmFailure getContentVcmException) {
      throw new VfsException("Getting remote content failed.", getContentVcmException);
    } catch (IOException contentWriteIOException) {
      throw new VfsException("Writing content to local file failed.", contentWriteIOException);

    } finally {
      try {
        outputStream.close();

        // workaround for case-insensitive file systems
        WrongCaseOfFolderPathUtil.rememberWrongCaseOfFolderPathAfterLocalWrite(context, ioFile);

      } catch (IOException ex3) {
        LogUtil.logException(LOCATION, ex3);
      }

      if (lastModifiedDate != null) {
        VfsFile.refreshTimestampOnSyncedFile(ioFile, lastModifiedDate);
      }
      ioFile.setReadOnly();

      vfsManager.fireEventFolderItemContentChanged(ioFile.getAbsolutePath(),
                                                   IVfsFolderItemListener2.ContentChangeReasons.REVERTED);
    }
  }


  /**
   * Removes a file from disk and SyncDB without the state checks of removeFromClient(VfsFile). The
   * file is made read-only first, so the writable check in removeIoFileFromClient passes, and the
   * empty checkout map keeps the checkout check from applying. A file with no SyncDB entry is
   * still kept as local-only.
   */
  void pureRemoveFileFromClient(final VfsFile file) {

      Map checkedOutItemsByLocalPath = Collections.EMPTY_MAP;
      if (file.getLocalFile().canWrite()) {
          file.getLocalFile().setReadOnly();
      }
      IVirtualFile ioObject = file.m_localFile;
      String localPath = Util.assureTrailingFileSeparator(file.getLocalPath(), file.getContext()
              .getFileService()
              .getSeparator());
      SyncDB syncDB = file.getWorkspace().getContext().getSyncDb(localPath);
      removeIoFileFromClient(file.getVfsManager(), ioObject, syncDB,
              checkedOutItemsByLocalPath, false);
  }

}
