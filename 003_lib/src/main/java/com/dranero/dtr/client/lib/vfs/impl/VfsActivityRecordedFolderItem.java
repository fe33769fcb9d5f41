/*
 * Pairs a local virtual file with a DeltaV repository resource and records, for each activity, the
 * created or working resource that a checkout produced for a VFS file or folder. Static factory
 * methods use the local file, the repository resource and the SyncDB to decide whether the item is
 * a file or a folder and whether a local-remote name clash exists, then build the matching VfsFile
 * or VfsFolder. Instance methods carry out create-and-checkout, checkout for edit, checkout and
 * delete, uncheckout, upload and download. Along the way they update m_activities, the activity
 * state, the location state and SyncDB entries, and fire manager events. While m_macroLock is set,
 * most of these paths only record commands in m_operation, and the updateStateAfter* methods apply
 * the server results later. Public entry points usually call getVfsManager().checkState(), then
 * checkParameterState and checkIsModifiable, before any repository access.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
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
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import java.util.Date;
import java.util.Iterator;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.util.IVetoListener;
import com.dranero.dtr.client.lib.vfs.IVfsCreateAndCheckoutRelatedObjects;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import java.util.Arrays;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import java.net.HttpURLConnection;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import java.util.ArrayList;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import java.net.MalformedURLException;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionCommand;
import com.dranero.dtr.client.lib.macro.impl.OperationsGroup;
import com.dranero.dtr.client.lib.macro.impl.TransactionGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMultiExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.vfs.VfsRepositoryFunctionality;
import java.util.List;

/**
 * Abstract base for activity-recorded files and folders. Its per-item maps use different keys.
 * m_dvNewResources and m_dvWorkingResources are keyed by the VfsActivity object, while
 * m_activities is keyed by the activity's absolute remote path. Any lookup or removal must use the
 * key kind that matches the map, or it silently misses. m_activityState summarises the checkout
 * and starts at NOT_CHECKED_OUT. Only setActivityState changes it, and it fires an event on each
 * change.
 */
