package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

/**
 * This class implements the interface <code>IVfsFile</code>, a handle for a file. For creation
 * use static method <code>pureUnsecuredGetVfsFile</code>.
 * 
 */
class VfsFile extends VfsActivityRecordedFolderItem implements IVfsFile {

    private static final Location LOCATION = Location.getLocation(VfsFile.class);
    /**
     * A null value means the MD5 was not computed yet, the local file is missing or a directory,
     * or computing it failed. It is cleared on mount point deletion.
     */
    private String m_localFileContentsMD5 = null;

    /**
     * Constructs a new <code>VfsFile</code> from the given DeltaV resource and the given local
     * file.
     * 
     * @param workspace workspace the file belongs to
     * @param resource DeltaV resource to be contained as an attribute.
     * @param localFile local file to be contained as an attribute.
     * @throws VfsException in case an error occurs
     */
    private VfsFile(IVfsWorkspace workspace, IResource resource, IVirtualFile localFile)
        throws VfsException {
        super(workspace, resource, localFile);
    }    
    
    /**
     * Constructor for <code>VfsFile</code>. Used for a fresh VfsFile, 
     * which is not yet committed to the repository server. 
     * Cannot be cached as the local path is not yet known.
     * @param activity the Vfs activity the VfsFile was created in.
     * @param dvNewResource A newly created Deltav resource.
     * @throws VfsException
     */
    VfsFile(VfsActivity activity, ICreatedResource dvNewResource) throws VfsException{
        // The item starts with null placeholders. The new DeltaV resource and the
        // CHECKED_OUT_FOR_CREATE state are attached afterwards.
        super(activity.getWorkspace(), NULL_DELTAV_RESOURCE, NULL_LOCAL_FILE);
        addDvNewResource(activity, dvNewResource);
        addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE);
    }

    /**
     * Gets an instance of <code>VfsFile</code> for the given DeltaV resource and the given local
     * file. Does not acquire the <code>syncObject</code> of <code>VfsManager</code> but is cache
     * sensitive. Only to be called with a locked <code>syncObject</code> in one of the
     * synchronized methods of this class or in the <code>FolderItemCache</code>.
     * 
     * @param dvResource DeltaV Resource the <code>VfsFile</code> will contain as an attribute.
     * @param localFile local file the <code>VfsFile</code> will contain as an attribute.
     * @param workspace the workspace the file belongs to
     * @return a file handle for the given arguments
     * @throws VfsException in case an error occurs
     */
    static VfsFile pureUnsecuredGetVfsFile(IVfsWorkspace workspace, IResource dvResource,
        IVirtualFile localFile)
        throws VfsException {

        FolderItemCache folderItemCache =
            ((VersionedFileSystemManager)workspace.getVersionedFileSystemManager())
                .getFolderItemCache();

        VfsFolderItem folderItem = null;
        // there is an operation on a local file
        String absoluteLocalPath =
            getAbsoluteLocalPath(localFile, dvResource, workspace.getContext(),
                VfsFolderItemCategory.FILE);
        // Without a local path there is no cache lookup, so a new VfsFile is always built and
        // added.
        if (absoluteLocalPath != null) {
            folderItem = folderItemCache.getFolderItemWithLocalPath(absoluteLocalPath);
        }
        
        // A cached item is adjusted to the given resource and path instead of being replaced.
        if (folderItem != null) {
            // check and adapt accuracy of cached folder item 
            checkAndAdaptCachedFolderItem(folderItem, dvResource, absoluteLocalPath, 
                VfsFolderItemCategory.FILE);
        }
        
        if (folderItem == null) {
            boolean localRemoteNameClash = false; // force bla.bmp (nonversioned) and
             // bla.doc (versioned) to be rendered as two different file objects, not as one with
             // clashing local/remote name

            // here check of local remote name clash is only necessary if a resource or a local
            // file
            // should be created and retrieving the missing one from the other was not successful
            if (dvResource == KEEP_DELTAV_RESOURCE || localFile == KEEP_LOCAL_FILE) {
                // Only one missing side is derived. If both are KEEP markers, only the DeltaV
                // resource is created and localFile keeps its KEEP_LOCAL_FILE value. Without a
                // local path, the local file becomes NULL_LOCAL_FILE.
                if (dvResource == KEEP_DELTAV_RESOURCE) {
                    dvResource = Util.createInitializedDvResource(workspace, absoluteLocalPath);
                } else if (localFile == KEEP_LOCAL_FILE) {
                    if (absoluteLocalPath != null) {
                        localFile = workspace.getContext().getFileService().constructFile(
                            absoluteLocalPath);

                    } else {
                        localFile = NULL_LOCAL_FILE;
                    }
                }
                localRemoteNameClash = checkLocalRemoteNameClash(workspace, localFile, dvResource);
            }
            // construct a VfsFile instance
            if (localRemoteNameClash) {
                // On a name clash the file holds no DeltaV resource. The clashing resource's VCR
                // is kept separately, so the versioned and the non-versioned name stay two
                // objects.
                folderItem =
                    new VfsFile(workspace, NULL_DELTAV_RESOURCE, localFile);
                try {
                    ((VfsActivityRecordedFolderItem)folderItem)
                        .setDvLocalRemoteNameClashVcr(dvResource.getAsVersionControlled());
                } catch (VcmFailure vcmFailure) {
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                        absoluteLocalPath, "Internal error: accessing DeltaV resource failed");
                    throw new VfsException("Internal error: accessing DeltaV resource failed",
                        vcmFailure);
                }
            } else {
                folderItem =
                    new VfsFile(workspace, dvResource, localFile);
            }

            try {
                boolean doOverwrite = true;
                // With overwrite set, any entry already cached under the same key is replaced by
                // this new instance.
                folderItemCache.addFolderItem(folderItem, doOverwrite);
            } catch (VfsException e) {
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                    absoluteLocalPath, "Internal error");
                throw new VfsException("Internal error: Add file to cache failed", e);
            }
        }

        return (VfsFile)folderItem.asFile();
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#getLength()
     */
    public long getLength() throws VfsException {
        getVfsManager().checkState();
        // The length is taken from the first source available: the existing local file, then the
        // VCR, then the newest DeltaV resource. With none of these the result is 0.
        if (isMounted() && m_localFile.exists()) {
            return m_localFile.length();
        } 

        try {
            if (m_dvVcr != null) {
                return m_dvVcr.getSize();
            }
            IResource resource = getNewestDeltaVResource();
            if (resource != null) { 
                return resource.getAsFile().getSize();
            }
        } catch (Exception e) {
            // convert to VfsException
            throw new VfsException("Getting length failed.", e);
        }
        // must be NULL_DELTAV_RESOURCE ...
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#getMimeType()
     */
    public String getMimeType() throws VfsException {
        getVfsManager().checkState();
        // Both the MIME type and the remote content need a version-controlled resource.
        if (m_dvVcr == null) {
            throw new VfsException("Could not get MIME type (no VCR).");
        }
        try {
            return m_dvVcr.getContentType();
        } catch (VcmFailure vcmFailure) {
            throw new VfsException("Getting content type failed.", vcmFailure);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dranero.dtr.client.lib.vfs.IVfsFile#temporaryGetContent(java.io.OutputStream)
     */
    public void temporaryGetContent(OutputStream outputStream) throws VfsException {
        getVfsManager().checkState();
        if (m_dvVcr == null) {
            throw new VfsException("Could not get content (no VCR).");
        }
        try {
            IFile file = this.m_dvVcr.getAsFile();
            if (file == null) {
                throw new VfsException("Could not get content (not a file?)");
            }
            file.getContent(outputStream);
        } catch (VcmFailure vcmFailure) {
            throw new VfsException("Getting content failed.", vcmFailure);
        }
    }

    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#syncToDate(java.util.Calendar)
     */
    public void syncToDate(Calendar date) throws VfsException {
        getVfsManager().checkState();
        getVfsManager().getSyncRemoveFeature().syncToCalendar(this, date, true);
    }

    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#syncTo(java.util.Calendar)
     * Forwards to syncToDate.
     */
    public void syncTo(Calendar calendar) throws VfsException {
        getVfsManager().checkState();
        syncToDate(calendar);
    }

    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#removeFromClient()
     */
    public void removeFromClient() throws VfsException {
        getVfsManager().checkState();
        getVfsManager().getSyncRemoveFeature().removeFromClient(this);
    }

    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#getActionsForCurrentState()
     */
    public VfsActionOnFolderItem[] getActionsForCurrentState() {
        getVfsManager().checkState();
        return getVfsManager().getAllowedActionsFeature().getAllowedActionsForCurrentState(this);
    }
    
    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsEntry#toString()
     */
    public String toString() {
        getVfsManager().checkState();
        // Failures are only logged, so toString never throws on length errors and shows 0 in that
        // case.
        long length = 0;
        try {
            length = getLength();
        } catch (VfsException x) {
        	LogUtil.logCaughtException(LOCATION, x);
        }
        return super.toString() + " (" + length + ")";
    }

    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.impl.VfsActivityRecordedFolderItem#pureFileUpload()
     */
    boolean pureFileUpload() throws VfsException {
        boolean fileWasHandledCorrectly = false;

        // don't upload files checked out for delete
        try {
            // A working resource marked for deletion is skipped and reported as handled (true). If
            // the check itself fails, the method returns false without uploading.
            if (getDvWorkingResource() != null && getDvWorkingResource().markedForDeletion()) {
                fileWasHandledCorrectly = true;
                VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.SKIPPED, this,
                    "File cannot be uploaded, it is checked out for delete");
                return fileWasHandledCorrectly;
            }
        } catch (VcmFailure vcmFailure) {
            // if we cannot check if file is checked out for delete, 
            // then we cannot do anything about that file
            new VfsException("Could not find out if folder item was checked out for delete", vcmFailure);
            return fileWasHandledCorrectly;
        }
        
        // if the file content was not changed since last upload/download, this step can be skipped
        if (equalsLocalAndNewestRemoteFileContent() == false) {
            fileWasHandledCorrectly = pureUnconditionalFileUpload();
        } else {
            fileWasHandledCorrectly = true; // File does not need to be uploaded                
            VfsActionRecorder
                .log(
                    VfsActionType.UPLOAD,
                    VfsActionStatus.SKIPPED,
                    this,
                    "File was not changed since last upload/download: last change on "
                        + new Date(m_localFile.lastModified()));

        }
        return fileWasHandledCorrectly;
    }

    /**
     * Uploads the local file and updates its SyncDB with the new upload time.
     * The file is uploaded to the repository even if it looks unchanged in
     * comparison with later download times.<br>
     * This method is called by more general upload methods,
     * see also <code>upload(VfsUploadOptions)</code> and its variants.<br>
     * Precondition: the file must be checked out and
     * the local copy shall contain the latest changes.
     * 
     * @throws VfsException in case an error occurs
     */
    boolean pureUnconditionalFileUpload() throws VfsException {
        SyncEntry syncEntry = null;
        try {
            // If the SyncDB entry cannot be obtained, the upload still runs. A null entry makes
            // the upload record a warning instead of storing the upload time.
            syncEntry = getOrReconstructSyncDBEntry(); // new upload time
        } catch (VfsException e) {
            // Update of client side properties (SyncEntry) failed,
            // warn but proceed with upload
            LogUtil.logCaughtException(LOCATION, e);
        }
        
        return pureUnconditionalFileUpload(syncEntry);
    }
    
   /**
    * Uploads the local file and updates the given SyncEntry with the new upload time.
    * The file is uploaded to the repository even if it looks unchanged in
    * comparison with later download times.<br>
    * This method is called by more general upload methods,
    * see also <code>upload(VfsUploadOptions)</code> and its variants.<br>
    * Precondition: the file must be checked out and
    * the local copy shall contain the latest changes.
    * 
    * @param syncEntry Corresponding SyncDB entry receiving the new upload time.
    * If it is <code>null</code>, the upload is done anyway and a warning is recorded.
    * @throws VfsException in case an error occurs
    */
   boolean pureUnconditionalFileUpload(SyncEntry syncEntry) throws VfsException {
       InputStream inputStream = null;

       boolean fileWasUploaded = false;

       try {
           if (m_localFile == null) {
               throw new IllegalStateException(
                   "No mount point for checked out file: " + getPath());
           }
           inputStream = getContext().getFileService().constructFileInputStream(m_localFile);

           // A checked-out working resource takes precedence over a newly created resource.
           IResource dvResource = getDvWorkingResource();
           if (dvResource == null) {
               // new file, not yet checked in, since checked out resources take
               // precedence over NewResources
               dvResource = getDvNewResource();
               if (dvResource == null) {
                   // must not happen, internal error
                   throw new IllegalStateException("Internal error: no DeltaV resource available");
               }
           }

           // dvResource is either a IWorkingResource or a
           // NewResource, the two interfaces have now a common set of methods:
           IFile dvFile = dvResource.getAsFile();
           if (dvFile == null) {
               throw new VfsException("Get DeltaV file resource failed");
           }
           String contentType = computeContentType();

           try {
               dvFile.setContent(inputStream, contentType, m_localFile.length());
           } catch (VcmFailure vcmFailure1) {
               VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.PENDING, this,
                   "First trial to upload content failed");
               // try it once more, maybe there was just a temporary failure
               try {
                   // Before the single retry, the input stream is closed and reopened from the
                   // local file, because the failed first attempt may already have consumed part
                   // of it. A second failure is turned into a VfsException, with no further
                   // attempts.
                   try {
                       inputStream.close();
                   } catch (IOException ignoreException) {
                	   LogUtil.logException(LOCATION, ignoreException);
                   }
                   inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
                   // retry ...
                   dvFile.setContent(inputStream, contentType, m_localFile.length());
               } catch (VcmFailure vcmFailure2) {
                   throw new VfsException(
                       "Upload file content on repository failed", vcmFailure2);
               }
           }

           fileWasUploaded = true;
           // record success on both file / logger
           VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.SUCCEEDED, this, null);

           if (syncEntry != null) {
               // The upload time recorded in SyncDB is the local file's lastModified value, not
               // the current time.
               syncEntry.setLocalUploadTime(m_localFile.lastModified());
           } else {
               VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.WARN_LOG, this,
                   "Update SyncDB entry after upload failed");
           }
       } catch (IllegalStateException ise) {
           VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, ise
               .getMessage());
           throw ise;
       } catch (VfsException vfse) {
           VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, vfse
               .getMessage());
           throw vfse;
       } catch (FileNotFoundException fnfe) {
           // record problem, log this
           VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, fnfe
               .getMessage());
           LogUtil.logException(LOCATION, fnfe);
       } catch (VcmFailure failure) {
           // record problem
           VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, failure.getMessage());
           throw new VfsException("Accessing DeltaV file resource failed", failure);
       } finally {
           try {
               if (inputStream != null) {
                   inputStream.close();
               }
           } catch (IOException ignoreException) {
               LogUtil.logException(LOCATION, ignoreException);
           }
       }
       return fileWasUploaded;
   }

   /*
    * (non-Javadoc)
    * @see com.dranero.dtr.client.lib.vfs.IVfsFile#getContent()
    */
   public void getContent(OutputStream outputStream) throws VfsException {
       getVfsManager().checkState();
       // copy either from local or from available remote version
       if (isMounted() && m_localFile.exists()) {
           InputStream inputStream = null;
           try {
               inputStream = getContext().getFileService().constructFileInputStream(m_localFile);
               copyStreams(inputStream, outputStream);
            } catch (FileNotFoundException e) {
                throw new VfsException("Get content from local file failed", e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignoreException) {
                        LogUtil.logException(LOCATION, ignoreException);
                    }
                }
            }
       } else {
            try {
                temporaryGetContent(outputStream);
                // The caller's stream is closed here. In the local branch copyStreams closes it,
                // so the stream is closed in both branches.
                outputStream.close();
            } catch (IOException e) {
                throw new VfsException("Get content from temporary local file failed", e);
            }
       }
   }

    /**
     * Copies streams.
     * 
     * @param inputStream input stream
     * @param outputStream output stream
     * @throws VfsException in case of an I/O exception
     */
    static void copyStreams(InputStream inputStream, OutputStream outputStream)
        throws VfsException {

        // If either stream is null, nothing is copied and no exception is raised.
        if (inputStream == null || outputStream == null) {
            // to allow this method being called with null values
            return;
        }
        try {
            byte[] buffer = new byte[4096];
            int readCount = 0;
            // The loop stops when read returns -1. Both streams are closed on success, so callers
            // must not use either stream afterwards.
            while ((readCount = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, readCount);
            }
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            throw new VfsException("Copying streams failed.", e);
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#getContent()
     */
    public InputStream getContent() throws VfsException {
        getVfsManager().checkState();
        if (isMounted() && m_localFile.exists()) {
            try {
                return getContext().getFileService().constructFileInputStream(m_localFile);
            } catch (FileNotFoundException e) {
                throw new VfsException("Get content from local file failed", e);
            }
        } else {
            try {
                IVirtualFile tmpFile =
                    getContext().getFileService().createTempFile(getName(), null);
                OutputStream outputStream = getContext().getFileService().constructFileOutputStream(tmpFile);
                try {
                    temporaryGetContent(outputStream);
                } finally {
                    outputStream.close();
                }
                // The temporary copy stays on disk until the JVM exits.
                tmpFile.deleteOnExit();
                return getContext().getFileService().constructFileInputStream(tmpFile);
            } catch (IOException e) {
                throw new VfsException("Get content from temporary local file failed", e);
            }
        }
    }

    /**
     * Downloads file content (no folder) from the server.<br>
     * This method is called by more general download methods,
     * see also <code>download(VfsDownloadOptions)</code> and its variants.
     * If the local file should be checked, for example,
     * (for files in a container and resync of containers),
     * one must first compare local and remote content
     * (see static method {@link equalsLocalAndRemoteFileContent}),
     * see also {@link SyncRemoveFeature#
     * pureSyncFileVersionForWriteAccessContainer}.
     * 
     * @param forceDownload if <code>true</code>, download is done even if remote content seems to
     * be not changed, if <code>false</code> it is done only if remote content has really
     * changed.
     * @throws VfsException in case an error occurs
     */
    void download(boolean forceDownload) throws VfsException {
        // Downloading requires a mounted local file. Otherwise an IllegalStateException is thrown,
        // outside the try block that records failures.
        if (isMounted() == false) {
            throw new IllegalStateException(
                "Internal error: no local file available for " + getPath());
        }
        OutputStream outputStream = null;
        try {
            IResource dvResource = getDvWorkingResource();
            if (dvResource == null) {
                // new file, not yet checked in
                dvResource = getDvNewResource();
                if (dvResource == null) {
                    // must not happen, internal error
                    throw new IllegalStateException(
                        "Internal error: no DeltaV resource available");
                }
            }
            // dvResource is either a IWorkingResource / non-checked-out resource or a
            // NewResource, the two interfaces have now a common set of methods:
            IFile dvFile = dvResource.getAsFile();
            if (dvFile == null) {
                throw new VfsException("Get DeltaV file resource failed");

            }
            // If the file content was not changed since last upload/download,
            // this step can be skipped.
            if (forceDownload == false && equalsLocalAndNewestRemoteFileContent() == true) {
                VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.SKIPPED, this,
                    "File was not changed since last up/download ( last change: "
                        + new Date(m_localFile.lastModified()) + " )");
                return;
            }

            IVfsGenericFolder parent = getRealParent();
            // create parent (on file system level), if necessary
            if (parent.getLocalFile() != null && !parent.getLocalFile().exists()) {
                parent.getLocalFile().mkdirs();
                VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.PENDING, this,
                    "Created path up to local root for downloading file");
            }
            outputStream = getContext().getFileService().constructFileOutputStream(m_localFile);
            try {
                dvFile.getContent(outputStream);
            } catch (VcmFailure vcmFailure1) {
                VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.PENDING, this,
                    "First trial to download content failed");
                // try it once more, maybe there was just a temporary failure
                try {
                    // Before the single retry, the output stream is closed and a new one is built
                    // on the local file, so the retry never writes through a closed stream. A
                    // second failure ends the download with a VfsException.
                    try {
                        outputStream.close();
                    } catch (IOException ignoreException) {
                    	LogUtil.logException(LOCATION, ignoreException);
                    }
                    outputStream =
                        getContext().getFileService().constructFileOutputStream(m_localFile);
                    //  retry ...
                    dvFile.getContent(outputStream);
                } catch (VcmFailure vcmFailure2) {
                    throw new VfsException("Download file content from repository failed",
                        vcmFailure2);
                }
            }

            // remember real case if we just created that file/folder
            WrongCaseOfFolderPathUtil.rememberWrongCaseOfFolderPathAfterLocalWrite(getContext(), 
                    m_localFile);

            // record success on both file / logger
            VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.SUCCEEDED, this, null);

            // close before updating SyncDB so that the local timestamp is final
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignoreException) {
            	LogUtil.logException(LOCATION, ignoreException);
            }

            // This must run after the explicit close above, because the SyncDB entry takes the
            // file's lastModified as the upload time. The location state is refreshed only after
            // the content is on disk.
            updateSyncDbAfterDownload();

            updateLocationStateAfterDownload();

            // inform VfsManager that content downloaded -> VfsHandle comparisons with local file will
            // fail
            getVfsManager().fireEventFolderItemContentChanged(getLocalPath(),
                IVfsFolderItemListener2.ContentChangeReasons.DOWNLOADED);
        } catch (IllegalStateException ise) {
            VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, ise.getMessage());
            throw ise;
        } catch (VfsException vfse) {
            VfsActionRecorder
                .log(VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, vfse.getMessage());
            throw vfse;
        } catch (FileNotFoundException fnfe) {
            // record problem, log this
            VfsActionRecorder
                .log(VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, fnfe.getMessage());
            LogUtil.logException(LOCATION, fnfe);
            throw new VfsException("Writing local file for download failed", fnfe);
        } catch (VcmFailure failure) {
            // record problem
            VfsActionRecorder.log(VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, "Downloading remote content failed");
            throw new VfsException("Accessing DeltaV file resource failed", failure);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignoreException) {
            	LogUtil.logException(LOCATION, ignoreException);
            }
        }
    }

    /**
     * Update SyncDB after downloading the file content.
     * Considers the case that no entry is available in SyncDB.
     */
    private void updateSyncDbAfterDownload() {
        SyncDB syncDB = getSyncDB();
        // Without a SyncDB nothing is updated. A missing entry is reconstructed, and if that fails
        // the method returns without recording a time.
        SyncEntry syncEntry = (syncDB == null) ? null : syncDB.getEntry(getLocalPath());
        if (syncDB != null && (syncEntry == null)) {
            try {
                syncEntry = reconstructSyncDBEntry(syncDB);
            } catch (VfsException e) {
                // Update of client side properties (SyncEntry) failed,
                // warn but proceed with download
                LogUtil.logCaughtException(LOCATION, e);
                return;
            }
        }

        if (syncEntry != null) {
            // In this place, the latest upload time is used as the download time
            syncEntry.setLocalUploadTime(getLocalFile().lastModified());
        }
    }
    
    /**
     * Updates the {@linkplain #getLocationState() location state} 
     * of this folder item after downloading the content 
     * (this changes each file of a virtual state to a local state).
     */
    private void updateLocationStateAfterDownload() throws VfsException {
        // Only a SERVER_ONLY file changes state when its content is downloaded, so only that state
        // triggers a refresh.
        if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
            refreshLocationState();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#syncForce()
     */
    public void syncForce() throws VfsException {
        getVfsManager().checkState();
        // force
        getVfsManager().getSyncRemoveFeature().sync(this, true, false, true);
    }

    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#syncPreview()
     */
    public void syncPreview() throws VfsException {
        getVfsManager().checkState();

        // preview
        getVfsManager().getSyncRemoveFeature().sync(this, false, true, false);
    }

    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#sync()
     */
    public void sync() throws VfsException {
        getVfsManager().checkState();
        getVfsManager().getSyncRemoveFeature().sync(this, false, false, true);
    }

    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#syncToBranchSequenceNumber(java.lang.String)
     */
    public void syncToBranchSequenceNumber(String branchSequenceNumber) throws VfsException {
        getVfsManager().checkState();
        
        // A non-numeric string throws NumberFormatException rather than VfsException.
        int bsn = Integer.parseInt(branchSequenceNumber);
        syncToBranchSequenceNumber(bsn);
    }

    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#syncToBranchSequenceNumber(int)
     */
    public void syncToBranchSequenceNumber(int branchSequenceNumber) throws VfsException {
        getVfsManager().checkState();
        getVfsManager().getSyncRemoveFeature().syncToBranchSequenceNumber(this,
            branchSequenceNumber);
    }

    /**
     * Refresh locally the lastTouched() of a file that has just been overwritten by syncVersion()
     * so that sync() will not try to reuse this modified file in a later invokation.
     * @throws VfsException if the deltav resource is not available
     */
    void refreshTimestampOnSyncedFile() throws VfsException {
        try {
            refreshTimestampOnSyncedFile(getLocalFile(), getVcrResource()
                .lastModified());
        } catch (VcmFailure vcmFailure) {
            throw new VfsException("Getting lastModified from DeltaV resource failed", vcmFailure);
        }
    }

    /**
     * Sync and remove file: helper method.
     * 
     * @param localFile
     *            Local file whose timestamp is being refreshed
     * @param lastModified
     *            the timestamp of the repository resource
     */
    static void refreshTimestampOnSyncedFile(IVirtualFile localFile, Date lastModified) {
        // When USE_LOCAL_TIMESTAMP_FOR_SYNC is set, the local timestamp is left as the file system
        // wrote it.
        if (!EnvironmentVariables.USE_LOCAL_TIMESTAMP_FOR_SYNC) {
            localFile.setLastModified(lastModified.getTime());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#wasManuallySetWritable()
     */
    public boolean wasManuallySetWritable() {
        if (isMounted() && getLocationState() != VfsFolderItemLocationState.DELETED
            && getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY
            && getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT
            && getLocalFile().canWrite()) {
            // This check is not free of side effects. A mounted, tracked, not checked-out file
            // that is writable gets its last remote sync time in SyncDB reset to -1 each time this
            // is called.
            getSyncDB().getSyncDbMget().setLastRemoteSyncTime(getLocalPath(), -1);
            return true;
        }

        return false;
    }

    /**
     * Returns the transient state of the MD5 from the local file.
     * After a {@link #refreshLocalFileContentsMD5()}
     * it contains either an MD5 string or <code>null</code>
     * if the local file does not exist
     * or some exception occurred during computing the MD5.
     * 
     * @return the transient MD5 of the local file.
     * If there is no local directly accessible file (maybe a temporary file?), 
     * <code>null</code> is returned.
     */
    private String getLocalFileContentsMD5() {
        return m_localFileContentsMD5;
    }
    
    /**
     * Refresh the transient state of the MD5 of the local file.
     * After this method, {@link #getLocalFileContentsMD5()} contains
     * either an MD5 string or <code>null</code>
     * if the local file does not exist
     * or some exception occurred during computing the MD5.
     * 
     * @return the MD5 string for the local file; if it exists and no
     * exception occurred, <code>null</code> otherwise. 
     * If there is no local directly accessible file (maybe a temporary file?), 
     * <code>null</code> is returned.
     */
    private String refreshLocalFileContentsMD5() {
        m_localFileContentsMD5 = null;
        if (!isMounted() || !getLocalFile().exists() || getLocalFile().isDirectory()) {
            return null;
        }

        // needed for MD5 computation;
        // if this file is not available, 
        // we simply do not compute anything but just return
        InputStream inputStream;
        try {
            inputStream = getContext().getFileService().constructFileInputStream(getLocalFile());
        } catch (FileNotFoundException e) {
            LogUtil.logCaughtException(LOCATION, e);
            return null; // we cannot compute the MD5 of the local file
        }

        // compute MD5 sum of stream
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            LogUtil.logCaughtException(LOCATION, e);
            return null;
        }
        DigestInputStream digestInputStream =
            new DigestInputStream(inputStream, messageDigest);
        int readLength = 4096;
        byte[] buffer = new byte[readLength];
        try {
            // The data is read only to feed the digest and is then discarded. The loop ends at end
            // of stream, when read returns -1.
            while (digestInputStream.read(buffer) != -1) { }
            digestInputStream.close();
        } catch (IOException e) {
            LogUtil.logCaughtException(LOCATION, e);
            try {
                digestInputStream.close();
            } catch (IOException ignoreException) {
                LogUtil.logException(LOCATION, ignoreException);
            }
            return null;
        }

        m_localFileContentsMD5 = Encoder.toHexString(digestInputStream.getMessageDigest().digest());

        LOCATION.debugT("Computed MD5 sum ( " + m_localFileContentsMD5
            + " ) of local file content for resource: " + getIdentifyingString());
        
        return m_localFileContentsMD5;
    }

    /**
     * Compares local file MD5 sum with MD5 of newest version online.
     * If there is no local directly accessible file (maybe a temporary file?),
     * a {@link VfsException} is thrown.
     * 
     * @return <code>true</code> only if an MD5 was readable for every local and remote file
     * and both are equal.
     * @throws VfsException if there is no locally accessible file.
     */
    private boolean equalsLocalAndRemoteFileContentsMD5() throws VfsException {
        if (!isMounted() || !getLocalFile().exists() || getLocalFile().isDirectory()) {
            throw new VfsException(
                "MD5 for local file cannot be computed "
                + "because there is no local file for " + getBrowsePath());
        }

        // The MD5 is computed lazily. Once set, the cached value is reused until
        // refreshLocalFileContentsMD5 runs again or the mount point is deleted.
        if (getLocalFileContentsMD5() == null) {
            // Do lazy computation
            refreshLocalFileContentsMD5();
        }

        // A missing local MD5 makes the result false, whatever the remote value is.
        String remoteMD5 =
            getProperty(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName()).getValue();
        
        // Compare local and remote MD5 but ignore any exceptions that occur during MD5 computation
        // -> no MD5 is computed (null) and running alongside uploads and downloads is not aborted
        // (sync may take longer when syncing files with no stored MD5 for the remote version,
        // since this file is then downloaded instead of just written to SyncDB).
        return (getLocalFileContentsMD5() != null && getLocalFileContentsMD5().equals(remoteMD5));
    }
    
    /**
     * Compares local file MD5 sum with MD5 of the given Deltav resource online.
     * 
     * @param dvResource the Deltav resource to compare with the local file
     * @return <code>true</code> only if an MD5 was readable for every local and remote file
     * and both are equal.
     * @throws VfsException if there is no locally accessible file.
     */
    private boolean equalsLocalAndRemoteFileContentsMD5(IResource dvResource) throws VfsException {
        if (!isMounted() || !getLocalFile().exists() || getLocalFile().isDirectory()) {
            throw new VfsException(
                "MD5 for local file cannot be computed "
                + "because there is no local file for " + getBrowsePath());
        }

        if (getLocalFileContentsMD5() == null) {
            // Do lazy computation
            refreshLocalFileContentsMD5();
        }

        String remoteMD5 = null;
        IProperty dvProperty = null;
        try {
            dvProperty = dvResource.getProperty(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName());
        } catch (VcmFailure vcmFailure) {
            // A 404 status means the resource has no MD5 property. In that case remoteMD5 stays
            // null and the comparison yields false, so the file is treated as changed. Any other
            // failure is thrown.
            if(vcmFailure.getStatusCode() != 404) {
                throw new VfsException(
                    "Getting MD5 of DeltaV resource failed: " + getIdentifyingString(), 
                    vcmFailure);
            }
        } 
        if (dvProperty != null) {
            remoteMD5 = dvProperty.getValue();
        }
        
        // Compare local and remote MD5 but ignore any exceptions that occur during MD5 computation
        // -> no MD5 is computed (null) and running alongside uploads and downloads is not aborted
        // (sync may take longer when syncing files with no stored MD5 for the remote version,
        // since this file is then downloaded instead of just written to SyncDB).
        return (getLocalFileContentsMD5() != null && getLocalFileContentsMD5().equals(remoteMD5));
    }
    
    /**
     * Checks if local and remote file have the same length, 
     * then compares their MD5 sums using the MD5 property of the 
     * given DeltaV resource, if available.
     * 
     * @param dvResource the DeltaV resource to compare this file with
     * @return <code>true</code> only if local and remote file have the same content 
     * and <code>false</code> 
     * if they are regarded as different, for example, when their length is different.
     * @throws VfsException if getting properties or sizes from the remote resource fails
     */
    private boolean equalsLocalAndRemoteFileContent(IResource dvResource) throws VfsException {

        boolean isEqual = false;

        //Get properties in one request and  
        //put them into the resource once and then catch them from the resource.
        IPropertyCacheControl propCacheControl =  dvResource.getPropertyCacheControl();
        // For working resources the cached properties are reset so that MD5 and content length are
        // fetched fresh. The MD5 is cleared again at the end, so a later call does not reuse it.
        if (dvResource instanceof IWorkingResource) {
            propCacheControl.resetAllProperties();
        }
        propCacheControl.addPropertyToCache(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName());
        propCacheControl.addPropertyToCache(DAV.GETCONTENTLENGTH.qualifiedName);

        try {
            long size = dvResource.getAsFile().getSize();
            
            // A size of -1 is rejected as an internal error instead of being compared with the
            // local length.
            if (size == -1) {
                throw new VfsException(
                    "Internal error: got -1 for size of version ( "
                    + dvResource.getName() + " ) of resource: " + getIdentifyingString());
            }
                
            // Lengths are compared first, so the MD5 of the local file is only computed when the
            // sizes match. Different sizes always count as different content.
            if ((getLocalFile().length() == dvResource.getAsFile().getSize())) {

                // compare MD5 sums for local and remote file
                refreshLocalFileContentsMD5();
                isEqual = equalsLocalAndRemoteFileContentsMD5(dvResource);
            }
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(
                "Refreshing properties of file from repository failed ( " 
                + vcmFailure.getMessage() + " ): " + getBrowsePath(), vcmFailure);
        }

        // Clear data inside PropertyCacheControl.
        if (dvResource instanceof IWorkingResource) {
            propCacheControl.clearProperty(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName());
        }
        return isEqual;
    }

    /**
     * Compares local file with newest remote file.
     * 
     * @return <code>true</code> only if local and remote file have the same content 
     * and <code>false</code> 
     * if they are regarded as different, for example, when their length is different.
     * @throws VfsException in case an error occurs
     * @see {@link #equalsLocalAndRemoteFileContent(IResource)} for additional information
     */
    boolean equalsLocalAndNewestRemoteFileContent() throws VfsException {
        return equalsLocalAndRemoteFileContent(getNewestDeltaVResource());
    }

    /**
     * Tells whether the local file has to be uploaded, that is whether its content differs from
     * the newest remote content (see {@link #equalsLocalAndNewestRemoteFileContent()}).
     * 
     * @return <code>true</code> if the local content was changed
     * @throws VfsException in case an error occurs
     * @throws VcmFailure if the repository cannot be asked
     */
    boolean isUploadRequired() throws VfsException, VcmFailure {
        return !equalsLocalAndNewestRemoteFileContent();
    }

    /**
     * Compares the local file with the given DeltaV resource like
     * {@link #equalsLocalAndRemoteFileContent(IResource)}, but with the size and MD5 properties
     * the resource already holds (e.g. loaded by a report for several files), so that no request
     * is sent for them.
     * 
     * @param dvResource the DeltaV resource to compare this file with
     * @return <code>true</code> only if local and remote file have the same content
     * @throws VfsException if there is no local file
     * @throws VcmFailure if a property cannot be read
     */
    boolean pureEqualsLocalAndRemoteContent(IResource dvResource) throws VfsException, VcmFailure {
        if (getLocalFile().length() != dvResource.getAsFile().getSize()) {
            return false;
        }
        refreshLocalFileContentsMD5();
        return equalsLocalAndRemoteFileContentsMD5(dvResource);
    }

    /** 
     * Compares local file with the remote file of the synced version (which may be the newest 
     * version when the content of the synced version arise by downloading the file).
     * 
     * @return <code>true</code> only if local and remote file have the same content 
     * and <code>false</code>
     * if they are regarded as different, for example, when their length is different.
     * @throws VfsException in case an error occurs
     * @see {@link #equalsLocalAndRemoteFileContent(IResource)} for additional information
     */
    boolean equalsLocalAndOriginalRemoteFileContent() throws VfsException {
        // Without a synced version the content always counts as different.
        if (getSyncedVersion() == null) {
            return false;
        }
        
        return equalsLocalAndRemoteFileContent(((VfsVersion)getSyncedVersion()).getDvVersion());       
    }
    
    /**
     * Resyncs the local file to its state as it was after checkout on the server.
     * 
     * @throws VfsException in case an error occurs
     */
    void resyncCheckedOutVersion() throws VfsException {
        // A LOCAL_ONLY or NOT_MOUNTED file has nothing to resync from the server.
        if (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY 
            || getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED) {
            return;
        }
        
        // if some version /content was synced before, getSyncedVersion returns not null
        if (getSyncedVersion() == null) {
            // The version is refreshed once. If it is still missing, a SERVER_ONLY file is left
            // alone and any other state is an error.
            refreshAndGetVersion();
            if (getSyncedVersion() == null) {
                if (getLocationState() == VfsFolderItemLocationState.SERVER_ONLY) {
                    return;
                } else {
                    throw new VfsException("Internal error: Get original version of "
                        + "unchecked out file failed");
                }
            }
        }

        getVfsManager().getSyncRemoveFeature().pureSyncVersion(m_localFile,
            ((VfsVersion)getSyncedVersion()).getDvVersion(), getContext(), getVfsManager());

    }

    /**
     * Removes the latest version of the checked out file from the client
     * (unmounts or deletes it).
     * 
     * @throws VfsException in case an error occurs
     */
    void removeCheckedOutVersionFromClient() throws VfsException {
        // Only files in a synced state are removed. Other location states are left untouched.
        if (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_LATEST
            || getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
            getVfsManager().getSyncRemoveFeature().pureRemoveFileFromClient(this);
        }
    }

    /* (non-Javadoc)
     * @see com.dranero.dtr.client.lib.vfs.IVfsFile#hasIntegrateConflict()
     */
    public boolean hasIntegrateConflict() {
        if (m_dvVcr == null) {
            return false;
        }
        
        // refresh only once and check the collision set;
        // without a conflict, an empty set is returned
        IProperty collisionSetProperty = null;
        try {
            // The VCR is refreshed once and then the collision set is read. Any failure is traced
            // and reported as no conflict.
            m_dvVcr.refresh();
            collisionSetProperty = m_dvVcr.getProperty(XCM.COLLISION_SET.qualifiedName);
        } catch (VcmFailure e) {
            LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
            return false;
        }

        // A collision set with at least one child means a conflict. A null or empty set means
        // none.
        if (collisionSetProperty != null
            && collisionSetProperty.getChildCount() > 0) {
            return true;
        }

        return false;
    }
    
    /**
     * Returns the mime type for use with setContent().
     * If the type cannot be determined, "application/octet-stream" is returned.
     * 
     * @return the mime type. Callers should not rely on that the current implementation
     * can determine the mime type for all file types.
     */
    String computeContentType() {
        // first try to derive the MIME type from the file name
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(m_localFile.getName());

        // get mime type from stream (if nothing else is available and
        // the stream is available)
        if (contentType == null && m_localFile.exists()) {
            // URLConnection.guessContentTypeFromStream needs a stream that supports mark and
            // reset, so the file stream is wrapped in a BufferedInputStream. The stream is only
            // read when the file name gave no type and the file exists.
            BufferedInputStream bi = null;
            try {
                bi = new BufferedInputStream(getContext().getFileService().constructFileInputStream(m_localFile));
                contentType = URLConnection.guessContentTypeFromStream(bi);
            } catch (IOException e) {
                new VfsException("Get Mime type failed", e);
            } finally {
                try {
                    if (bi != null) {
                        bi.close();
                    }
                } catch (IOException e) {
                	LogUtil.logException(LOCATION, e);
                }
            }
        }
        // When neither the name nor the content gives a type, the generic binary type is used, so
        // setContent always gets a non-null type.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    /**
     * Makes the local file not mounted, and deletes or converts the content type if necessary.<br>
     * This method is called by more general cleanup methods,
     * see also <code>cleanupMountPoint</code>.
     *
     * @throws VfsException in case an error occurs
     */
    void refreshForMountPointDeletion() throws VfsException {
        // do resource deletion and unmounting
        super.refreshForMountPointDeletion();

        // An invalid item returns early. Otherwise the cached MD5 is dropped so the next
        // comparison recomputes it.
        if (isInvalid()) {
            return;
        }
        // clear the cached MD5
        m_localFileContentsMD5 = null;
    }
}
