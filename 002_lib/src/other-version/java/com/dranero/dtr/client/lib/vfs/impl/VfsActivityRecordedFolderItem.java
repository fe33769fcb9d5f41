/*
 * Abstract base for versioned files and folders that pair a local virtual file with a DeltaV
 * version-controlled resource inside a workspace and keep per-activity checkout data. The static
 * factories check their inputs, probe the remote resource and pick a file or folder category
 * (local side first, remote side second). They then decide whether local and remote clash and
 * build the item through VfsFolder or VfsFile. On a clash the item is built with the null DeltaV
 * resource and the remote resource is kept apart as the clash resource. Changes to that clash
 * resource and to the synced version fire events through the VFS manager.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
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

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements
        IVfsActivityRecordedFolderItem {
    private static final Location LOCATION = Location.getLocation
        (class$("com.dranero.dtr.client.lib.vfs.impl.VfsActivityRecordedFolderItem"));

    /**
     * Set only by the three-argument constructor; the two-argument constructor leaves it null.
     */
    private VfsWorkspace m_workspace;
    
    /**
     * Remote resource that clashes with the local item; the factory sets it while building the
     * item on the null DeltaV resource, and clears it to null when there is no clash.
     */
    private IVersionControlledResource m_dvLocalRemoteNameClashVcr = null;
    /**
     * Pending resource that replaceDvVcrByReplacingVcr moves into m_dvVcr, clearing this field
     * afterwards.
     */
    private IVersionControlledResource m_dvReplacingVcr = null;

    private VfsVersion m_vfsActiveVersion = null;
    private VfsVersion m_vfsVersion = null;
    
    /**
     * Keyed by VfsActivity, so each activity holds at most one created resource; a second put for
     * the same activity replaces the first.
     */
    private HashMap m_dvNewResources = new HashMap();
    /**
     * Keyed by VfsActivity like m_dvNewResources, with one working resource per activity.
     */
    private HashMap m_dvWorkingResources = new HashMap();

    private HashMap m_activities = new HashMap();

    private VfsFolderItemActivityState m_activityState = VfsFolderItemActivityState.NOT_CHECKED_OUT;
    
    private IActivity[] singleActivityArray = new IActivity[1];
    
    private static final IVfsActivity[] ACTIVITIES = new IVfsActivity[0];
    
    static final boolean DONT_DEBUG_LOG_EXCEPTION = false;
    static final boolean DEBUG_LOG_EXCEPTION = true;

    private static final boolean CHECKED_OUT_BY_MY_USER        = true;
    private static final boolean NOT_CHECKED_OUT_BY_MY_USER    = false;
    
    /**
     * The workspace is cast to VfsWorkspace, so any other IVfsWorkspace implementation fails here
     * with a ClassCastException.
     */
    VfsActivityRecordedFolderItem(IVfsWorkspace workspace, 
                                  IResource dvResource, 
                                  IVirtualFile localFile)
                                                throws VfsException
    {
        super(dvResource, localFile);
        
        m_workspace = (VfsWorkspace) workspace;

        // Location state is refreshed before the synced version, so it is already set when
        // refreshSyncedVersion runs.
        refreshLocationState();
        
        // The synced version is loaded only when none is known yet.
        if (getSyncedVersion() == null) {
        	refreshSyncedVersion();
        }
    }
    
    /**
     * Leaves the workspace unset and refreshes neither location state nor synced version; callers
     * must supply these themselves.
     */
    VfsActivityRecordedFolderItem(IResource dvResource, 
                                  IVirtualFile localFile)
    {
        super(dvResource, localFile);
    }
    
    /**
     * Folders never expose a clash resource through this accessor; files get the stored value
     * unchanged.
     */
    IVersionControlledResource getDvLocalRemoteNameClashVcr () {
        if (asFolder() != null) {
            return null;
        } else {
            return getDvInternalLocalRemoteNameClashVcr();
        }
    }

    IVersionControlledResource getDvInternalLocalRemoteNameClashVcr () {
        return m_dvLocalRemoteNameClashVcr;
    }

    /**
     * Compares by reference and fires the location-state event only on a real change, passing the
     * location state as it reads after the assignment.
     */
    void setDvLocalRemoteNameClashVcr (IVersionControlledResource dvLocalRemoteNameClashVcr) {
        if (m_dvLocalRemoteNameClashVcr != dvLocalRemoteNameClashVcr) {
            m_dvLocalRemoteNameClashVcr = dvLocalRemoteNameClashVcr;
            
            getVfsManager().fireEventFolderItemLocationStateChanged(this, getLocationState());
        }
    }

    /**
     * Unlike the public variant this also reports clashes for folders, and on every call that
     * finds a clash it resets the SyncDB last remote sync time for the local path to -1.
     */
    boolean hasInternalLocalRemoteNameClash () {
        boolean hasLocalRemoteNameClash = m_dvLocalRemoteNameClashVcr != null;
        
        if (hasLocalRemoteNameClash) {
            SyncDB syncDB = getSyncDB();
	        
            syncDB.getSyncDbMget().setLastRemoteSyncTime(getLocalPath(), -1L);
        }
        
        return hasLocalRemoteNameClash;
    }
    
    public boolean hasLocalRemoteNameClash () {
        // Called even for folders, so its SyncDB side effect also happens for them before the
        // result is forced to false.
        boolean hasLocalRemoteNameClash = hasInternalLocalRemoteNameClash();
        
        if (asFolder() != null) {
            hasLocalRemoteNameClash = false;
        }
        
        return hasLocalRemoteNameClash;
    }
    
    /** 
     *  Computes, whether folder item has a local-remot-name-clash or was synched on a former version location
     *  and is checked out. 
     *  
     *  @return whether folder item has a local-remot-name-clash or was synched on a former version location
     */
    public boolean hasCheckinCollision () {
        // Only checked-out items can collide; for example, a file checked out for edit whose
        // location state is SYNCED_TO_FORMER returns true, while the same file not checked out
        // returns false.
        if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            if (hasLocalRemoteNameClash() ||
                getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER
               ) {
                return true;
            }
        }

        return false;
    }
    
    IVersionControlledResource getDvReplacingVcr () {
        return m_dvReplacingVcr;
    }

    void setDvReplacingVcr (IVersionControlledResource dvReplacingVcr) {
        m_dvReplacingVcr = dvReplacingVcr;
    }
    
    private void replaceDvVcrByReplacingVcr () {
        if (m_dvReplacingVcr != null) {
            m_dvVcr = m_dvReplacingVcr;
            m_dvReplacingVcr = null;
        }
    }

    boolean hasReplacingVcr () {
        return m_dvReplacingVcr != null;
    }

    /**
     * Checks run from cheapest to most costly and stop at the first hit: a create or delete
     * checkout state, then the touched property, then local-versus-remote content for files, then
     * deleted or newly created children for folders.
     */
    boolean hasActivityRecordedChangesIn (VfsActivity activity) throws VfsException {
        if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE ||
            getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) 
        {
            return true;
        }

        if (wasAPropertyTouchedIn(activity)) {
            return true;
        }

        if (asFile() != null) {
            // Reached only when asFile() is non-null, so the cast to VfsFile is expected to hold.
            if (! ((VfsFile)this).equalsLocalAndOriginalRemoteFileContent()) {
                return true;
            }
        }

        if (asFolder() != null) {
            if (
                ((VfsFolder)this).hasCheckedOutForDeleteFolderItems (activity) ||
                ((VfsFolder)this).hasNewCreatedFolderItems (activity))
                    {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Limits the property cache of the newest resource to the touched property, reads it, then
     * clears it from the activity's newest resource.
     */
    private boolean wasAPropertyTouchedIn (VfsActivity activity) throws VfsException {
        IPropertyCacheControl propCacheControl = getNewestDeltaVResource().getPropertyCacheControl();
        
        propCacheControl.resetAllProperties();
        propCacheControl.addPropertyToCache(VfsXcmProperty.TOUCHED_PROPERTY.getCompletePropertyName());
        
        IVfsProperty touchedProperty = getProperty(VfsXcmProperty.TOUCHED_PROPERTY.getCompletePropertyName());
        
        getNewestDeltaVResource(activity).getPropertyCacheControl().clearProperty(VfsXcmProperty.TOUCHED_PROPERTY.getCompletePropertyName());
        
        // The value "T" gives true and any other non-empty value gives false; a missing property
        // or a null or empty value also gives true, so an unknown state counts as touched.
        if (touchedProperty != null) {
            if (touchedProperty.getValue() != null && 
                ! touchedProperty.getValue().equals("")
                )
            {
                if (touchedProperty.getValue().equals("T")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Returns null instead of throwing when neither side exists. The remote resource is checked
     * only when the local file is missing, so an existing local file skips any server call.
     */
    static VfsActivityRecordedFolderItem searchVfsActivityRecordedFolderItem (IVfsWorkspace workspace, 
            IVersionControlledResource dvResource, 
            IVirtualFile localFile) throws VfsException 
    {
        boolean fileExists = false;
        boolean dvResourceExists = false;
        
        if (localFile != null && 
            localFile != VfsFolderItem.NULL_LOCAL_FILE && 
            localFile != VfsFolderItem.KEEP_LOCAL_FILE &&
            localFile.exists())
        {
            fileExists = true;
        } else
        if (dvResource != null &&
            dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE &&
            dvResource != VfsFolderItem.KEEP_DELTAV_RESOURCE
           ) 
        {
            try {
                if (dvResource.isInitialized() ||
                    dvResource.getXCMObjectId() != null) 
                {
                    dvResourceExists = true;
                }
            } catch (VcmFailure vcmFailure) {
                // A 404 status means the remote resource is absent and leaves dvResourceExists
                // false; any other status is recorded as a failed action and rethrown.
                if (vcmFailure.getStatusCode() != 404) {
                    String msg = "Accessing DeltaV resource failed (server response: " + vcmFailure.getMessage() + " ) ";
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, dvResource.getPersistentURL(), msg);
                    throw new VfsException((msg + ": " + dvResource.getPersistentURL()), vcmFailure);
                }
            }
        }
            
        if (! fileExists && ! dvResourceExists) {
            return null;
        }
        
        return getVfsActivityRecordedFolderItem (workspace, dvResource, localFile);
    }

    static VfsActivityRecordedFolderItem getVfsActivityRecordedFolderItem (IVfsWorkspace workspace, 
                IVersionControlledResource dvResource, 
                IVirtualFile localFile) throws VfsException {
        // Used only for action logging and exception messages: the local absolute path is
        // preferred, else the remote canonical path, and it stays null when both sides are
        // placeholders or the canonical path lookup fails.
        String path;
        
        try {
            path = (localFile != null && localFile != VfsFolderItem.KEEP_LOCAL_FILE && localFile != VfsFolderItem.NULL_LOCAL_FILE) 
                    ? localFile.getAbsolutePath() 
                    : (dvResource != null && (dvResource != VfsFolderItem.KEEP_DELTAV_RESOURCE && dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE)
                        ? dvResource.getCanonicalPath()
                        : null);
		} catch (VcmFailure vcmFailure) { 
            LogUtil.logCaughtException(LOCATION, vcmFailure);
            path = null;
		}
        
        if (workspace == null) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, path, "Internal error");
            throw new VfsException("Internal error: factory method call with null dvResource");
        }
        
        // Real nulls are rejected; absent sides must be passed as the NULL or KEEP placeholder
        // objects instead.
        if (dvResource == null ||
            localFile == null
           )
        {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, path, "Internal error");
            throw new VfsException("Internal error: factory method call with null dvResource");
        }
        
        IResource dvWorkspace = ((VfsWorkspace)workspace).getDvWorkspace();
        
        if (dvWorkspace == VfsFolderItem.KEEP_DELTAV_RESOURCE || dvWorkspace == VfsFolderItem.NULL_DELTAV_RESOURCE) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, path, "Internal error");
            throw new VfsException("Internal error: factory method call with null dvResource");
        }
        
        // For an uninitialized resource, asking for its object id probes the server. A 404 swaps
        // dvResource for the null placeholder, so the item is then built as local-only.
        if ((dvResource != VfsFolderItem.KEEP_DELTAV_RESOURCE && dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE) &&
            ! dvResource.isInitialized())
        {
            try {
                dvResource.getXCMObjectId();
            } catch (VcmFailure vcmFailure) {
                if (vcmFailure.getStatusCode() != 404) {
                    String msg = "Accessing DeltaV resource failed (server response: " + vcmFailure.getMessage() + ")";
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, path, msg);
                    throw new VfsException ((msg + ": " + path), vcmFailure); //$JL-EXC$
                } else {
                    dvResource = (IVersionControlledResource)VfsFolderItem.NULL_DELTAV_RESOURCE;
                }
            }
        }


        // Runs after the possible 404 swap, so a remote resource that vanished and a placeholder
        // local file end up here together.
        if ((dvResource == VfsFolderItem.KEEP_DELTAV_RESOURCE || dvResource == VfsFolderItem.NULL_DELTAV_RESOURCE) &&
            (localFile == VfsFolderItem.KEEP_LOCAL_FILE || localFile == VfsFolderItem.NULL_LOCAL_FILE)) 
        {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, path, "Internal error");
            throw new VfsException("Internal error: no resources given for creation of folder item");
        }
        
        // The local category wins when both exist; for example, a local directory and a remote
        // file give FOLDER, and the categories differ, so the clash check reports a clash.
        VfsFolderItemCategory categoryForLocalFile = getFolderItemCategoryFor(localFile);
        VfsFolderItemCategory categoryForDvResource = getFolderItemCategoryFor(dvResource);

        VfsFolderItemCategory folderItemCategory = (categoryForLocalFile != null)
                ? categoryForLocalFile
                : categoryForDvResource;
            
        if (folderItemCategory == null) {
            String msg = "Get folder item failed, because local file and resource on repository don't exist";
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, path, msg);
            throw new VfsException(
                    ExceptionSeverity.ERROR,
                    VfsExceptionCategory.NOTFOUND_LOCAL_FILE_AND_RESOURRCE_ON_REPOSITORY,
                    new Object[] { path },
                    null);
        }
        
        boolean localRemoteNameClash = checkLocalRemoteNameClash (workspace, 
                                                                  localFile, 
                                                                  dvResource, 
                                                                  folderItemCategory, 
                                                                  categoryForLocalFile, 
                                                                  categoryForDvResource);

        VfsActivityRecordedFolderItem folderItem;

        // On a clash the item is created with the null DeltaV resource and the remote resource is
        // attached as the clash resource. Without a clash any earlier clash resource on a cached
        // item is cleared.
        if (folderItemCategory == VfsFolderItemCategory.FOLDER) {
            if (localRemoteNameClash) {
                folderItem = VfsFolder.pureUnsecuredGetVfsFolder(workspace, VfsFolderItem.NULL_DELTAV_RESOURCE, localFile);
                folderItem.setDvLocalRemoteNameClashVcr((IVersionControlledResource)dvResource);
            } else {
                folderItem = VfsFolder.pureUnsecuredGetVfsFolder(workspace, dvResource, localFile);
                folderItem.setDvLocalRemoteNameClashVcr(null);
            }
        } else {
            if (localRemoteNameClash) {
                folderItem = VfsFile.pureUnsecuredGetVfsFile(workspace, VfsFolderItem.NULL_DELTAV_RESOURCE, localFile);
                folderItem.setDvLocalRemoteNameClashVcr((IVersionControlledResource)dvResource);
            } else {
                folderItem = VfsFile.pureUnsecuredGetVfsFile(workspace, dvResource, localFile);
                folderItem.setDvLocalRemoteNameClashVcr(null);
            }
        }
        
        return folderItem;
    }

    /**
     * Returns null for placeholders and for a path that is neither a directory nor a regular file,
     * such as one that does not exist on disk.
     */
    private static VfsFolderItemCategory getFolderItemCategoryFor (IVirtualFile localFile) {
        if (localFile == VfsFolderItem.KEEP_LOCAL_FILE || localFile == VfsFolderItem.NULL_LOCAL_FILE) {
            return null;
        }
        
        if (localFile.isDirectory()) {
            return VfsFolderItemCategory.FOLDER;
        } else 
        if (localFile.isFile()) {
            return VfsFolderItemCategory.FILE;
        }
        
        return null;
    }
    
    /**
     * Server failures are wrapped in a VfsException with the server message and are not recorded
     * through VfsActionRecorder here.
     */
    private static VfsFolderItemCategory getFolderItemCategoryFor(IResource dvResource) throws VfsException {
        if (dvResource == VfsFolderItem.KEEP_DELTAV_RESOURCE || dvResource == VfsFolderItem.NULL_DELTAV_RESOURCE) {
            return null;
        }
        
        try {
            if (dvResource.isCollection()) {
                return VfsFolderItemCategory.FOLDER;
            } else 
            if (dvResource.isFile()) {
                return VfsFolderItemCategory.FILE;
            }
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(
                    "Get category (file / folder) of DeltaV resource failed  (server response: " + vcmFailure.getMessage() + ")",
                    vcmFailure);
        }
        
        return null;
    }
    
    /**
     * Computes both categories itself and throws when neither side yields one, then delegates to
     * the full check.
     */
    static boolean checkLocalRemoteNameClash(IVfsWorkspace workspace, IVirtualFile localFile, IResource dvResource) throws VfsException {
        VfsFolderItemCategory categoryForLocalFile = getFolderItemCategoryFor(localFile);
        VfsFolderItemCategory categoryForDvResource = getFolderItemCategoryFor(dvResource);

        VfsFolderItemCategory folderItemCategory = categoryForLocalFile != null
                ? categoryForLocalFile
                : categoryForDvResource;
            
        if (folderItemCategory == null) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null, "Internal error");
            throw new VfsException("Internal error: Could not compute folder item category");
        }
        
        return checkLocalRemoteNameClash(workspace, localFile, dvResource, folderItemCategory, categoryForLocalFile, categoryForDvResource);
    }

    /**
     * When only the remote side exists there is never a clash. When both exist with different
     * categories there always is one. With equal categories the SyncDB entry decides: no SyncDB or
     * an existing entry means no clash, and a file with no entry means a clash.
     */
    private static boolean checkLocalRemoteNameClash(IVfsWorkspace workspace, IVirtualFile localFile, IResource dvResource,
            VfsFolderItemCategory folderItemCategory, VfsFolderItemCategory categoryForLocalFile,
            VfsFolderItemCategory categoryForDvResource) throws VfsException {
        boolean localRemoteNameClash = false;
        
        // This path is the key for both the SyncDB lookup and the folder item cache lookup below.
        String absoluteLocalPath = getAbsoluteLocalPath(localFile, dvResource, workspace.getContext(), folderItemCategory);
        
        if (categoryForLocalFile != null) {
            if (categoryForDvResource != null) {
                if (categoryForLocalFile == categoryForDvResource) {
		            SyncDB syncDB = workspace.getContext().getSyncDb(absoluteLocalPath);
		            SyncEntry syncEntry = (syncDB != null)
		                                    ? syncDB.getEntry(absoluteLocalPath)
		                                    : null;

                    if (syncDB != null) {
                        if (syncEntry != null 
                            && dvResource != null 
                            && dvResource != VfsFolderItem.NULL_DELTAV_RESOURCE
                            && dvResource != VfsFolderItem.KEEP_DELTAV_RESOURCE
                            && ! syncEntry.isSynced()) 
                        {
                            // Only an entry that is not yet synced and has a real remote resource
                            // gets dummy sync data; the entry's presence alone already rules out a
                            // clash.
                            setDummySyncDataInSyncEntry(syncEntry);
                        }
                        
                        if (syncEntry != null) {
                            // localRemoteNameClash remains false
                        } else {
                            // A file present both locally and remotely with no SyncDB entry is a
                            // clash; folders go through a finer check.
                            if (! localFile.isFile()) {
	                            FolderItemCache folderItemCache =
	                                    ((VersionedFileSystemManager)workspace.getVersionedFileSystemManager()).getFolderItemCache();
	                            VfsFolderItem cachedFolderItem = folderItemCache.getFolderItemWithLocalPath(absoluteLocalPath);
	                            
                                // A folder that a cached item marks as checked out for create, but
                                // which also exists remotely, is a clash.
                                if (cachedFolderItem != null &&
                                    cachedFolderItem.getCategory() == VfsFolderItemCategory.FOLDER &&
                                    cachedFolderItem.asActivityRecordedFolderItem() != null &&
                                    cachedFolderItem.asActivityRecordedFolderItem().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
                                {
                                    localRemoteNameClash = true;
                                } else {
                                    IWorkingResource dvWorkingResource = null;
                                    ICreatedResource dvNewResource = null;
                                    
                                    try {
                                        // Rebuilds the missing SyncDB entry for the folder;
                                        // whether that returns null or throws, the failure is only
                                        // logged and the result stays no clash.
                                        syncEntry = 
                                            getOrReconstructSyncDBEntry(
                                                workspace.getContext(), 
                                                localFile, 
                                                dvResource, 
                                                dvWorkingResource, 
                                                dvNewResource, 
                                                (VfsWorkspace)workspace);
                                        
                                        // localRemoteNameClash remains false
                                        if (syncEntry == null) {
                                            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, 
                                                    localFile, "Reconstructing SyncDB entry for folder failed");
                                            
                                            (new VfsException("Reconstucting missed SyncDB entry for folder failed")).printStackTrace();
                                        }
                                    } catch (VfsException ignoreAlreadyLogged) {
                                        LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
                                    }
                                }
                            } else {
                                localRemoteNameClash = true;
                            }
                        }
                    }
                } else {
                    localRemoteNameClash = true;    // different representation (file / folder) for changed folder item
                }
            } 
        } else if (categoryForDvResource == null) {
            // Neither side has a category, which the factory already rules out, so reaching this
            // is treated as an internal error.
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, absoluteLocalPath, "Internal error");
            throw new VfsException("Internal error: Could not compute folder item category");
        }

        return localRemoteNameClash;
    }

    /**
     * Pairs with removeDvNewResource; the activity object is the key, so lookups depend on
     * VfsActivity equality.
     */
    void addDvNewResource (VfsActivity activity, ICreatedResource dvResource) {
        m_dvNewResources.put(activity, dvResource);
    }
    
    /**
     * Returns null when no created resource was stored for the activity.
     */
    ICreatedResource removeDvNewResource (VfsActivity activity) {
        return (ICreatedResource) m_dvNewResources.remove(activity);
    }
    
    void addDvWorkingResource (VfsActivity activity, IWorkingResource workingResource) {
        m_dvWorkingResources.put(activity, workingResource);
    }

    /**
     * Returns null when no working resource was stored for the activity.
     */
    IWorkingResource removeDvWorkingResource (VfsActivity activity) {
        return (IWorkingResource) m_dvWorkingResources.remove(activity);
    }
    
    /**
     * Checks the manager's state before handing out the cached version; no refresh from the server
     * happens here.
     */
    public IVfsVersion getSyncedVersion () {
        getVfsManager().checkState();
        
        return m_vfsVersion;
    }
    
    /**
     * The field is updated before the event fires, so listeners read the new version from the item
     * and get the old one as the argument; no event fires when both versions have the same URL.
     */
    void setSyncedVersion (VfsVersion version) {
        IVfsVersion oldVersion = m_vfsVersion;

        m_vfsVersion = version;
        
        if (! equalVersions (version, oldVersion)) {
            getVfsManager().fireEventVersionChanged(this, oldVersion);
        }
    }
    
    /**
     * Versions match by URL, not by identity: two nulls are equal, a null and a non-null are not,
     * and two non-nulls are equal when their URLs are equal.
     */
    private boolean equalVersions (IVfsVersion version1, IVfsVersion version2) {
        if (version1 != null) {
            if (version2 != null) {
                return version1.getUrl().equals(version2.getUrl());
            } else {
                return false;
            }
        } else {
            if (version2 != null) {
                return false;
            } else {
                return true;
            }
        }
    }
}