abstract class VfsActivityRecordedFolderItem 
    extends VfsFolderItem 
    implements IVfsActivityRecordedFolderItem {
    
    /**
     * Logging location shared by every LogUtil call in the class. Caught repository failures that
     * are not rethrown are written here.
     */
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
    
    /**
     * One-element array reused for DeltaV checkout calls. Each user writes slot 0 with the DeltaV
     * activity immediately before the checkout call that reads it, so the value is valid only for
     * that call.
     */
    private IActivity[] singleActivityArray = new IActivity[1];
    
    /**
     * Zero-length typed array passed to toArray in getOpenActivities. Because its length is 0,
     * toArray allocates a new array of exactly the map's size with the runtime type
     * IVfsActivity[], and this constant stays empty.
     */
    private static final IVfsActivity[] ACTIVITIES = new IVfsActivity[0];
     
    
    /**
     * Decider whether ignored exceptions are logged as debug message.
     */
    static final boolean DONT_DEBUG_LOG_EXCEPTION = false;
    static final boolean DEBUG_LOG_EXCEPTION      = true;
     
    
    
    private static final boolean CHECKED_OUT_BY_MY_USER     = true;
    private static final boolean NOT_CHECKED_OUT_BY_MY_USER = false;
    
    /**
     * When true, the checkout, create, delete and revert paths only ask VFSOperationsManager to
     * record a command in m_operation and return early. The activity maps and states are then
     * updated later by the updateStateAfter* callbacks. setMacroLock sets it together with
     * m_operation.
     */
    private boolean m_macroLock = false;
    
    /**
     * Macro operation this item is locked for. It is passed to every command-recording call and is
     * queried with isForcedOperation in the edit precondition checks. It may be null when no macro
     * lock was set, so callers test it before use.
     */
    private VfsOperation m_operation = null;
    
    /**
     * Remote path of this item under its parent's DeltaV resource, filled by the macro create and
     * delete helpers. Some branches overwrite it unconditionally. The fallback in
     * macroCreateAndCheckoutUnderActivityRecordedFolder only fills it when it is still null, so a
     * value from an earlier call is reused there.
     */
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
        // The superclass stores the DeltaV resource and the local file. The workspace is assigned
        // afterwards, so nothing in the super constructor can use m_workspace.
        super(dvResource, localFile);
        
        m_workspace = (VfsWorkspace)workspace;
        
        // Refreshing the location state first can already load the synced version:
        // refreshLocationState calls refreshSyncedVersion for SYNCED_TO_FORMER or MOUNTED items
        // without a DeltaV resource. The null check below therefore only reloads it when that did
        // not happen.
        refreshLocationState();
        
        if (getSyncedVersion()==(IVfsVersion)null) {
            refreshSyncedVersion();        
        }
    }
    
    /**
     * Unlike the three-argument constructor, this one leaves m_workspace unset and performs no
     * location-state or synced-version refresh. It only hands the resource and local file to the
     * superclass.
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
        
        return getDvInternalLocalRemoteNameClashVcr();
    }
    
    /**
     * Returns the clash resource regardless of category. For folders it can therefore be non-null
     * even though getDvLocalRemoteNameClashVcr reports null.
     */
    IVersionControlledResource getDvInternalLocalRemoteNameClashVcr()
    {
        return m_dvLocalRemoteNameClashVcr;
    }
    
    void setDvLocalRemoteNameClashVcr(
            IVersionControlledResource dvLocalRemoteNameClashVcr) {
        // The change is detected by reference, so assigning the same object again fires nothing.
        // Each real change, including a reset to null, fires one location-state event with the
        // current location state.
        if( m_dvLocalRemoteNameClashVcr != dvLocalRemoteNameClashVcr ) {
            m_dvLocalRemoteNameClashVcr = dvLocalRemoteNameClashVcr;
            getVfsManager().fireEventFolderItemLocationStateChanged( 
                this, getLocationState());
        }
    }
    
    /**
     * Besides answering the question, this has a side effect. Whenever a clash is present, the
     * last remote sync time for the local path is set to -1 in the SyncDB's Mget store, and each
     * call repeats that.
     */
    boolean hasInternalLocalRemoteNameClash() {
        boolean hasLocalRemoteNameClash = (m_dvLocalRemoteNameClashVcr != null ? true : false);
        
        if (hasLocalRemoteNameClash) {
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
        // The internal variant runs first, so its SyncDB side effect also happens for folders.
        // Only afterwards is the answer forced to false for folders.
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
        // Needs both a checkout and a conflict. For example, an item checked out for edit and
        // SYNCED_TO_FORMER gives true, and a file with a name clash that is NOT_CHECKED_OUT gives
        // false. hasLocalRemoteNameClash is only evaluated when the item is checked out, because
        // the && short-circuits.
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
        // Moves the replacing resource into m_dvVcr and clears the replacing field, so a second
        // call does nothing. When no replacing resource exists, m_dvVcr stays unchanged.
        if (m_dvReplacingVcr != null) {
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
        
        // The property check runs before the more expensive content comparison. It also clears the
        // touched property in the cache of the activity's newest resource, so each call leaves
        // that cache without the property.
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

			// Children are reloaded first so that the checks for checked-out-for-delete and newly
			// created children in this activity see the current folder contents rather than a
			// stale list.
			asFolder().refreshFolderItems();
        	if ((((VfsFolder) this).hasCheckedOutForDeleteFolderItems(aActivity)) ||
        	    (((VfsFolder) this).hasNewCreatedFolderItems(aActivity))) {
				return true;
			}
        }
        // Reached only by an edited folder, or a file whose content matches the original remote
        // content, that has a touched property other than "T" and no changed children.
        return false;        
    }
    
    /**
     * Reads the touched property from the overall newest resource (new, then working, then synced
     * version), but clears it on the newest resource for aActivity. The answer is true for a
     * missing, null or empty value and for "T", and false for any other non-empty value.
     */
    private boolean wasAPropertyTouchedIn(VfsActivity aActivity) throws VfsException {
        //
        // Load the touched property of the newest deltaV resource on repository 
        // to the cache
        //
        IPropertyCacheControl propCacheControl = getNewestDeltaVResource().
            getPropertyCacheControl();
        
        // Resets the cached properties and adds only the touched property name, so the getProperty
        // call below sees the touched property rather than a stale cached value.
        propCacheControl.resetAllProperties();

        propCacheControl.addPropertyToCache(VfsXcmProperty.TOUCHED_PROPERTY.getCompletePropertyName());
        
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
        
        // A local file that exists is enough on its own. The DeltaV resource is not examined in
        // that case, so no repository request is made. The NULL and KEEP sentinels never count as
        // existing.
        if( localFile != null
            && localFile != VfsFolderItem.NULL_LOCAL_FILE 
            && localFile != VfsFolderItem.KEEP_LOCAL_FILE
            && localFile.exists() ) {
            amaLocalFileExists = true;
        } 
        else {            
            // A resource counts as existing when it is already initialized or yields an XCM object
            // id. Asking for the id may load the resource and raise VcmFailure.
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
                if(vcmFailure.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                    // Only failures other than 404 reach here. A 404 leaves
                    // amaDeltaVResourceExists false, so the search then returns null when the
                    // local file is also missing.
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
            // Example: a missing local file combined with a resource that answered 404 gives null
            // instead of an exception. getVfsActivityRecordedFolderItem below would instead fail
            // for such input.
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
        
        // resourcePath is used only in log entries and exception texts. The local file path is
        // preferred, and the resource's canonical path is the fallback. A VcmFailure while
        // computing it is logged and leaves it null.
        String resourcePath = null;
        
        try {        
            if (localFile != null && localFile != VfsFolderItem.KEEP_LOCAL_FILE
            	&& localFile != VfsFolderItem.NULL_LOCAL_FILE) {
                resourcePath = localFile.getAbsolutePath(); 
            } 
            else if ((dvResource != null) && 
            	     ((dvResource != VfsFolderItem.KEEP_DELTAV_RESOURCE) &&
		              (dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE))) {
                resourcePath = dvResource.getCanonicalPath(); 
            }
        } 
        catch (VcmFailure e) {
            LogUtil.logCaughtException( LOCATION, e );
            resourcePath = null;
        }       
        
        //
        // Check necessary parameters
        //
        if (!(workspace != null && dvResource != null && localFile != null)) {
            // Real nulls are refused. Callers express "no resource" or "no local file" with the
            // NULL and KEEP sentinels, which are non-null objects and pass this check.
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

        // The workspace's DeltaV workspace must be a real resource. A sentinel here means the
        // workspace was not set up, and creation is refused.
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
	            // into NULL_DELTAV_RESOURCE, so the item is built from the local file only. Any
	            // other status is logged and rethrown.
	            try {
                    //
                    // Calling getXcmObjectId will load the deltaV resource
                    //
                    dvResource.getXCMObjectId();
	            } 
                catch (VcmFailure vcmFailure) {
                    // a not found resource is replaced by NULL_DELTAV_RESOURCE,
                    // every other failure is logged and rethrown
                    if(vcmFailure.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {               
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
            // Reached when, for example, the resource answered 404 and the local file is NULL or
            // KEEP. No side remains to build an item from.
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
        // The local side decides the category. For example, a local directory paired with a remote
        // file gives FOLDER. The differing kinds are then reported as a clash by
        // checkLocalRemoteNameClash.
        VfsFolderItemCategory ourDvResourceKind = getFolderItemCategoryFor(dvResource);
                
        VfsFolderItemCategory ourKind =
            (ourLocalFileKind != null) ? ourLocalFileKind : ourDvResourceKind;
        
        // Both categories are null when the local file neither is a directory nor a file (for
        // example, it does not exist) and the resource is a sentinel or neither a collection nor a
        // file.
        if( ourKind == null ) {
            
	        String messageOnError = "Get folder item failed, because local file and resource on repository don't exist";
	        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
	                              resourcePath, messageOnError);
            
            throw new VfsException(ExceptionSeverity.ERROR, 
                                   VfsExceptionCategory.NOTFOUND_LOCAL_FILE_AND_RESOURRCE_ON_REPOSITORY,
                                   new Object[] {resourcePath},
                                   null);
        }
        
        boolean isLocalRemoteNameClash = 
	        checkLocalRemoteNameClash(workspace, localFile, dvResource, ourKind, ourLocalFileKind, ourDvResourceKind);

        
        //        
        // Now create the folder item and return it to the caller        
        //        
        VfsActivityRecordedFolderItem newlyCreatedFolderItem;
                
        // On a clash the item is built with NULL_DELTAV_RESOURCE, and the remote resource is kept
        // only in the clash field, so the item behaves as local-only. Without a clash the clash
        // field is explicitly set to null, which clears any value the returned object already held
        // and fires an event if it changed.
        if (ourKind == VfsFolderItemCategory.FOLDER) {
            if(isLocalRemoteNameClash) {
                newlyCreatedFolderItem = VfsFolder.pureUnsecuredGetVfsFolder(workspace, 
                                                                             VfsFolderItem.NULL_DELTAV_RESOURCE,
                                                                             localFile);                
                newlyCreatedFolderItem.setDvLocalRemoteNameClashVcr(dvResource);
            } else {
                newlyCreatedFolderItem = VfsFolder.pureUnsecuredGetVfsFolder(workspace, 
                                                                             dvResource,
                                                                             localFile);                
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
    
    /**
     * Requires a non-null localFile. Sentinels give null, as does a file that is neither a
     * directory nor a regular file, for example one that does not exist.
     */
    private static VfsFolderItemCategory getFolderItemCategoryFor(
        IVirtualFile localFile) {
        if( localFile != VfsFolderItem.KEEP_LOCAL_FILE &&
            localFile != VfsFolderItem.NULL_LOCAL_FILE ) {

            if (localFile.isDirectory()) {
                return VfsFolderItemCategory.FOLDER;    
            }            
        
            if (localFile.isFile()) {
                return VfsFolderItemCategory.FILE;    
            }
        }
        
        return null;
    }
    
    private static VfsFolderItemCategory getFolderItemCategoryFor(IResource dvResource) 
    	throws VfsException {
        // Sentinels give null without contacting the repository. Otherwise a collection gives
        // FOLDER and a file gives FILE, and any other kind gives null. A repository failure is
        // rethrown as VfsException.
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
        
        // Computes the categories exactly as the factory does, with the local file taking
        // priority. It refuses the case where neither side yields a category, then delegates to
        // the private check.
        VfsFolderItemCategory ourLocalFileKind = getFolderItemCategoryFor(localFile);
        VfsFolderItemCategory ourDvResourceKind = getFolderItemCategoryFor(dvResource);
                
        VfsFolderItemCategory ourKind =
            (ourLocalFileKind != null) ? ourLocalFileKind : ourDvResourceKind;
        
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
        // Decision table: no local kind and no remote kind is an error. Only one kind known means
        // no clash. Different kinds mean a clash. Equal kinds are decided by the SyncDB entry and,
        // for directories, by the folder item cache.
        boolean dvRepositoryNameClashDetected = false;
        
        //
        // The Sync DB entry is checked as well, because it can contain a wrong
        // sync state.
        //
        String ourLocalPath = 
            VfsFolderItem.getAbsoluteLocalPath(localFile, dvResource, 
                                               workspace.getContext(),
                                               ourKind);

        // The local path is computed before the checks so that the error log entry for two missing
        // categories can name it.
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
	                // Without a SyncDB for the path, equal kinds never count as a clash, because
	                // the whole SyncDB block is skipped.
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
		                    // The entry gets dummy sync data, so it counts as belonging to the
		                    // repository resource (no clash).
		                    setDummySyncDataInSyncEntry(syncEntryForLocalFile);
	                    }
				        
				        // An existing entry means no clash. Without one, a local directory goes on
				        // to the cache lookup and reconstruction.
				        if (syncEntryForLocalFile==null) {
					        // No entry exists. A local regular file unknown to the SyncDB clashes
					        // with the remote resource of the same name. A local directory instead
					        // goes on to the cache lookup.
					        if (!localFile.isFile()) {
					            //
					            // Get the folder item cache
					            //
				                FolderItemCache cache = ((VersionedFileSystemManager) workspace.getVersionedFileSystemManager()).getFolderItemCache();
				                
			                    //
			                    // Try to get the folder item that path to the local file
			                    //
			                    VfsFolderItem folderItem = cache.getFolderItemWithLocalPath(ourLocalPath);
				                
			                    // A cached folder at the same local path that is checked out for
			                    // create is a new local folder not yet checked in, so the remote
			                    // folder with the same name clashes with it.
			                    if( folderItem != null && 
			                         folderItem.getCategory() == VfsFolderItemCategory.FOLDER && 
			                         folderItem.asActivityRecordedFolderItem() != null &&
					                 folderItem.asActivityRecordedFolderItem().getActivityState() == 
					                 	VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE ) {
				                    dvRepositoryNameClashDetected = true;
			                    } 
	                            else {	                    	
	                            	//
		                            // Don't found a folder, reconstruct Sync DB entry for folder
	                            	// 
			                        IWorkingResource ourDvWorkingResource = null;
			                        // Both are null, so the reconstruction below treats the folder
			                        // as not checked out and takes its sync data from the
			                        // repository resource.
			                        ICreatedResource ourDvNewResource = null;

		    				        // Reconstruction failures are logged and swallowed. The method
		    				        // still reports no clash for the directory, so folder lookup
		    				        // is not blocked by a damaged SyncDB.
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
												// The printed stack trace records where the failed
												// reconstruction was detected. The exception is not
												// thrown, and the method continues with no clash.
												e.printStackTrace();
		                                    }
		                                } catch (VfsException ignoreAlreadyLogged) {
											LogUtil.logCaughtException( LOCATION, ignoreAlreadyLogged );
                                        }
	                            }  
					        }
					        else {
					        	// A local file the sync DB does not know clashes with the
					        	// repository file of the same name.
					        	dvRepositoryNameClashDetected = true;
					        }
				        }            	     
			        }
		        }
	        }
        }

        // True only in three cases: local and remote kinds differ, a SyncDB exists but has no
        // entry for a local regular file, or a cached folder at the path is checked out for
        // create.
        return dvRepositoryNameClashDetected;
    }
        
    /**
     * Add a new DeltaV resource on an activity
     * 
     * @param aActivity
     * @param dvNewResource
     */
    void addDvNewResource(VfsActivity aActivity, ICreatedResource dvNewResource) {
        // One created resource per activity. A second put for the same activity object replaces
        // the first without warning.
        m_dvNewResources.put(aActivity, dvNewResource);
    }
    
    /**
     * Remove a new DeltaV resource from an activity
     * 
     * @param aActivity
     * @return the removed resource
     */
    ICreatedResource removeDvNewResource(VfsActivity aActivity) {
        // Returns null when nothing was registered for that activity object. uncheckout and
        // checkin use this null to decide which map still holds the temporary resource.
        return (ICreatedResource)m_dvNewResources.remove(aActivity);
    }
    
    /** Add a new DeltaV working resource on an activity
     * 
     * @param aActivity
     * @param dvWorkingResource
     */
    void addDvWorkingResource(VfsActivity aActivity, IWorkingResource dvWorkingResource) {
        // One working resource per activity object. Repeating the checkout in the same activity
        // replaces the earlier entry.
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
        // The synced version is cached and is set by the constructor, checkin, checkout refresh
        // and mount-point handling. It can be null for items that were never synced.
        getVfsManager().checkState();
        return m_vfsVersion;
    }
    void setSyncedVersion( VfsVersion version ) {
        // The old value is kept so listeners receive it. The event fires only when equalVersions
        // finds a different URL, so replacing an object with one of equal URL is silent.
        IVfsVersion oldVersion = m_vfsVersion;
        m_vfsVersion = version;
        if( !equalVersions( version, oldVersion ) ) {
            getVfsManager().fireEventVersionChanged( this, oldVersion );
        }
    }



    private boolean equalVersions(IVfsVersion version1, IVfsVersion version2)
    {
        // Compares by URL string, with two nulls equal. For example, null and null gives true,
        // null and a version gives false, and two versions with the same URL give true even when
        // they are different objects.
        if (version1 != null)
        {
            if (version2 != null)
            {
                return version1.getUrl().equals(version2.getUrl());
            }
            else
            {
                return false;
            }
        }
        else
        {
            if (version2 != null)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }


    void refreshSyncedVersion() throws VfsException
    {
        // Only mounted items have a SyncDB entry to read. For others the cached version stays
        // unchanged. A missing entry also leaves it unchanged, so this never resets the version to
        // null.
        if (isMounted())
        {
            SyncDB   syncDB     = getSyncDB();
            SyncEntry syncEntry = (syncDB != null) ? syncDB.getEntry(getLocalPath()) : null;

            if (syncEntry != null)
            {
                try
                {
                    String versionURL = syncEntry.getVersionUrl();

                    // An empty URL and the text "UNKNOWN_VERSION_URL", which
                    // setDummySyncDataInSyncEntry writes, both mean no real version is known, and
                    // no version object is created.
                    if ((versionURL != null) && (versionURL.length() > 0) && (!versionURL.equals("UNKNOWN_VERSION_URL")))
                    {
                        URL                vURL    = new URL(versionURL);
                        IResourceFactory   factory = ResourceFactoryManager.getInstance().getProxyFactory();
                        // Only the path of the stored URL is used, and it is marked ENCODED. The
                        // host part comes from the connection template id instead.
                        IVersion           dvVer   = factory.createVersion(getConnectionTemplateId(), vURL.getPath(),
                                                                           PathEncodingFlag.ENCODED);
                        VfsVersion         ver     = new VfsVersion(getVfsManager(), dvVer);

                        setSyncedVersion(ver);
                    }
                }
                catch (Exception x)
                {
                    // Any failure, including a malformed URL or a repository error, becomes one
                    // VfsException, and the synced version keeps its previous value.
                    throw new VfsException("Could not create version object.", x);
                }
            }
        }
    }

    
    int getConnectionTemplateId ()
    {
        // Fallback order: the superclass id when it is 0 or higher, then the template of any
        // working resource, then that of any created resource. With none of these an
        // IllegalStateException is thrown. The working and created resources are whichever the
        // HashMap iterator returns first.
        int connectionTemplateId = super.getConnectionTemplateId_noThrow();
        if ( connectionTemplateId >= 0 )
            return connectionTemplateId;
        IWorkingResource workingResource = getDvWorkingResource();
        if ( workingResource != null )
            return workingResource.getConnectionTemplID();
        ICreatedResource createdResource = getDvNewResource();
        if ( createdResource != null )
            return createdResource.getConnectionTemplID();
        throw new IllegalStateException("Internal error: no corresponding DeltaV resource available");
    }


    /**
     * Creates the folder item for an element of the given activity
     * (a newly created or a checked out resource) in the given workspace.
     */
    static VfsActivityRecordedFolderItem getVfsFolderItemForActivityElement(IVfsWorkspace        workspace,
                                                                            VfsActivity         activity,
                                                                            IVersionControlledResource
                                                                                                dvVcr,
                                                                            ICreatedResource    dvNewResource,
                                                                            IWorkingResource    dvWorkingResource)
           throws VfsException
    {
        // A missing VCR becomes NULL_DELTAV_RESOURCE. The item is then built from the activity
        // element alone, which is the case for resources only created in the activity.
        IResource                   dvUpdatedResource = (dvVcr != null) ? (IResource) dvVcr : NULL_DELTAV_RESOURCE;
        IResource                   dvActivityElement;
        IWorkspace                  dvWorkspace;
        String                      workspaceLocalPath;
        VfsActivityRecordedFolderItem    folderItem;
        VfsException                exception;

        // The element is the created resource when one is given, otherwise the working resource.
        // Its kind (file or collection) selects the branch below.
        if (dvNewResource != null)
        {
            dvActivityElement = dvNewResource;
        }
        else
        {
            dvActivityElement = dvWorkingResource;
        }

        try
        {
            // The workspace's DeltaV resource is viewed as a DeltaV workspace, which
            // getAbsoluteRemotePathInWorkspace needs to prefix working and created resource paths.
            dvWorkspace = ((VfsWorkspace) workspace).m_dvVcr.getAsCollection().getAsWorkspace();
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Internal error: get DeltaV resource for workspace failed " +
                                   " (server response: " + vcmFailure.getMessage() + ")",
                                   vcmFailure);
        }

        String       workspaceRemotePath = getAbsoluteRemotePathInWorkspace(dvVcr, dvWorkingResource,
                                                                            dvNewResource, dvWorkspace);
        // The local path comes from the context's mount mapping for the activity's connection
        // template. A null result means the remote path is not mounted, and NULL_LOCAL_FILE is
        // used.
        workspaceLocalPath = workspace.getContext().getAbsoluteLocalPath(activity.getDeltaVActivity().getConnectionTemplID(), workspaceRemotePath);
        IVirtualFile workspaceLocalFile = (workspaceLocalPath == null) ? NULL_LOCAL_FILE
                                                : workspace.getContext().getFileService().constructFile(
                                                            workspaceLocalPath);

        try
        {
            if (dvActivityElement.isFile())
            {
                if ((workspaceLocalFile != NULL_LOCAL_FILE) && workspaceLocalFile.exists())
                {
                    // A local directory in the place of a file element is a name clash. It is
                    // logged and thrown before any item is created.
                    if (!workspaceLocalFile.isFile())
                    {
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                                           VfsActionStatus.FAILED,
                                           workspaceLocalFile,
                                           "Name clash between local folder and checked out or added file");
                        throw new VfsException("Name clash between local folder and checked out or added file");
                    }
                    // If local file exists, check if there is a matching SyncDB entry, and create one if missing
                    try
                    {
                        // An existing local file gets a SyncDB entry that matches its checkout,
                        // either repaired or reconstructed. Failures are logged and do not stop
                        // the item creation.
                        SyncEntry syncEntry = getOrReconstructSyncDBEntry(workspace.getContext(), workspaceLocalFile, dvVcr, dvWorkingResource, dvNewResource,  (VfsWorkspace) workspace);
                        if ( syncEntry == null)
                        {
                            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, workspaceLocalFile, "Reconstucting missed SyncDB entry for checked out file failed");
                            exception = new VfsException("Reconstucting missed SyncDB entry for checked out file failed");
                            exception.printStackTrace();
                        }
                    }
                    catch (VfsException x)
                    {
                        LogUtil.logCaughtException(LOCATION, x);
                    }
                }

                // With neither a VCR nor a mount point, a file item cannot be represented
                // normally. VfsInconsistentFile carries the NO_MOUNTPOINT_FOR_ADDED_FILE exception
                // together with the activity and created resource.
                if ((dvUpdatedResource == NULL_DELTAV_RESOURCE) &&
                    (workspaceLocalFile == NULL_LOCAL_FILE))
                {
                    exception = new VfsException(ExceptionSeverity.ERROR,
                                                 VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FILE,
                                                 new Object[] { workspaceRemotePath },
                                                 new Throwable[] { });

                    folderItem = VfsInconsistentFile.pureUnsecuredGetVfsInconsistentFile(exception, activity, dvNewResource);
                }
                else
                {
                    folderItem = VfsFile.pureUnsecuredGetVfsFile(workspace, dvUpdatedResource, workspaceLocalFile);
                }


                // Delete the local file if checked out for delete, otherwise make it writable
                if ((workspaceLocalFile != NULL_LOCAL_FILE) && workspaceLocalFile.exists())
                {
                    // A working resource marked for deletion means a checkout for delete. The
                    // local file is removed and listeners are told, otherwise a read-only local
                    // file is made writable for editing.
                    if ((dvWorkingResource != null) && dvWorkingResource.markedForDeletion())
                    {
                        workspaceLocalFile.delete();
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                                           VfsActionStatus.INFO_LOG,
                                           workspaceLocalFile,
                                           "Deleted local file for folder item that is checked out for delete");
                        // Notify clients about deletion of local file
                        folderItem.getVfsManager().fireEventFolderItemContentChanged(
                                workspaceLocalFile.getAbsolutePath(),
                                IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
                    }
                    else
                    {      
                        if(!workspaceLocalFile.canWrite(true))
                        {
                            workspaceLocalFile.setWritable();
                            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                                    VfsActionStatus.INFO_LOG,
                                    workspaceLocalFile,
                                    "Set local file writable for folder item that is checked out");
                        }
                    }
                }
            }
            else if (dvActivityElement.isCollection())
            {
                // A local regular file in the place of a folder element is the reverse name clash
                // and is thrown without logging.
                if ((workspaceLocalFile != NULL_LOCAL_FILE) && workspaceLocalFile.exists() &&
                    (!workspaceLocalFile.isDirectory()))
                {
                    throw new VfsException("Name clash between local file and checked out or added folder");
                }

                if ((dvUpdatedResource == NULL_DELTAV_RESOURCE) &&
                    (workspaceLocalFile == NULL_LOCAL_FILE))
                {
                    exception = new VfsException(ExceptionSeverity.ERROR,
                                                 VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FOLDER,
                                                 new Object[] { workspaceRemotePath },
                                                 new Throwable[] { });

                    folderItem = VfsInconsistentFolder.pureUnsecuredGetVfsInconsistentFolder(exception, activity, dvNewResource);
                }
                else
                {
                    folderItem = VfsFolder.pureUnsecuredGetVfsFolder(workspace, dvUpdatedResource, workspaceLocalFile);

                }
            }
            else
            {
                throw new VfsException("DeltaV resource type is unknown or not valid for an checked out resource");
            }
        }
        catch (VfsException x)
        {
            
            // An internal error about a missing local file and DeltaV resource is translated into
            // NO_MOUNTPOINT_FOR_ADDED_FILE when the element is a created resource. The original
            // exception becomes the cause. Other VfsExceptions pass through unchanged.
            if ( (x.getCategory() == 
                  VfsExceptionCategory.INTERNAL_ERROR_NO_LOCAL_FILE_AND_NO_DELTAV_RESOURCE_FOR_FOLDER_ITEM) &&
                 dvNewResource != null )
            {
                throw new VfsException(ExceptionSeverity.ERROR,
                                                         VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FILE,
                        new Object[] { workspaceRemotePath }, new Throwable[] { x });
            }
            else
                throw x;
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Get DeltaV resource type failed " +
                                   " (server response: " + vcmFailure.getMessage() + ")",
                                   vcmFailure);
        }

        if (dvNewResource != null)
        {
            // Registering under the activity object and setting CHECKED_OUT_FOR_CREATE makes the
            // item count as created in this activity.
            folderItem.addDvNewResource(activity, dvNewResource);
            folderItem.addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
            // A VCR whose path is based on an object id is replaced by a VCR for the real path in
            // the workspace. The same resource also becomes the clash resource. Failures are only
            // logged, so the item keeps the object-id based VCR.
            if ( folderItem.getVcrResource() != null && (
                    VfsSpecialPaths.isRemotePathBasedOnObjectID(
                            (VfsRepository)folderItem.getWorkspace().getRepository(),
                            folderItem.getVcrResource().getDecodedPath())) )
            {
                // the Vcr resource holds an object-ID based path;
                // replace it with the one for the real path in the workspace

                IResourceFactory ifactory = ResourceFactoryManager.getInstance().getProxyFactory();

                try
                {
                    // Create the vcr object
                    IVersionControlledResource realVcrObject = ifactory.createVCR(dvNewResource.getConnectionTemplID(), 
                        getAbsoluteRemotePathInWorkspace(null, null, dvNewResource, dvWorkspace));
                    folderItem.setVcrResource(realVcrObject);
                    folderItem.setDvLocalRemoteNameClashVcr(realVcrObject);
                }
                catch (VcmFailure vcmFailure) {
                    LogUtil.logCaughtException(LOCATION, vcmFailure);
                     }
                catch (VfsException x)
                {
                    LogUtil.logCaughtException(LOCATION, x);
                } 
            }
        }
        else if (dvWorkingResource != null)
        {
            // A working resource means a checkout of an existing resource. markedForDeletion
            // decides whether it counts as checked out for delete or for edit.
            folderItem.addDvWorkingResource(activity, dvWorkingResource);

            try
            {
                if (dvWorkingResource.markedForDeletion())
                {
                    folderItem.addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);
                }
                else
                {
                    folderItem.addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);
                }
            }
            catch (VcmFailure vcmFailure)
            {
                throw new VfsException("Find out if DeltaV resource was marked for deletion failed " +
                                       " (server response: " + vcmFailure.getMessage() + ")",
                                       vcmFailure);
            }
        }

        return folderItem;
    }


    public String getAbsoluteRemotePath()
    {
        getVfsManager().checkState();

        // The superclass answer is used first. When it is null, the path is computed from the VCR,
        // working or created resource. A failure there is logged and the result stays null.
        String absoluteRemotePath = super.getAbsoluteRemotePath();

        if (absoluteRemotePath == null)
        {
            try
            {
                absoluteRemotePath = getAbsoluteRemotePathInWorkspace();
            }
            catch (VfsException x)
            {
                LogUtil.logCaughtException(LOCATION, x);
            }
        }

        return absoluteRemotePath;
    }


    String getAbsoluteRemotePathInWorkspace() throws VfsException
    {
        // Combines this item's VCR, its first working and first created resource, and the
        // workspace's DeltaV workspace, for the static path computation below.
        return getAbsoluteRemotePathInWorkspace(getVcrResource(),
                                                getDvWorkingResource(),
                                                getDvNewResource(),
                                                m_workspace.getDvWorkspace());
    }


    static String getAbsoluteRemotePathInWorkspace(IResource             dvVcr,
                                                   IWorkingResource      dvWorkingResource,
                                                   ICreatedResource      dvCreatedResource,
                                                   IWorkspace            dvWorkspace)
                  throws VfsException
    {
        // Priority is an initialized VCR, then a working resource, then a created resource,
        // otherwise null. An uninitialized VCR is skipped rather than loaded.
        if ((dvVcr != null) && dvVcr.isInitialized())
        {
            try
            {
                if (dvVcr.isFile())
                {
                    return dvVcr.getCanonicalPath();
                }
                else
                {
                    // Folder paths always end with the remote separator, and file paths are
                    // returned as they are.
                    return PathUtilities.assureTrailingSeparator(dvVcr.getCanonicalPath(),
                                                                 PathUtilities.REMOTE_FILESERVICE);
                }
            }
            catch (VcmFailure vcmFailure)
            {
                throw new VfsException("Checking whether the resource is a file failed " +
                                       " (server response: " + vcmFailure.getMessage() + ")",
                                       vcmFailure);
            }
        }
        else if (dvWorkingResource != null)
        {
            try
            {
                // Workspace decoded path with a separator, plus the XCM path without its first
                // character. For example, "/ws" and "/a/b" give "/ws/a/b", and a folder gets
                // "/ws/a/b/".
                String workingPath = new StringBuffer().append(PathUtilities.assureTrailingSeparator(dvWorkspace.getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))
                                         .append(dvWorkingResource.getXCMPath().substring(1))
                                         .toString();
                if (dvWorkingResource.isFile())
                {

                    return workingPath;
                }
                else
                {
                    return PathUtilities.assureTrailingSeparator(workingPath, PathUtilities.REMOTE_FILESERVICE);
                }
            }
            catch (VcmFailure vcmFailure)
            {
                throw new VfsException("Get path of checked out folder item failed " +
                                       " (server response: " + vcmFailure.getMessage() + ")",
                                       vcmFailure);
            }
        }
        else if (dvCreatedResource != null)
        {
            try
            {
                // Same construction as for working resources. For example, "/ws/" and "/new" give
                // "/ws/new", and for a collection "/ws/new/".
                String newPath = new StringBuffer().append(PathUtilities.assureTrailingSeparator(dvWorkspace.getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))
                                       .append(dvCreatedResource.getXCMPath().substring(1))
                                       .toString();
                if (dvCreatedResource.isFile())
                {

                    return newPath;
                }
                else
                {
                    return PathUtilities.assureTrailingSeparator(newPath, PathUtilities.REMOTE_FILESERVICE);
                }
            }
            catch (VcmFailure vcmFailure)
            {
                throw new VfsException("Get path of checked out folder item failed " +
                                       " (server response: " + vcmFailure.getMessage() + ")",
                                       vcmFailure);
            }
        }
        else
        {
            return null;
        }
    }


    String getPath() throws VfsException
    {
        getVfsManager().checkState();

        String path = super.getPath();

        if (path != null)
        {
            return path;
        }

        // The web locator's length is the number of leading URL characters to strip. For example,
        // with a 10-character locator the path is url.substring(10), then decoded by
        // Encoder.decodePath.
        int workspacePathLength = getContext().getWebLocator(getConnectionTemplateId_noThrow()).length();
        String url = getUrl();

        if (url == null)
        {
            // Without a superclass path or any URL source, no path can be derived, and this is
            // thrown.
            throw new VfsException("Cannot calculate URL");
        }

        path = url.substring(workspacePathLength);

        return Encoder.decodePath(path);
    }


    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getAuthor()
     */
    public String getAuthor() throws VfsException
    {
        getVfsManager().checkState();

        try
        {
            IResource dvResource = getNewestDeltaVResource();
            // A null newest resource means the item has no remote counterpart, so there is no
            // author. That is returned as null rather than an error.
            if (dvResource == null)
                return null;    // folder item does not exist remotely
            return dvResource.getAuthor();
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Getting author failed.", vcmFailure);
        }
    }


    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getLastModifiedDate()
     */
    public Date getLastModifiedDate() throws VfsException
    {
        getVfsManager().checkState();

        try
        {
            // Check, if the resource is in the repository. If so, return the modified date from the repository.
            // Else, check if this folder item was ever synchron with the repo and return that date.
            if (asFile() != null)
            {
                // For files the newest DeltaV resource decides (new, working, synced version or
                // superclass). When none exists, control falls through to the local file date
                // below.
                IResource newestDeltaVResource = getNewestDeltaVResource();

                if (newestDeltaVResource != null)
                {
                    return newestDeltaVResource.lastModified();
                }
            }
            else
            {
                // For folders take the latest date of all new or checked out resources
                Date     latestLastModified = null;
                Iterator iterator           = null;

                // Folders checked out for create use their created resources. Any other checkout
                // uses the working resources. NOT_CHECKED_OUT leaves the iterator null.
                if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
                {
                    iterator = getDvNewResources();
                }
                else if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT)
                {
                    iterator = getDvWorkingResources();
                }

                if (iterator != null)
                {
                    while (iterator.hasNext())
                    {
                        IResource dvResource = (IResource) iterator.next();

                        // Keeps the latest date. For example, working resources dated 10 and 20
                        // milliseconds give 20.
                        if ((latestLastModified == null) ||
                            (latestLastModified.getTime() < dvResource.lastModified().getTime()))
                        {
                            latestLastModified = dvResource.lastModified();
                        }
                    }
                }

                if (latestLastModified != null)
                {
                    return latestLastModified;
                }

                // Without a checkout date, the synced version's date is used, then the VCR's date.
                if (getSyncedVersion() != null)
                {
                    return ((VfsVersion) getSyncedVersion()).getDvVersion().lastModified();
                }

                if (getVcrResource() != null)
                {
                    return getVcrResource().lastModified();
                }
            }

            // The local file date is the last resort. An unmounted item with no remote date gets
            // an exception instead.
            if (isMounted())
            {
                return new Date(m_localFile.lastModified());
            }
            else
            {   
                throw new VfsException("No remote last modified date or no local file.");
            }
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Getting last modified date failed.", vcmFailure);
        }
    }


    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getLastModifier()
     */
    public String getLastModifier()
    {
        getVfsManager().checkState();

        try
        {
            // Check, if the resource is in the repository. If so, return the modifier from the repository.
            // Else, check if this folder item was ever synchron with the repo and return that modifier.
            if (asFile() != null)
            {
                // Same source order as getLastModifiedDate, but the author is returned instead of
                // a date.
                IResource newestDeltaVResource = getNewestDeltaVResource();

                if (newestDeltaVResource != null)
                {
                    return newestDeltaVResource.getAuthor();
                }
            }
            else
            {
                String   latestLastModifier = null;
                Iterator iterator           = null;

                if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
                {
                    iterator = getDvNewResources();
                }
                else if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT)
                {
                    iterator = getDvWorkingResources();
                }

                // Unlike the date lookup, only the first resource of the iterator is asked. The
                // HashMap order decides which one that is.
                if ((iterator != null) && iterator.hasNext())
                {
                    IResource dvResource = (IResource) iterator.next();

                    return dvResource.getAuthor();
                }

                if (getSyncedVersion() != null)
                {
                    return ((VfsVersion) getSyncedVersion()).getDvVersion().getAuthor();
                }

                if (getVcrResource() != null)
                {
                    return getVcrResource().getAuthor();
                }
            }

            // A mounted item without remote information has no modifier and gives null. The
            // unmounted case also returns null.
            if (isMounted())
            {
                return null;
            }
            else
            {
                new VfsException("No remote last modifier or no local file.");

                return null;
            }
        }
        catch (VcmFailure vcmFailure)
        {
            // A repository failure is recorded in the action log and reported as a null modifier,
            // not thrown.
            VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null,
                                 "Exception while getting Getting last modifier"+vcmFailure.getMessage());
            new VfsException("Getting last modifier.", vcmFailure);
            return null;
        }
    }


    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#isDeleted()
     */
    public boolean isDeleted()
    {
        getVfsManager().checkState();

        // Only the DELETED location state counts. Checked out for delete is a separate activity
        // state.
        if (getLocationState() == VfsFolderItemLocationState.DELETED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getWorkspace()
     */
    public IVfsWorkspace getWorkspace()
    {
        getVfsManager().checkState();

        return m_workspace;
    }


    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getActivityState()
     */
    public VfsFolderItemActivityState getActivityState()
    {
        getVfsManager().checkState();

        return m_activityState;
    }


    public IVfsActivity[] getOpenActivities()
    {
        getVfsManager().checkState();

        // An empty map yields a fresh zero-length array. Otherwise the values are copied into a
        // new array, so callers may change the result.
        if (m_activities.isEmpty())
        {
            return new IVfsActivity[0];
        }
        else
        {
            return (IVfsActivity[]) m_activities.values().toArray(ACTIVITIES);
        }
    }


    Iterator getOpenActivitiesIterator()
    {
        // Iterates the live map values. Code that removes activities while iterating needs its own
        // copy.
        return m_activities.values().iterator();
    }


    boolean isCheckedOut(VfsActivity activity)
    {
        // The map is keyed by the activity's absolute remote path, so two activity objects with
        // the same path count as the same activity.
        return m_activities.get(activity.getAbsoluteRemotePath()) != null;
    }


    public boolean isCheckedOutByOthers()
    {
        getVfsManager().checkState();

        if (getVcrResource() != null)
        {
            try
            {
                // The VCR reports a Boolean. null means unknown and is treated like false.
                Boolean checkedOutByOthers = getVcrResource().getAsVersionControlled().isCheckedOutByOthers();

                if (checkedOutByOthers != null)
                {
                    return checkedOutByOthers.booleanValue();
                }
                /* else: checkedOutByOthers == null means "unknown"
                 * => return false
                 */ 
            }
            catch (VcmFailure vcmFailure)
            {
                // Failures are logged and end in false, so callers never see a repository error
                // here.
                LogUtil.logException(LOCATION, vcmFailure);
            }
        }

        return false;
    }


    public String[] getOtherCheckouters()
    {
        getVfsManager().checkState();

        // Asks the repository again for the display names. An empty array is returned when nobody
        // else has it checked out or on failure.
        if (isCheckedOutByOthers())
        {
            try
            {
                return getVcrResource().getAsVersionControlled().getOtherCheckoutersDisplayNames();
            }
            catch (VcmFailure vcmFailure)
            {
                LogUtil.logException(LOCATION, vcmFailure);
            }
        }

        return new String[0];
    }

    void checkParameterState(IVfsActivity activity)
    {
        // Activities of another manager are refused by object identity. A null activity fails with
        // NullPointerException on the getter call.
        if (activity.getVersionedFileSystemManager() != getVersionedFileSystemManager())
        {
            throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
        }
    }

  IVfsActivity checkAndGetProperActivityForCheckout(IVfsActivity activity) throws VfsException {
    // A closed activity is cleared as the current activity. Only when it is the non-initial
    // default activity is the default reset, and the new default is used. Otherwise null tells the
    // caller the checkout is impossible. Open activities are returned unchanged.
    if(activity.getState() == VfsActivityState.CLOSED) {
      if(m_workspace.getCurrentActivity() == activity) {
        m_workspace.setCurrentActivity(null);
      }
      if(!m_workspace.isDefaultActivityInitial() && m_workspace.getDefaultActivity() == activity) {
        m_workspace.resetDefaultActivity();
        return m_workspace.getDefaultActivity();
      }
      return null;
    }
    return activity;
  }

  public void createAndCheckout(IVfsActivity activity) throws VfsException {
    // Order of checks: manager state, activity owner, veto listeners, activity workspace, then
    // modifiability. A veto fails before anything in the repository changes.
    getVfsManager().checkState();
    //check validity of parameter activity
    checkParameterState(activity);
    //broadcast message before operation, check veto
    IVfsCreateAndCheckoutRelatedObjects relatedObjects = new VfsActionOnFolderItemRelatedObjects(this, activity);
    IVetoListener.IVetoDescriptor vetoDescriptor = getVfsManager().fireEventBeforeOperation(VfsActionOnFolderItem.CREATE_AND_CHECKOUT, relatedObjects);
    if(vetoDescriptor.isVeto()) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vetoDescriptor.toString());
      throw new VfsException(ExceptionSeverity.ERROR, VfsExceptionCategory.OPERATION_CANCELED_BY_VETO, new Object[] {vetoDescriptor.toString()}, null);
    }
    //check that the activity belongs to this item's workspace
    ((VfsActivity)activity).checkWorkspace(getWorkspace());
    //check if the workspace is modifiable
    try {
      checkIsModifiable();
    }
    catch(VfsException ex) {
      VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }
    //delay internal listener notification unless already delayed
    VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
    // Delayed internal listening is started and stopped only by the outermost call. Nested
    // create-and-checkout calls on parents therefore do not end the outer delay early.
    if(listenerHandler.isVfsInternalDelayedListeningTurnedOn()) {
      createAndCheckout(activity, true);
    }
    else {
      listenerHandler.startVfsInternalDelayedListening();
      try {
        createAndCheckout(activity, true);
      }
      finally {
        listenerHandler.stopVfsInternalDelayedListening();
      }
    }
  }

  void createAndCheckout(IVfsActivity activity, boolean notifyListener) throws VfsException {
    // A closed activity may be swapped for the reset default activity. Only null, meaning no
    // usable activity, aborts here.
    IVfsActivity properActivity = checkAndGetProperActivityForCheckout(activity);
    if(properActivity == null) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Activity is closed");
      throw new VfsException("Checkout not possible: activity is closed.");
    }
    if(properActivity != activity) activity = properActivity;
    // An activity that no longer belongs to this client is refreshed from the repository and
    // announced as deleted before failing, so listeners drop it.
    if(!((VfsActivity)activity).isClientIDCompatible()) {
      ((VfsActivity)activity).refreshActivitiesFromRepository();
      getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
      VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, "Activity no more belongs to the current Client");
      throw new VfsException("Activity no more belongs to the current Client");
    }
    if(getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Folder item is deleted");
      throw new VfsException("Checkout not possible: Folder item is deleted");
    }
    // Only LOCAL_ONLY items can be created in the repository. Items that already exist remotely
    // must be checked out for edit instead.
    if(getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Folder item is not local only");
      throw new VfsException("Checkout not possible: Folder item is not local only");
    }
    // test if object is already checked out for create
    if(checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)) {
      // Already checked out. Return
      return;
    }
    // Get parent folder. Check if already checked out. If not so, checkout!
    // workspace can be used as parent folder
    IVfsGenericFolder parent = getRealParent();
    // The parent is normally a folder. If converting it fails, a new VfsFolder is built from the
    // parent's workspace, VCR and local file. A workspace parent leaves parentFolder null.
    VfsFolder parentFolder = null;
    try {
      parentFolder = (VfsFolder)parent.asFolder();
    }
    catch(Exception e) {
      VfsActivityRecordedFolderItem item = (VfsActivityRecordedFolderItem)parent.asActivityRecordedFolderItem();
      parentFolder = new VfsFolder(item.getWorkspace(), item.getVcrResource(), item.getLocalFile());
    }
    IVfsWorkspace workspace = parent.asWorkspace();
    ((VfsActivity)activity).setClientIDOnActivtiyIfNotSet();
    // Under a folder the parent is prepared recursively. Directly under the workspace the resource
    // is created and checked out in one step. Either way, macro-locked items only record commands
    // and return or skip the activity bookkeeping below.
    if(parentFolder != null) {
      if(m_macroLock) {
        macroCreateAndCheckoutUnderActivityRecordedFolder(parentFolder, activity, false);
        return;
      }
      createAndCheckoutUnderActivityRecordedFolder(parentFolder, activity);
    }
    else {
      if(m_workspace != workspace) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Invalid workspace relation");
        throw new VfsException("Internal error: invalid workspace relation");
      }
      if(!m_macroLock)
        createAndCheckoutUnderWorkspace(m_workspace, activity);
      else
        macroCreateAndCheckoutUnderWorkspace(workspace, activity);
    }
    int num;
    try {
      VfsActivity vfsActivity = (VfsActivity)activity;
      num = vfsActivity.getNumberOfItems();
    }
    catch(VfsException e) {
      throw new VfsException("Get number of items of activity failed", e);
    }
    // The activity enters the workspace's open activity cache only with its first item, so later
    // items do not add it again.
    if(num == 1) {
      m_workspace.addActivityToOpenActivityCache(activity);
    }
    m_workspace.setCurrentActivity(activity);
    if(notifyListener) {
      getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
    }
  }

  /**
   * Checkout this folder item without doing other things (like sending activity
   * events).
   *
   * @param activity
   *          an activity
   * @param newParentResource
   *          parent folder
   * @throws VfsException
   */
  void pureCreateAndCheckout(IVfsActivity activity, IResource newParentResource) throws VfsException {
    // Creates the resource in the activity under the given parent resource. Unlike
    // createAndCheckout, it does no checks, progress reporting or events.
    pureCreateAndCheckoutUnderActivityRecordedFolder(newParentResource, activity);
  }

  private void pureCreateAndCheckoutUnderActivityRecordedFolder(IResource newParentResource, IVfsActivity activity) throws VfsException {
    // Path is the parent's decoded path with a separator plus this item's name. For example,
    // parent "/ws/a" and file "b.txt" give "/ws/a/b.txt", and a folder "c" gives "/ws/a/c/".
    String decodedAbsoluteRemotePath = new StringBuffer().append(PathUtilities.assureTrailingSeparator(newParentResource.getDecodedPath(),
        PathUtilities.REMOTE_FILESERVICE)).append(getName()).toString();
    if(asFile() == null) {
      // is a folder
      decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(decodedAbsoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);
    }
    // The resource is created inside the DeltaV activity, so it exists only as a change of that
    // activity until checkin.
    ICreatedResource dvNewResource = null;
    if(asFile() != null) {
      dvNewResource = createFileResourceOnRepository(decodedAbsoluteRemotePath, ((VfsActivity)activity).getDeltaVActivity());
    }
    else if(asFolder() != null) {
      dvNewResource = createFolderResourceOnRepository(decodedAbsoluteRemotePath, ((VfsActivity)activity).getDeltaVActivity());
    }
    // The created resource is stored first, then the CHECKED_OUT_FOR_CREATE state, then the item
    // is added to the activity's elements.
    addDvNewResource((VfsActivity)activity, dvNewResource);
    addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
    ((VfsActivity)activity).addActivityElement(this);
    //adjust file permissions
    if(asFile() != null && m_localFile.canWrite(true) == false) {
      // A created file must be editable locally, so a read-only local file is made writable.
      m_localFile.setWritable();
    }
  }

  private void createAndCheckoutUnderActivityRecordedFolder(VfsFolder parentFolder, IVfsActivity activity) throws VfsException {
    // An existing remote parent is checked out for edit so that a child can be added. A missing
    // parent is created recursively, which repeats this climb until an existing ancestor or the
    // workspace is reached.
    if(VfsFolderItem.existsOnRepository(m_workspace.getConnectionTemplateId(), parentFolder.getAbsoluteRemotePath())) {
      //check out parent folder recursively
      try {
        parentFolder.checkOutForEdit(activity, false, false);
      }
      catch(VfsException x) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Checking-out of parent folder failed");
        throw new VfsException("Checkout the parent folder failed", x);
      }
    }
    else {
      //add parent folder to repository and continue in this folder to add and checkout this entry
      try {
        parentFolder.createAndCheckout(activity, false);
      }
      catch(VfsException x) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Adding of parent folder failed");
        throw new VfsException("Checkout the parent folder failed", x);
      }
    }
    //check for cancel
    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
    // Cancellation is checked only after the parent is prepared. A cancel at this point leaves the
    // parent checked out or created.
    if(currentProgressMonitor.isCanceled()) {
      VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, (currentProgressMonitor.getCancellationReason() == null) ? e.getMessage() : new StringBuffer().append(e.getMessage()).append(
          currentProgressMonitor.getCancellationReason()).toString());
      throw e;
    }
    currentProgressMonitor.setTaskName(VfsActionOnFolderItem.CREATE_AND_CHECKOUT.getText());
    currentProgressMonitor.onSubTaskBegin(getName());
    // determine dv working resource
    IResource dvParentResource = parentFolder.getDvWorkingResource((VfsActivity)activity);
    // A parent that was itself just created has no working resource in this activity, so its
    // created resource is used as the container instead.
    if(dvParentResource == null) {
      dvParentResource = parentFolder.getDvNewResource((VfsActivity)activity);
    }
    pureCreateAndCheckoutUnderActivityRecordedFolder(dvParentResource, activity);
    currentProgressMonitor.onProgress(1);
  }

  /**
   * Items directly under the workspace are first created as checked-in resources through the
   * persistent factory and then checked out. This differs from items under folders, which are
   * created inside the activity.
   */
  void createAndCheckoutUnderWorkspace(IVfsWorkspace workspace, IVfsActivity activity) throws VfsException {
    //check for cancel
    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
    if(currentProgressMonitor.isCanceled()) {
      VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.CREATE, VfsActionStatus.FAILED, this, (currentProgressMonitor.getCancellationReason() == null) ? e.getMessage() : new StringBuffer().append(e.getMessage()).append(
          currentProgressMonitor.getCancellationReason()).toString());
      throw e;
    }
    //begin progress monitoring
    currentProgressMonitor.setTaskName(VfsActionOnFolderItem.CREATE_AND_CHECKOUT.getText());
    currentProgressMonitor.onSubTaskBegin(getName());
    //add to repository via DeltaV API
    String decodedAbsoluteRemotePath = new StringBuffer().append(workspace.getAbsoluteRemotePath()).append(getName()).toString();
    //add trailing "/" for folders
    if(asFile() == null) {
      // is a folder
      decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(decodedAbsoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);
    }
    // The persistent factory creates the resource immediately, outside any activity, so a failure
    // after this point leaves a checked-in remote resource behind.
    IPersistentResourceFactory persistentFactory = ResourceFactoryManager.getInstance().getPersistenceFactory();
    ICheckedInResource dvCheckedInResource = null;
    ICheckedOutResource dvCheckedOutResource = null;
    if(asFile() != null) {
      IFile dvFile = createFileResourceOnRepository(decodedAbsoluteRemotePath, persistentFactory);
      try {
        dvCheckedInResource = dvFile.getAsVersionControlled().getAsCheckedIn();
      }
      catch(VcmFailure vcmFailure) {
        throw new VfsException("Internal error: invalid DeltaV resource", vcmFailure);
      }
    }
    else if(asFolder() != null) {
      ICollection dvCollection = createFolderResourceOnRepository(decodedAbsoluteRemotePath, persistentFactory);
      try {
        dvCheckedInResource = dvCollection.getAsVersionControlled().getAsCheckedIn();
      }
      catch(VcmFailure vcmFailure) {
        throw new VfsException("Internal error: invalid DeltaV resource", vcmFailure);
      }
    }
    //keep checked-in resource
    m_dvVcr = dvCheckedInResource;
    //check out
    try {
      // The activity goes into the shared one-element array right before the checkout that reads
      // it. Mode 2 is the mode used for non-exclusive checkouts elsewhere in this class.
      singleActivityArray[0] = ((VfsActivity)activity).getDeltaVActivity();
      if(dvCheckedInResource != null) {
        dvCheckedOutResource = dvCheckedInResource.checkout(singleActivityArray, 2);
      }
      else {
        String message = "Checkout on repository failed (dvCheckedInResource is null)";
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, message);
        throw new VfsException(message);
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
    }
    catch(VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Checkout on repository failed", vcmFailure);
    }
    try {
      // Because the resource already exists as checked in, the item is tracked as a working
      // resource with CHECKED_OUT_FOR_EDIT, not as created.
      addDvWorkingResource((VfsActivity)activity, dvCheckedOutResource.getAsWorkingResource());
    }
    catch(VcmFailure vcmFailure) {
      throw new VfsException("Internal error: invalid working resource", vcmFailure);
    }
    addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);
    // The local content was just uploaded as the only version, so the item counts as synced to the
    // latest version.
    setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
    ((VfsActivity)activity).addActivityElement(this);
    //synchronize SyncDB entry
    String dvVersionUrl = null;
    long lastModified = 0;
    // On a repository failure the version URL stays null and the time stays 0, and the SyncDB
    // entry is still written with these values.
    try {
      IVersion dvVersion = m_dvVcr.getAsVersionControlled().getActiveVersion();
      dvVersionUrl = dvVersion.getPersistentURL();
      lastModified = m_dvVcr.lastModified().getTime();
    }
    catch(VcmFailure vcmFailure) {
      new VfsException("Initialize SyncDB entry entry failed");
    }
    SyncDB syncDb = getSyncDB();
    // A fresh entry is created for the local path with the item's object id. It then stores the
    // active version URL and the remote modification time.
    SyncEntry syncEntry = syncDb.createEntry(getLocalPath(), getObjectID());
    syncEntry.setVersionUrlAndRemoteSyncTime(dvVersionUrl, lastModified);
    //adjust file permissions
    if(m_localFile.canWrite(true) == false) {
      m_localFile.setWritable();
    }
    currentProgressMonitor.onProgress(1);
  }

  private static void closeQuietly(InputStream inputStream) {
    try {
      // Close failures are logged only. The helper is used on error paths where the original
      // VcmFailure must stay the thrown exception.
      inputStream.close();
    }
    catch(IOException e) {
      LogUtil.logException(LOCATION, e);
    }
  }

  /**
   * Up to two attempts. The stream is reopened before the retry because the first attempt may have
   * consumed it. A failed retry closes the stream and reaches the outer handler, which maps status
   * 405 to "already exists".
   */
  private IFile createFileResourceOnRepository(String decodedAbsoluteRemotePath, IPersistentResourceFactory persistentFactory) throws VfsException {
    IFile retValue = null;
    String contentType = ((VfsFile)this).computeContentType();
    try {
      InputStream inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
      try {
        retValue = persistentFactory.createFile(m_workspace.getConnectionTemplateId(), decodedAbsoluteRemotePath, inputStream, contentType, m_localFile.length());
      }
      catch(VcmFailure vcmFailure) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.PENDING, this, "First trial to add failed");
        try {
          inputStream.close();
        }
        catch(IOException ignore) {
          LogUtil.logException(LOCATION, ignore);
        }
        //create input stream again
        inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
        try {
          retValue = persistentFactory.createFile(m_workspace.getConnectionTemplateId(), decodedAbsoluteRemotePath, inputStream, contentType, m_localFile.length());
        }
        catch(VcmFailure retryFailure) {
          closeQuietly(inputStream);
          throw retryFailure;
        }
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
      try {
        inputStream.close();
      }
      catch(IOException e) {
        new VfsException("Close input stream for new file failed", e);
      }
      // After a successful upload the existing entry is reset, or a new one is created. It then
      // records the local file's modification time as the upload time.
      SyncDB syncDb = getSyncDB();
      SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
      if(syncEntry != null) {
        syncEntry.reset();
      }
      else {
        syncEntry = syncDb.createEntry(getLocalPath(), getObjectID());
      }
      syncEntry.setLocalUploadTime(m_localFile.lastModified());
    }
    catch(VcmFailure vcmFailure) {
      if(vcmFailure.getStatusCode() == 405) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "File already exists in repository");
        throw new VfsException("File already exists on repository", vcmFailure);
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Create file resource on repository failed", vcmFailure);
    }
    catch(FileNotFoundException e) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Local file not found");
      throw new VfsException("Get input stream for new file failed", e);
    }
    return retValue;
  }

  /**
   * Same retry scheme as the persistent variant, but a 405 on the first attempt skips the retry,
   * since the code treats 405 as an existing resource.
   */
  private ICreatedResource createFileResourceOnRepository(String decodedAbsoluteRemotePath, IActivity dvActivity) throws VfsException {
    ICreatedResource retValue = null;
    String contentType = ((VfsFile)this).computeContentType();
    try {
      InputStream inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
      try {
        retValue = dvActivity.addNewFile(decodedAbsoluteRemotePath, inputStream, contentType, m_localFile.length());
      }
      catch(VcmFailure vcmFailure) {
        if(vcmFailure.getStatusCode() == 405) {
          closeQuietly(inputStream);
          throw vcmFailure;
        }
        LogUtil.logException(LOCATION, vcmFailure);
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.PENDING, this, "First trial to add failed");
        try {
          inputStream.close();
        }
        catch(IOException ignoreException) {
          LogUtil.logException(LOCATION, ignoreException);
        }
        //create input stream again
        inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
        try {
          retValue = dvActivity.addNewFile(decodedAbsoluteRemotePath, inputStream, contentType, m_localFile.length());
        }
        catch(VcmFailure retryFailure) {
          closeQuietly(inputStream);
          throw retryFailure;
        }
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
      try {
        inputStream.close();
      }
      catch(IOException e) {
        new VfsException("Close input stream for new file failed", e);
      }
      // The object id for a new entry comes from the created resource. When it cannot be read, the
      // text "UNKNOWN_OBJECT_ID" is stored.
      SyncDB syncDb = getSyncDB();
      SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
      if(syncEntry != null) {
        syncEntry.reset();
      }
      else {
        try {
          syncEntry = syncDb.createEntry(getLocalPath(), retValue.getXCMObjectId());
        }
        catch(VcmFailure vcmFailure) {
          LogUtil.logException(LOCATION, vcmFailure);
          syncEntry = syncDb.createEntry(getLocalPath(), "UNKNOWN_OBJECT_ID");
        }
      }
      syncEntry.setLocalUploadTime(m_localFile.lastModified());
    }
    catch(VcmFailure vcmFailure) {
      if(vcmFailure.getStatusCode() == 405) {
        VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "File already exists in repository");
        throw new VfsException(new StringBuffer().append("File already exists on repository").append(vcmFailure.getMessage()).toString(), vcmFailure);
      }
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
      throw new VfsException("Create file resource on repository failed", vcmFailure);
    }
    catch(FileNotFoundException e) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "Local file not found");
      throw new VfsException("Get input stream for new file failed", e);
    }
    return retValue;
  }

	/**
	 * Creates a folder resource on repository.
	 * 
	 * @param decodedAbsoluteRemotePath
	 *            Absolute remote decoded path of the folder
	 * @param persistentFactory
	 *            The persistent factory
	 * @return The created DeltaV folder resource
	 * @throws VfsException
	 */
	private ICollection createFolderResourceOnRepository(String decodedAbsoluteRemotePath,
			IPersistentResourceFactory persistentFactory) throws VfsException
	{

		// A single attempt with no retry. Status 405 is reported as an existing folder, and every
		// other failure as a general creation failure.
		try {
			ICollection dvCollection = persistentFactory.createCollection(m_workspace.getConnectionTemplateId(),
					decodedAbsoluteRemotePath);
			VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
			return dvCollection;
		} catch (VcmFailure vcmFailure) {
			// Handle Error 405
			if (vcmFailure.getStatusCode() == 405) {
				VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this,
						"Folder already exists in repository");
				throw new VfsException("Folder already exists on repository", vcmFailure);

			} else {
				VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
				throw new VfsException("Create folder resource on repository failed", vcmFailure);
			}
		}
	}

	/**
	 * Creates a folder resource on repository.
	 * 
	 * @param decodedAbsoluteRemotePath
	 *            Absolute remote decoded path of the folder
	 * @param dvActivity
	 *            The DeltaV activity
	 * @return The created DeltaV folder resource
	 * @throws VfsException
	 */
	private ICreatedResource createFolderResourceOnRepository(String decodedAbsoluteRemotePath, IActivity dvActivity)
			throws VfsException
	{

		// Creates the collection inside the activity. As with files, 405 means the folder already
		// exists, and there is no retry.
		try {
			ICreatedResource dvCollection = dvActivity.addNewCollection(decodedAbsoluteRemotePath);
			VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, null);
			return dvCollection;
		} catch (VcmFailure vcmFailure) {
			// Handle Error 405
			if (vcmFailure.getStatusCode() == 405) {
				VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this,
						"Folder already exists in repository");
				throw new VfsException("Folder already exists on repository", vcmFailure);

			} else {
				VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
				throw new VfsException("Create folder resource on repository failed", vcmFailure);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void checkOutForEdit(IVfsActivity activity) throws VfsException
	{
		// The one-argument form always requests a non-exclusive checkout.
		checkOutForEdit(activity, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void checkOutForEdit(IVfsActivity activity, boolean exclusive) throws VfsException
	{
		// Public entry: checks the manager state, activity, workspace and modifiability, then
		// checks out with listener notification on.
		getVfsManager().checkState();

		// Check that activity is not null
		checkParameterState(activity);

		// CHECKSTYLE:OFF
		((VfsActivity) activity).checkWorkspace(getWorkspace());
		// CHECKSTYLE:ON

		// Check that workspace is modifiable
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}

		checkOutForEdit(activity, exclusive, true);
	}

	void checkOutForEdit(IVfsActivity activity, boolean exclusive, boolean notifyListener) throws VfsException
	{
		// Nothing to do if the checkout status check says the item needs no further checkout
		if (checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
			return;
		}
		checkoutForEditInternal(activity, exclusive, notifyListener);
	}

	/**
	 * Checks the pre-conditions and checks out the folder resource on the repository
	 * for the given activity, either standard or exclusive.
	 * 
	 * @param activity
	 *            Activity for which checkout shall be performed
	 * @param exclusive
	 *            Parameter that indicates if checkout shall be exclusive or
	 *            non-exclusive
	 * @param notifyListener
	 *            Indicates whether listeners should be notified
	 * @throws VfsException
	 */
	private void checkoutForEditInternal(IVfsActivity activity, boolean exclusive, boolean notifyListener)
			throws VfsException
	{
		// Preconditions run before the cancel check, so an invalid item fails with its own message
		// even when the operation was cancelled.
		performPreconditionalChecksForEdit(activity, exclusive, notifyListener);
		// Now perform checkout at the server
		// Check the cancellation status before progressing; if cancellation was
		// requested, quit with an OPERATION_CANCELED exception
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
		if (currentProgressMonitor.isCanceled()) {
			VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
			VfsActionRecorder.log(
					VfsActionType.EDIT,
					VfsActionStatus.FAILED,
					this,
					currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : new StringBuffer()
							.append(e.getMessage()).append(" ")
							.append(currentProgressMonitor.getCancellationReason()).toString());
			throw e;
		}
		currentProgressMonitor
				.setTaskName(!exclusive ? VfsActionOnFolderItem.CHECKOUT_FOR_EDIT.getText()
						: VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE.getText());
		// Progress reports a subtask for this item before the repository call and one unit of
		// progress after it.
		currentProgressMonitor.onSubTaskBegin(getName());

		// CHECKSTYLE:OFF
		((VfsActivity) activity).setClientIDOnActivtiyIfNotSet();
		// CHECKSTYLE:ON

		pureCheckOutForEdit(activity, exclusive, notifyListener);

		currentProgressMonitor.onProgress(1);
	}

	/**
	 * Checks various pre-conditions before edit actions.
	 * Note this method doesn't checks for the vfs manager state, so must be called after checking that the state is
	 * correct.
	 * 
	 * @param activity
	 *           DeltaV activity that shall be used for checkout
	 * @param exclusive
	 *          Boolean indicating whether checkout shall be performed exclusively (true)
	 *          or non-exclusively (false)
	 * @param notifyListener
	 *          Indicates whether listener should be notified about the activity state changes (true)
	 *          or not (false)
	 * @throws VfsException
	 */
	protected void performPreconditionalChecksForEdit(IVfsActivity activity, boolean exclusive, boolean notifyListener)
			throws VfsException
	{
		// Items synced to a former version cannot be checked out. The only exception is a forced
		// macro operation whose local file exists. UnsupportedOperationException is unchecked and
		// so is not declared.
		if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
			if ((m_macroLock) && (getOperation() != null)) {
				boolean forcedOperation = getOperation().isForcedOperation();

				// if the checkout happens as a part of a forced operation, and a local resource exists,
				// we don't break, because then this checkout happens within a macro operation
				if (!(forcedOperation && getLocalFile().exists())) {
					//UnsupportedOperationException is a runtime exception, which means that it won't be declared in
					//the API 
					throw new UnsupportedOperationException(
							"Checkout folder items which are synced to former version is still not supported");
				}
			} else {
				//UnsupportedOperationException is a runtime exception, which means that it won't be declared in the API 
				throw new UnsupportedOperationException(
						"Checkout folder items which are synced to former version is still not supported");
			}
		}

		// Get the activity to be used for checkout
		IVfsActivity properActivity = checkAndGetProperActivityForCheckout(activity);

		// A closed activity that cannot be replaced by the default activity stops the checkout
		// here.
		if (properActivity == null) {
			// Activity became closed
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Activity is closed");
			throw new VfsException("Checkout not possible: activity is closed.");
		} else {
			if (properActivity != activity) {
				// use the activity returned by the check instead
				activity = properActivity;
			}
		}

		// If the client is not compatible to the activity then refresh the activities, notify the listeners
		// and fail.
		// CHECKSTYLE:OFF
		if (!((VfsActivity) activity).isClientIDCompatible()) {
			// CHECKSTYLE:ON
			// CHECKSTYLE:OFF
			((VfsActivity) activity).refreshActivitiesFromRepository();
			// CHECKSTYLE:ON

			getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this,
					"Activity no more belongs to the current Client");
			throw new VfsException("Activity no more belongs to the current Client");
		}

		// Check folder location state. Remote folders cannot be checked out,
		// unless it is a forced operation within a macro operation and the local resource exists.
		if ((getLocationState() == VfsFolderItemLocationState.SERVER_ONLY)) {
			// SERVER_ONLY items follow the same rule as SYNCED_TO_FORMER ones: only a forced macro
			// operation with an existing local file may check them out.
			boolean forcedUpdate = false;
			if (m_macroLock && (getOperation() != null)) {
				forcedUpdate = getOperation().isForcedOperation();
				// if the checkout happens as a part of a forced operation, and a local resource exists, 
				// we don't break, because then this checkout happens within a macro operation
				if (forcedUpdate && getLocalFile().exists()) {
					// pass
				} else {
					VfsActionRecorder
							.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Folder item is remote");
					throw new VfsException("Checkout not possible: Folder item is remote");
				}

			} else {
				VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Folder item is remote");
				throw new VfsException("Checkout not possible: Folder item is remote");
			}
		}

		// Check deleted state
		if ((getLocationState() == VfsFolderItemLocationState.DELETED)) {
			// Deleted items are refused regardless of macro state.
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Folder item is deleted");
			throw new VfsException("Checkout not possible: Folder item is deleted");
		}

		// A DeltaV resource is needed for the checkout
		if (m_dvVcr == null) {
			// The checkout needs the checked-in view of m_dvVcr, so a missing VCR is an internal
			// error.
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "No DeltaV resource available");
			throw new VfsException("Internal error: no DeltaV resource available");
		}

		// Check whether the target version is discarded in one of the open activities
		this.checkDiscardTargetVersionInOpenActivities(VfsActionType.EDIT);
	}

	/**
	 * This method does the pure check out without checking the pre-conditions
	 * 
	 * @param activity
	 *            DeltaV activity that shall be used for checkout
	 * @param exclusive
	 *            Boolean indicating whether checkout shall be performed exclusively (<code>true</code>) or
	 *            non-exclusively (<code>false</code>)
	 * @param notifyListener
	 *            Indicates whether listener should be notified about the activity state changes (<code>true</code>)
	 *            or not (<code>false</code>)
	 * @throws VfsException
	 */
	void pureCheckOutForEdit(IVfsActivity activity, boolean exclusive, boolean notifyListener) throws VfsException
	{
		ICheckedOutResource dvCheckedOutResource;

		IActivity singleActivity = ((VfsActivity) activity).getDeltaVActivity();

		// checkout mode: exclusive or standard
		int checkoutMode = exclusive ? 18 : 2;
		// Mode 18 is exclusive and 2 is standard. 18 & 0x10 = 16, the bit that
		// updateStateAfterEdit reads as exclusive. In macro mode only an edit command is recorded,
		// and the method returns before any local state changes.
		try {

			//If we are in a macro operation, we have to create proper commands

			if (m_macroLock) {
				((VFSOperationsManager) VFSOperationsManager.getInstance()).createEditCommandForOperation(this,
						m_dvVcr.getAsVersionControlled().getAsCheckedIn(), activity, checkoutMode, m_operation);
				return;

			} else {
				// The checkout happens in the given DeltaV activity. Its result is the checked-out
				// resource whose working view is registered further down.
				dvCheckedOutResource = m_dvVcr.getAsVersionControlled().getAsCheckedIn().checkout(
						new IActivity[] { singleActivity }, checkoutMode);
				String details = null;
				// For files, other users' checkouts are added as a note to the success log. This
				// does not block the checkout.
				if (this instanceof IVfsFile && asFile().isCheckedOutByOthers()) {
					details = new StringBuffer().append(
							"Note: the file is also checked-out by other users: ")
							.append(Arrays.asList(asFile().getOtherCheckouters())).toString();
				}

				//Log the action
				VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, details);

				// If checkout is exclusive mark the local vcr item as exclusive checked out locally. 
				if (exclusive) {
					try
					{
						// After an exclusive checkout the VCR is told locally which activity holds
						// the lock. A failure is only logged and does not undo the checkout.
						getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate(activity.getAbsoluteRemotePath());
					}
					catch (VcmFailure vcmFailure)
					{
						LogUtil.logCaughtException(LOCATION, vcmFailure);
						// If local operation won't work for any reason, do not interrupt further processing.
					}
				}
			}

		} catch (VcmFailure vcmFailure) {
			String details = null;
			// Status 409 together with another user's checkout gives a specific message: an
			// exclusive request blocked by others, an exclusive checkout held by another user, or
			// otherwise a checkout for delete by another user.
			if (vcmFailure.getStatusCode() == 409 && this.isCheckedOutByOthers()) {
				if (exclusive) {
					details = new StringBuffer().append("Exclusive checkout not possible, because ")
							.append((getCategory()).getText()).append(
									" is checked-out by other users: ").append(
									Arrays.asList(this.getOtherCheckouters())).toString();
				} else {
					if (this.isExclusiveCheckedOutByOthers()) {
						details = new StringBuffer().append("The ").append((this.getCategory()).getText())
								.append(" is exclusively checked-out by another user: ").append(
										Arrays.asList(this.getOtherCheckouters())).toString();
					} else {
						details = new StringBuffer().append("The ").append((this.getCategory()).getText())
								.append(" is checked-out-for-delete by another user: ").append(
										Arrays.asList(this.getOtherCheckouters())).toString();
					}
				}
			}
			if (details == null) {
				details = new StringBuffer().append("server response: ").append(vcmFailure.getMessage()).toString();
			}

			//Log the action
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, details);

			// The thrown message names the category, the details and the item's identifying
			// string, and keeps the VcmFailure as cause.
			throw new VfsException(new StringBuffer().append("Checkout ").append((getCategory()).getText()).append(
					" failed (").append(details).append("):").append(this.getIdentifyingString()).toString(),
					vcmFailure);
		}

		 /* Check if the checked-out version differs from the synced version. If so,
          * the resource is refreshed and the checked-out version is downloaded. */
        VfsFile vfsFile = (VfsFile) this.asFile();
		// Only files compare the checked-out version with the synced one. When the working
		// resource does not know its checked-out version path, the latest predecessor of the
		// working resource is used.
		if (vfsFile != null) {
			try {
				
				IVersion dvCheckedOutPredecessor = null;
				IVfsVersion syncedVersion = getSyncedVersion();
				String checkedOutVersionPath = dvCheckedOutResource.getAsWorkingResource()
						.getCheckedOutVersionPath();

				/* If the checked-out version path is not known, determine it from the latest predecessor
				 * of the working resource.
				 */
				if (checkedOutVersionPath == null) {

					dvCheckedOutPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor(
							dvCheckedOutResource.getAsWorkingResource(), (VfsWorkspace) this.getWorkspace());
					checkedOutVersionPath = dvCheckedOutPredecessor.getDecodedPath();
				}

				// An update is needed when nothing is synced or the paths differ. For example,
				// synced "/v/3" with checked-out "/v/5" needs an update, and equal paths need
				// none.
				boolean updateNeeded = (syncedVersion == null || !checkedOutVersionPath.equals(syncedVersion.getPath()));
				if (updateNeeded) {

					// Refresh the server resource
					getVcrResource().refresh();

					// The checked-out version equal to the active version, ignoring case, counts
					// as SYNCED_TO_LATEST. Otherwise the checkout is of a former version.
					VfsFolderItemLocationState locationState = checkedOutVersionPath
								.equalsIgnoreCase(this.getActiveVersion().getPath()) ? VfsFolderItemLocationState.SYNCED_TO_LATEST
								: VfsFolderItemLocationState.SYNCED_TO_FORMER;

					if (dvCheckedOutPredecessor == null) {
						dvCheckedOutPredecessor = ResourceFactoryManager.getInstance().getProxyFactory().
								createVersion(this.getConnectionTemplateId(), checkedOutVersionPath);
					}

					/* Download the checked-out version if the local file is read-only */
					if ((vfsFile.getLocalFile() != null) && !vfsFile.getLocalFile().canWrite()) {
						// Only a read-only local file is replaced with the checked-out version. A
						// writable file keeps its local changes.
						getVfsManager().getSyncRemoveFeature().syncToVersion(vfsFile, dvCheckedOutPredecessor, false);
					}
					setLocationState(locationState);
					// Only a checkout of the latest version writes the version URL and the VCR's
					// modification time into the SyncDB entry. A missing entry is created with the
					// VCR's object id.
					if (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
						SyncEntry entry = getSyncDB().getEntry(getLocalPath());
						if (entry == null) {
							entry = getSyncDB().createEntry(getLocalPath(), m_dvVcr.getXCMObjectId());
						}
						entry.setVersionUrlAndRemoteSyncTime(dvCheckedOutPredecessor.getPersistentURL(), getVcrResource()
								.lastModified().getTime());
					}
					String details = locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST ? "Latest version was downloaded and checked-out. "
							: "Checked-out version was downloaded";

					if (this.asFile() != null && this.asFile().isCheckedOutByOthers()) {
						details = new StringBuffer().append(details).append(
								"Note: the file is also checked-out by other users.").toString();
					}
					//Log the successful operation
					VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, details);
				}
			} catch (VcmFailure vcmFailure) {
				// Refresh failures do not fail the checkout. They are logged as a warning asking
				// the user to download the file, and the working resource is still registered
				// below.
				VfsException refreshException = new VfsException(new StringBuffer().append("Refresh checked out version failed, please download file: ")
						.append(getLocalPath()).toString(), vcmFailure);
				LogUtil.logCaughtException(LOCATION, refreshException);
				VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.WARN_LOG, this, refreshException.getMessage());
			}
		}

		// Set the local upload time right after checkout from the local file's timestamp
		if (this.asFile() != null) {
			// The entry is expected to exist at this point. The local file's current modification
			// time becomes the upload time, so unchanged content right after checkout is not seen
			// as a new change.
			SyncDB syncDb = getSyncDB();
			SyncEntry entry = syncDb.getEntry(getLocalPath());
			entry.setLocalUploadTime(m_localFile.lastModified());
		}

		// checkout was successful, register the working resource for the activity
		try {
			// The working resource is registered under the activity object, then the activity
			// state is set, and then the item is added to the activity.
			addDvWorkingResource((VfsActivity) activity, dvCheckedOutResource.getAsWorkingResource());
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Internal error: invalid working resource", vcmFailure);
		}
		// marks the local item as checked out
		addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);

		// Add the folder item as item of the activity
		((VfsActivity) activity).addActivityElement(this);

		//adds the corresponding activity to the list of open activities of the workspace
		int num;
		try {
			num = ((VfsActivity) activity).getNumberOfItems();
		} catch (VfsException e) {
			throw new VfsException("Get number of items of activity failed", e);
		}
		//Only if this is the first item of the activity
		if (num == 1) {
			// The activity is added to the workspace's open activity cache only for its first
			// item, so a count of exactly 1 means this checkout opened it.
			m_workspace.addActivityToOpenActivityCache(activity);
		}

		//set the current activity in the current workspace
		m_workspace.setCurrentActivity(activity);

		//set local resources to writable
		if ((asFile() != null) && !m_localFile.canWrite(true) && !m_localFile.setWritable()) {
			// A failure to make the file writable is recorded as FAILED in the action log, while
			// the checkout itself stays successful.
			VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this,
					"Set writable for local file failed");
		}
		if (notifyListener) {
			// Fire VFS event
			getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
		}
	}

	public boolean isExclusiveCheckedOut() throws VfsException
	{

		getVfsManager().checkState();

		// An empty path counts like null. For example, "" gives false and any non-empty activity
		// path gives true.
		String activityUrl = getExclusiveCheckoutActivityPath(true);
		if ((activityUrl == null) || (activityUrl.length() == 0)) {
			return false; //Not checked out or not exclusively checked out
		} else {
			return true; //Exclusively checked out
		}

	}

	public boolean isExclusiveCheckedOutByOthers() throws VfsException
	{

		getVfsManager().checkState();

		// Uses the same property as isExclusiveCheckedOut, but only answers for items that are not
		// checked out for edit by this user.
		String activityUrl = getExclusiveCheckoutActivityPath(false);
		if ((activityUrl == null) || (activityUrl.length() == 0)) {
			return false; //Not checked out or not exclusively checked out
		} else {
			return true; //Exclusively checked out
		}

	}

	/**
	 * Returns the path of the activity which exclusively has the lock for this VFS folder item.
	 * 
	 * @param isMyActivity
	 *            <code>true</code> to check the checkout of the current user, <code>false</code> for other users
	 * @return Activity path
	 * @throws VfsException
	 */
	private String getExclusiveCheckoutActivityPath(boolean isMyActivity) throws VfsException
	{

		// Local-only, created or deleted items cannot carry a repository lock, so null is returned
		// without asking the repository.
		if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
				|| getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE
				|| getLocationState() == VfsFolderItemLocationState.DELETED || isDvResourceDeleted(getVcrResource())) {
			return null;
		}

		// For my lock the item must be checked out for edit here. For others' locks it must not
		// be, so the two callers never both see the same lock.
		if ((isMyActivity && getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)
				|| (!isMyActivity && getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
			return null;
		}

		// Read the exclusive checkout property of the underlying resource
		IProperty exclusiveCheckedOutProperty = null;

		try {
			exclusiveCheckedOutProperty = getVcrResource().getAsVersionControlled().getProperty(
					VfsXcmProperty.EXCLUSIVE_CHECKOUT.getCompletePropertyName());
		} catch (VcmFailure vcmFailure) {
			// A repository failure is reported at INFO severity with a one-argument message naming
			// the browse path.
			throw new VfsException(ExceptionSeverity.INFO, ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER, new Object[] {
					new StringBuffer().append("Accessing exclusive checkout lock for DeltaV resource failed: ").append(
							getBrowsePath()).toString() }, new Throwable[] { vcmFailure });
		}

		// The property value is read from its first child. A missing property gives null.
		return (exclusiveCheckedOutProperty == null ? null : exclusiveCheckedOutProperty.getFirstChild().getValue());
	}

	public void resetExclusiveCheckoutLock() throws VfsException
	{

		// Resetting is lenient: wrong state, several activities or no exclusive lock only log
		// SKIPPED and return, while setting the lock throws in such cases.
		getVfsManager().checkState();

		//Checks if this element is in correct state
		if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this,
					"Folder item is not checked out for edit");
			return;
		}

		//checks if the element is checked out in only one activity
		IVfsActivity[] activities = getOpenActivities();
		if (activities.length > 1) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this,
					"Folder is checked out in several activities");
			return;
		}

		//checks if this element is exclusive checked out
		if (!isExclusiveCheckedOut()) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED, this,
					"Folder item is not exclusive checked out");
			return;
		}

		// get the working resource of the activity
		IWorkingResource dvWorkingResource = getDvWorkingResource((VfsActivity) activities[0]);

		// With at most one open activity and an exclusive lock, the working resource of that
		// activity receives the property value "false".
		setExclusiveCheckoutLock(dvWorkingResource, false);
	}

	public void setExclusiveCheckoutLock() throws VfsException
	{

		// Setting is strict: each unmet condition is logged as FAILED and thrown with the browse
		// path.
		getVfsManager().checkState();

		// Checks if this element is in correct state
		if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
			String msg = "Folder item is not checked out for edit";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
					"Folder item is not checked out for edit");
			throw new VfsException("Folder item is not checked out for edit: " + getBrowsePath());
		}

		//Checks if the element is checked out in only one activity
		IVfsActivity[] activities = getOpenActivities();
		if (activities.length > 1) {
			String msg = "Folder item is checked out in several activities";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
					"Folder item is checked out in several activities");
			throw new VfsException("Folder item is checked out in several activities: " + getBrowsePath());
		}

		// Another user's checkout blocks the lock. The message lists the other checkouters.
		if (isCheckedOutByOthers()) {
			String msg = new StringBuffer().append("Folder item is already checked out by other users ").append(
					Arrays.asList(this.getOtherCheckouters())).toString();
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, msg);
			throw new VfsException(new StringBuffer().append(msg).append(": ").append(this.getBrowsePath()).toString());
		}

		// Get the working resource of the activity
		IWorkingResource dvWorkingResource = getDvWorkingResource((VfsActivity) activities[0]);

		setExclusiveCheckoutLock(dvWorkingResource, true);
	}

  private void setExclusiveCheckoutLock(IWorkingResource dvWorkingResource,
                                        boolean value) throws VfsException {
    try {
      // The lock is stored as the text "true" or "false" in the exclusive-checkout property of the
      // working resource, through the properties feature.
      getVfsManager().getPropertiesFeature().internalSetProperty(
          dvWorkingResource,
          VfsXcmProperty.IS_EXCLUSIVE_CHECKOUT.getCompletePropertyName(),
          value ? "true" : "false");
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SUCCEEDED, this,
                            value ? "Set checkout lock on folder item" :
                                    "Reset checkout lock on folder item");

    } catch (VfsException e) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
                            value ? "Setting checkout lock on folder item failed" :
                                    "Resetting checkout lock on folder item failed");
      throw e;
    }

    try {
      // Callers have ensured a single open activity, so the first map value is that activity.
      // Setting passes its path to the VCR, and resetting passes null.
      IVfsActivity onlyActivity = (IVfsActivity)m_activities.values().iterator().next();
      getVcrResource().getAsVersionControlled().
          localExlusiveCheckoutUpdate(value ? onlyActivity.getAbsoluteRemotePath() : null);

     } catch (VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
                            "Refreshing folder item failed");
      throw new VfsException("Refreshing folder item failed", vcmFailure);
    }

    // Listeners are notified with the unchanged activity state, so they can re-read the lock
    // information.
    getVfsManager().fireEventFolderItemActivityStateChanged(this, getActivityState());
  }



  /*---- auxiliary methods start -------------------------*/
  void addActivityAndActivityState(IVfsActivity activity,
      VfsFolderItemActivityState activityState) throws VfsException {

    // A file checked out in a different activity is logged as an internal error but is still
    // added, so m_activities can then hold two entries.
    if (asFile() != null) {
      if (!m_activities.isEmpty()) {
        if (m_activities.get(activity.getAbsoluteRemotePath()) != activity) {
          IllegalStateException e = new IllegalStateException("Internal error: a file is checked out in several activities");
          LogUtil.logException(LOCATION, e);
        }
      }
    }
    // The key is the activity's remote path, so adding the same activity again replaces the entry.
    // setActivityState fires only on a change.
    m_activities.put(activity.getAbsoluteRemotePath(), activity);
    setActivityState(activityState);
  }

  void removeActivityAndResetActivityState(IVfsActivity activity) throws VfsException {
    // The activity state returns to NOT_CHECKED_OUT only when the last activity is removed. A
    // folder still checked out elsewhere keeps its state.
    m_activities.remove(activity.getAbsoluteRemotePath());
    if (m_activities.isEmpty()) {
      setActivityState(VfsFolderItemActivityState.NOT_CHECKED_OUT);
    }
  }

  void removeCheckedOutDvResource(VfsActivity activity)
  {
    // Items checked out for create hold created resources, and all other checkouts hold working
    // resources. The current activity state chooses which map to clear.
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      removeDvNewResource(activity);
    }
    else {
      removeDvWorkingResource(activity);
    }
  }

  //call always at the beginning of checkout and set caller as parameter
  boolean checkCheckoutStatus(IVfsActivity destinationActivity,
      VfsFolderItemActivityState destinationActivityState) throws
      VfsException {

    // NOT_CHECKED_OUT returns false, meaning go on. A different state throws. The same state in
    // this activity returns true. The same state elsewhere throws for files and for folders in
    // DELETE or CREATE state. A folder checked out for edit elsewhere returns false, so it may
    // also be checked out here.
    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      if (destinationActivityState != getActivityState()) {
        VfsException e = new VfsException("Folder item is " + getActivityState().getText());
        VfsActionRecorder.log(VfsActionType.map(destinationActivityState), VfsActionStatus.FAILED, this,
                              e.getMessage());
        throw e;
      }
      else {
        if (isCheckedOut((VfsActivity)destinationActivity)) {
          return true;
        }
        else {
          //checked-out for file in another activity
          if (asFile() != null) {
            VfsActionRecorder.log(VfsActionType.map(destinationActivityState),
                                  VfsActionStatus.FAILED, this,
                                  "Folder item is checked-out in another activity");
            throw new VfsException("File is checked out in another activity");
          }
          // checked out for delete/create in another activity
          else {
            if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE ||
                getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
              VfsException e = new VfsException("Folder item is " + getActivityState().getText() +
                                                " in another activity");
              VfsActionRecorder.log(VfsActionType.map(destinationActivityState),
                                    VfsActionStatus.FAILED, this, e.getMessage());
              throw e;
            }
          }
        }
      }
    }
    return false;
  }


  public void checkOutAndDelete(IVfsActivity activity) throws VfsException {

    // Progress is one unit with cancellation enabled. onTaskEnd runs in finally, even when a check
    // below throws.
    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().
        getCurrentProgressMonitor();
    currentProgressMonitor.onTaskBegin(VfsActionOnFolderItem.CHECKOUT_AND_DELETE.
                                       getText(), 1);
    currentProgressMonitor.enableCancellation(true);

    try {

      getVfsManager().checkState();
      checkParameterState(activity);
      ( (VfsActivity) activity).
          checkWorkspace(
          this.getWorkspace());

      try {
        checkIsModifiable();
      }
      catch (VfsException ex) {
        VfsException e = new VfsException(
            "Checkout is not allowed because workspace is not modifiable", ex);
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this, e.getMessage());
        throw e;
      }

      checkOutAndDelete(activity, true, true);
    }
    catch (Exception e) {
      VfsException ex = null;
      // Any exception becomes a VfsException. When cancellation was requested, the cancel category
      // and reason replace the original message.
      if (currentProgressMonitor.isCanceled()) {
        ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                              (currentProgressMonitor.getCancellationReason() == null ?
                               ex.getMessage() :
                               ex.getMessage() + " " +
                               currentProgressMonitor.getCancellationReason() + ")"));

      }
      else {
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this, e.getMessage());
        ex = new VfsException(e.getMessage(), e);
      }
      throw ex;
    }
    finally {
      currentProgressMonitor.onTaskEnd();
    }
  }

  void checkPreConditionsForDelete(IVfsActivity activity) throws VfsException
  {
    // The activity may be swapped for the reset default activity. A closed activity that cannot be
    // replaced stops the delete.
    IVfsActivity act1 = checkAndGetProperActivityForCheckout(activity);
    if (act1 == null) { // activity is closed
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Activity is closed");
      throw new VfsException("Checkout not possible: activity is closed.");
    }
    if ( (act1 != activity)) {
      activity = act1;
    }

    if (!( (VfsActivity) activity).isClientIDCompatible()) {
      ( (VfsActivity) activity).refreshActivitiesFromRepository();
      getVfsManager().fireEventActivityDeleted(activity,
                                               VfsActivityState.OPEN);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this,
                            "Activity no more belongs to the current Client");
      throw new VfsException("Activity no more belongs to the current Client");
    }

    VfsFolder folder = (VfsFolder) asFolder();
    // A folder that still has items on the server cannot be deleted. Only empty remote folders
    // pass.
    if (folder != null && folder.hasFolderItemsOnServer()) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Remote folder is not empty");
      throw new VfsException(
          "Folder still contains folder items on server");
    }

    if (getLocationState() == VfsFolderItemLocationState.DELETED) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Folder item is deleted");
      throw new VfsException(
          "Checkout not possible: Folder item is deleted");
    }
    // Every open activity of the workspace must allow resolving a collision for this file before
    // it may be deleted.
    checkDiscardTargetVersionInOpenActivities(VfsActionType.DELETE);

    ( (VfsActivity) activity).setClientIDOnActivtiyIfNotSet();
  }


  void performDelete(IVfsActivity activity, boolean notifyListener,
                     boolean refreshActivity) throws VfsException
  {
    // The real parent decides the path. A workspace parent means removing the resource directly
    // without checkout, and a folder parent means checking out the parent and removing the child
    // in the activity.
    IVfsGenericFolder parent = getRealParent();

    //resource has parent is the workspace: this is a case of delete without checkout
    if (parent.asWorkspace() != null) {
      if (m_macroLock) {
        macroCheckoutAndDeleteUnderWorkspace(activity);
        return;
      }else {
        checkoutAndDeleteUnderWorkspace();
        if (notifyListener) {
          // The workspace branch also reaches the activity event at the end of the method, so with
          // notifyListener both events fire.
          getVfsManager().fireEventFolderItemsAddedOrRemoved(parent);
        }
      }
    }
    else {
      //resource has parent is an activity-recorded folder: checkout and delete
      if (parent.asFolder() != null) {
        if (m_macroLock) {
          macroCheckoutAndDeleteUnderActivityRecordedFolder( (VfsFolder) parent.asFolder(),
              activity);
          return;
        }
        else {
          checkoutAndDeleteUnderActivityRecordedFolder( (VfsFolder) parent.asFolder(),
              activity, refreshActivity);

          // Only the folder branch sets CHECKED_OUT_FOR_DELETE. The workspace branch marks the
          // item DELETED instead.
          setActivityState(VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);

        }
      }
      else {
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this, "Invalid parent folder item");
        throw new VfsException(
            "Internal error: invalid parent folder item");
      }
    }

    if (notifyListener) {
      getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
    }
  }


  void checkOutAndDelete(IVfsActivity activity, boolean notifyListener,
                         boolean refreshActivity) throws VfsException {
    // Order of checks: a former version is unsupported, an existing delete checkout in this
    // activity ends quietly, then a VCR must exist, the preconditions must hold, and the location
    // must be synced to latest, server-only or mounted.
    if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
      throw new UnsupportedOperationException(
          "Checkout folder items which are synced to former version is still not supported");
    }

    if (checkCheckoutStatus(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
      return;
    }

    if (m_dvVcr ==null ) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Local-only resource cannot be checked-out for delete.");
      throw new VfsException("Local-only resource cannot be checked-out for delete.");
    }

    checkPreConditionsForDelete(activity);

    if (getLocationState() != VfsFolderItemLocationState.SYNCED_TO_LATEST &&
        getLocationState() != VfsFolderItemLocationState.SERVER_ONLY &&
        getLocationState() != VfsFolderItemLocationState.MOUNTED) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                            this, "Folder item must be synced to latest or server-only");
      throw new VfsException(
          "Checkout not possible: Folder item is not synced");
    }

    performDelete(activity, notifyListener, refreshActivity);
  }


  void checkoutAndDeleteUnderWorkspace() throws VfsException
  {
    // Only empty folders may be removed directly under the workspace. Their content is not removed
    // recursively.
    if (asFolder() != null && !asFolder().isEmpty()) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            "Deletion of non-empty folder directly under the workspace is not allowed");
      throw new VfsException(
          "Deletion of non-empty folder directly under the workspace is not allowed");
    }

    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
    if (currentProgressMonitor.isCanceled()) {
      VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            (currentProgressMonitor.getCancellationReason() == null ?
                             e.getMessage() : (e.getMessage() +
                                               currentProgressMonitor.
                                               getCancellationReason())));
      throw e;
    }
    currentProgressMonitor.setTaskName(VfsActionOnFolderItem.
                                       CHECKOUT_AND_DELETE.getText());
    currentProgressMonitor.onSubTaskBegin(getName());

    try {
      // The VCR is removed at once in the repository, outside any activity, so there is nothing to
      // check in afterwards.
      m_dvVcr.remove();
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this,
                         "Deleted without checking-out - resource is directly under workspace");
    }
    catch (VcmFailure vcmFailure) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            vcmFailure.getMessage());

      throw new VfsException("Delete folder item failed", vcmFailure);
    }

    // The workspace's removal method takes a map of remote path to item, so a one-entry map is
    // built for this item.
    HashMap folderItemsToRemove = new HashMap(1);
    folderItemsToRemove.put(getAbsoluteRemotePath(), this);
    ( (VfsWorkspace) getWorkspace()).removeFolderItems(
        folderItemsToRemove);

    // The previous state is remembered because the local file is deleted only when the item was
    // not SERVER_ONLY.
    VfsFolderItemLocationState oldLocationState = getLocationState();
    setLocationState(VfsFolderItemLocationState.DELETED);

    SyncDB syncDB = getSyncDB();
    syncDB.removeEntry(getLocalPath());

    if (oldLocationState !=
        VfsFolderItemLocationState.SERVER_ONLY) {
      if (m_localFile.delete() == false) {
        if (asFile() != null) {
          throw new VfsException("Could not delete local file " +
                                 getLocalPath());
        }
        else {
          throw new VfsException("Could not delete local folder " +
                                 getLocalPath());
        }
      }
    }
    currentProgressMonitor.onProgress(1);

    getVfsManager().fireEventFolderItemsAddedOrRemoved(getWorkspace());
    getVfsManager().fireEventFolderItemContentChanged(m_localFile.getAbsolutePath(),
        IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);

  }


  void checkoutAndDeleteUnderActivityRecordedFolder(
      VfsFolder parentFolder, IVfsActivity activity, boolean refreshActivity) throws
      VfsException
  {

    // The cancel check comes before the parent checkout, so a cancelled operation leaves the
    // parent untouched.
    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().
        getCurrentProgressMonitor();
    if (currentProgressMonitor.isCanceled()) {
      VfsException e = new VfsException(VfsExceptionCategory.
                                        OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            (currentProgressMonitor.getCancellationReason() == null ?
                             e.getMessage() : (e.getMessage() + " " +
                                               currentProgressMonitor.
                                               getCancellationReason())));
      throw e;
    }
    currentProgressMonitor.setTaskName(VfsActionOnFolderItem.
                                       CHECKOUT_AND_DELETE.getText());
    currentProgressMonitor.onSubTaskBegin(getName());

    try {
      // The parent must be checked out for edit in the same activity, without notifying listeners.
      // Its working resource then acts as the container for the removal.
      parentFolder.checkOutForEdit(activity,
                                   false, false);
    }
    catch (VfsException x) {
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
                            "Checking-out parent folder failed");
      throw new VfsException("Checking-out parent folder failed", x);
    }
    IWorkingResource dvParentWorkingResource = parentFolder.getDvWorkingResource(
        (VfsActivity) activity);

    pureCheckoutAndDeleteUnderActivityRecordedFolder(dvParentWorkingResource,
        activity, refreshActivity);
  }


  //called from checkoutAndDeleteUnderActivityRecordedFolder after the parent folder is checked out
  private void pureCheckoutAndDeleteUnderActivityRecordedFolder(
      IWorkingResource dvParentWorkingResource, IVfsActivity activity,
      boolean refreshActivity) throws VfsException
  {
    // Path under the parent working resource. For example, parent "/ws/wr/a" and name "x" give
    // "/ws/wr/a/x", and for a folder "/ws/wr/a/x/".
    String decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(
        dvParentWorkingResource.getDecodedPath(),
        PathUtilities.REMOTE_FILESERVICE) + getName();
    if (asFolder() != null) {
      decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(
          decodedAbsoluteRemotePath,
          PathUtilities.REMOTE_FILESERVICE);
    }
    VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().
        getCurrentProgressMonitor();

    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().
        getProxyFactory();
    IResource dvResourceForDelete = null;

    //kept outside the try block so the read timeout can be restored in finally
    IConnection connection = getConnection(m_dvVcr.getConnectionTemplID());
    // The current read timeout is saved so that finally can restore it. During the removal the
    // socket read timeout is 0, which the code names INFINITE_TIMEOUT.
    int oldReadTimeout = ((IConnectionTemplate) connection).getSocketReadTimeout();
    final int INFINITE_TIMEOUT = 0;

    connection.setSocketReadTimeout(INFINITE_TIMEOUT);
    try {
      if (asFile() != null) {
        dvResourceForDelete = proxyFactory.createFile(m_dvVcr.
            getConnectionTemplID(),
            decodedAbsoluteRemotePath,
            PathEncodingFlag.DECODED);
      }
      else if (asFolder() != null) {
        dvResourceForDelete = proxyFactory.createCollection(m_dvVcr.
            getConnectionTemplID(),
            decodedAbsoluteRemotePath,
            PathEncodingFlag.DECODED);

      }

      // Cancellation is checked after the proxy resource is built but before the removal request,
      // so a cancel here changes nothing remotely.
      if (currentProgressMonitor.isCanceled()) {
        VfsException e = new VfsException(VfsExceptionCategory.
                                          OPERATION_CANCELED);
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this,
                              (currentProgressMonitor.getCancellationReason() ==
                               null ?
                               e.getMessage() : (e.getMessage() +
                                                 currentProgressMonitor.
                                                 getCancellationReason())));
        throw e;
      }

      if (dvResourceForDelete != null) {
        dvResourceForDelete.remove();
      }
      else {
        new VfsException("dvResourceForDelete is null");
      }
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED,
                            this, null);
    }
    catch (VcmFailure vcmFailure) {

      //second trial: try to adjust bindings of the parent working collection
      boolean secondTrialSucceeded = false;
      // A 404 triggers one more attempt after adjusting the bindings of the parent working
      // collection. Any other status, or a failed second attempt, is thrown.
      if (vcmFailure.getStatusCode() ==
          HttpURLConnection.HTTP_NOT_FOUND) {
        VfsFolder parentFolder = (VfsFolder) getRealParent().asFolder();
        try {
          parentFolder.adjustBindindsOfWorkingCollection(
              dvParentWorkingResource);
          if (dvResourceForDelete != null) {
            dvResourceForDelete.remove();
          }
          else {
            new VfsException("dvResourceForDelete is null");
          }

          secondTrialSucceeded = true;
          VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED,
                                this,
                                null);
        }
        catch (VfsException e) {
          LogUtil.logCaughtException(LOCATION, e);
        }
        catch (VcmFailure vcmFailure1) {
          LogUtil.logCaughtException(LOCATION, vcmFailure1);
        }

      }

      if (!secondTrialSucceeded) {
        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                              this, vcmFailure.getMessage());
        throw new VfsException("Delete folder item failed" + " ( " +
                               vcmFailure.
                               getMessage() + " )" + ": " + getLocalPath(),
                               vcmFailure);
      }
    }
    finally {
      //restore the original read timeout
      connection.setSocketReadTimeout(oldReadTimeout);
    }

    // The activity is refreshed only on request. In every case it becomes the current activity.
    if (refreshActivity) {
      ( (VfsActivity) activity).refreshOpenActivityAndActivityElements();
    }
    m_workspace.setCurrentActivity(activity);

    // Server-only items have no local copy. For others the local file or folder is deleted and
    // file listeners are told, then the SyncDB entry's upload time is set to 1.
    if (getLocationState() !=
        VfsFolderItemLocationState.SERVER_ONLY) {
      if (m_localFile.exists()) {
        if (m_localFile.delete() == false) {
          VfsException e;
          if (asFile() != null) {
            e = new VfsException("Could not delete local file " +
                                 getLocalPath());
          }
          else {
            e = new VfsException("Could not delete local folder " +
                                 getLocalPath());
          }
          VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED,
                                this, e.getMessage());
          throw e;
        }
        else {
          if (asFile() != null) {
            getVfsManager().
                fireEventFolderItemContentChanged(getLocalPath(),
                IVfsFolderItemListener2.ContentChangeReasons.
                CHECKED_OUT_FOR_DELETE);
          }
        }
      }
      SyncEntry syncEntry = getOrReconstructSyncDBEntry();
      if (syncEntry != null) {
        syncEntry.setLocalUploadTime(1L);
      }
    }

    currentProgressMonitor.onProgress(1);
  }
    
    /**
     * Enum-style class with three shared instances that are compared by identity. The private
     * constructor prevents further values. The label only names the action.
     */
    static class ActionOnLocalDisc
    {
        static final ActionOnLocalDisc REMOVE_FILE_FROM_CLIENT = new ActionOnLocalDisc ("remove file");
        static final ActionOnLocalDisc RESYNC_CHECKED_OUT_FILE_VERSION = new ActionOnLocalDisc ("resync checked out file version");
        static final ActionOnLocalDisc DONT_CHANGE_FILE_CONTENT = new ActionOnLocalDisc ("dont change file content");
        
        private String m_action;
        private ActionOnLocalDisc (String action) { m_action = action; }
    }
    
   /**
    * Acquire and release connection
    */
    static IConnection getConnection (int connectionTemplateId) throws VfsException
    {
        // Acquires a connection from the pool and releases it at once with false, then returns the
        // object. Callers use it afterwards to read and set its socket read timeout.
        try
        {
            IConnectionPool pool = ConnectionPool.getInstance ();
            IConnection conn = pool.acquireConnection (connectionTemplateId);
            pool.releaseConnection (conn, false);
            return conn;
        }
        catch (OutOfConnectionsException e)
        {
            throw new VfsException (e.getMessage (), e);
        }
        catch (TemplateException e)
        {
            throw new VfsException (e.getMessage (), e);
        }
    }

	void checkOutForUndelete_preliminaryUncompleteImplementation (IVfsActivity activity) throws VfsException
	{
		// Undelete path: the item must be DELETED, the activity usable, and no local file may
		// exist. Open activities must also allow collision resolving, and the checkout uses mode
		// 2.
		getVfsManager().checkState();
		checkParameterState (activity);

		if (getLocationState() != VfsFolderItemLocationState.DELETED)
		{
			UnsupportedOperationException e = new UnsupportedOperationException ("Undelete is not possible because folder item is not deleted");
			VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}

		IVfsActivity properActivity = checkAndGetProperActivityForCheckout (activity);
		if (properActivity == null)
		{
			VfsException e = new VfsException ("Checkout for undelete is not possible because activity is closed");
			VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		if (properActivity != activity)
		{
			activity = properActivity;
		}

		if (this.asFile() != null && getLocalFile() != null && getLocalFile().exists())
		{
			VfsException e = new VfsException ("Undelete is not possible because local file already exists: ");
			VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}

		checkDiscardTargetVersionInOpenActivities (VfsActionType.UNDELETE);

		singleActivityArray[0] = ((VfsActivity) activity).getDeltaVActivity();
		ICheckedOutResource dvCheckedOutResource;
		try
		{
			dvCheckedOutResource = m_dvVcr.getAsVersionControlled().getAsCheckedIn().checkout (singleActivityArray, 2);
			VfsActionRecorder.log (VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, "Checked-out for undelete");
		}
		catch (VcmFailure vcmFailure)
		{
			VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
			throw new VfsException ("Checkout folder item failed", vcmFailure);
		}

		if (this.asFile() != null)
		{
			try
			{
				// For files the latest predecessor of the checkout must still be marked as
				// deleted. Otherwise another client has already undeleted it, and the own checkout
				// is removed before failing.
				IVersion dvCheckedOutPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor (dvCheckedOutResource.getAsWorkingResource(), (VfsWorkspace) getWorkspace());
				//another client has already undeleted: revert own checkout
				if (!dvCheckedOutPredecessor.markedAsDeleted())
				{
					try
					{
						dvCheckedOutResource.remove();
					}
					catch (VcmFailure removeFailure)
					{
						LogUtil.logException (LOCATION, removeFailure);
					}
					throw new VfsException ("Undelete was already done by another client");
				}
			}
			catch (VcmFailure vcmFailure)
			{
				try
				{
					dvCheckedOutResource.remove();
				}
				catch (VcmFailure removeFailure)
				{
					LogUtil.logException (LOCATION, removeFailure);
				}
				throw new VfsException ("Undelete failed because get checked-out version failed", vcmFailure);
			}
		}

		((VfsActivity) activity).addActivityElement (this);
		// The activity is added to the workspace's open activity cache unconditionally, not only
		// for its first item.
		m_workspace.addActivityToOpenActivityCache (activity);
	}
    
	public void uncheckout() throws VfsException 
	{
		//the virtual file system checkState
		getVfsManager().checkState(); 

		//to check if there are delta v workspace modifications
		try
		{
			// Uncheckout of all activities. It requires a modifiable workspace, a checked-out item
			// that is not DELETED, and for folders no children that are checked out for delete or
			// newly created.
			checkIsModifiable();
		}
		catch (VfsException ex)
		{
			VfsException e = new VfsException ("Uncheckout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}

		if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
		{
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is not checked-out");
			throw new VfsException ("Uncheckout not possible: Folder item is not checked out");
		}
		
		//check if folder item is deleted
		if (getLocationState() == VfsFolderItemLocationState.DELETED)
		{
		    VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is deleted");			
		    throw new VfsException ("Uncheckout not possible: folder item is deleted");
		}
		
		if (this.asFolder() != null)
		{
		    VfsFolder folder = (VfsFolder) this.asFolder();
			// Children are reloaded first so that the checks for pending deletes and creates see
			// the current folder contents.
			folder.refreshFolderItems ();
			if (folder.hasCheckedOutForDeleteFolderItems ())
			{
				VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder still has children that were checked-out for delete");
			    throw new VfsException ("Uncheckout is not allowed: folder still has children that were checked out for delete");
			}
			if (folder.hasNewCreatedFolderItems ())
			{
			    VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder still has children that were added to repository");
				throw new VfsException ("Uncheckout is not allowed: folder still has children that were added to the repository");		
			}
		}

		//get activities where this element was activity element
		HashMap previousActivities = new HashMap (m_activities);

		//begin the progress monitor
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
    
		// The cancel check comes after the validation and before any repository change.
		if (currentProgressMonitor.isCanceled())
		{
			VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : e.getMessage() + currentProgressMonitor.getCancellationReason());			
			throw e;
		}

		currentProgressMonitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
		currentProgressMonitor.onSubTaskBegin(this.getName());
            
		// Records whether pureUncheckout failed, so that finally only rewrites action log entries
		// after a failure.
		boolean exceptionOccured = false;
   try
   {
		/**
		 * Uncheckout Function
		 */
		try
		{
			// Removes the checkout in every activity. On failure, checkIfCanceledAndNotify lets
			// the progress monitor report a cancellation before the exception is rethrown.
			pureUncheckout();
		}
		catch (VfsException e)
		{
			exceptionOccured=true;
			currentProgressMonitor.checkIfCanceledAndNotify();
            throw e;
		}
   }
   finally 
   {
		// Iterates the copy of m_activities taken before the uncheckout, because the uncheckout
		// removes the entries from the live map.
		Iterator activityIterator = previousActivities.values().iterator();
		VersionedFileSystemManager vfsManager = this.getVfsManager();
      VfsActivity activity;
		IVfsActivityElement [] elements;
		VfsActionRecorder actionRecorder;
		ArrayList list;
		IVfsActionRecorder.ActionEntry entry;
		Object object;
		boolean found;
		int i, j;
		IVfsActionRecorder.ActionEntry newEntry;
		while (activityIterator.hasNext())
		{
			activity = (VfsActivity) activityIterator.next();
			vfsManager.fireEventActivityItemsAddedOrRemoved (activity);
			// After a failure, FAILED entries whose item is no longer an element of the activity
			// are rewritten as SUCCEEDED. Example: three items failed, but two were reverted
			// before the error; those two now show SUCCEEDED.
			if (exceptionOccured)
			{
				//failed entries whose items are no longer activity elements: FAILED->SUCCEEDED
				elements =  activity.getElements();
				actionRecorder = VfsActionRecorder.getInstance();
				list = actionRecorder.getAllActionEntries();
				for (i=0; i<list.size(); ++i)
				{
					entry = (IVfsActionRecorder.ActionEntry) list.get(i);
					object = entry.getInvolvedObject();
					if (object instanceof IVfsActivityRecordedFolderItem && entry.getStatus() == VfsActionStatus.FAILED)
					{
						found = false;	
						for (j=0; j<elements.length; ++j)
						{
							if (elements[j].getAsActivityRecordedFolderItem() != null && elements[j].getAsActivityRecordedFolderItem().getAbsoluteRemotePath().equalsIgnoreCase(((IVfsActivityRecordedFolderItem) object).getAbsoluteRemotePath()))
							{
								found=true;
								break;
							}					
						}	
						if (!found)
						{
							newEntry = new VfsActionEntry (entry.getType(), VfsActionStatus.SUCCEEDED, entry.getInvolvedObject(), entry.getDetails(), entry.getInvolvedType());							
							// The entry is replaced in place at index i, so the loop index stays
							// valid and the list keeps its order.
							list.remove (i);
							list.add (i, newEntry);							
						}
					}
				}
			}
		}
   }
		// One unit of progress is reported only when no exception escaped, since it comes after
		// the try block.
		currentProgressMonitor.onProgress(1);			
	}

	/**
	 * The public single-activity form resynchronises the checked-out file version on the local
	 * disc.
	 */
	public void uncheckout(IVfsActivity activity) throws VfsException
	 {
      //the virtual file system checkState
		getVfsManager().checkState(); 
		
		//check activity
      checkParameterState (activity);
	
		//forward to:
		uncheckout (activity, ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
	 }
	
	void uncheckout (IVfsActivity activity, ActionOnLocalDisc handleLocalFile) throws VfsException 
	{
		//to check if there are delta v workspace modifications
		try
		{
			// Same checks as the all-activities form, plus the item must be checked out in the
			// given activity, looked up by its remote path.
			checkIsModifiable();
		}    
		catch (VfsException ex)
		{
			VfsException e = new VfsException ("Uncheckout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
			
		if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
		{
	    	VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is not checked-out");
			throw new VfsException ("Uncheckout not possible: Folder item is not checked out");
		}
		
		if (m_activities.get (activity.getAbsoluteRemotePath()) == null)
		{
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is not checked-out in the specified activity");
			throw new VfsException ("Uncheckout not possible: Folder item is not checked-out in the specified activity");
		}
		
		//check if folder item is deleted
		if (getLocationState() == VfsFolderItemLocationState.DELETED)
		{
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder item is deleted");
			throw new VfsException ("Uncheckout not possible: folder item is deleted");
		}
		
		if (this.asFolder() != null)
		{
			VfsFolder folder = (VfsFolder)this.asFolder();	
			// Children are checked only for this activity, so pending changes of children in other
			// activities do not block this uncheckout.
			if (folder.hasCheckedOutForDeleteFolderItems ((VfsActivity) activity ))
			{
				VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder still has children that were checked-out for delete");
			   throw new VfsException ("Uncheckout is not allowed: folder still has children that were checked out for delete");
			}
			if (folder.hasNewCreatedFolderItems ((VfsActivity) activity ))
			{
				VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, "Folder still has children that were added to repository");
				throw new VfsException ("Uncheckout is not allowed: folder still has children that were added to the repository");		
			}
		}
				
		//begin the progress monitor
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
		if (currentProgressMonitor.isCanceled())
		{
			VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, currentProgressMonitor.getCancellationReason() == null ? e.getMessage() : e.getMessage() + currentProgressMonitor.getCancellationReason());
			throw e;
		}
		currentProgressMonitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
		currentProgressMonitor.onSubTaskBegin(this.getName());

		boolean exceptionOccured = false;
		// The activity-specific pureUncheckout removes the remote checkout and then refreshes the
		// local disc according to handleLocalFile.
		try
		{
			/**
		 	* Uncheckout Function
		 	*/
			pureUncheckout((VfsActivity) activity, handleLocalFile);
		}
		catch (VfsException e)
		{
			exceptionOccured=true;
			currentProgressMonitor.checkIfCanceledAndNotify();
			throw e;
		}
		finally
		{
			//refresh internal states of all activity items for this activity
			if (!getMacroLock())
			{
				// Without a macro lock the internal state is refreshed in finally, even after a
				// failure. The activity entry and resources are then dropped from this item
				// whether or not the remote removal succeeded.
				refreshInternalStateAfterUncheckout ((VfsActivity)activity);
	
				VersionedFileSystemManager vfsManager = getVfsManager();	
				vfsManager.fireEventActivityItemsAddedOrRemoved (activity);
				if (exceptionOccured)
				{
					//failed entries whose items are no longer activity elements: FAILED->SUCCEEDED
					IVfsActivityElement [] elements =  activity.getElements();
					VfsActionRecorder actionRecorder = VfsActionRecorder.getInstance();
					ArrayList list = actionRecorder.getAllActionEntries();
					for (int i=0; i<list.size(); ++i)
					{
						IVfsActionRecorder.ActionEntry entry = (IVfsActionRecorder.ActionEntry) list.get(i);
						Object object = entry.getInvolvedObject();
						if (object instanceof IVfsActivityRecordedFolderItem && entry.getStatus() == VfsActionStatus.FAILED)
						{
							boolean found = false;	
							for (int j=0; j<elements.length; ++j)
							{
								if (elements[j].getAsActivityRecordedFolderItem() != null && elements[j].getAsActivityRecordedFolderItem().getAbsoluteRemotePath().equalsIgnoreCase(((IVfsActivityRecordedFolderItem)object).getAbsoluteRemotePath()))
								{
									found=true;
									break;
								}					
							}	
							if (!found)
							{
								IVfsActionRecorder.ActionEntry newEntry = new VfsActionEntry (entry.getType(), VfsActionStatus.SUCCEEDED, entry.getInvolvedObject(), entry.getDetails(), entry.getInvolvedType());							
								list.remove (i);
								list.add (i, newEntry);							
							}
						}
					}
				}
			}
			// One unit of progress is reported in finally, so it is counted even when the
			// uncheckout fails.
			currentProgressMonitor.onProgress(1);
		}
	}
				
	private void pureUncheckout () throws VfsException
	{
		// Iterates a copy, because refreshInternalStateAfterUncheckout removes entries from
		// m_activities and changing the map while iterating it would break the iterator.
		Iterator activityIterator = new ArrayList(m_activities.values()).iterator();
		while(activityIterator.hasNext())
		{
			VfsActivity activity = (VfsActivity) activityIterator.next();
			//if a macro operation is in progress -- only log the revert command
			if (m_macroLock)
			{
				// In macro mode a revert command is recorded for the working resource, or else for
				// the created resource. The method then returns after the first activity.
				IWorkingResource dvWorkingResource = getDvWorkingResource (activity);
				IResource resourceToBeReverted = dvWorkingResource;
				if (resourceToBeReverted == null)
				{
					resourceToBeReverted = getDvNewResource (activity);
				}
				((VFSOperationsManager) VFSOperationsManager.getInstance()).createRevertCommandForOperation 
				(this, resourceToBeReverted, activity, m_operation);
				return;
			}
			// Each activity is reverted remotely and then cleaned up locally before the next
			// activity.
			pureUncheckout (activity);
			refreshInternalStateAfterUncheckout (activity);
		}
	}
	
	void pureUncheckout (VfsActivity activity) throws VfsException
	{
		//if a macro operation is in progress -- only log data		
		if (m_macroLock)
		{
			IWorkingResource dvWorkingResource = getDvWorkingResource (activity); 	
		   IResource resourceToBeReverted = dvWorkingResource;
		   if (resourceToBeReverted == null)
		   {
		   	resourceToBeReverted = getDvNewResource (activity);
		   }
			//log the revert command and return 
			((VFSOperationsManager) VFSOperationsManager.getInstance()).createRevertCommandForOperation 
			(this, resourceToBeReverted, activity, m_operation);
		}
		else
		{
			// Without a macro lock, the revert removes the remote checkout and resynchronises the
			// checked-out file version locally.
			pureUncheckout (activity, ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
		}
	}

	void pureUncheckout (VfsActivity activity, ActionOnLocalDisc handleLocalFile) throws VfsException
	{
		//isExclusive is taken here before the dvWorkingResource remove()
		boolean exclusive = isExclusiveCheckedOut();

		try
		{
			// The working resource is removed when present. Otherwise the activity holds a created
			// resource, whose removal undoes the create.
			IWorkingResource dvWorkingResource = getDvWorkingResource (activity);
			
			//if a macro operation is in progress -- only log data		
			if (m_macroLock)
			{
				IResource resourceToBeReverted = dvWorkingResource;
				if (resourceToBeReverted == null)
				{
					resourceToBeReverted = getDvNewResource (activity);
				}
				//log the revert command and return 
				((VFSOperationsManager) VFSOperationsManager.getInstance()).createRevertCommandForOperation 
				(this, resourceToBeReverted, activity, m_operation);

				return;
			}
			else
			{
				//remove the working resource (folder and its items or delete)
				if (dvWorkingResource != null)
				{
		 			// Removing the working resource reverts the checkout remotely. For folders the
		 			// success log says that added or deleted children are reverted with it.
		 			dvWorkingResource.remove();
				}
				else
				{
					ICreatedResource dvNewResource = getDvNewResource (activity);
			 		dvNewResource.remove();
				}
				
				VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.SUCCEEDED, this, (this.asFolder() != null ? "Folder and its folder items which were added or deleted" : null));
			}
		}
		catch (VcmFailure vcmFailure)
		{
			VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, vcmFailure.getMessage());
			throw new VfsException ("Uncheckout the folder item failed", vcmFailure);
		}

	 	//update the orig resource if it was exclusive - exclusive functionality
		if (exclusive)
		{
		   try
		   {
			   // An exclusive lock also needs its local marker on the VCR cleared. A failure here
			   // is only logged.
			   getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate (null);
		   }
		   catch (VcmFailure e)
		   {
			   LogUtil.logCaughtException (LOCATION, e);
		   }
		}
		// The local disc is refreshed before refreshInternalStateAfterUncheckout resets the
		// activity state. The state read there therefore still tells whether the item was checked
		// out for edit or for delete.
		refreshLocalFileSystemAfterUncheckout (handleLocalFile);
	}

	void refreshLocalFileSystemAfterUncheckout () throws VfsException
	{
		// Default handling: resynchronise the checked-out file version.
		refreshLocalFileSystemAfterUncheckout (ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
	};


  /**
   * Handles files that are managed by client, so they have to be removed or
   * the checked out version must be reloaded. 
   */
  void refreshLocalFileSystemAfterUncheckout(ActionOnLocalDisc handleLocalFile) 
    throws VfsException {
    
    // Unmounted items have no local disc content. Items checked out for create keep their local
    // files, since the local content existed before the create.
    if (!isMounted()) {
      return;
    }
    
    // nothing to do on the local disc for items checked out for create
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      return;
    }
      
    // Edited files are resynchronised, removed from the client, or just set read-only, depending
    // on the requested action. Edited folders need nothing.
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      if (asFile() != null) {
        if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {
          ((VfsFile) asFile()).resyncCheckedOutVersion();
        } else if (handleLocalFile == ActionOnLocalDisc.REMOVE_FILE_FROM_CLIENT) {
          ((VfsFile) asFile()).removeCheckedOutVersionFromClient();
        } else {
          // Must be 'DONT_CHANGE_FILE_CONTENT'
          getLocalFile().setReadOnly(); // Don't change file content
        }
      }
      return;
    }

    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      
      // A delete checkout of a server-only item had no local copy, so nothing is restored.
      if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
        // no local item to restore
        return;
      }
    
      // restore file 
      if (asFile() != null) {
        // The deleted file is first recreated empty, which fails if something already exists at
        // the path, and then filled by resynchronising the checked-out version.
        if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {
          try {
            if (!m_localFile.createNewFile()) {
              throw new VfsException("Recreate local file failed: " +
                "can't overwrite existing file: " + getLocalPath());
            }
          } catch (IOException e) {
            throw new VfsException("Recreate local file failed: " +
              getLocalPath(), e);
          }
          ((VfsFile) asFile()).resyncCheckedOutVersion();
        } 
      // restore folder
      } else if (asFolder() != null) {
        // A deleted folder is recreated with mkdirs only for the resync action. Other actions
        // leave it absent.
        if (handleLocalFile == ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION) {
          m_localFile.mkdirs();
        }
      // Something went wrong...
      } else { 
        throw new VfsException("Internal error: illegal state of " +
          "folder item that is checked out for delete: " + getLocalPath());
      }
    }
    return;
  }

  


  /**
   * Refresh internal state of this folder item
   * after the folder item was unchecked out for a certain activity.
   * @param activity IVfsActivity for which temporary resources should be deleted
   * @throws VfsException
   */
  private void refreshInternalStateAfterUncheckout(VfsActivity activity) throws VfsException {
    // Order: drop the resources and the activity entry of this item, mark its activity element
    // invalid, let the activity refresh its own state, then clean the SyncDB entry.
    refreshFolderItemStateAfterUncheckout(activity);
    // invalidate activity element (and also activity)
    IVfsActivityElement activityElement = activity.getActivityElement(getAbsoluteRemotePath());
    if (activityElement != null) {
      ((VfsActivityElement) activityElement).setInvalid(true);
    }
    // refresh internal activity state
    activity.refreshActivityStateAfterUncheckout(this);

    refreshSyncDBEntryAfterUncheckout();
  }

  /**
   * The entry is cleaned only when no activity is left. A synced entry loses its upload mark, and
   * for files the remote sync time is copied to the Mget store. An entry that was never synced, as
   * for a reverted create, is removed.
   */
  void refreshSyncDBEntryAfterUncheckout() {
    if (!isMounted()) {
      return;
    }

    // no checked out file any more, hence the entry in the SyncDB should not be marked as modified
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      SyncDB syncDB = getSyncDB();
      SyncEntry syncEntry = syncDB == null ? null : syncDB.getEntry(getLocalPath());
      if (syncEntry != null) {
        if (syncEntry.isSynced()) {
          syncEntry.resetUploadTimestamp();
          if (asFile() != null) {
            syncDB.getSyncDbMget().setLastRemoteSyncTime(getLocalPath(), syncEntry.getRemoteSyncTime());
          }
        } else {
          syncDB.removeEntry(getLocalPath());
        }
      }
    }
  }


  /**
   * Refresh internal state of VfsFolderItem
   * after the folder item was unchecked out for a certain activity.
   * */    
  void refreshFolderItemStateAfterUncheckout(VfsActivity activity) throws VfsException {
    // Clear DeltaV clientside object.
    if (null == removeDvWorkingResource(activity)) {
      // no working resource, so the temporary resource is a new one
      removeDvNewResource(activity);
    }

    // invalidate state
    removeActivityAndResetActivityState(activity);
  }

  // @see folderitem#setProperty
  public void setProperty(String name, String value, IVfsActivity activity) throws VfsException {  
    // Checks the manager state, activity, workspace and modifiability, and the collision
    // precondition of all open activities, then delegates to the properties feature.
    getVfsManager().checkState();

    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());

    try {
      checkIsModifiable();
    } catch (VfsException e) {
      VfsException ex = new VfsException("Setting property is not allowed because workspace " + 
        "is not modifiable", e);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }

    // throws VfsException if external client still has target version open
    checkDiscardTargetVersionInOpenActivities(VfsActionType.UNSPECIFIED);

    getVfsManager().getPropertiesFeature().setProperty(this, name, value, activity);
  }

  // @see folderitem#removeProperty
  public void removeProperty(String name, IVfsActivity activity) throws VfsException {  
    // Same checks as setProperty. The item is then checked out as needed, and the property is
    // removed on the newest resource of this activity.
    getVfsManager().checkState();

    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());
            
    try {
      checkIsModifiable();
    } catch (VfsException e) {
      VfsException ex = 
        new VfsException("Removing property is not allowed because workspace is not modifiable", e);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }

    // throws VfsException if external client still has target version open
    checkDiscardTargetVersionInOpenActivities(VfsActionType.UNSPECIFIED);

    ensureCheckoutForPropertyHandling(activity);

    // And finally remove property remotely        
    internalRemoveProperty(getNewestDeltaVResource((VfsActivity) activity), name);
  }

  /**
   * Declared by name; see next.
   */
  void ensureCheckoutForPropertyHandling(IVfsActivity activity) throws VfsException {
    // force checkout (which needs a valid activity parameter)
    if (activity == null) {
      // A checkout may be needed, and that requires an activity, so null is refused here.
      throw new IllegalArgumentException("Parameter activity must be non-null.");
    }

    // a deleted folder item cannot be changed
    if (getLocationState() == VfsFolderItemLocationState.DELETED) {
      throw new VfsException("Folder item cannot be changed, because it is deleted");
    }

    // Items checked out for delete cannot take property changes, because their working resource
    // represents a removal.
    if (asActivityRecordedFolderItem().getActivityState() == 
        VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      throw new VfsException(
        "Folder item cannot be changed, because it is checked out for delete");
    }


    // Folders must be checked out in exactly this activity. Files are checked out only when not
    // checked out at all, so a file checked out in another activity is left as it is.
    if (this instanceof IVfsFolder) {
      IVfsActivity[] activities = getOpenActivities();
      for (int i = 0; i < activities.length; ++i) {
        if (activity == activities[i]) {
          return;
        }
      }
      checkOutForEdit(activity);
    } else {
      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        checkOutForEdit(activity);
      }
    }
  }

  public IVfsVersionHistory refreshAndGetVersionHistory() {
    getVfsManager().checkState();

    IVfsVersionHistory result = null;

    // The history comes from the synced version when there is one, otherwise from the VCR if it is
    // versioned. Failures are logged and give null.
    if (null != getSyncedVersion()) {
      result = getSyncedVersion().getVersionHistory();
    } else {
      try {
        IResource res = m_dvVcr;
        if (res != null && res.isVersioned()) {
          result = new VfsVersionHistory(getVfsManager(), 
              res.getAsVersionControlled().getVersionHistory());
        }
      } catch (VcmFailure e) {
        LogUtil.logException(LOCATION, e);
      } catch (VfsException e) {
        LogUtil.logCaughtException(LOCATION, e);
      }
    }

    return result;
  }


  // not implemented, always returns null
  public IVfsVersion refreshAndGetVersion(String versionSequenceNumber) {
    // Returns null for any sequence number after the manager state check.
    getVfsManager().checkState();

    // TODO: implement
    return null;
  }


  /*
   * returns any of the new resources, or null if there is none
   */
  ICreatedResource getDvNewResource() {
    // Returns whichever created resource the HashMap iterator yields first. That is well defined
    // only while at most one activity holds a created resource.
    if (m_dvNewResources.size() == 0) {
      return null;
    } else {
      Iterator i = m_dvNewResources.values().iterator();
      return (ICreatedResource) i.next();
    }
  }


  // for internal use only
  ICreatedResource getDvNewResource(VfsActivity activity) {    
    // Direct lookup by the activity object, as stored by addDvNewResource.
    return (ICreatedResource) m_dvNewResources.get(activity);
  }    

  Iterator getDvNewResources() {
    return m_dvNewResources.values().iterator();
  }

  // for internal use only
  IWorkingResource getDvWorkingResource() {
    // Same first-value rule as getDvNewResource. Files hold at most one working resource unless
    // addActivityAndActivityState logged a second activity.
    if (m_dvWorkingResources.size() == 0) {
      return null;
    } else {
      Iterator i = m_dvWorkingResources.values().iterator();
      return (IWorkingResource) i.next();
    }
  }


  // for internal use only
  IWorkingResource getDvWorkingResource(VfsActivity activity) {
    return (IWorkingResource) m_dvWorkingResources.get(activity);
  }
  // for internal use only
  Iterator getDvWorkingResources() {
    return m_dvWorkingResources.values().iterator();
  }


  public IVfsVersion refreshAndGetVersion() throws VfsException {
    getVfsManager().checkState(); 
    // Without a VCR there is no version to report.
    if (null == m_dvVcr) {
      return null;
    }

    VfsVersion result = null;
    // Unmounted items use the active version in the repository. Mounted items use the version URL
    // stored in their SyncDB entry, and without an entry the active version again.
    if (!isMounted()) {
      try {
        result = new VfsVersion(getVfsManager(),
            m_dvVcr.getAsVersionControlled().getActiveVersion());
      } catch (VcmFailure e) {
        throw new VfsException("Get current version from repository failed", e);
      }
    } else {
      SyncDB syncDb = getSyncDB();
      SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
      if (syncEntry != null) {
        String versionUrl = syncEntry.getVersionUrl();

        // An empty URL or "UNKNOWN_VERSION_URL" means the entry holds no real sync data, so the
        // user is asked to sync again.
        if (versionUrl == null || 
            versionUrl.length() == 0 ||
            versionUrl.equals("UNKNOWN_VERSION_URL")) {
          throw new VfsException("Get version failed because of missed sync data, please sync again");
        }

        IVersion dvVersion = null;
        try {
          URL url = new URL(versionUrl);
          IResourceFactory factory = ResourceFactoryManager.getInstance().
          getProxyFactory();
          dvVersion = factory.createVersion(
              m_dvVcr.getConnectionTemplID(), 
              url.getPath(), 
              PathEncodingFlag.ENCODED);
        } catch (MalformedURLException e) {
          throw new VfsException("Internal error: Get version failed because of malformed URL", e);
        } catch (VcmFailure e) {
          throw new VfsException("Get DeltaV version resource failed", e);
        } 
        result = new VfsVersion(getVfsManager(), dvVersion); 
      } else {
        try {
          result = new VfsVersion(getVfsManager(),
              m_dvVcr.getAsVersionControlled().getActiveVersion());
        } catch (VcmFailure e) {
          throw new VfsException("Get DeltaV version resource failed", e);
        }
      }
    }
    return result;
  }

  public String getBrowsePath() throws VfsException {
    getVfsManager().checkState();
    int connectionTemplateId = getConnectionTemplateId();
    return getBrowsePath(connectionTemplateId);
  }

  // for internal use
  String getBrowsePath(int connectionTemplateId) throws VfsException {
    // The first browse root with the same connection template whose path prefixes this item's path
    // wins. Example: root "/ws/" (length 4) and path "/ws/a/b" give substring(3), which is "/a/b"
    // and keeps the leading separator. Without a match the result is null.
    IVfsRemoteLocator[] browseRootLocators = getWorkspace().getContext().getBrowseRootRemoteLocators();
    for (int i = 0; i < browseRootLocators.length; ++i) {
      IVfsRemoteLocator locator = browseRootLocators[i];
      if (locator.getConnectionTemplateId() == connectionTemplateId) {
        if (getPath().startsWith(locator.getAbsoluteRemotePath())) {
          return getPath().substring(locator.getAbsoluteRemotePath().length() - 1);
        }
      }
    }
    return null;
  }

  /** Refresh internal state of VfsFolderItem
   * after check in of given version.*/  
  void refreshInternalStateAfterCheckin(String oldPath, VfsVersion version, 
                                        VfsActivity activity) throws VfsException {

    // true if item is deleted 
    boolean is_deleted = false;

    // check whether the working resource was marked for deletion
    IWorkingResource res = getDvWorkingResource(activity);
    // A working resource marked for deletion means this checkin removed the item. If the check
    // itself fails, the activity and working resource are dropped before throwing.
    if (res != null) {
      try {
        if (res.markedForDeletion()) {
          is_deleted = true;
        } 
      } catch (VcmFailure e) {
        // If the deletion check fails, the activity and its working resource are dropped here and
        // the failure is thrown.
        removeActivityAndResetActivityState(activity);
        removeDvWorkingResource(activity);
        throw new VfsException("Check if DeltaV resource was deleted failed", e);
      }
    }

    // If vcr doesn't yet exist (= checked in for create), create it for future use.
    // Otherwise just update it (the current Java VCR object might be outdated) 
    boolean is_initialCheckIn = false;
    // No VCR means this is the initial checkin of a created item, so a VCR is built at oldPath. A
    // deleted item gets a VCR at the path VfsSpecialPaths gives for a deleted VCR of its object
    // id.
    try {
      if (null == m_dvVcr) {
        is_initialCheckIn = true;
        m_dvVcr = createVcrResource(oldPath, m_workspace.getConnectionTemplateId());
      } else if (is_deleted) {
        m_dvVcr = createVcrResourceWithStateIndependentHref();
      }

      if (m_dvVcr != null) {
        // The VCR is told locally about the new version, whether this was an initial checkin, and
        // the DeltaV activity, so no reload from the repository is needed.
        m_dvVcr.getAsVersionControlled().localUpdate(version.getDvVersion(), 
                                                     is_initialCheckIn, activity.getDeltaVActivity());
      }

    } catch (VcmFailure e) {
      // final cleanup
      removeActivityAndResetActivityState(activity);
      removeDvNewResource(activity);

      throw new VfsException("Get DeltaV resource failed", e);
    }

   
    // The checked-in version becomes the synced version, firing a version event if its URL
    // changed.
    setSyncedVersion(version);
                  
    VfsVersion activeVersion = null;
    // A deleted item has no active version. If reading it fails, the checked-in version is used
    // instead, so the comparison below sees equal paths.
    if (!is_deleted) {
      try {
        activeVersion = new VfsVersion(getVfsManager(),
            m_dvVcr.getAsVersionControlled().getActiveVersion());
      } catch (VcmFailure e) {
        LogUtil.logCaughtException(LOCATION, new VfsException("Get active version for checked in folder item failed: " + getLocalPath(), e));
        // TODO: return internal error
        activeVersion = version; 
      }
    }
    setActiveVersion(activeVersion);

    // remove any checked out versions if available      
    if (removeDvWorkingResource(activity) == null) {
      // no working resource, so remove the new resource
      removeDvNewResource(activity);
    }

    // update location state      
    if (is_deleted) {
      // Example: version path "/v/7" equal to the active version path "/v/7" gives
      // SYNCED_TO_LATEST, while active "/v/8" gives SYNCED_TO_FORMER. A deletion always gives
      // DELETED.
      setLocationState(VfsFolderItemLocationState.DELETED);
    } else if (version.getPath().equals(activeVersion.getPath())) {
      setLocationState(VfsFolderItemLocationState.SYNCED_TO_LATEST);
    } else {
      setLocationState(VfsFolderItemLocationState.SYNCED_TO_FORMER);
    }
    
    
    // final state update and cleanup
    removeActivityAndResetActivityState(activity);        
  }

  // creates a DeltaV VCR resource
  static IResource createVcrResource(String remoteVcrPath, int connectionTemplateId) throws VfsException {
    // Proxy VCR with a DECODED path. Failures are reported with the path in the message.
    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
    IResource resource = null;
    try {
      resource = proxyFactory.createVCR(
          connectionTemplateId, remoteVcrPath, PathEncodingFlag.DECODED);
    } catch (VcmFailure e) {
      throw new VfsException("Internal error: Creating DeltaV resource failed: " + remoteVcrPath, e);
    }
    return resource;
  }

  
  /**
   * Creates a DeltaV VCR resource for a given workspace, the remote 
   * path for the VCR is state independent. 
   * 
   */
  private IResource createVcrResourceWithStateIndependentHref() throws VfsException {
    // Uses this item's workspace and object id.
    return createVcrResourceWithStateIndependentHref(m_workspace, getObjectID());
  }

  /**
   * Creates a DeltaV VCR resource for a given workspace, the remote 
   * path for the VCR is state independent.
   * 
   */
  static IResource createVcrResourceWithStateIndependentHref(VfsWorkspace workspace, String objectID)
    throws VfsException {
      
    // The VCR path depends only on the workspace and object id, not on where the item currently
    // lives, so it stays valid after a deletion or move.
    String remoteVcrPath = 
      VfsSpecialPaths.getAbsoluteRemotePathOfDeletedVcr(workspace, objectID);

    return createVcrResource(remoteVcrPath, workspace.getConnectionTemplateId());
      
  }

  /**
   * Former name of createVcrResourceWithStateIndependentHref, still called by SyncRemoveFeature and
   * VfsIntegrateCollision.
   */
  static IResource createDeletedVcrResource(VfsWorkspace workspace, String objectID) throws VfsException {
    return createVcrResourceWithStateIndependentHref(workspace, objectID);
  }

  // @see folderitem#getUrl
  public String getUrl() throws VfsException {
    // The superclass URL is preferred. Otherwise the URL is built from the workspace URL and the
    // XCM path of the working or created resource. The warning only goes to the log.
    getVfsManager().checkState();
    String url = super.getUrl();
    if (url != null) {
      return url;
    }

    Logbook.getWarnChapter(Logbook.LOG_ONLY).println("No VCR and no local file.");

    // get from working/new resource
    IResource res = getDvWorkingResource();
    if (res == null) {
      res = getDvNewResource();
    }
    if (res != null) {
      String wsUrl = ((VfsWorkspace) getWorkspace()).m_dvVcr.getPersistentURL();
      try {
        IProperty xcmPath = res.getProperty(VfsXcmProperty.XCM_PATH_PROPERTY_NAME);
        // Example: workspace URL "W" plus separator, plus the encoded XCM path "/a b" without its
        // first character, gives "W/" followed by the encoded form of "a b".
        if (xcmPath != null && xcmPath.getValue() != null) {
          return PathUtilities.assureTrailingSeparator(
              wsUrl, PathUtilities.REMOTE_FILESERVICE) 
              + Encoder.encodePath(xcmPath.getValue().substring(1));
        }
      } catch (VcmFailure e) {
        LogUtil.logException(LOCATION, e);
      }
    }

    // Reached when there is no superclass URL, no checked-out resource, or its XCM path is missing
    // or failed to load. The result is null.
    Logbook.getErrorChapter(Logbook.LOG_ONLY).println("No VCR and " +
    "no local file and getting URL via new or working resource failed.");
    return null;
  }

  // For internal use
  IResource getAnyInitializedDvResource() {
    // Only the first working resource and then the first created resource are considered, and each
    // must already be initialized. Uninitialized ones are not loaded here.
    IResource result = super.getAnyInitializedDvResource();
    // try to get from working resources
    if (result == null) {
      if (m_dvWorkingResources != null && m_dvWorkingResources.size() > 0) {
        IResource res = (IResource) m_dvWorkingResources.values().iterator().next();
        if (res != null && res.isInitialized()) {
          result = res;
        }
      }
    }
    // try to get from new resources
    if (result == null) {
      if (m_dvNewResources != null && m_dvNewResources.size() > 0) {
        IResource res = (IResource) m_dvNewResources.values().iterator().next();
        if (res != null && res.isInitialized()) {
          result = res;
        }
      }
    }
    return result;
  }

  // For internal use only
  IResource getNewestDeltaVResource() {
    // try to get from new resources
    ICreatedResource res = getDvNewResource();
    // Priority: created resource, working resource, synced version, then whatever the superclass
    // considers newest.
    if (res != null) {
      return res;
    }

    // try to get from working resources
    IWorkingResource workingRes = getDvWorkingResource();
    if (workingRes != null) {
      return workingRes;
    }
    if (getSyncedVersion() != null) {
      return ((VfsVersion) getSyncedVersion()).getDvVersion();
    }

    return super.getNewestDeltaVResource();
  }

  // For internal use only
  IResource getNewestDeltaVResource(VfsActivity activity) {
    // try to get from new resources
    ICreatedResource res = getDvNewResource(activity);
    // Same priority, restricted to this activity's created and working resources. The synced
    // version and superclass fallback are shared by all activities.
    if (res != null) {
      return res;
    }

    // try to get from working resources
    IWorkingResource workingRes = getDvWorkingResource(activity);
    if (workingRes != null) {
      return workingRes;
    }
    if (getSyncedVersion() != null) {
      return ((VfsVersion) getSyncedVersion()).getDvVersion();
    }

    return super.getNewestDeltaVResource();
  }

  
  // like getNewestDeltaVResource(), but without looking at the synced version
  IResource _performance_hack_getNewestDeltaVResource() {
    // Same as getNewestDeltaVResource() but without the synced version step, so it can return the
    // superclass resource even when a synced version exists.
    ICreatedResource res = getDvNewResource();
    if (res != null) {
      return res;
    }

    // try to get from working resources
    IWorkingResource workingRes = getDvWorkingResource();
    if (workingRes != null) {
      return workingRes;
    }
    return super.getNewestDeltaVResource();
  }

  public IVfsContext getContext() {
    // The context is the workspace's. The manager state check runs first, so a released manager
    // fails here.
    getVfsManager().checkState();
    return getWorkspace().getContext();
  }
  
    //
    // interface method
    //
    public void forceUpload() throws VfsException
    {
        // Checks the manager state and modifiability. Deleted items and items checked out for
        // delete are skipped silently.
        getVfsManager().checkState();
        try {
            checkIsModifiable();
        }
        catch (VfsException ex) {
            VfsException e = new VfsException ("Upload is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log (VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;             
        }
        if (getLocationState() == VfsFolderItemLocationState.DELETED ||
            getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            return;
        }
        // for folders the upload is forced for all contained items
        // if file
        IVfsFile vfsFile = this.asFile();
        // Only checked-out files are uploaded. A file that is not checked out falls through to the
        // folder check and then ends with nothing done.
        if (vfsFile != null  && getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            ((VfsFile)vfsFile).pureUnconditionalFileUpload();
            return ;
        }

        IVfsFolder vfsFolder = this.asFolder();
        if (vfsFolder != null)
        {
                // Folders upload recursively. Each child first gets this item's macro lock and
                // operation, so the children join the same macro.
                IVfsFolderItem[] children  = vfsFolder.getFolderItems();
                for (int i = 0; i < children.length; i++)
                {
                    VfsActivityRecordedFolderItem folderItem = ( (VfsActivityRecordedFolderItem )children[i]);
                    folderItem.setMacroLock (getMacroLock(), getOperation() );
                    folderItem.forceUpload();
                }
         }
     }


    //
    // interface method
    //
    public void upload() throws VfsException
    {
        // Single-item upload refuses folders. Files upload only while checked out, and otherwise
        // return without doing anything.
        getVfsManager().checkState(); 
        try {
            checkIsModifiable();
        }
        catch (VfsException ex) {
            VfsException e = new VfsException ("Upload is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log (VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;             
        }
        if (getLocationState() == VfsFolderItemLocationState.DELETED ||
            getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            return;
        }
        if (asFolder() != null)
        {
            VfsException e = new VfsException ("Upload is not available for folder hierarchy, please use upload on activity instead");
            VfsActionRecorder.log (VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;
         }
        else {
            IVfsFile vfsFile = this.asFile();
            if (vfsFile != null  && getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                ((VfsFile)vfsFile).pureFileUpload();
            }
            return ;
        }
     }

    
     /**
     * Sets (but does not refresh) the active version.
     * @param version     version to be set as active version
     */
    private void setActiveVersion (IVfsVersion version)
    {
        // The cast requires a VfsVersion or null. No event is fired, unlike setSyncedVersion.
        m_vfsActiveVersion = (VfsVersion)version;
    }


    //
    // interface method
    //
    /** {@inheritDoc} */
    public IVfsVersion getActiveVersion() throws VfsException
    {
        getVfsManager().checkState(); 
        try {
            // No VCR or a deleted VCR means no active version. The cached version is refreshed
            // only when missing or when its URL differs from the VCR's current active version URL.
            if (m_dvVcr == null || isDvResourceDeleted (m_dvVcr))
            {
                m_vfsActiveVersion = null;
            }
            else {
                if (m_vfsActiveVersion != null)
                {
                   if( ! m_vfsActiveVersion.getUrl().equals(m_dvVcr.getAsVersionControlled().getActiveVersion().getPersistentURL()))
                   {
                       refreshActiveVersion();
                   }
                }
                else {
                    refreshActiveVersion();
                }
            }
        } catch (VcmFailure vcwuiFailure)
        {
            throw new VfsException ("Get version that is active in workspace " + getWorkspace().getBrowsePath() +
                                " failed: " + getBrowsePath() , vcwuiFailure);
        } catch (VfsException e)
        {
            throw e;
        }
        return m_vfsActiveVersion;
    }

    
    IVfsVersion refreshActiveVersion () throws VfsException
    {
        // Unconditionally rebuilds the cached active version from the VCR, or clears it when there
        // is no VCR or the VCR is deleted.
        if (m_dvVcr == null || isDvResourceDeleted (m_dvVcr))
        {
            m_vfsActiveVersion = null;
        }
        else {
                try {
                    m_vfsActiveVersion = new VfsVersion(getVfsManager(), m_dvVcr.getAsVersionControlled().getActiveVersion());
                 }
                 catch (VcmFailure e)
                 {   
                            throw new VfsException ("Get version that is active in workspace " + getWorkspace().getBrowsePath() +
                                " failed: " + getBrowsePath() , e);
                 }
         }
        return m_vfsActiveVersion;
    }
    
    
     //
    // interface method
    //
    public void forceDownload() throws VfsException
    {
        // Forced download skips the usual freshness checks inside VfsFile.download.
        getVfsManager().checkState(); 
        try {
            checkIsModifiable();
        }
        catch (VfsException ex) {
            VfsException e = new VfsException ("Download is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log (VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;             
        }

        internaldownload (true);
     }

   //
    // interface method
    //
    public void download() throws VfsException
    {
        // Normal download; the flag passed on is false.
        getVfsManager().checkState(); 
        try {
            checkIsModifiable();
        }
        catch (VfsException ex) {
            VfsException e = new VfsException ("Download is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log (VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;             
        }

        internaldownload (false);
    }
        
      
    private void internaldownload (boolean forceDownload)  throws VfsException
    {
        // Deleted items and items checked out for delete are skipped silently. Folders are
        // refused. Files download only while checked out.
        if (getLocationState() == VfsFolderItemLocationState.DELETED ||
        getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE )
        {
            return;
        }

        if (asFolder() != null)
        {
            VfsException e = new VfsException ("Download is not available for folder hierarchy, please use download on activity instead");
            VfsActionRecorder.log (VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;
        }
        else {
            IVfsFile vfsFile = this.asFile();
            if (vfsFile != null  && getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                ((VfsFile)vfsFile).download (forceDownload);
            }
            return ;
        }
    } 
     



    void setActivityState(VfsFolderItemActivityState activityState)
    {
        // Fires the activity state event with the old state, and only when the value really
        // changes.
        if (m_activityState != activityState)
        {
            VfsFolderItemActivityState oldState = m_activityState;
            m_activityState = activityState;
            getVfsManager().fireEventFolderItemActivityStateChanged(this, oldState);
        }
    }

    
    public String getWorkspaceRelativePath ()
    {
        getVfsManager().checkState(); 
        try
        {
           // Priority: working resource XCM path, created resource XCM path, the VCR URL relative
           // to the workspace URL, or the mount locator path relative to the workspace path. The
           // synced or active version then gives an approximation.
           IWorkingResource dvWorkingResource = getDvWorkingResource(); // succeeds if resource is checked out for edit
           if (dvWorkingResource != null)
           {
                // The XCM path starts with one leading character, which is dropped. For example
                // "/a/b" becomes "a/b".
                return dvWorkingResource.getXCMPath().substring(1);
           }
           
           ICreatedResource dvNewResource = getDvNewResource();         // succeeds if resource is checked out for create 
           if (dvNewResource != null)
           {
                return dvNewResource.getXCMPath().substring(1);
           }

           if (m_dvVcr != null)
           {
               try
               {
                   String workspaceUrl = PathUtilities.assureTrailingSeparator(getWorkspace().getUrl (), PathUtilities.REMOTE_FILESERVICE); 
                   // Example: workspace URL "W/" and VCR URL "W/a%20b" give "a%20b", which
                   // decodePath turns into the decoded path text.
                   return Encoder.decodePath (m_dvVcr.getPersistentURL().substring(workspaceUrl.length()));
                } catch (VfsException x)
               {
                   LogUtil.logCaughtException(LOCATION, x);
               }
           }
           else {
               IVfsRemoteLocator locator = getContext().getRemoteLocator(getLocalPath());
               if (locator != null)
               {
                   // Without a VCR, the locator for the local path is cut by the length of the
                   // workspace's absolute remote path, leaving the relative part.
                   int toStrip = getWorkspace().getAbsoluteRemotePath().length();
                   return locator.getAbsoluteRemotePath().substring(toStrip);
               }
           }
        } catch (VcmFailure vcmFailure)
        {
            LogUtil.logCaughtException(LOCATION,new VfsException("Get workspace relative path on checked out resource failed", vcmFailure));
            return null;
        }
        
        // here only an approximation can do something because best possible
        // information (= from server) is not available
        try {
            // When the repository branches give nothing, the synced version is asked first, then
            // the last observed active version.
            if (getSyncedVersion() != null)
            {
                return getSyncedVersion().getWorkspaceRelativePath();
            }
            else { // then use the version that has been last observed to be active
                if (getActiveVersion() != null)
                {
                    return getActiveVersion().getWorkspaceRelativePath();
                }
                else {
                    return null;
                }
            }
        } catch (VfsException e)
        {
             LogUtil.logCaughtException(LOCATION, e);
             return null;
        }

    } 
    
    
    //
    // interface method
    //
    public IVersionedFileSystemManager getVersionedFileSystemManager()
    {
        // Unlike most getters it skips checkState, so it still answers after the manager was
        // released.
        return m_workspace.getVersionedFileSystemManager();
    }


    //
    // interface method
    //
    public IVfsCheckinCollision getCheckinCollision() throws VfsException
    {
        getVfsManager().checkState(); 
        // A collision exists only for items synced to a former version that are checked out with a
        // working or created resource. Each call builds a new collision object.
        if ((getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) &&
            ( (getDvWorkingResource() != null) || (getDvNewResource()) != null))
        {
                    return new VfsCheckinCollision ( getVfsManager(), this); 
        }
        return null;        
    }
    
    
    void refreshLocationState () throws VfsException
    {
        // The superclass computes the base state, and this method then applies the DeltaV-specific
        // corrections below.
        super.refreshLocationState ();
        // A deleted DeltaV resource marks the item DELETED, except when it is SYNCED_TO_FORMER
        // (for a folder MOUNTED, as setLocationState maps it), which stays unchanged.
        if (isDvResourceDeleted (getVcrResource())) {
            if (getLocationState() != VfsFolderItemLocationState.SYNCED_TO_FORMER && getLocationState() != VfsFolderItemLocationState.MOUNTED) {
                setLocationState(VfsFolderItemLocationState.DELETED);
            }
        }
        else {
            // restore a missing DeltaV resource from the synced version
            if (getVcrResource() == null && 
                (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER ||
                 getLocationState() == VfsFolderItemLocationState.MOUNTED)) {
                // A folder item without a VCR that is SYNCED_TO_FORMER or MOUNTED reloads its
                // synced version. Without one, the SyncDB entry is removed and it becomes
                // LOCAL_ONLY. With one, a state-independent VCR is rebuilt from the version's
                // object id.
                refreshSyncedVersion();
                if (getSyncedVersion() == null) {
                    // otherwise just delete the entry in syncDB
                    SyncDB syncDB = getSyncDB();                  
                    syncDB.removeEntry(getLocalPath());  
                    setLocationState(VfsFolderItemLocationState.LOCAL_ONLY);                
                }
                else {
                    String objectID = getSyncedVersion().getObjectID();
                    setVcrResource(createVcrResourceWithStateIndependentHref ((VfsWorkspace)getWorkspace(), 
                                                                                               objectID));
                }
                return;
            }

            // check whether the local file/folder of a synced folder item still exists
            if (
                    (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER ||
                     getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST ||
                     getLocationState() == VfsFolderItemLocationState.MOUNTED)
                && !getLocalFile().exists()
               )
            {
                // A synced item whose local copy vanished keeps its entry while the entry is
                // marked uploaded. Otherwise, if not checked out, the entry is removed and the
                // item becomes SERVER_ONLY.
                SyncDB syncDB = getSyncDB();
                SyncEntry syncEntry = syncDB.getEntry(getLocalPath());
                if (syncEntry.isUploaded()) { // nothing else to be done
                    if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
                    {
                        new VfsException ("No local file/folder for folder item that has a SyncDB entry and is checked out: " + getLocalPath());
                    }
                } else {                    // just delete the entry in syncDB
                    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
                    {
                        syncDB.removeEntry(getLocalPath());  
                        setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
                        VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, this,
                                    "Removed SyncDB entry for folder item that locally does not exist");
                    }
                }
            }
        }            
    }


    /**
     * Returns the <code>IVersion</code> from DeltaVLib belonging to this item
     * having the specified integrationSequenceNumber.
     * @param integrationSequenceNumber the integration sequence number
     * @return a {@link com.dranero.dtr.client.lib.deltavlib.IVersion}.
     * @throws VfsException if a failure occurs
     */
    IVersion getDvVersion(int integrationSequenceNumber) throws VfsException
    {
        // The version path for the sequence number comes from VfsSpecialPaths and is resolved
        // through the locator factory as a DECODED path.
        String absoluteRemoteVersionPath = VfsSpecialPaths.getAbsoluteRemoteVersionPath(this, integrationSequenceNumber);
        try
        {
            IVersion dvVersion = ResourceFactoryManager.getInstance()
                    .getLocatorFactory()
                    .createVersion(getConnectionTemplateId(), absoluteRemoteVersionPath, PathEncodingFlag.DECODED);

            return dvVersion;
        } catch (VcmFailure vcwuiFailure)
        {
            throw new VfsException("DeltaV resouce not found " + " (server response: "
                            + vcwuiFailure.getMessage() + ")",
            vcwuiFailure);
        }
    }
    
    
    IVersion getDvVersion (String url) throws VfsException
    {
        // The URL must start with the context's web locator for this connection template. The rest
        // is used as an ENCODED version path.
        String specificWorkspacePrefix = getVersionedFileSystemManager().getCurrentContext().getWebLocator(getConnectionTemplateId());
        String encodedRemoteVersionPath = url.substring(specificWorkspacePrefix.length());
        try
        {
            IVersion dvVersion = ResourceFactoryManager.getInstance()
                    .getLocatorFactory()
                    .createVersion(getConnectionTemplateId(), encodedRemoteVersionPath, PathEncodingFlag.ENCODED);

            return dvVersion;
        } catch (VcmFailure vcwuiFailure)
        {
            throw new VfsException("DeltaV resouce not found " + " (server response: "
                            + vcwuiFailure.getMessage() + ")",
            vcwuiFailure);
        }
    }
    
    
    /**
     * Moves this folder item from the source activity to the destination activity.
     *
     */    
    public void move (IVfsActivity sourceActivity, IVfsActivity destinationActivity) throws VfsException
    {
        // Order: manager, activities, destination workspace, modifiability, identity, open states,
        // membership in the source, hierarchy roots, client id, collision preconditions, then the
        // move.
        getVfsManager().checkState(); 
        checkParameterState(sourceActivity);
        checkParameterState(destinationActivity);
        ((VfsActivity)destinationActivity).checkWorkspace(getWorkspace());
        try {
            checkIsModifiable();
        }
        catch (VfsException ex) {
            VfsException e = new VfsException ("Changing activities is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;             
        }

        // Moving to the same activity is a no-op recorded as SKIPPED.
        if (sourceActivity == destinationActivity)
        {
           VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.SKIPPED, this, "Source and destination activity have been the same activity" );
           return; //nothing to do
        }
        if ( !(sourceActivity.isOpen() && destinationActivity.isOpen ()))
        {
           VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, "At least one of the activities is not open");
           throw new VfsException ("Move not possible: At least one of the activities is not open");
        }
        
        if (!isCheckedOut ( (VfsActivity)sourceActivity))
        {
            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Source activity does not contain the folder item");
            throw new VfsException ("Source activity does not contain the folder item");              
        }
        
        // Children of a hierarchy checked out for delete or create can only move with their root,
        // so a child whose parent has the same state is refused.
        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE &&
            isParentCheckedOutFor (VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE))
        {
            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, 
                "Folder item is in a deleted hierarchy, only the whole hierarchy can be moved by moving the root of this hierarchy");
            throw new VfsException ("Folder item is in a deleted hierarchy, only the whole hierarchy can be moved by moving the root of this hierarchy"); 
        }        
        
        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE &&
            isParentCheckedOutFor (VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE))
        {
            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, 
                "Folder item is in a created hierarchy, only the whole hierarchy can be moved by moving the root of this hierarchy");
            throw new VfsException ("Folder item is in a created hierarchy, only the whole hierarchy can be moved by moving the root of this hierarchy"); 
        }        
        
 
        // A destination activity that no longer belongs to this client is refreshed and announced
        // as deleted before failing.
        if (((VfsActivity)destinationActivity).isClientIDCompatible() == false)
        {
            ( (VfsActivity)destinationActivity).refreshActivitiesFromRepository();
            getVfsManager().fireEventActivityDeleted (destinationActivity, VfsActivityState.OPEN);
            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Activity no more belongs to the current Client");
            throw new VfsException ("Activity no more belongs to the current Client"); 
        }

        ( (VfsActivity)destinationActivity).setClientIDOnActivtiyIfNotSet();

        // Files must pass the destination's collision precondition. Folders checked out for edit
        // or delete must not have a child with an open conflict resolution, meaning a version
        // element in the destination whose file is still checked out in the source below this
        // folder.
        VfsFolder folder = (VfsFolder)asFolder(); // only not null if folder
        if (folder == null) {
             try {
                 ((VfsActivity)destinationActivity).checkPreconditionConcerningCollisionResolving(asFile());
             }
             catch (VfsException x) {
                VfsException e = new VfsException ("Not allowed: " + x.getMessage() );
                VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, e.getMessage() );
                throw e;
            }                    
        }
        else {
            if ((getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT ||
                getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
            // check if there are still open 'conflict resolutions' for children in the destination activity    
                IVfsActivityElement[] destElements =   destinationActivity.getElements();
                for (int i = 0; i < destElements.length; i++)
                {
                    IVfsVersion version = destElements[i].getAsVersion();
                    if (version != null)  {
                        IVfsFile correspondingFile = version.getCorrespondingFile(getWorkspace());
                        if (correspondingFile == null) {
                            String errorMessage = "Checking precondition concerning conflict resolving failed: " + 
                                                  "no corresponding file for version \"" + 
                                                  version.getUrl() + "\"" ;
                            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, errorMessage);
                            throw new VfsException (errorMessage );
                        }
                        else {
                            if (((VfsActivityRecordedFolderItem)correspondingFile).
                                isCheckedOut ( (VfsActivity)sourceActivity) && // its still checked out in the source activity as a (checkinCollision)
                                ((VfsActivityRecordedFolderItem)correspondingFile).isSuccessorOf ((getAbsoluteRemotePath()))) { // i.e. is a child ...
                                String errorMessage = "Not allowed: The resource \"" + correspondingFile.getBrowsePath() +
                                                      "\" has still an open conflict resolution in the destination activity \"" +
                                                      ((VfsActivity)destinationActivity).getIdentifyingString() +
                                                      "\"";
                                VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, errorMessage);
                                throw new VfsException (errorMessage );
                            }
                        }
                    }
                }
            }
         }
        ((VfsActivity)sourceActivity).pureMoveElement (this, (VfsActivity)destinationActivity);

        // Only folders checked out for edit move their children. Child failures are already logged
        // and do not stop the move.
        if (folder != null)
        {
            if (  getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                try
                {
                   folder.moveChildren ((VfsActivity)sourceActivity, (VfsActivity)destinationActivity);
                 }
                catch (VfsException ignoreAlreadyLogged)
                {
                  LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);   
                }        
            }
        } 
        ((VfsActivity)sourceActivity).refreshAfterMove((VfsActivity)destinationActivity);
    }


   private boolean isParentCheckedOutFor (VfsFolderItemActivityState checkoutState) throws VfsException
   {
        // Checks only the direct parent. A workspace parent has no activity-recorded view and
        // gives false.
        IVfsGenericFolder parent = getRealParent ();
        if ((parent.asActivityRecordedFolderItem () != null) &&
            (parent.asActivityRecordedFolderItem().getActivityState() == checkoutState)) {
            return true;                
        }
        return false;
   }

  static void checkAndAdaptCachedFolderItem(VfsFolderItem cachedFolderItem, IResource existingDeltaVResource, String lookedUpLocalPath, VfsFolderItemCategory category)
    throws VfsException
  {
    // The relation between the cached item and the resource found now decides the action: identity
    // updates the VCR, a different location or object id triggers the refresh helpers, and a
    // different category or connection is an internal error.
    VfsFolderItemRelation relation = checkIdentityOfRepresentedResource(cachedFolderItem, existingDeltaVResource, category);

    if (relation == VfsFolderItemRelation.IDENTITY) {
      // NULL clears the VCR, KEEP leaves it unchanged, and any real resource replaces it. The
      // location state is then recomputed.
      if (existingDeltaVResource == NULL_DELTAV_RESOURCE)
        cachedFolderItem.m_dvVcr = null;
      else if (existingDeltaVResource != KEEP_DELTAV_RESOURCE)
        cachedFolderItem.m_dvVcr = existingDeltaVResource;
      cachedFolderItem.refreshLocationState();
    }
    else if (relation == VfsFolderItemRelation.DIFFERENT_CATEGORY) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, lookedUpLocalPath, "Internal error");

      throw new VfsException("Internal error: invalid folder item found in cache with local path: " + lookedUpLocalPath);
    }
    else if (relation == VfsFolderItemRelation.DIFFERENT_LOCATION) {
      ((VfsActivityRecordedFolderItem)cachedFolderItem).refreshFolderItemWithDifferentLocation(existingDeltaVResource);
    }
    else if (relation == VfsFolderItemRelation.DIFFERENT_OID) {
      ((VfsActivityRecordedFolderItem)cachedFolderItem).refreshFolderItemWithDifferentOid(existingDeltaVResource);
    }
    else if (relation == VfsFolderItemRelation.DIFFERENT_CONNECTION) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, lookedUpLocalPath, "Internal error");

      throw new VfsException("Internal error: invalid DeltaV resource for folder item: " + lookedUpLocalPath);
    }
  }

  private void refreshFolderItemWithDifferentOid(IResource existingDeltaVResource)
    throws VfsException
  {
    // A checked-out item keeps its checkout. The new resource becomes the replacing VCR, except
    // for folders checked out for create, which are left untouched.
    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT)
    {
      if ((asFolder() != null) && (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE))
      {
        return;
      }
      takeOverDvReplacingVcrAndRefresh(existingDeltaVResource);
    }
    else
    {
      // Not checked out: folders, deleted items, and unmounted or server-only items take over the
      // new resource directly. Synced items keep their local state and only register it as
      // replacing. Any other state is an internal error.
      if (asFolder() != null) {
        takeOverDvVcrAndRefresh(existingDeltaVResource);
      }
      else if (getLocationState() == VfsFolderItemLocationState.DELETED) {
        takeOverDvVcrAndRefresh(existingDeltaVResource);
      }
      else if ((getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED) || (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY))
      {
        takeOverDvVcrAndRefresh(existingDeltaVResource);
      }
      else if ((getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) || (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST))
      {
        takeOverDvReplacingVcrAndRefresh(existingDeltaVResource);
      }
      else
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, getBrowsePath(), "Internal error");
        throw new VfsException("Internal error: invalid folder item found in cache with local path: " + getBrowsePath());
      }
    }
  }

  private void takeOverDvReplacingVcrAndRefresh(IResource existingDeltaVResource)
    throws VfsException
  {
    // The new resource is stored as replacing. The current VCR becomes the state-independent VCR
    // of the item's own object id, so the old object is treated as deleted until
    // replaceDvVcrByReplacingVcrAndRefresh runs.
    try
    {
      setDvReplacingVcr(existingDeltaVResource.getAsVersionControlled());
    } catch (VcmFailure e) {
      LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
    }

    setVcrResource(createVcrResourceWithStateIndependentHref());
    refreshLocationState();
  }

  void replaceDvVcrByReplacingVcrAndRefresh()
    throws VfsException
  {
    // Nothing happens without a replacing resource or a mount. A checked-out item is refused,
    // because swapping its resource would orphan its working resource.
    if ((!hasReplacingVcr()) || (!isMounted())) {
      return;
    }

    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      throw new VfsException(new StringBuffer().append("File is ").append(getActivityState().getText()).append(": ").append(getIdentifyingString()).toString());
    }

    try
    {
      // The local file of the old object is deleted and its SyncDB entry removed before the swap,
      // so the item becomes SERVER_ONLY for the new resource.
      if (getLocalFile().exists())
        getLocalFile().delete();
    } catch (SecurityException e) {
      throw new VfsException(new StringBuffer().append("File cannot be accessed due to SecurityException (").append(e.getMessage()).append("): ").append(getIdentifyingString()).toString(), e);
    }

    getSyncDB().removeEntry(getLocalPath());

    replaceDvVcrByReplacingVcr();
    setActiveVersion(null);
    setSyncedVersion(null);
    setLocationState(VfsFolderItemLocationState.SERVER_ONLY);
  }

  private void takeOverDvVcrAndRefresh(IResource existingDeltaVResource)
    throws VfsException
  {
    // Both versions are cleared. A mounted item also loses its SyncDB entry. The new resource, or
    // null for NULL_DELTAV_RESOURCE, becomes the VCR before the state refresh.
    setActiveVersion(null);
    setSyncedVersion(null);

    if (isMounted())
    {
      getSyncDB().removeEntry(getLocalPath());
    }
    if (existingDeltaVResource == NULL_DELTAV_RESOURCE)
      setVcrResource(null);
    else {
      setVcrResource(existingDeltaVResource);
    }
    refreshLocationState();
  }

  private void refreshFolderItemWithDifferentLocation(IResource existingDeltaVResource) throws VfsException
  {
    // No resource at the new location: synced or mounted items switch to their state-independent
    // VCR, deleted items with a local file take over the NULL resource, and all others drop their
    // VCR.
    if (existingDeltaVResource == NULL_DELTAV_RESOURCE)
    {
      if ((getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) || (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) || (getLocationState() == VfsFolderItemLocationState.MOUNTED))
      {
        setVcrResource(createVcrResourceWithStateIndependentHref());
        refreshLocationState();
      }
      else if (getLocationState() == VfsFolderItemLocationState.DELETED)
      {
        if (getLocalFile().exists()) {
          takeOverDvVcrAndRefresh(existingDeltaVResource);
        }
        else {
          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Internal info: got different location for not-existing DeltaV resource and folder item with location state ").append(getLocationState()).append(": ").append(getBrowsePath()).toString()), true);
        }

      }
      else
      {
        setVcrResource(null);
        refreshLocationState();
      }
    }
    else if (existingDeltaVResource == KEEP_DELTAV_RESOURCE) {
      // An unknown (KEEP) resource is still installed as the VCR and only noted in the log.
      LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Internal info: got different location for unknown (KEEP) DeltaV resource and folder item with location state ").append(getLocationState()).append(": ").append(getBrowsePath()).toString()), true);

      setVcrResource(existingDeltaVResource);
      refreshLocationState();
    }
    else if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
      // Local-only items: folders not checked out adopt the resource. Files whose local copy is
      // gone adopt it after clearing any clash. Existing local files keep their content and record
      // the resource as a clash.
      if (asFolder() != null)
      {
        if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
        {
          setVcrResource(existingDeltaVResource);
          refreshLocationState();
        }
      }
      else if (!getLocalFile().exists())
      {
        if (hasLocalRemoteNameClash()) {
          setDvLocalRemoteNameClashVcr(null);
        }
        setVcrResource(existingDeltaVResource);
        refreshLocationState();
      }
      else {
        try {
          setDvLocalRemoteNameClashVcr(existingDeltaVResource.getAsVersionControlled());
        } catch (VcmFailure e) {
          VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, getLocalPath(), new StringBuffer().append("Internal error: get resource type of DeltaV resource failed (server response: ").append(e.getMessage()).append(")").toString());

          throw new VfsException(new StringBuffer().append("Internal error: get resource type of DeltaV resource failed: ").append(getLocalPath()).toString());
        }
      }

    }
    else
    {
      // Any other state adopts the resource found at the new location, and the case is logged as
      // internal info.
      LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Internal info: got different location for existing DeltaV resource and folder item with location state ").append(getLocationState()).append(": ").append(getBrowsePath()).toString()), true);

      setVcrResource(existingDeltaVResource);
      refreshLocationState();
    }
  }

  SyncEntry getOrReconstructSyncDBEntry()
    throws VfsException
  {
    // The instance variant uses this item's own path, resources and state. A missing SyncDB yields
    // null without reconstruction.
    SyncDB syncDB = getSyncDB();

    SyncEntry syncEntry = syncDB == null ? null : syncDB.getEntry(getLocalPath());

    if ((syncEntry == null) && (syncDB != null)) {
      syncEntry = reconstructSyncDBEntry(syncDB);
    }

    return syncEntry;
  }

  static SyncEntry getOrReconstructSyncDBEntry(IVfsContext context, IVirtualFile localFile, IResource dvVcrResource, IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace)
    throws VfsException
  {
    // A missing entry is reconstructed from the given resources. An existing entry is checked and
    // repaired. A null from the repair means it was rewritten for an item that is not checked out,
    // and the entry is then removed from the SyncDB.
    SyncDB syncDB = context.getSyncDb(localFile.getAbsolutePath());

    SyncEntry syncEntry = syncDB == null ? null : syncDB.getEntry(localFile.getAbsolutePath());

    if ((syncEntry == null) && (syncDB != null)) {
      syncEntry = reconstructSyncDBEntry(syncDB, localFile, dvVcrResource, dvWorkingResource, dvNewResource, workspace);
    }
    else {
      if (syncDB == null) {
        throw new VfsException("syncDB is null");
      }
      syncEntry = checkAndRepairSyncDBEntry(syncEntry, localFile, dvVcrResource, dvWorkingResource, dvNewResource, workspace);

      if (syncEntry == null)
      {
        if (syncDB != null)
          syncDB.removeEntry(localFile.getAbsolutePath());
        else
          new VfsException("syncDB is null");
      }
    }
    return syncEntry;
  }

  private static SyncEntry checkAndRepairSyncDBEntry(SyncEntry syncEntry, IVirtualFile localFile, IResource dvVcrResource, IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace)
    throws VfsException
  {
    // Not checked out: an upload mark is cleared, and for an unsynced entry with a VCR the sync
    // data is rebuilt (real data for directories, dummy data for files) and the result becomes
    // null.
    SyncEntry checkedSyncEntry = syncEntry;

    if ((dvWorkingResource == null) && (dvNewResource == null))
    {
      if (syncEntry.isUploaded()) {
        syncEntry.resetUploadTimestamp();

        LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reset upload timestamp in syncDB entry for folder item that is not checked out: ").append(localFile.getAbsolutePath()).toString()), false);
      }

      if ((!syncEntry.isSynced()) && (dvVcrResource != null))
      {
        if (localFile.isDirectory())
        {
          reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource);
          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed missed sync data in syncDB entry for folder that locally and remote exists: ").append(localFile.getAbsolutePath()).toString()), false);
        }

        if (localFile.isFile())
        {
          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed dummy sync data in syncDB entry for file that locally and remote exists: ").append(localFile.getAbsolutePath()).toString()), false);

          setDummySyncDataInSyncEntry(syncEntry);
        }

        checkedSyncEntry = null;
      }
    }
    else {
      try {
        // Checked out: an upload mark is kept except for a delete checkout, a missing mark is set
        // except for a delete checkout, sync data is cleared for creates and rebuilt for working
        // resources.
        if (syncEntry.isUploaded())
        {
          if ((dvWorkingResource != null) && (dvWorkingResource.markedForDeletion()))
          {
            syncEntry.resetUploadTimestamp();

            LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reset upload timestamp in syncDB entry for folder item that is checked out for delete: ").append(localFile.getAbsolutePath()).toString()), false);
          }
        }
        else if ((dvWorkingResource == null) || (!dvWorkingResource.markedForDeletion()))
        {
          reconstructUploadDataInSyncEntry(syncEntry);

          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed missed upload timestamp in syncDB entry for folder item that is checked out: ").append(localFile.getAbsolutePath()).toString()), false);
        }

        if (syncEntry.isSynced())
        {
          if (dvNewResource != null)
          {
            syncEntry.resetSyncData();

            LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reset sync data in syncDB entry for folder item that is checked out for create: ").append(localFile.getAbsolutePath()).toString()), true);
          }
        }
        else if (dvWorkingResource != null)
        {
          reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource, dvWorkingResource, workspace);

          LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed missed sync data in syncDB entry for folder item that is checked out: ").append(localFile.getAbsolutePath()).toString()), false);
        }
      }
      catch (VcmFailure e)
      {
        LogUtil.infoLogException(LOCATION, e, false);
        LogUtil.infoLogException(LOCATION, new Exception("Reconstruction of invalid SyncDB entry failed because get workspace of DeltaV working resource failed"), false);
      }

    }

    return checkedSyncEntry;
  }

  private static SyncEntry reconstructSyncDBEntry(SyncDB syncDB, IVirtualFile localFile, IResource dvVcrResource, IWorkingResource dvWorkingResource, ICreatedResource dvNewResource, VfsWorkspace workspace)
    throws VfsException
  {
    // The object id comes from the first non-null of VCR, working resource and created resource.
    // Without any of them, or when reading fails, "UNKNOWN_OBJECT_ID" is stored.
    IResource resourceWithObjectId = dvVcrResource != null ? dvVcrResource : dvWorkingResource != null ? dvWorkingResource : dvNewResource != null ? dvNewResource : null;

    SyncEntry syncEntry;
    try
    {
      syncEntry = syncDB.createEntry(localFile.getAbsolutePath(), (resourceWithObjectId == null) ? "UNKNOWN_OBJECT_ID" : resourceWithObjectId.getXCMObjectId());
    }
    catch (VcmFailure e)
    {
      LogUtil.logException(LOCATION, e);
      syncEntry = syncDB.createEntry(localFile.getAbsolutePath(), "UNKNOWN_OBJECT_ID");
    }

    // Not checked out: a VCR is needed to copy the active version's sync data, and without one
    // null is returned after printing an internal error.
    if ((dvWorkingResource == null) && (dvNewResource == null))
    {
      if (dvVcrResource == null) {
        new VfsException("Internal error: can not recreate SyncDB entry for folder item which has no DeltaV resource and is not checked out for create").printStackTrace();

        return null;
      }
      reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource);
    }
    else
    {
      try
      {
        // Checked out: upload data is set unless the working resource is marked for deletion, and
        // working resources get sync data from their latest predecessor.
        if ((dvWorkingResource == null) || (!dvWorkingResource.markedForDeletion()))
        {
          reconstructUploadDataInSyncEntry(syncEntry);
        }

        if (dvWorkingResource != null)
        {
          reconstructSyncDataInSyncEntry(syncEntry, dvVcrResource, dvWorkingResource, workspace);
        }
      }
      catch (VcmFailure e)
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, localFile, new StringBuffer().append("Reconstruction of missed SyncDB entry failed because get workspace of DeltaV working resource failed (server response: ").append(e.getMessage()).append(")").toString());

        throw new VfsException("Reconstruction of missed SyncDB entry failed because get workspace of DeltaV working resource failed", e);
      }
      catch (VfsException e)
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, localFile, e.getMessage());

        throw e;
      }
    }

    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, localFile, "Reconstructed missed SyncDB entry");

    return syncEntry;
  }

  SyncEntry reconstructSyncDBEntry(SyncDB syncDB)
    throws VfsException
  {
    try
    {
      // Instance variant: the activity state replaces the resource null checks. Items checked out
      // for create get no sync data, because they have no synced remote version.
      SyncEntry syncEntry = syncDB.createEntry(getLocalPath(), getObjectID());

      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        if (getVcrResource() == null) {
          new VfsException("Internal error: can not recreate SyncDB entry for folder item which has no DeltaV resource and is not checked out for create").printStackTrace();

          return null;
        }

        reconstructSyncDataInSyncEntry(syncEntry, getVcrResource());
      }
      else
      {
        // As in the static variant, a checkout for delete gets no upload data.
        try {
          if ((getDvWorkingResource() == null) || !getDvWorkingResource().markedForDeletion()) {
            reconstructUploadDataInSyncEntry(syncEntry);
          }
        }
        catch (VcmFailure e) {
          throw new VfsException("Reconstruction of missed SyncDB entry failed because get workspace of DeltaV working resource failed", e);
        }

        if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
        {
          reconstructSyncDataInSyncEntry(syncEntry, getVcrResource(), getDvWorkingResource(), (VfsWorkspace)getWorkspace());
        }
      }

      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG, this, "Reconstructed missed SyncDB entry");

      return syncEntry;
    }
    catch (VfsException e)
    {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, this, e.getMessage());

      throw e;
    }
  }

  private static void reconstructUploadDataInSyncEntry(SyncEntry syncEntry)
  {
    // Sets the upload time to 1, the same value the delete paths write into the entry.
    syncEntry.setLocalUploadTime(1L);
  }

  static void setDummySyncDataInSyncEntry(SyncEntry syncEntry)
  {
    // "UNKNOWN_VERSION_URL" with remote time 1. refreshSyncedVersion and refreshAndGetVersion both
    // read that URL as having no real version.
    syncEntry.setVersionUrlAndRemoteSyncTime("UNKNOWN_VERSION_URL", 1L);

    LogUtil.infoLogException(LOCATION, new Exception(new StringBuffer().append("Reconstructed dummy entries for missed sync data in Sync Entry").append(syncEntry.getAbsoluteLocalPath()).toString()), false);
  }

  private static void reconstructSyncDataInSyncEntry(SyncEntry syncEntry, IResource dvVcrResource)
    throws VfsException
  {
    try
    {
      // Copies the active version's persistent URL and the VCR's modification time into the entry.
      // Failures become a VfsException with the server response.
      syncEntry.setVersionUrlAndRemoteSyncTime(dvVcrResource.getAsVersionControlled().getActiveVersion().getPersistentURL(), dvVcrResource.lastModified().getTime());
    }
    catch (VcmFailure e)
    {
      throw new VfsException(new StringBuffer().append("Reconstruct SyncDB entry failed, because get active version of DeltaV resource failed (server response: ").append(e.getMessage()).append(")").toString(), e);
    }
  }

  private static void reconstructSyncDataInSyncEntry(SyncEntry syncEntry, IResource dvVcrResource, IWorkingResource dvWorkingResource, VfsWorkspace workspace)
    throws VfsException
  {
    try
    {
      // The latest predecessor of the working resource is the synced version. The remote time
      // comes from the VCR when its active version has that object id, and otherwise from the
      // predecessor's own date.
      IVersion dvSyncedPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor(dvWorkingResource, workspace);

      IVfsVersion syncedPredecessor = new VfsVersion(workspace.getVfsManager(), dvSyncedPredecessor);

      long lastModified;
      if ((dvVcrResource != null) && (dvVcrResource.getAsVersionControlled().getActiveVersion().getXCMObjectId().equals(syncedPredecessor.getObjectID())))
      {
        lastModified = dvVcrResource.lastModified().getTime();
      }
      else {
        lastModified = syncedPredecessor.getLastModifiedDate().getTime();
      }
      syncEntry.setVersionUrlAndRemoteSyncTime(syncedPredecessor.getUrl(), lastModified);
    }
    catch (VcmFailure e)
    {
      throw new VfsException(new StringBuffer().append("Reconstructing SyncDB entry failed because accessing DeltaV version failed (server response: ").append(e.getMessage()).append(")").toString(), e);
    }
  }

  public boolean isReleased()
  {
    // Released when the workspace is released or when the item became INVALID after a mount point
    // deletion.
    return (m_workspace.isReleased()) || (isInvalid());
  }

    /**
     * This method is used to check the deleted state of resources or versions
     * which have been checked out by this or another user.
     *
     * @param dvResource
     * @return true iff resource or version was recently deleted. false
     *         otherwise.
     */
    static boolean isDvResourceDeleted(IResource dvResource) {
        // Only the exact value "T" of the deleted property counts. A null resource, a missing
        // property or a read failure gives false.
        String deletedValue = null;
        try {
            IProperty deletedProperty = dvResource == null ? null : dvResource.getProperty(VfsXcmProperty.DELETED.getCompletePropertyName());
            deletedValue = deletedProperty == null ? null : deletedProperty.getValue();
        } catch (VcmFailure vcmFailure) {
            LogUtil.logCaughtException(LOCATION, vcmFailure);
        }
        if (deletedValue != null && deletedValue.equals("T"))
            return true;
        else
            return false;
    }

    public boolean isInconsistent() {
        // A checkout without a mount point is inconsistent, because the local side of the checkout
        // cannot be represented.
        getVfsManager().checkState();
        if (!isMounted()) {
            if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                return true;
            }
        }
        return false;
    }

    public VfsException getCauseOfInconsistency() {
        getVfsManager().checkState();
        return null;
    }

    void refreshForMountPointDeletion() throws VfsException {
        // Only items that are not checked out may lose their mount point. Local-only items become
        // INVALID unless they hold a clash resource, which then becomes their VCR. All others keep
        // their VCR, lose their synced version and adopt any replacing resource.
        if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
                if (m_dvLocalRemoteNameClashVcr == null) {
                    // Vfs object becomes invalid
                    m_localFile = null;
                    m_locationState = VfsFolderItemLocationState.INVALID;
                    return;
                } else {
                    m_dvVcr = m_dvLocalRemoteNameClashVcr;
                    m_dvLocalRemoteNameClashVcr = null;
                }
            }
        } else {
            throw new VfsException("Mount point cannot be deleted because resource below is " + getActivityState().getText() + ":  " + getIdentifyingString());
        }
        // Vfs object not in LOCAL_ONLY state remains valid
        super.refreshForMountPointDeletion();
        setSyncedVersion(null);
        replaceDvVcrByReplacingVcr();
    }

    public boolean isInvalid() {
        // INVALID is set only by refreshForMountPointDeletion.
        return getLocationState() == VfsFolderItemLocationState.INVALID;
    }

    void checkIsInvalid() throws VfsException {
        // Invalid items raise IllegalStateException, an unchecked exception, rather than
        // VfsException.
        getVfsManager().checkState();
        if (isInvalid()) {
            throw new IllegalStateException("Mount Point for local only folder item was removed");
        }
    }

    static boolean shouldFolderItemBeInvalidDueToMountPointDeletion(IVfsFolderItem folderItem) {
        // Local-only items become invalid when their mount point goes, except files that lost
        // version control through a clash. Already invalid items stay invalid. Everything else,
        // including null, stays valid.
        if (folderItem != null) {
            if (folderItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
                if (folderItem.asFile() != null && folderItem.asFile().hasLocalRemoteNameClash()) {
                    // a deletion of the mount point shall have no effect on a file which
                    // has lost the version control because of a remote name clash.
                    return false;
                }
                return true;
            } else if (folderItem.getLocationState() == VfsFolderItemLocationState.INVALID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for a file that every open activity of the workspace allows
     * resolving a collision for it; otherwise the failure is logged for the
     * given action type.
     *
     * @throws VfsException
     *             if an open activity does not allow it
     */
    void checkDiscardTargetVersionInOpenActivities(VfsActionType actionType) throws VfsException {
        // Only files are checked. Each open activity of the workspace must allow collision
        // resolving. The first refusal is logged with the given action type and thrown.
        IVfsFile file = asFile();
        if (file != null) {
            final IVfsActivity[] activities = getWorkspace().getActivities(VfsActivityState.OPEN);
            for (int i = 0; i < activities.length; i++) {
                try {
                    ((VfsActivity) activities[i]).checkPreconditionConcerningCollisionResolving(file);
                } catch (VfsException x) {
                    VfsException e = new VfsException("Not allowed: " + x.getMessage());
                    VfsActionRecorder.log(actionType, VfsActionStatus.FAILED, this, e.getMessage());
                    throw e;
                }
            }
        }
    }

    /**
     * A non-synchronized helper method, which locks/unlocks a folder item for
     * other macros.
     */
    public void setMacroLock(boolean macroLock, VfsOperation operation) {
        // Locking registers this item with the operation, so operation must be non-null when
        // macroLock is true. Unlocking only clears the fields and does not unregister.
        m_macroLock = macroLock;
        m_operation = operation;
        if (macroLock) {
            operation.addLockedFolderItem(this);
        }
    }

    public boolean getMacroLock() {
        return m_macroLock;
    }

    public VfsOperation getOperation() {
        return m_operation;
    }

    /**
     * Method that gets called when a edit/checkout command for this folder item
     * succeeds or fails.
     *
     * This method is called for all folder items and there is additional
     * handling for the case that the folder item is a file.
     */
    public void updateStateAfterEdit(IWorkingResource dvWorkingResource, IVfsActivity activity, int checkOutFlags, boolean forcedOperation, boolean succeeded,
            int statusCode, String message, String checkedOutPath) throws VfsException {
        // Example: checkOutFlags 18 gives 18 & 0x10 = 16, so the checkout counts as exclusive.
        // Flags 2 give 0, so it does not.
        boolean exclusive = false;
        // flag 0x10 requests an exclusive checkout
        exclusive = ((checkOutFlags & 0x10) == 16);
        // A failed command only produces an EDIT FAILED log entry with the same 409 texts as
        // pureCheckOutForEdit. No local state changes.
        if (!succeeded) {
            String details = null;
            if (statusCode == 409 && isCheckedOutByOthers()) {
                if (exclusive) {
                    details = "Exclusive checkout not possible, because " + getCategory().getText() + " is checked-out by other users: "
                            + java.util.Arrays.asList(getOtherCheckouters());
                } else if (isExclusiveCheckedOutByOthers()) {
                    details = "The " + getCategory().getText() + " is exclusively checked-out by another user: "
                            + java.util.Arrays.asList(getOtherCheckouters());
                } else {
                    details = "The " + getCategory().getText() + " is checked-out-for-delete by another user: "
                            + java.util.Arrays.asList(getOtherCheckouters());
                }
            }
            if (details == null)
                details = "server response: " + message;
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Checkout " + getCategory().getText() + " failed (" + details + "):"
                    + getIdentifyingString());
        } else { // no error
            // Items without a VCR get one from the working resource's connection and this item's
            // remote path. Failures are logged.
            if (getVcrResource() == null) {
                try {
                    IResource resource = ResourceFactoryManager.getInstance().getLocatorFactory().createResource(dvWorkingResource.getConnectionIdentifier(),
                            getAbsoluteRemotePath());
                    setVcrResource(resource);
                } catch (VcmFailure e) {
                    LogUtil.logCaughtException(LOCATION, e);
                }
            }
            // Forced operations only add warning or info log entries describing what was reverted
            // or kept. They do not change state here.
            if (forcedOperation) {
                if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.WARN_LOG,
                                        this,
                                        "A previous version of the resource is checked out and potential conflicts should be resolved before check in of the activity");
                    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.WARN_LOG,
                                        this,
                                        "Deleted version has been reverted. A previous version has been checked out for edit");
                    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                        if (!m_localFile.canWrite()) {
                            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "File has been marked writable");
                        }
                    }
                } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
                    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.WARN_LOG,
                                        this,
                                        "Deleted version has been reverted. Head revision checked out for edit");
                    }
                } else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
                    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.INFO_LOG,
                                        this,
                                        "File which was remote is checked out for edit with existing local file content or latest file content from server");
                    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
                        VfsActionRecorder
                                .log(VfsActionType.EDIT,
                                        VfsActionStatus.WARN_LOG,
                                        this,
                                        "Deleted version has been reverted. Head revision has been checked out for edit");
                    }
                } else if (hasLocalRemoteNameClash()) {
                    VfsActionRecorder
                            .log(VfsActionType.EDIT,
                                    VfsActionStatus.WARN_LOG,
                                    this,
                                    "Head revision of the resource is checked out for edit but the contents of the local resource are maintained.");
                }
            }
            String details = null;
            if (this instanceof IVfsFile && asFile().isCheckedOutByOthers()) {
                details = "Note: the file is also checked-out by other users: " + java.util.Arrays.asList(asFile().getOtherCheckouters());
            }

            if (exclusive) {
                // An exclusive checkout sets the local lock marker on the VCR to this activity's
                // path.
                try {
                    getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate(activity.getAbsoluteRemotePath());
                } catch (VcmFailure vcmFailure) {
                    LogUtil.logCaughtException(LOCATION, vcmFailure);
                }
            }
            VfsFile vfsFile = (VfsFile) asFile();
            if (vfsFile != null) { // == file
                try {
                    IVersion dvCheckedOutPredecessor = null;
                    IVfsVersion syncedVersion = getSyncedVersion();
                    String checkedOutVersionPath = checkedOutPath;
                    if (checkedOutVersionPath == null) {
                        // determine the checked-out version from the working resource
                        dvCheckedOutPredecessor = VfsVersionHistory.preliminary__getLatestPredecessor(dvWorkingResource, (VfsWorkspace) getWorkspace());
                        checkedOutVersionPath = dvCheckedOutPredecessor.getDecodedPath();
                    }
                    String path_checkedOut = PathUtilities.preventTrailingSeparator(checkedOutVersionPath, PathUtilities.REMOTE_FILESERVICE);
                    String path_synced = null;
                    if (syncedVersion != null)
                        path_synced = PathUtilities.preventTrailingSeparator(syncedVersion.getPath(), PathUtilities.REMOTE_FILESERVICE);
                    // Forced operations never resynchronise here. Otherwise paths are compared
                    // without trailing separators, so "/v/5/" and "/v/5" count as equal.
                    boolean updateNeeded = forcedOperation ? false : (syncedVersion == null || !path_checkedOut.equals(path_synced));
                    if (updateNeeded) {
                        getVcrResource().refresh();

                        // update related state
                        VfsFolderItemLocationState locationState = checkedOutVersionPath.equalsIgnoreCase(getActiveVersion().getPath()) ? VfsFolderItemLocationState.SYNCED_TO_LATEST
                                : VfsFolderItemLocationState.SYNCED_TO_FORMER;
                        if (dvCheckedOutPredecessor == null)
                            dvCheckedOutPredecessor = ResourceFactoryManager.getInstance().getProxyFactory().createVersion(getConnectionTemplateId(),
                                    checkedOutVersionPath);

                        // update local file contents if necessary
                        if (!hasLocalRemoteNameClash()) {
                            if (vfsFile != null)
                                getVfsManager().getSyncRemoveFeature().syncToVersion(vfsFile, dvCheckedOutPredecessor, false);
                        }

                        // m_syncDB entry is updated
                        setLocationState(locationState);
                        if (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
                            SyncEntry entry = getSyncDB().getEntry(getLocalPath());

                            entry.setVersionUrlAndRemoteSyncTime(dvCheckedOutPredecessor.getPersistentURL(),
                                    getVcrResource().lastModified().getTime());
                        }
                        details = (locationState == VfsFolderItemLocationState.SYNCED_TO_LATEST) ? "Latest version was downloaded and checked-out. "
                                : "Checked-out version was downloaded";
                        if (asFile() != null && asFile().isCheckedOutByOthers()) {
                            details += "Note: the file is also checked-out by other users.";
                        }
                    }
                } catch (VcmFailure vcmFailure) {
                    VfsException refreshException = new VfsException("Refresh checked out version failed, please download file: " + getLocalPath(), vcmFailure);
                    LogUtil.logCaughtException(LOCATION, refreshException);
                    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.WARN_LOG, this, refreshException.getMessage());
                }
            }

            // Files get a SyncDB entry if missing. A normal checkout records the local
            // modification time as the upload time, and a forced one leaves it unset.
            if (asFile() != null) {
                SyncDB syncDb = getSyncDB();
                SyncEntry entry = syncDb.getEntry(getLocalPath());
                if (entry == null) {
                    entry = getOrReconstructSyncDBEntry(getContext(), getLocalFile(), m_dvVcr, dvWorkingResource, null, (VfsWorkspace) getWorkspace());
                }
                if (!forcedOperation)
                    entry.setLocalUploadTime(m_localFile.lastModified());
            } else if (getParent().asWorkspace() != null) {
                // A folder directly under the workspace is marked MOUNTED after a successful
                // checkout.
                setLocationState(VfsFolderItemLocationState.MOUNTED);
            }
            // local resource state is adapted to server resource state
            addDvWorkingResource((VfsActivity) activity, dvWorkingResource);
            // Same bookkeeping as pureCheckOutForEdit: working resource, activity state, activity
            // element, open activity cache for the first item, current activity.
            addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);

            ((VfsActivity) activity).addActivityElement(this);
            int num;
            try {
                num = ((VfsActivity) activity).getNumberOfItems();
            } catch (VfsException e) {
                throw new VfsException("Get number of items of activity failed", e);
            }
            if (num == 1) {
                // add activity to open activity cache if it is the 1st item
                m_workspace.addActivityToOpenActivityCache(activity);
            }

            // make activity the current activity
            m_workspace.setCurrentActivity(activity);

            if (asFile() != null && !m_localFile.canWrite(true)) {
                if (!m_localFile.setWritable()) {
                    // remember that the marking of a file as writable can fail
                    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Set writable for local file failed");
                }
            }
            // forced operation: create file locally
            if (forcedOperation && !m_localFile.exists()) {
                // A forced checkout without a local file creates an empty file and force-downloads
                // its content. A failure to create the file is thrown.
                try {
                    m_localFile.createNewFile();
                    forceDownload();
                } catch (IOException e) {
                    VfsException ex = new VfsException("Creating local file failed " + getLocalPath(), e);
                    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, ex.getMessage());
                    throw ex;
                }
            }
            VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.SUCCEEDED, this, details);
            getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
        }
    }

    public void updateStateAfterAdd(ICreatedResource dvCreatedResource, IVfsActivity activity, boolean forcedOperation, boolean succeeded, int statusCode,
            String message) throws VfsException {
        // On failure only status 405 is logged, as an existing file. Other failures produce no log
        // entry here.
        if (!succeeded) {
            if (statusCode == 405) // file already exists in the repository
                VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, "File already exists in repository");
        } else {
            // update of SyncDB entry should be done here
            SyncDB syncDb = getSyncDB();
            // The entry is reset if present, otherwise created with the new resource's object id
            // or "UNKNOWN_OBJECT_ID". The local modification time is then stored as the upload
            // time.
            SyncEntry syncEntry = syncDb.getEntry(getLocalPath());
            if (syncEntry != null)
                syncEntry.reset();
            else {
                try {
                    syncEntry = syncDb.createEntry(getLocalPath(), dvCreatedResource.getXCMObjectId());
                } catch (VcmFailure vcmFailure) {
                    LogUtil.logException(LOCATION, vcmFailure);
                    syncEntry = syncDb.createEntry(getLocalPath(), "UNKNOWN_OBJECT_ID");
                }
            }

            syncEntry.setLocalUploadTime(m_localFile.lastModified());

            boolean isFusionMember = false;

            // The answer is ignored. A VcmFailure from this call aborts the update as a
            // VfsException before any activity bookkeeping.
            try {
                dvCreatedResource.isFile();
            } catch (VcmFailure e) {
                throw new VfsException(e.getMessage(), e);
            }
            String details = null;
            // Items directly under the workspace keep no created resource, but every item still
            // gets CHECKED_OUT_FOR_CREATE and joins the activity.
            if (getParent().asWorkspace() == null) {
                addDvNewResource((VfsActivity) activity, dvCreatedResource);
            }
            addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);

            ((VfsActivity) activity).addActivityElement(this);

            if (asFile() != null && !m_localFile.canWrite(true))
                m_localFile.setWritable(); // ignore status of this operation

            int num;
            try {
                num = ((VfsActivity) activity).getNumberOfItems();
            } catch (VfsException e) {
                throw new VfsException("Get number of items of activity failed", e);
            }

            // isFusionMember is always false here, so the activity enters the open cache exactly
            // when this is its first item.
            if (num == 1 && !isFusionMember) {
                // add activity to open activity cache if it is the 1st item
                m_workspace.addActivityToOpenActivityCache(activity);
            }

            // make activity the current activity
            m_workspace.setCurrentActivity(activity);

            VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.SUCCEEDED, this, details);
            getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
        }
    }

    public void updateStateAfterDelete(IVfsActivity activity, boolean forcedOperation, boolean succeeded, int statusCode, String message) throws VfsException {
        // Forced deletes only log what they reverted. The warnings depend on location and activity
        // state and do not change state.
        if (forcedOperation) {
            if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                    VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.WARN_LOG, this,
                            "Edited version has been reverted. A previous version has been checked out for delete");
                }
            } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
                if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
                    VfsActionRecorder
                            .log(VfsActionType.DELETE,
                                    VfsActionStatus.WARN_LOG,
                                    this,
                                    "Edited version has been reverted. Head revision checked out for delete");
                }
            } else {
                if (hasLocalRemoteNameClash()) {
                    VfsActionRecorder
                            .log(VfsActionType.DELETE,
                                    VfsActionStatus.WARN_LOG,
                                    this,
                                    "Head revision of the resource shall be checked out for delete");
                }
            }
        }

        if (!succeeded) {
            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, message);
        } else {
            // make activity the current activity
            m_workspace.setCurrentActivity(activity);

            // A successful delete removes the local copy unless the item is SERVER_ONLY, and marks
            // the SyncDB entry with upload time 1. The activity state becomes
            // CHECKED_OUT_FOR_DELETE in every successful case.
            if (!(getLocationState() == VfsFolderItemLocationState.SERVER_ONLY)) {
                // delete local file and update the sync db
                if (m_localFile.exists()) {
                    if (!m_localFile.delete()) {
                        VfsException e;
                        if (asFile() != null)
                            e = new VfsException("Could not delete local file " + getLocalPath());
                        else
                            e = new VfsException("Could not delete local folder " + getLocalPath());
                        VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
                        throw e;
                    } else {
                        if (asFile() != null)
                            getVfsManager().fireEventFolderItemContentChanged(getLocalPath(),
                                    IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
                    }
                }
                // mark the sync entry, if it exists, with upload time 1
                SyncEntry syncEntry = getOrReconstructSyncDBEntry();
                if (syncEntry != null)
                    syncEntry.setLocalUploadTime(1L);
            } // else
            // file remains SERVER_ONLY
            String details = null;
            // but activity state is changed
            addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);

            VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this, details);
            getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
        }
    }

    /**
     * Method that gets called when a revert succeeds or fails; the checked-out
     * file version is resynchronized on the local disc.
     */
    public void updateStateAfterRevert(IVfsActivity activity, boolean forcedOperation, boolean succeeded, int statusCode, String message) throws VfsException {
        // The default revert resynchronises the checked-out file version locally.
        updateStateAfterRevert(activity, forcedOperation, succeeded, statusCode, message, ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
    }

/**
 * Updates the local and internal state after a revert (uncheckout) and logs the result.
 *
 * @throws VfsException
 */
public void updateStateAfterRevert(IVfsActivity activity, boolean forcedOperation, boolean succeeded,
    int statusCode, String message, ActionOnLocalDisc actionOnLocalDisc) throws VfsException {
  // A failed revert is only logged, with the server message.
  if (!succeeded) {
    VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, message);
    return;
  }
  // The lock is read before the local refresh, while the activity state still shows the checkout.
  boolean exclusive = isExclusiveCheckedOut();
  if (exclusive) {
    try {
      getVcrResource().getAsVersionControlled().localExlusiveCheckoutUpdate(null);
    } catch (VcmFailure vcmFailure) {
      LogUtil.logCaughtException(LOCATION, vcmFailure);
    }
  }
  boolean invalidateFusion = false;
  // The local disc is refreshed before the internal state is reset, so the refresh still sees the
  // checkout state.
  refreshLocalFileSystemAfterUncheckout(actionOnLocalDisc);
  refreshInternalStateAfterUncheckout((VfsActivity) activity);
  String details = null;
  VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SUCCEEDED, this, details);
  getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
}

