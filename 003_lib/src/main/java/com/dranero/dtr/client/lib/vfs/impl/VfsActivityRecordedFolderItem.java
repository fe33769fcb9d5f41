package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.util.HashMap;

/**
 * Base for folder items whose changes are recorded in activities. It keeps per-activity created
 * and working resources, the active and synced versions, the activity state, and the clash and
 * replacing repository resources.
 */
abstract class VfsActivityRecordedFolderItem 
    extends VfsFolderItem 
    implements IVfsActivityRecordedFolderItem {
    
    private static final Location LOCATION =
        Location.getLocation( VfsActivityRecordedFolderItem.class );
        
    // The workspace of this folder item
    private VfsWorkspace m_workspace;
    
    // The resource which has occured the remote name clash (null if there is none)
    private IVersionControlledResource m_dvLocalRemoteNameClashVcr = null;
        
    // The replacing resource (null if there is none)
    private IVersionControlledResource m_dvReplacingVcr = null;

    // The currently active version
    private VfsVersion m_vfsActiveVersion = null;
    
    // The last synced version of this folder item
    private VfsVersion m_vfsVersion = null;

    // The map for new DeltaV resource on activities
    private HashMap m_dvNewResources = new HashMap();
    
    // the map for working resource on activities
    private HashMap m_dvWorkingResources = new HashMap();
    
    // The activities of this folder item
    private HashMap m_activities = new HashMap();
    
    // Hold the actual activity state
    private VfsFolderItemActivityState m_activityState = VfsFolderItemActivityState.NOT_CHECKED_OUT; 
    
    private IActivity[] singleActivityArray = new IActivity[1];
    
    /**
     * Zero-length array that can be shared wherever an empty activity array is needed.
     */
    private static final IVfsActivity[] ACTIVITIES = new IVfsActivity[0];
     
    
    /**
     * Decider whether ignored exceptions are logged as debug message.
     */
    static final boolean DONT_DEBUG_LOG_EXCEPTION = false;
    static final boolean DEBUG_LOG_EXCEPTION      = true;
     
    
    
    private static final boolean CHECKED_OUT_BY_MY_USER     = true;
    private static final boolean NOT_CHECKED_OUT_BY_MY_USER = false;
    
    private boolean m_macroLock = false;
    
    private VfsOperation m_operation = null;
    
    private String m_strTempRemotePath = null;
    
    /**
     * Creates the folder item and refreshes its location state and,
     * if not yet known, its synced version.
     * 
     * @param workspace
     * @param dvResource
     * @param localFile
     * @throws VfsException
     */
    VfsActivityRecordedFolderItem(IVfsWorkspace workspace,
                                  IResource dvResource, IVirtualFile localFile) throws VfsException
    {
        super(dvResource, localFile);
        
        m_workspace = (VfsWorkspace)workspace;
        
        // The location state is refreshed first. The synced version is only refreshed when none is
        // known yet, so an already set version is kept.
        refreshLocationState();
        
        if (getSyncedVersion()==(IVfsVersion)null) {
            refreshSyncedVersion();        
        }
    }
    
    /**
     * This constructor sets no workspace and refreshes nothing. Callers are left with a null
     * workspace and default states.
     */
    VfsActivityRecordedFolderItem(IResource  dvResource, IVirtualFile localFile)
    {
        super(dvResource, localFile);
    }
    
    /**
     * If there is a local remote name clash return the deltaV resource 
     * otherwise return null
     *
     * @return deltaV resource or null
     */
    IVersionControlledResource getDvLocalRemoteNameClashVcr() {
        // Remote name clashes are only relevant for files
        if (asFolder()!=null) { return null; }
        
        // Folders always get null here, even when the field was set for them (as the factory does
        // on a clash), so use the internal getter to see the stored reference.
        return getDvInternalLocalRemoteNameClashVcr();
    }
    
    IVersionControlledResource getDvInternalLocalRemoteNameClashVcr()
    {
        return m_dvLocalRemoteNameClashVcr;
    }
    
    void setDvLocalRemoteNameClashVcr(
            IVersionControlledResource dvLocalRemoteNameClashVcr) {
        // Compares by identity, so the location state event fires only when a different object (or
        // null) is stored. Setting the same reference again fires nothing.
        if( m_dvLocalRemoteNameClashVcr != dvLocalRemoteNameClashVcr ) {
            m_dvLocalRemoteNameClashVcr = dvLocalRemoteNameClashVcr;
            getVfsManager().fireEventFolderItemLocationStateChanged( 
                this, getLocationState());
        }
    }
    
    boolean hasInternalLocalRemoteNameClash() {
        boolean hasLocalRemoteNameClash = (m_dvLocalRemoteNameClashVcr != null ? true : false);
        
        if (hasLocalRemoteNameClash) {
	        // Any query that finds a clash also sets the last remote sync time for this path to -1
	        // in the sync DB, so this check is not free of side effects.
	        getSyncDB().getSyncDbMget().setLastRemoteSyncTime( getLocalPath(), -1L);
        }
        
        return hasLocalRemoteNameClash;
    }
    
    /**
     * If there is a local remote name clash return true otherwise false.
     * Remote name clashes are only relevant for files.
     *
     * @return true if there is a remote name clash
     */
    public boolean hasLocalRemoteNameClash() {
        // The internal check runs before the folder test, so the sync DB side effect above also
        // happens for folders, even though they always report false here.
        boolean hasLocalRemoteNameClash = hasInternalLocalRemoteNameClash();
               
        // Remote name clashes are only relevant for files
        if (asFolder()!=null) { hasLocalRemoteNameClash = false; } 
        
        return hasLocalRemoteNameClash;
    }    

    /**
     * If there is a checkin collision return true otherwise false
     *
     * @return true if there is a checkin collision
     */
    public boolean hasCheckinCollision() {
        // A collision needs the item to be checked out in some form, plus either a name clash or
        // the SYNCED_TO_FORMER location state. An item that is not checked out never collides.
        if ((getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) &&
        	(hasLocalRemoteNameClash() || 
        	 (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER))) {
            return true;
        }
        return false;
    } 
    
    IVersionControlledResource getDvReplacingVcr() {
        return m_dvReplacingVcr;
    }
    
    void setDvReplacingVcr(IVersionControlledResource dvReplacingVcr) {
        m_dvReplacingVcr = dvReplacingVcr;
    }
    
    /**
     * Replaces the version controlled resource by the replacing one, if there is one.
     */
    private void replaceDvVcrByReplacingVcr() {
        if (m_dvReplacingVcr != null) {
            // The replacing resource is consumed: after the swap it is cleared, so a second call
            // does nothing until a new one is set.
            m_dvVcr = m_dvReplacingVcr;
            m_dvReplacingVcr = null;
        }
    }
    
    /**
     * @return true if there is a replacing resource
     */
    boolean hasReplacingVcr() {
        return m_dvReplacingVcr != null;    
    }
    
    /**
     * Checks (for folders also in the contained folder items) if there
     * are recorded changes for this folder item. 
     *
     * @param aActivity The activity in which should be checked if there are changes
     * 
     * @return true if there are changes otherwise false
     * @throws VfsException
     */
    boolean hasActivityRecordedChangesIn(VfsActivity aActivity) throws VfsException {
        
        // Early return if the item state is CHECKED_OUT_FOR_CREATE or CHECKED_OUT_FOR_DELETE
        if( (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) ||
            (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) ) {
            return true;
        }
        
        // The touched property is checked before any content comparison. The content check is
        // skipped when the repository already reports recorded changes.
        if (wasAPropertyTouchedIn(aActivity)) {
            return true;
        }
        
        // Early return if this is a file 
        // and the content of local and original remote file  isn't equal
        if ((asFile()!=null) && 
		    (!((VfsFile) this).equalsLocalAndOriginalRemoteFileContent())) {
		    return true;
		}
        
        // Early return if this is a folder 
        // and there are changes in contained folder items
        if (asFolder()!=null) {

			// Contained items are refreshed first, so the deleted and created checks below see the
			// current children.
			asFolder().refreshFolderItems();
        	if ((((VfsFolder) this).hasCheckedOutForDeleteFolderItems(aActivity)) ||
        	    (((VfsFolder) this).hasNewCreatedFolderItems(aActivity))) {
				return true;
			}
        }
        return false;        
    }
    
    private boolean wasAPropertyTouchedIn(VfsActivity aActivity) throws VfsException {
        //
        // Load the touched property of the newest deltaV resource on repository 
        // to the cache
        //
        IPropertyCacheControl propCacheControl = getNewestDeltaVResource().
            getPropertyCacheControl();
        
        // The whole property cache is reset and only the touched property is registered. The read
        // below therefore fetches a current value from the repository instead of a cached one.
        propCacheControl.resetAllProperties();

        propCacheControl.addPropertyToCache(VfsXcmProperty.TOUCHED_PROPERTY.getCompletePropertyName());
        
        // The value is read before the activity's own resource clears its cached touched property.
        // Swapping the two steps would make the read come back empty, and an empty value counts as
        // changed.
        IVfsProperty touchedProperty = getProperty(VfsXcmProperty.TOUCHED_PROPERTY.getCompletePropertyName());                                 
        
        //
        // Clear touched property of the newest deltaV resource on repository 
        // for activity aActivity
        //
        getNewestDeltaVResource(aActivity).getPropertyCacheControl().clearProperty(
            VfsXcmProperty.TOUCHED_PROPERTY.getCompletePropertyName());
    	    
    	//
    	// If Property doesn't exist return true to indicate changes
    	//
        if( (touchedProperty != null)
		     		&& (touchedProperty.getValue() != null)
					&& !touchedProperty.getValue().equals("") ) {

            // If property on repository has value "T" there are recorded changes
	        if (touchedProperty.getValue().equals("T")) {
	            return true;
	        }
	        else {
	        	return false;
	        }
    	}
        else {
        	return true;
        }
	}
        
    /**
     * Search a VfsActivityRecordedFolderItem object on local file and deltaV Repository
     * or returns null if neither the local file nor the deltaV resource exists.
     * 
     * @param workspace The workspace in which the folder item should search
     * @param dvResource The DeltaV resource (can be null)
     * @param localFile The local file (can be null)
     * 
     * @return The matching VfsActivityRecordedFolderItem object or null
     * @throws VfsException
     */
    static VfsActivityRecordedFolderItem searchVfsActivityRecordedFolderItem(IVfsWorkspace workspace, 
                                                                             IVersionControlledResource dvResource, 
                                                                             IVirtualFile localFile) 
                                                                                throws VfsException {
        //
        // Check if localFile or deltaV resource exists.
        //
        
        // Matches our local file to an existing file
        boolean amaLocalFileExists = false;
        
        // Matches our deltaV resource to an existing deltaV resource;
        // the NULL/KEEP constants aren't considered as existing deltaV resource.
        boolean amaDeltaVResourceExists = false;
        
        // The local file takes precedence. The repository resource is only examined when no
        // existing local file was given, so a valid local file alone is enough.
        if( localFile != null
            && localFile != VfsFolderItem.NULL_LOCAL_FILE 
            && localFile != VfsFolderItem.KEEP_LOCAL_FILE
            && localFile.exists() ) {
            amaLocalFileExists = true;
        } 
        else {            
            try {                
                // Check if a deltav resource has been given that is either
                // initialized or refers to a remote object
                if (dvResource != null && dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE 
                                        && dvResource != VfsFolderItem.KEEP_DELTAV_RESOURCE                        
                                        && (dvResource.isInitialized() || dvResource.getXCMObjectId() != null)) {
                    amaDeltaVResourceExists = true;  
                }              
            } 
            catch (VcmFailure vcmFailure) {
                // a not found resource is ignored, every other failure is logged and rethrown
                if(vcmFailure.getStatusCode() != 404 /*404 is NOTFOUND */) {
                    // A 404 leaves the resource marked as not existing, which with no local file
                    // makes this method return null instead of throwing.
                    String message = "Accessing DeltaV resource failed (server response: " 
                        + vcmFailure.getMessage() + " ) ";
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                                      dvResource.getPersistentURL(), message);
                    throw new VfsException(message + ": " + dvResource.getPersistentURL(),vcmFailure);    
                }
            }             
        }
        
        //
        // Give up, if there remains no resource to match
        //
        if( amaLocalFileExists == false && amaDeltaVResourceExists == false ) {
            // Null is returned only when neither a local file nor a repository resource exists.
            // Otherwise the factory builds the item.
            return null;
        }
        
        //
        // Find the matching folder item object
        //
        VfsActivityRecordedFolderItem folderItem = 
            getVfsActivityRecordedFolderItem(workspace, dvResource, localFile); 

        return folderItem;
    }
        
    /**
     * Returns the VfsFolder or VfsFile object for this deltaV resource and/or local file.
     * At least one valid resource reference is necessary; passing only the KEEP/NULL
     * resources for both the deltaV resource and the local file is not accepted.
     *
     * @param workspace The workspace in which the folder item should search
     * @param dvResource The DeltaV resource
     * @param localFile The local file
     * 
     * @return the folder item
     * @throws VfsException
     */
    static VfsActivityRecordedFolderItem getVfsActivityRecordedFolderItem(IVfsWorkspace workspace, IVersionControlledResource dvResource, IVirtualFile localFile) throws VfsException {
        
        String resourcePath = null;
        
        try {        
            // This path only feeds log entries and exception messages. The local path is preferred
            // and the repository path is the fallback.
            if (localFile != null && localFile != VfsFolderItem.KEEP_LOCAL_FILE
            	&& localFile != VfsFolderItem.NULL_LOCAL_FILE) {
                resourcePath = localFile.getAbsolutePath(); 
            } 
            else if ((dvResource != null) && 
            	     ((dvResource != VfsFolderItem.KEEP_DELTAV_RESOURCE) ||
		              (dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE))) {
                resourcePath = dvResource.getCanonicalPath(); 
            }
        } 
        catch (VcmFailure e) {
            // Failing to get the path is not fatal. Later log entries and messages then carry a
            // null path.
            LogUtil.logCaughtException( LOCATION, e );
            resourcePath = null;
        }       
        
        //
        // Check necessary parameters
        //
        if (!(workspace != null && dvResource != null && localFile != null)) {
            // Nulls are rejected, but the KEEP and NULL placeholder constants pass this check and
            // are handled separately below.
            String message = "Internal error"; 
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                    resourcePath, message);
           	throw new VfsException("Internal error: factory method call with null dvResource");
        }

        //
        // Check consistency of our first parameter workspace
        //
        IResource newestDeltaVResource = 
            ((VfsWorkspace)workspace).getDvWorkspace();

        // The workspace's own repository resource must be real, because a placeholder here means
        // the workspace is not usable for creating items.
        if( newestDeltaVResource == VfsFolderItem.KEEP_DELTAV_RESOURCE ||
            newestDeltaVResource == VfsFolderItem.NULL_DELTAV_RESOURCE ) {
           
	        String message = "Internal error";
	        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
	                resourcePath, message);
	        throw new VfsException("Internal error: factory method call with null dvResource");
        }
            
        //
        // Check if the given deltaV Resource is valid
        //
        if( !(dvResource == VfsFolderItem.KEEP_DELTAV_RESOURCE)
            && !(dvResource == VfsFolderItem.NULL_DELTAV_RESOURCE) ) {
            
            //
            // check if we can get the xcm object id from the given resource
            //
            if (dvResource.isInitialized()==false) {
	            // An uninitialized resource is loaded by asking for its object id. A 404 turns it
	            // into NULL_DELTAV_RESOURCE so that a local-only item can still be created.
	            try {
                    //
                    // Calling getXcmObjectId will load the deltaV resource
                    //
                    dvResource.getXCMObjectId();
	            } 
                catch (VcmFailure vcmFailure) {
                    // a not found resource is replaced by NULL_DELTAV_RESOURCE,
                    // every other failure is logged and rethrown
                    if(vcmFailure.getStatusCode() != 404 /*404 is NOTFOUND */) {               
                        String message = "Accessing DeltaV resource failed (server response: " + vcmFailure.getMessage()+ ")"; 
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                                              resourcePath, message);
                        throw new VfsException(message + ": " + resourcePath, vcmFailure);    
                    } else {                                            
                        dvResource = VfsFolderItem.NULL_DELTAV_RESOURCE;                        
                    }
	            }
            }
        }
        
        //
        // If the given dvResource is invalid and the given localFile NULL or KEEP 
        // there is no resource to create the folder item for
        //
        if( ((dvResource == VfsFolderItem.KEEP_DELTAV_RESOURCE) || 
             (dvResource == VfsFolderItem.NULL_DELTAV_RESOURCE)) && 
            ((localFile == VfsFolderItem.KEEP_LOCAL_FILE) || 
             (localFile == VfsFolderItem.NULL_LOCAL_FILE)) ) {

            //
            //Log a message
            //
            String message = "Internal error";
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                                  resourcePath, message);
            
            //
            // And throw the exception
            //
	        throw new VfsException("Internal error: no resources given for creation of folder item");
        }
        
        //
        // Check if the couple local file/DeltaV Resource is consistent
        //
        VfsFolderItemCategory ourLocalFileKind = getFolderItemCategoryFor(localFile);
        // The local kind wins over the repository kind. For example, a local directory with a
        // remote file yields FOLDER, and the mismatch is then reported as a name clash.
        VfsFolderItemCategory ourDvResourceKind = getFolderItemCategoryFor(dvResource);
                
        VfsFolderItemCategory ourKind =
            (ourLocalFileKind != null) ? ourLocalFileKind : ourDvResourceKind;
        
        if( ourKind == null ) {
            
	        String messageOnError = "Get folder item failed, because local file and resource on repository don't exist";
	        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
	                              resourcePath, messageOnError);
            
            throw new VfsException(ExceptionSeverity.ERROR, 
                                   VfsExceptionCategory.NOTFOUND_LOCAL_FILE_AND_RESOURRCE_ON_REPOSITORY,
                                   new Object[] {resourcePath},
                                   null);
        }
        
        // Decided before creation, because a clash changes which resource the new item is built
        // from.
        boolean isLocalRemoteNameClash = 
	        checkLocalRemoteNameClash(workspace, localFile, dvResource, ourKind, ourLocalFileKind, ourDvResourceKind);

        
        //        
        // Now create the folder item and return it to the caller        
        //        
        VfsActivityRecordedFolderItem newlyCreatedFolderItem;
                
        // Any kind other than FOLDER, that is FILE, produces a file item.
        if (ourKind == VfsFolderItemCategory.FOLDER) {
            if(isLocalRemoteNameClash) {
                // On a clash the item is built without the repository resource, so it represents
                // only the local side. The clashing repository resource is kept separately through
                // the setter.
                newlyCreatedFolderItem = VfsFolder.pureUnsecuredGetVfsFolder(workspace, 
                                                                             VfsFolderItem.NULL_DELTAV_RESOURCE,
                                                                             localFile);                
                newlyCreatedFolderItem.setDvLocalRemoteNameClashVcr(dvResource);
            } else {
                newlyCreatedFolderItem = VfsFolder.pureUnsecuredGetVfsFolder(workspace, 
                                                                             dvResource,
                                                                             localFile);                
                // Passing null clears any clash reference the returned item may still hold, and
                // fires a location state event if one was set.
                newlyCreatedFolderItem.setDvLocalRemoteNameClashVcr(null);
            }
        } else {
            if(isLocalRemoteNameClash) {
                newlyCreatedFolderItem = VfsFile.pureUnsecuredGetVfsFile(workspace, 
                                                                         VfsFolderItem.NULL_DELTAV_RESOURCE,
                                                                         localFile); 
                newlyCreatedFolderItem.setDvLocalRemoteNameClashVcr(dvResource);
            } else {
                newlyCreatedFolderItem = VfsFile.pureUnsecuredGetVfsFile(workspace, 
                                                                         dvResource,
                                                                         localFile);
                newlyCreatedFolderItem.setDvLocalRemoteNameClashVcr(null);
            }
        }        
        
        return newlyCreatedFolderItem;        
    }
    
    private static VfsFolderItemCategory getFolderItemCategoryFor(
        IVirtualFile localFile) {
        // The placeholder constants, and a local path that is neither a directory nor a file (e.g.
        // one that does not exist), give null, meaning "unknown kind".
        if( localFile != VfsFolderItem.KEEP_LOCAL_FILE &&
            localFile != VfsFolderItem.NULL_LOCAL_FILE ) {

            if (localFile.isDirectory()) {
                return VfsFolderItemCategory.FOLDER;    
            }            
        
            if (localFile.isFile()) {
                return VfsFolderItemCategory.FILE;    
            }
        }
        
        // Also reached for an existing path that is neither a directory nor a file.
        return null;
    }
    
    private static VfsFolderItemCategory getFolderItemCategoryFor(IResource dvResource) 
    	throws VfsException {
        // The placeholder constants give null. Any repository failure, including 404, is wrapped
        // and thrown here rather than mapped to null.
        if( dvResource != VfsFolderItem.KEEP_DELTAV_RESOURCE &&
            dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE ) {
            
            try {
                if (dvResource.isCollection()) {
                    return VfsFolderItemCategory.FOLDER;    
                }            
                
                if (dvResource.isFile()) {
                    return VfsFolderItemCategory.FILE;    
                }
            } 
            catch (VcmFailure vcmFailure) {
                throw new VfsException("Get category (file / folder) of DeltaV resource failed " +
                                       " (server response: " + vcmFailure.getMessage() + ")", vcmFailure);
            }
        }
        
        return null;
    }
    
    /** 
     * Check for local remote name clashes.
     * 
     * @param workspace
     * @param localFile
     * @param dvResource
     * @return true if there is a local remote name clash
     * @throws VfsException
     */
    static boolean checkLocalRemoteNameClash(IVfsWorkspace workspace,
                                            IVirtualFile localFile, 
                                            IResource dvResource) 
    	throws VfsException {
        
        VfsFolderItemCategory ourLocalFileKind = getFolderItemCategoryFor(localFile);
        VfsFolderItemCategory ourDvResourceKind = getFolderItemCategoryFor(dvResource);
                
        VfsFolderItemCategory ourKind =
            (ourLocalFileKind != null) ? ourLocalFileKind : ourDvResourceKind;
        
        // This entry point recomputes the kinds itself. At least one side must have a known kind,
        // or it throws.
        if( ourKind == null ) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                                  null, "Internal error");
            throw new VfsException("Internal error: Could not compute folder item category");
        } else {
             return checkLocalRemoteNameClash(workspace, localFile, dvResource, 
                                               ourKind, ourLocalFileKind, ourDvResourceKind); 
        }
    }
    
    /** Check for local remote name clashes.
     * 
     * @param workspace
     * @param localFile
     * @param dvResource
     * @param ourKind
     * @param ourLocalFileKind
     * @param ourDvResourceKind
     * @return true if there is a local remote name clash
     * @throws VfsException
     */
    private static boolean checkLocalRemoteNameClash(IVfsWorkspace workspace,
                                                    IVirtualFile localFile, 
                                                    IResource dvResource,
                                                    VfsFolderItemCategory ourKind,
                                                    VfsFolderItemCategory ourLocalFileKind, 
                                                    VfsFolderItemCategory ourDvResourceKind)
                                                   throws VfsException {
        // Rules in brief. If both kinds are unknown, it throws. If exactly one is known, there is
        // no clash. If the kinds differ, there is a clash. If the kinds are equal, the sync DB
        // decides.
        boolean dvRepositoryNameClashDetected = false;
        
        //
        // The Sync DB entry is checked as well, because it can contain a wrong
        // sync state.
        //
        String ourLocalPath = 
            VfsFolderItem.getAbsoluteLocalPath(localFile, dvResource, 
                                               workspace.getContext(),
                                               ourKind);

        if (ourLocalFileKind == null) {
            if (ourDvResourceKind == null) {
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                                      ourLocalPath, "Internal error");
                throw new VfsException("Internal error: Could not compute folder item category");
            }
        } else {
            if (ourDvResourceKind == null) {
            } else {
	            if (!(ourLocalFileKind == ourDvResourceKind)) {
		            dvRepositoryNameClashDetected = true;
	            } else {
	                // Without a sync DB for this path the result stays false.
	                SyncDB sDB = workspace.getContext().getSyncDb( ourLocalPath );
	                SyncEntry syncEntryForLocalFile = (sDB == null) ? 
	                                                    null :
	                                                    sDB.getEntry(ourLocalPath);
	                
                    if( sDB != null ) {
		                // An existing but not synced Sync DB entry gets dummy sync data
		                if ((syncEntryForLocalFile!=null) && 
		                    (dvResource != null) && 
		                    !((dvResource == VfsFolderItem.NULL_DELTAV_RESOURCE) ||
		                     (dvResource == VfsFolderItem.KEEP_DELTAV_RESOURCE)) && 
		                     (!(syncEntryForLocalFile.isSynced()))) {
		                    // The entry gets dummy sync data but still exists, so it is reported
		                    // as a clash further down.
		                    setDummySyncDataInSyncEntry(syncEntryForLocalFile);
	                    }
				        
				        // A missing entry for a local file means no clash. Only a local directory
				        // goes on to the cache lookup and reconstruction.
				        if (syncEntryForLocalFile==null) {
					        if (!localFile.isFile()) {
					            //
					            // Get the folder item cache
					            //
				                FolderItemCache cache = ((VersionedFileSystemManager) workspace.getVersionedFileSystemManager()).getFolderItemCache();
				                
			                    //
			                    // Try to get the folder item that path to the local file
			                    //
			                    VfsFolderItem folderItem = cache.getFolderItemWithLocalPath(ourLocalPath);
				                
			                    if( folderItem != null && 
			                         folderItem.getCategory() == VfsFolderItemCategory.FOLDER && 
			                         folderItem.asActivityRecordedFolderItem() != null &&
					                 folderItem.asActivityRecordedFolderItem().getActivityState() == 
					                 	VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE ) {
				                    // A cached folder at this path already checked out for create
				                    // clashes with the existing repository folder of the same
				                    // name.
				                    dvRepositoryNameClashDetected = true;
			                    } 
	                            else {	                    	
	                            	//
		                            // Don't found a folder, reconstruct Sync DB entry for folder
	                            	// 
			                        IWorkingResource ourDvWorkingResource = null;
			                        ICreatedResource ourDvNewResource = null;

		    				        // Reconstruction failures are logged and swallowed. The result
		    				        // stays false whether or not the entry could be rebuilt.
		    				        try {
			    	                  	syncEntryForLocalFile = 
			    	                  		getOrReconstructSyncDBEntry( workspace.getContext(), 
			    	                  								     localFile, 
										 					             dvResource, 
																		 ourDvWorkingResource, 
																		 ourDvNewResource, 
	                                                                     (VfsWorkspace)workspace ); 
											if( syncEntryForLocalFile == null ) {
				                                String message = "Reconstructing SyncDB entry for folder failed"; 
												VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG,
														                localFile, message);
												//
												// provide stacktrace
												// 
												VfsException e = new VfsException("Reconstucting missed SyncDB entry for folder failed");												
												e.printStackTrace();
		                                    }
		                                } catch (VfsException ignoreAlreadyLogged) {
											LogUtil.logCaughtException( LOCATION, ignoreAlreadyLogged );
                                        }
	                            }  
					        }
				        }
				        else {
				        	// Any existing sync DB entry for a path whose local and repository
				        	// kinds match is treated as a clash.
				        	dvRepositoryNameClashDetected = true;
				        }            	     
			        }
		        }
	        }
        }

        return dvRepositoryNameClashDetected;
    }
        
    /**
     * Add a new DeltaV resource on an activity
     * 
     * @param aActivity
     * @param dvNewResource
     */
    void addDvNewResource(VfsActivity aActivity, ICreatedResource dvNewResource) {
        // One created resource per activity. Adding again for the same activity replaces the
        // earlier one.
        m_dvNewResources.put(aActivity, dvNewResource);
    }
    
    /**
     * Remove a new DeltaV resource from an activity
     * 
     * @param aActivity
     * @return the removed resource
     */
    ICreatedResource removeDvNewResource(VfsActivity aActivity) {
        // Returns null if nothing was recorded for the activity.
        return (ICreatedResource)m_dvNewResources.remove(aActivity);
    }
    
    /** Add a new DeltaV working resource on an activity
     * 
     * @param aActivity
     * @param dvWorkingResource
     */
    void addDvWorkingResource(VfsActivity aActivity, IWorkingResource dvWorkingResource) {
        // One working resource per activity. A second add for the same activity replaces the
        // first.
        m_dvWorkingResources.put(aActivity, dvWorkingResource);
    }
    
    /** Remove a DeltaV working resource from an activity
     * 
     * @param aActivity
     * @return the removed working resource
     */
    IWorkingResource removeDvWorkingResource(VfsActivity aActivity) {
        return (IWorkingResource)m_dvWorkingResources.remove(aActivity);
    }
    
    /** 
     * Return the version with which the item is synced
     * 
     * @return IVfsVersion
     */
    public IVfsVersion getSyncedVersion() {
        // The manager state is checked before the field is read.
        getVfsManager().checkState();
        return m_vfsVersion;
    }
    void setSyncedVersion( VfsVersion version ) {
        IVfsVersion oldVersion = m_vfsVersion;
        m_vfsVersion = version;
        // The event fires only when equalVersions reports a difference, and it carries the
        // previous version so listeners can compare.
        if( !equalVersions( version, oldVersion ) ) {
            getVfsManager().fireEventVersionChanged( this, oldVersion );
        }
    }
}
