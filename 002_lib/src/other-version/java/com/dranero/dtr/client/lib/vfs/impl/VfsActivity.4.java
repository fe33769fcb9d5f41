/*
 * Keeps the client-side state of one repository activity and checks it in to the remote
 * repository. checkIn can first upload the changed local file content, then calls the repository
 * check-in with the socket read timeout lifted. After a successful close, refreshStateAfterCheckin
 * re-binds workspace, folder items, local files and the sync database to the checked-in versions.
 * The element map keyed by absolute remote path, the single workspace slot and the invisible
 * workspace are shared by these steps; the refresh must run only after the repository reports the
 * activity closed. repairOldOpenActivities applies the same refresh to activities that stopped
 * being open, and getWorkspaceDescription builds a readable workspace label.
 */
package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Bears DeltaV entity set for an open or closed activity on client side.
 */
final class VfsActivity implements IVfsActivity, IVfsPropagationList {

    /**
     * Repository-side activity behind this object; checkIn and the refresh use it for the
     * connection template ID, the check-in call, the closed test and the last-modified time.
     */
    private IActivity m_dvActivity = null;

    /**
     * Activity elements keyed by absolute remote path; checkIn looks up colliding items by path in
     * this map. It holds the open activity's elements until refreshStateAfterCheckin replaces it
     * with the closed activity's elements.
     */
    private HashMap m_activityElements = new HashMap();

    /**
     * A single slot: addWorkspace and setWorkspaceForClosedActivity both overwrite index 0, so
     * only the last workspace set is kept.
     */
    private VfsWorkspace[] m_workspaceSet = new VfsWorkspace[1];

    /** null, if there is no workspace. */
    private IWorkspace m_invisibleWorkspace;

