package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.IResponseStream;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDBMget;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *  Default callback for sync.
 *
 */
abstract class AbstractSynchronizeResourceCallback implements ISynchronizeResourceCallback {

  /**
   * Long.MIN_VALUE means no server time has been received yet. getCurrentServerTime throws while
   * the field still holds it, so receivedCollection and receivedFile fail until currentServerTime
   * has been called.
   */
  long _currentServerTime             = Long.MIN_VALUE;
  VfsException _exception;
  final IVfsContext _context;
  final IFileService        _fileService;
  final VersionedFileSystemManager  _manager;
  final SyncDB _syncDB;
  /**
   * Passed on to removeIoObjectFromClient when local items are removed.
   */
  final Map _checkedOutItemsByLocalPath;

  /**
   * If true the sync request has completed.
   * (So _currentServerTime has properly been acquired, too.)
   */
  boolean _syncRequestCompleted = false;
  
  final boolean             _previewSync;
  final SyncDBMget          _syncDBMget;
  final Map                 _syncedVersionDateByLocalPath;
  
  SyncRemoveFeatureMget _syncRemoveFeatureMget;
  HashSet _createdLocalFolders = new HashSet();
  int _connectionTemplateId;

  
  //
  //  Logging and tracing
  //

  private final static Location LOCATION = Location.getLocation(AbstractSynchronizeResourceCallback.class);


  //
  //  Constructor
  //

  /**
   * Constructor.
   */
  public AbstractSynchronizeResourceCallback(
    SyncRemoveFeatureMget  syncRemoveFeatureMget,
    IVfsContext             context,
    IFileService            fileService,
    VersionedFileSystemManager   manager,
    SyncDB                  syncDB,
    Map                     checkedOutItemsByLocalPath,
    boolean                 previewSync,
    SyncDBMget              syncDBMget,
    Map                     syncedVersionDateByLocalPath,
    int                     connectionTemplateId) {
    
    _syncRemoveFeatureMget = syncRemoveFeatureMget;
    _context = context;
    _fileService = fileService;
    _manager = manager;
    _syncDB = syncDB;
    _checkedOutItemsByLocalPath = checkedOutItemsByLocalPath;
    _previewSync = previewSync;
    _syncDBMget = syncDBMget;
    _syncedVersionDateByLocalPath = syncedVersionDateByLocalPath;
    _connectionTemplateId = connectionTemplateId;
  }

  
  //
  //  Operations
  //

  /**
   * Get the exception.
   *
   * @return Exception.
   */
  public VfsException getException() {
    return _exception;
  }

  /**
   * Get the folders that have been created locally by the sync.
   * 
   * @return Set of IVirtualFiles.
   */
  public Set getCreatedLocalFolders() {
    // Returns a read-only view, so later additions during the sync show through it.
    return Collections.unmodifiableSet(_createdLocalFolders);
  }

  
  //
  //  Operations
  //
  
