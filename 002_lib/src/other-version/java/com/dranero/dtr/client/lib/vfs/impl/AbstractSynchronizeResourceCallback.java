/*
 * Mirrors the per-resource results of a repository synchronization request onto the local file
 * system, onto one SyncDB entry per local path, and onto the cached folder items that listeners
 * observe. The driver must call currentServerTime before any file or collection arrives, because
 * receivedFile and receivedCollection fail without it. Each callback first resolves the resource
 * to a local virtual file through the context and the file service. It then writes content,
 * creates folders, removes local objects, or stores a VfsException in _exception. The callbacks
 * return true only on thread interruption or a missing server time, and false otherwise.
 * Subclasses decide through checkPreconditions whether a received file may replace the local one.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback;
import com.dranero.dtr.client.lib.protocol.IResponseStream;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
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

abstract class AbstractSynchronizeResourceCallback implements
		ISynchronizeResourceCallback {

	final IVfsContext _context;
	final IFileService _fileService;
	final VersionedFileSystemManager _manager;
	final SyncDB _syncDB;
	/**
	 * Handed unchanged to the remover when a resource was deleted, moved or not found.
	 */
	final Map _checkedOutItemsByLocalPath;
	final boolean _previewSync;
	final SyncDBMget _syncDBMget;
	/**
	 * Maps an absolute local path to a Date; receivedFile uses it as the last synced time when the
	 * SyncDB has no entry for that path.
	 */
	final Map _syncedVersionDateByLocalPath;
	/**
	 * Holds only folders that mkdirs reported as newly created; folders that already existed are
	 * never added.
	 */
	HashSet _createdLocalFolders = new HashSet();
	int _connectionTemplateId;
	boolean _syncRequestCompleted = false;
	/**
	 * Long.MIN_VALUE is the sentinel for "no server time received yet"; getCurrentServerTime
	 * rejects it.
	 */
	long _currentServerTime = Long.MIN_VALUE;	
	
	/**
	 * Each failing callback overwrites this field, so it holds the most recent failure and not the
	 * first.
	 */
	VfsException _exception;

	SyncRemoveFeatureMget _syncRemoveFeatureMget;  

	public AbstractSynchronizeResourceCallback(
			SyncRemoveFeatureMget syncRemoveFeatureMget,
			IVfsContext context, IFileService fileService,
			VersionedFileSystemManager manager, SyncDB syncDB,
			Map checkedOutItemsByLocalPath, boolean previewSync,
			SyncDBMget syncDBMget, Map syncedVersionDateByLocalPath,
			int connectionTemplateId) {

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

	public VfsException getException() {
		return _exception;
	}

	public Set getCreatedLocalFolders() {
		return Collections.unmodifiableSet(_createdLocalFolders);
	}

	/**
	 * Returns null, after logging, when the path is not mounted or the lookup throws VcmFailure;
	 * every caller turns null into a "not mounted" failure.
	 */
	IVirtualFile getFile(IResource resource, boolean resourceExistsEitherDeletedOrNot) {
		String absoluteLocalPath = null;
		try {
			// existing resources are resolved by their canonical path, others by their decoded path
			if(resourceExistsEitherDeletedOrNot)
				absoluteLocalPath = _context.getAbsoluteLocalPath(resource
					.getConnectionTemplID(), resource.getCanonicalPath());
			else
				absoluteLocalPath = _context.getAbsoluteLocalPath(resource
						.getConnectionTemplID(), resource.getDecodedPath());
			if (absoluteLocalPath == null) {
				Logbook.getErrorChapter().println(
						"Not mounted: " + resource.getCanonicalPath());
				return null;
			}
		} catch (VcmFailure vfe) {
			Logbook.getErrorChapter().println("Error: " + vfe.getMessage());
			LogUtil.logException(LOCATION, vfe);
			return null;
		}
		return _fileService.constructFile(absoluteLocalPath);
	}

	/**
	 * Resolves a plain decoded path against the connection template ID given to the constructor;
	 * unlike the resource variant, it has no VcmFailure to handle.
	 */
	IVirtualFile getFile(String resourcePath) {
		String absoluteLocalPath = null;
		absoluteLocalPath = _context.getAbsoluteLocalPath(
				_connectionTemplateId, resourcePath);
		if (absoluteLocalPath == null) {
			Logbook.getErrorChapter().println(
					"Not mounted: " + resourcePath);
			return null;
		}

		return _fileService.constructFile(absoluteLocalPath);
	}

	/**
	 * A null folder item is a no-op, and items checked out for create keep their state. Otherwise,
	 * a local file modified after the synced version counts as synced to the former version. For
	 * example, lastModified 2000 and syncedVersionTime 1000 give SYNCED_TO_FORMER, while equal
	 * times give SYNCED_TO_LATEST. A missing local file gives SERVER_ONLY.
	 */
	void updateLocationState(VfsActivityRecordedFolderItem folderItem,
			IResource dvFileResource, long syncedVersionTime,
			long lastModified) {

		if (folderItem != null) {
			if (folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
				return;
			}

			folderItem.setVcrResource(dvFileResource);
			if (folderItem.getLocalFile().exists()) {
				if (lastModified > syncedVersionTime) {
					folderItem
							.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
				} else {
					folderItem
							.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
				}
			} else {
				folderItem.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
			}
		}
	}

	/**
	 * Stores a non-positive time so the record stays marked as older than the server. For example,
	 * 1500 becomes -1500, while 0 and -1 are kept as they are. Preview runs never touch the
	 * SyncDBMget.
	 */
	void lockInSyncDbMget(SyncDBMget syncDBMget, IVirtualFile virtualFile, long syncedVersionTime, boolean preview ) {

		if (preview)
			return;
		// negative Time means "older than"
		long negativeSyncTime = (syncedVersionTime > 0) ? -syncedVersionTime : syncedVersionTime;
		syncDBMget.setLastRemoteSyncTime(virtualFile.getAbsolutePath(), negativeSyncTime);
	}
	
	
	public void currentServerTime(Date time) {
		_currentServerTime = time.getTime();
	}

	/**
	 * Throws until currentServerTime has supplied a real value.
	 */
	public long getCurrentServerTime() throws VfsException {
		if (_currentServerTime == Long.MIN_VALUE)
			throw new VfsException("Current server time not available.");
		else
			return _currentServerTime;
	}	
	
	/**
	 * An interruption returns true before anything local is changed. The resource is resolved by
	 * its canonical path because it existed on the server.
	 */
	public boolean deleted(IResource dvResource) {
		if (Thread.currentThread().isInterrupted())
			return true;

		IVirtualFile virtualFile = getFile(dvResource, true);
		if (virtualFile == null) {
			VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
					dvResource, "Not mounted", 2);
			_exception = new VfsException(
					"Internal error: not mounted resource below mounted folder: "
							+ dvResource.getPersistentURL());
			return false;
		}

		// The preview flag is passed through so the remover itself decides what to skip; the
		// folder item state is changed only outside preview.
		_syncRemoveFeatureMget.removeIoObjectFromClient(_manager, virtualFile, _syncDB, _checkedOutItemsByLocalPath, _previewSync);
		
		if (!_previewSync)
			setLocationStateDeletedAndRemoveFromParent(_manager, virtualFile);

		return false;
	}

	public boolean moved(IResource dvResource) { 
		// a moved resource is handled like a deleted one
		return deleted(dvResource);
	}

	/**
	 * Resolves by decoded path instead of canonical path. Unlike deleted, it marks the folder item
	 * DELETED even in preview mode.
	 */
	public boolean notFound(IResource dvResource) {
		if (Thread.currentThread().isInterrupted())
			return true;

		IVirtualFile virtualFile = getFile(dvResource, false);
		if (virtualFile == null) {
			VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
					dvResource, "Not mounted", 2);
			_exception = new VfsException(
					"Internal error: not mounted resource below mounted folder: "
							+ dvResource.getPersistentURL());
			return false;
		}

		_syncRemoveFeatureMget.removeIoObjectFromClient(_manager, virtualFile, _syncDB, _checkedOutItemsByLocalPath, _previewSync);
		
		setLocationStateDeletedAndRemoveFromParent(_manager, virtualFile);

		return false;
	}

	public boolean notApplicable(IResource resource) {
		// ignored
		return false;
	}

	/**
	 * No local file can be resolved here, so the failure is logged against the path string itself.
	 */
	public boolean invalid(String canonicalResourcePath) {
		VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
				canonicalResourcePath, "Invalid Path", 0);
		_exception = new VfsException("Internal error: invalid path: "
				+ canonicalResourcePath);
		return false;
	}

	/**
	 * Acts only when both the item and its parent are cached. The child is removed from the parent
	 * under its absolute remote path, and the parent is then announced so that listeners reread
	 * its children.
	 */
	private void setLocationStateDeletedAndRemoveFromParent(
			VersionedFileSystemManager manager, IVirtualFile virtualFile) {

		VfsFolderItem folderItem = manager.getFolderItemCache()
				.getFolderItemWithLocalPath(virtualFile.getAbsolutePath());
		if (folderItem != null) {
			folderItem.setLocationState(VfsFolderItemLocationState.DELETED);
			String parentLocalPath = virtualFile.getParent();
			if (parentLocalPath != null) {
				VfsFolderItem parentFolderItem = manager.getFolderItemCache()
						.getFolderItemWithLocalPath(
								parentLocalPath);
				if (parentFolderItem != null) {
					Map removeMap = new HashMap();
					removeMap.put(folderItem.getAbsoluteRemotePath(),
							folderItem);
					VfsFolderItem.removeFolderItemsFromParent(
							parentFolderItem.asGenericFolder(), removeMap);
					manager
							.fireEventFolderItemsAddedOrRemoved(parentFolderItem
									.asGenericFolder());
				}
			}
		}
	}

	/**
	 * The server time is read first because a successful sync stamps it into the SyncDBMget. If it
	 * is missing, the method stops with true and leaves the folder untouched.
	 */
	public boolean receivedCollection(IResource dvCollection) {
		long currentServerTime = 0;
		try {
			currentServerTime = getCurrentServerTime();
		} catch (VfsException vfsException) {
			_exception = vfsException;
			return true;
		}	
	
		IVirtualFile virtualFile = getFile(dvCollection, true);
		if (virtualFile == null) {
			VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
					dvCollection, "Not mounted", 2);
			_exception = new VfsException(
					"Internal error: not mounted folder below mounted folder: "
							+ dvCollection.getPersistentURL());
			return false;
		}

		String absoluteLocalPath = virtualFile.getAbsolutePath();
		SyncEntry syncEntry = _syncDB.getEntry(absoluteLocalPath);
		VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) _manager
				.getFolderItemCache()
				.getFolderItemWithLocalPath(absoluteLocalPath);

		if (!_previewSync) {
			mkdirs(virtualFile);
			// Collections carry no XCM object ID here, so a new entry gets the fixed placeholder
			// ID.
			if (syncEntry == null) {
				syncEntry = _syncDB.createEntry(absoluteLocalPath,
						"UNKNOWN_OBJECT_ID");
			}
			IVersion dvVersion = null;
			try {
				dvVersion = dvCollection.getAsVersionControlled()
						.getActiveVersion();
				if (folderItem != null) {
					folderItem
							.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
					folderItem.setSyncedVersion(new VfsVersion(_manager,
							dvVersion));
					if (folderItem.getVcrResource() == null) {
						folderItem.setVcrResource(dvCollection);
					}
				}
				// The SyncEntry keeps the remote last-modified time of the collection, while the
				// SyncDBMget below keeps the server time of this request.
				syncEntry.setVersionUrlAndRemoteSyncTime(dvVersion.getPersistentURL(),
						dvCollection.lastModified().getTime());
			} catch (VcmFailure e) {
				VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
						virtualFile, "Could not get active version: " + e.getMessage(), 2);
				_exception = new VfsException("Adapt SyncDB failed, because get active version failed: " + absoluteLocalPath, e);
				return false;
			}

			_syncDBMget.setLastRemoteSyncTime(virtualFile.getAbsolutePath(), currentServerTime);
			
		}
		VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SUCCEEDED,
				virtualFile, null, 2);

		return false;
	}

	/**
	 * The denial is logged against the resolved file and recorded as the exception. The sync time
	 * -1 stays -1 after negation, so the SyncDBMget entry remains not yet synced.
	 */
	public boolean forbidden(String decodedResourcePath) {

		IVirtualFile virtualFile = getFile(decodedResourcePath);
		if (virtualFile == null) {
			VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
					decodedResourcePath, "Not mounted and forbidden", 0);
			_exception = new VfsException(
					"Internal error: not mounted and forbidden resource below mounted folder: "
							+ decodedResourcePath);
			return false;
		}

			VfsActionRecorder.log( VfsActionType.SYNC, VfsActionStatus.FAILED, virtualFile, "Access denied" );
			_exception = new VfsException("Forbidden: " + decodedResourcePath);

		lockInSyncDbMget(_syncDBMget, virtualFile, -1L, _previewSync);

		return false;
	}

	public boolean receivedFile(IResource dvFileResource, IResponseStream content) {

		long currentServerTime = 0;
		try {
			currentServerTime = getCurrentServerTime();
		} catch (VfsException vfsException) {
			_exception = vfsException;
			return true;
		}
		
		// Checked only after the server time, so a missing time takes precedence over an
		// interruption.
		if (Thread.currentThread().isInterrupted()) {
			return true;
		}

		IVirtualFile virtualFile = getFile(dvFileResource, true);
		if (virtualFile == null) {
			VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
					dvFileResource, "Not mounted", 1);
			_exception = new VfsException(
					"Internal error: not mounted file below mounted folder: "
							+ dvFileResource.getPersistentURL());
			return false;
		}
		String absoluteLocalPath = virtualFile.getAbsolutePath();
		boolean exists = virtualFile.exists();
		boolean writable = virtualFile.canWrite(false);
		SyncEntry syncEntry = _syncDB.getEntry(absoluteLocalPath);
		VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) _manager.getFolderItemCache().getFolderItemWithLocalPath(absoluteLocalPath);
		// A local file without a SyncDB entry was never written by a sync, so it clashes with the
		// incoming remote file.
		boolean hasLocalRemoteNameclash = exists && syncEntry == null;
		// Any activity state other than NOT_CHECKED_OUT counts as checked out.
		boolean checkedOut = folderItem != null && folderItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT;

		//previous synced version date from SyncDB or from the given map
	
		Date tmp_syncedVersionDate = ( Date ) _syncedVersionDateByLocalPath.get( absoluteLocalPath );

		long NO_SYNC_TIME = -1;
			
		// The SyncEntry time wins, then the map's Date, then -1. For example, with no entry and a
		// map Date of 5000 ms the result is 5000; with neither, it is -1.
		long syncedVersionTime = (syncEntry != null) ? syncEntry.getRemoteSyncTime() : 
			(( tmp_syncedVersionDate != null) ? tmp_syncedVersionDate.getTime():NO_SYNC_TIME);
		
		// A checked-out file with no known sync time is left untouched and only logged, because
		// its local changes could not be dated.
		if (checkedOut && syncedVersionTime == -1) {
			String message = "No sync time for checked-out file";
			new VfsException(message + ": " + absoluteLocalPath);
			VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
					virtualFile, message, 1);
			return false;
		}

		long lastModified = 0;
		IVersionControlledResource dvVersionControlledResource = null;
		IVersion dvActiveVersion = null;
		String xcmObjectId = null;
		// All remote properties are fetched before any local change. On failure the record is
		// locked with the previous sync time negated, so it is retried.
		try {
			lastModified = dvFileResource.lastModified().getTime();
			dvVersionControlledResource = dvFileResource
					.getAsVersionControlled();
			dvActiveVersion = dvVersionControlledResource.getActiveVersion();
			xcmObjectId = dvFileResource.getXCMObjectId();
		} catch (VcmFailure vcmFailure) {
			VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
					virtualFile, "Could not get remote properties: "
							+ vcmFailure.getMessage());
			_exception = new VfsException(vcmFailure.getMessage(), vcmFailure);
			lockInSyncDbMget(_syncDBMget, virtualFile, syncedVersionTime, _previewSync);
			return false;
		}


		//  Check preconditions

		boolean preconditionsOk = 
			checkPreconditions(
				hasLocalRemoteNameclash, folderItem,
				dvVersionControlledResource, virtualFile, syncedVersionTime,
				checkedOut, lastModified, dvFileResource, exists, writable,
					currentServerTime);
		if( !preconditionsOk )
			return false;



		// Outside preview, the parent folder is created first so the output stream can be opened.
		// The new entry stores the resource's XCM object ID.
		if (!_previewSync) {
			mkdirs(virtualFile.getParentFile());
			if (syncEntry == null) {
				syncEntry = _syncDB.createEntry(absoluteLocalPath, xcmObjectId);
			}
		}
		
		if (folderItem != null) {
			folderItem.setVcrResource(dvFileResource);
		}

		
		if (!_previewSync) {
		// Write the content on the hard disk			
			try {
				// On failure, the remote sync time 0 is locked (0 stays 0). This is done with
				// preview forced off, since this branch only runs outside preview.
				writeToDisk(virtualFile, content, absoluteLocalPath, lastModified);
			} catch (VfsException e) {
				_exception = e;
				
				// Leave the record 'to be synced' in the SyncDBMget!
				lockInSyncDbMget(_syncDBMget, virtualFile , 0L, false);
				
				// a still existing local file stays synced to the former version,
				// otherwise its sync entry is removed
				if ( virtualFile.exists() ) {
						// A remaining local file keeps its entry, pointing at the active version
						// but with sync time 0.
						syncEntry.setVersionUrlAndRemoteSyncTime(
								dvActiveVersion.getPersistentURL(), 0L);
					if (folderItem != null) {
						folderItem.setSyncedVersion(new VfsVersion(_manager, dvActiveVersion));
						folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
					}
				} else {
					// With no local file left, the entry is dropped and the item falls back to
					// server-only.
					_syncDB.removeEntry(absoluteLocalPath);
					if (folderItem != null) {
						folderItem.setSyncedVersion(null);
						folderItem.setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
					}
				}			
							
				return false;
			}
			// File was fully written
			if (folderItem != null) {
				folderItem.setSyncedVersion(new VfsVersion(_manager, dvActiveVersion));
				folderItem.setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
				folderItem.setDvLocalRemoteNameClashVcr(null);
			}	
			
			// The entry's remote sync time is the resource's lastModified, which writeToDisk also
			// used as the file timestamp.
			syncEntry.setVersionUrlAndRemoteSyncTime(
					dvActiveVersion.getPersistentURL(), lastModified);

			_syncDBMget.setLastRemoteSyncTime(absoluteLocalPath, currentServerTime); 
			
		}
		String detail = _previewSync ? "preview" : null;

		// exists was captured before writing, so it separates an update of a local file from the
		// creation of a new one.
		if (exists) {
			VfsActionRecorder.log(VfsActionType.UPDATE,
					VfsActionStatus.SUCCEEDED, virtualFile, detail);
			if (!_previewSync) {
				_manager.fireEventFolderItemContentChanged(absoluteLocalPath,
						IVfsFolderItemListener2.ContentChangeReasons.UPDATED);
			}
		} else {
			VfsActionRecorder.log(VfsActionType.CREATE,
					VfsActionStatus.SUCCEEDED, virtualFile, detail);
			if (!_previewSync) {
				_manager.fireEventFolderItemContentChanged(absoluteLocalPath,
						IVfsFolderItemListener2.ContentChangeReasons.ADDED);
			}
		}

		return false;
	}

	abstract boolean checkPreconditions(boolean hasLocalRemoteNameclash,
			VfsActivityRecordedFolderItem folderItem,
			IVersionControlledResource dvVersionControlledResource,
			IVirtualFile virtualFile, 
			long syncedVersionTime,
			boolean checkedOut,
			long lastModified,
			IResource dvFileResource,
			boolean exists,
			boolean writable, 
			long currentServerTime);

	/**
	 * Records the folder only when mkdirs reports that it created something.
	 */
	void mkdirs(IVirtualFile folder) {
		if (folder.mkdirs())
			_createdLocalFolders.add(folder);
	}

	/**
	 * Makes the file writable, opens a stream and pumps content until read returns -1; null
	 * content leaves an empty file. An open failure is thrown at once. Write and close failures
	 * are deferred until the case recording and timestamp refresh have run, and a close failure
	 * replaces a write failure.
	 */
	void writeToDisk(IVirtualFile virtualFile, IResponseStream content, String absoluteLocalPath, long lastModified) throws VfsException {
		virtualFile.setWritable();
		OutputStream out = null;
		try {
			VfsException deferredThrowable;
			try {
				out = _fileService.constructFileOutputStream(virtualFile);
				deferredThrowable = null;
			} catch (FileNotFoundException e) {
				String message = "Failed to create/open file: " + e.getMessage();
				VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
						virtualFile, message);
				throw new VfsException(message, e);
			}
			try {
				if (content != null) {
					while (content.read(out) != -1)
						;
				}
			} catch (IOException e) {
				String message = "Failed to write content for file "
						+ absoluteLocalPath + ": " + e.getMessage();
				VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
						virtualFile, message);
				deferredThrowable = new VfsException(message, e);
			} finally {
			  try {
				out.close();
			  } catch (IOException e) {
				String message = "Failed to close file "
					+ absoluteLocalPath + ": " + e.getMessage();
				VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.FAILED,
						virtualFile, message);
				deferredThrowable = new VfsException(message, e);
			  }
			  WrongCaseOfFolderPathUtil.rememberWrongCaseOfFolderPathAfterLocalWrite(
			  		_context, virtualFile);
			  // Sets the local timestamp to the remote lastModified, so local and synced times
			  // match after a successful write.
			  VfsFile.refreshTimestampOnSyncedFile(virtualFile, new Date(lastModified));
			  if ( deferredThrowable != null )
				  throw deferredThrowable;
			}
		}
		// The file is always set back to read-only; a failure is only logged.
		finally {
          if (!virtualFile.setReadOnly()) {
	        String message = new StringBuffer().append("Setting file ").append(absoluteLocalPath)
	        .append(" to read-only failed.").toString();
		    Logbook.getErrorChapter().println(message);
		    new VfsException(message);
	      }
	    }
	}

	/**
	 * Only sets a flag for the driver to poll through getSyncRequestCompleted.
	 */
	public void requestCompleted() {
		_syncRequestCompleted = true;
	}

	public boolean getSyncRequestCompleted() {
		return _syncRequestCompleted;
	}
	
    /**
     * Used by getFile to log VcmFailure stack traces.
     */
    private static final Location LOCATION = Location
            .getLocation(AbstractSynchronizeResourceCallback.class);
        
}
