/*
 * Repairs a client's local state by running four steps in a fixed order under one progress task.
 * First it force-uploads the content of every open activity in all workspaces. Then it deletes the
 * SyncDB of each client mount point and force-downloads the same activities again. Last, it
 * force-syncs the folder item at each mount point's browse path. The open-activity list is
 * gathered once and cached, so the download step works on the list collected before the metadata
 * was deleted.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.util.LocaleProvider;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsLogEntry;
import com.dranero.dtr.client.lib.vfs.IVfsLogService;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsLogEntryFactory;
import com.dranero.dtr.client.lib.vfs.VfsLogService;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This action repairs client parts.
 */
public final class RepairClientAction extends BaseAction {

    /**
     * Trace location returned by getLocation and used for every debug message of this action.
     */
    private static final Location LOCATION = Location.getLocation(RepairClientAction.class);

    protected Locale locale = LocaleProvider.getInstance().getLocale();

    /** The client to repair. */
    protected IClient _client;

    /** Open activities of the client. */
    protected List<IVfsActivity> _activities;

    ///////////////////////////////////////////////////////////////////////////
    // constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates action for a specific client.
     */
    public RepairClientAction(IVersionedFileSystemManager mgr, IClient client) {
        super(mgr);
        // A null client is accepted here; pureExecute then does nothing.
        _client = client;
    }

    ///////////////////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////////////////

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.actions.BaseAction#getActionType()
     */
    @Override
    protected String getActionType() {
        // Also used as the progress task name and as the Vfs-Action property of a logged
        // cancellation.
        return VfsActionType.REPAIR_CLIENT.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranero.dtr.client.lib.vfs.actions.BaseAction#getLocation()
     */
    @Override
    protected Location getLocation() {
        return LOCATION;
    }

    /**
     * Executes repair of the client.
     * 
     * @throws VfsException
     *             If something goes wrong.
     */
    @Override
    protected void pureExecute() throws VfsException {
        // Without a client there are no mount points to repair, so the action ends before any
        // progress task is begun.
        if (_client == null) {
            return;
        }

        // get progress monitor
        IVfsBasicProgressMonitor monitor = this.getInternalProgressMonitor();

        // Set only after onTaskBegin has run, so the finally block ends the task only when it was
        // actually begun.
        boolean progressMonitorStarted = false;
        try {
            // One unit per step; the four onProgress(1) calls below add up to this total.
            int totalTaskCount = 4;
            //Progress-Subtasks
            monitor.onTaskBegin(getActionType(), totalTaskCount);
            monitor.enableCancellation(false);
            progressMonitorStarted = true;

            // Uploading comes first so the open activities' content is held on the server before
            // local metadata is removed.
            monitor.onSubTaskBegin("Upload content of all activities");
            uploadActivities();
            monitor.onProgress(1);

            monitor.onSubTaskBegin("Delete and restore metadata files");
            // Removes each mount point's SyncDB; unlike the other steps this one declares no
            // VfsException.
            deleteSyncDBs();
            monitor.onProgress(1);

            monitor.onSubTaskBegin("Download activities (to restore backuped activities' content)");
            // Uses the activity list cached in step one, which was filled before the SyncDBs were
            // deleted.
            downloadActivities();
            monitor.onProgress(1);

            monitor.onSubTaskBegin("Force sync files");
            // Runs after the activities are restored and force-syncs the folder item of each mount
            // point.
            syncMountPoints();
            monitor.onProgress(1);

        }
        catch (VfsException vfse) {
            // A VfsException during a canceled run is recorded in the log instead of propagated;
            // otherwise the same exception is rethrown unchanged.
            if (monitor.isCanceled()) {
                final VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);

                // Built from the action type, then " (FAILED: ", the canceled-operation message
                // and, when a reason is present, that reason followed by a closing parenthesis.
                String currentMessage = getActionType() + " (FAILED: " + (monitor.getCancellationReason() == null ? ex.getMessage() : ex.getMessage() + " " + monitor.getCancellationReason() + ")");
                // Same text without the action-type prefix, passed to the log entry as its second
                // message.
                String newMessage = monitor.getCancellationReason() == null ? ex.getMessage() : ex.getMessage() + " " + monitor.getCancellationReason() + ")";
                Object parent = null;
                String shortName = "";
                String action = getActionType();
                // Tags the log entry with the action type under the key Vfs-Action.
                Properties properties = new Properties();
                properties.setProperty("Vfs-Action", action);

                IVfsLogEntry logEntry = VfsLogEntryFactory.createLogEntry(parent, currentMessage, IVfsLogService.VfsSeverity.ERROR, shortName, action, newMessage, properties);
                // Logged at ERROR severity with no parent object.
                VfsLogService.getInstance().log(logEntry, 0);
            } else {
                throw vfse;
            }
        } finally {
            if (progressMonitorStarted) {
                monitor.onTaskEnd();
            }
        }
    }

    /** Uploads (again) all activities' content. */
    protected void uploadActivities() throws VfsException {
        LOCATION.debugT("======================================");
        LOCATION.debugT("Force uploading of activities' content");
        LOCATION.debugT("======================================");
        // Triggers the one-time collection of open activities, which downloadActivities later
        // reuses.
        List<IVfsActivity> activities = this.getOpenActivities();
        for (IVfsActivity activity : activities) {
            LOCATION.debugT("Upload activity: " + activity.getObjectID() + " / " + activity.getDisplayName());
            // An exception here stops the loop, so the remaining activities and all later steps
            // are skipped.
            activity.forceUpload();
        }
    }

