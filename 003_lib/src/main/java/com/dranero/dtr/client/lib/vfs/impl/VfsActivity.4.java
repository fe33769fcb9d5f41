package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.util.IVetoListener;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinRelatedObjects;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

final class VfsActivity implements IVfsActivity, IVfsPropagationList {
	
	/** Handle on the corresponding activity on the DVS in terms of XCM */
	private IActivity				m_dvActivity = null;
	
	/** Elements in that activity, keyed by remote path or version URL */
	private HashMap					m_activityElements = new HashMap();
	

	/**
	 * Checks in this activity. If requested, the changed file contents are
	 * uploaded first. Returns the check-in collisions reported by the
	 * repository, or <code>null</code> if the check-in is deferred to the
	 * end of a macro operation.
	 */
	private IVfsCheckinCollision[] checkIn(boolean doPutChangedFileContent)
		throws VfsException {
		
		// may be vetoed
		
		IVfsCheckinRelatedObjects relatedObjects = new VfsActionOnActivityRelatedObjects(this);
		// The veto is checked before any state checks, so a vetoed call sends no start event.
		IVetoListener.IVetoDescriptor vetoDescriptor = getVfsManager().fireEventBeforeOperation(VfsActionOnActivity.CHECKIN, relatedObjects);
		if (vetoDescriptor.isVeto()) {
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, vetoDescriptor.toString());
			throw new VfsException(ExceptionSeverity.ERROR, VfsExceptionCategory.OPERATION_CANCELED_BY_VETO, new Object[] {vetoDescriptor.toString()}, null);
		}

		// send event to vfs manager: check-in activity has been started
		getVfsManager().fireEventBeforeCheckingInActivity(this);

		String activityStringRep = null;
		activityStringRep = getIdentifyingString();

		// activity must not be empty
		if (isEmpty()) {
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Activity is empty");
			throw new VfsException("Empty activity can not be checked in: " + activityStringRep);
		}

		// activity must be open
		if (isOpen() == false) {
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Activity is closed");
			throw new VfsException("Closed activity can not be checked in: " + activityStringRep);
		}

		checkContainsNotMountedFolderItemsFor(VfsActionType.CHECKIN);

