package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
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
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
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

/**
 * Base for folder items that open activities can cover, either as newly created or as checked out
 * resources. It tracks those activities and reduces them to one activity state.
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem
{
    /* Reference to the workspace if the folder item is part of a workspace */
    private VfsWorkspace m_workspace;

    /* Information about the open activities which cover the folder item */
    private HashMap /*String, VfsActivity*/ m_activities    = new HashMap();

    /* The current activity state of the folder item (reduced to one open activity or to none) */
    private VfsFolderItemActivityState      m_activityState = VfsFolderItemActivityState.NOT_CHECKED_OUT;

    static final private IVfsActivity[]     ACTIVITIES      = new IVfsActivity[0];


    /**
     * Null-safe comparison. Two nulls are equal, one null never equals a version, and two versions
     * are equal when their URLs are equal, even if they are different objects.
     */
    private boolean equalVersions(IVfsVersion version1, IVfsVersion version2)
    {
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
        if (isMounted())
        {
            SyncDB   syncDB     = getSyncDB();
            SyncEntry syncEntry = (syncDB != null) ? syncDB.getEntry(getLocalPath()) : null;

            if (syncEntry != null)
            {
                try
                {
                    String versionURL = syncEntry.getVersionUrl();

                    // A null or empty URL, or the "UNKNOWN_VERSION_URL" marker, leaves the synced
                    // version unchanged. Any failure while building the version, such as a
                    // malformed URL, is rethrown wrapped in a VfsException.
                    if ((versionURL != null) && (versionURL.length() > 0) && (!versionURL.equals("UNKNOWN_VERSION_URL")))
                    {
                        // Only the path part of the URL goes to the factory, flagged as already
                        // encoded. The server side is chosen by the connection template id.
                        URL                vURL    = new URL(versionURL);
                        IResourceFactory   factory = ResourceFactoryManager.getInstance().getProxyFactory();
                        IVersion           dvVer   = factory.createVersion(getConnectionTemplateId(), vURL.getPath(),
                                                                           PathEncodingFlag.ENCODED);
                        VfsVersion         ver     = new VfsVersion(getVfsManager(), dvVer);

                        setSyncedVersion(ver);
                    }
                }
                catch (Exception x)
                {
                    throw new VfsException("Could not create version object.", x);
                }
            }
        }
    }

    
    /**
     * Fallback order: the template id from the superclass if it is not negative, then the working
     * resource, then the new resource. With none of them the method throws IllegalStateException
     * instead of returning -1.
     */
    int getConnectionTemplateId ()
    {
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
        // Without a version controlled resource the NULL_DELTAV_RESOURCE sentinel is used, so the
        // checks below compare by identity and never against null.
        IResource                   dvUpdatedResource = (dvVcr != null) ? (IResource) dvVcr : NULL_DELTAV_RESOURCE;
        IResource                   dvActivityElement;
        IWorkspace                  dvWorkspace;
        String                      workspaceLocalPath;
        VfsActivityRecordedFolderItem    folderItem;
        VfsException                exception;

        // A new resource takes precedence over a working resource, the same order used when the
        // activity is registered below. Callers must pass at least one of them, because
        // dvActivityElement is dereferenced unconditionally.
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
            // The workspace must be a VfsWorkspace, since its m_dvVcr field is read directly.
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
        // A null local path means no mount point covers the remote path. That case is represented
        // by the NULL_LOCAL_FILE sentinel, which is compared by identity below.
        workspaceLocalPath = workspace.getContext().getAbsoluteLocalPath(activity.getDeltaVActivity().getConnectionTemplID(), workspaceRemotePath);
        IVirtualFile workspaceLocalFile = (workspaceLocalPath == null) ? NULL_LOCAL_FILE
                                                : workspace.getContext().getFileService().constructFile(
                                                            workspaceLocalPath);

        try
        {
            if (dvActivityElement.isFile())
            {
                // The SyncDB repair runs only for an existing local file. Its failures are logged
                // and do not stop the folder item from being created.
                if ((workspaceLocalFile != NULL_LOCAL_FILE) && workspaceLocalFile.exists())
                {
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

                // An added file with neither a remote resource nor a local mount point cannot map
                // to a real file. An inconsistent item carrying the error is returned instead of
                // throwing.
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
                    if ((dvWorkingResource != null) && dvWorkingResource.markedForDeletion())
                    {
                        workspaceLocalFile.delete();
                        VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                                           VfsActionStatus.INFO_LOG,
                                           workspaceLocalFile,
                                           "Deleted local file for folder item that is checked out for delete");
                        // Notify clients about deletion of local file
                        ((VfsManager) folderItem.getVfsManager()).fireEventFolderItemContentChanged(
                                workspaceLocalFile.getAbsolutePath(),
                                IVfsFolderItemListener2.ContentChangeReasons.CHECKED_OUT_FOR_DELETE);
                    }
                    else
                    {      
                        // Permissions change only when the file is not already writable, so the
                        // log entry records an actual change.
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
                if ((workspaceLocalFile != NULL_LOCAL_FILE) && workspaceLocalFile.exists() &&
                    (!workspaceLocalFile.isDirectory()))
                {
                    throw new VfsException("Name clash between local file and checked out or added folder");
                }

                // Same rule as for files: an added folder without a mount point becomes an
                // inconsistent folder item.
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
            
            // The internal "no local file and no DeltaV resource" error is turned into a
            // no-mount-point error only for added resources. All other VfsExceptions propagate
            // unchanged.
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

        // Activity registration happens only after the folder item has been created. A new
        // resource wins over a working resource, matching the choice of dvActivityElement.
        if (dvNewResource != null)
        {
            folderItem.addDvNewResource(activity, dvNewResource);
            folderItem.addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
            // This applies only when the VCR path is based on an object ID rather than on the real
            // workspace path.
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


    /**
     * Falls back to the workspace-based path when the superclass has none. A failure there is
     * logged and null is returned.
     */
    public String getAbsoluteRemotePath()
    {
        getVfsManager().checkState();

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


    /**
     * Requires m_workspace to be set, that is, the folder item must belong to a workspace.
     */
    String getAbsoluteRemotePathInWorkspace() throws VfsException
    {
        return getAbsoluteRemotePathInWorkspace(getVcrResource(),
                                                getDvWorkingResource(),
                                                getDvNewResource(),
                                                m_workspace.getDvWorkspace());
    }


    /**
     * Precedence: an initialized VCR, then the working resource, then the created resource.
     * Returns null when none applies. Folder paths always end with a separator and file paths
     * never get one added. Example: workspace path "/ws" and XCM path "/a/b" give "/ws/" + "a/b" =
     * "/ws/a/b" for a file, or "/ws/a/b/" for a folder. dvWorkspace must be non-null in the
     * working and created branches.
     */
    static String getAbsoluteRemotePathInWorkspace(IResource             dvVcr,
                                                   IWorkingResource      dvWorkingResource,
                                                   ICreatedResource      dvCreatedResource,
                                                   IWorkspace            dvWorkspace)
                  throws VfsException
    {
        // A VCR that is not initialized falls through to the working or created resource.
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

        // The URL is expected to start with the workspace web locator. For a locator of 10
        // characters, the first 10 characters of the URL are cut off and the rest is decoded as a
        // path.
        int workspacePathLength = getContext().getWebLocator(getConnectionTemplateId_noThrow()).length();
        String url = getUrl();

        if (url == null)
        {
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
            // Null means the folder item has no remote resource. No local fallback is used for the
            // author.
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

                // For folders, new resources count when checked out for create and working
                // resources for any other checked out state. NOT_CHECKED_OUT yields no iterator.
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

                        // Keeps the latest date. On a tie the resource seen first is kept.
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

                // Order of fallbacks: the synced version, then the VCR, then the local file's
                // modification time.
                if (getSyncedVersion() != null)
                {
                    return ((VfsVersion) getSyncedVersion()).getDvVersion().lastModified();
                }

                if (getVcrResource() != null)
                {
                    return getVcrResource().lastModified();
                }
            }

            if (isMounted())
            {
                // m_localFile.lastModified() is in milliseconds, as the Date constructor expects.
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

                // For folders only the author of the first resource returned by the iterator is
                // used, not the author of the latest change.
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

            // Without remote information the result is null whether or not the item is mounted.
            // There is no local owner lookup.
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
            // Server failures are logged and reported as null, so callers never see an exception
            // from this method.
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

        // Each call returns a new array, so callers may change it without affecting m_activities.
        if (m_activities.isEmpty())
        {
            return new IVfsActivity[0];
        }
        else
        {
            // ACTIVITIES is only a zero-length type template. toArray allocates a new array of the
            // right size.
            return (IVfsActivity[]) m_activities.values().toArray(ACTIVITIES);
        }
    }


    Iterator getOpenActivitiesIterator()
    {
        // No state check here. The iterator reads the live map, so changing m_activities while
        // iterating fails.
        return m_activities.values().iterator();
    }


    boolean isCheckedOut(VfsActivity activity)
    {
        // Open activities are keyed by the activity's absolute remote path. The activity must be
        // non-null.
        return m_activities.get(activity.getAbsoluteRemotePath()) != null;
    }


    public boolean isCheckedOutByOthers()
    {
        getVfsManager().checkState();

        if (getVcrResource() != null)
        {
            try
            {
                // A null Boolean means the server could not tell, and it is treated as not checked
                // out by others. Failures are logged and also give false.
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
                LogUtil.logException(LOCATION, vcmFailure);
            }
        }

        return false;
    }


    public String[] getOtherCheckouters()
    {
        getVfsManager().checkState();

        // Queries the server again through isCheckedOutByOthers. Returns an empty array rather
        // than null when there are no other checkouters or the lookup fails.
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
        // Managers are compared by identity. An activity from another manager is rejected.
        if (activity.getVersionedFileSystemManager() != getVersionedFileSystemManager())
        {
            throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
        }
    }

}
