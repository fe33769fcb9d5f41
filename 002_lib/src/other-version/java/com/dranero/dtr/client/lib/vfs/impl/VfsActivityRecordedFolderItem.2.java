/*
 * Builds and describes file and folder items of a versioned file system that remember which
 * activities they are checked out for. The static factory takes a workspace, an activity and the
 * DeltaV resources the activity holds for one element. It derives the element's remote path, maps
 * it to a local file, and picks a file, folder or inconsistent item. It then adjusts the local
 * file and records the activity with its checkout state. Remote path, author and last-modified
 * lookups fall back step by step through the version-controlled resource, working or created
 * resources, the synced version and finally the local file. Most public accessors begin with the
 * manager's checkState call.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

//-----------------------------------------------------------------------------
/**
 * Base class for file and folder classes that keeps a hash with activities that
 * the corresponding folder item has been checked out for.
 */
abstract class VfsActivityRecordedFolderItem
    extends VfsFolderItem
    implements IVfsActivityRecordedFolderItem
{
    //attributes

    /** The workspace that contains this folder item. */
    private VfsWorkspace m_workspace;

    /** The current value for the activity state. */
    private VfsFolderItemActivityState m_activityState = VfsFolderItemActivityState.NOT_CHECKED_OUT;

    /**
     * Hash map of {@link VfsActivity activities} that this folder item has been checked out for.
     * Hash key is the activity's remote resource path.
     */

    private HashMap m_activities = new HashMap();

    /** Used as an argument for converting the <code>m_activities</code> hashmap to an array of activities. */
    private final static IVfsActivity[] ACTIVITIES = new IVfsActivity[0];
    


    /**
     * Rebuilds the synced version from the SyncDB entry of the local path. It does so only when
     * the item is mounted and the entry carries a real version URL. When the item is unmounted, or
     * there is no SyncDB or entry, the synced version is left as it was.
     */
    void refreshSyncedVersion() throws VfsException
    {
        if (isMounted()) {
            SyncDB db = getSyncDB();
            // A missing SyncDB gives a null entry, so the method then returns without doing
            // anything.
            SyncEntry entry = db != null ? db.getEntry(getLocalPath()) : null;
            if (entry != null) {
                try {
                    String versionUrl = entry.getVersionUrl();
                    // An empty URL or the literal "UNKNOWN_VERSION_URL" marker means no known
                    // version, so no version object is built.
                    if (versionUrl != null &&
                        versionUrl.length() > 0 &&
                        !versionUrl.equals("UNKNOWN_VERSION_URL"))
                    {
                        // Only the path part of the stored URL goes to the factory; the server is
                        // chosen by the connection template id instead.
                        URL url = new URL(versionUrl);
                        IResourceFactory factory =
                            ResourceFactoryManager.getInstance().getProxyFactory();
                        IVersion version =
                            factory.createVersion(getConnectionTemplateId(),
                                                  url.getPath(),
                                                  PathEncodingFlag.ENCODED);
                        setSyncedVersion(new VfsVersion(getVfsManager(), version));
                    }
                }
                catch(Exception ex) {
                    // The catch is for Exception, so runtime failures are wrapped too, such as the
                    // IllegalStateException from getConnectionTemplateId.
                    throw new VfsException("Could not create version object.", ex);
                }
            }
        }
    }
  
    /**
     * Resolves the connection template id in a fixed order: the superclass value if it is not
     * negative, then the working resource, then the created resource. For example, a superclass
     * value of -1 with no working resource and a created resource whose id is 3 yields 3. If none
     * is available, an IllegalStateException is thrown.
     */
    int getConnectionTemplateId()
    {
        int result = super.getConnectionTemplateId_noThrow();
        if (result >= 0) {
            return result;
        }
        IWorkingResource wr = getDvWorkingResource();
        if (wr != null) {
            return wr.getConnectionTemplID();
        }
        ICreatedResource cr = getDvNewResource();
        if (cr != null) {
            return cr.getConnectionTemplID();
        }
        throw new IllegalStateException("Internal error: no corresponding DeltaV resource available");
    }

    //-------------------------------------------------------------------------

    static VfsActivityRecordedFolderItem getVfsFolderItemForActivityElement(
                                             IVfsWorkspace vfsWorkspace,
                                             VfsActivity vfsActivity,
                                             IVersionControlledResource dvVcr,
                                             ICreatedResource dvNewResource,
                                             IWorkingResource dvWorkingResource)
        throws VfsException
    {
        // NULL_DELTAV_RESOURCE is a sentinel that is compared by identity further down to detect
        // the case where there is no version-controlled resource.
        IResource dvUpdatedResource = (dvVcr != null) ? dvVcr : VfsFolderItem.NULL_DELTAV_RESOURCE;
        // The element whose type decides between file and folder is the created resource when one
        // is given, otherwise the working resource; one of the two must be non-null for the isFile
        // call below.
        IResource dvActivityElement =
            (dvNewResource != null) ? (IResource)dvNewResource : (IResource)dvWorkingResource;
        String absoluteRemotePath;
        IVirtualFile localFile;
        IWorkspace w;

        try {
            // Reaches the workspace's DeltaV resource through the VfsWorkspace field, so the
            // passed workspace must be a VfsWorkspace.
            w = ((VfsWorkspace)vfsWorkspace).m_dvVcr.getAsCollection().getAsWorkspace();
        }
        catch(VcmFailure ex) {
            throw new VfsException("Internal error: get DeltaV resource for workspace failed "
                                   + " (server response: " + ex.getMessage() + ")", ex);
        }

        absoluteRemotePath = getAbsoluteRemotePathInWorkspace(dvVcr, dvWorkingResource, dvNewResource, w);

        // The local path is looked up with the activity's connection template id; null means no
        // local mapping exists for this remote path.
        String absoluteLocalPath = vfsWorkspace.getContext().getAbsoluteLocalPath(vfsActivity.getDeltaVActivity().getConnectionTemplID(), absoluteRemotePath);

        // NULL_LOCAL_FILE is a sentinel that is compared by identity below to mean the element has
        // no local file.
        localFile =
            (absoluteLocalPath == null)
            ? VfsFolderItem.NULL_LOCAL_FILE
            : vfsWorkspace.getContext().getFileService().constructFile(absoluteLocalPath);

        VfsActivityRecordedFolderItem vfsFolderItem;

        try {
            if (dvActivityElement.isFile()) {
                if (localFile != VfsFolderItem.NULL_LOCAL_FILE && localFile.exists()) {
                    // A local directory sitting where a checked out or added file belongs is a
                    // name clash; it is logged and the whole creation fails.
                    if (!localFile.isFile()) {
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                                              localFile, "Name clash between local folder and checked out or added file");
                        throw new VfsException("Name clash between local folder and checked out or added file");
                    }
                    // Failures while rebuilding the SyncDB entry are only logged, so the item is
                    // still created without a usable entry.
                    try {
                        // Reconstructs a missing SyncDB entry for the checked out local file.
                        SyncEntry entry = VfsActivityRecordedFolderItem.getOrReconstructSyncDBEntry(vfsWorkspace.getContext(),
                                                                                                    localFile,
                                                                                                    dvVcr,
                                                                                                    dvWorkingResource,
                                                                                                    dvNewResource,
                                                                                                    (VfsWorkspace)vfsWorkspace); 

                        // A null entry is logged and its stack trace printed, but processing goes
                        // on.
                        if (entry == null) {
                            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                                                  localFile, "Reconstucting missed SyncDB entry for checked out file failed");
                            new VfsException("Reconstucting missed SyncDB entry for checked out file failed").printStackTrace();
                        }
                    }
                    catch(VfsException ex2) {
                        LogUtil.logCaughtException(LOCATION, ex2);
                    }
                }
                // With neither a version-controlled resource nor a local mapping, the file cannot
                // be placed anywhere. An inconsistent file item is returned, carrying the remote
                // path in its error.
                if (dvUpdatedResource == VfsFolderItem.NULL_DELTAV_RESOURCE && localFile == VfsFolderItem.NULL_LOCAL_FILE) {
                    VfsException e = new VfsException(ExceptionSeverity.ERROR,
                                                      VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FILE,
                                                      new Object[] {absoluteRemotePath},
                                                      new Throwable[0]);
                    vfsFolderItem = VfsInconsistentFile.pureUnsecuredGetVfsInconsistentFile(e, vfsActivity, dvNewResource);
                }
                else {
                    vfsFolderItem = VfsFile.pureUnsecuredGetVfsFile(vfsWorkspace,
                                                                    dvUpdatedResource,
                                                                    localFile);
                }
                // Syncs the local copy with the checkout state. A working resource marked for
                // deletion removes the local file and fires a content-changed event. Otherwise a
                // read-only file is made writable so it can be edited.
                if (localFile != VfsFolderItem.NULL_LOCAL_FILE && localFile.exists()) {
                    if (dvWorkingResource != null && dvWorkingResource.markedForDeletion()) {
                        localFile.delete();
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG,
                                              localFile, "Deleted local file for folder item that is checked out for delete");
                        vfsFolderItem.getVfsManager().fireEventFolderItemContentChanged(localFile.getAbsolutePath(), IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
                    }
                    else if (!localFile.canWrite(true)) {
                        localFile.setWritable();
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.INFO_LOG,
                                              localFile, "Set local file writable for folder item that is checked out");
                    }
                }
            }
            else if (dvActivityElement.isCollection()) {
                // A folder clash happens only when a local entry exists and is not a directory; a
                // missing local folder is accepted.
                if (localFile != VfsFolderItem.NULL_LOCAL_FILE && localFile.exists() && !localFile.isDirectory()) {
                    throw new VfsException("Name clash between local file and checked out or added folder");
                }
                // Same rule as for files: with no version-controlled resource and no local
                // mapping, an inconsistent folder item is created.
                if (dvUpdatedResource == VfsFolderItem.NULL_DELTAV_RESOURCE && localFile == VfsFolderItem.NULL_LOCAL_FILE) {
                    VfsException e = new VfsException(ExceptionSeverity.ERROR,
                                                      VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FOLDER,
                                                      new Object[] {absoluteRemotePath},
                                                      new Throwable[0]);
                    vfsFolderItem = VfsInconsistentFolder.pureUnsecuredGetVfsInconsistentFolder(e, vfsActivity, dvNewResource);
                }
                else {
                    vfsFolderItem = VfsFolder.pureUnsecuredGetVfsFolder(vfsWorkspace, dvUpdatedResource, localFile);
                }
            }
            else {
                // Reached when the element is neither a file nor a collection.
                throw new VfsException("DeltaV resource type is unknown or not valid for an checked out resource");
            }
        }
        catch(VfsException ex) {
            // When an added resource ends up with neither a local file nor a DeltaV resource, the
            // internal error is turned into NO_MOUNTPOINT_FOR_ADDED_FILE. This happens for folders
            // too, with the original exception kept as the cause.
            if (ex.getCategory() == VfsExceptionCategory.INTERNAL_ERROR_NO_LOCAL_FILE_AND_NO_DELTAV_RESOURCE_FOR_FOLDER_ITEM && dvNewResource != null) {
                throw new VfsException(ExceptionSeverity.ERROR,
                                       VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FILE,
                                       new Object[] {absoluteRemotePath},
                                       new Throwable[] {ex});
            }
            else {
                throw ex;
            }
        }
        catch(VcmFailure ex) {
            // Wraps server failures from the isFile and isCollection checks above.
            throw new VfsException("Get DeltaV resource type failed "
                                   + " (server response: " + ex.getMessage() + ")", ex);
        }
        
        // A created resource takes precedence: when both a created and a working resource are
        // given, only the created one is recorded and the state becomes CHECKED_OUT_FOR_CREATE.
        if (dvNewResource != null) {
            vfsFolderItem.addDvNewResource(vfsActivity, dvNewResource);
            vfsFolderItem.addActivityAndActivityState(vfsActivity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
            // If the connected VCR of the added folder item has an object ID based path, replace it
            // by a VCR for the path of the created resource in the workspace.
            if (vfsFolderItem.getVcrResource() != null &&
                VfsSpecialPaths.isRemotePathBasedOnObjectID((VfsRepository)vfsFolderItem.getWorkspace().getRepository(), vfsFolderItem.getVcrResource().getDecodedPath()))
            {
                // The replacement path is derived only from the created resource, since no VCR or
                // working resource is passed. Failures are logged and the item keeps its object-ID
                // based VCR.
                IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
                try {
                    IVersionControlledResource vcr = proxyFactory.createVCR( dvNewResource.getConnectionTemplID(), getAbsoluteRemotePathInWorkspace(null, null, dvNewResource, w));
                    vfsFolderItem.setVcrResource( vcr );
                    vfsFolderItem.setDvLocalRemoteNameClashVcr( vcr );
                }
                catch (VcmFailure vcm) {
                    LogUtil.logCaughtException(LOCATION, vcm);
                }
                catch (VfsException ex) {
                    LogUtil.logCaughtException(LOCATION, ex);
                }
            }
        }
        else if (dvWorkingResource != null) {
            // For a working resource the state depends on its deletion mark:
            // CHECKED_OUT_FOR_DELETE when marked, otherwise CHECKED_OUT_FOR_EDIT.
            vfsFolderItem.addDvWorkingResource(vfsActivity, dvWorkingResource);
            try {
                if (dvWorkingResource.markedForDeletion()) {
                    vfsFolderItem.addActivityAndActivityState(vfsActivity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE);
                }
                else {
                    vfsFolderItem.addActivityAndActivityState(vfsActivity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);
                }
            }
            catch(VcmFailure ex) {
                throw new VfsException("Find out if DeltaV resource was marked for deletion failed "
                                       + " (server response: " + ex.getMessage() + ")", ex);
            }
        }

        return vfsFolderItem;
    }

    /**
     * Uses the superclass path when it has one. Otherwise it derives the path from the checked out
     * resources. A failure there is logged, and null is returned instead of throwing.
     */
    public String getAbsoluteRemotePath()
    {
        getVfsManager().checkState();
        String result = super.getAbsoluteRemotePath();
        if (result == null) {
            try {
                result = getAbsoluteRemotePathInWorkspace();
            }
            catch(VfsException e) {
                LogUtil.logCaughtException(LOCATION, e);
	    }
        }
        return result;
    }

    String getAbsoluteRemotePathInWorkspace() throws VfsException
    {
        return getAbsoluteRemotePathInWorkspace(getVcrResource(), getDvWorkingResource(), getDvNewResource(), m_workspace.getDvWorkspace());
    }

    /**
     * Works out the remote path in a fixed order: the initialized version-controlled resource,
     * then the working resource, then the created resource, else null. Non-file resources get a
     * trailing separator so folder paths can be told apart. For working or created resources, the
     * workspace path with a trailing separator is joined to the XCM path without its first
     * character. For example, workspace "/ws" and XCM path "/src/A.java" give "/ws/src/A.java",
     * and a folder "/src" gives "/ws/src/".
     */
    static String getAbsoluteRemotePathInWorkspace(IResource dvVcr, IWorkingResource dvWorkingResource, ICreatedResource dvCreatedResource, IWorkspace dvWorkspace) throws VfsException
    {
        String result;

        if (dvVcr != null && dvVcr.isInitialized()) {
            try {
                if (!dvVcr.isFile()) {    // for Activities the broken non-file resources have a vcr!
                    result = PathUtilities.assureTrailingSeparator(
                                 dvVcr.getCanonicalPath(), PathUtilities.REMOTE_FILESERVICE);
                } else {
                    result = dvVcr.getCanonicalPath();
                }
	    } 
	    catch(VcmFailure ex) {
            throw new VfsException("Checking whether the resource is a file failed "
                                     + " (server response: " + ex.getMessage() + ")", ex);
	    }
        }
		else {
            try {
                if (dvWorkingResource != null) { // for Activities
                    // The substring(1) removes the leading separator of the XCM path, which the
                    // workspace prefix already ends with; this means the XCM path must not be
                    // empty.
                    result = PathUtilities.assureTrailingSeparator(dvWorkspace.getDecodedPath (), PathUtilities.REMOTE_FILESERVICE)
                                            + dvWorkingResource.getXCMPath().substring(1); //dvWorkingResource could be a broken "non-file"
		            if (!dvWorkingResource.isFile()) {
			            result = PathUtilities.assureTrailingSeparator(result, PathUtilities.REMOTE_FILESERVICE);
                    }
                } else if (dvCreatedResource != null) {
                    result = PathUtilities.assureTrailingSeparator(dvWorkspace.getDecodedPath (), PathUtilities.REMOTE_FILESERVICE)
                                            + dvCreatedResource.getXCMPath().substring(1); //dvCreatedResource could be a broken "non-file"
		        if (!dvCreatedResource.isFile()) {
			        result = PathUtilities.assureTrailingSeparator(result, PathUtilities.REMOTE_FILESERVICE);
                    }
                } else {
                    result = null;
		        }
            }     
            catch(VcmFailure ex) {
                throw new VfsException("Get path of checked out folder item failed "
                                         + " (server response: " + ex.getMessage() + ")", ex);
                  
            }
	    }

        return result;
    }

    /**
     * Uses the superclass path when it has one. Otherwise it cuts the web locator prefix off the
     * item URL and decodes the rest. For example, with a 10-character locator the path is the URL
     * from index 10 onward. This relies on the URL starting with that locator.
     */
    String getPath() throws VfsException
    {
        getVfsManager().checkState();
        String path = super.getPath();
        if (path != null)
            return path;
        
        int locatorLenght = getContext().getWebLocator(getConnectionTemplateId_noThrow()).length();

        String urlStr = getUrl();
        if (urlStr == null)
            throw new VfsException("Cannot calculate URL");
                    
        path = urlStr.substring(locatorLenght);
        return Encoder.decodePath(path);
    }

    /**
     * Takes the author from the newest DeltaV resource; when there is none, the result is null
     * rather than an exception.
     */
    public String getAuthor() throws VfsException
    {
        getVfsManager().checkState();
        String result = null;
        try {
            IResource vcrResource = getNewestDeltaVResource();
            if (vcrResource != null) {
                result = vcrResource.getAuthor();
            }
        }
        catch(VcmFailure ex) {
            throw new VfsException("Getting author failed.", ex);
        }
        return result;
    }

    /**
     * Files use the newest DeltaV resource's date and, if that is null, drop straight to the local
     * file. Folders take the latest date among their open activity resources, then the synced
     * version, then the VCR, then the local file. An unmounted item with no remote date throws a
     * VfsException.
     */
    public Date getLastModifiedDate() throws VfsException
    {
        getVfsManager().checkState();
        Date result = null;
        try {
            if (this.asFile() != null) {
                IResource lastModRes = getNewestDeltaVResource();
                if (lastModRes != null) {
                    result = lastModRes.lastModified();
                }
                if (result != null) {
                    return result;
                }
            }
            else {
                // Folder: Check among resoures of open activities.
                // When switching between activities it may theoretically happen that
                // the isFile flag sometimes isn't available and we read the
                // last mod date from a file resource. But we go on here, as in this
                // is a sensible value for the folder which may be compared with
		// last mod dates of child/parent folders based on files.
		// Same remark applies for getNewestDeltaVResource() above.
                IResource actResource;
                Iterator i = null;

                // Which resources count for a folder depends on its state. Created resources count
                // when it is checked out for create; working resources count for any other checked
                // out state; no resources count when it is not checked out.
                if (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
                    i = getDvNewResources();
                }
                else if (getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                    i = getDvWorkingResources();
                }
                if (i != null) {
                    while (i.hasNext()) {
                        actResource = (IResource)i.next();

		                // Keeps the maximum: dates of 100 ms and 250 ms among the resources leave
		                // 250 ms as the result.
		                if ((result == null) || (result.getTime() < actResource.lastModified().getTime())) {
		                    result = actResource.lastModified();
                        }
                    }
                }

                if (result != null)
                    return result;                                 

                // folder didn't have an open activity: fall back to the synced version.
                if (this.getSyncedVersion() != null ) {
                    return ((VfsVersion)this.getSyncedVersion()).getDvVersion().lastModified();
	        }

                if (this.getVcrResource() != null) {                
                    return this.getVcrResource().lastModified();
	        }
            }
            
            // last resort: use the local file
            if (isMounted()) {
                // The local file's millisecond timestamp is wrapped in a Date; this step is
                // reached only when no remote date was found.
                result =  new Date(this.m_localFile.lastModified());
            }
            else {
                throw new VfsException("No remote last modified date or no local file.");
            }

            return result;
        }
        catch(VcmFailure ex) {
            throw new VfsException("Getting last modified date failed.", ex);
        }
    }

    /**
     * Always returns null after the state check.
     */
    public String getLastModifier()
    {
        getVfsManager().checkState();
        return null;
    }

    /**
     * True only for the DELETED location state.
     */
    public boolean isDeleted()
    {
        getVfsManager().checkState();
        if (getLocationState() == VfsFolderItemLocationState.DELETED) {
            return true;
        }
        return false;
    }

    public IVfsWorkspace getWorkspace()
    {
        getVfsManager().checkState();
        return m_workspace;
    }


    public VfsFolderItemActivityState getActivityState()
    {
        getVfsManager().checkState();
        return m_activityState;
    }


    /**
     * Returns an array of the activities that this folder item has been checked out for.
     *
     * @return activities
     *             Array of open the activities; never <code>null</code>
     */
    public IVfsActivity[] getOpenActivities()
    {
        // An empty map gives a fresh empty array. Otherwise toArray with the shared zero-length
        // array allocates a new array of the right size, so the shared constant is never written
        // to.
        getVfsManager().checkState();
        if (m_activities.isEmpty()) {
            return new IVfsActivity[0];
        }
        else {
            return (IVfsActivity[])m_activities.values().toArray(VfsActivityRecordedFolderItem.ACTIVITIES);
        }
    }

    //---------------------------------------------------

    /**
     * Returns a <code>java.util.Iterator</code> object for the activities that this folder item has been checked out for.
     *
     * @return Iterator object of the open the activities; never <code>null</code>
     */
    Iterator getOpenActivitiesIterator()
    {
        // The iterator reads the map's values directly, without a state check. Changing the
        // activity map while it is in use makes the HashMap iterator throw
        // ConcurrentModificationException.
        return m_activities.values().iterator();
    }

    /**
     * Returns a <code>boolean</code> value that indicates if the folder item is checked out
     * for the activity.
     *
     * @return true, when the activity is checked out; otherwise false
     */
    
    boolean isCheckedOut(VfsActivity activity)
    {
        // Activities are matched by their absolute remote path, the same key the activity map
        // uses, so two objects with the same path count as one activity.
        return m_activities.get(activity.getAbsoluteRemotePath()) != null;
    }

    /**
     * The server answer has three states. Both a null answer and a failure, which is logged, count
     * as false. Without a VCR the result is false too.
     */
    public boolean isCheckedOutByOthers()
    {
        getVfsManager().checkState();
        
        if (getVcrResource() != null) {
            try {                
                Boolean checkedOutByOthers = getVcrResource().getAsVersionControlled().isCheckedOutByOthers();

                if (checkedOutByOthers != null) {
                    return checkedOutByOthers.booleanValue();
	            }
            }
            catch(VcmFailure e) {
                LogUtil.logException(LOCATION, e);
	        }           
        }
        
        return false;        
    }

    public String[] getOtherCheckouters()
    {
        getVfsManager().checkState();
        
        // Calling isCheckedOutByOthers first ensures the VCR is non-null before it is used; in
        // every other case an empty array is returned.
        if (isCheckedOutByOthers()) {
            try {                
                return getVcrResource().getAsVersionControlled().getOtherCheckoutersDisplayNames();
            }
            catch(VcmFailure e) {
                LogUtil.logException(LOCATION, e);
            }
        }
        
        return new String[0];
    }

    
    //-------------------------------------------------------------------------

    void checkParameterState(IVfsActivity activity)
    {
        // The managers are compared by reference, so the activity must belong to the very same
        // manager instance.
        if (activity.getVersionedFileSystemManager()
            != this.getVersionedFileSystemManager())
        {
            throw new IllegalArgumentException("Internal error: parameter with "
                                               + "different versioned file system manager");
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Returns the activity to be checked-out for, or null if activity was closes and therefore can not be used.
     */
    IVfsActivity checkAndGetProperActivityForCheckout(IVfsActivity activity)
        throws VfsException
    {
        // A closed activity cannot be used, so it is first cleared as the workspace's current
        // activity. If it was not the default, or the default is still the initial one, null is
        // returned. If it was the non-initial default, the default is reset and the new default is
        // returned. An activity that is not closed is returned unchanged.
        if (activity.getState() == VfsActivityState.CLOSED) {
            if (m_workspace.getCurrentActivity() == activity) {
                m_workspace.setCurrentActivity(null);
            }
            if (m_workspace.isDefaultActivityInitial() || (m_workspace.getDefaultActivity() != activity)) {
                activity = null;
            }
            else {
                m_workspace.resetDefaultActivity();
                activity = m_workspace.getDefaultActivity();
            }
        }
        return activity;
    }


    /**
     * Creates a new resource which is checked out for the specified
     * <code>activity</code>.
     * <p>
     * Vfs internal delayed listening is turned on for the duration of the
     * operation unless it is already on.
     *
     * @param activity
     *          activity for whom this folder item will be checked-out
     *
     * @exception VfsException
     *                 the workspace is not modifiable or the checkout fails
     *
     */
    public void createAndCheckout(IVfsActivity activity)
        throws VfsException
    {
        // The checks run in order: manager state, same manager, activity of this workspace, then
        // modifiable workspace. A non-modifiable workspace is logged as a failed ADD and rethrown
        // wrapped.
        getVfsManager().checkState();
        checkParameterState(activity);
        ((VfsActivity)activity).checkWorkspace(this.getWorkspace());

        try {
        	checkIsModifiable();
        }
        catch (VfsException x) {
        	VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", x);
            VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }

        VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
        // If delayed listening is already on, the caller owns it and the work runs directly.
        // Otherwise it is started here and stopped in the finally block, so it is switched off
        // even when the checkout throws.
        if (listenerHandler.isVfsInternalDelayedListeningTurnedOn()) {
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

}