  /**
   * Gets the local file for the given DV resource.
   * 
   * @param resource         DV resource.
   * 
   * @return File.
   */
  IVirtualFile getFile(IResource resource, boolean resourceExistsEitherDeletedOrNot) {
    // The flag chooses the canonical path for resources that exist on the server, deleted or not,
    // and the decoded path otherwise. Returns null when the path is not mounted or the lookup
    // fails, and callers treat null as not mounted.
    String absoluteLocalPath = null;
    try {
      if(resourceExistsEitherDeletedOrNot) {
      	absoluteLocalPath = _context.getAbsoluteLocalPath(resource.getConnectionTemplID(), resource.getCanonicalPath());
      }        
      else {
      	absoluteLocalPath = _context.getAbsoluteLocalPath(resource.getConnectionTemplID(), resource.getDecodedPath());
      }        
      
      if (absoluteLocalPath == null) {
        // Resource not mounted, ignore it.
        Logbook.getErrorChapter().println("Not mounted: " + resource.getCanonicalPath());
        return null;
      }        
    } catch (VcmFailure e) {
      Logbook.getErrorChapter().println("Error: " + e.getMessage());
      LogUtil.logException(LOCATION, e);
      return null;
    }
    
    return _fileService.constructFile(absoluteLocalPath);
  }

  
  /**
   * Gets the local file for the given path used when no DV resource is available.
   * For instance if the resource isn't existing anymore on DT Server.
   * 
   * @param canonicalPath        Decoded path of a non-existing file.
   * 
   * @return File.
   */
  IVirtualFile getFile(String canonicalPath) {
    String absoluteLocalPath = null;
    
    // No resource is available here, so the connection template id given to the constructor is
    // used.
    absoluteLocalPath = _context.getAbsoluteLocalPath(_connectionTemplateId, canonicalPath);
      
    if (absoluteLocalPath == null) {
      // Resource not mounted, ignore it.
      Logbook.getErrorChapter().println("Not mounted: " + canonicalPath);
      return null;
    }        
    return _fileService.constructFile(absoluteLocalPath);
  }


  
  
  
  /**
   * Updates related locationState.
   * <br>
   * The logic of the location states is as follows:
   * <li>If 'lastModified' of a file on client is after the 'synchronization time' of a file, the local file content is not synchronized, i.e. is FORMER.
   * <li>If 'lastModified' of a file on client is before or equal the 'synchronization time' of a file, the local file content is synchronized, i.e. is LATEST.
   */
  void updateLocationState(VfsActivityRecordedFolderItem folderItem,
                           IResource dvFileResource, 
                           long syncedVersionTime, 
                           long lastModified) {
    // Items checked out for create are left untouched. For other items the comparison works like
    // this: a lastModified of 2000 against a synced time of 1000 gives SYNCED_TO_FORMER, while
    // equal times give SYNCED_TO_LATEST.
    if(folderItem != null) {
      if(folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
        return;
      }
      
      folderItem.setVcrResource(dvFileResource);

      if (folderItem.getLocalFile().exists()) {
        // Exist on client
        if (lastModified > syncedVersionTime) {
          // exists on client and lastModified_on_client date > last_sync_time => local content is former.
          folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
        } else {
          // exists on client and lastModified_on_client date <= last_sync_time => local content is latest.
          folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
        }
      }
      else {
        // DOES NOT exist on client but on server
        folderItem.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);        
      }
    }
  }

  /**
   * Sets the synchronization time (last sync) for the given resource to the given value.
   * 
   * @param syncDBMget           The DB access object.
   * @param virtualFile          The file to be marked as sync'ed.
   * @param syncedVersionTime    The synchronization time.
   * @param  preview             If true the Sync is performed in preview mode (no local side effects shall occur).
   */
  void lockInSyncDbMget(SyncDBMget syncDBMget, IVirtualFile virtualFile, long syncedVersionTime, boolean preview) {
    // If preview is set then syncDB must not be touched:
    if(preview) {
            return;
    }

    // Positive times are stored negated as a lock marker, while zero and negative values pass
    // through unchanged. For example, 5000 is stored as -5000, and -1 stays -1. Nothing is written
    // in preview mode.
    long lockedValue = syncedVersionTime > 0 ? -syncedVersionTime : syncedVersionTime;
    syncDBMget.setLastRemoteSyncTime(virtualFile.getAbsolutePath(), lockedValue);
  }
  


  //
  //  ISynchronizeResourceCallback
  //

  /**
   * Set the current server time.
   * 
   * @param time Server time.
   */
  public void currentServerTime(Date time) {
    // time must not be null.
    this._currentServerTime = time.getTime();
  }


  /**
   * Callback called after the request has been send
   * 
   * @param ISN The ISN.
   */
  public void currentISN(int ISN) {
    // Ignore this.
  }

  /**
   * Get the current server time.
   * 
   * @return Server time in ms.
   * 
   * @throws VfsException If the server time is not available.
   */
  public long getCurrentServerTime() throws VfsException {
    // The check relies on Long.MIN_VALUE never being a real server time. A genuine time of 0 is
    // accepted.
    if (_currentServerTime == Long.MIN_VALUE) {
      throw new VfsException("Current server time not available.");
    }
    
    return _currentServerTime;
  }


  /**
   * Deleted resources are ignored, unless they have a local counterpart,
   * in which case they are physically deleted.
   *
   * @return true  If the caller shall stop processing.
   */
  public boolean deleted(
    IResource dvResource) {
    
    // A cancelled monitor stops the whole sync by returning true. An unmounted resource records an
    // exception but returns false, so the remaining resources are still processed.
    VfsInternalProgressMonitor progressMonitor = _manager.getCurrentProgressMonitor();
    if (progressMonitor.isCanceled()) {
      _exception = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, dvResource,
          progressMonitor.getCancellationReason() == null
              ? _exception.getMessage()
              : _exception.getMessage() + progressMonitor.getCancellationReason());
      return true;
    }
    
    IVirtualFile virtualFile = getFile(dvResource, true);
    
    if (virtualFile == null) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, dvResource, "Not mounted", 2);
      _exception = new VfsException("Internal error: not mounted resource below mounted folder: " + dvResource.getPersistentURL());
      progressMonitor.onProgress(1);
      return false;
    }
    
    _syncRemoveFeatureMget.removeIoObjectFromClient(_manager, virtualFile, _syncDB, _checkedOutItemsByLocalPath, _previewSync);
      
    // In preview mode the folder item keeps its state and its place in the parent.
    // removeIoObjectFromClient receives the preview flag and handles preview itself.
    if(!_previewSync) {
      setLocationStateDeletedAndRemoveFromParent(_manager,virtualFile);
    }    

    progressMonitor.onProgress(1);
    return false;
  }
  
  
  /**
   * Moved resources are deleted.
   *
   * @return true  If the caller shall stop processing.
   */
  public boolean moved(
    IResource dvResource) {
          
    // A move is handled as a delete at the old location.
    return deleted(dvResource);
  }
  
  
  /**
   * Not Found resources are deleted.
   * Update location state and folder items in the parent recorded for explorer update.
   *
   * @return true  If the caller shall stop processing.
   */
  public boolean notFound(
    IResource dvResource) {
    
    VfsInternalProgressMonitor progressMonitor = _manager.getCurrentProgressMonitor();
    if (progressMonitor.isCanceled()) {
      _exception = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, dvResource,
          progressMonitor.getCancellationReason() == null
              ? _exception.getMessage()
              : _exception.getMessage() + progressMonitor.getCancellationReason());
      return true;
    }
    
    // Sync preview scenario is being considered in 'removeIoObjectFromClient' method.
    IVirtualFile virtualFile = getFile(dvResource, false);
    
    if (virtualFile == null) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, dvResource, "Not mounted", 2);
      _exception = new VfsException("Internal error: not mounted resource below mounted folder: " + dvResource.getPersistentURL());
      progressMonitor.onProgress(1);
      return false;
    }

    // Unlike deleted, the location state is set below whether or not this is a preview.
    _syncRemoveFeatureMget.removeIoObjectFromClient(_manager, virtualFile, _syncDB, _checkedOutItemsByLocalPath, _previewSync);
      
    setLocationStateDeletedAndRemoveFromParent(_manager, virtualFile);

    progressMonitor.onProgress(1);
    return false;
  }
  
  
  /**
   * Not applicable resources are ignored.
   *
   * @return true If the caller shall stop processing.
   */
  public boolean notApplicable(
    IResource dvResource) {
    
    // ignore
    return false;
  }
  
  public boolean invalid(String resourcePath)
  {
    VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, resourcePath, "Invalid Path", 0);
    _exception = new VfsException("Internal error: invalid path: " + resourcePath);
    return false;
  }  
  
  /**
   * If there is a local file without any further processing it is deleted and the location state changed to 'deleted'.
   * In addition the corresponding folder item is removed from parent item and explorer is updated.  
   * 
   * @param manager           The Vfs manager.
   * @param virtualFile       The file belonging to the resource.
   */
  private void setLocationStateDeletedAndRemoveFromParent(VersionedFileSystemManager manager, IVirtualFile virtualFile) {
    // Nothing happens when the cache holds no folder item for the path. The parent is updated and
    // an event fired only when the parent item is cached too.
    VfsFolderItem folderItem = manager.getFolderItemCache().getFolderItemWithLocalPath(virtualFile.getAbsolutePath());
    if(folderItem != null) {
      folderItem.setLocationState(VfsFolderItemLocationState.DELETED);
      
      String parentPath = virtualFile.getParent();
      if(parentPath != null) {
        VfsFolderItem parentFolderItem = manager.getFolderItemCache().getFolderItemWithLocalPath(parentPath);
        if(parentFolderItem != null) {
          Map removeFolderItems = new HashMap();
          // The map is keyed by absolute remote path, which is the key removeFolderItemsFromParent
          // receives here.
          removeFolderItems.put(folderItem.getAbsoluteRemotePath(), folderItem);
          VfsFolderItem.removeFolderItemsFromParent(parentFolderItem.asGenericFolder(), removeFolderItems);
          
          // for explorer update
          manager.fireEventFolderItemsAddedOrRemoved(parentFolderItem.asGenericFolder());
        }
      }
    }        
  }

  /**
   * Folder resources can be processed fully automatically. That is
   *  - if there is no local file, that gets created.
   *  - if the folder is "attached", that is bound to DTR,
   *    its synced version and synced time gets updated.
   *  - if there is a local file and it is not "attached" yet, nothing gets done.
   *
   * @return true If the caller shall stop processing.
   */
  public boolean receivedCollection(
    IResource dvCollection) {
    
    // The server time is fetched before anything else. If the sync request has not yet delivered
    // it, the whole sync stops.
    long currentServerTime = 0;
    try {
      currentServerTime = getCurrentServerTime();
    } catch (VfsException e) {
      _exception = e;
      return true;
    }
    
    VfsInternalProgressMonitor progressMonitor = _manager.getCurrentProgressMonitor();
    if (progressMonitor.isCanceled()) {
      _exception = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, dvCollection,
          progressMonitor.getCancellationReason() == null
              ? _exception.getMessage()
              : _exception.getMessage() + progressMonitor.getCancellationReason());
      return true;
    }
    
    IVirtualFile virtualFile = getFile(dvCollection, true);
    
    if (virtualFile == null) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, dvCollection, "Not mounted", 2);
      _exception = new VfsException("Internal error: not mounted folder below mounted folder: " + dvCollection.getPersistentURL());
      progressMonitor.onProgress(1);
      return false;
    }

    String absoluteLocalPath = virtualFile.getAbsolutePath();
    SyncEntry syncEntry = _syncDB.getEntry(absoluteLocalPath);
    VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)_manager.getFolderItemCache().getFolderItemWithLocalPath(absoluteLocalPath);
    if(!_previewSync) {

      // The local folder is created before the sync entry so the entry refers to an existing
      // folder.
      mkdirs(virtualFile);
  
      if (syncEntry == null) {
        // Folders get a placeholder object id. Files use the XCM object id instead.
        syncEntry = _syncDB.createEntry(absoluteLocalPath, "UNKNOWN_OBJECT_ID");
      }
  
      IVersion dvVersion = null;
      try {
        dvVersion = dvCollection.getAsVersionControlled().getActiveVersion();
        
        if(folderItem != null) {
          folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
          folderItem.setSyncedVersion(new VfsVersion(_manager, dvVersion));
          if(folderItem.getVcrResource() == null) {
            folderItem.setVcrResource(dvCollection);
          }
        }
        
        syncEntry.setVersionUrlAndRemoteSyncTime(
          dvVersion.getPersistentURL(), 
          dvCollection.lastModified().getTime());
      } catch (VcmFailure e) {
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, "Could not get active version: " + e.getMessage(), 2);
        _exception = new VfsException("Adapt SyncDB failed, because get active version failed: " + absoluteLocalPath, e);
        progressMonitor.onProgress(1);
        return false;
      }
      // The mget DB receives the server time only when the active version was read.
      _syncDBMget.setLastRemoteSyncTime(virtualFile.getAbsolutePath(), currentServerTime);
    }

    // Success is logged in preview mode too, even though nothing was changed locally.
    VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SUCCEEDED, virtualFile, null, 2);

    progressMonitor.onProgress(1);
    return false;
  }

  
  /**
   * Forbidden resources are ignored.
   *
   * @return true  If the caller shall stop processing.
   */
  public boolean forbidden(
    String decodedResourcePath) {
    
    VfsInternalProgressMonitor progressMonitor = _manager.getCurrentProgressMonitor();
    if (progressMonitor.isCanceled()) {
      _exception = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, decodedResourcePath,
          progressMonitor.getCancellationReason() == null
              ? _exception.getMessage()
              : _exception.getMessage() + progressMonitor.getCancellationReason());
      return true;
    }
    
    IVirtualFile virtualFile = getFile(decodedResourcePath);
    
    if (virtualFile == null) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, decodedResourcePath, "Not mounted and forbidden", 0);
      _exception = new VfsException("Internal error: not mounted and forbidden resource below mounted folder: " + decodedResourcePath);
      progressMonitor.onProgress(1);
      return false;
    }
    
    // The item is recorded as failed, but false is returned so other resources are still synced.
    VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, "Access denied");
    _exception = new VfsException("Forbidden: " + decodedResourcePath);
    
    // This avoids to sync this file/folder again:
    lockInSyncDbMget(_syncDBMget, virtualFile, -1, _previewSync);

    progressMonitor.onProgress(1);
    return false;
  }

  
  /**
   * Received file resources are processed
   *  - if there is no local file, that gets created.
   *  - if the file is "attached", its content gets updated.
   *  - if there is a local file and it is not "attached" yet, check conflict or resolve conflict for the file.
   *  - if DT server resource of file does not exist anymore, check deleting of local file or set to READ_ONLY.
   *
   * @return true If the caller shall stop processing.
   */
  public boolean receivedFile(
    IResource dvFileResource,
    IResponseStream content) {
  	    
    long currentServerTime = 0;
    try {
      currentServerTime = getCurrentServerTime();
    } catch (VfsException e) {
      _exception = e;
      return true;
    }
    
    VfsInternalProgressMonitor progressMonitor = _manager.getCurrentProgressMonitor();
    // The task and subtask are named before the cancel check, so the monitor shows the current
    // file even on cancel.
    progressMonitor.setTaskName(VfsActionType.SYNC.toString());
    progressMonitor.onSubTaskBegin(dvFileResource.getName());
    
    if (progressMonitor.isCanceled()) {
      _exception = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, dvFileResource,
          progressMonitor.getCancellationReason() == null
              ? _exception.getMessage()
              : _exception.getMessage() + progressMonitor.getCancellationReason());
      return true;
    }
    
    IVirtualFile virtualFile = getFile(dvFileResource, true);
    
    if (virtualFile == null) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, dvFileResource, "Not mounted", 1);
      _exception = new VfsException("Internal error: not mounted file below mounted folder: " + dvFileResource.getPersistentURL());
      progressMonitor.onProgress(1);
      return false;
    }
    
    String absoluteLocalPath = virtualFile.getAbsolutePath();
    boolean localFileExists = virtualFile.exists();
    // Writability is read without a refresh and then passed on to checkPreconditions.
    boolean localFileWritable = virtualFile.canWrite(false);  // false indicates no refresh
    SyncEntry syncEntry = _syncDB.getEntry(absoluteLocalPath);
    VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)_manager.getFolderItemCache().getFolderItemWithLocalPath(absoluteLocalPath);
    // A clash means a local file exists that the sync DB has no entry for, so it was not produced
    // by an earlier sync.
    boolean hasLocalRemoteNameclash = localFileExists && syncEntry == null;    
    // Any activity state other than NOT_CHECKED_OUT counts as checked out. A missing folder item
    // counts as not checked out.
    boolean checkedOut = folderItem == null ? false : folderItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT;
  
    Date tmp_syncedVersionDate = (Date) _syncedVersionDateByLocalPath.get(absoluteLocalPath);
    long NO_SYNC_TIME = -1;
    // The sync time comes from the sync DB entry first, then from the synced-version date map, and
    // otherwise falls back to NO_SYNC_TIME (-1).
    long syncedVersionTime = syncEntry != null
            ? syncEntry.getRemoteSyncTime()
            : ( tmp_syncedVersionDate != null ? tmp_syncedVersionDate.getTime() : NO_SYNC_TIME );

    // A checked-out file without known sync time is not synced.
    if(checkedOut && syncedVersionTime == NO_SYNC_TIME) {
        String errMsg = "No sync time for checked-out file";
        new VfsException(  errMsg + ": " + absoluteLocalPath);
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile,
        					  errMsg, 1);
        // Progress is still counted so the monitor total stays consistent with the number of
        // resources.
        progressMonitor.onProgress(1);
        return false;      
    }
    
    long lastModified = 0;
    IVersionControlledResource dvVersionControlledResource = null;
    IVersion dvActiveVersion = null;
    String xcmObjectId = null;
    
    try {
      // get resource attributes
      lastModified = dvFileResource.lastModified().getTime();
      dvVersionControlledResource = dvFileResource.getAsVersionControlled();
      dvActiveVersion = dvVersionControlledResource.getActiveVersion();
      xcmObjectId = dvFileResource.getXCMObjectId();
    } catch (VcmFailure e) {
      VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile,
          "Could not get remote properties: " + e.getMessage());
      _exception = new VfsException(e.getMessage(), e);
      
      // Stores the negated known sync time in the mget DB so the file is not treated as freshly
      // synced. When no sync time is known, -1 is stored.
      lockInSyncDbMget(_syncDBMget, virtualFile, syncedVersionTime, _previewSync);

      progressMonitor.onProgress(1);
      return false;
    }

    boolean checkResult = checkPreconditions(hasLocalRemoteNameclash, 
                                             folderItem, 
                                             dvVersionControlledResource, 
                                             virtualFile, 
                                             syncedVersionTime, 
                                             checkedOut, 
                                             lastModified, 
                                             dvFileResource, 
                                             localFileExists, 
                                             localFileWritable, 
                                             currentServerTime);
    // checkPreconditions is supplied by the subclass. A false result skips this file but still
    // counts it as progress, and processing continues.
    if (!checkResult) {
        progressMonitor.onProgress(1);
        return false;
    }              
    
    if (!_previewSync) {
      // Create parent folder if it does not exist yet.
      mkdirs(virtualFile.getParentFile());
    }
    
    
    //
    //  Write file to disk
    //
    if (!_previewSync) {
        // The sync entry is created only outside preview mode. In preview it may stay null, but
        // every later use of syncEntry is also guarded by !_previewSync.
        if(syncEntry == null) {
            syncEntry = _syncDB.createEntry(absoluteLocalPath, xcmObjectId);
        }        
    }
    
    // Store local properties related to DV server resource         
    if(folderItem != null) {
      // The folder item gets the server resource even in preview mode.
      folderItem.setVcrResource(dvFileResource);
    }
    
    if (!_previewSync) {
      try {
          writeToDisk(virtualFile, content, absoluteLocalPath, lastModified);
      } catch (VfsException e) {
          // local disk failure
          _exception = e;
          
          // server last modified will be set to '0' to avoid sync as much as possible:
          lockInSyncDbMget(_syncDBMget, virtualFile, 0, false);

          // syncEntry is non-null here because this block runs only outside preview, where it was
          // created above. Whether a partial file is left on disk decides between keeping a stale
          // entry with time 0 and removing the entry.
          if(virtualFile.exists()) {
            // File with some content but with potential content where synced version/times will not be put:
            syncEntry.setVersionUrlAndRemoteSyncTime(dvActiveVersion.getPersistentURL(), /*server last mod*/0);
            if(folderItem != null) {
              folderItem.setSyncedVersion(new VfsVersion(_manager, dvActiveVersion));
              folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);    
            }
          }
          else {
            // File surely does not exist locally and no synced version/time shall be set:
            _syncDB.removeEntry(absoluteLocalPath);
            if(folderItem != null) {
              folderItem.setSyncedVersion(null);
              folderItem.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);    
            }
          }
          
          progressMonitor.onProgress(1);
          return false;
      }
      
      // Store general properties
      if(folderItem != null) {
        folderItem.setSyncedVersion(new VfsVersion(_manager, dvActiveVersion));
        folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);    
        folderItem.setDvLocalRemoteNameClashVcr(null);
      }

      // The sync entry keeps the resource's last-modified time, while the mget DB keeps the server
      // time of this sync request. These are two different clocks.
      syncEntry.setVersionUrlAndRemoteSyncTime(dvActiveVersion.getPersistentURL(), lastModified);
      _syncDBMget.setLastRemoteSyncTime(absoluteLocalPath, currentServerTime);
    }
    
      
    // Log
    String syncedInfo = _previewSync ? "preview" : null;
    // localFileExists was read before writing, so it separates UPDATE from CREATE. In preview both
    // branches only log the action.
    if(localFileExists) {
      VfsActionRecorder.log(VfsActionType.UPDATE, VfsActionStatus.SUCCEEDED, virtualFile, syncedInfo);
      if(!_previewSync) {
        _manager.fireEventFolderItemContentChanged(absoluteLocalPath, IVfsFolderItemListener2.ContentChangeReasons.UPDATED);
      }
    } else {
      VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.SUCCEEDED, virtualFile, syncedInfo);        
      if(!_previewSync) {
        _manager.fireEventFolderItemContentChanged(absoluteLocalPath, IVfsFolderItemListener2.ContentChangeReasons.ADDED);
      }
    }    
    
    progressMonitor.onProgress(1);
    return false;
  }
  
  abstract boolean checkPreconditions(boolean hasLocalRemoteNameclash, VfsActivityRecordedFolderItem folderItem, IVersionControlledResource dvVersionControlledResource, IVirtualFile virtualFile, long syncedVersionTime, boolean checkedOut, long lastModified, IResource dvFileResource, boolean localFileExists, boolean localFileWritable, long currentServerTime);

  /**
   * Only folders that mkdirs actually created are recorded. mkdirs returns false for folders that
   * already exist.
   */
  void mkdirs(IVirtualFile file) {
     if(file.mkdirs()) {
      _createdLocalFolders.add(file);
    } 
  }

  /**
   * Writes the response content to the local file and leaves it read-only. The file is made
   * writable first because earlier syncs leave it read-only. The outer finally block sets
   * read-only again even when opening or writing fails.
   */
  void writeToDisk(IVirtualFile virtualFile, IResponseStream content, String absoluteLocalPath, long lastModified) throws VfsException {
 // Create/Write file to client disk
    
    virtualFile.setWritable();    
    OutputStream file_os = null;
    try {
      try {
    	  file_os = _fileService.constructFileOutputStream(virtualFile);
      } catch (FileNotFoundException e) {
        String errMsg = "Failed to create/open file: " + e.getMessage();
  
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, errMsg);
        throw new VfsException(errMsg, e);
      }
      
      VfsException exception = null;
      try {
        if (content != null) {
          // read returns -1 at end of stream. Each call copies one chunk into file_os. A null
          // content opens and closes the file without writing any data.
          while (content.read(file_os) != -1) {
            // just read
          }
        }
      } catch (IOException e) {
        String errMsg = "Failed to write content for file " + absoluteLocalPath + ": " + e.getMessage();
        
        VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, errMsg);
        exception = new VfsException(errMsg, e);
      } finally {
          try {
              // file_os is non-null here because a failure to open throws before this inner try
              // block is entered.
              file_os.close();
          } catch (IOException e) {
              String errMsg = "Failed to close file " + absoluteLocalPath + ": " + e.getMessage();
              
              VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, errMsg);
              // A close failure replaces any earlier write exception, so only the last error is
              // thrown.
              exception = new VfsException(errMsg, e);
          }           

          //  Remember local folder paths with wrong case on the surrounding folder(s) through file write operation.
          // This is needed for 'case sensitive <--> case insensitive' local file system. 
          WrongCaseOfFolderPathUtil.rememberWrongCaseOfFolderPathAfterLocalWrite(_context, virtualFile);

          // Set the timestamp of the synced file to the server's last modified time.
          VfsFile.refreshTimestampOnSyncedFile(virtualFile, new Date(lastModified));
          
          // The exception is thrown only after the case and timestamp steps, so both steps run
          // even when writing or closing failed.
          if(null != exception) {
              // writing to client failed, leave catched exception to qualify sync errors
              throw exception;
          }
      }

    } finally {
      // A failure to set read-only is only logged. It does not fail the sync of the file.
      boolean readonly_success = virtualFile.setReadOnly();         
      if (! readonly_success) {
        String errMsg = "Setting file "+ absoluteLocalPath +" to read-only failed.";
        Logbook.getErrorChapter().println(errMsg);
        new VfsException(errMsg);
      }  
    }
  }

  /**
   * Callback to inform about the request completion
   */
  public void requestCompleted(){
    // Signals that the sync request has completed, which also means the server time has been
    // acquired by now.
    _syncRequestCompleted = true;
  } 
  

  /**
   * Informs if the sync request has already completed,
   * that means _currentServerTime has properly been acquired, too.
   */
  public boolean getSyncRequestCompleted(){
    return _syncRequestCompleted; 
  }
}
