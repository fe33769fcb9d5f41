package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsAmbiguousFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

/**
 * Implementation of a folder in the virtual file system.
 * Derived from VfsActivityRecordedFolderItem and implements IVfsFolder, an interface of the API.
 */

//PUBLISHME
class VfsFolder extends VfsActivityRecordedFolderItem implements IVfsFolder {
    /**
     * The underlying folderItems (local).
     * A weakly referenced folder item may have been garbage-collected in the meantime.
     * Not to be accessed directly. Use getFolderItems() instead. 
     * <p> Is initialized in <code>initializeChildren()</code>, called by <code>refreshFolderItems()</code>. 
     */
    private WeakReference[] m_weakFolderItems = new WeakReference[0];

    /**
     * Logging location.
     */
    private static final Location LOCATION = Location.getLocation(VfsFolder.class);

	/**
	 * Initially, getFolderItems() will automatically retrieve all folderItems under this folder. When the first 
	 * retrieval was successful, this flag is set to true. The purpose of the flag is to avoid starting a 
	 * retrieval on each invocation and the subsequent generation of an exception.  
	 */
    boolean m_isRefreshedOnce = false;

    /**
     * Constructor for a folder with the given DeltaV resource and local folder.
     * @param workspace the workspace
     * @param dvResource the DeltaV resource
     * @param localFolder the local folder
     */
    //PUBLISHME
    public VfsFolder(IVfsWorkspace workspace, IResource dvResource, IVirtualFile localFolder) throws VfsException {
		super(workspace, dvResource, localFolder);
    }

    /**
     * Constructor for a newly-created folder, checked out for create in the given activity.
     * @param activity the activity
     * @param dvNewResource the new DeltaV resource
     */
    VfsFolder(VfsActivity activity, ICreatedResource dvNewResource) throws VfsException {
		// A new folder starts with neither a DeltaV resource nor a local file. The created
		// resource must be attached before the activity state is set to CHECKED_OUT_FOR_CREATE.
		super(activity.getWorkspace(), VfsFolderItem.NULL_DELTAV_RESOURCE, VfsFolderItem.NULL_LOCAL_FILE);
		addDvNewResource(activity, dvNewResource);
		addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
	}

