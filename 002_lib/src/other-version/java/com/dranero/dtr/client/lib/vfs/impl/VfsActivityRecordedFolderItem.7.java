/*
 * Adds activity tracking to a versioned folder item in a workspace. It holds the item's checkout
 * state and a cached active version, and it guards upload, download and moves between activities
 * with state checks that log a FAILED action through VfsActionRecorder before throwing. Public
 * operations first call checkState on the manager and then checkIsModifiable, in that order.
 * refreshLocationState reconciles three sources, the server resource, the SyncDB entry and the
 * local file. checkAndAdaptCachedFolderItem compares a cached item with a freshly found server
 * resource and either adopts that resource or rejects the item as an internal error.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

/**
 * Files and folders share this base and are told apart at run time through asFile and asFolder,
 * which return null for the other kind.
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem {

	// A resource may be in exactly one workspace.
	private VfsWorkspace m_workspace;
	
	/**
	 * getActiveVersion checks this cache against the server on every call. It is reset to null
	 * once the versioned resource is absent or deleted.
	 */
	private VfsVersion m_vfsActiveVersion = null;

	/**
	 * Changed only through setActivityState, so that every real change raises a state-change
	 * event.
	 */
	private VfsFolderItemActivityState m_activityState = VfsFolderItemActivityState.NOT_CHECKED_OUT;

    /* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.VfsFolderItem#upload()
	 */
	public void upload() throws VfsException {
    	// A modifiability failure is wrapped, logged as a failed UPLOAD and rethrown with the
    	// original as its cause.
    	getVfsManager().checkState();
    	
    	try {
    		checkIsModifiable();
    	}
    	catch (VfsException cause) {
    		VfsException e = new VfsException("Upload is not allowed because workspace is not modifiable", cause); 
    		VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, e.getMessage());
    		throw e;
    	}
    	
        // Deleted items and items checked out for delete have no content to send, so upload
        // returns without doing or logging anything.
        if (getLocationState() == VfsFolderItemLocationState.DELETED
                || getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            return;
        } else
        if (asFolder() != null) {
        	// Folders are refused here because a hierarchy must be uploaded through its activity.
        	VfsException e = new VfsException("Upload is not available for folder hierarchy, please use upload on activity instead");
        	VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, e.getMessage());
            throw e; 
        } else {
            IVfsFile vfsFile = asFile(); // only files support binary data
            // A file that is not checked out returns silently, so only a checked-out file reaches
            // pureFileUpload.
            if (vfsFile == null || getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
                return;
            else
                ((VfsFile)vfsFile).pureFileUpload();
        }
    }
	
	private void setActiveVersion (IVfsVersion vfsVersion) {
		// The cast requires the VfsVersion implementation, not just any IVfsVersion.
		m_vfsActiveVersion = (VfsVersion)vfsVersion;
	}
	/**
	 * Rebuilds the cache through refreshActiveVersion when it is empty or its URL differs from the
	 * persistent URL of the server's current active version. For example, if the cache holds the
	 * URL of version 3 and the server now reports version 4, a new VfsVersion is built and
	 * returned.
	 */
	public IVfsVersion getActiveVersion () throws VfsException {
    	getVfsManager().checkState();
		try {
			if (m_dvVcr != null && ! isDvResourceDeleted(m_dvVcr)) {
				if (m_vfsActiveVersion != null ) {
					if (! m_vfsActiveVersion.getUrl().equals( m_dvVcr.getAsVersionControlled().getActiveVersion().getPersistentURL())) {
						this.refreshActiveVersion();
					}
				}
				else {
					this.refreshActiveVersion();
				}				
			}
			else {
				// With no resource, or a deleted one, there is no active version, so the result is
				// null.
				m_vfsActiveVersion = null;
			}
		} 
		catch (VcmFailure cause) {
			throw new VfsException("Get version that is active in workspace " + getWorkspace().getBrowsePath() + " failed: " + this.getBrowsePath(), cause);
		}
		catch (VfsException cause) {
			throw cause;
		}
		return m_vfsActiveVersion;
	}
	
	/**
	 * Unlike getActiveVersion, this always builds a new VfsVersion, so package callers can force a
	 * reload from the server.
	 */
	IVfsVersion refreshActiveVersion( ) throws VfsException {
		if (m_dvVcr != null && ! isDvResourceDeleted(m_dvVcr)) {
			try {
				m_vfsActiveVersion = new VfsVersion(getVfsManager(), 
													m_dvVcr.getAsVersionControlled().getActiveVersion()
				);
			} 
			catch (VcmFailure cause) {
				throw new VfsException("Get version that is active in workspace " + getWorkspace().getBrowsePath() + " failed: " + this.getBrowsePath(), cause);
			}		
		}
		else {
			m_vfsActiveVersion = null;	
		}
		return m_vfsActiveVersion;
	}
	
    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.VfsFolderItem#forceDownload()
     */
    public void forceDownload() throws VfsException {
    	
    	// forceDownload has the same guards as download and differs only in passing true through
    	// internaldownload to VfsFile.download.
    	getVfsManager().checkState();

    	try {
    		checkIsModifiable();
    	}
    	catch (VfsException cause) {
    		VfsException e = new VfsException("Download is not allowed because workspace is not modifiable", cause); 
    		VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, e.getMessage());
    		throw e;
    	}
    	
    	internaldownload(true);
    }

    /* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.VfsFolderItem#download()
	 */
	public void download() throws VfsException {
    	
    	getVfsManager().checkState();

    	try {
    		checkIsModifiable();
    	}
    	catch (VfsException cause) {
    		VfsException e = new VfsException("Download is not allowed because workspace is not modifiable", cause); 
    		VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, e.getMessage());
    		throw e;
    	}
    	
    	internaldownload(false);
    }
    
	/**
	 * Shared by download and forceDownload once their guards pass. The force flag reaches the
	 * file's download unchanged.
	 */
	private void internaldownload(boolean force) throws VfsException {
        if (getLocationState() == VfsFolderItemLocationState.DELETED
                || getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            return;
        }
        if (asFolder() != null) {
        	VfsException e = new VfsException("Download is not available for folder hierarchy, please use download on activity instead");
        	VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        
        IVfsFile vfsFile = asFile(); // only files support binary data
        // Folders have already thrown by this point. A non-file or a file that is not checked out
        // returns without a download.
        if (vfsFile != null && getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        	((VfsFile)vfsFile).download(force);
        }
		
	}

    /**
     * The event fires only on a real change. The field is updated before the event, so listeners
     * read the new state from the item and receive the old one as an argument.
     */
    void setActivityState(VfsFolderItemActivityState activityState) {
        if (m_activityState != activityState) {
            VfsFolderItemActivityState oldState = m_activityState;
            m_activityState = activityState;
            getVfsManager().fireEventFolderItemActivityStateChanged(this, oldState);
        }
    }

    /**
     * Tries the sources in order: the working resource, the newly created resource, then the
     * versioned resource's URL or the remote locator of the local path, then the synced version,
     * then the active version. Returns null when none of them gives a path.
     */
    public String getWorkspaceRelativePath() {
    	getVfsManager().checkState();
        try {
            IWorkingResource dvWorking = getDvWorkingResource();
            if (dvWorking != null) {
                // strip the leading separator of the XCM path
                return dvWorking.getXCMPath().substring(1);
            }
            ICreatedResource dvNew = getDvNewResource();
            if (dvNew != null) {
                return dvNew.getXCMPath().substring(1);	// TODO define remoteSeparator for xcmPath
            }
            if (m_dvVcr != null) {
                try {
                	// A trailing separator is ensured on the workspace URL, so cutting the
                	// resource URL at its length leaves no leading separator. The rest is
                	// URL-encoded and is decoded before it is returned.
                	String workspacePath = PathUtilities.assureTrailingSeparator(getWorkspace().getUrl(), PathUtilities.REMOTE_FILESERVICE);
                	int pos0 = workspacePath.length();
                    return Encoder.decodePath(m_dvVcr.getPersistentURL().substring(pos0));
                } catch (VfsException x) {
                    LogUtil.logCaughtException(LOCATION, x);
                }
            }
            else {
				IVfsRemoteLocator vfsRemoteLocator = getContext().getRemoteLocator(getLocalPath());					
            	// A null locator falls through to the version lookups. Otherwise the workspace's
            	// absolute remote path is a prefix of the locator's path, and cutting at its
            	// length leaves the relative part.
            	if (vfsRemoteLocator != null) {
					int pos0 = getWorkspace().getAbsoluteRemotePath().length();	// not URL (perhaps code page)
					return vfsRemoteLocator.getAbsoluteRemotePath().substring(pos0);
            	}
            }
		} catch (VcmFailure cause) {
			// TODO Check exception type
			LogUtil.logCaughtException(LOCATION, new VfsException("Get workspace relative path on checked out resource failed", cause));
			// A VcmFailure from any earlier source returns null at once and skips the version
			// fallbacks.
			return null;
		}
		
        try {
	        // The synced version is preferred; the active version is used only when nothing is
	        // synced.
	        if (getSyncedVersion() != null) {
	            return getSyncedVersion().getWorkspaceRelativePath();
	        } else
		    if (getActiveVersion() != null) {
		        return getActiveVersion().getWorkspaceRelativePath();
		    }
        } catch (VfsException x) {
            LogUtil.logCaughtException(LOCATION, x);
        }
        return null;
    }

    public IVersionedFileSystemManager getVersionedFileSystemManager() {
        // The workspace must be a VfsWorkspace for this cast to succeed.
        return ((VfsWorkspace)getWorkspace()).getVersionedFileSystemManager();
    }
    
    public IVfsCheckinCollision getCheckinCollision() throws VfsException {
    	getVfsManager().checkState();
    	
        // A collision is reported only when the local copy is synced to a former version and there
        // is local checked-out work, either a working resource or a new one. Otherwise the result
        // is null.
        if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER
            &&  (getDvWorkingResource() != null || getDvNewResource() != null)
           ) {
            return new VfsCheckinCollision(getVfsManager(), this);
        } else {
            return null;
        }
    }

    
    /**
     * Runs after the base class has set the location state and adjusts it for three cases: the
     * resource is deleted on the server, it is missing while still listed, or the local file is
     * gone while the item is synced.
     */
    void refreshLocationState() throws VfsException {
		super.refreshLocationState();
        
        if (isDvResourceDeleted(getVcrResource()) ) {
            // SYNCED_TO_FORMER is kept even for a deleted resource, and getCheckinCollision tests
            // for exactly that state.
            if (getLocationState() != VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                setLocationState(VfsFolderItemLocationState.DELETED);
            }
        }
        else if (this.getVcrResource() == null && 
        		(getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER
					|| getLocationState() == VfsFolderItemLocationState.MOUNTED)) {
        	/*
        	 * The case is that the resource has been deleted in the workspace already, in the database 
        	 * the workspace is not removed, i..e the resource can still be listed as member in the workspace. 
        	 */
        	refreshSyncedVersion();

        	// With no synced version nothing links the item to the server, so its SyncDB entry is
        	// dropped and it becomes LOCAL_ONLY. Otherwise createDeletedVcrResource builds a
        	// resource from the synced version's object ID and installs it with setVcrResource.
        	if (getSyncedVersion() == null) {  
        		getSyncDB().removeEntry(getLocalPath());
            setLocationState(VfsFolderItemLocationState.LOCAL_ONLY);
        	}
        	else {
                String objectID = getSyncedVersion().getObjectID();
                setVcrResource(VfsActivityRecordedFolderItem.createDeletedVcrResource((VfsWorkspace)getWorkspace(), objectID));
        	}
        }
        else if ((getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER 
	            	|| getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST 
					|| getLocationState() == VfsFolderItemLocationState.MOUNTED)
	            	&& !getLocalFile().exists()) {	
	        /*
	         * The local file is missing although the folder item is synced: unless it has been
	         * uploaded, its SyncDB entry is removed for items that are not checked out.
	         */    	
        	SyncDB syncDB = getSyncDB();
        	// The entry is used without a null check, so any item in these synced states is
        	// expected to have one.
        	SyncEntry entry = syncDB.getEntry(getLocalPath());
        	if (entry.isUploaded()) {
    			new VfsException("No local file/folder for folder item that has a SyncDB entry and is checked out: " + getLocalPath());
        	}
        	else if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
	        	syncDB.removeEntry(getLocalPath());
	            setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
	    		VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, this, "Removed SyncDB entry for folder item that locally does not exist");
            }
        }      
    }
    
	/**
	 * Gets the deltaV representation of the version of this file or folder specified by parameter
	 * <code>nIntegrationSequenceNumber</code>.
	 * 
	 * @param nIntegrationSequenceNumber the sequence number of the version integrated into the activity
	 * corresponding to this file or folder.
	 * @return the deltaV version
	 * @throws VfsException
	 */
	IVersion getDvVersion(int nIntegrationSequenceNumber) throws VfsException {
		// Builds a decoded absolute remote path from the sequence number and asks the locator
		// factory for that version on this item's connection template. A VcmFailure is wrapped
		// together with the server's message.
		String decodedPathToVersion = VfsSpecialPaths.getAbsoluteRemoteVersionPath(this, nIntegrationSequenceNumber);
		try {
			IVersion result = ResourceFactoryManager.getInstance().getLocatorFactory().createVersion(this.getConnectionTemplateId(), decodedPathToVersion, PathEncodingFlag.DECODED);
			return result;
		} 
		catch (VcmFailure cause) {
			throw new VfsException("DeltaV resouce not found " + " (server response: " + cause.getMessage() + ")", cause );
		}
	}

	// Gets the deltaV version for a version URL below the web locator of the current context
	IVersion getDvVersion(String strUrlToVersion) throws VfsException {
		
		// Requires strUrlToVersion to start with the current context's web locator. For a locator
		// of 12 characters and a URL of 30, the last 18 characters remain, still encoded, which is
		// why the ENCODED flag is passed.
		String strWebLocator = getVersionedFileSystemManager().getCurrentContext().getWebLocator(getConnectionTemplateId());
		String encodedPathToVersion = strUrlToVersion.substring(strWebLocator.length());
		try {
			IVersion result = ResourceFactoryManager.getInstance().getLocatorFactory().createVersion(this.getConnectionTemplateId(), encodedPathToVersion, PathEncodingFlag.ENCODED);
			return result;
		} catch (VcmFailure cause) {
			throw new VfsException("DeltaV resouce not found " + " (server response: " + cause.getMessage() + ")", cause );
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#move(com.dranero.dtr.client.lib.vfs.IVfsActivity, com.dranero.dtr.client.lib.vfs.IVfsActivity)
	 */
	public void move(IVfsActivity source, IVfsActivity destination) throws VfsException {
    	
		// Checks run in a fixed order: the manager state, both activities, whether the destination
		// belongs to this workspace, then modifiability. Only after that come the checks on the
		// activities and on the item itself.
		getVfsManager().checkState();
		checkParameterState(source);
		checkParameterState(destination);
		((VfsActivity)destination).checkWorkspace(getWorkspace());
		
		try {
			checkIsModifiable();
		}
		catch (VfsException cause) {
    		VfsException e = new VfsException("Changing activities is not allowed because workspace is not modifiable", cause); 
    		VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, e.getMessage());
    		throw e;
		}

		// Moving to the same activity is logged as SKIPPED and is not a failure.
		if( source == destination ) {
    		VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.SKIPPED, this, "Source and destination activity have been the same activity");
			return;
		}
		
		if( ! (source.isOpen() && destination.isOpen()) ) {
    		VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "At least one of the activities is not open");
			throw new VfsException("Move not possible: At least one of the activities is not open");
		}
	
		if (! isCheckedOut((VfsActivity)source)) {
    		VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Source activity does not contain the folder item");
			throw new VfsException("Source activity does not contain the folder item" );
		}
		
		
		// Only the direct parent is examined. A child of a folder that was deleted or created in
		// the same way must move with that folder, not alone.
		if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE && isParentCheckedOutFor(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
    		VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Folder item is in a deleted hierarchy, only the whole hierarchy can be moved by moving the root of this hierarchy");
			throw new VfsException("Folder item is in a deleted hierarchy, only the whole hierarchy can be moved by moving the root of this hierarchy" );
		}
		
		
		if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE && isParentCheckedOutFor(VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)) {
    		VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Folder item is in a created hierarchy, only the whole hierarchy can be moved by moving the root of this hierarchy");
			throw new VfsException("Folder item is in a created hierarchy, only the whole hierarchy can be moved by moving the root of this hierarchy" );
		}
		
		VfsFolder folder = (VfsFolder) asFolder();					
		// For a file, the destination checks its collision-resolution precondition. The cause's
		// message is reused with a "Not allowed: " prefix, but the cause itself is not chained.
		if (folder == null) {
			try {
				((VfsActivity)destination).checkPreconditionConcerningCollisionResolving(this.asFile());						
			}
			catch (VfsException cause) {
				VfsException e = new VfsException("Not allowed: " + cause.getMessage()); 
				VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, e.getMessage());
				throw e;
			}
		}
		else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT || getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE ) {
			// Check each version in destination activity
			IVfsActivityElement[] elements = destination.getElements();
			for (int i=0; i<elements.length; i++) {			
				IVfsVersion destinationVersion = elements[i].getAsVersion();
				if (destinationVersion != null) {
					IVfsFile correspondingFile = destinationVersion.getCorrespondingFile(this.getWorkspace());
					if (correspondingFile == null) {
						String errorMessage = "Checking precondition concerning conflict resolving failed: no corresponding file for version \"" + destinationVersion.getUrl() + "\"";
						VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, errorMessage);
						throw new VfsException(errorMessage);
					}
					else if (((VfsActivityRecordedFolderItem)correspondingFile).isCheckedOut((VfsActivity)source) && ((VfsActivityRecordedFolderItem)correspondingFile).isSuccessorOf(this.getAbsoluteRemotePath())) {
						String errorMessage = "Not allowed: The resource \"" + correspondingFile.getBrowsePath()+ "\" has still an open conflict resolution in the destination activity \"" + ((VfsActivity)destination).getIdentifyingString() + "\"";
						VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, errorMessage);
						throw new VfsException(errorMessage);
					}
						// else: Keep in mind: assume an activity contains also a predecessor and its successor. With a precondition for "copy"
						// no successor can be added, if the predecessor is not contained. Thus, when 
						// predecessor and successor are both contained in an activity, the successor cannot be
						// a vfsFile.
				}				
			}
		}	

		((VfsActivity)source).pureMoveElement(this, (VfsActivity)destination);

        
		// Children move only after the folder itself, and only for folders checked out for edit. A
		// failure here is only logged, so the folder stays moved even if its children do not.
		if (folder != null && getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
			try {
				folder.moveChildren((VfsActivity)source, (VfsActivity)destination);
			}	
			catch (VfsException cause) { 
				// TODO Check exception type 
				LogUtil.logCaughtException(LOCATION, cause); 
			}
		}
		((VfsActivity)source).refreshAfterMove((VfsActivity)destination);
	}	
	
	/**
	 * Looks only at the direct real parent, which must not be null. A parent that is not
	 * activity-recorded gives false.
	 */
	private boolean isParentCheckedOutFor(VfsFolderItemActivityState activityState) throws VfsException {
		IVfsGenericFolder parent = getRealParent();
		if (parent.asActivityRecordedFolderItem() != null && parent.asActivityRecordedFolderItem().getActivityState() == activityState) {
			return true;
		}
		return false;
	}

    /**
     * For IDENTITY, the NULL_DELTAV_RESOURCE sentinel clears the resource, KEEP_DELTAV_RESOURCE
     * leaves it as it is, and any other value replaces it; the location state is then recomputed.
     * A category or connection mismatch is logged and thrown. Location and object-ID mismatches
     * cast to this class, so the cached item must be of this type in those cases.
     */
    static void checkAndAdaptCachedFolderItem(VfsFolderItem cachedFolderItem, IResource dvVcr, String absoluteLocalPath, VfsFolderItemCategory folderItemCategory) throws VfsException {
        VfsFolderItemRelation relation = checkIdentityOfRepresentedResource(cachedFolderItem, dvVcr, folderItemCategory);
        if (relation == VfsFolderItemRelation.IDENTITY) {
            if (dvVcr == NULL_DELTAV_RESOURCE) {
                cachedFolderItem.m_dvVcr = null;
            } else
            if (dvVcr != KEEP_DELTAV_RESOURCE) {
                cachedFolderItem.m_dvVcr = dvVcr;
            }
            cachedFolderItem.refreshLocationState();
        } else
        if (relation == VfsFolderItemRelation.DIFFERENT_CATEGORY) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, absoluteLocalPath, "Internal error");
            throw new VfsException("Internal error: invalid folder item found in cache with local path: " +
                                   absoluteLocalPath );
        } else
        if (relation == VfsFolderItemRelation.DIFFERENT_LOCATION) {
            ((VfsActivityRecordedFolderItem)cachedFolderItem).refreshFolderItemWithDifferentLocation(dvVcr);
        } else
        if (relation == VfsFolderItemRelation.DIFFERENT_OID) {
            ((VfsActivityRecordedFolderItem)cachedFolderItem).refreshFolderItemWithDifferentOid(dvVcr);
        } else
        if (relation == VfsFolderItemRelation.DIFFERENT_CONNECTION) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, absoluteLocalPath, "Internal error");
            throw new VfsException("Internal error: invalid DeltaV resource for folder item: " +
                                   absoluteLocalPath );
        }
    }

    /**
     * Chooses between a plain takeover of the new resource and a takeover that replaces the old
     * one. Checked-out items take the replacing path, except a folder checked out for create,
     * which is left as it is. Unchecked folders and deleted, unmounted or server-only items take
     * the plain path, and synced items take the replacing path.
     */
    private void refreshFolderItemWithDifferentOid(IResource dvVcr) throws VfsException {
    	
        if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
	        if ((asFolder() != null) && (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)) {
	        	// empty folder added inside the same activity having the same URL as
	        	// the replaced item: ignored --> nothing to do
	        } else {
	            takeOverDvReplacingVcrAndRefresh(dvVcr);
	        }
        } else
        if (asFolder() != null) {
        	takeOverDvVcrAndRefresh(dvVcr);
        } 
        else 
        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
            takeOverDvVcrAndRefresh(dvVcr);
        } 
        else 
        if (getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED
            || getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
            takeOverDvVcrAndRefresh(dvVcr);
        }
        else 
        if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER
            || getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
            takeOverDvReplacingVcrAndRefresh(dvVcr);
        }
        else {
			// Any other location state, such as MOUNTED or LOCAL_ONLY for a file that is not
			// checked out, is treated as an internal error.
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this.getBrowsePath(), "Internal error");
            throw new VfsException("Internal error: invalid folder item found in cache with local path: " +
                                   getBrowsePath() );
        }
    }

}