/**
 * Logs the upload and stores the local modification time in the SyncDB entry.
 *
 * @throws VfsException
 */
public void updateStateAfterUpload() throws VfsException {
  String METHOD = "updateStateAfterUpload";
  // The entry may be reconstructed. Its upload time becomes the local modification time. Without
  // an entry only a warning is written.
  SyncEntry syncEntry = getOrReconstructSyncDBEntry();
  VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.SUCCEEDED, this, null);
  if (syncEntry != null) {
    syncEntry.setLocalUploadTime(m_localFile.lastModified());
  } else {
    LOCATION.warningT(METHOD, "Update SyncDB entry after upload failed");
  }
}

/**
 * Creates and checks out the folder item; if it is already checked out for create,
 * only makes the local file writable.
 *
 * @throws VfsException
 */
public void createAndCheckoutForced(IVfsActivity activity) throws VfsException {
  // An item already created locally in an activity only needs a writable local file. Everything
  // else goes through the normal createAndCheckout path.
  if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY
      && getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
    if (asFile() != null && !m_localFile.canWrite(true)) {
      getLocalFile().setWritable();
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.INFO_LOG, this,
          "File has been marked writable");
    }
    return;
  }
  createAndCheckout(activity);
}

/**
 * Prepares the parent folder and records the create command of this item in the macro operation.
 *
 * @throws VfsException
 */