    /** (Re-)downloads all activities' content. */
    protected void downloadActivities() throws VfsException {
        LOCATION.debugT("========================================");
        LOCATION.debugT("Force downloading of activities' content");
        LOCATION.debugT("========================================");
        List<IVfsActivity> activities = this.getOpenActivities();
        for (IVfsActivity activity : activities) {
            LOCATION.debugT("Download activity: " + activity.getObjectID() + " / " + activity.getDisplayName());
            // Pulls each activity's content back from the server after the SyncDBs were deleted.
            activity.forceDownload();
        }
    }

    /** Deletes the SyncDBs of all mount points. */
    protected void deleteSyncDBs() {
        LOCATION.debugT("======================================");
        LOCATION.debugT("Close and delete SyncDBs");
        LOCATION.debugT("======================================");
        // One SyncDB per client mount point; the list is empty when the client is null.
        List<SyncDB> dbs = this.getSyncDBs();
        for (SyncDB db : dbs) {
            LOCATION.debugT("Delete SyncDB: " + db.getMointPointAbsoluteLocalPath());
            db.delete();
        }
    }

    /** Force-syncs the folder items that are located under the client's mount points. */
    protected void syncMountPoints() throws VfsException {
        LOCATION.debugT("======================================");
        LOCATION.debugT("Sync folder items under mount points");
        LOCATION.debugT("======================================");
        List<IMountPoint> mountPoints = this.getMountPoints();
        for (IMountPoint mountPoint : mountPoints) {
            LOCATION.debugT("Processing mount point: " +
                mountPoint.getRelativeLocalRoot());
            // Maps the mount point's remote root into the client's browse tree; see getBrowsePath
            // for how the prefix is trimmed.
            String browsePath = this.getBrowsePath(mountPoint);
            IVfsFolderItem folderItem = this.getVersionedFileSystemManager().getFolderItemByBrowsePath(browsePath);
            // Force-syncs the whole folder item found under that browse path.
            folderItem.syncForce();
        }
    }

    /** Determines the browse path of the specified mount point. */
    protected String getBrowsePath(IMountPoint mountPoint) throws VfsException {
        // A root locator qualifies only if it uses the same connection template as the mount
        // point's repository server.
        IConnectionIdentifier connectionIdentifier = mountPoint.getRepositoryServer().getConnectionIdentifier();
        int templateID = connectionIdentifier.getConnectionTemplateId();
        // Locators are tried in array order and the first one matching both template and path
        // prefix wins.
        IVfsRemoteLocator[] rootLocators = _client.getContext().getBrowseRootRemoteLocators();
        for (IVfsRemoteLocator rootLocator : rootLocators) {
            String locatorRemotePath = rootLocator.getAbsoluteRemotePath();
            String mpRemoteRoot = mountPoint.getCompleteRemoteRoot();
            if (
                (rootLocator.getConnectionIdentifier().getConnectionTemplateId() == templateID) &&
                (mpRemoteRoot.startsWith(locatorRemotePath))
            ) {
                // Keeps the last character of the locator path, e.g. locator "/ws/" (length 4) and
                // root "/ws/src/x" give substring(3) = "/src/x".
                return mpRemoteRoot.substring(locatorRemotePath.length()-1);
            }
        }
        // Reached when no root locator matches both the template and the path prefix.
        return null;
    }

    /** Retrieves a list of all open activities of the client. */
    protected List<IVfsActivity> getOpenActivities() throws VfsException {
        // Filled on the first call and returned as the same list afterwards, so upload and
        // download see identical activities.
        if (_activities == null) {
            _activities = new ArrayList<IVfsActivity>();
            LOCATION.debugT("======================================");
            LOCATION.debugT("Get open activities of workspaces");
            LOCATION.debugT("======================================");
            IVfsWorkspace[] workspaces = this.getVersionedFileSystemManager().getWorkspaces();
            for (IVfsWorkspace workspace : workspaces) {
                LOCATION.debugT(
                    "Processing workspace: " +
                    workspace.getObjectID() + " / " +
                    workspace.getAbsoluteRemotePath()
                );
                // Only activities in state OPEN are collected; the results of all workspaces are
                // appended in workspace order.
                List<IVfsActivity> wsActivities = Arrays.asList(workspace.getActivities(VfsActivityState.OPEN));
                _activities.addAll(wsActivities);
            }
        }
        return _activities;
    }

    /** Retrieves a list of all the client's mount points. */
    protected List<IMountPoint> getMountPoints() {
        // A fresh list on each call, copied from the client's iterator so callers can loop over it
        // more than once.
        List<IMountPoint> mountPoints = new ArrayList<IMountPoint>();
        if (_client != null) {
            LOCATION.debugT("Get all client mount points");
            Iterator<IMountPoint> iter = _client.mountPoints();
            while (iter.hasNext()) {
                mountPoints.add(iter.next());
            }
        } else {
            LOCATION.debugT("Get all client mount points failed because of <null> client");
        }
        return mountPoints;
    }

    /** Retrieves a list of all the client's SyncDBs. */
    protected List<SyncDB> getSyncDBs() {
        // Holds one entry per mount point, in the same order as getMountPoints returns them.
        List<SyncDB> syncDBs = new ArrayList<SyncDB>();
        LOCATION.debugT("Get SyncDBs of mount points");
        List<IMountPoint> mountPoints = this.getMountPoints();
        for (IMountPoint mountPoint : mountPoints) {
            syncDBs.add(mountPoint.getSyncDb());
        }
        return syncDBs;
    }

}