    /**
     * Check in the activity in the remote repository.
     * @param doPutChangedFileContent : if true the complete local changed content is put into the
     *            remote repository (including all activity elements). if false the already uploaded
     *            content is only published remote.
     * @return an empty array if the activity has been checked in successfully. Else the return value is an
     *         array of all check in collision objects for the activity.
     * @throws VfsException if the checkin of the activity failed.
     */
    private IVfsCheckinCollision[] checkIn(boolean doPutChangedFileContent) throws VfsException {
        String activityString = null;
        activityString = getIdentifyingString();

        // Both guards run before any upload or repository call, so a rejected check-in changes
        // nothing, and each failure is logged before the exception is thrown.
        if (isEmpty()) {
            VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Activity is empty");
            throw new VfsException("Empty activity can not be checked in");
        }

        if (!isOpen()) {
            VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Activity is closed");
            throw new VfsException("Closed activity can not be checked in");
        }

        if (doPutChangedFileContent) {
            // The element map is filled from the open activity only when it is still empty and
            // content has to be uploaded.
            if (m_activityElements.isEmpty()) {
                getElementsFromOpenActivity();
            }

            Iterator activityItemsIterator = m_activityElements.values().iterator();
            while (activityItemsIterator.hasNext()) {
                IVfsActivityElement activityElement = (IVfsActivityElement)activityItemsIterator.next();
                IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem();
                // Elements that are not recorded folder items, and folder items that are not
                // files, are skipped, so only file content is uploaded.
                if (folderItem == null) {
                    continue;
                }

                VfsFile vfsFile = (VfsFile)folderItem.asFile();
                if (vfsFile == null) {
                    continue;
                }

                // A file with no local copy can go through only if it is checked out for delete.
                // Otherwise the check-in stops with the file's recorded inconsistency, or a
                // NO_MOUNTPOINT error naming its remote path. Files earlier in the iteration may
                // already have been uploaded by then.
                if ((vfsFile.getLocalFile() == null) && (vfsFile.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
                    VfsException e = vfsFile.getCauseOfInconsistency();
                    if (e == null) {
                        e = new VfsException(ExceptionSeverity.ERROR, VfsExceptionCategory.NO_MOUNTPOINT_FOR_EDITED_FILE, new Object[]{
                            vfsFile.getAbsoluteRemotePath()},new Throwable[0]);
                    }

                    VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, e.getMessage());
                    throw e;
                }

                try {
                    // Both a false return and any VfsException from the upload end up wrapped in
                    // one "Checking in activity failed" exception that carries the activity name.
                    if (!vfsFile.pureFileUpload()) {
                        String msg;
                        msg = "Uploading file failed";
                        VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, msg);
                        throw new VfsException(msg + ": " + getName());
                    }
                }
                catch (VfsException e) {
                    VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, e.getMessage());
                    throw new VfsException("Checking in activity failed: " + getName(), e);
                }
            }
        }

        // Listeners are told about the check-in only after every upload has succeeded, just before
        // the repository is contacted.
        getVfsManager().fireEventBeforeCheckingInActivity(this);

        /*
         * collect all parent folder items from deleted items, because they may change from FS
         * viewpoint when the delete is checked in
         */
        HashSet parentsOfDeletedFolderItems = new HashSet();
        // A set is used so a parent with several deleted children is notified once. Errors for
        // single items are only traced, so one bad item does not stop collection for the others.
        Iterator activityElementsIterator = m_activityElements.values().iterator();
        while (activityElementsIterator.hasNext()) {
            IVfsActivityElement activityElement = (IVfsActivityElement)activityElementsIterator.next();
            VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
            if (folderItem == null) {
                continue;
            }

            try {
                IWorkingResource dvWorkingResource = folderItem.getDvWorkingResource(this);
                if ((dvWorkingResource == null) || !dvWorkingResource.markedForDeletion()) {
                    continue;
                }

                IVfsGenericFolder parent = folderItem.getRealParent();
                parentsOfDeletedFolderItems.add(parent);
            }
            catch (Exception e) {
                LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, 500);
            }
        }

        // Captured before the check-in and passed to the state-changed event afterwards. The
        // isOpen guard above already rejected closed activities, so this is expected to be OPEN.
        VfsActivityState oldState = isOpen() ? VfsActivityState.OPEN : VfsActivityState.CLOSED;

        /* check in the activity */
        ICheckinCollision[] dvCollisions = null;
        VfsException e = null;

        // The connection's read timeout is saved and set to 0, which means no timeout, for the
        // duration of the check-in. The finally block restores the saved value however the call
        // ends. The cast assumes the connection also implements IConnectionTemplate.
        IConnection connection = VfsActivityRecordedFolderItem.getConnection(m_dvActivity.getConnectionTemplID());
        int oldReadTimeout = ((IConnectionTemplate)connection).getSocketReadTimeout();
        int INFINITE_TIMEOUT = 0;
        connection.setSocketReadTimeout(INFINITE_TIMEOUT);

        try {
            dvCollisions = m_dvActivity.checkin(2);
            // A null or empty collision array counts as a successful check-in; anything else is
            // logged as a conflict and handled further down.
            if ((dvCollisions == null) || (dvCollisions.length == 0)) {
                // OK
                String msg = null;
                VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.SUCCEEDED, this, msg);
            } else {
                VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Got check-in conflicts");
            }
        }
        catch (VcmFailure vcmFailure) {
            // Failed
            VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED,
                                  this, vcmFailure.getMessage());
            // Even when the check-in call fails, the state is refreshed before rethrowing, so an
            // activity that the repository did close is still cleaned up locally. The refresh
            // returns early while the activity is still open. If the refresh itself fails, a
            // different exception wrapping the check-in failure is thrown.
            e = new VfsException("Checkin of activity failed" + vcmFailure.getMessage(), vcmFailure);
            try {
                connection.setSocketReadTimeout(oldReadTimeout);
                refreshStateAfterCheckin();
            }
            catch (VfsException e1) {
                LogUtil.traceCaughtException(LOCATION, e1, 500);
                throw new VfsException("Refresh internal state (default activity, cache, ...) failed", e);
            }

            throw e;
        }
        finally {
            connection.setSocketReadTimeout(oldReadTimeout);
        }

        // On success, local state is refreshed first, then the state-changed event fires with the
        // captured old state, then each collected parent folder gets an added-or-removed event.
        if ((dvCollisions == null) || (dvCollisions.length == 0)) {
            /* successfully checked in */
            refreshStateAfterCheckin();
            getVfsManager().fireEventActivityStateChanged(this, oldState);

            /* fire folder item events of FS implementation */
            Iterator parentIterator = parentsOfDeletedFolderItems.iterator();
            while (parentIterator.hasNext()) {
                IVfsGenericFolder parentFolder = (IVfsGenericFolder)parentIterator.next();
                getVfsManager().fireEventFolderItemsAddedOrRemoved(parentFolder);
            }
        }

        // Stays empty on success, so callers can test the array length instead of null.
        IVfsCheckinCollision[] checkinCollisions = new VfsCheckinCollision[0];

        // One VfsCheckinCollision is built per repository collision at the same index, whether or
        // not the matching folder item can be refreshed.
        if ((dvCollisions != null) && (dvCollisions.length > 0)) {
            /* set state of active objects with check-in collision */
            checkinCollisions = new VfsCheckinCollision[dvCollisions.length];

            Logbook.getErrorChapter().println("Files with check-in conflict:");

            /*
             * resolve Vfs objects of collision items and set collision objects for those Vfs
             * objects
             */
            for (int i = 0; i < dvCollisions.length; i++) {
                ICheckinCollision dvCollision = dvCollisions[i];
                checkinCollisions[i] = new VfsCheckinCollision(getVfsManager(), dvCollision);
                try {
                    VfsActivityRecordedFolderItem collidingFolderItem = null;

                    // Name clashes are found by the decoded VCR path. Other collisions are found
                    // by the workspace root with a trailing separator plus the XCM path minus its
                    // first character: root "/ws" and XCM path "/src/A.java" give
                    // "/ws/src/A.java".
                    if (dvCollision.getCollisionType() == CollisionType.NAME_CLASH) {
                        String absoluteRemotePath = dvCollision.getVCR().getDecodedPath();
                        collidingFolderItem = (VfsActivityRecordedFolderItem)m_activityElements.get(absoluteRemotePath);
                        /*
                         * the local VCR was also resolved in XCM lib, set this VCR for the item to
                         * be able to resolve the remote VCR resource
                         */
                        collidingFolderItem.setDvLocalRemoteNameClashVcr(dvCollision.getVCR());
                    } else {
                        IWorkingResource dvWorkingResource = dvCollision.getCollidingVersion().getAsWorkingResource();

                        String absoluteRemotePath = PathUtilities.assureTrailingSeparator(getWorkspace().getAbsoluteRemotePath(),
                                                                                          PathUtilities.REMOTE_FILESERVICE) +
                            dvWorkingResource.getXCMPath().substring(1);

                        collidingFolderItem = (VfsActivityRecordedFolderItem)m_activityElements.get(absoluteRemotePath);

                        /* re-read VCR of file in order to be able to switch the working resource */
                        collidingFolderItem.getVcrResource().refresh();
                        collidingFolderItem.refreshLocationState();
                    }

                    // Each colliding item is listed in the error log with its name and browse
                    // path, under the header written above.
                    Logbook.getErrorChapter().println(collidingFolderItem.getName() + "   (" + collidingFolderItem.getBrowsePath() +
                                                      ")");

                }
                catch (VcmFailure vcmFailure) {
                    new VfsException("Refresh folder item with check-in conflict failed" + vcmFailure.getMessage(), vcmFailure);
                }
            }
        }
        // Either the empty array or one collision object per repository conflict.
        return checkinCollisions;
    }

    /**
     * Refreshes the internal state of the activity and its elements once the activity is closed.
     * @throws VfsException Refresh internal state after checkin failed
     */
    private void refreshStateAfterCheckin() throws VfsException {
        VfsWorkspace workspace = (VfsWorkspace)getWorkspace();

        try {
            // Nothing is changed while the repository still reports the activity as open. That
            // check is what lets checkIn call this method after a failed check-in.
            if (!m_dvActivity.isClosed()) {
                return;
            }
        }
        catch (VcmFailure vcmFailure) {
            throw new VfsException("Refresh activity from repository failed", vcmFailure);
        }

        // The workspace's current activity and a non-initial default activity are cleared when
        // they point to this one, so the closed activity is no longer offered for new changes.
        if (workspace.getCurrentActivity() == this) {
            workspace.setCurrentActivity(null);
        }

        if (!workspace.isDefaultActivityInitial() && (workspace.pureGetDefaultActivity() == this)) {
            workspace.resetDefaultActivity();
        }

        /*
         * keep the elements of the open activity before they are replaced by those of the closed one
         */
        HashMap activityFolderItems = m_activityElements;
        // After this call m_activityElements holds the closed activity's versions. The saved map
        // is used to find the open-side folder item for each version.
        refreshClosedActivityAndActivityElements();

        Iterator versionIterator = m_activityElements.values().iterator();
        HashMap parentsAndDeletedItems = new HashMap();
        while (versionIterator.hasNext()) {
            try {
                IVfsActivityElement activityElement = (IVfsActivityElement)versionIterator.next();
                VfsVersion version = (VfsVersion)activityElement.getAsVersion();
                // Folder paths get a trailing separator so they match the open map's keys: a
                // folder at "/ws/src" is looked up as "/ws/src/". Versions with no matching open
                // element are skipped.
                String absoluteRemotePath = version.getVcrPathForWorkspace(workspace);
                if (!version.isFile()) {
                    absoluteRemotePath = PathUtilities.assureTrailingSeparator(absoluteRemotePath, PathUtilities.REMOTE_FILESERVICE);
                }

                IVfsActivityElement element = (IVfsActivityElement)activityFolderItems.get(absoluteRemotePath);
                if (element == null) {
                    continue;
                }

                VfsActivityRecordedFolderItem activityItem = (VfsActivityRecordedFolderItem)element.getAsActivityRecordedFolderItem();
                if (activityItem == null) {
                    new VfsException("Get path of activity element in workspace failed");
                    continue;
                }

                /*
                 * refresh internal state of folder item after check in
                 */
                try {
                    // A failure for one item is only traced, so the remaining items are still
                    // refreshed.
                    activityItem.refreshInternalStateAfterCheckin(absoluteRemotePath, version, this);
                }
                catch (VfsException e) {
                    LogUtil.traceCaughtException(LOCATION, e, 300);
                }

                try {
                    // Deleted items are grouped as parent to (remote path to item) and passed in
                    // one call to refreshParentsOfDeletedItems after the loop.
                    if (activityItem.getLocationState() == VfsFolderItemLocationState.DELETED) {
                        IVfsGenericFolder parent = activityItem.getRealParent();
                        HashMap deletedItems = (HashMap)parentsAndDeletedItems.get(parent);
                        if (deletedItems == null) {
                            deletedItems = new HashMap();
                        }

                        deletedItems.put(activityItem.getAbsoluteRemotePath(), activityItem);
                        parentsAndDeletedItems.put(parent, deletedItems);
                    }
                }
                catch (VfsException e) {
                    LogUtil.traceCaughtException(LOCATION, e, 300);
                }

                /*
                 * set file in local space to read-only and reset state
                 */
                IVirtualFile localFile = activityItem.getLocalFile();
                // Items without a local file have no local or sync-database state to reset, so
                // they are skipped.
                if (localFile == null) {
                    continue;
                }
                // Only surviving files are made read-only and get their synced timestamp
                // refreshed; deleted items and folders are left alone.
                if ((activityItem.getLocationState() != VfsFolderItemLocationState.DELETED) && (activityItem.asFile() != null)) {
                    localFile.setReadOnly();
                    try {
                        ((VfsFile)activityItem.asFile()).refreshTimestampOnSyncedFile();
                    }
                    catch (VfsException e) {
                        LogUtil.traceCaughtException(LOCATION, e, 300);
                    }
                }

                /*
                 * reset sync DB with new remote entity, if the file still exists
                 */
                SyncDB syncDb = workspace.getContext().getSyncDb(localFile.getAbsolutePath());
                // A missing sync database throws, but the catch at the end of the loop body only
                // traces it, so the other items are still processed.
                if (syncDb == null) {
                    throw new VfsException("Internal error: No SyncDB found for checked out folder item:" +
                                           activityItem.getAbsoluteRemotePath());
                }

                // A deleted item loses its sync entry and needs no timestamps.
                if (activityItem.getLocationState() == VfsFolderItemLocationState.DELETED) {
                    syncDb.removeEntry(localFile.getAbsolutePath());
                    continue;
                }

                SyncEntry entry = syncDb.getEntry(localFile.getAbsolutePath());

                // An existing entry keeps its identity and only has its upload timestamp reset. A
                // new entry is created with the item's object ID.
                if (entry == null) {
                    entry = syncDb.createEntry(localFile.getAbsolutePath(), activityItem.getObjectID());
                } else {
                    entry.resetUploadTimestamp();
                }

                /* set timestamp for remote object */
                Date checkinDate = null;
                try {
                    // If the last-modified time cannot be read, Date(1) is used, so both sync
                    // records get a remote time of 1 millisecond.
                    checkinDate = m_dvActivity.lastModified();
                }
                catch (VcmFailure vcmFailure) {
                    new VfsException("Generated dummy SyncDB entry, because get last modified of activity failed",
                                     vcmFailure);
                    checkinDate = new Date(1);
                }

                // The same check-in time is written to the entry, together with the version URL,
                // and to the Mget database's last remote sync time.
                entry.setVersionUrlAndRemoteSyncTime(version.getUrl(), checkinDate.getTime());

                /* correct timestamp of last sync time in SyncDBMget as fallback in case of offline behavior */
                syncDb.getSyncDbMget().setLastRemoteSyncTime(localFile.getAbsolutePath(), checkinDate.getTime());

            }
            catch (VfsException x) {
                LogUtil.traceCaughtException(LOCATION, x, 300);
            }
        }

        // Parents of deleted items are refreshed once, after all items are handled, using the
        // grouped map.
        VfsFolderItem.refreshParentsOfDeletedItems(parentsAndDeletedItems);

        // The activity leaves the open-activity cache only after all per-item work is done.
        workspace.removeActivityFromOpenActivityCache(this);
    }

    /*
     * refreshes the internal state of old open activities that are no longer open
     */
    static void repairOldOpenActivities(List oldOpenActivities, List newOpenActivities) {
        // Activities found in the new list by indexOf, which uses equals, are still open and are
        // skipped; each of the others is refreshed on its own, and its errors are caught so the
        // loop goes on.
        Iterator oldActivityIterator = oldOpenActivities.iterator();
        while (oldActivityIterator.hasNext()) {
            VfsActivity activity = (VfsActivity)oldActivityIterator.next();
            if (newOpenActivities.indexOf(activity) >= 0) {
                // activity is still open
                continue;
            }
            try {
                // An invalid activity is treated as deleted: its state is refreshed for deletion
                // and a deleted event fires with OPEN as the former state.
                if (activity.isInvalid()) {
                    new VfsException("Found already deleted activity and refreshed internal state for this activity: " +
                                     activity.getDisplayName());
                    activity.refreshStateAfterDelete();
                    activity.getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
                    continue;
                }

                // The repository copy is re-read first, so isOpen reflects the server. A closed
                // activity gets the check-in refresh; one that is still open is logged as a
                // failure.
                activity.getDeltaVActivity().refresh();
                if (!activity.isOpen()) {
                    activity.refreshStateAfterCheckin();
                } else {
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                                          VfsActionStatus.FAILED,
                                          activity,
                                          "Refreshing state of activity failed");
                    new VfsException("Internal error: inconsistent open activity found: " +
                                     activity.getIdentifyingString());
                }
            }
            catch (VcmFailure vcmFailure) {
                // A 404 for an activity the repository reports as empty is handled like a
                // deletion. Any other repository failure is only logged and traced.
                if (((vcmFailure.getStatusCode() == 404) && activity.getRepository().hasEmptyActivity(activity))) {
                    try {
                        new VfsException("Found already deleted activity and refreshed internal state for this activity: " +
                                         activity.getDisplayName());
                    }
                    catch (VfsException e) {
                        LogUtil.traceCaughtException(LOCATION, e, 300);
                    }

                    activity.refreshStateAfterDelete();

                    activity.getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
                } else {
                    VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                                          VfsActionStatus.FAILED,
                                          activity,
                                          "Refreshing state of activity failed");
                    LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, 500);
                }
            }
            catch (VfsException e) {
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED,
                                      VfsActionStatus.FAILED,
                                      activity,
                                      "Refreshing state of folder items in closed activity failed");
                LogUtil.traceCaughtException(LOCATION, e, 300);
            }
        }
    }

    void addWorkspace(IVfsWorkspace workspace) throws VfsException {
        // checkState runs before the slot is overwritten, so an activity in the wrong state gets
        // no workspace.
        checkState();

        /* add an open workspace */
        m_workspaceSet[0] = (VfsWorkspace)workspace;

        /* adapt default activity of XCM client lib workspace */
        if (getXcmClientWorkspace() != workspace) {
            // The XCM client workspace is set only when it differs from the given workspace.
            setXcmClientWorkspace(workspace);
        }
    }

    /**
     * @param workspace non-null
     */
    void setWorkspaceForClosedActivity(IVfsWorkspace workspace) {
        // Unlike addWorkspace, this has no state check and no XCM client update, so it can be used
        // for activities that are already closed.
        m_workspaceSet[0] = (VfsWorkspace)workspace;
    }

    /**
     * @return the WS that exists invisible in the FS
     */
    IWorkspace getInvisibleWorkspace() {
        return m_invisibleWorkspace;
    }

    /**
     * @param dvWorkspace a non-null dv WS that exists un-mounted, but may be mounted
     */
    void setInvisibleWorkspace(IWorkspace dvWorkspace) {
        m_invisibleWorkspace = dvWorkspace;
    }

    /**
     * Gets the workspace URL for the activity.
     * @return URL of workspace or null if there is no workspace
     * @throws VfsException if fetching workspace failed
     */
    /*
     * required if the activity has a workspace, but is not added yet to a WS
     */
    public String getWorkspaceUrl() throws VfsException {
        // An IllegalStateException from getWorkspace is traced, and the method falls back to the
        // invisible workspace's persistent URL. It returns null when neither workspace exists.
        try {
            if (getWorkspace() != null) {
                return getWorkspace().getUrl();
            }
        }
        catch (IllegalStateException e) {
            LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, 300);
        }

        if (getInvisibleWorkspace() != null) {
            return getInvisibleWorkspace().getPersistentURL();
        }

        return null;
    }

    public boolean hasSpecialWorkspaceUrl() {
        // True only when an invisible workspace exists and VfsSpecialPaths accepts its decoded
        // path for this repository.
        IWorkspace dvWorkspace = getInvisibleWorkspace();
        if (dvWorkspace != null) {
            return VfsSpecialPaths.isSpecialWorkspacePath(getRepository(), dvWorkspace.getDecodedPath());
        }

        return false;
    }

    public String getWorkspaceDescription() throws VfsException {
        IWorkspace dvInvisibleWorkspace = getInvisibleWorkspace();
        // With no invisible workspace the workspace URL is returned. With a non-special one, its
        // persistent URL is returned. Only a special workspace gets the generated description
        // below.
        if (dvInvisibleWorkspace == null) {
            return getWorkspaceUrl();
        } else if (!VfsSpecialPaths.isSpecialWorkspacePath(getRepository(), dvInvisibleWorkspace.getDecodedPath())) {
            return dvInvisibleWorkspace.getPersistentURL();
        }

        /* generate workspace description */
        IPropertyCacheControl dvPropertyCacheControl = dvInvisibleWorkspace.getPropertyCacheControl();
        // Each owner property is added to the property cache when its cache state is 4, before the
        // values are read.
        if (dvPropertyCacheControl.getPropertyState("XCM:workspace-owner-repositoryid") == 4) {
            dvPropertyCacheControl.addPropertyToCache("XCM:workspace-owner-repositoryid");
        }

        if (dvPropertyCacheControl.getPropertyState("XCM:workspace-owner-repositoryname") == 4) {
            dvPropertyCacheControl.addPropertyToCache("XCM:workspace-owner-repositoryname");
        }

        String repositoryID = null;
        String repositoryName = null;
        try {
            IProperty repositoryIDProperty =
                dvInvisibleWorkspace.getProperty("XCM:workspace-owner-repositoryid");

            repositoryID = (repositoryIDProperty == null) ? null : repositoryIDProperty.getValue();

            IProperty repositoryNameProperty =
                dvInvisibleWorkspace.getProperty("XCM:workspace-owner-repositoryname");

            repositoryName = (repositoryNameProperty == null) ? null : repositoryNameProperty.getValue();
        }
        catch (VcmFailure vcmFailure) {
            // A 404 leaves the ID and name null and is only traced, so a description is still
            // built. Any other status code throws.
            if (vcmFailure.getStatusCode() == 404) {
                LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, 300);
            } else {
                throw new VfsException("Getting repository ID and repository name failed" + " (" + vcmFailure.getMessage() + ")" +
                                       " for workspace: " + dvInvisibleWorkspace.getDecodedPath(), vcmFailure);
            }
        }

        /*
         * get workspace path as readable display name, because workspace path property may be a
         * hyperlink
         */
        String workspacePath = null;
        try {
            // The display name is used because the path property may be a hyperlink; failing to
            // read it aborts the description.
            workspacePath = dvInvisibleWorkspace.getDisplayName();
        }
        catch (VcmFailure vcmFailure) {
            throw new VfsException("Get display name failed" + " (" + vcmFailure.getMessage() + ")" + " for workspace: " +
                                   dvInvisibleWorkspace.getDecodedPath(), vcmFailure);
        }

        // With ID 42 and name Main this yields "ws1 in repository with ID 42 (Main)". With both
        // unknown it yields "ws1 in repository with unknown repository ID (unknown repository
        // name)".
        return workspacePath + " in repository with " +
            ((repositoryID == null) ? "unknown repository ID" : "ID " + repositoryID) + " (" +
            ((repositoryName == null) ? "unknown repository name" : repositoryName) + ")";
    }

}