public void macroCreateAndCheckoutUnderActivityRecordedFolder(VfsFolder parentFolder, IVfsActivity activity,
    boolean onlyCheckOutThis) throws VfsException {
  String decodedAbsoluteRemotePath = null;
  // The parent joins the same macro operation, so its own checkout or create is recorded as a
  // command too.
  parentFolder.setMacroLock(true, m_operation);
  VFSOperationsManager OM = (VFSOperationsManager) VFSOperationsManager.getInstance();
  ICommand commandForParent = OM.sameCommandForResourceExists(parentFolder.getPath(), m_operation);
  // Parent not checked out in this activity and no command for it yet: a parent checked out
  // elsewhere or existing remotely is checked out for edit, and otherwise it is created unless
  // onlyCheckOutThis is set. An existing command is checked for its activity.
  if (!parentFolder.isCheckedOut((VfsActivity) activity)) {
    if (commandForParent == null) {
      if (parentFolder.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        parentFolder.checkOutForEdit(activity, false, false);
        m_strTempRemotePath = new StringBuffer()
            .append(PathUtilities.assureTrailingSeparator(parentFolder.m_dvVcr.getDecodedPath(),
            PathUtilities.REMOTE_FILESERVICE)).append(getName()).toString();
      } else if (VfsFolderItem.existsOnRepository(m_workspace.getConnectionTemplateId(),
          parentFolder.getAbsoluteRemotePath())) {
        parentFolder.checkOutForEdit(activity, false, false);
        m_strTempRemotePath = new StringBuffer()
            .append(PathUtilities.assureTrailingSeparator(parentFolder.m_dvVcr.getDecodedPath(),
            PathUtilities.REMOTE_FILESERVICE)).append(getName()).toString();
      } else if (!onlyCheckOutThis) {
        parentFolder.createAndCheckout(activity, false);
      }
    } else {
      checkActivityForMacroCommand(parentFolder, commandForParent, activity);
    }
  }
  // Without a path from the parent's VCR, the path is the parent's absolute remote path plus this
  // item's name.
  if (m_strTempRemotePath == null) {
    m_strTempRemotePath = new StringBuffer().append(parentFolder.getAbsoluteRemotePath()).append(getName())
        .toString();
  }
  decodedAbsoluteRemotePath = m_strTempRemotePath;
  // The parent's working resource in this activity serves as the container, or else the parent's
  // first created resource.
  IResource parentWorkingRes = parentFolder.getDvWorkingResource((VfsActivity) activity);
  if (parentWorkingRes == null) {
    parentWorkingRes = parentFolder.getDvNewResource();
  }
  // Files get a set-content command for their absolute remote path and computed content type.
  // Folders get a create-collection command for the computed path.
  if (asFile() != null) {
    String contentType = ((VfsFile) this).computeContentType();
    ((VFSOperationsManager) VFSOperationsManager.getInstance())
        .createSetContentCommandWithoutContents(this, activity, getAbsoluteRemotePath(), contentType,
        getOperation(), parentWorkingRes);
  } else if (asFolder() != null) {
    ((VFSOperationsManager) VFSOperationsManager.getInstance())
        .createCreateCollectionCommandForOperation(this, activity, decodedAbsoluteRemotePath, m_operation,
        parentWorkingRes);
  }
}