	/**
	 * Searches for a folder item with the given local or and remote name in the folder item cache of 
	 * the given workspace.
	 * If no existing folder items is found, it creates one of the correct type.
	 * @param workspace the workspace to be used for search and creation
	 * @param dvResource the deltaV resource. If VfsFolderItem.KEEP_DELTAV_RESOURCE is supplied, 
	 * the resource will be created from the local path.
	 * @param localFile the local file. If VfsFolderItem.KEEP_LOCAL_FILE is supplied, the local file will be 
	 * constructed from the local path.
	 */
    static VfsFolder pureUnsecuredGetVfsFolder(IVfsWorkspace workspace, IResource dvResource, IVirtualFile localFile) throws VfsException {

		FolderItemCache folderItemCache = ((VersionedFileSystemManager)workspace.getVersionedFileSystemManager()).getFolderItemCache();

		VfsFolderItem folderItem = null;

		String absoluteLocalPath = VfsFolderItem.getAbsoluteLocalPath(localFile, dvResource, workspace.getContext(), VfsFolderItemCategory.FOLDER);

		
        //check whether already this VfsFolderItem exists 
        if (absoluteLocalPath != null) {
            // Without a local path the cache is not consulted, so a new folder item is always
            // built.
            folderItem = folderItemCache.getFolderItemWithLocalPath(absoluteLocalPath);   
        } 
        
        if (folderItem != null) {
            //there exists already a VfsFolderItem, check whether it contains up-to-date data
            checkAndAdaptCachedFolderItem(folderItem, dvResource, absoluteLocalPath, VfsFolderItemCategory.FOLDER);
        }

        //create the VfsFolderItem, if it does not already exist
        if (folderItem == null) {

            boolean localRemoteNameClash = false;

            // KEEP_DELTAV_RESOURCE and KEEP_LOCAL_FILE are compared by reference. Only one of the
            // two is derived from the local path, and the name-clash check runs only when the
            // local file was derived.
            if (dvResource == VfsFolderItem.KEEP_DELTAV_RESOURCE) {
                //create the resource from the local path
                dvResource = Util.createInitializedDvResource(workspace, absoluteLocalPath);

            } else if (localFile == VfsFolderItem.KEEP_LOCAL_FILE) {
                //construct the local file from the local path
                if (absoluteLocalPath != null) {
                    localFile = workspace.getContext().getFileService().constructFile(absoluteLocalPath);
                } else {
                    // With no local path there is nothing to construct, so the null local file
                    // stands in, and the clash check below receives it.
                    localFile = VfsFolderItem.NULL_LOCAL_FILE;
                }
                //check whether there is a local remote name clash
                localRemoteNameClash = VfsActivityRecordedFolderItem.checkLocalRemoteNameClash(workspace, localFile, dvResource);
            }

            if (localRemoteNameClash) {
                
                // On a clash the folder is built without a DeltaV resource, and the remote
                // version-controlled resource is recorded separately as the clashing one.
                folderItem = new VfsFolder(workspace, VfsFolderItem.NULL_DELTAV_RESOURCE, localFile);
                
                try {
                    
                    ((VfsActivityRecordedFolderItem)folderItem).setDvLocalRemoteNameClashVcr(dvResource.getAsVersionControlled());
                    
                } catch (VcmFailure vcmFailure) {
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, absoluteLocalPath, 
                        "Internal error: accessing DeltaV resource failed");
                    throw new VfsException("Internal error: accessing DeltaV resource failed", vcmFailure);
                } 
                
            } else {
                folderItem = new VfsFolder(workspace, dvResource, localFile); 
            }

            //add the new folderItem to the FolderItemCache
            try {

                //overwrite an existing entry in the cache
                boolean doOverwrite = true;
                // Overwriting replaces any entry already cached under the same path, so the cache
                // ends up holding the item returned here.
                folderItemCache.addFolderItem(folderItem, doOverwrite);
                
            } catch (VfsException e){
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, localFile.getAbsolutePath(), "Internal error");
                throw new VfsException("Internal error: Add folder to cache failed", e);
            }

        }

		// Both the cached and the new item are returned through asFolder().
		return (VfsFolder) folderItem.asFolder();
    }


    /**
     * Creates a new sub-folder in the given activity.
     * Not allowed - UnsupportedOperationException. Always.
     * @param name the name of the new sub-folder
     * @param activity the activity within the folder is created
     * @return the newly created sub-folder
     * @throws UnsupportedOperationException .
     */
    //PUBLISHME
    public IVfsFolder createSubFolder(String name, IVfsActivity activity) {
        getVfsManager().checkState();
        
        // checkState() runs first, so a manager in the wrong state reports that rather than the
        // unsupported operation.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates an ambiguous clone of a former folder.
     * Not allowed - UnsupportedOperationException. Always.
     * @return an ambiguous clone of the former folder.
     * @throws UnsupportedOperationException .
     */
    //PUBLISHME
    public IVfsAmbiguousFolder createAmbiguousClone() {
        getVfsManager().checkState();
        
        throw new UnsupportedOperationException();
    }

    
    /**
     * Retrieves all actions which are allowed on this folder in the current local State.
     * @return the actions allowed.
     */
    //PUBLISHME
    public VfsActionOnFolderItem[] getActionsForCurrentState(){
        getVfsManager().checkState();

        return getVfsManager().getAllowedActionsFeature().getAllowedActionsForCurrentState(this);
    }

    /**
     * Sets the weakly referenced children of the folder and fires an event if the children 
     * differ from the previous ones.
     * @param children the folder items.
     */ 
    void initializeChildren(IVfsFolderItem[] children) {

        //set WeakReferences of local folderItems - we need it in any case 
        WeakReference[] oldWeakFolderItems = m_weakFolderItems;
        // The old array and flag are kept before overwriting so the new children can be compared
        // with the previous ones and the first fill can be told apart from later ones.
        boolean wasRefreshedOnce = m_isRefreshedOnce;
        
        // The array is replaced and the flag set before any event fires, so listeners that call
        // getFolderItems() already see the new children and trigger no refresh of their own.
        m_weakFolderItems = new WeakReference[children.length];
        for (int i = 0; i < children.length; i++) {
            m_weakFolderItems[i] = new WeakReference(children[i]);
        }
        m_isRefreshedOnce = true;
        
        // no events on the first initialization
        if (!wasRefreshedOnce) {
            // The first fill fires no event, whether it came from getFolderItems() or from an
            // explicit refresh.
            return;
        }
        
        //only fire event when the children have changed.
        if (children.length != oldWeakFolderItems.length) {
            getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
            return;
        }
        
        // Capacity is twice the old count, so filling the set never forces a rehash.
        HashSet remainingOldFolderItems = new HashSet(oldWeakFolderItems.length*2);
        
        // An old entry whose referent has been collected cannot be compared, so it counts as a
        // change and an event fires without looking further.
        for (int i = 0; i < oldWeakFolderItems.length; i++) {
            IVfsFolderItem folderItem = (IVfsFolderItem)oldWeakFolderItems[i].get();
            if (folderItem != null) {
                //note the old child in the HashSet
                remainingOldFolderItems.add(folderItem);
            } else {
                //garbage-collected
                getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
                return;
            }
        }
        
        //Remove children from HashSet
        for (int i = 0; i < children.length; i++) {
            IVfsFolderItem folderItem = children[i];
            // remove() consumes each match, so a child listed twice where the old list had it once
            // fails here and counts as a change. HashSet matches by equals() and hashCode() of the
            // items.
            if (!remainingOldFolderItems.remove(folderItem)) {
                //new child that was not among the old children
                getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
                return;
            }
        }
        
        //old children left?
        if (!remainingOldFolderItems.isEmpty()) {
            // Equal lengths with an old child left over means a child was replaced by a different
            // one.
            getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
            return;
        }
        
    }

    
	/**
	 * Refresh the weak folderitems reference
	 * @return the new folder items
	 */
	public IVfsFolderItem[] refreshFolderItems() throws VfsException {
        getVfsManager().checkState();

        // Do not start a refresh when deleted
        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
            // A deleted folder returns no children and leaves the stored children and the refresh
            // flag unchanged.
            return new IVfsFolderItem[0];
        }
        
        IVfsFolderItem[] children =FolderUtil.getRefreshedFolderItems(this, true);
        initializeChildren(children);
        return children;
    }

    
    /**
     * Getter for the folderItems inside this folder (local)
     * @return folderItems in this folder (local)
     */   
    //PUBLISHME
    public IVfsFolderItem[] getFolderItems() { 
        getVfsManager().checkState();
    
        // The first access triggers a refresh. A FORBIDDEN failure marks the folder as refreshed
        // with no children, so it is never tried again. Any other failure leaves the flag false,
        // so the next call retries.
        if (!m_isRefreshedOnce) {

            //retrieve the children of this folder the first time.
            //if the refresh fails, due to insufficient rights, we supress this exception
            
            try {
                refreshFolderItems();
            } catch (VfsException x) {
                LogUtil.logCaughtException(LOCATION, x);
                if (x.getCategory() == ExceptionCategory.FORBIDDEN) {
                    //is not allowed to access current folder 
                    //just ignore and do not try again.
                    m_weakFolderItems = new WeakReference[0];
                    m_isRefreshedOnce = true;
                }
            }
        } 
        
        // The array is sized after the refresh above, because the refresh may have changed the
        // number of children.
        IVfsFolderItem[] folderItems = new IVfsFolderItem[m_weakFolderItems.length];
        
		//every weak reference might have been yet gc'ed                 
        if (copyWeakFolderItemsToStrong(m_weakFolderItems, folderItems)) {        
            
            return folderItems;
            
        } else {
            
           //After dereferencing some entries may be inaccessible, due to gc. We reobtain them.
           //A FORBIDDEN exception during the refresh is handled as above.

        	VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.PENDING, this, "Items have been removed by GC, refreshing...");
            
            //refresh the folder - this updates the weak references
            
            try {
                refreshFolderItems();
            } catch (VfsException e) {
                LogUtil.logCaughtException(LOCATION, e);
                if (e.getCategory() == ExceptionCategory.FORBIDDEN) {
                    m_weakFolderItems = new WeakReference[0];
                    m_isRefreshedOnce = true;
                }
            }
                 
            // The array is sized again, because the second refresh may have changed the number of
            // children.
            folderItems = new IVfsFolderItem[m_weakFolderItems.length];
            
            if (copyWeakFolderItemsToStrong(m_weakFolderItems, folderItems)) {
            
                return folderItems;
                
            } else {
            
                //in case it should still not work ...
                
                Exception e = new IllegalStateException("Attention: can't get folder items.");
                LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);  
                
        		
            	return new IVfsFolderItem[0];
            	
            }
                  
        }
            
    }

    /**
     * Tries to copy all weakly referenced folder items into the array given for this purpose.
     * @param sourceWeakFolderItems the weakly referenced folderItems
     * @param destinationFolderItems the array receiving strong references
     * @return <code>true</code> iff all items can be de-referenced by a weak reference.
     * @throws <code>IllegalArgumentException</code> iff the sizes of both arrays differs
     */
    //@ requires sourceWeakFolderItems != null;
    //@ requires destinationFolderItems != null;
    private boolean copyWeakFolderItemsToStrong(WeakReference[] sourceWeakFolderItems, IVfsFolderItem[] destinationFolderItems) {
        
        if (sourceWeakFolderItems.length != destinationFolderItems.length) {
            throw new IllegalArgumentException("Can't copy, sizes differ: srclen=" + sourceWeakFolderItems.length + ", destlen=" + destinationFolderItems.length);
        }
        
        for (int i = 0; i < sourceWeakFolderItems.length; i++) {
            // On the first cleared reference the copy stops and leaves the destination partly
            // filled. Callers discard it when false is returned.
            IVfsFolderItem folderItem = (IVfsFolderItem)sourceWeakFolderItems[i].get();
            if (folderItem != null) {
                destinationFolderItems[i] = folderItem;
            } else {
                //Entry has been garbage-collected, abort.
                return false;
            }
        }
        return true;
        
    }


    /**
     * Removes the folder from the local client.
     * @throws a VfsException containing the cause of the failure.
     */
    //PUBLISHME
    public void removeFromClient() throws VfsException {
        getVfsManager().checkState();
        getVfsManager().getSyncRemoveFeature().removeFromClient(this);
    }


    /**
     * Creates the folder in the workspace and checks it out automatically.  
     * @preconditions: the activity belongs to the workspace 
     * @param activity the activity used
     * @param depth specifies how many levels deep the operation is applied
     */
    //PUBLISHME
    public void createAndCheckout(IVfsActivity activity, final int depth) throws VfsException { 
        getVfsManager().checkState();
        
        checkParameterState(activity);
        
        ((VfsActivity) activity).checkWorkspace(getWorkspace());

        try {
            checkIsModifiable();
        } catch (VfsException e2){
            // The cause is kept, and the failure is recorded before it is thrown.
            VfsException ex = new VfsException("Checkout is not allowed because workspace is not modifiable", e2);
            VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, ex.getMessage());           
            throw ex;
        }

        VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
        // Delayed listening is started only if no outer call already started it, and the finally
        // block stops only what was started here. This keeps nested calls from ending an outer
        // caller's delay.
        boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
        if (!wasInternalDelayedListeningTurnedOn) {
            listenerHandler.startVfsInternalDelayedListening();
        }
        try {
            createAndCheckout(activity, depth, true);
        } catch(VfsException e) {
            // On failure a pending cancellation is reported through the progress monitor before
            // the exception propagates.
            getVfsManager().getCurrentProgressMonitor().checkIfCanceledAndNotify();
            throw e;
        } finally {
            if (!wasInternalDelayedListeningTurnedOn) {
                listenerHandler.stopVfsInternalDelayedListening();
            }
        }

    } 
    
    /**
     * Creates the folder in the Repository and checks it out automatically. An activity listener 
     * event is fired if requested.  
     * @preconditions: the activity belongs to the workspace 
     * @param depth specifies how many levels deep the operation is applied
     *     0: for single folder, 1: for folder items in current folder, 2: and so on
     * @throws a VfsException containing the cause of the failure
     */
    //PUBLISHME
    void createAndCheckout(IVfsActivity activity, final int depth, final boolean notifyListener) throws VfsException {

		VfsActivityRecordedFolderItem folderitem = (VfsActivityRecordedFolderItem) asActivityRecordedFolderItem();

        
        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
        	throw new VfsException("Checkout not possible: folder is deleted");
		}

        
        // A folder already checked out for edit or create in this same activity skips its own
        // create. Any other checked-out state is rejected.
        boolean wasAlreadyCheckedOutInThisActivity = false;
        
        if(getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT ||                            
		  getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {

            if (checkCheckoutStatus(activity, getActivityState())) {
                wasAlreadyCheckedOutInThisActivity = true;
            } 

        } 
        else if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
				throw new VfsException("Checkout not possible: folder is " + getActivityState().getText());
		}

        // Only a local-only folder is created on the server here. Non-recursive creation is
        // delegated to the inherited two-argument overload.
        if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && !wasAlreadyCheckedOutInThisActivity) {
			createAndCheckout(activity, false);
		}

        // depth is compared only with 0. Zero handles this folder alone, and a negative value
        // never reaches zero, so the whole subtree is processed.
        if (depth == 0) {
            
            if (notifyListener) {
                getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
            }
            
            return;
        } 
    
    	// Children are re-read from the source before iteration so that items created since the
    	// last read are included.
    	refreshFolderItems();
    	IVfsFolderItem[] folderItems = getFolderItems();
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();

		// An activity no longer compatible with this client is refreshed and reported as deleted
		// before failing. Listeners therefore learn about it even though nothing was created.
		if (!((VfsActivity)activity).isClientIDCompatible()) {
			((VfsActivity)activity).refreshActivitiesFromRepository();				
			getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
			VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, "Activity no more belongs to the current Client");				
			throw new VfsException("Activity no more belongs to the current Client");
		}
					
        // This is the same condition as the create step above. The folder was local-only when
        // entering, so its children are created through the pure variants, which fire no events of
        // their own.
        if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && !wasAlreadyCheckedOutInThisActivity) {

            for(int i = 0; i < folderItems.length; i++) {
				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i] ;
                IVfsFile file = folderItem.asFile();
                IVfsFolder folder = folderItem.asFolder();

                if (file != null) {
					if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
						&& folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
						try {

							//check if checkout has been cancelled
							if (currentProgressMonitor.isCanceled()) {
								VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
								VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, folderItem, 
								currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : e.getMessage() + currentProgressMonitor.getCancellationReason());                        
								throw e;
							}
						   
							currentProgressMonitor.setTaskName(VfsActionOnFolderItem.CREATE_AND_CHECKOUT.getText());
							currentProgressMonitor.onSubTaskBegin(folderItem.getName());
							
							((VfsActivity) activity).setClientIDOnActivtiyIfNotSet();   
									  
							//note that no events have been fired yet
							folderItem.pureCreateAndCheckout(activity, getNewestDeltaVResource((VfsActivity) activity));

						} catch (VfsException e)  {

							// Cancellation and veto end the whole operation. Any other failure on
							// a single file is traced and the loop moves on to the next item.
							if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
							e.getCategory() ==  VfsExceptionCategory.OPERATION_CANCELED_BY_VETO  ||
							currentProgressMonitor.isCanceled()) {
							throw e;
							}

							//Recoverable
							LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
						}
					}
                   
                } else { //recurse through subhierarchy
                   
                    // A failure in a subtree, cancellation included, is only traced here. The next
                    // file in this loop checks the monitor again.
                    try {
                        ((VfsFolder)folder).pureCreateAndCheckoutSubTree(activity, depth -1,
				                                         getNewestDeltaVResource((VfsActivity) activity));
                    } catch (VfsException e) {
                        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);  
                    }
                }

            } //for

        } else { //non-local
            // The folder already exists on the server, so each child inherits this folder's macro
            // lock state and is handled through its own createAndCheckout.
            for(int i = 0; i < folderItems.length; i++) {

				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)folderItems[i] ;
				folderItem.setMacroLock(getMacroLock(), getOperation());
                VfsFolder folder = (VfsFolder)folderItem.asFolder();
                
                if (folder == null) {
					
					if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
						&& folderItem.getActivityState() ==  VfsFolderItemActivityState.NOT_CHECKED_OUT) {
						try {
							folderItem.createAndCheckout(activity, false);
						}
						catch(VfsException e) {								
							LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
						}
					}
				} else {

					try {
						// Recursion passes notifyListener false, so only the outermost call fires
						// the activity event.
						folder.createAndCheckout(activity, depth - 1, false);
					}
					catch(VfsException e) {
						LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
					}
				}
			} //for
        }

		// Exactly one activity event is fired per top-level call, after all children are
		// processed.
		if (notifyListener) {
			getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
		}
    }


	/**
	 * Creates and checks out the subtree of the folder
	 * @param activity the activity of the checkout
	 * @param depth the depth of the folder structure
	 * @param newParentResource the new parent resource of the folder items
	 * @throws a VfsException containing the cause of the failure.
	 */
	private void pureCreateAndCheckoutSubTree(IVfsActivity activity, final int depth, IResource newParentResource) throws VfsException {    

        // The newest DeltaV resource of the parent becomes the parent of this folder on the
        // server, so it must be present.
        if (newParentResource == null) {
			VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Invalid new DeltaV resource");            
			    throw new VfsException("Internal Error: invalid new DeltaV resource");
		}

		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();

	    //check if checkout has been cancelled
		if(currentProgressMonitor.isCanceled()) {
			VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
			VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, 
			currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : e.getMessage() + currentProgressMonitor.getCancellationReason());                        
			throw e;
		}

		currentProgressMonitor.setTaskName(VfsActionOnFolderItem.CREATE_AND_CHECKOUT.getText());                           
		currentProgressMonitor.onSubTaskBegin(getName());

        //Check Compatibility of DeltaV CV of Activity to Client
        
        if (!((VfsActivity)activity).isClientIDCompatible()) {
		   
            //refresh activity before deleting it
			((VfsActivity)activity).refreshActivitiesFromRepository();				
            getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
		    VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, "Activity no more belongs to the current Client");				
            throw new VfsException("Activity no more belongs to the current Client");
        }

        ((VfsActivity)activity).setClientIDOnActivtiyIfNotSet();   

        // This folder is created before its children are refreshed and walked, because each child
        // needs this folder's newest DeltaV resource as its parent.
        pureCreateAndCheckout (activity, newParentResource);

        // At depth 0 only this folder is created. A negative depth never stops the recursion
        // before the leaves.
        if (depth == 0) {
			return;
		}

        // check the remote folder
        try {
            refreshFolderItems(); 
        } catch (VfsException e) {
            // If the children cannot be read, the subtree under this folder is skipped. The caller
            // traces the failure and continues with its siblings.
            VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Skipping folder items in folder, because refresh failed");	
            throw e;
        }

	    IVfsFolderItem[] folderItems = getFolderItems();

		for(int i = 0; i < folderItems.length; i++) {
			VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)folderItems[i] ;
            IVfsFolder folder = folderItem.asFolder();
            if (folder == null) {
                
                if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
					 && folderItem.getActivityState() ==  VfsFolderItemActivityState.NOT_CHECKED_OUT)  {

                    try {

						//check if checkout has been cancelled
						if (currentProgressMonitor.isCanceled()) {
							VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
							VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, folderItem, 
							currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : e.getMessage() + currentProgressMonitor.getCancellationReason());                        
							throw e;
						}
                   
						currentProgressMonitor.setTaskName(VfsActionOnFolderItem.CREATE_AND_CHECKOUT.getText());                           
						currentProgressMonitor.onSubTaskBegin(folderItem.getName());

                        
                        //note that no events have been fired yet
                        folderItem.pureCreateAndCheckout(activity, getNewestDeltaVResource((VfsActivity) activity));

                    } catch (VfsException e)  {

                        if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
							e.getCategory() ==  VfsExceptionCategory.OPERATION_CANCELED_BY_VETO  ||
							currentProgressMonitor.isCanceled()) {
							throw e;
                        }

                        //Recoverable
                        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);  
                    }
                }
                
            } else { //recurse through subhierarchy
               
                try {
                 
                    ((VfsFolder)folder).pureCreateAndCheckoutSubTree(activity, depth - 1,
						  getNewestDeltaVResource((VfsActivity) activity));
                    
                } catch (VfsException e) {
                    LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);  
                }
               
            }
			
		}
    } 
    
    /**
     * Checks out a folder for edit.
     * Events are only fired for the top-level folder, but not for any subfolders.
     * Note: checks out for edit non-exclusive.
     * @param activity the activity in which this folder is checked out
     * @param depth specifies until which level the folders are checked out, also for this folder.
     * @throws a VfsException containing the cause of the failure.
     * @throws VfsException if checked out event has been cancelled
     */
	//PUBLISHME
    public void checkOutForEdit(IVfsActivity activity, int depth) throws VfsException {
		checkOutForEdit(activity, depth, false);
    }

   
    /**
     * Checks out a folder for edit, depth times. Events are only fired for the top-level folder, 
     * but not for any subfolders.
     * @param activity the activity in which this folder is checked out
     * @param depth specifies until which level the folders are checked out, also for this folder.
     * @param exclusive if true, the folder will be checked out exclusively, otherwise non-exclusively.
     * @throws a VfsException containing the cause of the failure.
     */
    //PUBLISHME
    public void checkOutForEdit(IVfsActivity activity, int depth, boolean exclusive) throws VfsException {
        getVfsManager().checkState();

		checkParameterState(activity);
		((VfsActivity)activity).checkWorkspace(getWorkspace());

        try {
            checkIsModifiable();
        } catch (VfsException e2){
            VfsException ex = new VfsException("Checkout is not allowed because workspace is not modifiable", e2);
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, ex.getMessage());
            throw ex;
        }

        VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
        if(currentProgressMonitor.isCanceled()) {
            VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, 
                currentProgressMonitor.getCancellationReason()== null ? e.getMessage() : 
                e.getMessage() + " " + currentProgressMonitor.getCancellationReason());
            throw e;
        }
        if (depth == 0) {
            // At depth 0 the task name is set here, because the three-argument overload checks out
            // only this folder and shows no task of its own.
            currentProgressMonitor.setTaskName(!exclusive ? 
                VfsActionOnFolderItem.CHECKOUT_FOR_EDIT.getText() : VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE.getText());
            currentProgressMonitor.onSubTaskBegin(getName());
            checkOutForEdit(activity, exclusive, true);
        } else {
          // notifyListener true makes the top-level call fire the single activity event.
          checkOutForEdit(activity, depth, exclusive, true);
        }

    }

    /**
     * Checks out a folder for edit, depth times. Relies on precondition checks made by <code>checkOutForEdit
     * (IVfsActivity, int, boolean)</code>. This method should not be called directly, but only as side 
     * effect of <code>checkOutForEdit(IVfsActivity, int, boolean)</code>.
     * @param activity the activity in which this folder is checked out
     * @param depth if <code>> 0</code>: recursion level, if <code><= 0</code>: leave recursion.
     * @param exclusive if true, the items will be checked out exclusively
     * @param notifyListener if true, an activity event is fired at the end
     */
    //@ requires activity != null;
    void checkOutForEdit(IVfsActivity activity, int depth, boolean exclusive, boolean notifyListener) throws VfsException {

        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
           throw new VfsException("Checkout not possible: Folder is deleted");
        }

        if (asActivityRecordedFolderItem().getActivityState() ==  
                    VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
           throw new VfsException("Checkout not possible: Folder is checked out for delete");
        }

        // The activity may be replaced by the one the checkout actually has to use. A null result
        // means no open activity is available.
        IVfsActivity act = checkAndGetProperActivityForCheckout(activity);

        if (act == null) {
            throw new VfsException("Checkout not possible: activity is closed.");
        }
        else if(act !=  activity) {
            activity = act;
        }
						
		if (!((VfsActivity)activity).isClientIDCompatible()) {
									
			//refresh activity before deleting it
			((VfsActivity)activity).refreshActivitiesFromRepository();
			getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Activity no more belongs to the current Client");				
			throw new VfsException("Activity no more belongs to the current Client");									
		}

		// With depth 0 or less only the preconditions above are checked. The depth-0 case of the
		// public method checks out the folder itself through the three-argument overload.
		if (depth <= 0) {
			return;
		}    



        // Children are walked only when this folder is synced to latest or mounted. Otherwise the
        // folder is logged as skipped.
        if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST || 
            getLocationState() == VfsFolderItemLocationState.MOUNTED) {
            
            //when the folder is synced to latest or mounted, iterate over the folder items and check them out
           	refreshFolderItems();
            IVfsFolderItem[] folderItems = getFolderItems();

            for (int i = 0; i < folderItems.length; i++) {

				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)folderItems[i] ;
				folderItem.setMacroLock(getMacroLock(), getOperation());	
                IVfsFolder folder =  folderItem.asFolder();
				if (folder == null) {

					// A file qualifies only if it is synced to latest, not yet checked out, and
					// not exclusively held by others. The branches below record why any other file
					// was skipped, testing "already checked out" first.
					if (folderItem.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST
					  &&  folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT
					  &&  ! folderItem.isExclusiveCheckedOutByOthers()) {

						VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
						if (currentProgressMonitor.isCanceled()) {
                    		VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                        	VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, folderItem,
	                        	currentProgressMonitor.getCancellationReason()== null ? e.getMessage() : 
	                        	e.getMessage() + " " + currentProgressMonitor.getCancellationReason());
    	                    throw e;
        	            }

            	        currentProgressMonitor.setTaskName(!exclusive ? VfsActionOnFolderItem.CHECKOUT_FOR_EDIT.getText() :
                	                                                    VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE.getText());
                    	currentProgressMonitor.onSubTaskBegin(folderItem.getName());

						try {
						    
                            // Each file is checked against discard targets in open activities
                            // before checkout.
                            folderItem.checkDiscardTargetVersionInOpenActivities(VfsActionType.EDIT);					
							((VfsActivity)activity).setClientIDOnActivtiyIfNotSet();					
							// false suppresses the per-file event. One activity event is fired at
							// the end instead.
							folderItem.pureCheckOutForEdit(activity, exclusive, false);					

							currentProgressMonitor.onProgress(1);						
						} catch (VfsException e)  {
							// Cancellation and veto abort the whole walk. Other failures skip only
							// this file.
							if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED || 
								e.getCategory() ==  VfsExceptionCategory.OPERATION_CANCELED_BY_VETO  || 
								currentProgressMonitor.isCanceled()) {
								throw e;
							}
							// Recoverable: the file will be skipped
							LogUtil.logCaughtException(LOCATION, e);
						}
					} else if (folderItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, folderItem, "File is already checked-out");
                    } else if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
                        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, folderItem, "File is local-only");													
					} else if (folderItem.getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
						VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, folderItem, "File is server-only - file needs to be synced first");													
					} else if (folderItem.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
						VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, folderItem, "File is out of date - file needs to be synced to latest version first");													
					} else if (folderItem.isExclusiveCheckedOutByOthers()) {
						VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.ERROR_LOG, folderItem, "File is exclusively checked out by other user(s)");													
					}		

				} else { //recurse 
                    // Unlike createAndCheckout, a failure in a subfolder is logged and rethrown,
                    // so the remaining siblings are not processed.
                    try {
						((VfsFolder)folder).checkOutForEdit(activity, depth-1, exclusive, false); //recurse depth-1 times.
					} catch (VfsException e){
						LogUtil.logCaughtException(LOCATION, e);
						throw e;
					}

				}

			}

		} else {
			// local and former
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SKIPPED, this, "File is not synced- file needs to be synced to latest version first");	
			new VfsException("Not synced folder items can not be checked out for edit:" + getLocalPath());
		}

		if (notifyListener) {
			getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
		}
    } 

     //@ requires activity != null;
    void checkOutAndDelete_preliminaryIncompleteImplementation(boolean deleteLocalOnlyItems, IVfsActivity activity) throws VfsException  {

        
        getVfsManager().checkState();
        
        checkParameterState(activity);

        //permit delete only, if current loc state is synced, mounted or server-only
        if (getLocationState() != VfsFolderItemLocationState.SYNCED_TO_LATEST &&
            getLocationState() != VfsFolderItemLocationState.MOUNTED &&
            getLocationState() != VfsFolderItemLocationState.SERVER_ONLY) {
            String message = "Folder hierarchy cannot be checkout for delete, because it is " + getLocationState().toString();
			VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);		
			throw new VfsException(message +" : " + getLocalPath()); 
        }

        // If the folder is already checked out for delete in this activity, the call returns
        // before any further check.
        if (checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
            return;
        }

		((VfsActivity)activity).checkWorkspace(getWorkspace());                                                 

        try {
            checkIsModifiable();
        } catch (VfsException e2){
            String message = "Checkout is not allowed because workspace is not modifiable";
            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);

            throw new VfsException(message + ": " + getWorkspace().getAbsoluteRemotePath(), e2);
        }

        //not allowed if elements of this hierarchy are checked out
		if(getVfsManager().isSomethingCheckedOutUnderFolder(this)) {
            // Deletion is refused while anything below this folder is checked out.
            String message = "Folder and subtree cannot be deleted, because there is something checked out";
            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
			throw new VfsException(message + ": " + getLocalPath());
		}
        
        //not allowed, if there is a conflict under this folder that is part of any open activity
      	IVfsActivity[] openActivities = getWorkspace().getActivities(VfsActivityState.OPEN);
   
        for (int i = 0; i < openActivities.length; i++) {
            IVfsActivityElement[] activityElements = openActivities[i].getElements();
            for (int j = 0; j < activityElements.length; j++) {
                IVfsVersion version = activityElements[j].getAsVersion();
                if (version != null) {
                    IVfsFolderItem correspondingFolderItem = version.getCorrespondingFolderItem(getWorkspace());
                    if (correspondingFolderItem != null) {
                        // A version in any open activity whose folder item lies below this remote
                        // path blocks the delete.
                        if (((VfsFolderItem)correspondingFolderItem).isSuccessorOf(getAbsoluteRemotePath())) {
                            String message = "Folder and subtree cannot be deleted, because there is an open conflict resolution contained in the activity \"" + ((VfsActivity)openActivities[i]).getIdentifyingString() +"\"";                                            
							VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);                                                                                                      
							throw new VfsException(message + ": " + getLocalPath());                        
                        }
                    }
                }
            }
        }

		IVfsGenericFolder parent = getRealParent();

		// Folders directly under the workspace cannot be deleted this way.
		if (parent.asWorkspace() != null) {
			//not allowed if directly located under workspace
			String message = "Deletion of folder and subtree is not allowed for folder that is directly located under workspace";
            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
			throw new VfsException(message + ": " + getLocalPath());
		}
     
      	//delete the local-only items if requested
        if (deleteLocalOnlyItems) {
            // Local-only items are removed before removeFromClient, while the SyncDB still
            // describes this folder.
            SyncDB syncDB = getContext().getSyncDb(getLocalPath());
            deleteLocalOnlyItemsBelow(getLocalFile(), syncDB, getVfsManager());
        }

		removeFromClient();
	
		if (parent.asFolder() != null) {
          // The macro lock state selects which parent-level delete routine runs.
          if (getMacroLock()) {
		   macroCheckoutAndDeleteUnderActivityRecordedFolder((VfsFolder) parent.asFolder(), (VfsActivity) activity); 
          } else {
		   checkoutAndDeleteUnderActivityRecordedFolder((VfsFolder) parent.asFolder(), activity, false);
          }

		   getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);	
            
		} else {
            String message = "Internal error: Invalid parent folder item";
            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
			throw new VfsException(message + " of folder: " + getLocalPath());                        
		}
        
    }
    
	private static void deleteLocalOnlyItemsBelow(IVirtualFile folder, SyncDB syncDB, VersionedFileSystemManager manager) throws VfsException {

		// A single file is deleted only if the SyncDB has no entry for it, meaning it is
		// local-only. Tracked files and other non-directories are left as they are.
		if (!folder.isDirectory()) {
	 		if (folder.isFile()
                 &&  syncDB.getEntry(folder.getAbsolutePath()) == null) {
				if (!folder.delete()) {
                   throw new VfsException("Delete local only file failed: "+ folder.getAbsolutePath());
                }
			}
			return;
		}
 
		IVirtualFile[] children = folder.listFiles();

		for (int i = 0; i < children.length; i++) {

	 		IVirtualFile child = children[i];

	 		// Subfolders are handled depth-first, so their local-only content is gone before this
	 		// folder is checked for emptiness.
	 		if (child.isDirectory()) {
	   			deleteLocalOnlyItemsBelow(child, syncDB, manager);
	 		} else if (child.isFile()) {
                if (syncDB.getEntry(child.getAbsolutePath()) == null) {
					if (!child.delete()) {
                       throw new VfsException("Delete local only file failed: "+ child.getAbsolutePath());
                    }
                // The content-changed event fires only for each deleted file inside a directory,
                // not for a file passed in directly.
                manager.fireEventFolderItemContentChanged(child.getAbsolutePath(), 
                                                      IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
				}
	 		}
		}

		// The folder is listed again because files were just deleted. A local-only folder is
		// removed only if it is now empty. A tracked file inside an untracked folder makes this
		// throw.
		if (syncDB.getEntry(folder.getAbsolutePath()) == null) { //folder local only

	 		children = folder.listFiles();

	 		if (children == null || children.length == 0) {
				if (!folder.delete()) {
                    throw new VfsException("Delete local only folder failed: "+ folder.getAbsolutePath());
                }
	 		} else {
                throw new VfsException("Delete local only folder failed, because it is not empty: "+ folder.getAbsolutePath());
            }                                                                 
		}
	}

    /**
     * Returns true, if this folder is empty.
     * The folder is empty if it contains nothing or only folder items that are deleted in the client
     * or are not activity-recorded.
     * @return <code>true</code> iff the folder is empty.
     */
    public boolean isEmpty() throws VfsException {
        
        getVfsManager().checkState();
        
		IVfsFolderItem[] folderItems = getFolderItems();
        
		if (folderItems.length == 0) {
			return true;
		}
      
		for(int i = 0; i < folderItems.length; i++) {
            
			// Items that are not activity-recorded, or that are deleted in the client, do not
			// count, so a folder holding only such items is empty.
			if (folderItems[i].asActivityRecordedFolderItem() != null &&
				!folderItems[i].asActivityRecordedFolderItem().isDeleted()) {
				return false;
			}
		}
 
		return true;
    }
 
	/**
	 * Checks if a <code>VfsActivityRecordedFolderItem</code> has at least one recently checked out for create <code>VfsActivityRecordedFolderItem</code>
	 * @param activity The activity for that the check will be done.
	 * @return <code>true</code> if one or more CHECKED_OUT_FOR_CREATE <code>VfsActivityRecordedFolderItem</code> exists, false otherwise.
	 */
	boolean hasNewCreatedFolderItems(VfsActivity activity) throws VfsException {

		//not interesting for folders that are not checked out or checked out for delete.
		if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT || 
			getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
			return false;
		}

		// optimization:
		if (getFolderItems().length > 0) {
			IVfsFolderItem[] folderItems = getFolderItems();

			for (int i=0; folderItems.length > i; i++) {

				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];

				if (folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE &&
                    folderItem.isCheckedOut(activity)) {
					return true;
				}
			}
        }

		// Sequential access
        return hasFolderItemsWithState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
	}

	
	/**
	 * Checks if a <code>VfsActivityRecordedFolderItem</code> has at least one recently checked out for create <code>VfsActivityRecordedFolderItem</code>
	 * @return <code>true</code> if one or more CHECKED_OUT_FOR_CREATE <code>VfsActivityRecordedFolderItem</code> exists, all activities.
	 */
	boolean hasNewCreatedFolderItems() throws VfsException {

		//not interesting for folders that are not checked out or checked out for delete.
		if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT || 
			getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            return false;
		}

		// optimization:
		if (getFolderItems().length > 0) {
			IVfsFolderItem[] folderItems = getFolderItems();

			for (int i=0; folderItems.length > i; i++) {

				if (folderItems[i].asActivityRecordedFolderItem().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
					return true;
				}
			}

			return false;
		}
		
		return false;        
	}



	/**
	 * Check if a <code>VfsActivityRecordedFolderItem</code> has at least one or more <code>VfsActivityRecordedFolderItems</code> which are checked out in a open <code>IVfsActivity</code>.
	 * @return true if one or more CHECKED_OUT under Folder
	 */
    //PUBLISHME
    public boolean hasCheckedOutFolderItems() throws VfsException {
        getVfsManager().checkState();

        IVfsActivity[] vfsOpenActivities = getWorkspace().getActivities(VfsActivityState.OPEN);

        for (int i = 0; i < vfsOpenActivities.length; i++) {

            IVfsFolderItem[] checkedOutFolderItems = vfsOpenActivities[i].getElementsFromOpenActivity();

            for (int j = 0; j < checkedOutFolderItems.length; j++) {
                // Any element of an open activity whose browse path starts with this folder's path
                // counts, except the folder itself.
                if (checkedOutFolderItems[j] != this) {
                    if (checkedOutFolderItems[j].getBrowsePath().startsWith(getBrowsePath())) {
                        return true;
                    }
                }
            }
        }

        return false;
	}

	/**
	 * Check if a <code>VfsActivityRecordedFolderItem</code> has at least one or more <code>VfsActivityRecordedFolderItems</code> which checked out that for delete in a open <code>IVfsActivity</code>.
	 * @return <code>true</code> if one or more CHECKED_OUT_FOR_DELETE below the folder exists in any activity
	 */
	boolean hasCheckedOutForDeleteFolderItems() throws VfsException {

		//only interesting for folders checked out for edit.
		if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
			return false;
		}
			
		// optimization
		if (getFolderItems().length > 0) {

			IVfsFolderItem[] folderItems = getFolderItems();

			for(int i=0; folderItems.length > i; i++) {

				if (folderItems[i].asActivityRecordedFolderItem().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
					return true;
				}
			}

			return false;
		}

		return false;
    }

  	/**
	 * Check if a <code>VfsActivityRecordedFolderItem</code> has at least one or more <code>VfsActivityRecordedFolderItems</code> which checked out that for delete in a open <code>IVfsActivity</code>.
	 * @params activity The activity for that the check will be done.
	 * @return <code>true</code> if one or more CHECKED_OUT_FOR_DELETE below the folder exists in given activity
	 */
	boolean hasCheckedOutForDeleteFolderItems(VfsActivity activity) throws VfsException {

	//only interesting for folders checked out for edit.
	if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
		return false;
	}
		
	// optimization
	if (getFolderItems().length > 0) {

		IVfsFolderItem[] folderItems = getFolderItems();

		for(int i=0; folderItems.length > i; i++) {

			VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i] ;

			if (folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE &&
				folderItem.isCheckedOut(activity)) {
				return true;
			}
		}
	}

	// Sequential access			
	return hasFolderItemsWithState(activity,  VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);
    }
		
    /**
     * Checks if this folder has one or more folder items which are not LOCAL_ONLY.
     * @return <code>true</code> if the folder is not empty and contains an item that is not LOCAL_ONLY
     */
    boolean hasFolderItemsOnServer() throws VfsException {

        // isEmpty() already ignores deleted and non-activity-recorded items, so an empty folder
        // has nothing on the server.
        if (isEmpty()) {
            return false;
        }

        IVfsFolderItem[] folderItems =  getFolderItems(); 
		
        for (int i=0; i < folderItems.length; i++) {
            if (folderItems[i].getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY) {
                return true;
            }
        }
        return false;
    }
   
    /**
     * Synchronizes all folder items under this folder to a given point in time.
     * @param calendar the point in time we want the files synchronized to
     */   
    //PUBLISHME
    public void syncToDate(Calendar calendar) throws VfsException {
        getVfsManager().checkState();
  
        getVfsManager().getSyncRemoveFeature().syncToCalendar(this, calendar);
    }

    /**
     * Synchronizes the folder, forced.
     * @throws a VfsException containing the cause of the failure.
     */
    //PUBLICIZED
    public void syncForce() throws VfsException {
        getVfsManager().checkState();
   
        // This call differs from sync() and syncPreview() only in the boolean arguments passed.
        getVfsManager().getSyncRemoveFeature().sync(this, true, false, true);
    }
   
   /**
    * Previews the synchronization of this folder.
    */
	//PUBLICIZED
    public void syncPreview() throws VfsException {
        getVfsManager().checkState();
   
        getVfsManager().getSyncRemoveFeature().sync(this, false, true, false);
    }
   
    /**
     * Synchronizes this folder.
     * @throws a VfsException containing the cause of the failure.
     */
    //PUBLISHME
    public void sync() throws VfsException {
        getVfsManager().checkState();

    	getVfsManager().getSyncRemoveFeature().sync(this, false, false, true);
    }
    
