package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

/**
 * Folder item whose changes are recorded in activities: upload, download, activity moves, active
 * version lookup and location state upkeep.
 */
abstract class VfsActivityRecordedFolderItem extends VfsFolderItem implements IVfsActivityRecordedFolderItem{

    private VfsWorkspace m_workspace;
    

    /**
     * Cached active version; getActiveVersion revalidates it against the server.
     */
    private VfsVersion m_vfsActiveVersion = null;
    
    /**
     * New items start out not checked out.
     */
    private VfsFolderItemActivityState m_activityState = VfsFolderItemActivityState.NOT_CHECKED_OUT;
  
    //
    // interface method
    //
    public void forceUpload() throws VfsException
    {
        // The manager state is checked before modifiability. A modifiability failure is logged as
        // FAILED and rethrown wrapped with the original cause.
        getVfsManager().checkState();
        try {
            checkIsModifiable();
        }
        catch (VfsException ex) {
            VfsException e = new VfsException ("Upload is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log (VfsActionType.UPLOAD, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;             
        }
        // Items that are deleted or checked out for delete have nothing to upload and return
        // silently.
        if (getLocationState() == VfsFolderItemLocationState.DELETED ||
            getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
            return;
        }
        // for folders the upload is forced for all contained items
        // if file
        IVfsFile vfsFile = this.asFile();
        // Only a file that is checked out is uploaded; a file that is not checked out does nothing
        // here. Folders recurse into their children.
        if (vfsFile != null  && getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            ((VfsFile)vfsFile).pureUnconditionalFileUpload();
            return ;
        }

        IVfsFolder vfsFolder = this.asFolder();
        if (vfsFolder != null)
        {
                IVfsFolderItem[] children  = ( (IVfsFolder)vfsFolder).getFolderItems();
                for (int i = 0; i < children.length; i++)
                {
                    // Every child is expected to be a VfsActivityRecordedFolderItem; any other
                    // type fails with a ClassCastException.
                    VfsActivityRecordedFolderItem folderItem = ( (VfsActivityRecordedFolderItem )children[i]);
                    // Children take over this item's macro lock and operation before recursing, so
                    // the whole tree runs under the same lock.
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
        // Unlike forceUpload, plain upload refuses folders instead of recursing.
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
            // Without a live DeltaV resource there is no active version, and the cache is cleared.
            if (m_dvVcr == null || isDvResourceDeleted (m_dvVcr))
            {
                m_vfsActiveVersion = null;
            }
            else {
                if (m_vfsActiveVersion != null)
                {
                   // Refresh only when the cached version's URL differs from the server's current
                   // active version, so repeated calls don't rebuild the VfsVersion each time.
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

    
    /**
     * Always builds a new VfsVersion from the server, replacing the cached one; null when the
     * resource is missing or deleted.
     */
    IVfsVersion refreshActiveVersion () throws VfsException
    {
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
        if (getLocationState() == VfsFolderItemLocationState.DELETED ||
        getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE )
        {
            return;
        }

        // Folders are refused here for both forced and normal download.
        if (asFolder() != null)
        {
            VfsException e = new VfsException ("Download is not available for folder hierarchy, please use download on activity instead");
            VfsActionRecorder.log (VfsActionType.DOWNLOAD, VfsActionStatus.FAILED, this, e.getMessage() );
            throw e;
        }
        else {
            IVfsFile vfsFile = this.asFile();
            // Files that are not checked out are left untouched.
            if (vfsFile != null  && getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                ((VfsFile)vfsFile).download (forceDownload);
            }
            return ;
        }
    } 
     



    void setActivityState(VfsFolderItemActivityState activityState)
    {
        // The event fires only on a real change and carries the previous state.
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
           IWorkingResource dvWorkingResource = getDvWorkingResource(); // succeeds if resource is checked out for edit
           if (dvWorkingResource != null)
           {
                // The first character of the XCM path is dropped to make it workspace relative.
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
                   // The workspace URL gets a trailing separator first so the cut includes it. For
                   // a 10-character workspace URL without one, 11 characters are removed and the
                   // rest does not start with a separator.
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
                   // The locator path is cut at the length of the workspace's absolute remote
                   // path; this relies on it beginning with that path.
                   int toStrip = getWorkspace().getAbsoluteRemotePath().length();
                   return locator.getAbsoluteRemotePath().substring(toStrip);
               }
           }
        } catch (VcmFailure vcmFailure)
        {
            // A server failure returns null at once; the synced/active version fallback below is
            // not tried.
            LogUtil.logCaughtException(LOCATION,new VfsException("Get workspace relative path on checked out resource failed", vcmFailure));
            return null;
        }
        
        // here only an approximation can do something because best possible
        // information (= from server) is not available
        try {
            // The synced version is preferred over the active version; null is returned when
            // neither exists.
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
        return m_workspace.getVersionedFileSystemManager();
    }


    //
    // interface method
    //
    public IVfsCheckinCollision getCheckinCollision() throws VfsException
    {
        getVfsManager().checkState(); 
        // A collision exists only for an item synced to a former version that is also checked out
        // for edit or create.
        if ((getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) &&
            ( (getDvWorkingResource() != null) || (getDvNewResource()) != null))
        {
                    return new VfsCheckinCollision ( getVfsManager(), this); 
        }
        return null;        
    }
    
    
    void refreshLocationState () throws VfsException
    {
        super.refreshLocationState ();
        // A deleted DeltaV resource marks the item DELETED, except when it is SYNCED_TO_FORMER,
        // which stays unchanged.
        if (isDvResourceDeleted (getVcrResource())) {
            if (getLocationState() != VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                setLocationState(VfsFolderItemLocationState.DELETED);
            }
        }
        else {
            // restore a missing DeltaV resource from the synced version
            if (getVcrResource() == null && 
                (getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER ||
                 getLocationState() == VfsFolderItemLocationState.MOUNTED)) {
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
                SyncDB syncDB = getSyncDB();
                SyncEntry syncEntry = syncDB.getEntry(getLocalPath());
                if (syncEntry.isUploaded()) { // nothing else to be done
                    if (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)
                    {
                        new VfsException ("No local file/folder for folder item that has a SyncDB entry and is checked out: " + getLocalPath());
                    }
                } else {                    // just delete the entry in syncDB
                    // Only items not checked out lose their SyncDB entry and become SERVER_ONLY. A
                    // checked-out item keeps its entry even though the local file is gone.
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
        // This path is built from the integration sequence number and is not encoded, hence
        // PathEncodingFlag.DECODED.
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
        String specificWorkspacePrefix = getVersionedFileSystemManager().getCurrentContext().getWebLocator(getConnectionTemplateId());
        // The connection's web locator prefix is cut off the URL, leaving an already encoded path,
        // hence PathEncodingFlag.ENCODED.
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
        getVfsManager().checkState(); 
        // Both activities must be valid and the destination must belong to this item's workspace
        // before anything else is checked.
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

        // Identical activities are skipped before the open check, so moving within a closed
        // activity is logged as SKIPPED rather than FAILED.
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
        
        // The item must be checked out in the source activity to be moved out of it.
        if (!isCheckedOut ( (VfsActivity)sourceActivity))
        {
            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Source activity does not contain the folder item");
            throw new VfsException ("Source activity does not contain the folder item");              
        }
        
        // Inside a deleted or created hierarchy only the root may change activity; moving a single
        // member would separate it from its root.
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
        
 
        // A destination activity that no longer matches this client is refreshed and reported as
        // deleted before failing. The client ID is set only after this check passes.
        if (((VfsActivity)destinationActivity).isClientIDCompatible() == false)
        {
            ( (VfsActivity)destinationActivity).refreshActivitiesFromRepository();
            getVfsManager().fireEventActivityDeleted (destinationActivity, VfsActivityState.OPEN);
            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Activity no more belongs to the current Client");
            throw new VfsException ("Activity no more belongs to the current Client"); 
        }

        ( (VfsActivity)destinationActivity).setClientIDOnActivtiyIfNotSet();

        // Files check the destination's collision-resolving precondition. Folders checked out for
        // edit or delete instead scan the destination's elements.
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
                        // A destination version without a file in this workspace stops the move,
                        // since its resolution state cannot be checked.
                        if (correspondingFile == null) {
                            String errorMessage = "Checking precondition concerning conflict resolving failed: " + 
                                                  "no corresponding file for version \"" + 
                                                  version.getUrl() + "\"" ;
                            VfsActionRecorder.log (VfsActionType.MOVE, VfsActionStatus.FAILED, this, errorMessage);
                            throw new VfsException (errorMessage );
                        }
                        else {
                            // Refuse the move while a file below this folder is still checked out
                            // in the source activity and its version is an element of the
                            // destination activity. Moving the folder would otherwise split that
                            // pending resolution from its parent.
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

        if (folder != null)
        {
            // Children are moved only for a folder checked out for edit. A child failure is logged
            // and swallowed, so the folder's own move is not undone.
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
        // The parent counts only if it is itself activity recorded and has exactly the given
        // checkout state.
        IVfsGenericFolder parent = getRealParent ();
        if ((parent.asActivityRecordedFolderItem () != null) &&
            (parent.asActivityRecordedFolderItem().getActivityState() == checkoutState)) {
            return true;                
        }
        return false;
   }

}