/**
 * Checks that the macro command already recorded for the parent folder belongs to the given activity.
 *
 * @throws VfsException
 */
private void checkActivityForMacroCommand(VfsFolder parentFolder, ICommand commandForParent, IVfsActivity activity)
    throws VfsException {
  // The handler of the parent's command knows its activity. A create in another activity is
  // refused. A checkout in another activity leads to an extra checkout of the parent in this one.
  OperationsGroup opnGroup = (OperationsGroup) ((TransactionGroup) m_operation.getTransactionGroup())
      .getOperationsGroup();
  VfsCommandHandler handler = (VfsCommandHandler) opnGroup.getCommandHandlerForCommand(commandForParent);
  IVfsActivity act = null;
  if (handler != null && handler.m_activity != null) {
    act = handler.m_activity;
    if (commandForParent instanceof ICreateCollectionCommand && !act.equals(activity)) {
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, parentFolder,
          "Folder item is checked-out for create in another activity");
      throw new VfsException("Adding of parent folder failed");
    }
    if (commandForParent instanceof ICheckoutCommand && !act.equals(activity)) {
      parentFolder.checkOutForEdit(activity, false, false);
    }
    return;
  }
  // A parent command without a handler, or whose handler has no activity, is an internal error.
  throw new VfsException("Handler not found for a macro command");
}