/**
 * Move all children of the receiver checked out for edit in sourceActivity into destinationActivity
 * @throws VfsException containing the cause of the failure.
 */
    void moveChildren(VfsActivity sourceActivity, VfsActivity destinationActivity) throws VfsException {
        	
		IVfsActivityRecordedFolderItem[] activityElements = sourceActivity.getElementsFromOpenActivity();
		                    
        for (int i = 0; i < activityElements.length; i++) {

			VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) activityElements[i] ;

			try {				
                // Only descendants checked out for edit are moved. A failure on one element is
                // traced and the others are still moved.
                if (folderItem != this                        // only children
                    && folderItem.isSuccessorOf(getAbsoluteRemotePath())  
                    && folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {

                    sourceActivity.pureMoveElement(folderItem, destinationActivity);
                }
            } catch (VfsException e) {
                LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
			}                                 

        }

    }

	
	/**
	 * Removes the given folder items from the children of this folder.
	 */
	void removeFolderItems(Map folderItems) { 

        // This path fires no event, unlike addFolderItem.
        m_weakFolderItems = FolderUtil.removeFolderItems(m_weakFolderItems, folderItems);
    }

	/**
	 * Add a folder item to the children of this folder.
	 */
	void addFolderItem(VfsFolderItem folderItem) { 

		// check if the folder item is already contained
		for (int i =0; i < m_weakFolderItems.length; i++) {
			// A child counts as contained only if it is the same instance. A cleared reference
			// never matches, so a collected item may be added again.
			VfsFolderItem containedFolderItem = (VfsFolderItem)m_weakFolderItems[i].get();
			if ((containedFolderItem != null) && (containedFolderItem == folderItem))  {
				return;
			}
		}

		WeakReference[] newItems = new WeakReference[m_weakFolderItems.length + 1];
		// The new child is placed at index 0, ahead of the existing entries. Example: adding d to
		// [a, b, c] gives [d, a, b, c].
		newItems[0] = new WeakReference(folderItem);
    	System.arraycopy(m_weakFolderItems, 0, newItems, 1, m_weakFolderItems.length);
    	m_weakFolderItems = newItems;

		// An event fires only when the child was actually added.
		getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
    }

    /**
     * Checks whether the folder item has local-only folder items
     * @return <code>true</code> iff there exists local-only folder items 
     */
    boolean hasLocalOnlyFolderItems() {

        // deleted, not mounted or server-only folders have no local-only items
        if (getLocationState() == VfsFolderItemLocationState.DELETED || getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED
            || getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
            return false;
        } else if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
            // A local-only folder has only local-only children, so any child counts.
            if (getFolderItems().length > 0) {
                return true;
            }
            return false;
        }

        SyncDB syncDb = getContext().getSyncDb(getLocalPath());
        ArrayList folders = new ArrayList();
        folders.add(getLocalFile());

        // Depth-first walk using the list as a stack. The first path without a SyncDB entry ends
        // the walk, and only tracked directories are descended into.
        while (!folders.isEmpty()) {

            int lastIndex = folders.size() - 1;

            IVirtualFile localFile = (IVirtualFile) folders.get(lastIndex);
            folders.remove(lastIndex);
            IVirtualFile[] children = localFile.listFiles();

            for (int i = 0; i < children.length; i++) {

                IVirtualFile child = children[i];

                if (syncDb.getEntry(child.getAbsolutePath()) == null) {
                    return true;
                }
                if (child.isDirectory()) {
                    folders.add(child);
                }
            }
        }

        return false;
    }

    /**
     * Resets the exclusive checkout lock of this folder and of its children up to the given depth.
     * @param depth levels under the current folder, that the lock is reset for.
     */
    //PUBLISHME
    public void resetExclusiveCheckoutLock(int depth) throws VfsException {
        getVfsManager().checkState();

        try {
            checkIsModifiable();
        } catch (VfsException e2){
            VfsException ex = new VfsException("Reset checkout lock is not allowed because workspace is not modifiable", e2);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
            throw ex;
        }
     
        if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is local only");
            return;
        }
        
        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is deleted");
            return;
        }
        
        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is checked out for delete");
            return;
        }        

        // Every child is attempted even after a failure. Only the last exception is rethrown at
        // the end; earlier ones are only logged.
        VfsException caughtException = null;

     
        if (isExclusiveCheckedOut()) {
            try {
                resetExclusiveCheckoutLock();
            } catch (VfsException e3) {
                caughtException = e3;
                LogUtil.logCaughtException(LOCATION, e3);
            }
        } else {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is not exclusive checked out");
        }
                        
       // depth counts levels below this folder: 0 handles only this folder, 1 adds its direct
       // children, and so on.
       if (depth <= 0) {
            if (caughtException != null) {
                throw caughtException;
            }
            return;
       }
        
        //refresh the folderItems
        refreshFolderItems();
        IVfsFolderItem[] children = getFolderItems();
        
        //recurse for children
        for (int i = 0; i < children.length; i++) {
            IVfsFolderItem child = children[i];
            if (child.asFile() != null) {
                try {
                    child.asFile().resetExclusiveCheckoutLock();
                } catch (VfsException e3) {
                    caughtException = e3;
                    LogUtil.logCaughtException(LOCATION, e3);
                }
            } else if (child.asFolder() != null) {
                try {
                    child.asFolder().resetExclusiveCheckoutLock(depth -1);
                } catch (VfsException e3) {
                    caughtException = e3;
                    LogUtil.logCaughtException(LOCATION, e3);
                }
             }            
        }

        if (caughtException != null) {
            throw caughtException;
        }
    }

    /**
     * Sets the exclusive checkout lock. 
     * @param depth levels under the current folder, that the lock is set for.
     * @throws VfsException If not all explained necessary conditions are met.
     */
    //PUBLISHME
    public void setExclusiveCheckoutLock(int depth) throws VfsException {
        getVfsManager().checkState();

        try {
            checkIsModifiable();
        } catch (VfsException e2){
            VfsException ex = new VfsException("Set checkout lock is not allowed because workspace is not modifiable", e2);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
            throw ex;
        }

        if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is local only");
            return;
        }
        
        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is deleted");
            return;
        }
        
        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is checked out for delete");
            return;
        }        

        // As in the reset, all children are attempted and only the last failure is rethrown.
        VfsException caughtException = null;

        
        // The lock is set only on a folder checked out for edit that is not yet exclusively
        // checked out. Otherwise the step is logged as skipped.
        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT
                && !isExclusiveCheckedOut()) {
                try {
                    setExclusiveCheckoutLock();
                } catch (VfsException e3) {
                    caughtException = e3;
                    LogUtil.logCaughtException(LOCATION, e3);
                }
        } else {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "Folder is not checked out for edit or already exclusive checked out");
        }

        if (depth <= 0) {
            if (caughtException != null) {
                throw caughtException;
            }
            return;
        }

        //refresh the folderItems
        refreshFolderItems();
        IVfsFolderItem[] children = getFolderItems();

        //recurse for children
        for (int i = 0; i < children.length; i++) {
            IVfsFolderItem child = children[i];
            if (child.asFile() != null) {
                if (child.asFile().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT
                    && !child.asFile().isExclusiveCheckedOut()) {
                    try {
                        child.asFile().setExclusiveCheckoutLock();
                    } catch (VfsException e3) {
                        caughtException = e3;
                        LogUtil.logCaughtException(LOCATION, e3);
                    }
                 } else {
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this, "File is not checked out for edit");
                 }
            } else if (child.asFolder() != null) {
                try {
                    child.asFolder().setExclusiveCheckoutLock(depth -1);
                } catch (VfsException e3) {
                    caughtException = e3;
                    LogUtil.logCaughtException(LOCATION, e3);
                }
            }            
        }
        
        if (caughtException != null) {
            throw caughtException;
        }
    }

    /**
     * Determines whether this folder contains any local-only items on any level.
     * @param includeAlsoItemsCheckedOutForCreate If <code>true</code>, items that are checked out for create
     *   will count too.
     * @return <code>true</code> if there is at least one such item below this folder.
     * @throws VfsException on error. 
     */
    //PUBLISHME
    public boolean areLocalOnlyItemsBelow(boolean includeAlsoItemsCheckedOutForCreate) throws VfsException{

        return FolderUtil.getPathsOfLocalOnlyFolderItemsBelow(this, includeAlsoItemsCheckedOutForCreate).length > 0;
    }

    /**
     * Gets a list of all local paths of local-only children of this folder (not only direct children).
     * @param includeAlsoItemsCheckedOutForCreate If <code>true</code>, items that are checked out for create
     *   will be included too.
     * @return the local paths of the local-only items below this folder.
     * @throws VfsException on error. 
     */
    //PUBLISHME
    public String[] getLocalPathsOfLocalOnlyItemsBelow(boolean includeAlsoItemsCheckedOutForCreate) throws VfsException {
        return FolderUtil.getPathsOfLocalOnlyFolderItemsBelow(this, includeAlsoItemsCheckedOutForCreate);
    }

    
 
	/**
	 * Sets the binding-set property of the given working collection to "up-to-date".
	 * @param  workingCollection the workingcollection
	 */
	void adjustBindindsOfWorkingCollection(IWorkingResource workingCollection) throws VfsException {

        // The property value is the literal string "up-to-date".
        getVfsManager().getPropertiesFeature().internalSetProperty(workingCollection,
		                                      VfsXcmProperty.BINDING_SET.getCompletePropertyName(),
		                                      "up-to-date");
	}

    /**
     * Invokes the super class method and removes the children that become invalid due to the 
     * mount point deletion.
     * @throws VfsException by propagation from super method 
     */
	void refreshForMountPointDeletion() throws VfsException {
        super.refreshForMountPointDeletion();

        //folder was refreshed for mountpoint deletion and may have become invalid
        if (isInvalid()) {
            // The inherited refresh may have made this folder itself invalid, and then its
            // children are left untouched.
            return;
        }

        int numberOfRemovedFolderItems = 0;
		//remove every folder item that becomes invalid
		for(int i = 0; i < m_weakFolderItems.length; i++) {

            IVfsFolderItem folderItem = (IVfsFolderItem)m_weakFolderItems[i].get();
	        
            // Invalid entries are first set to null and then compacted in a second pass. Example:
            // 5 entries with 2 removed leave a new array of length 3 in the original order.
            if (VfsActivityRecordedFolderItem.shouldFolderItemBeInvalidDueToMountPointDeletion(folderItem)) {
	        
	            //remove the entry
                m_weakFolderItems[i] = null;
                numberOfRemovedFolderItems++;
            }
		}

		// An event fires only when at least one child was removed.
		if (numberOfRemovedFolderItems > 0) {
		    
		    //an entry has been removed
		    WeakReference[] weakFolderItems = new WeakReference[m_weakFolderItems.length - numberOfRemovedFolderItems];
	        int j = 0;
	        for(int i = 0; i < m_weakFolderItems.length; i++) {
	            if (m_weakFolderItems[i] != null) {
	                weakFolderItems[j] = m_weakFolderItems[i];
	                j++;
	            }	            
	        }
		    
	        //set it
		    m_weakFolderItems = weakFolderItems;
		    
		    //and fire event that an item has been removed
            getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
		}
	}

	/**
	  * Macro version of <code>createAndCheckout</code>.
	  * Creates the folder in the workspace and checks it out. 
	  */
	//@ requires activity != null;
    void macroCreateAndCheckout(IVfsActivity activity, int recursion, boolean checkoutThisLevel) throws VfsException {

		//check
		if (getLocationState() == VfsFolderItemLocationState.DELETED) {
			throw new VfsException("Checkout not possible: folder is deleted");
        }

        boolean wasAlreadyCheckedOutInThisActivity = false;

        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT ||
		  getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
            if (checkCheckoutStatus(activity, getActivityState())) {
                wasAlreadyCheckedOutInThisActivity = true;
            }
        } else if  (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
			throw new VfsException("Checkout not possible: folder is " + getActivityState().getText());
		} 

		// Create will be done only for local-only 
		if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && 
                                                                !wasAlreadyCheckedOutInThisActivity && checkoutThisLevel) {
            createAndCheckout(activity, false); /* create non-recursively */
        } 

        // recursion is compared only with 0, so a negative value walks the whole tree.
        if (recursion == 0) {
            return;
        }

		refreshFolderItems();
		IVfsFolderItem[] folderItems = getFolderItems();
		for (int i = 0; i < folderItems.length; i++) {

			VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
			IVfsFolder folder = folderItem.asFolder();
			// Each child adopts this folder's macro lock state before any operation on it.
			folderItem.setMacroLock(getMacroLock(), getOperation());

			if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY && 
				folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {

				// A failing file is traced and skipped. A failing folder propagates, because its
				// contents cannot be created without it.
				if (folder == null) {
					try {
						folderItem.macroCreateAndCheckoutUnderActivityRecordedFolder(this, activity, true);    
					} catch (VfsException e) {
						LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);	
					}                                                                

				} else { 
					folderItem.macroCreateAndCheckoutUnderActivityRecordedFolder(this, activity, true);    

					// second step: checkout contents         
					((VfsFolder) folderItem).macroCreateAndCheckout(activity, recursion - 1, false);
				}
			} else {
				// Children that are already on the server or checked out are not created, but
				// their folders are still walked.
				if (folder != null) {
					((VfsFolder) folderItem).macroCreateAndCheckout(activity, recursion - 1, false);
				}
			}
		}
	}                                                        

    
    /**
     * Performs the precondition checks for checking out the folder for edit, including that the folder 
     * is not synced to a superseded version.
	 * @param activity the activity in which this folder is checked out
	 * @throws VfsException if a precondition is not met
	 */
	//@ requires activity != null;
    protected void performPreconditionalChecksForEdit(IVfsActivity activity, boolean exclusive, boolean notifyListener) throws VfsException {

		// Folders synced to a former version are rejected first, before any activity check.
		if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {            
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Checkout folder items which are synced to former version is still not supported");
			throw new VfsException("Checkout folder items which are synced to former version is still not supported");
        } 

        IVfsActivity act = checkAndGetProperActivityForCheckout(activity);

        if (act == null) {
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Activity is closed");
            throw new VfsException("Checkout not possible: activity is closed.");
        }
        else if(act !=  activity) {
			activity = act;
		}
						
		// An incompatible activity is refreshed and reported as deleted before the checkout fails.
		if (!((VfsActivity)activity).isClientIDCompatible()) {
									
			//refresh activity before deleting it
			((VfsActivity)activity).refreshActivitiesFromRepository();
			getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Activity no more belongs to the current Client");	
			throw new VfsException("Activity no more belongs to the current Client");									
		}
        
        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
        	VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Folder item is deleted");
			throw new VfsException("Checkout not possible: Folder item is deleted");   
		}

		// A checkout for edit needs the version-controlled DeltaV resource. Its absence is an
		// error.
		if (m_dvVcr == null) {
        	VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "No DeltaV resource available");
			throw new VfsException("Internal error: no DeltaV resource available");
		}            

	    checkDiscardTargetVersionInOpenActivities(VfsActionType.EDIT);

	}

	/**
	 * Checks if a <code>VfsActivityRecordedFolderItem</code> has at least one or more <code>VfsActivityRecordedFolderItems</code> with 
	 * a defined <code>VfsFolderItemActivityState</code> in a open <code>IVfsActivity</code>.
	 * @params activity The activity for that the check will be done.
	 * @params state The activitystate to search for.
	 * @return <code>true</code> if one or more <code>VfsFolderItemActivityStates</code> below the folder exists in activity, <code>false</code> otherwise.
	 */
	private boolean hasFolderItemsWithState(IVfsActivity activity, VfsFolderItemActivityState state) throws VfsException {

         IVfsFolderItem[] checkedOutFolderItems = activity.getElementsFromOpenActivity();

        for (int j = 0; j < checkedOutFolderItems.length; j++) {

            if (checkedOutFolderItems[j] != this
                 && checkedOutFolderItems[j].asActivityRecordedFolderItem() != null
                 && checkedOutFolderItems[j].asActivityRecordedFolderItem().getActivityState() == state) {
                // The match is a plain prefix test on browse paths, and the folder itself is
                // excluded above.
                if (checkedOutFolderItems[j].getBrowsePath().startsWith(getBrowsePath())) {
                    return true;
            }
        }
    }
 
        return false;
	}
}
