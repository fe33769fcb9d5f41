/*
 * Gives versioned folder items (files and folders) their checkout behaviour: checkout for edit in
 * an activity, reading and writing the exclusive-checkout lock, tracking which activities hold the
 * item, and checkout for delete. Server calls go through the DeltaV resource, and a VcmFailure is
 * logged through VfsActionRecorder and rethrown as a VfsException. The activities holding the item
 * are kept in a map keyed by each activity's remote path, and the item's activity state is set or
 * reset as entries are added or removed. Checkout for edit first checks out on the server, then
 * resyncs the local file, and only then registers the item with the activity and the workspace.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.util.Arrays;
import java.util.HashMap;

abstract class VfsActivityRecordedFolderItem extends VfsFolderItem
    implements IVfsActivityRecordedFolderItem
{
    private VfsWorkspace m_workspace;
    /**
     * Maps each holding activity's absolute remote path to the activity. An empty map means the
     * item is not checked out, and emptying it resets the activity state. The map is raw, so
     * values are cast when read.
     */
    private HashMap m_activities = new HashMap<>();
    /**
     * A one-element array reused on each checkout for edit, because the DeltaV checkout takes an
     * array of activities. Slot 0 is overwritten on every call.
     */
    private IActivity[] singleActivityArray = new IActivity[1];

    /**
     * Checks out this folder item for edit in the given activity and
     * registers it with that activity.
     */
    void pureCheckOutForEdit(IVfsActivity activity,    
        boolean checkoutExclusive, boolean postNotification)
        throws VfsException
    {
        // Fills the reused array with the DeltaV counterpart of the VFS activity before the server
        // checkout reads it.
        singleActivityArray[0] = ((VfsActivity)activity).getDeltaVActivity();
        // Mode 18 is used for exclusive requests and 2 otherwise. The value is passed unchanged to
        // the DeltaV checkout.
        int checkoutMode = !checkoutExclusive ? 2 : 18;
        ICheckedOutResource dvCheckedOutResource;
        try
        {
            // Server checkout of the checked-in resource. A VcmFailure goes to the catch below
            // before anything local has changed, so the item stays unregistered.
            dvCheckedOutResource =
                m_dvVcr.getAsVersionControlled()
                .getAsCheckedIn()
                .checkout(singleActivityArray, checkoutMode);

            // For files that other users also hold, the success log entry lists them. For folders,
            // or files nobody else holds, the note stays null.
            String otherUserMessage = null;
            if( (this instanceof IVfsFile) && asFile().isCheckedOutByOthers() )
            {
                otherUserMessage = "Note: the file is also checked-out by other users: "
                    + Arrays.asList( asFile().getOtherCheckouters() );
            }
            VfsActionRecorder.log(VfsActionType.EDIT,
                VfsActionStatus.SUCCEEDED, this, otherUserMessage);

            // After an exclusive checkout the local model is given the activity's remote path. A
            // failure here is only logged, because the server checkout has already succeeded.
            if( checkoutExclusive ) {
                try {
                    getVcrResource().getAsVersionControlled()
                        .localExlusiveCheckoutUpdate(activity.getAbsoluteRemotePath());
                } catch (VcmFailure vcmExc) {
                    // only log the exception
                    LogUtil.logCaughtException(LOCATION, vcmExc);
                }
            }
        }
        catch(VcmFailure vcmExc)
        {
            String message = null;
            // On a 409 conflict the message names what blocks the checkout. For example, a
            // non-exclusive request while another user holds an exclusive checkout gets the
            // "exclusively checked-out" text. If nobody else holds the item, message stays null.
            if (vcmExc.getStatusCode() == 409) {   // conflict!
                if (isCheckedOutByOthers()) {
                    if( checkoutExclusive )
                    {
                        message = "Exclusive checkout not possible, because "
                            + getCategory().getText()
                            + " is checked-out by other users: "
                            + Arrays.asList( getOtherCheckouters());
                    }
                    else if( isExclusiveCheckedOutByOthers() )
                    {
                        message = "The " + getCategory().getText()
                            + " is exclusively checked-out by another user: "
                            + Arrays.asList( getOtherCheckouters() );
                    }
                    else {
                        message = "The " + getCategory().getText()
                            + " is checked-out-for-delete by another user: "
                            + Arrays.asList( getOtherCheckouters() );
                    }
                }
            }

            // Falls back to the server's own text whenever the conflict case did not produce a
            // message.
            if (message == null) {
                message = "server response: " + vcmExc.getMessage();
            }

            VfsActionRecorder.log(VfsActionType.EDIT,
                VfsActionStatus.FAILED, this, message);
            // Thrown after the FAILED entry is logged, so the caller gets both the recorded action
            // and the exception.
            throw new VfsException("Checkout " + getCategory().getText()
                + " failed (" + message + "):" + getIdentifyingString(), vcmExc);
        }

        // asFile() is null for folders, so only files go through the resync of the local copy
        // below.
        VfsFile vfsFile = (VfsFile)asFile();
        if(vfsFile != null)
        {
            try
            {
                IVersion checkedOutVersion = null;
                // May be null when nothing was synced yet, which forces a resync below.
                IVfsVersion syncedVersion = getSyncedVersion();
                
                String checkedOutVersionPath =
                    dvCheckedOutResource.getAsWorkingResource().getCheckedOutVersionPath();

                // If the working resource does not report the version it was checked out from, the
                // latest predecessor stands in and its decoded path is used from then on.
                if (checkedOutVersionPath == null) {
                    // no determination possible - try to guess it
                    checkedOutVersion = 
                        VfsVersionHistory.preliminary__getLatestPredecessor(
                            dvCheckedOutResource.getAsWorkingResource(),
                            (VfsWorkspace)getWorkspace());
                    checkedOutVersionPath = checkedOutVersion.getDecodedPath();
                }

                // A resync is needed when nothing is synced or the synced path differs. This
                // comparison is case-sensitive, while the latest-version test below ignores case.
                boolean isSyncVersionDifferent = ((syncedVersion == null)
                    || (! checkedOutVersionPath.equals(syncedVersion.getPath())));
                    
                if( isSyncVersionDifferent )
                {
                    // refresh resource as checkout was successful
                    getVcrResource().refresh();

                    // Latest if the checked-out path matches the active version's path ignoring
                    // case, otherwise former. For example, a checked-out path equal to the active
                    // version path apart from letter case still gives SYNCED_TO_LATEST.
                    VfsFolderItemLocationState newSyncState;
                    if( checkedOutVersionPath.equalsIgnoreCase( getActiveVersion().getPath() ) )
                    {
                        newSyncState = VfsFolderItemLocationState.SYNCED_TO_LATEST;
                    }
                    else {
                        newSyncState = VfsFolderItemLocationState.SYNCED_TO_FORMER;
                    }

                    // A version proxy is built from the path only when the predecessor guess above
                    // did not already supply one.
                    if (checkedOutVersion == null) {
                        checkedOutVersion = ResourceFactoryManager.getInstance()
                            .getProxyFactory().createVersion(getConnectionTemplateId(),
                                checkedOutVersionPath);
                    }

                    // download content and create local copy
                    getVfsManager().getSyncRemoveFeature().syncToVersion(
                        vfsFile, checkedOutVersion, false);

                    // Set only after the download succeeded. A VcmFailure during the download
                    // skips it through the catch.
                    setLocationState(newSyncState);

                    if( newSyncState == VfsFolderItemLocationState.SYNCED_TO_LATEST )
                    {
                        // update syncDb entry with the remoteSyncTime - the time of
                        // the server folder item from which the local item is synced
                        SyncEntry syncEntry = getSyncDB().getEntry( getLocalPath() );
                        syncEntry.setVersionUrlAndRemoteSyncTime(
                            checkedOutVersion.getPersistentURL(),
                            getVcrResource().lastModified().getTime() );
                    }

                    // Records which of the two sync outcomes happened. The note about other
                    // checkouters is appended to it as it stands.
                    String successMessage = 
                        (newSyncState == VfsFolderItemLocationState.SYNCED_TO_LATEST) ?
                            "Latest version was downloaded and checked-out. " :
                            "Checked-out version was downloaded";
                    
                    if( asFile() != null && asFile().isCheckedOutByOthers() )
                    {
                        successMessage += "Note: the file is also checked-out by other users.";
                    }

                    VfsActionRecorder.log(VfsActionType.EDIT,
                        VfsActionStatus.SUCCEEDED, this, successMessage);
                }
            }
            catch(VcmFailure vcmExc)
            {
                // A failed refresh or download does not undo the server checkout. It is logged as
                // a warning naming the local path, and registration with the activity still
                // continues below.
                VfsException refreshException = new VfsException("Refresh checked out version failed, "
                    + "please download file: "+ getLocalPath(), vcmExc);
                LogUtil.logCaughtException(LOCATION, refreshException);
                VfsActionRecorder.log(VfsActionType.EDIT,
                    VfsActionStatus.WARN_LOG, this, refreshException.getMessage());
            }
        }

        if(asFile() != null)
        {
            // make sure to update local os time of the syncDB entry
            SyncDB syncDb = getSyncDB();
            SyncEntry syncEntry = syncDb.getEntry( getLocalPath() );
            // Stores the local file's current modification time, which includes any content just
            // downloaded above.
            syncEntry.setLocalUploadTime(m_localFile.lastModified());
        }

        try
        {
            // Attaches the DeltaV working resource to the activity. A failure here is reported as
            // an internal error, and the item is then not added to the activity.
            addDvWorkingResource(
                (VfsActivity)activity, dvCheckedOutResource.getAsWorkingResource());
        }
        catch(VcmFailure vcmExc)
        {
            throw new VfsException("Internal error: invalid working resource", vcmExc);
        }

        // Records the activity in the map and sets CHECKED_OUT_FOR_EDIT. This must precede adding
        // the element, so the activity sees the item already checked out.
        addActivityAndActivityState(activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT);

        ((VfsActivity)activity).addActivityElement(this);
        int num;
        try
        {
            // The count includes this item, because it was added to the activity just above.
            num = ((VfsActivity)activity).getNumberOfItems();
        }
        catch(VfsException exIgn)
        {
            throw new VfsException("Get number of items of activity failed", exIgn);
        }

        // A count of one means this item is the activity's first element, so the activity is newly
        // opened and goes into the workspace's open-activity cache.
        if(num == 1)
        {
            ((VfsWorkspace)getWorkspace()).addActivityToOpenActivityCache(activity);
        }

        ((VfsWorkspace)getWorkspace()).setCurrentActivity(activity);
        // The file is made writable only if it is not already. If that fails, a FAILED entry is
        // logged but the checkout itself still stands.
        if( (asFile() != null) && ! m_localFile.canWrite(true)
            && ! m_localFile.setWritable() )
        {
            VfsActionRecorder.log(VfsActionType.EDIT,
                VfsActionStatus.FAILED, this, "Set writable for local file failed");
        }

        // Callers that check out many items can pass false and fire one event themselves.
        if(postNotification)
        {
            getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
        }
    }

    /**
     * Checks whether the file is exclusive checked out at the moment.
     *
     * @return <code>true</code> if the file is exclusively checked out, otherwise
     *      <code>false</code>.
     * @exception VfsException if a server error occurs.
     */
    public boolean isExclusiveCheckedOut() throws VfsException 
    {
        getVfsManager().checkState();
        
        // True only for a non-null, non-empty lock value when this item is checked out for edit
        // here.
        String resultString = getExclusiveCheckoutActivityPath(true);
        if( resultString != null && resultString.length() != 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the file is exclusive checked out by other users.
     *
     * @return <code>true</code> if the file is exclusively checked out by other users,
     *      otherwise <code>false</code>.
     * @exception VfsException if a server error occurs.
     */
    public boolean isExclusiveCheckedOutByOthers() throws VfsException
    {
        getVfsManager().checkState();
        
        // True only for a non-null, non-empty lock value when this item is not checked out for
        // edit here.
        String resultString = getExclusiveCheckoutActivityPath(false);
        if( resultString != null && resultString.length() != 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the exclusive-checkout property value, or null when there is nothing to ask the
     * server about or when myActivity does not match the local edit state. For example, with
     * myActivity false and the item CHECKED_OUT_FOR_EDIT, it returns null without a server call.
     */
    private String getExclusiveCheckoutActivityPath(boolean myActivity) 
        throws VfsException 
    {
        // Local-only, newly created, deleted, or server-deleted items have no server lock to read.
        if(    (getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY)
            || (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
            || (getLocationState() == VfsFolderItemLocationState.DELETED)
            || isDvResourceDeleted( getVcrResource() ) )
        {
            return null;
        }
        // Separates the two public callers: the own-checkout check needs an edit checkout here,
        // and the others check needs the opposite.
        if(    (myActivity && (getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT))
            || (!myActivity && (getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)))
        {
            return null;
        }

        IProperty operator;
        try 
        {
            // A read failure is wrapped with INFO severity, naming the browse path.
            operator = getVcrResource().getAsVersionControlled().getProperty(
                VfsXcmProperty.EXCLUSIVE_CHECKOUT.getCompletePropertyName());
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(
                ExceptionSeverity.INFO, 
                ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER, 
                new Object[]{ "Accessing exclusive checkout lock for DeltaV resource failed: " 
                    + getBrowsePath() }, 
                new Throwable[]{ vcmFailure });
        }
        
        // A missing property means no lock. Otherwise the lock value is the first child's value.
        return (operator == null) ? null : operator.getFirstChild().getValue();
    }

    /**
     * Clears the lock on the working resource of the single holding activity. Unmet preconditions
     * are logged as SKIPPED and return quietly, whereas setting the lock throws on the same
     * conditions.
     */
    public void resetExclusiveCheckoutLock() throws VfsException
    {
        getVfsManager().checkState();
        
        if( getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT )
        {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.SKIPPED,
                this, "Folder item is not checked out for edit");
            return;
        }
        IVfsActivity[] activities = getOpenActivities();
        // The lock belongs to one working resource, so it is skipped when several activities hold
        // the item.
        if(activities.length > 1)
        {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.SKIPPED,
                this, "Folder is checked out in several activities");
            return;
        }
        // Reads the lock from the server, so a missing lock is skipped without writing.
        if( !isExclusiveCheckedOut() )
        {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.SKIPPED,
                this, "Folder item is not exclusive checked out");
            return;
        }

        // The only holding activity supplies the working resource whose property is cleared.
        setExclusiveCheckoutLock(getDvWorkingResource((VfsActivity)activities[0]), false);
    }

    /**
     * Places the lock on the working resource of the single holding activity. Each unmet
     * precondition is logged as FAILED and thrown with the browse path.
     */
    public void setExclusiveCheckoutLock() throws VfsException
    {
        getVfsManager().checkState();

        String msg;
        if( getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT )
        {
            msg = "Folder item is not checked out for edit";
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.FAILED,
                this, msg);
            throw new VfsException(msg + ": " + getBrowsePath());
        }
        IVfsActivity[] activities = getOpenActivities();
        if(activities.length > 1)
        {
            msg = "Folder item is checked out in several activities";
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.FAILED,
                this, msg);
            throw new VfsException(msg + ": " + getBrowsePath());
        }
        // Refused while other users hold the item, because the lock would conflict with their
        // checkouts.
        if( isCheckedOutByOthers() )
        {
            msg = "Folder item is already checked out by other users "
                + Arrays.asList( getOtherCheckouters() );
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.FAILED,
                this, msg);
            throw new VfsException(msg + ": " + getBrowsePath());
        }

        setExclusiveCheckoutLock(getDvWorkingResource((VfsActivity)activities[0]), true);
    }

    /**
     * Writes the lock flag as "true" or "false" and then updates the local model. The model update
     * and the state-change event happen only after the property write succeeds, and a failed write
     * is logged and rethrown.
     */
    private void setExclusiveCheckoutLock(IWorkingResource res, boolean setCheckoutLock)
        throws VfsException
    {
        try
        {
            getVfsManager().getPropertiesFeature().internalSetProperty(
                res, VfsXcmProperty.IS_EXCLUSIVE_CHECKOUT.getCompletePropertyName(),
                setCheckoutLock ? "true" : "false");

            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.SUCCEEDED, this, setCheckoutLock
                    ? "Set checkout lock on folder item"
                    : "Reset checkout lock on folder item" );
        }
        catch(VfsException exc)
        {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.FAILED, this, setCheckoutLock
                    ? "Setting checkout lock on folder item failed"
                    : "Resetting checkout lock on folder item failed" );
            throw exc;
        }

        try
        {
            // Takes the first map entry as the source activity. The public callers allow at most
            // one holding activity.
            IVfsActivity actualSourceActivity =
                (IVfsActivity) m_activities.values().iterator().next();

            // inform model about the remote edition
            getVcrResource().getAsVersionControlled()
                .localExlusiveCheckoutUpdate( setCheckoutLock
                    ? actualSourceActivity.getAbsoluteRemotePath() : null );
        }
        catch(VcmFailure vcmExc)
        {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                VfsActionStatus.FAILED, this, "Refreshing folder item failed");
            throw new VfsException("Refreshing folder item failed", vcmExc);
        }

        // The event carries the unchanged activity state, so listeners can refresh how the lock is
        // shown.
        getVfsManager().fireEventFolderItemActivityStateChanged(this, getActivityState());
    }

    //
    // server API of activity items (only VFS intern usage!!!)
    //
    void addActivityAndActivityState(IVfsActivity activity,
        VfsFolderItemActivityState newActivityItemState)
        throws VfsException
    {
        // For files, a different activity already in the map is logged as an internal error, but
        // the put still happens. Folders may be held by several activities. Re-adding the same
        // remote path just replaces its entry.
        if(    (asFile() != null)
            && !m_activities.isEmpty()
            && (m_activities.get(activity.getAbsoluteRemotePath()) != activity) )
        {
            IllegalStateException exc =
                new IllegalStateException(
                    "Internal error: a file is checked out in several activities");
            LogUtil.logException(LOCATION ,exc );
        }
        m_activities.put(activity.getAbsoluteRemotePath(), activity);

        // The new state applies to the item as a whole, whichever activity is added.
        setActivityState(newActivityItemState);
    }

    /**
     * Removing a path that is not in the map changes nothing. The state goes back to
     * NOT_CHECKED_OUT only when the last activity is removed.
     */
    void removeActivityAndResetActivityState(IVfsActivity activity) throws VfsException
    {
        m_activities.remove(activity.getAbsoluteRemotePath());
    
        if(m_activities.isEmpty())
        {
            setActivityState(VfsFolderItemActivityState.NOT_CHECKED_OUT);
        }
    }

    /**
     * Items checked out for create have a new resource in the activity, and all other items have a
     * working resource, so the removal matches the current state.
     */
    void removeCheckedOutDvResource(VfsActivity activity)
    {
        if(getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE)
        {
            removeDvNewResource(activity);
        }
        else
        {
            removeDvWorkingResource(activity);
        }
    }

    /**
     * Returns true when the item is already checked out in the target activity with the requested
     * state, so the caller can skip the checkout. It throws on a different state, on a file held
     * by another activity, or on a folder held elsewhere for delete or create. Otherwise it
     * returns false, including for a folder checked out for edit in another activity.
     */
    boolean checkCheckoutStatus(
        IVfsActivity destinationActivity,
        VfsFolderItemActivityState destinationActivityState)
        throws VfsException
    {
        if( getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT )
        {
            // For example, asking for delete on an item checked out for edit throws with the
            // current state's text.
            if( destinationActivityState != getActivityState() )
            {
                // Folder item is already checked-out with a different state
                VfsException exc =
                    new VfsException("Folder item is "
                        + getActivityState().getText());
                VfsActionRecorder.log(
                    VfsActionType.map(destinationActivityState),
                    VfsActionStatus.FAILED, this, exc.getMessage());
                throw exc;
            }
            else
            {
                // Same state in the target activity: the earlier checkout already did all the
                // work.
                if( isCheckedOut((VfsActivity)destinationActivity) )
                {
                    // If this is the case the item is checked-out in the
                    // destinationActivity, and all operation should not be executed
                    // once more
                    return true;
                }
                else
                {
                    // folder item is checked-out in another open activity
                    if(asFile() != null)
                    {
                        VfsActionRecorder.log(
                            VfsActionType.map(destinationActivityState),
                            VfsActionStatus.FAILED, this,
                            "Folder item is checked-out in another activity");
                        throw new VfsException("File is checked out in another activity");
                    }
                    else
                    {
                        if(   getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE
                           || getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE )
                        {
                            VfsException exc =
                                new VfsException("Folder item is "
                                    + getActivityState().getText()
                                    + " in another activity");
                            VfsActionRecorder.log(
                                VfsActionType.map(destinationActivityState),
                                VfsActionStatus.FAILED, this, exc.getMessage());
                            throw exc;
                        }
                    }
                }
            }
        }
        return false;
    }

    //
    // client API of activity items
    //
    /**
     * {@inheritDoc}
     */
    
    public void checkOutAndDelete(IVfsActivity activity) throws VfsException
    {
        getVfsManager().checkState();
        
        // Validates the parameter and that the activity belongs to this item's workspace before
        // checking that the workspace can be modified.
        checkParameterState(activity);
        ((VfsActivity)activity).checkWorkspace(getWorkspace());
        try
        {
            checkIsModifiable();
        }
        catch(VfsException ex)
        {
            // Wraps the modifiability failure and records it as a failed DELETE before rethrowing.
            VfsException e = new VfsException(
                "Checkout is not allowed because workspace is not modifiable", ex);
            VfsActionRecorder.log(VfsActionType.DELETE,
                VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }

        // The public entry always posts notifications and refreshes the activity.
        checkOutAndDelete(activity, true, true);
    }

    /**
     * Validates the item in a fixed order, then checks it out for delete in a way that depends on
     * whether the parent is the workspace or a folder. Every rejection except the former-version
     * case is logged as a failed DELETE.
     */
    void checkOutAndDelete(
        IVfsActivity activity, boolean postNotification, boolean refreshActivity)
        throws VfsException
    {
        // Items synced to a former version are rejected with an unchecked exception before any
        // activity checks or logging.
        if( getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER ) {
            throw new UnsupportedOperationException(
                "Checkout folder items which are synced to former " +
                "version is still not supported" );
        }

        // A null result means the activity is closed. A different result replaces the given
        // activity for every later step, including the final event.
        IVfsActivity act1 = checkAndGetProperActivityForCheckout(activity);

        if( act1 == null ) {
            VfsActionRecorder.log(VfsActionType.DELETE,
                VfsActionStatus.FAILED, this, "Activity is closed");
            throw new VfsException("Checkout not possible: activity is closed.");
        }
        else if( act1 != activity ) {
            activity = act1;
        }

        // Without a DeltaV resource there is nothing on the server to check out.
        if( m_dvVcr == null )
        {   // folder item is a local-only resource
            VfsActionRecorder.log(VfsActionType.DELETE,
                VfsActionStatus.FAILED,
                this, "Local-only resource cannot be checked-out for delete." );
            throw new VfsException("Local-only resource cannot be checked-out for delete.");
        }

        VfsFolder vfsFolder = ((VfsFolder)asFolder());
        // A folder can be deleted only when the server holds no items under it.
        if(    (vfsFolder != null)
            && vfsFolder.hasFolderItemsOnServer())
        {
            VfsActionRecorder.log(VfsActionType.DELETE,
                VfsActionStatus.FAILED, this, "Remote folder is not empty");
            throw new VfsException("Folder still contains folder items on server");
        }
        if( getLocationState() == VfsFolderItemLocationState.DELETED )
        {
            VfsActionRecorder.log(VfsActionType.DELETE,
                VfsActionStatus.FAILED, this, "Folder item is deleted");
            throw new VfsException("Checkout not possible: Folder item is deleted");
        }
        // Already checked out for delete in this activity: returns without posting any event.
        if(checkCheckoutStatus(
            activity, VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE))
        {
            return;
        }
        // Only latest-synced, server-only, or mounted items may be checked out for delete.
        if(    (getLocationState() != VfsFolderItemLocationState.SYNCED_TO_LATEST)
            && (getLocationState() != VfsFolderItemLocationState.SERVER_ONLY)
            && (getLocationState() != VfsFolderItemLocationState.MOUNTED) )
        {
            VfsActionRecorder.log(VfsActionType.DELETE,
                VfsActionStatus.FAILED,
                this, "Folder item must be synced to latest or server-only");
            throw new VfsException("Checkout not possible: Folder item is not synced");
        }

        // Checked before any server change, so a conflict leaves the item untouched.
        checkDiscardTargetVersionInOpenActivities(VfsActionType.DELETE);

        IVfsGenericFolder parent = getRealParent();

        // Items directly under the workspace fire a folder-items event for the parent. Items under
        // a folder pass refreshActivity to the folder-based checkout instead.
        if(parent.asWorkspace() != null)
        {
            checkoutAndDeleteUnderWorkspace();
            if(postNotification)
            {
                getVfsManager().fireEventFolderItemsAddedOrRemoved(parent);
            }
        }
        else
        {
            if(parent.asFolder() != null)
            {
                checkoutAndDeleteUnderActivityRecordedFolder(
                    (VfsFolder)parent.asFolder(), activity, refreshActivity);
            }
            else
            {
                VfsActionRecorder.log(VfsActionType.DELETE,
                    VfsActionStatus.FAILED, this, "Invalid parent folder item");
                throw new VfsException("Internal error: invalid parent folder item");
            }
        }
        // Fires for the activity actually used, which may be the replacement chosen above.
        if(postNotification)
        {
            getVfsManager().fireEventActivityItemsAddedOrRemoved(activity);
        }
    }
}