/**
 * Checks out the folder item for edit, first reverting a pending delete where needed.
 *
 * @throws VfsException
 */
public void checkOutForEditForced(IVfsActivity vfsAct, int depth, boolean exclusive) throws VfsException {
  // The preconditions run first. After that, pending delete checkouts are reverted, keeping local
  // file content where a file exists, before the edit checkout.
  validatePreconditionsForForceEdit(vfsAct);
  if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
    if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT
        && getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      // An existing local file is kept: each activity is reverted with DONT_CHANGE_FILE_CONTENT.
      // Without a local file a full uncheckout restores it.
      if (isFile() && getLocalFile().exists()) {
        Iterator iter = getOpenActivitiesIterator();
        while (iter.hasNext()) {
          VfsActivity activity = (VfsActivity) iter.next();
          pureUncheckout(activity, ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
          refreshInternalStateAfterUncheckout(activity);
        }
      } else {
        uncheckout();
      }
    }
  } else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      // A remote item without a local file is synced first, so the edit works on the latest
      // content.
      if (!getLocalFile().exists()) {
        sync();
        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this,
            "File has been synched and the head revision is checked out for edit");
      }
    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      if (isFile() && getLocalFile().exists()) {
        Iterator iter = getOpenActivitiesIterator();
        while (iter.hasNext()) {
          VfsActivity activity = (VfsActivity) iter.next();
          pureUncheckout(activity, ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
          refreshInternalStateAfterUncheckout(activity);
        }
      } else {
        uncheckout();
      }
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.WARN_LOG, this,
          "Deleted version has been reverted. Head revision will be checked out for edit");
    }
  } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      if (isFile() && getLocalFile().exists()) {
        Iterator iter = getOpenActivitiesIterator();
        while (iter.hasNext()) {
          VfsActivity activity = (VfsActivity) iter.next();
          pureUncheckout(activity, ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
          refreshInternalStateAfterUncheckout(activity);
        }
      } else {
        uncheckout();
      }
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.WARN_LOG, this,
          "Deleted version has been reverted. Head revision will be checked out for edit");
    }
  } else if (getLocationState() != VfsFolderItemLocationState.DELETED) {
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      getLocalFile().setWritable();
    } else if (hasLocalRemoteNameClash()) {
      // A local item with a clash adopts the remote clash resource as its VCR, so the checkout
      // acts on the remote resource.
      m_dvVcr = m_dvLocalRemoteNameClashVcr;
    }
  }
  // A file already checked out for edit in this activity only needs its local file downloaded or
  // made writable. In another activity it fails. Otherwise a normal edit checkout runs. Folders
  // use their depth-based checkout.
  if (asFile() != null) {
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      if (isCheckedOut((VfsActivity) vfsAct)) {
        if (!getLocalFile().exists()) {
          forceDownload();
        } else if (!getLocalFile().canWrite()) {
          getLocalFile().setWritable();
        }
        return;
      }
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this,
          "Folder item is checked-out in another activity");
      throw new VfsException("File is checked out in another activity");
    }
    checkoutForEditInternal(vfsAct, exclusive, true);
  } else {
    ((IVfsFolder) this).checkOutForEdit(vfsAct, depth, exclusive);
  }
}

