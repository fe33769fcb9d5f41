/*
 * Decides, for one item in a synchronize run, whether the run goes on with it; all collaborators
 * pass unchanged to the superclass constructor, and the check then reads the inherited _syncDBMget
 * and _previewSync. A checked-out item is never synced: it is locked in the sync database, logged
 * as skipped and its location state updated, and the method returns false. Every other item
 * returns true with no side effect.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDBMget;

import java.util.Map;

class ForcedSynchronizeResourceCallback extends AbstractSynchronizeResourceCallback {

    public ForcedSynchronizeResourceCallback(SyncRemoveFeatureMget syncRemoveFeatureMget, IVfsContext vfsContext,
	    IFileService fileService, VersionedFileSystemManager vfsManager, SyncDB syncDB,
	    Map checkedOutLocalChildren, boolean previewSync, SyncDBMget syncDBMget, Map syncedVersionDateByLocalPath,
	    int proxyId) {
	super(syncRemoveFeatureMget, vfsContext, fileService, vfsManager, syncDB, checkedOutLocalChildren,
		previewSync, syncDBMget, syncedVersionDateByLocalPath, proxyId);
    }

    boolean checkPreconditions(boolean localRemoteNameClash, VfsActivityRecordedFolderItem tmpAsRecFolderItem, IVersionControlledResource dvVersionControlledResource, IVirtualFile localFile, long lastSyncTimestamp, boolean checkedOut, long localTimestamp, IResource dvWorkingResource, boolean exists, boolean writeable, long remoteTimestampAsLong) {

	// the synced timestamp has no milliseconds while the local one lies less than a second after it:
	// take the milliseconds over from the local timestamp
	if (localTimestamp - lastSyncTimestamp > 0 && localTimestamp - lastSyncTimestamp < 1000
		&& lastSyncTimestamp % 1000 == 0) {
	    // Example: synced 5000 and local 5300 differ by 300 and the synced value is a whole
	    // second, so synced becomes 5300 and the item counts as in sync below.
	    lastSyncTimestamp += localTimestamp % 1000;
	}
	if (checkedOut) {
	    lockInSyncDbMget(_syncDBMget, localFile, lastSyncTimestamp, _previewSync);
	    // A local file still newer than the adjusted sync time is logged with a warning naming its
	    // activity state, not as plain in sync.
	    if (localTimestamp > lastSyncTimestamp) {
		VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED_BUT_WARN, localFile, "File is "
			+ tmpAsRecFolderItem.getActivityState());
	    } else {
		VfsActionRecorder.log(VfsActionType.SYNC, VfsActionStatus.SKIPPED, localFile, "File is in sync");
	    }
	    updateLocationState(tmpAsRecFolderItem, dvWorkingResource, lastSyncTimestamp, localTimestamp);
	    return false;
	}
	return true;
    }
}
