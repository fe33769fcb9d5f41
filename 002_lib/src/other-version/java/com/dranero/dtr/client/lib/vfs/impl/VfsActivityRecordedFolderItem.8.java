/*
 * Keeps a versioned folder item in step with the DeltaV resources on the server and with the
 * client's sync database. The refresh methods swap the item's version-controlled resource (VCR)
 * when the server reports a new, replacing or missing resource, clear the active and synced
 * versions, and then call refreshLocationState so the location state is recomputed from the new
 * VCR. The sync-DB helpers look up the entry for the local path and, if it is missing or does not
 * match the checkout state given by the working and created resources, rebuild its upload and sync
 * data from those resources. Mount-point deletion and the INVALID state are also handled here: a
 * local-only item without a name clash becomes INVALID, and later checks then throw.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {
	
	/**
	 * Fixed set of instances built through a private constructor, so only these three exist and
	 * are compared by identity; each carries a descriptive text in m_action.
	 */
	static class ActionOnLocalDisc {
		static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT = new ActionOnLocalDisc("remove file");
		static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION = new ActionOnLocalDisc("resync checked out file version");
		static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT = new ActionOnLocalDisc("dont change file content");
		private String m_action;
		private ActionOnLocalDisc(String action) {
			m_action = action;
		}

	}
	
	private VfsWorkspace m_workspace;
	/**
	 * Server VCR that shares its path with a local-only file that exists on disk; null means there
	 * is no such clash. It is set when a different location is reported and consumed when the
	 * mount point is deleted.
	 */
	private IVersionControlledResource m_dvLocalRemoteNameClashVcr = null;

	/**
	 * Acts only when a replacing VCR exists and the item is mounted, otherwise it does nothing.
	 * Checked-out items are refused because the following steps delete the local file.
	 */
	void replaceDvVcrByReplacingVcrAndRefresh() throws VfsException {

		if (hasReplacingVcr() && isMounted()) {
			if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
				throw new VfsException("File is " + getActivityState().getText() + ": " + getIdentifyingString());
			}

			try {
				if (getLocalFile().exists()) {
					getLocalFile().delete();
				}
			}
			catch (SecurityException e) {
				throw new VfsException("File cannot be accessed due to SecurityException (" + e.getMessage() + "): " + getIdentifyingString(), e);
			}

			// Without this, the sync DB would keep describing a file that no longer exists on the
			// client.
			getSyncDB().removeEntry(getLocalPath());

			replaceDvVcrByReplacingVcr();

			// the state related members are cleared
			setActiveVersion(null);
			setSyncedVersion(null);
			// refresh location state
			setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
		}
        
	}

	/**
	 * Records the VCR of the new resource as the replacing VCR and marks the current VCR as
	 * deleted. If converting the resource fails, the failure is only traced, and the current VCR
	 * is still marked deleted with no replacement set.
	 */
	private void takeOverDvReplacingVcrAndRefresh(IResource dvResource) throws VfsException {

        // we... 
        
        try {
            // ...get VCR
            IVersionControlledResource vcr = dvResource.getAsVersionControlled();
            // ...and set it
            setDvReplacingVcr(vcr);
        } catch (VcmFailure e) {
            LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, 500);
        }
        // change the state of the existing VCR
        setVcrResource(createDeletedVcrResource());
		refreshLocationState();
	}
		
	/**
	 * Versions are cleared and the sync entry is dropped before the new resource is installed, so
	 * refreshLocationState sees no stale sync data. Only a mounted item has a local path with a
	 * sync entry.
	 */
	private void takeOverDvVcrAndRefresh(IResource dvResource) throws VfsException {
		
		// the state related members are cleared
		setActiveVersion(null);
		setSyncedVersion(null);

		// remove the entry from the sync db if the folder item is on the client
		if (isMounted()) {
			getSyncDB().removeEntry(getLocalPath());
		}

		// The NULL_DELTAV_RESOURCE marker means no server resource, so the VCR becomes null.
		if (dvResource == NULL_DELTAV_RESOURCE) {
			setVcrResource(null);
		}
		else {
			setVcrResource(dvResource);
		}
		refreshLocationState();
	}

	/**
	 * Dispatches on the marker resources first and then on the location state. Example: for a
	 * LOCAL_ONLY file whose local file exists, the server VCR is stored only as a name clash, and
	 * the item's own VCR and location state stay unchanged.
	 */
	private void refreshFolderItemWithDifferentLocation(IResource resource) throws VfsException {
		
		//	case 1: other workspaces also have not the resource
		if (resource == NULL_DELTAV_RESOURCE) {
			// Items that were synced or mounted get a deleted-marker VCR, so they show up as
			// removed on the server instead of simply disappearing.
			if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER ||
				getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST ||
				getLocationState() == VfsFolderItemLocationState.MOUNTED) {
				setVcrResource(createDeletedVcrResource());
				refreshLocationState();
			}
			else {
				if (getLocationState() == VfsFolderItemLocationState.DELETED) {
					// A DELETED item whose local file still exists loses its VCR and sync entry
					// through takeOverDvVcrAndRefresh.
					if (getLocalFile().exists()) {
						takeOverDvVcrAndRefresh(resource);
					}
					else {
						LogUtil.infoLogException(LOCATION, new Exception("Internal info: got different location for not-existing DeltaV resource and folder item with location state " + getLocationState() + 
							": " + getBrowsePath()), true);
					}
				}
				else {
					setVcrResource(null);
					refreshLocationState();
				}
			}
			
			return;
		}

		// case 2: resource type is not determinable (case should not be reachable)
		if (resource == KEEP_DELTAV_RESOURCE) {
			LogUtil.infoLogException(LOCATION, new Exception("Internal info: got different location for unknown (KEEP) DeltaV resource and folder item with location state " +
				getLocationState() + ": " + getBrowsePath()), true);
			// The KEEP marker is stored as the VCR unchanged.
			setVcrResource(resource);
			refreshLocationState();
			return;
		}
		
		// case 3: some other workspace has this resource (and this folder item was created only in this workspace) 
		//		   (similar to 'replace local only by server only' but different because we can save some steps)
		if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
			// A checked-out local-only folder is left as it is; a folder that is not checked out
			// takes over the server resource.
			if (asFolder() != null) {
				// do not change anything concerning a client-only folder that is checked out;
				// otherwise, we have to take and store the resource at the pertinent vcr!
				if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
					setVcrResource(resource);
					refreshLocationState();				
					return;
				}
				else {
					return;
				}
			}
			else {
				// if the local file does not exist, there is no name clash
				if (!getLocalFile().exists()) {
					// A clash recorded earlier is dropped because the local file that caused it is
					// gone.
					if (hasLocalRemoteNameClash()) {
						// We don't show "local remote name clash" in that case as it is misleading
						setDvLocalRemoteNameClashVcr(null);
					}
					setVcrResource(resource);
					refreshLocationState();				
					return;
				}
				else {
					try {
						// ok, now we really have a name clash
						setDvLocalRemoteNameClashVcr(resource.getAsVersionControlled());
					}
					catch (VcmFailure e) {
						// The failure is written to the action log before the exception is thrown.
						VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
											  VfsActionStatus.FAILED,
											  getLocalPath(),
											  "Internal error: get resource type of DeltaV resource failed" +
											  " (server response: " + e.getMessage() + ")");
						throw new VfsException("Internal error: get resource type of DeltaV resource failed: " + getLocalPath());
					}
					return;
				}
			}
		}
		else {
			// case 4: none of the other cases applicable
			LogUtil.infoLogException(LOCATION, new Exception("Internal info: got different location for existing DeltaV resource and folder item with location state " +
				getLocationState() + ": " + getBrowsePath()), true);
			setVcrResource(resource);
			refreshLocationState();
			return;
		}
		
	}

	/**
	 * Returns null when there is no sync DB for the path. A missing entry is rebuilt from this
	 * item's own state; an existing entry is returned without checks, unlike in the static
	 * variant.
	 */
	SyncEntry getOrReconstructSyncDBEntry() throws VfsException {
		SyncDB syncDB = getSyncDB();
		SyncEntry syncEntry = (syncDB == null ? null : syncDB.getEntry(getLocalPath()));
		if ((syncEntry == null) && (syncDB != null)) {		// try to reconstruct syncDB entry
			syncEntry = reconstructSyncDBEntry(syncDB);
		}
		return syncEntry;
	}

	/**
	 * Works on the raw DeltaV resources instead of a folder item. An existing entry goes through
	 * checkAndRepairSyncDBEntry, and if that returns null the entry is removed, so the caller gets
	 * null and the DB no longer holds the path.
	 */
	static SyncEntry getOrReconstructSyncDBEntry(IVfsContext vfsContext, IVirtualFile localFile,
			IResource dvVcrResource, IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace) throws VfsException {
		SyncDB syncDB = vfsContext.getSyncDb(localFile.getAbsolutePath());
		SyncEntry syncEntry = (syncDB == null ? null : syncDB.getEntry(localFile.getAbsolutePath()));
		if ((syncEntry == null) && (syncDB != null)) {		// try to reconstruct syncDB entry
			syncEntry = reconstructSyncDBEntry(syncDB, localFile, dvVcrResource, dvWorkingResource, dvNewResource, workspace);
		}
		else {
			// A missing sync DB also reaches this branch, because the first test requires a
			// non-null DB.
			if (syncDB == null) {
				throw new VfsException("syncDB is null");
			}
			syncEntry = checkAndRepairSyncDBEntry(syncEntry, localFile, dvVcrResource, dvWorkingResource, dvNewResource, workspace);
			if (syncEntry == null) {
				if (syncDB != null) {
					syncDB.removeEntry(localFile.getAbsolutePath());
				}
				else {
					new VfsException("syncDB is null");
				}
			}
		}
		return syncEntry;
	}

	/**
	 * Compares the entry with the checkout state: no working and no created resource means not
	 * checked out. An upload timestamp only fits a checked-out item, so it is reset in that case.
	 * Example: a file that is not checked out, not synced and has a VCR gets dummy sync data and
	 * is then returned as null, so the caller removes the entry.
	 */
	private static SyncEntry checkAndRepairSyncDBEntry(SyncEntry syncEntry, IVirtualFile localFile,
			IResource dvVcrResource, IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace) throws VfsException {

		SyncEntry checkedSyncEntry = syncEntry;
		if ((dvWorkingResource == null) && (dvNewResource == null)) {	// folder item is not checked out
			if (syncEntry.isUploaded()) {
				syncEntry.resetUploadTimestamp();
				LogUtil.infoLogException(LOCATION, new Exception("Reset upload timestamp in syncDB entry for folder item that is not checked out: " + localFile.getAbsolutePath()), false);
			}
			if (!syncEntry.isSynced() && (dvVcrResource != null)) {		// folder item is not checked out, not yet synced, and there is a DV VCR
				if (localFile.isDirectory()) {
					reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource);
					LogUtil.infoLogException(LOCATION, new Exception("Reconstructed missed sync data in syncDB entry for folder that locally and remote exists: " + localFile.getAbsolutePath()), false);
				}
				if (localFile.isFile()) {
					LogUtil.infoLogException(LOCATION, new Exception("Reconstructed dummy sync data in syncDB entry for file that locally and remote exists: " + localFile.getAbsolutePath()), false);
					setDummySyncDataInSyncEntry(syncEntry);
				}
				checkedSyncEntry = null;
			}
		}
		else {	// folder item is checked out
			// For a checked-out item, the upload mark is kept for write and create and removed for
			// delete. Sync data is dropped for create and rebuilt from the version history when a
			// working resource exists. A VcmFailure is only logged, and the entry is returned as
			// it is.
			try {
				if (syncEntry.isUploaded()) {
					if ((dvWorkingResource != null) && dvWorkingResource.markedForDeletion()) {		// folder item is checked out for delete
						syncEntry.resetUploadTimestamp();
						LogUtil.infoLogException(LOCATION, new Exception("Reset upload timestamp in syncDB entry for folder item that is checked out for delete: " + localFile.getAbsolutePath()), false);
					}
				}
				else {
					if ((dvWorkingResource != null) && dvWorkingResource.markedForDeletion()) { 	// folder item is checked out for delete
						// nothing to be done, syncDB entry is fine
					}
					else {
						reconstructUploadDataInSyncEntry(syncEntry);
						LogUtil.infoLogException(LOCATION, new Exception("Reconstructed missed upload timestamp in syncDB entry for folder item that is checked out: " + localFile.getAbsolutePath()), false);
					}
				}
				if (syncEntry.isSynced()) {
					if (dvNewResource != null) {		// folder item is checked out for create
						syncEntry.resetSyncData();
						LogUtil.infoLogException(LOCATION, new Exception("Reset sync data in syncDB entry for folder item that is checked out for create: " + localFile.getAbsolutePath()), true);
					}
				}
				else {
					if (dvWorkingResource != null) { 	// folder item is checked out for write, checked out for delete, or checked in for delete
						reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource, dvWorkingResource, workspace);
						LogUtil.infoLogException(LOCATION, new Exception("Reconstructed missed sync data in syncDB entry for folder item that is checked out: " + localFile.getAbsolutePath()), false);
					}
					else {
						// folder item is checked out for create - nothing to be done, syncDB entry is fine
					}
				}
			}
			catch (VcmFailure e) {
				LogUtil.infoLogException(LOCATION, e, false);
				LogUtil.infoLogException(LOCATION, new Exception("Reconstruction of invalid SyncDB entry failed because get workspace of DeltaV working resource failed"), false);
			}
		}

		return checkedSyncEntry;
	}

	/**
	 * The object id comes from the first non-null resource in the order VCR, working resource,
	 * created resource. If there is none, or the id lookup fails, the text UNKNOWN_OBJECT_ID is
	 * used.
	 */
	private static SyncEntry reconstructSyncDBEntry(SyncDB syncDB, IVirtualFile localFile, IResource dvVcrResource,
			IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace) throws VfsException {
		// create the syncDB entry with proper object id
		IResource resourceWithObjectId = (dvVcrResource != null) ? dvVcrResource :
								 (dvWorkingResource != null) ? dvWorkingResource :
								 (dvNewResource != null) ? dvNewResource : null;
		SyncEntry syncEntry;
		try {
			syncEntry = syncDB.createEntry(localFile.getAbsolutePath(),
					(resourceWithObjectId == null) ? "UNKNOWN_OBJECT_ID" : resourceWithObjectId.getXCMObjectId());
		}
		catch (VcmFailure e) {
			LogUtil.logException(LOCATION, e);
			syncEntry = syncDB.createEntry(localFile.getAbsolutePath(), "UNKNOWN_OBJECT_ID");
		}

		// Not checked out: sync data can only come from the VCR, so without a VCR the method
		// returns null.
		if ((dvWorkingResource == null) && (dvNewResource == null)) {
			if (dvVcrResource == null) {
				(new VfsException("Internal error: can not recreate SyncDB entry for folder item which has no DeltaV resource and is not checked out for create")).
					printStackTrace();
				return null;
			}
			reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource);
		}
		else {
			// Upload data is set for checkout for write or create; sync data is set only when a
			// working resource exists, since an item checked out for create has no server version
			// yet.
			try {
				if ((dvWorkingResource == null) || !dvWorkingResource.markedForDeletion()) {
					// not checked out for DELETE (WRITE or CREATE)
					reconstructUploadDataInSyncEntry(syncEntry);
				}
				if (dvWorkingResource != null) {
					// not checked out for CREATE
					reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource, dvWorkingResource, workspace);
				}
			}
			catch (VcmFailure e) {
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
									  VfsActionStatus.WARN_LOG,
									  localFile,
									  "Reconstruction of missed SyncDB entry failed because get workspace of DeltaV working resource failed" +
									  " (server response: " + e.getMessage() + ")");
				throw new VfsException("Reconstruction of missed SyncDB entry failed because get workspace of DeltaV working resource failed", e);
			}
			catch (VfsException e) {
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, localFile, e.getMessage());
				throw e;
			}
		}

		VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, localFile, "Reconstructed missed SyncDB entry");

		return syncEntry;
	}

	/**
	 * Same reconstruction as the static variant, but the object id comes from getObjectID and the
	 * checkout state from getActivityState instead of from the resources.
	 */
	SyncEntry reconstructSyncDBEntry(SyncDB syncDB) throws VfsException {
		try {
			SyncEntry syncEntry = syncDB.createEntry(getLocalPath(), getObjectID());
			if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
				if (getVcrResource() == null) {
					(new VfsException("Internal error: can not recreate SyncDB entry for folder item which has no DeltaV resource and is not checked out for create")).
						printStackTrace();
					return null;
				}
				reconstructSyncDataInSyncEntry(syncEntry, getVcrResource());
			}
			else {
				// As in the static variant, every checked-out state except checkout for delete
				// gets upload data here.
				try {
					if ((getDvWorkingResource() == null) || !getDvWorkingResource().markedForDeletion()) {
						reconstructUploadDataInSyncEntry(syncEntry);
					}
				}
				catch (VcmFailure e) {
					throw new VfsException("Reconstruction of missed SyncDB entry failed because get workspace of DeltaV working resource failed", e);
				}
				// An item checked out for create has no predecessor version, so it gets no sync
				// data.
				if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
					reconstructSyncDataInSyncEntry(syncEntry, getVcrResource(), getDvWorkingResource(), (VfsWorkspace)getWorkspace());
				}
			}
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, this, "Reconstructed missed SyncDB entry");
			return syncEntry;
		}
		catch (VfsException e) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, this, e.getMessage());
			throw e;
		}
	}

	private static void reconstructUploadDataInSyncEntry(SyncEntry syncEntry) {
		// Any upload time above zero marks the entry as uploaded; 1 is the smallest such value.
		syncEntry.setLocalUploadTime(1L);	// classify folder item as checked out but uploaded
	}

	/**
	 * Marks the entry as synced with the fixed URL text UNKNOWN_VERSION_URL and a remote time of
	 * 1, for cases where the real version cannot be derived.
	 */
	static void setDummySyncDataInSyncEntry(SyncEntry syncEntry) {
		syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1L);
		LogUtil.infoLogException(LOCATION, new Exception("Reconstructed dummy entries for missed sync data in Sync Entry" + syncEntry.getAbsoluteLocalPath()), false);
	}

	/**
	 * Sync data is the persistent URL of the VCR's active version plus the VCR's last-modified
	 * time. A server failure is wrapped in a VfsException.
	 */
	private static void reconstructSyncDataInSyncEntry(SyncEntry syncEntry, IResource dvVcrResource) throws VfsException {
		try {
			syncEntry.setVersionUrlAndRemoteSyncTime(
					dvVcrResource.getAsVersionControlled().getActiveVersion().getPersistentURL(),
					dvVcrResource.lastModified().getTime());
		}
		catch (VcmFailure e) {
			throw new VfsException("Reconstruct SyncDB entry failed, because get active version of DeltaV resource failed (server response: " + e.getMessage() + ")", e);
		}
	}

	/**
	 * The synced version is taken as the latest predecessor of the working resource in this
	 * workspace's version history.
	 */
	private static void reconstructSyncDataInSyncEntry(SyncEntry syncEntry, IResource dvVcrResource,
			IWorkingResource dvWorkingResource, VfsWorkspace workspace) throws VfsException {
		try {
			IVersion dvSyncedPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor(dvWorkingResource, workspace);
			IVfsVersion syncedPredecessor = new VfsVersion(workspace.getVfsManager(), dvSyncedPredecessor);
			long lastModifiedTime;
			if ((dvVcrResource != null) &&
				String.valueOf(dvVcrResource.getAsVersionControlled().getActiveVersion().getXCMObjectId()).equals(String.valueOf(syncedPredecessor.getObjectID()))) {
				// if at VCR the active version is our synced predecessor calculated from the history info then
				// take the timestamp from the vcr, note: here we avoid for a folder always the round trip to the server for access the vcr
				lastModifiedTime = dvVcrResource.lastModified().getTime();
			}
			else {
				// take the timestamp of this version
				lastModifiedTime = syncedPredecessor.getLastModifiedDate().getTime();	// (round trip to server)
			}
			syncEntry.setVersionUrlAndRemoteSyncTime(syncedPredecessor.getUrl(), lastModifiedTime);
		}
		catch (VcmFailure e) {
			throw new VfsException("Reconstructing SyncDB entry failed because accessing DeltaV version failed" +
				" (server response: " + e.getMessage() + ")", e);
		}
	}

	public boolean isReleased() {
		// Released if the workspace is released or the item has become INVALID.
		return (((VfsWorkspace)getWorkspace()).isReleased() || isInvalid());
	}

	/**
	 * True only when the DELETED XCM property has exactly the value T. A null resource, a missing
	 * property or a server failure all give false; the failure is only logged.
	 */
	static boolean isDvResourceDeleted(IResource dvResource) {
		String deletedValue = null;
		IProperty deletedProperty = null;
		try {
			deletedProperty = (dvResource == null) ? null : dvResource.getProperty(VfsXcmProperty.DELETED.getCompletePropertyName());
			deletedValue = (deletedProperty == null) ? null : deletedProperty.getValue();
		}
		catch (VcmFailure e) {
			LogUtil.logCaughtException(LOCATION, e);
		}
		return ((deletedValue != null) && deletedValue.equals("T"));
	}

	/**
	 * Inconsistent means the item is checked out but no longer mounted. The manager state is
	 * checked first in both public queries.
	 */
	public boolean isInconsistent() {
	        
	    getVfsManager().checkState();
	        
		if (!isMounted() && (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT)) {
			return true;
		}
		else {
			return false;
		}
	}

	public VfsException getCauseOfInconsistency() {

        getVfsManager().checkState();
                
		return null;
	}

	/**
	 * Checked-out items block the deletion. A local-only item without a clash becomes INVALID,
	 * drops its local file and skips the superclass refresh. With a clash, the clashing server VCR
	 * becomes the item's VCR first, so the superclass treats the item as a server item.
	 */
	void refreshForMountPointDeletion() throws VfsException {
		
		if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
			throw new VfsException("Mount point cannot be deleted because resource below is " + getActivityState().getText() + ":  " + getIdentifyingString());
		}

		if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
			if (m_dvLocalRemoteNameClashVcr == null) {
				m_localFile = null;
				m_locationState = VfsFolderItemLocationState.INVALID;
				return;
			}
			m_dvVcr = m_dvLocalRemoteNameClashVcr;
			m_dvLocalRemoteNameClashVcr = null;
		}

		super.refreshForMountPointDeletion();

		// clear synced version and take over replacing vcr if such exists
		setSyncedVersion(null);
		// Runs after the superclass refresh so that a pending replacing VCR becomes the current
		// one.
		replaceDvVcrByReplacingVcr();
	}

	public boolean isInvalid() {
		return (getLocationState() == VfsFolderItemLocationState.INVALID);
	}

	/**
	 * Throws IllegalStateException rather than VfsException, so callers that only handle
	 * VfsException do not catch it.
	 */
	void checkIsInvalid() throws VfsException {
		getVfsManager().checkState();
		if (isInvalid()) {
			throw new IllegalStateException("Mount Point for local only folder item was removed");
		}
	}

	/**
	 * Static form of the same decision: a local-only file with a name clash survives, any other
	 * local-only or INVALID item becomes invalid, and null gives false.
	 */
	static boolean shouldFolderItemBeInvalidDueToMountPointDeletion(IVfsFolderItem folderItem) {
		if (folderItem != null) {
			if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
				if ((folderItem.asFile() != null) &&
					folderItem.asFile().hasLocalRemoteNameClash()) {
						return false;
				}
				else {
					return true;
				}
			}
			if (folderItem.getLocationState() == VfsFolderItemLocationState.INVALID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only files are checked. Each open activity checks its collision precondition for the file;
	 * the first failure is logged with a Not allowed prefix and thrown, which ends the loop.
	 */
	void checkDiscardTargetVersionInOpenActivities(VfsActionType actionType) throws VfsException {
		IVfsFile vfsFile = asFile();
		if (vfsFile != null) {
			for (IVfsActivity vfsActivity : getWorkspace().getActivities(VfsActivityState.OPEN)) {
				try {
					((VfsActivity)vfsActivity).checkPreconditionConcerningCollisionResolving(vfsFile);
				}
				catch (VfsException e) {
					VfsException exc = new VfsException("Not allowed: " + e.getMessage());
					VfsActionRecorder.log(actionType, VfsActionStatus.FAILED, this, exc.getMessage());
					throw exc;
				}
			}
		}
	}

}