/**
 * Checks the state, the activity and the DeltaV resources before a forced checkout for edit.
 *
 * @throws VfsException
 */
public void validatePreconditionsForForceEdit(IVfsActivity activity) throws VfsException {
  // Same entry checks as checkOutForEdit. In addition a VCR, or a clash resource for clashed
  // items, must be present.
  getVfsManager().checkState();
  checkParameterState(activity);
  ((VfsActivity) activity).checkWorkspace(getWorkspace());
  try {
    checkIsModifiable();
  } catch (VfsException ex) {
    VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, e.getMessage());
    throw e;
  }
  IVfsActivity act1 = checkAndGetProperActivityForCheckout(activity);
  if (act1 == null) {
    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "Activity is closed");
    throw new VfsException("Checkout not possible: activity is closed.");
  }
  if (act1 != activity) {
    activity = act1;
  }
  if (!hasLocalRemoteNameClash() && m_dvVcr == null) {
    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, "No DeltaV resource available");
    throw new VfsException("Internal error: no DeltaV resource available");
  }
  if (hasLocalRemoteNameClash() && m_dvLocalRemoteNameClashVcr == null) {
    VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this,
        "No remote DeltaV resource available for the local-remote name clash");
    throw new VfsException("Internal error: No remote DeltaV resource available for the local-remote name clash");
  }
  checkDiscardTargetVersionInOpenActivities(VfsActionType.EDIT);
}

