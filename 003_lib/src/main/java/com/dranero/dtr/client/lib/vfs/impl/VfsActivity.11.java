package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Activity of the virtual file system built on a dv-activity. Its elements are cached in
 * m_activityElements, keyed by path or url, and it also serves as a propagation list.
 */
final class VfsActivity implements IVfsActivity, IVfsPropagationList {

	// The underlying dv-activity
	private IActivity m_dvActivity						= null;

	// Elements of this activity, keyed by their path or url
	private HashMap m_activityElements					= new HashMap ();

	// The workspace of m_dvActivity
	private VfsWorkspace m_workspaceSet [] 				= new VfsWorkspace[1];

	/**
	 * Collects the files of this activity that can be uploaded.
	 *
	 * @param itemsToUpload list receiving the items to upload
	 * @return whether all resources could be added successfully
	 * @throws VfsException -
	 */
	boolean getElementsToUpload(List itemsToUpload)
	throws VfsException {
		boolean allSuccess = true;
		try {
			int noOfItemsPossibleToUpload = 0;
			List deletedItems = new ArrayList();
			Iterator iter = this.m_activityElements.values ().iterator ();
			while ( iter.hasNext () ) {
				// Only recorded folder items are considered. Other elements, such as versions, are
				// ignored.
				VfsActivityRecordedFolderItem element = (VfsActivityRecordedFolderItem) ((IVfsActivityElement)iter.next ()).getAsActivityRecordedFolderItem();
				if( element != null ) {
					if( element.asFile () != null ) {
			    		if(element.getDvWorkingResource() != null &&
			    			element.getDvWorkingResource().markedForDeletion()) {
			    			deletedItems.add(element);
			    			continue;
			    		}
						noOfItemsPossibleToUpload++;
					}
				}
			}
			// If no file is left to upload, each file checked out for delete is logged as skipped.
			// The server report is never run, and true is returned so the call counts as
			// successful.
			if( noOfItemsPossibleToUpload == 0 ) {
				iter = deletedItems.iterator();
				while (iter.hasNext()) {
					VfsActivityRecordedFolderItem element = (VfsActivityRecordedFolderItem) iter.next();
		    		VfsActionRecorder.log ( VfsActionType.UPLOAD, VfsActionStatus.SKIPPED, element,
		    			(element.asFile() != null ? "File" : "Fusion") + " cannot be uploaded, it is checked out for delete");
				}
			    return true;
			}

			IXcmReportFactory reportFactory = XCMFactoryManager.getXCMInstance().getReportFactory();

			IExpandPropertyReport expandPropertyReportActivity = reportFactory.createExpandPropertyReport ();
			// One report fetches the activity, its content set, and all depth-infinity members of
			// that set, so the content loops below need no further requests.
			expandPropertyReportActivity
				.add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
				.add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName())
				.expand(XCM.ACTIVITY_CONTENT_SET.qualifiedName)
					.add("DAV:resourcetype")
					.add("DAV:getcontentlength")
					.add(VfsXcmProperty.PATH.getCompletePropertyName())
					.add(VfsXcmProperty.DELETED.getCompletePropertyName())
					.add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
					.add(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName())
					.add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName())
					.add(VfsXcmProperty.IS_FUSION.getCompletePropertyName())
					.expand (XCM.DEPTH_INFINITY_MEMBER_SET.qualifiedName)
						.add(XCM.OPERATION_TYPE.qualifiedName)
						.add(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName()) .add ("DAV:resourcetype") .add ("DAV:getcontentlength")
						.add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName())
						.add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
		;
			// The report runs on a new proxy for the same connection and path, and the content is
			// read from that proxy.
			IActivity tempAct = XCMFactoryManager.getXCMInstance().getProxyFactory().createActivity ( this.m_dvActivity.getConnectionTemplID(), this.m_dvActivity.getDecodedPath() );
			expandPropertyReportActivity.execute ( tempAct );

			IActivityContent content = tempAct.getContent ( false );
			ICheckedOutResource coRes = null;
			// Checked-out resources are added with the deletion check, while created resources
			// below are added without it.
			while ( (coRes = content.nextCheckOutResource() ) != null ) {
				String path = VfsActivityRecordedFolderItem.getAbsoluteRemotePathInWorkspace (null, coRes.getAsWorkingResource(), null, this.m_workspaceSet[0].m_dvVcr.getAsCollection().getAsWorkspace() );
				// Using &= keeps the loop going after a failure, so every resource is still tried.
				// A single false makes the whole result false.
				allSuccess &= addResourcesToUpload(coRes, path, true, itemsToUpload);
			}

			ICreatedResource crRes = null;
			while ( (crRes = content.nextCreatedResource() ) != null ) {
				String path = VfsActivityRecordedFolderItem.getAbsoluteRemotePathInWorkspace (null, null, crRes, this.m_workspaceSet[0].m_dvVcr.getAsCollection().getAsWorkspace() );
				allSuccess &= addResourcesToUpload(crRes, path, false, itemsToUpload);
			}

		} catch (VcmFailure e) {
			throw new VfsException ("Error occurred during upload of activity. "+ e.getMessage(), e);
		}
		return allSuccess;
	}

	/**
	 * Adds the given resource to the items to upload.
	 * @param aResource created or checked out resource.
	 * @param path absolute path of the resource in the workspace.
	 * @param checkForDeletion whether to check for deletion
	 * @param itemsToUpload list receiving the items to upload
	 * @return false if the upload item could not be added
	 * @throws VfsException -
	 * @throws VcmFailure -
	 */
	boolean addResourcesToUpload(IResource aResource,String path,boolean checkForDeletion, List itemsToUpload) throws VfsException, VcmFailure  {
		// An element is expected to be cached for this path.
		IVfsActivityElement content = getActivityElement (path);
		IVfsActivityRecordedFolderItem item = content.getAsActivityRecordedFolderItem ();
		if(item != null){
			try	{
				VfsActivityRecordedFolderItem.addResourcesToUpload(aResource, checkForDeletion, itemsToUpload, item);
			} catch (VfsException ex) {
	    		VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, item,
					(item.asFile() != null ? "File" : "Fusion") + " could not be uploaded. " + ex.getMessage());
	    		return false;
			}
		}
		return true;
	}

	/**
	 * @param vfsActionType for which a check is made for not mounted items.
	 * @throws VfsException, when the activity associated 'vfsActionType' contains not mounted Elements.
	 */
	void checkContainsNotMountedFolderItemsFor (VfsActionType vfsActionType) throws VfsException {
		if (testForNotMountedFolderItemsFor (vfsActionType) > 0) {
			// With UNSPECIFIED no activity-level entry is written, but each item found below is
			// still logged with that type.
			if (vfsActionType != VfsActionType.UNSPECIFIED) {
				VfsActionRecorder.log (vfsActionType, VfsActionStatus.FAILED, this, "Activity contains not mounted elements.");
			}
			throw new VfsException ("Activity "+vfsActionType.toString()+" failed due to not mounted elements." );
		}
	}

	/**
	 * @param vfsActionType action for which not mounted folder items should be searched
	 * @return int the no of not mounted folder Items found (search stops after 21)
	 */
	private int testForNotMountedFolderItemsFor (VfsActionType vfsActionType) {
		int notMountedFolderItemNo = 0;
		Iterator activityElements = getElementIterator ();
		// The search stops once 21 items are found, so at most 21 item failures are logged.
		// Callers only test whether the count is above zero.
		while (activityElements.hasNext () && notMountedFolderItemNo < 21) {
			VfsActivityElement activityElement = (VfsActivityElement) activityElements.next ();
			IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem ();
			if (folderItem != null && ! ((VfsActivityRecordedFolderItem) folderItem).isMounted ()) {
				VfsActionRecorder.log (vfsActionType, VfsActionStatus.FAILED, folderItem, "Activity element is not mounted");
				notMountedFolderItemNo++;
			}
		}
		return notMountedFolderItemNo;
	}

	/**
	 * Method getElementIterator.
	 *
	 * @return Iterator
	 */
	Iterator getElementIterator() {
		return this.m_activityElements.values ().iterator ();
	}

	/**
	 * Update the state of all activity elements after revert.
	 *
	 * @throws VfsException -
	 */
	void updateAllActivityElementsAfterRevert() throws VfsException {
		try {
			Collection list = this.m_activityElements.values ();
			// The elements are copied to an array first because the loop removes version elements
			// from m_activityElements. Iterating the map's values directly while removing would
			// invalidate the iterator.
			IVfsActivityElement listArray[] = (IVfsActivityElement[]) list.toArray(new IVfsActivityElement[list.size()]);
			for (int i = 0; i < listArray.length; i++) {
				VfsActivityElement activityElement = (VfsActivityElement) listArray[i];
				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) activityElement.getAsActivityRecordedFolderItem ();
				if(folderItem != null) {
					folderItem.updateStateAfterRevert (this, false, true, 0, null, VfsActivityRecordedFolderItem.ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
				}else if(activityElement.getAsVersion()!=null){
					//revert is possible for version elements too
					IVfsVersion version = activityElement.getAsVersion();
					((VfsVersion)version).m_version.refresh();
					// Remove the item from the Activity
					IVfsActivityElement activityElem = getActivityElement(version.getUrl());
					// The version element is marked invalid before it is removed, so holders of it
					// can tell it is gone.
					if (activityElem!=null)
						((VfsActivityElement)activityElem).setInvalid(true);
					removeActivityElement(version);
				}
			}
			// The workspace state is refreshed and one event is fired only after every element has
			// been processed.
			refreshActivityWorkspaceStateAfterUncheckout ();
			getVfsManager ().fireEventActivityItemsAddedOrRemoved (this);
		} catch (VcmFailure e) {
			throw new VfsException ("Internal Error", e);
		}
	}

	/**
	 * Updates the state of this activity after check-in.
	 * @param dvCollisions the check-in collisions reported by the server
	 * @return VfsCheckin Collisions
	 * @throws VfsException
	 */
	public IVfsCheckinCollision[] updateStateAfterCheckin(ICheckinCollision[] dvCollisions) throws VfsException {
		// The old state is captured before the refresh so the state-change event carries the state
		// held before check-in.
		VfsActivityState oldState = this.isOpen() ? VfsActivityState.OPEN : VfsActivityState.CLOSED;

		// Remember the parents of items marked for deletion in this activity, to fire events after check-in
		HashSet parentsOfDeletedFolderItems = new HashSet ();
		// The parents of items checked out for delete are collected before
		// refreshStateAfterCheckin runs, because the folder events fired after it need them. The
		// HashSet makes each parent folder get one event.
		Iterator activityElementsIterator = this.m_activityElements.values ().iterator ();
		while (activityElementsIterator.hasNext ()) {
			IVfsActivityElement activityElement = (IVfsActivityElement) activityElementsIterator.next ();
			VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) activityElement.getAsActivityRecordedFolderItem ();
			if (folderItem == null) // It is a version
				continue;
			try {
				IWorkingResource dvWorkingResource = folderItem.getDvWorkingResource (this);
				if (dvWorkingResource != null && dvWorkingResource.markedForDeletion ()) {
					IVfsGenericFolder parent = folderItem.getRealParent ();
					parentsOfDeletedFolderItems.add (parent);
				}
			}
			catch(Exception e) {
				// A failure on one item is only traced. It does not stop the state update for the
				// other items.
				LogUtil.traceCaughtExceptionWithStackTrace (LOCATION, e, 500);
			}
		}

		if (dvCollisions != null && dvCollisions.length > 0) {
			VfsActionRecorder.log (VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Got check-in conflicts");
		} else {
			VfsActionRecorder.log (VfsActionType.CHECKIN, VfsActionStatus.SUCCEEDED, this, null);
		}

		// For success case do update & fire activity states:
		if( dvCollisions==null || dvCollisions.length==0 ) {
			this.refreshStateAfterCheckin ();

			// Fire a change event notification for 'this'
			getVfsManager ().fireEventActivityStateChanged (this, oldState);

			Iterator parentIterator = parentsOfDeletedFolderItems.iterator ();
			while (parentIterator.hasNext ()) {
				IVfsGenericFolder parentFolder = (IVfsGenericFolder) parentIterator.next ();
				getVfsManager ().fireEventFolderItemsAddedOrRemoved (parentFolder);
			}
		}

		// On success an empty array is returned, never null.
		IVfsCheckinCollision[] checkinCollisions = new VfsCheckinCollision[0];
		// Fill the returned arrays:
		if( dvCollisions != null && dvCollisions.length>0 ) {
			checkinCollisions = new VfsCheckinCollision[dvCollisions.length];

			String folderItemLogBrowsePathAndName = "Files with check-in conflict:";
		    String folderItemLogName              = getName ();
		    String folderItemLogAction            = "CHECKIN";
			Logbook.getErrorChapter().println("Files with check-in conflict:");
			for (int i = 0; i < dvCollisions.length; i++) {
					ICheckinCollision dvCollision = dvCollisions[i];
				    checkinCollisions[i] = new VfsCheckinCollision (getVfsManager (), dvCollision);
					try {
		 		    	VfsActivityRecordedFolderItem activityRecordedItem = null;
		 		    	VfsActivityElement activityElement = null;
					    // A name clash is looked up by the decoded path of its VCR. If no element
					    // is cached under that path, it is looked up again by the persistent url
					    // of the colliding version, which is the key used for version elements.
					    if (dvCollision.getCollisionType () == CollisionType.NAME_CLASH) {
							String path = dvCollision.getVCR().getDecodedPath();
								activityElement=(VfsActivityElement)getActivityElement(path);
							if (activityElement!=null) {
								activityRecordedItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
					        	activityRecordedItem.setDvLocalRemoteNameClashVcr(dvCollision.getVCR());
					        } else { //for version
					        	String persistentUrl = dvCollision.getCollidingVersion().getPersistentURL();
					        	activityElement=(VfsActivityElement)getActivityElement(persistentUrl);
					        	if (activityElement != null) {
					        		activityElement.setDvLocalRemoteNameClash(dvCollision);
								}
		 		    		}
		 		    	} else {
							IWorkingResource dvWorkingResource = dvCollision.getCollidingVersion().getAsWorkingResource();
							// The key is the workspace path with a trailing separator, plus the
							// XCM path without its first character. With '/' as separator, "/ws"
							// and "/a/b.txt" give "/ws/a/b.txt".
							String absoluteRemotePath = PathUtilities.assureTrailingSeparator(this.getWorkspace().getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE) + dvWorkingResource.getXCMPath().substring(1);
							activityElement = (VfsActivityElement)getActivityElement(absoluteRemotePath);
							if (activityElement != null) {
								activityRecordedItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
								activityRecordedItem.getVcrResource().refresh();
								activityRecordedItem.refreshLocationState();
			        		} else { //for version
			        			String persistentUrl = dvCollision.getCollidingVersion().getPersistentURL();
			        			activityElement = (VfsActivityElement)getActivityElement(persistentUrl);
			        			if (activityElement !=null) {
			        				activityElement.setDvCheckinClash(dvCollision);
								}
		 		    		}
					    }
			    		if (activityRecordedItem != null) {
				    		folderItemLogBrowsePathAndName = activityRecordedItem.getName() + "   (" + activityRecordedItem.getBrowsePath() + ")";
				    		folderItemLogName              = activityRecordedItem.getName();
				    		folderItemLogAction            = "CHECKIN";
							Logbook.getErrorChapter().println(activityRecordedItem.getName() + "   (" + activityRecordedItem.getBrowsePath() + ")");
			    		} else if (activityElement != null) {
			    			IVfsVersion vfsVersion = activityElement.getAsVersion();
			    			String discardVersionURL = vfsVersion.toString();
			    			discardVersionURL = discardVersionURL.substring(discardVersionURL.indexOf("/")+1);
			    			if(vfsVersion != null) {
			    				folderItemLogBrowsePathAndName = "[Discard target version] " + vfsVersion.getDisplayName() + "   (" + activityElement.getWorkspace().getBrowsePath() + discardVersionURL + ")";
				    		    folderItemLogName              = vfsVersion.getDisplayName();
				    		    folderItemLogAction            = "CHECKIN";
				    		    Logbook.getErrorChapter().println("[Discard target version] " + vfsVersion.getDisplayName() + "   (" + activityElement.getWorkspace().getBrowsePath() + discardVersionURL + ")");
			    			}
			    		}
					} catch (VcmFailure vcmFailure) {
							new VfsException ("Refresh folder item with check-in conflict failed" + vcmFailure.getMessage(), vcmFailure);
					}
			    }
		    }

	    // Delayed internal listening is stopped here whether or not there were collisions.
	    VfsListenerHandler listenerHandler = getVfsManager ().getListenerHandler ();
		boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn ();
		if (wasInternalDelayedListeningTurnedOn) {
			listenerHandler.stopVfsInternalDelayedListening ();
		}
	    return checkinCollisions;
	}

	/**
	 * Creates the activity for the given dv-activity and registers it in the repository or its workspace.
	 *
	 * @param vfsRepository -
	 * @param dvActivity -
	 * @param returnPropagationList -
	 * @return the activity, or null if the dv-activity is null or not visible.
	 * @throws VfsException -
	 */
	static VfsActivity getVfsActivityFromRepository(VfsRepository vfsRepository, IActivity dvActivity, boolean returnPropagationList) throws VfsException {
		// Returns null for a null dv-activity and for one that is not visible.
		if(dvActivity == null) {
			return null;
		}
		if(!isDvActivityVisible(vfsRepository, dvActivity, VfsWorkspace.NULL_WORKSPACE)) {
			return null;
		}
		VfsActivity activity = new VfsActivity(vfsRepository, dvActivity);

		// Elements are loaded only for open, non-empty activities. Closed or empty ones keep an
		// empty cache.
		if(!isDvActivityClosed(dvActivity) && !isDvActivityEmpty(dvActivity)) {
			// Filling of the elements cache has to be forced.
			activity.getElementsFromOpenActivity();
		}

		// Empty activities are registered with the repository, not with any workspace.
		if(isDvActivityEmpty(dvActivity)) {
			vfsRepository.addEmptyActivity(activity);
		} else {
			IWorkspace dvWorkspace = null;
			VfsWorkspace workspace = null;
			try {
				dvWorkspace = dvActivity.getWorkspace();
				workspace = (VfsWorkspace)vfsRepository.getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());
			} catch (VcmFailure vcmFailure) {
				throw new VfsException ("Getting workspace of activity failed: " + activity.getIdentifyingString(), vcmFailure);
			}
			// A workspace missing from the cache is allowed only for a closed activity, which then
			// keeps the dv-workspace itself. An open activity in that case raises an exception.
			if(workspace == null) {
				// for closed activity only
				if( !isDvActivityClosed(dvActivity) ) {
					throw new VfsException("Internal error: found open activity belonging to invisible workspace");
				}
				activity.setInvisibleWorkspace (dvWorkspace);
			} else {
				// Open activities go into the workspace's open-activity cache. Closed ones only
				// get a reference to the workspace.
				if( activity.isOpen() ) {
					workspace.addActivityToOpenActivityCache(activity);
				} else {
					activity.setWorkspaceForClosedActivity (workspace);
				}
			}
		}
		return activity;
	}
}