		if (doPutChangedFileContent) {

			// Elements are loaded only if none are cached yet, because the upload list is built
			// from them.
			if (m_activityElements.isEmpty()) {
				// get all (mounted) folder items
				getElementsFromOpenActivity();
			}
			
			List toUpload = new ArrayList();

			// collect the files whose local content has to be uploaded
			boolean allUploadsSuccessful = true;
			try {
				allUploadsSuccessful = getElementsToUpload(toUpload);
			} catch (VfsException x) {
				String msg = "Uploading files failed. Could not get files to upload." + "(" + x.getMessage() + ")";
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, msg);
				throw new VfsException(msg, x);
			}
			// A false result aborts before any file is uploaded.
			if (allUploadsSuccessful == false) {
				String msg = "Uploading files failed.";
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, msg);
				throw new VfsException(msg);
			}
			
			// Files are uploaded one at a time, and the first failure stops the loop.
			for (Iterator it = toUpload.iterator(); it.hasNext();) {
				VfsFile file = (VfsFile)it.next();
				if (file != null) {
					// a changed file without local replica can only be checked in if it is checked out for delete
					if ((file.getLocalFile() == null) && (file.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
						VfsException localCause = file.getCauseOfInconsistency();
						if (localCause == null) {
							localCause = new VfsException(ExceptionSeverity.ERROR, VfsExceptionCategory.NO_MOUNTPOINT_FOR_EDITED_FILE, new Object[] {file.getAbsoluteRemotePath()}, new Throwable[0]);
						}
						VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, localCause.getMessage());
						throw localCause;
					}
					try {
						file.setMacroLock(getMacroLock(), getOperation());
						
						// the local file content overwrites the remote file on the repository
						if (file.pureUnconditionalFileUpload() == false) {
							String msg = "Uploading file failed";
							VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, msg);
							throw new VfsException(msg + ": " + file.getName());
						}
					}
					catch (VfsException x) {
						VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, x.getMessage());
						throw new VfsException("Checking in activity failed: " + getName(), x);
					}
				}
			}
        }
		
		// collect the parents of folder items marked for deletion before the check-in;
		// listeners are notified about them after a successful check-in
		HashSet parentsOfDeletedFolderItems = new HashSet();
		// Parents are collected while the working resources still belong to the open activity. An
		// element that throws here is only traced and left out of the later folder events.
		for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();) {
			IVfsActivityElement activityElement = (IVfsActivityElement)iter.next();
			VfsActivityRecordedFolderItem recordedFileItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
			if (recordedFileItem == null) {
				continue;
			}
			try {
				IWorkingResource dvWr = recordedFileItem.getDvWorkingResource(this);
				if (dvWr != null && dvWr.markedForDeletion()) {
					IVfsGenericFolder folder = recordedFileItem.getRealParent();
					parentsOfDeletedFolderItems.add(folder);
				}
			}
			catch (Exception x) {
				LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, x, 500);
			}
		}
		
		// Captured before the check-in so that the state-changed event can report the previous
		// state.
		VfsActivityState oldActivityState = isOpen() ? VfsActivityState.OPEN : VfsActivityState.CLOSED;

		// Under a macro lock the activity is only queued, and null is returned instead of
		// collisions. By then uploads have already been done, and the collected parents of deleted
		// items are not reported here.
		if (getMacroLock()) {
			// don't do the actual checkin now;
			// it is done at the end of the macro operation
			((VFSOperationsManager)VFSOperationsManager.getInstance()).addActivityToCheckIn(this, getOperation());
			return null;
		}

		// do the actual checkin now.
		// the activity must have been filled with the proper data.
		ICheckinCollision[] checkinCollisions = null;
		VfsException internalVfsException = null;
		
		IConnection connection = VfsActivityRecordedFolderItem.getConnection(m_dvActivity.getConnectionTemplID());
		final int INFINITE_TIMEOUT = 0;
			
		// Set socket time out to infinite until activity is checked in.
			
		int oldTimeout = ((IConnectionTemplate)connection).getSocketReadTimeout();
			
		// A read timeout of 0 means no timeout. The previous value is restored in the finally
		// block on every path.
		connection.setSocketReadTimeout(INFINITE_TIMEOUT);
			
		try {
			checkinCollisions = m_dvActivity.checkin(2);

			if (checkinCollisions != null && checkinCollisions.length > 0) {			
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Got check-in conflicts");
			} else {
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.SUCCEEDED, this, null);
				}
			
		} catch (VcmFailure x) {
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, x.getMessage());
			internalVfsException = new VfsException("Checkin of activity failed" + x.getMessage(), x);
			try {
				connection.setSocketReadTimeout(oldTimeout);
				refreshStateAfterCheckin();
			}
			catch (VfsException x2) {
				LogUtil.traceCaughtException(LOCATION, x2, 500);
				throw new VfsException("Refresh internal state (default activity, cache, ...) failed", internalVfsException);
			}
			throw internalVfsException;
		} finally {
			connection.setSocketReadTimeout(oldTimeout);
		}

		// Refresh and listener events happen only on a clean check-in. With collisions, the
		// activity and its elements stay as they are.
		if (checkinCollisions == null || checkinCollisions.length == 0) {
			refreshStateAfterCheckin();
			
			// notify listeners about the changed activity state
			getVfsManager().fireEventActivityStateChanged(this, oldActivityState);
			
			for (Iterator iter = parentsOfDeletedFolderItems.iterator(); iter.hasNext();) {
				IVfsGenericFolder folder = (IVfsGenericFolder)iter.next();
				getVfsManager().fireEventFolderItemsAddedOrRemoved(folder);
			}
		}

		// prepare returned data
		IVfsCheckinCollision[] vfsCheckinCollisions = new VfsCheckinCollision[0];
		if (checkinCollisions != null && checkinCollisions.length > 0) {
			vfsCheckinCollisions = new VfsCheckinCollision[checkinCollisions.length];
			String 						currentMessage = "Files with check-in conflict:";
			String 						newMessage = currentMessage;
			Object 						parent = null;
			String 						shortName = getName();
			String 						action = "CHECKIN";
			Logbook.getErrorChapter().println( "Files with check-in conflict:");
			for (int i = 0; i < checkinCollisions.length; i++) {
				ICheckinCollision collision = checkinCollisions[i];
				vfsCheckinCollisions[i] = new VfsCheckinCollision(getVfsManager(), collision);
				try {
					VfsActivityRecordedFolderItem collidingFolderItem = null;
					VfsActivityElement collidingActivityElement = null;
					if (collision.getCollisionType() == CollisionType.NAME_CLASH) {
						// name clash: mark the colliding element of this activity
						String key = collision.getVCR().getDecodedPath();
						
						// get by path
						collidingActivityElement = (VfsActivityElement)getActivityElement(key);
						if (collidingActivityElement != null) {
							collidingFolderItem = (VfsActivityRecordedFolderItem)collidingActivityElement.getAsActivityRecordedFolderItem();
							collidingFolderItem.setDvLocalRemoteNameClashVcr(collision.getVCR());
						} else {
							
							// get by version URI
							String versionURI = collision.getCollidingVersion().getPersistentURL();
							collidingActivityElement = (VfsActivityElement)getActivityElement(versionURI);
							if (collidingActivityElement != null) {
								collidingActivityElement.setDvLocalRemoteNameClash(collision);							
							}
							
						}						
					} else {
						// other collisions: refresh the colliding folder item or mark the colliding version
						IWorkingResource workingResource = collision.getCollidingVersion().getAsWorkingResource();
						// The colliding element is looked up by workspace path: the workspace
						// remote path with a trailing separator, plus the XCM path without its
						// first character. For example, "/ws" and "/a/b.txt" give "/ws/a/b.txt".
						// If no element matches, the version URL is tried instead, since elements
						// are keyed by either.
						String path = PathUtilities.assureTrailingSeparator(getWorkspace().getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE) + workingResource.getXCMPath().substring(1);
						
						// get by path
						collidingActivityElement = (VfsActivityElement)getActivityElement(path);
				
						if (collidingActivityElement != null) {
							collidingFolderItem = (VfsActivityRecordedFolderItem)collidingActivityElement.getAsActivityRecordedFolderItem();
							collidingFolderItem.getVcrResource().refresh();
							collidingFolderItem.refreshLocationState();
						} else {
							
							// get by version URI
							String versionURI = collision.getCollidingVersion().getPersistentURL();
							collidingActivityElement = (VfsActivityElement)getActivityElement(versionURI);
							if (collidingActivityElement != null) {
								collidingActivityElement.setDvCheckinClash(collision);							
							}							
						}																
					}
					if (collidingFolderItem != null) {
						currentMessage = collidingFolderItem.getName() + "   " + "(" + collidingFolderItem.getBrowsePath() + ")";
						newMessage = currentMessage;
						shortName = collidingFolderItem.getName();
						action = "CHECKIN";
						Logbook.getErrorChapter().println(collidingFolderItem.getName() + "   " + "(" + collidingFolderItem.getBrowsePath() + ")");
					} else if(collidingActivityElement != null){
						IVfsVersion objToSave = collidingActivityElement.getAsVersion();
						int subindex;
						String targetPath;
						// targetPath is the version string after its first "/", so "x/a/b" gives
						// "a/b". With no "/", indexOf is -1 and the whole string is kept.
						subindex = objToSave.toString().indexOf("/");
						targetPath = ((IVfsVersion)objToSave).toString();
						targetPath = targetPath.substring(subindex + 1);
						if(objToSave != null) {
							currentMessage = "[Discard target version] " + objToSave.getDisplayName() + "   " + "(" + collidingActivityElement.getWorkspace().getBrowsePath() + targetPath + ")";
							newMessage = currentMessage;
							shortName = objToSave.getDisplayName();
							action = "CHECKIN";
							Logbook.getErrorChapter().println("[Discard target version] " + objToSave.getDisplayName() + "   " + "(" + collidingActivityElement.getWorkspace().getBrowsePath() + targetPath + ")");
						}
					}
				}
				catch (VcmFailure x) {
					// A failure while marking one collision does not stop the loop and is not
					// rethrown. The collision is still part of the returned array.
					internalVfsException = new VfsException("Refresh folder item with check-in conflict failed" + x.getMessage(), x);
				}
			}
		}

		return vfsCheckinCollisions;		
	}


	/**
	 * After an activity has been (successful) checked-in, the local state has to be refreshed.
	 * This is done completely for mounted folder items and SyncDB.
	 */
	private void refreshStateAfterCheckin()
		throws VfsException {
		
		VfsWorkspace ws = (VfsWorkspace)getWorkspace();

		// While the repository still reports the activity as open, nothing is refreshed, so a call
		// after a failed or deferred check-in has no effect.
		try {
			// check beforehand, if activity has been closed => then this activity must have been checked in
			if (m_dvActivity.isClosed() == false) {
				return;
			}
		}
		catch (VcmFailure x) {
			// it is not possible to check closed state
			throw new VfsException("Refresh activity from repository failed", x);
		}
		
		// if this activity was the current or default activity (workspace), invalidate those activities
		if (ws.getCurrentActivity() == this) {
			ws.setCurrentActivity(null);
		}
		// The default activity is compared only once it has been set up, i.e. is no longer
		// initial.
		if (ws.isDefaultActivityInitial() == false) {
			if (ws.pureGetDefaultActivity() == this) {
				ws.resetDefaultActivity();
			}
		}
		
		// old list of activity elements (folder items)
		HashMap oldActivityElements = m_activityElements;        

		// update the element list of this activity
		refreshClosedActivityAndActivityElements();
		
		// update internal information of all folder items in activity
		HashMap parentsAndDeletedItems = new HashMap();
		for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();) {
			try {
				IVfsActivityElement activityElement = (IVfsActivityElement)iter.next();
				VfsVersion version = (VfsVersion)activityElement.getAsVersion();
				String key = version.getVcrPathForWorkspace(ws);
				if (version.isFile() == false) {
					// Folder keys end with a separator, so the lookup in the old map needs one as
					// well.
					key = PathUtilities.assureTrailingSeparator(key, PathUtilities.REMOTE_FILESERVICE);
				}
				activityElement = (IVfsActivityElement)oldActivityElements.get(key);
				if (activityElement == null) {
					continue;
				}
				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
				if (folderItem == null) {
					new VfsException("Get path of activity element in workspace failed");
					continue;
				}

				// refresh mounted folder items, that have been checked-in
				// A checked-in folder item can have changed:
				// - name
				// - parent
				// - path (name and/or parent have changed, workspace is the same)
				try {
					folderItem.refreshInternalStateAfterCheckin(key, version, this);
				}
				catch (VfsException x) {
					LogUtil.traceCaughtException(LOCATION, x, 300);
				}

				// record parent of items deleted during checkin
				try {
					if (folderItem.getLocationState() == VfsFolderItemLocationState.DELETED) {
						IVfsGenericFolder parent = folderItem.getRealParent();
						// Deleted items are grouped per parent and keyed by absolute remote path,
						// so the same item is recorded once.
						HashMap deletedItems = (HashMap)parentsAndDeletedItems.get(parent);
						if (deletedItems == null) {
							deletedItems = new HashMap();
						}
						deletedItems.put(folderItem.getAbsoluteRemotePath(), folderItem);
						parentsAndDeletedItems.put(parent, deletedItems);
					}
				}
				catch (VfsException x) {
					LogUtil.traceCaughtException(LOCATION, x, 300);
				}
						
				// mark replica file as read-only after check-in
				IVirtualFile localReplica = folderItem.getLocalFile();
				if (localReplica == null) {
					continue;
				}

				// files that still exist are marked as read-only
				if ((folderItem.getLocationState() != VfsFolderItemLocationState.DELETED) && (folderItem.asFile() != null)) {
					localReplica.setReadOnly(); // local file
					try {
						((VfsFile)folderItem.asFile()).refreshTimestampOnSyncedFile();
					}
					catch (VfsException x) {
						LogUtil.traceCaughtException(LOCATION, x, 300);
					}
				}

				// remove folder items from SyncDB and add entries for replica on workstation
				SyncDB sync = ws.getContext().getSyncDb(localReplica.getAbsolutePath());
				// This exception is caught by the loop's handler below, so only this item is
				// skipped.
				if (sync == null) {
					throw new VfsException("Internal error: No SyncDB found for checked out folder item:" + folderItem.getAbsoluteRemotePath());
				}

				// folder item deleted during checkin
				if (folderItem.getLocationState() == VfsFolderItemLocationState.DELETED) {
					sync.removeEntry(localReplica.getAbsolutePath());
				} else {
					SyncEntry syncE = sync.getEntry(localReplica.getAbsolutePath());
					if (syncE == null) {
						syncE = sync.createEntry(localReplica.getAbsolutePath(), folderItem.getObjectID());
					} else {
						syncE.resetUploadTimestamp();
					}

					// set current timestamp for last remote sync
					Date d;
					try {
						d = m_dvActivity.lastModified();
					}
					catch (VcmFailure x) {
						// use dummy time, so that a manual download will be possible
						new VfsException("Generated dummy SyncDB entry, because get last modified of activity failed", x);
						// With a timestamp of 1 ms, the recorded remote sync time is older than
						// any real change.
						d = new Date(1);
					}

					// The same time is stored in the entry and in the SyncDB's Mget.
					syncE.setVersionUrlAndRemoteSyncTime(version.getUrl(), d.getTime());
					sync.getSyncDbMget().setLastRemoteSyncTime(localReplica.getAbsolutePath(), d.getTime());
				}
			}
			catch (VfsException x) {
				// best-effort algorithm: try to refresh folder item, ignore failures
				LogUtil.traceCaughtException(LOCATION, x, 300);
				continue;
			}
		}
		
		// refresh parent folders of deleted items
		VfsFolderItem.refreshParentsOfDeletedItems(parentsAndDeletedItems);

		ws.removeActivityFromOpenActivityCache(this);
	}
	
	
    /**
	 * Repairs the activities of the old list that are not contained in the current list
	 * of open activities, e.g. activities that have been deleted or checked in meanwhile.
	 */
	static void repairOldOpenActivities(List oldOpenActivities, List currentOpenActivities) {
		for (Iterator actit = oldOpenActivities.iterator(); actit.hasNext();) {
			VfsActivity activity = (VfsActivity)actit.next();

			// refresh the internal state of activities that are no longer open
			if (currentOpenActivities.indexOf(activity) < 0) {
				try {
					// for already deleted activity
					if (activity.isInvalid()) {
						new VfsException("Found already deleted activity and refreshed internal state for this activity: " + activity.getDisplayName());
						activity.refreshStateAfterDelete();
						activity.getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
					}
					// activities with an incompatible client ID are reloaded from the repository
					try {
						// An activity with an incompatible client ID is reloaded and skips the
						// remaining checks.
						if (!activity.isClientIDCompatible()) {
							activity.refreshActivitiesFromRepository();
							continue;
						}
					}
					catch (VfsException exc) {
						// A VcmFailure cause is unwrapped so that it reaches the status-code
						// handling below, such as 404.
						if ((exc.getCause() != null) && (exc.getCause() instanceof VcmFailure)) {
							throw (VcmFailure)exc.getCause();
						}
						else
							throw exc;  // rethrow all other exceptions
					}
					IActivity dvActivity = activity.getDeltaVActivity();
					dvActivity.refresh();
					// An activity that is no longer listed and is closed is treated as checked in.
					// One that is still open is only logged.
					if (!activity.isOpen()) {
						activity.refreshStateAfterCheckin();
					} else {
						VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, activity, "Refreshing state of activity failed");
						new VfsException("Internal error: inconsistent open activity found: " + activity.getIdentifyingString());
					}
				}
				catch (VcmFailure refreshFailed) {
					switch (refreshFailed.getStatusCode()) {
						// A 404 counts as a deleted activity only if the repository reports it as
						// an empty activity. Otherwise control falls through to the default
						// logging.
						case 404 : {
							// check if this activity is still on the repository
								if (activity.getRepository().hasEmptyActivity(activity)) {
									// not found error can be ignored in this case
									try {
										new VfsException("Found already deleted activity and refreshed internal state for this activity: " + activity.getDisplayName());
									} catch (VfsException exc) {
										LogUtil.traceCaughtException(LOCATION, exc, 300);
									}
									activity.refreshStateAfterDelete();
									activity.getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
									break;
								}
							}
							// fall-through, if assertion fails
						default : {
							VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, activity, "Refreshing state of activity failed");
							LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, refreshFailed, 500);
						}
					}
				}
				catch (VfsException x) {
					// Failures are logged per activity, and the loop goes on with the next one.
					VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, activity, "Refreshing state of folder items in closed activity failed");
					LogUtil.traceCaughtException(LOCATION, x, 300);
				}
			}
		}		
	}
}