/**
 * Checks out and deletes the folder item depending on its location and activity state.
 *
 * @throws VfsException
 */
public void checkOutAndDeleteForced(IVfsActivity activity, int depth) throws VfsException {
  // Synced to latest: not checked out means check out for delete, an edit is reverted then
  // deleted, and a create is only reverted. Former versions are always forced. Server-only items
  // are deleted only when not checked out.
  if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST) {
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      checkOutAndDelete(activity);
    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      uncheckout();
      checkOutAndDeleteForced(activity);
    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      uncheckout();
    }
  } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      checkOutAndDeleteForced(activity);
    } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
      uncheckout();
      checkOutAndDeleteForced(activity);
    }
  } else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
    if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
      checkOutAndDelete(activity);
    }
  } else if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
    // Local-only items revert a pending create and delete the local file. With a clash, the remote
    // resource is then deleted as well.
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      uncheckout();
    }
    if (isFile() && !getLocalFile().delete()) {
      throw new VfsException("Failed to delete local file");
    }
    if (hasLocalRemoteNameClash()) {
      checkOutAndDeleteForced(activity);
    }
  }
}

/**
 * Checks out and deletes the folder item, using the remote resource of a local-remote name clash if needed.
 *
 * @throws VfsException
 */
public void checkOutAndDeleteForced(IVfsActivity activity) throws VfsException {
  // Progress is one unit. An item already checked out for delete or without any remote resource
  // ends quietly. A clash resource stands in as the VCR when no VCR exists.
  VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
  currentProgressMonitor.onTaskBegin(VfsActionOnFolderItem.CHECKOUT_AND_DELETE.getText(), 1);
  currentProgressMonitor.enableCancellation(true);
  try {
    getVfsManager().checkState();
    checkParameterState(activity);
    ((VfsActivity) activity).checkWorkspace(getWorkspace());
    try {
      checkIsModifiable();
    } catch (VfsException ex) {
      VfsException e2 = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e2.getMessage());
      throw e2;
    }
    if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      return;
    }
    if (m_dvVcr == null && m_dvLocalRemoteNameClashVcr == null) {
      return;
    }
    if (m_dvLocalRemoteNameClashVcr != null && m_dvVcr == null) {
      m_dvVcr = m_dvLocalRemoteNameClashVcr;
    }
    checkPreConditionsForDelete(activity);
    performDelete(activity, false, false);
  } catch (Exception e) {
    // Exceptions are wrapped like in checkOutAndDelete. A cancellation reports its reason in the
    // log.
    if (currentProgressMonitor.isCanceled()) {
      VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
      VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
          currentProgressMonitor.getCancellationReason() == null ? ex.getMessage()
          : new StringBuffer().append(ex.getMessage()).append(" ")
          .append(currentProgressMonitor.getCancellationReason()).append(")").toString());
      throw ex;
    }
    VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
    VfsException exception = new VfsException(e.getMessage(), e);
    throw exception;
  } finally {
    currentProgressMonitor.onTaskEnd();
  }
}

/**
 * Checks out the parent folder and records the delete command of this item in the macro operation.
 *
 * @throws VfsException
 */
public void macroCheckoutAndDeleteUnderActivityRecordedFolder(VfsFolder parentFolder, IVfsActivity activity)
    throws VfsException {
  try {
    // With the macro lock the parent joins the operation, is checked out for edit, and a delete
    // command is recorded against the parent's working resource.
    if (m_macroLock) {
      parentFolder.setMacroLock(true, m_operation);
    }
    parentFolder.checkOutForEdit(activity, false, false);
    m_strTempRemotePath = new StringBuffer()
        .append(PathUtilities.assureTrailingSeparator(parentFolder.m_dvVcr.getDecodedPath(),
        PathUtilities.REMOTE_FILESERVICE)).append(getName()).toString();
    String decodedAbsoluteRemotePath = m_strTempRemotePath;
    IResource parentWorkingRes = parentFolder.getDvWorkingResource((VfsActivity) activity);
    ((VFSOperationsManager) VFSOperationsManager.getInstance())
        .createDeleteCommandForOperation(this, activity, decodedAbsoluteRemotePath, m_operation,
        parentWorkingRes);
  } catch (VfsException x) {
    VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
        "Checking-out parent folder failed");
    throw new VfsException("Checking-out parent folder failed", x);
  }
}

/**
 * Records the delete command of an item directly under the workspace; non-empty folders are refused.
 *
 * @throws VfsException
 */
private void macroCheckoutAndDeleteUnderWorkspace(IVfsActivity activity) throws VfsException {
  // Only empty folders may be deleted directly under the workspace. The command path is the
  // workspace's remote path plus the item name.
  if (asFolder() != null && !asFolder().isEmpty()) {
    VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this,
        "Deletion of non-empty folder directly under the workspace is not allowed");
    throw new VfsException("Deletion of non-empty folder directly under the workspace is not allowed");
  }
  String decodedAbsoluteRemotePath = new StringBuffer().append(getWorkspace().getAbsoluteRemotePath())
      .append(getName()).toString();
  ((VFSOperationsManager) VFSOperationsManager.getInstance())
      .createDeleteCommandUnderWS(this, activity, decodedAbsoluteRemotePath, m_operation);
}

  
  public void checkOutForAddEditForced( IVfsActivity byActivity,int depth
      , boolean exclusive) throws VfsException {

    // Entry checks first. Items that exist remotely go to the forced edit path. Local-only items
    // are created when not checked out, or made writable when already created.
    getVfsManager().checkState();

    checkParameterState(byActivity);
    ((VfsActivity)byActivity).checkWorkspace(getWorkspace());

    try {
      checkIsModifiable();
    } catch (VfsException e) {
      VfsException ex = new VfsException("Checkout is not allowed because workspace is not " + "modifiable", e);
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }

    if (getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY) {
      checkOutForEditForced( byActivity, depth,exclusive);
    }else{
      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        createAndCheckout( byActivity);
      }else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
        getLocalFile().setWritable();
      }
    }

   
  }

  
  public void checkOutForAddEdit(IVfsActivity byActivity, int depth, boolean exclusive) throws VfsException {

    // Entry checks first. Local-only items are created, folders by depth and in macro form when
    // locked. Outdated and remote items are only logged.
    getVfsManager().checkState();

    checkParameterState(byActivity);
    ((VfsActivity)byActivity).checkWorkspace(getWorkspace());

    try {
      checkIsModifiable();
    } catch (VfsException e) {
      VfsException ex = new VfsException("Checkout is not allowed because workspace is not " + "modifiable", e);
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }

    

   

    if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
        if (this instanceof VfsFolder) {
          if (m_macroLock) {
            ((VfsFolder)this).macroCreateAndCheckout(byActivity, depth, true);
          } else {
            ((VfsFolder)this).createAndCheckout(byActivity, depth);
          }
        } else {
          createAndCheckout(byActivity);
        }
      }
   
      if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Folder item is already "
            + "checked out for create");
      }
    } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Operation not possible on " + "the folder item because "
          + "it is outdated");
    } else if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
      VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Operation not possible on " + "the folder item as it is "
          + "remote ");
    } else if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST
        || getLocationState() == VfsFolderItemLocationState.MOUNTED) {

      // After the first checkout, the second call with default flags stops at checkCheckoutStatus
      // when the first call registered byActivity.
      if (getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {

        if (asFolder() != null) {
          ((IVfsFolder)this).checkOutForEdit(byActivity, depth, exclusive);
        } else {
          checkOutForEdit(byActivity, exclusive);
        }

        checkOutForEdit(byActivity);

      } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Folder item is already "
            + "checked out for delete");
      } else if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
        VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.INFO_LOG, this, "Folder item is already "
            + "checked out for edit");
      }
    }
  }

  /**
   * Determines which of the passed folder items have to be uploaded to the server.
   * 
   * @param folderItems
   *          the folder items to check.
   * @param folderItemsToUpload
   *          list to which the files that have to be uploaded are added.
   * @return true if the check succeeded for all folder items.
   * @throws VfsException
   *           if the folder items to be uploaded could not be determined.
   */
  static boolean getFolderItemsToUpload(IVfsActivityRecordedFolderItem[] folderItems, List folderItemsToUpload) throws VfsException {
    // An empty or null array succeeds at once. With MULTI_EXPAND all newest resources are loaded
    // in one report before comparing. Without it each file decides through isUploadRequired.
    boolean success = true;

    if (folderItems == null || folderItems.length == 0) {
      return success;
    } else {
      if (folderItems[0].getWorkspace().getRepository().isFunctionalitySupported(VfsRepositoryFunctionality.MULTI_EXPAND)) {
        IXcmReportFactory reportFactory = XCMFactoryManager.getXCMInstance().getReportFactory();
        IMultiExpandPropertyReport multiExpandPropertyReport = reportFactory.createMultiExpandPropertyReport();
        IExpandPropertyReport expandPropertyReportNewResource = reportFactory.createExpandPropertyReport();
        // One expand report asks for object id, resource type, length, path, deleted flag, MD5,
        // resource type and fusion flag, plus the same fields for the infinite-depth member set.
        expandPropertyReportNewResource.add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName()).add(
            "DAV:resourcetype").add("DAV:getcontentlength").add(
            VfsXcmProperty.PATH.getCompletePropertyName()).add(VfsXcmProperty.DELETED.getCompletePropertyName()).add(
            VfsXcmProperty.CONTENT_MD5.getCompletePropertyName()).add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName()).add(
            VfsXcmProperty.IS_FUSION.getCompletePropertyName()).expand(XCM.DEPTH_INFINITY_MEMBER_SET.qualifiedName).add(XCM.OPERATION_TYPE.qualifiedName)
            .add(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName()).add(VfsXcmProperty.PATH.getCompletePropertyName()).add(
                "DAV:resourcetype").add("DAV:getcontentlength").add(
                VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName()).add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName());

        List resources = new ArrayList();

        for (int i = 0; i < folderItems.length; i++) {
          resources.add(((VfsActivityRecordedFolderItem)folderItems[i]).getNewestDeltaVResource());
        }

        multiExpandPropertyReport.add(expandPropertyReportNewResource, (IResource[])resources.toArray(new IResource[resources
            .size()]));

        try {
          multiExpandPropertyReport.execute();
        } catch (VcmFailure ex) {
          throw new VfsException("Could not determine folder items to be uploaded.", ex);
        }

        for (int i = 0; i < folderItems.length; i++) {
          try {
            // Failures of one item are logged and mark the result false. The loop continues, so
            // the list still receives the items that passed.
            addResourcesToUpload(((VfsActivityRecordedFolderItem)folderItems[i]).getNewestDeltaVResource(), true, folderItemsToUpload,
                folderItems[i]);
          } catch (VfsException ex) {

            VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, folderItems[i], (folderItems[i].asFile() != null ? "File"
                : "Fusion")
                + " could not be uploaded. " + ex.getMessage());
            success = false;
          } catch (VcmFailure ex) {

            VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, folderItems[i], (folderItems[i].asFile() != null ? "File"
                : "Fusion")
                + " could not be uploaded. " + ex.getMessage());
            success = false;
          }
        }

        return success;

      } else {
        for (int i = 0; i < folderItems.length; i++) {

          // Without the report only files are considered. Folders are skipped.
          VfsFile file = (VfsFile)folderItems[i].asFile();

          if (file != null) {
            boolean uploadReq = false;

            try {
              uploadReq = file.isUploadRequired();

            } catch (VfsException ex) {
              VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, file, "File "
                  + "could not be uploaded. " + ex.getMessage());
              success = false;
              continue;
            } catch (VcmFailure ex) {
              VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, file, "File "
                  + "could not be uploaded. " + ex.getMessage());
              success = false;
              continue;
            }

            if (uploadReq) {
              folderItemsToUpload.add(file);
            }
          }
        }
      }
    }

    return success;
  }

  /**
   * Adds the file of the folder item to the list if its local content differs from the content of the resource.
   * 
   * @param resource
   *          the server resource of the folder item.
   * @param checkForDeleteion
   *          if it shall be checked whether the resource is checked out for delete; such items are skipped.
   * @param items
   *          list to which the file is added.
   * @param folderItem
   *          the folder item which has the resource.
   * @throws VfsException
   *           if something unexpected happens.
   * @throws VcmFailure
   *           if something unexpected happens.
   */
  static void addResourcesToUpload(IResource resource, boolean checkForDeleteion, List items,
      IVfsActivityRecordedFolderItem folderItem) throws VfsException, VcmFailure {

    // Checked-out resources marked for deletion are skipped with a SKIPPED log entry. A failure of
    // this check is thrown.
    if (checkForDeleteion && resource.isCheckedOutResource()) {
      try {
        if (resource != null && ((ICheckedOutResource)resource).getAsWorkingResource().markedForDeletion()) {
          VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.SKIPPED, folderItem, "Folder item cannot be "
              + "uploaded, it is checked out for delete");
          return;
        }
      } catch (VcmFailure ex) {
        throw new VfsException("Could not find out if folder item was checked out for delete", ex);
      }
    }

    if (folderItem.asFile() != null) {
      IVfsFile file = folderItem.asFile();

      // A file whose local content equals the resource content is skipped. The log entry names the
      // local modification time, and only changed files are added.
      boolean fileWasNotChanged = ((VfsFile)file).pureEqualsLocalAndRemoteContent(resource);

      if (fileWasNotChanged) {
        VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.SKIPPED, (VfsFile)file, "File was not changed "
            + "since last upload/download ( last change: " + new Date(file.getLocalFile().lastModified()) + " )");
      } else {
        items.add(file);
      }
    }
  }

  
  private void macroCreateAndCheckoutUnderWorkspace(IVfsWorkspace workspace, IVfsActivity byActivity) throws VfsException {

    // Only folders may be created directly under the workspace in macro mode. Files are refused
    // after logging, and no command is recorded for them.
    String decodedAbsoluteRemotePath = workspace.getAbsoluteRemotePath() + getName();

    if (asFile() == null) {

      decodedAbsoluteRemotePath = PathUtilities.assureTrailingSeparator(decodedAbsoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);

      ((VFSOperationsManager)VFSOperationsManager.getInstance()).createCreateCollectionCommandUnderWS(this,
          byActivity, decodedAbsoluteRemotePath, m_operation);
    }

    if (asFile() != null) {
      VfsException ex = new VfsException("Create of a file is not allowed directly unders a worksapce");
      VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, ex.getMessage());
      throw ex;
    }
  }
}
