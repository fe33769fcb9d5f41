package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryOptions;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.DefaultPropertyManagerAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollectionSynchronizerFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollectionSynchronizerOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollectionSynchronizer;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.SelectResourcesOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.requests.http.OptionsRequest;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsCollisionQuery;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSet;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements IVfsRepository.
 */
final class VfsRepository implements IVfsRepository {

    /**
     * Flag for method refreshWorkspacesFromRepository - requests also refresh of activities, where
     * only a refresh of workspaces is desired.
     */
    private static final boolean REFRESH_OPEN_ACTIVITIES = true;

    /**
     * Flag for method refreshWorkspacesFromRepository - requests to NOT refresh activities, where a
     * refresh of workspaces is desired.
     */
    private static final boolean NOT_REFRESH_OPEN_ACTIVITIES = false;

    /**
     * These shared zero-length arrays serve as toArray type arguments and as empty results, so
     * empty answers need no new allocation.
     */
    private static final IVfsActivity[] EMPTY_ACTIVITY_ARRAY = new IVfsActivity[0];
    private static final IActivity[] EMPTY_DV_ACTIVITY_ARRAY = new IActivity[0];
    private static final IVfsWorkspace[] EMPTY_WORKSPACE_ARRAY = new IVfsWorkspace[0];
    private static final IWorkspace[] EMPTY_DV_WORKSPACE_ARRAY = new IWorkspace[0];
   
    private VersionedFileSystemManager m_vfsManager = null;
    private IVfsContext m_context = null;
    private String m_url = null;
    private IVfsRemoteLocator m_repositoryRootLocator = null;
    private IActivityCollection[] m_activityCollections = new IActivityCollection[0];
    private String m_userPricipalFilePath;
    private String m_userNameFromUserStore;

    /**
     * Workspaces are indexed twice: by absolute remote path and by object id. Only addWorkspace
     * fills both maps.
     */
    private final HashMap m_workspaces = new HashMap();
    private final HashMap m_workspacesByOID = new HashMap();

    /**
     * Empty activities are kept at repository level, keyed by absolute remote path, separately
     * from the per-workspace activity caches.
     */
    private final HashMap m_emptyActivities = new HashMap();

    private FolderItemCache m_folderItemCache = null;

    private IActivityReport m_activityReport = null;
    private IActivityQuery m_openActivityQuery = null;
    private IActivityQuery m_emptyActivityQuery = null;
    private IActivityQuery m_closedActivityQuery = null;

    private ICollisionReport m_collisionReport = null;
    private ICollisionQuery m_collisionQuery = null;
    /**
     * Repository options are cached for 1000*60*60*12 = 43,200,000 ms, which is 12 hours, before
     * VfsRepositoryOptions reads them again.
     */
    private final int m_repositoryOptionsExpirationTime = 1000*60*60*12; // milliseconds, 12 hours
    private VfsRepositoryOptions m_repositoryOptions;

    

    /**
     * vfsRepositoryClass is still null when this initializer runs, so the class is looked up by
     * name and cached before the logging location is created.
     */
    private static Location LOCATION = Location.getLocation(VfsRepository.vfsRepositoryClass == null ? (vfsRepositoryClass = classForName("com.dranero.dtr.client.lib.vfs.impl.VfsRepository")) : VfsRepository.vfsRepositoryClass);

   
    private Boolean _supportsMget;

    /**
     * Constructor.
     * 
     * @param serverRoot root of repository
     * @param vfsManager Versioned File System Manager
     * @param folderItemCache folder item cache used by this repository
     * @throws VfsException if initialization of activity report or activity query fails
     */
    VfsRepository(IVfsRemoteLocator serverRoot, VersionedFileSystemManager vfsManager,
            FolderItemCache folderItemCache) throws VfsException {
        m_vfsManager = vfsManager;
        m_context = vfsManager.getCurrentContext();
        m_url = m_context.getUrl(serverRoot);
        m_repositoryRootLocator = serverRoot;
        m_folderItemCache = folderItemCache;
        m_repositoryOptions = new VfsRepositoryOptions(m_repositoryRootLocator, m_repositoryOptionsExpirationTime);
        // Workspaces are created without activities here because the activity report and queries
        // do not exist yet. refreshOpenActivitiesFromRepository needs m_activityReport and
        // m_openActivityQuery, so the three initializers must run before it. It fills the activity
        // caches of the workspaces registered by this call.
        try {
            pureRefreshWorkspacesFromRepository(serverRoot);
        } catch (VfsException e) {
            throw new VfsException("Get workspaces from repository " + m_url + " failed", e);
        }
        initializeOpenActivityReportForRepository();
        initializeEmptyActivityReportForRepository();
        initializeClosedActivityReportForRepository();
        // This runs last, once the workspaces are registered, so that the open activities reported
        // by the server can be assigned to their workspaces.
        refreshOpenActivitiesFromRepository();
    }

    public String toString() {
        return this.getUrl();
    }

    /**
     * Method to update the whole (internal) open-activities-state of the repository.
     * Use this method with caution, because it may be expensive depending
     * on the number of workspaces and open activities.
     * 
     * @throws VfsException if repository connection is not available or if initialization of
     *             activity report or activity query fails
     */
    public void refreshOpenActivitiesFromRepository() throws VfsException {
        Iterator workspaceIterator = m_workspaces.values().iterator();

        // The previously cached open and empty activities are collected before the server is
        // queried. repairOldOpenActivities can then update stale objects that callers may still
        // hold with the new state.
        ArrayList oldOpenActivities = new ArrayList();

        // building list of all old open activities;
        // set them aside to repair obsolete ones at the end.
        oldOpenActivities.addAll(Arrays.asList(getEmptyActivities()));
        while (workspaceIterator.hasNext()) {
            VfsWorkspace workspace = (VfsWorkspace) workspaceIterator.next();
            oldOpenActivities.addAll(Arrays.asList(workspace.getActivities(VfsActivityState.OPEN)));
        }

        // This stays false in this method, so empty activities are taken from the same
        // open-activity report and routed through refreshActivityCacheForEmptyActivities.
        boolean separatelyRequestEmptyActivities = false;
        IActivityComposite[] activityComposites = null;
        try {
            activityComposites = m_activityReport.select(m_openActivityQuery,
                    getOpenActivityCompositeDef());
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(
                    "Activity report (get open activities for current repository and user) failed: "
                            + vcmFailure.getMessage(), vcmFailure);
        }
        // Failures of single activities do not stop the loop, so the remaining activities are
        // still cached. Only the last failure of each kind is kept. They are thrown after the
        // repair in this priority: missing mountpoint unchanged, then any other cache failure
        // wrapped, then workspace or visibility failures.
        VfsException e = null;
        VfsException fatalException = null;
        VfsException mountpointException = null;
        ArrayList newOpenActivities = new ArrayList(activityComposites.length);
        ArrayList newEmptyActivities = new ArrayList();
        for (int i = 0; i < activityComposites.length; i++) {
            IActivityComposite activityComposite = activityComposites[i];
            IActivityContent activityContent = activityComposite.getActivityContentComponent();
            VfsWorkspace workspace = null;

            try {
                workspace = VfsActivity.getWorkspaceForDvActivity(this,
                        activityComposite.getActivity());
                // A null workspace means the activity belongs to a workspace excluded for this
                // client. It is only logged and never counted as an error.
                if (workspace == null) {
                    Logbook.getInfoChapter(2).println(
                            "Filtered out open activity of excluded workspace: "
                                    + VfsActivity.getIdentifyingString(activityComposite
                                            .getActivity()));
                    continue;
                }
            } catch (VfsException e1) {
                e = new VfsException("Get workspace of activity failed: "
                        + VfsActivity.getIdentifyingString(activityComposite
                                .getActivity()), e1);
                continue;
            }
            try {
                if (!VfsActivity.isDvActivityVisible(this, activityComposite.getActivity(),
                        workspace)) {
                    Logbook.getInfoChapter(2).println(
                            "Filtered out activity: "
                                    + VfsActivity.getIdentifyingString(activityComposite
                                            .getActivity()));
                    continue;
                }
            } catch (VfsException e1) {
                e = e1;
                continue;
            }
            // An activity counts as empty when the report returned no content part, or when
            // checked-out, created and closed counts sum to zero. For example, 0 + 0 + 0 routes it
            // to the empty list, while 1 + 0 + 0 keeps it as an open activity on its workspace.
            if (activityContent == null
                    || activityContent.checkedOutCount() + activityContent.createdCount()
                            + activityContent.closedCount() == 0) {
                newEmptyActivities.add(activityComposite.getActivity());
                continue;
            }
            try {
                newOpenActivities.add(workspace.refreshActivityCache(activityComposite));
            } catch (VfsException e1) {
                // A missing mountpoint for an added file is also kept separately, because it is
                // rethrown unwrapped ahead of the generic failure so callers can read its
                // category.
                if (e1.getCategory() == VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FILE) {
                    mountpointException = e1;
                }
                fatalException = e1;
            }
        }
        if (separatelyRequestEmptyActivities) {
            refreshEmptyActivitiesFromRepository();
            newOpenActivities.addAll(m_emptyActivities.values());
        } else {
            if (!newEmptyActivities.isEmpty()) {
                IVfsActivity[] vfsActivities = refreshActivityCacheForEmptyActivities((IActivity[]) newEmptyActivities
                        .toArray(EMPTY_DV_ACTIVITY_ARRAY));
                newOpenActivities.addAll(Arrays.asList(vfsActivities));
            }
        }
        // The repair runs before any collected exception is thrown, so the activities that did
        // refresh are applied even when the method ends with an error.
        if (!oldOpenActivities.isEmpty()) {
            // obsolete old activities are repaired with the state of the new activities
            VfsActivity.repairOldOpenActivities(oldOpenActivities, newOpenActivities);
        }
        if (mountpointException != null) {
            throw mountpointException;
        }
        if (fatalException != null) {
            String msg = "Refreshing open activities on repository failed";
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, msg);
            throw new VfsException(msg + ": " + this.getAbsoluteRemotePath(), fatalException);
        }
        if (e != null) {
            throw e;
        }
    }

    /**
     * Updates the whole (internal) workspace-state of the repository including the open
     * activities of the workspaces.
     * Use this method with caution, because it may be expensive depending
     * on the number of workspaces and open activities.
     * 
     * @throws VfsException if vfs activity for workspace can not be created or if repository
     *             connection is not available
     */
    void refreshWorkspacesFromRepository(IVfsRemoteLocator serverRoot) throws VfsException {
        refreshWorkspacesFromRepository(serverRoot, REFRESH_OPEN_ACTIVITIES);
    }

    /**
     * Method to update the whole (internal) workspace-state of the repository
     * without open activities state. This method
     * takes notice about the excluded workspaces and creates only the remaining ones
     * as VfsWorkspaces without any activities in their cache.
     * 
     * @throws VfsException      if it is not possible to get the workspaces
     *                           of the repository root                    
     */
    private void pureRefreshWorkspacesFromRepository(IVfsRemoteLocator serverRoot) throws VfsException {
        refreshWorkspacesFromRepository(serverRoot, NOT_REFRESH_OPEN_ACTIVITIES);
    }

    /**
     * Private method to update the whole (internal) workspace-state of the repository
     * with or without open activities state. Flag refreshOpenActivities controls refresh
     * of activities. This method takes notice about the excluded workspaces and creates only
     * the remaining ones as VfsWorkspaces with or without any activities in their cache.
     * 
     * @throws VfsException if vfs activity for workspace can not be created or if repository
     *             connection is not available
     */
    private void refreshWorkspacesFromRepository(IVfsRemoteLocator serverRoot, boolean refreshOpenActivities) throws VfsException {
        try {
            IWorkspace[] dvWorkspaces = new IWorkspace[0];
            boolean gotWorkspaceByMget = false;
            if (supportsMget()) {
                // try first to use a lower level request (XCM-MGet) to get the needed
                // workspace information during initialization time of this repository, 
                // i.e. connecting to the repository
                // In case of some problems with XCM-MGet fall back
                // to the XCM:workspace-set property.
                IVfsRemoteLocator[] filteredWorkspaceRemoteLocators = this
                        .getContext().getWorkspaceFilters(this.getRemoteLocator());
                String[] filteredWorkspacePaths = new String[filteredWorkspaceRemoteLocators.length];
                for (int i = 0; i < filteredWorkspaceRemoteLocators.length; i++) {
                    filteredWorkspacePaths[i] = filteredWorkspaceRemoteLocators[i]
                            .getCanonicalAbsoluteRemotePath();
                }
                // Workspaces are only requested via MGet when the context defines workspace
                // filters for this repository. With no filters, or when the MGet attempt throws a
                // VfsException, gotWorkspaceByMget stays false. The loop then falls back to the
                // XCM:workspace-set property of the repository root.
                if(filteredWorkspacePaths.length > 0) { 
                    try {
                        dvWorkspaces = getDvWorkspaces_usingMget(this.getConnectionTemplateId(), filteredWorkspacePaths);
                        gotWorkspaceByMget = true;
                    } catch (VfsException e) {
                        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, 500);
                        gotWorkspaceByMget = false;
                    }
                }

            }
            if (! gotWorkspaceByMget) {
                // use direct property request to the repository root
                // in order to get the workspace resources. If no workspace folder exists
                // for the repository (404 - status code) then empty array of workspaces is
                // returned.
                dvWorkspaces = getDvWorkspaces_usingXcmProperty(serverRoot);
            }
            // The elapsed time is logged in the finally block, so it is reported even when
            // creating a workspace throws. The count logged is the number of resources returned,
            // including those later filtered out.
            long start = System.currentTimeMillis();
            try {
                for (int k = 0; k < dvWorkspaces.length; k++) {
                    IResource dvWorkspace = dvWorkspaces[k];
                    // only workspace collections are taken as workspaces,
                    // other collections are ignored
                    if (dvWorkspace.isCollection() && dvWorkspace.getAsCollection().isWorkspace()) {
                        String absoluteLocalPath = m_context.getAbsoluteLocalPath(dvWorkspace.getConnectionTemplID(),dvWorkspace.getDecodedPath());
                        // Workspaces without a local mapping get NULL_LOCAL_FILE instead of null,
                        // so later code can always dereference the local folder.
                        IVirtualFile localFolder = (absoluteLocalPath == null) ? VfsFolderItem.NULL_LOCAL_FILE
                                : this.getContext().getFileService().constructFile(absoluteLocalPath);
                        VfsWorkspace workspace ;
                        if (refreshOpenActivities == REFRESH_OPEN_ACTIVITIES) {
                            workspace = VfsWorkspace.getVfsWorkspace(this, dvWorkspace, localFolder);
                        }else {
                            // create workspaces without activities; they
                            // can be initialized later
                            workspace = VfsWorkspace.pureCreateVfsWorkspace(this, dvWorkspace, localFolder);
                        }
                        // if workspace == null the DvWorkspace is excluded 
                        // from being a known workspace for the client
                        if (workspace != null) {
                            // Workspaces are stored by absolute remote path, so a refresh replaces
                            // the entry for the same path. Entries whose path the server no longer
                            // returns are not removed here.
                            this.addWorkspace(workspace);
                        }
                    }
                }
            } finally {
                long elapsed = System.currentTimeMillis() - start;
                LogUtil.logElapsedTime(elapsed,
                        "Initialized/filtered " + dvWorkspaces.length + " workspaces");
            }
        } catch (VcmFailure vcmFailure) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
                    "Getting workspaces for server " + this.getContext().getUrl(serverRoot)
                            + " failed.");
            throw new VfsException("Getting workspaces for server "
                    + this.getContext().getUrl(serverRoot) + " failed.", vcmFailure);
        } catch (VfsException x) {
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
                    "Getting workspaces for server " + this.getContext().getUrl(serverRoot)
                            + " failed.");
            throw new VfsException("Getting workspaces for server "
                    + this.getContext().getUrl(serverRoot) + " failed.", x);
        }
    }

    /**
     * A null collection set from the repository options is treated as empty. A workspace folder
     * answering 403 is skipped so unreadable folders do not hide the others. Any other listing
     * failure aborts the whole lookup.
     */
    private static IWorkspace[] getDvWorkspaces_usingStandardDeltaV(IVfsRemoteLocator serverRoot) throws VfsException
    {
        ICollection[] workspaceFolders = new ICollection[0];
        try {
            IRepositoryOptions repositoryOptions = RepositoryOptionsAccess.getInstance();
            workspaceFolders = repositoryOptions.getWorskpaceCollectionSet(serverRoot.getConnectionTemplateId(),serverRoot.getAbsoluteRemotePath());
        } catch (VcmFailure vcmFailure) {
            throw new VfsException("Get workspace collection set failed", vcmFailure);
        }
        if (workspaceFolders == null) {
            workspaceFolders = new ICollection[0];
        }
        ArrayList dvWorkspaceList = new ArrayList();
        // only workspace collections found in the workspace folders are taken,
        // other collections are ignored
        for (int j = 0; j < workspaceFolders.length; j++) {
            ICollection workspaceFolder = workspaceFolders[j];
            IResource[] dvWorkspaces = new IResource[0];
            try {
                dvWorkspaces = workspaceFolder.listMembers();
            } catch (VcmFailure vcmFailure) {
                // if the user isn't authorized to
                // see the workspace folder, the folder is skipped
                if (vcmFailure.getStatusCode() == 403) {
                    continue;
                } 
                throw new VfsException("Get members from workspace folder failed", vcmFailure);
            }
            for (int i = 0; i < dvWorkspaces.length; i++) {
                IResource dvWorkspace = dvWorkspaces[i];
                try {
                    if (dvWorkspace.isCollection()
                            && dvWorkspace.getAsCollection().isWorkspace()) {

                        dvWorkspaceList.add(dvWorkspace.getAsCollection().getAsWorkspace());
                    }
                } catch (VcmFailure vcmFailure) {
                    throw new VfsException(
                            "Get category of DeltaV workspace resource failed",
                            vcmFailure);
                }
            }
        }
        return (IWorkspace[]) dvWorkspaceList.toArray(new IWorkspace[dvWorkspaceList.size()]);
    }
    
    /**
     * The property names are those DeltaVLib caches for IWorkspace, so the returned workspace
     * proxies carry the same properties as ones fetched the classic way.
     */
    private IWorkspace[] getDvWorkspaces_usingMget(int connectionTemplateId, String[] decodedAbsoluteRemotePaths) throws VfsException {
       
        // The IWorkspace class object is looked up by name on first use and cached in
        // workspaceClass.
        String[] propertyNames = getDefaultPropertyNames(workspaceClass == null ? (workspaceClass = classForName("com.dranero.dtr.client.lib.deltavlib.IWorkspace")) : workspaceClass);

        IResourceResultSet resultSet = getDvResources_usingMget(connectionTemplateId, decodedAbsoluteRemotePaths, propertyNames);
        IWorkspace[] foundDvWorkspaces = resultSet.getWorkspaces();
        // Fewer workspaces than requested paths only triggers diagnostics in the logbook. No
        // exception is raised, and the caller gets just the workspaces that were found.
        if(decodedAbsoluteRemotePaths.length > foundDvWorkspaces.length) {
            // the repository configuration is inconsistent 
            // if the list-collection-report returned fewer workspaces
            // than requested
            handleErrorsFromMgetWorkspaces(decodedAbsoluteRemotePaths,resultSet);
        }
        return resultSet.getWorkspaces();
    }

    /**
     * Retrieves the default property names of the given DeltaV resource type from DeltaVLib.
     * 
     * @param dvResourceType not null
     * 
     * @return the properties names, never null
     */
    static String[] getDefaultPropertyNames(Class dvResourceType) {
        // The array is sized from the iterator's size, and exactly that many names are read from
        // it.
        IPropertyNameIterator propertyNameIterator = DefaultPropertyManagerAccess.getInstance().getResourceCachedProperties(dvResourceType);
        String[] propertyNames = new String[propertyNameIterator.size()];
        for(int i = 0; i < propertyNames.length; i++) {
            propertyNames[i] = propertyNameIterator.next();
        }
        return propertyNames;
    }
    
    /**
     * Method used to try to get information about why requested workspaces were not
     * returned while initializing the workspaces of a repository. Therefore, the existing information 
     * in the given resultSet is analyzed and written
     * to the logbook.
     * 
     * @param decodedAbsoluteRemotePaths    the requested remote workspace locations
     * @param resultSet                     the result containing the informations
     */
    private static void handleErrorsFromMgetWorkspaces(String[] decodedAbsoluteRemotePaths, IResourceResultSet resultSet)
    {
        // Each requested path is removed from this set once the server accounts for it. Whatever
        // remains afterwards had no matching answer. The set also collapses duplicate requested
        // paths into one entry.
        HashSet givenPaths = new HashSet(Arrays.asList(decodedAbsoluteRemotePaths));
        IResource[] dvResources = resultSet.getWorkspaces();
        for (int i = 0; i < dvResources.length; i++) {
            // Requested paths may or may not end with a separator, so both the form with and the
            // form without a trailing separator are tried. A path is matched when either one is in
            // the set.
            if ( ! givenPaths.remove(PathUtilities.assureTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
                givenPaths.remove(PathUtilities.preventTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE));
            }
        }        
        if(givenPaths.size() == 0) {
            return;
        }
        // now there is something to tell  
        final boolean DO_DEBUG_LOG_EXCEPTION = true;
        // misconfigured repository - give some user logging info 
        dvResources = resultSet.getNotFoundResources();
        for (int i = 0; i < dvResources.length; i++) {
            if ( ! givenPaths.remove(PathUtilities.assureTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
                if( ! givenPaths.remove(PathUtilities.preventTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
                    // A resource the server reports but that was never requested is only logged as
                    // an internal error. It is not counted against any requested path.
                    LogUtil.infoLogException(LOCATION,
                            new Exception( "Internal error: Server response for not requested resource in list-collection-report: "
                                    + dvResources[i].getDecodedPath()), DO_DEBUG_LOG_EXCEPTION);
                    continue;
                }
            }
            Logbook.getWarnChapter().println("Inconsistent configuration: Workspace was not found on repository: "
                    + dvResources[i].getDecodedPath());            
        } 
        if (givenPaths.size() > 0) {
            dvResources = resultSet.getNotApplicableResources();
            for (int i = 0; i < dvResources.length; i++) {
                if ( ! givenPaths.remove(PathUtilities.assureTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
                    if( ! givenPaths.remove(PathUtilities.preventTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
                        LogUtil.infoLogException(LOCATION,
                                new Exception( "Internal error: Server response for not requested resource in list-collection-report: "
                                        + dvResources[i].getDecodedPath()), DO_DEBUG_LOG_EXCEPTION);
                        continue;
                    }  
                }
                Logbook.getWarnChapter().println("Inconsistent configuration: Resource is not a workspace: "
                        + dvResources[i].getDecodedPath());            
            } 
        }
        if (givenPaths.size() > 0) {
            String[] invalidResourcePaths = resultSet.getInvalidResourcePaths();
            for (int i = 0; i < invalidResourcePaths.length; i++) {
                // Invalid paths are compared exactly as the server returned them, with no
                // trailing-separator variants.
                if ( ! givenPaths.remove(invalidResourcePaths[i])) {
                    LogUtil.infoLogException(LOCATION,
                            new Exception( "Internal error: Server response for not requested resource in list-collection-report: "
                                    + invalidResourcePaths[i]), DO_DEBUG_LOG_EXCEPTION);
                    continue;
                }
                Logbook.getWarnChapter().println("Inconsistent configuration: Invalid path for a workspace given: "
                        + invalidResourcePaths[i]);            
            } 
        }
        if (givenPaths.size() > 0) {
            dvResources = resultSet.getVcrFiles();
            for (int i = 0; i < dvResources.length; i++) {
                // File resources are also compared by their exact decoded path, since a file path
                // is not normalised with a trailing separator here.
                if ( ! givenPaths.remove(dvResources[i].getDecodedPath())) {
                    LogUtil.infoLogException(LOCATION,
                            new Exception( "Internal error: Server response for not requested resource in list-collection-report: "
                                    + dvResources[i].getDecodedPath()), DO_DEBUG_LOG_EXCEPTION);
                    continue;
                }
                Logbook.getWarnChapter().println("Inconsistent configuration: Resource is not a workspace, but a file: "
                        + dvResources[i].getDecodedPath());            
            } 
        }
        if (givenPaths.size() > 0) {
            dvResources = resultSet.getVcrCollections();
            for (int i = 0; i < dvResources.length; i++) {
                if ( ! givenPaths.remove(PathUtilities.assureTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
                    if( ! givenPaths.remove(PathUtilities.preventTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
                        LogUtil.infoLogException(LOCATION,
                                new Exception( "Internal error: Server response for not requested resource in list-collection-report: "
                                        + dvResources[i].getDecodedPath()), DO_DEBUG_LOG_EXCEPTION);
                        continue;
                    }
                }
                Logbook.getWarnChapter().println("Inconsistent configuration: Resource is not a workspace, but a folder: "
                        + dvResources[i].getDecodedPath());            
            } 
        }
        // The paths still left received no server answer in any category. Each is logged and then
        // removed, so the set ends empty.
        if (givenPaths.size() > 0) {
            Iterator pathIterator = givenPaths.iterator();
            while (pathIterator.hasNext()) {
                String path = (String) pathIterator.next();
                LogUtil.infoLogException(LOCATION,
                        new Exception( "Internal error: No server response in list-collection-report for requested resource: "
                                + path), DO_DEBUG_LOG_EXCEPTION);
                Logbook.getWarnChapter().println("Inconsistent configuration: Resource is not a workspace: "
                        + path);            
                pathIterator.remove();
            }
        }       
    }

    /**
     * Retrieves from the repository the list of resources in the given decodedAbsoluteRemotePaths.
     * Attempts to get the resource using Depth = 0 but if this attempt fails with a Status-Code 400
     * it tries with Depth = 1
     * 
     * @param connectionTemplateId
     * @param decodedAbsoluteRemotePaths
     * @param requestedProperties
     * @return the list of resources
     * @throws VfsException if the desired resources cannot be obtained from the repository
     */
    private IResourceResultSet getDvResources_usingMget(int connectionTemplateId, String[] decodedAbsoluteRemotePaths, String[] requestedProperties) throws VfsException {
        ICollectionSynchronizer collectionSynchronizer = CollectionSynchronizerFactory.createSynchronizer(this.getSyncOptions());
        SelectResourcesOption selectOptions = new SelectResourcesOption();
        // Depth 0 with properties only asks for the named resources themselves and not their
        // members.
        selectOptions.setDepth(0);
        selectOptions.setPropertiesOnly(true);
        selectOptions.setProperties(requestedProperties);
        IResourceResultSet resultSet;
        try {
             resultSet = collectionSynchronizer.findSelectedResources(connectionTemplateId, decodedAbsoluteRemotePaths, selectOptions);
             // check if this request is complete|finished: 
             // a completely processed request
             // should end with the end-of-response resource
             if ( ! resultSet.getCompleted() && 
                     this.getListCollectionReportOptions().containsKey(VfsRepositoryOptions.ListCollectionReportOption.END_OF_RESPONSE_RESOURCE)) {
                 throw new VfsException("List-Collection-Report request not completed : "
                         + formatPathsIntoStringWithNewlines(decodedAbsoluteRemotePaths)
                     );
             } 
        } catch (VcmFailure vcmFailure) {
            // Only status 400 leads to a retry. Any other failure is wrapped and thrown at once.
            if (vcmFailure.getStatusCode() != 400) {
                throw new VfsException(vcmFailure.getMessage(), vcmFailure);            
            } else {
                // status 400: retry with depth 1
                selectOptions.setDepth(1);
                try {
                    // If the retry also fails, the retry's failure is the one reported.
                    resultSet = collectionSynchronizer.findSelectedResources(connectionTemplateId, decodedAbsoluteRemotePaths, selectOptions);
                } catch (VcmFailure retryFailure) {
                    throw new VfsException(retryFailure.getMessage(), retryFailure);            
                }
            }
        }
        return resultSet;
    }
        
    /**
     * Creates and returns the synchronizer options.
     * 
     * @return the options for the ICollectionSynchronizer
     */
    CollectionSynchronizerOptions getSyncOptions() {
        CollectionSynchronizerOptions options = new CollectionSynchronizerOptions();
        try {
            // Ensuring a finished response is tied to the same end-of-response option that
            // findSelectedResources' caller checks.
            options.setEnsureFinished(this.getListCollectionReportOptions().containsKey(VfsRepositoryOptions.ListCollectionReportOption.END_OF_RESPONSE_RESOURCE));
        } catch (VfsException x) {
            LogUtil.infoLogException(LOCATION,
                    new Exception( "Could not get Collection Report Functionality options "
                            + x.getMessage()), true);
            // When the repository options cannot be read, the options are still returned with
            // ensure-finished off rather than failing the synchronization.
            options.setEnsureFinished(false);
        }
        return options;
    }
    /**
     * Formats for Trace/Error output a String Array into a string
     * with paths at each line.
     * 
     * @param paths
     * @return String in debug-output format
     */
    private String formatPathsIntoStringWithNewlines(String[] paths) {
        StringBuffer allPaths = new StringBuffer();
        for (int i = 0; i < paths.length; i++) {
            allPaths.append(paths[i]);            
            allPaths.append("\n");            
        }
        return allPaths.toString();
    }
    
    /**
     * Retrieves from the repository the list of all workspaces.
     * Uses directly the XCM:workspace-set property.
     * 
     * @param serverRoot root of the repository
     * @return the list of all workspaces
     * @throws VfsException if the desired resources cannot be obtained from the repository
     */
    private static IWorkspace[] getDvWorkspaces_usingXcmProperty(IVfsRemoteLocator serverRoot) throws VfsException {
        // If the property is not found
        // for the repository (404 - status code) then empty array of workspaces is
        // returned.
        try {
           IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
           ICollection dvRepositoryRoot = proxyFactory.createCollection(
                   serverRoot.getConnectionTemplateId(),
                   serverRoot.getAbsoluteRemotePath(),
                   PathEncodingFlag.DECODED);

           IAssociatedResourceFactory associatedResourceFactory = ResourceFactoryManager.getInstance().getAssocFactory();
           return associatedResourceFactory.createWorkspacesFromReference(
                    dvRepositoryRoot,
                    VfsXcmProperty.WORKPSPACE_SET.getCompletePropertyName());
        } catch (VcmFailure vcmFailure) {
            // A 404 means the repository has no workspace-set property, which is treated as a
            // repository with no workspaces.
            if (vcmFailure.getStatusCode() == 404) {
                return EMPTY_DV_WORKSPACE_ARRAY;
            } 
            throw new VfsException("Getting workspaces from repository by XCM:workspace-set failed", vcmFailure);
        }

    }
    
    /**
     * Initializes the activity report and the open activity query.
     */
    private void initializeOpenActivityReportForRepository() {
        // The activity report is shared by the open, empty and closed queries. Whichever
        // initializer runs first creates it, and the others reuse it.
        if (m_activityReport == null) {
            m_activityReport = ActivityReportFactory.getInstance().createReport(
                    this.getConnectionTemplateId(), m_repositoryRootLocator.getAbsoluteRemotePath());
        }
        m_openActivityQuery = ActivityReportFactory.getInstance().createQuery();
        m_openActivityQuery.setUser(this.getContext().getUserName(this.getConnectionTemplateId()));
        // The open and empty queries are limited to the context user and, when a client filter is
        // set, to activities whose client-id property equals that filter.
        m_openActivityQuery.setOpenedOnly(true);
        if (this.getContext().getClientFilter() != null) {
            IProperty clientIDProperty = PropertyFactoryAccess.getFactory().createStringProperty(
                    VfsXcmClientProperty.getNamespacePrefix(),
                    VfsXcmClientProperty.CLIENT_ID.getPropertyName(),
                    this.getContext().getClientFilter());
            m_openActivityQuery.addPropertyEqualsConstraint(clientIDProperty);
        }
    }

    /**
     * Initializes the activity report and the empty activity query.
     */
    private void initializeEmptyActivityReportForRepository() {
        if (m_activityReport == null) {
            m_activityReport = ActivityReportFactory.getInstance().createReport(
                    this.getConnectionTemplateId(), m_repositoryRootLocator.getAbsoluteRemotePath());
        }

        m_emptyActivityQuery = ActivityReportFactory.getInstance().createQuery();
        m_emptyActivityQuery.setUser(this.getContext().getUserName(
                this.getConnectionTemplateId()));
        m_emptyActivityQuery.setOpenedOnly(true);
        // This query additionally restricts the open query to activities without content.
        m_emptyActivityQuery.setSelectEmptyActivitiesOnly();
        if (this.getContext().getClientFilter() != null) {
            IProperty clientIDProperty = PropertyFactoryAccess.getFactory().createStringProperty(
                    VfsXcmClientProperty.getNamespacePrefix(),
                    VfsXcmClientProperty.CLIENT_ID.getPropertyName(),
                    this.getContext().getClientFilter());
            m_emptyActivityQuery.addPropertyEqualsConstraint(clientIDProperty);
        }
    }

    /**
     * Initializes the activity report and the closed activity query.
     */
    private void initializeClosedActivityReportForRepository() throws VfsException {
        if (m_activityReport == null) {
            m_activityReport = ActivityReportFactory.getInstance().createReport(
                    this.getConnectionTemplateId(), m_repositoryRootLocator.getAbsoluteRemotePath());
        }
        m_closedActivityQuery = ActivityReportFactory.getInstance().createQuery();
        m_closedActivityQuery.setUser(this.getContext().getUserName(
                this.getConnectionTemplateId()));
        // The closed query filters by user only. It is neither limited to opened activities nor
        // filtered by client.
        m_closedActivityQuery.setClosedOnly(true);
        // no client filter is applied to the closed activity query
    }

    ActivityCompositeDef getOpenActivityCompositeDef() {
        return VfsActivity.OPEN_ACTIVITY_COMPOSITE_DEF;
    }

    ActivityCompositeDef getEmptyActivityCompositeDef() {
        return VfsActivity.EMPTY_ACTIVITY_COMPOSITE_DEF;
    }

    /**
     * Updates the internal state about empty activities. Does not update the open activity cache of
     * the workspaces.
     * 
     * @return VFS activities
     * @throws VfsException if there is no connection to the repository possible
     */
    IVfsActivity[] refreshEmptyActivitiesFromRepository() throws VfsException {

        IActivity[] dvActivities = new IActivity[0];
        try {
            dvActivities = m_activityReport.select(m_emptyActivityQuery);
        } catch (VcmFailure vcmFailure) {
            // A 404 from the empty-activity report is treated as no empty activities. The cache
            // refresh still runs with an empty array.
            if (vcmFailure.getStatusCode() != 404) {
                throw new VfsException(
                        "Activity report (get empty activities for current repository and user) failed",
                        vcmFailure);
            }
        }
        IVfsActivity[] activities = refreshActivityCacheForEmptyActivities(dvActivities);
        return activities;
    }

    /**
     * Iterates the DeltaV workspaces, creates Vfs workspace representations and ensures, that these workspaces are cached. 
     * 
     * @param dvWorkspaces DeltaV workspace resources
     * @return the created VFS workspaces
     * @throws VfsException
     */
    Collection refreshCachesForWorkspacesUnderWorkspaceFolder(Collection dvWorkspaces) throws VfsException {
        // The local path is looked up from the canonical path. A failed lookup is logged and
        // treated as no local mapping.
        ArrayList vfsWorkspaces = new ArrayList(dvWorkspaces.size());
        Iterator dvWorkspaceIterator = dvWorkspaces.iterator();
        while (dvWorkspaceIterator.hasNext()) {
            IResource dvWorkspace = (IResource) dvWorkspaceIterator.next();
            String absoluteLocalPath = null;
            try {
                absoluteLocalPath = this.getContext().getAbsoluteLocalPath(dvWorkspace.getConnectionTemplID(),dvWorkspace.getCanonicalPath());
            } catch (VcmFailure vcmFailure) {
                LogUtil.logCaughtException(LOCATION, vcmFailure);
            }
            IVirtualFile localFolder = (absoluteLocalPath == null) ? VfsFolderItem.NULL_LOCAL_FILE
                    : this.getContext().getFileService().constructFile(absoluteLocalPath);
            VfsWorkspace workspace = VfsWorkspace.getVfsWorkspace(this, dvWorkspace, localFolder);
            if (workspace != null) {
                this.addWorkspace(workspace);
                // Workspaces found here are also registered in the manager's cache, not only in
                // this repository.
                this.getVersionedFileSystemManager().addWorkspaceToCache(workspace);
                vfsWorkspaces.add(workspace);
            }
        }
        return vfsWorkspaces;
    }

    void setFolderItemCache(FolderItemCache folderItemCache) {
        m_folderItemCache = folderItemCache;
    }

    FolderItemCache getFolderItemCache() {
        return m_folderItemCache;
    }

    IVfsRemoteLocator getRemoteLocator() {
        return m_repositoryRootLocator;
    }

    int getConnectionTemplateId() {
        return m_repositoryRootLocator.getConnectionTemplateId();
    }

    String getAbsoluteRemotePath() {
        return m_repositoryRootLocator.getAbsoluteRemotePath();
    }

    /**
     * Returns the URL of this repository as string.
     * 
     * @return repository URL
     */
    public String getUrl() {
        getVersionedFileSystemManager().checkState();
        return m_url;
    }

    /**
     * Returns an array of the workspaces
     * on the repository. Some of the workspaces may be in an invalid state. In that
     * case the general status of VFS workspace may not be used (Get*-methods are not callable).
     * 
     * @return VFS workspaces
     */
    public IVfsWorkspace[] getWorkspaces() {
        getVersionedFileSystemManager().checkState();
        return (IVfsWorkspace[]) m_workspaces.values().toArray(EMPTY_WORKSPACE_ARRAY);
    }

    /**
     * @see com.dranero.dtr.client.lib.vfs.IVfsRepository#getWorkspacesContainingActivities
     *      (com.dranero.dtr.client.lib.vfs.VfsActivityState)
     */
    public IVfsWorkspace[] getWorkspacesContainingActivities(VfsActivityState activityState) {
        getVersionedFileSystemManager().checkState();
        IVfsWorkspace[] allWorkspaces = getWorkspaces();
        ArrayList workspaces = new ArrayList(allWorkspaces.length);
        // Except for closed activities without the environment override, the cached workspace
        // state answers the question. For OPEN, workspaces that only hold empty activities also
        // count.
        if (activityState != VfsActivityState.CLOSED
                || EnvironmentVariables.INCLUDE_WORKSPACES_WITH_INTEGRATED_ACTIVITIES) {
            // the fast way to retrieve workspaces with activities of given state
            for (int i = 0; i < allWorkspaces.length; i++) {
                try {
                    IVfsWorkspace workspace = allWorkspaces[i];
                    if (workspace.getActivities(activityState).length > 0) {
                        workspaces.add(workspace);
                    } else if (activityState == VfsActivityState.OPEN) {
                        if (workspace.getEmptyActivities().length > 0) {
                            workspaces.add(workspace);
                        }
                    }
                } catch (VfsException x) {
                    LogUtil.logCaughtException(LOCATION, x);
                }
            }
        } else {
            // get workspaces containing *any* closed activity from the repository directly
            try {
                IActivity[] dvActivities = m_activityReport.select(m_closedActivityQuery);
                HashSet workspaceUrls = new HashSet();
                for (int j = 0; j < dvActivities.length; j++) {
                    if (dvActivities[j].getWorkspace() != null) {
                        workspaceUrls.add(dvActivities[j].getWorkspace().getPersistentURL());
                    }
                }
                for (int i = 0; i < allWorkspaces.length; i++) {
                    IVfsWorkspace workspace = allWorkspaces[i];
                    if (workspaceUrls.contains(workspace.getUrl())) {
                        workspaces.add(workspace);
                    }
                }
            } catch (VfsException e) {
                LogUtil.logCaughtException(LOCATION, e);
            } catch (VcmFailure vcmFailure) {
                // A 404 means no closed activities and is not logged. The result is then empty.
                if (vcmFailure.getStatusCode() != 404) {
                    LogUtil.logException(LOCATION, vcmFailure);
                }
            }
        }
        return (IVfsWorkspace[]) workspaces.toArray(new IVfsWorkspace[0]);
    }

    boolean hasEmptyActivity(IVfsActivity activity) {
        return m_emptyActivities.get(activity.getAbsoluteRemotePath()) != null;
    }

    VfsActivity getEmptyActivity(String absoluteRemotePath) {
        return (VfsActivity) m_emptyActivities.get(absoluteRemotePath);
    }

    public IVfsActivity[] getEmptyActivities() throws VfsException {
        getVersionedFileSystemManager().checkState();
        IVfsActivity[] activities = EMPTY_ACTIVITY_ARRAY;
        if (!m_emptyActivities.isEmpty()) {
            activities = (IVfsActivity[]) m_emptyActivities.values().toArray(
                    EMPTY_ACTIVITY_ARRAY);
        }
        return activities;
    }

    /**
     * Refreshes the activity caches for the passed DeltaV activities (empty activity cache or the
     * intern activity cache of the workspace, if the activity belongs to one.). Creates also the
     * corresponding VFS activities.
     * 
     * @param dvActivities open DeltaV activities
     */
    private IVfsActivity[] refreshActivityCacheForEmptyActivities(IActivity[] dvActivities) throws VfsException {
        ArrayList vfsActivities = new ArrayList(dvActivities.length);
        for (int i = 0; i < dvActivities.length; i++) {
            IActivity dvActivity = dvActivities[i];
            if (!VfsActivity.isDvActivityVisible(this, dvActivity, VfsWorkspace.NULL_WORKSPACE)) {
                Logbook.getInfoChapter(2).println(
                        "Filtered out empty activity: "
                                + VfsActivity.getIdentifyingString(dvActivity));
                continue;
            }
            // An existing VfsActivity object is reused and only given the new DeltaV activity, so
            // references held by callers stay valid. The repository's empty-activity map is
            // checked first, then the cache of the activity's client workspace.
            VfsActivity vfsActivity = (VfsActivity) m_emptyActivities.get(dvActivity.getDecodedPath());
            if (vfsActivity != null) {
                vfsActivity.setDeltaVActivity(dvActivity);
            } else
            {
                VfsWorkspace workspace = (VfsWorkspace) VfsActivity.getXcmClientWorkspaceForDvActivity(this, dvActivity);
                vfsActivity = workspace.getActivityFromCache(dvActivity.getDecodedPath());
                if (vfsActivity != null) {
                    vfsActivity.setDeltaVActivity(dvActivity);
                    // An activity found in a workspace cache is now empty, so its elements and
                    // derived state are reset rather than left from its non-empty past.
                    vfsActivity.resetActivityElementsAndState();
                } else
                {
                    vfsActivity = new VfsActivity(this, dvActivity);
                    // Only activities seen for the first time enter m_emptyActivities, keyed by
                    // absolute remote path, the key every lookup in this class uses.
                    m_emptyActivities.put(vfsActivity.getAbsoluteRemotePath(), vfsActivity);
                }
            }
            // an empty default activity is also initialized on its workspace
            if(vfsActivity.isDvActivityDefaultActivity()) {
                IVfsWorkspace workspace = vfsActivity.getXcmClientWorkspace();
                ((VfsWorkspace)workspace).initializeDefaultActivityOnWorkspace(vfsActivity);
            }
            vfsActivities.add(vfsActivity);
        }
        return (IVfsActivity[]) vfsActivities.toArray(EMPTY_ACTIVITY_ARRAY);
    }

    private boolean isActivityUrl(URL url) throws VfsException {
        if (url == null) {
            return false;
        }
        String path = url.getPath();
        if (path == null || path.length() == 0) {
            return false;
        }
        IActivityCollection[] activityCollections = getActivityCollections();
        for (int i = 0; i < activityCollections.length; i++) {
            IActivityCollection activityCollection = activityCollections[i];
            // An URL is taken to be an activity URL when its path starts with the decoded path of
            // any activity collection, a plain prefix test.
            if (path.startsWith(activityCollection.getDecodedPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the VFS activity based on the activity URL.
     * 
     * @param activityUrl activity URL
     * @return VFS activity
     */
    public IVfsActivity getActivityByUrl(String activityUrl) throws VfsException {

        getVersionedFileSystemManager().checkState();
        return getActivityByUrl(activityUrl, false);
    }

    /**
     * Returns (open or closed) activities and their propagation lists (optional).
     * 
     * @return VFS activity
     * @param includePropagationLists - if true propagation lists are returned
     * @throws VfsException
     */
    IVfsActivity getActivityByUrl(String activityUrl, boolean includePropagationLists) throws VfsException {
        // A null or empty URL is a caller error and raises IllegalArgumentException, not
        // VfsException.
        if (activityUrl == null || activityUrl.length() == 0) {
            throw new IllegalArgumentException("Null activity Url as parameter");
        }
        URL url = null;
        IVfsRemoteLocator locator = null;
        try {
            url = new URL(activityUrl);
            locator = m_context.getRemoteLocatorFromUrl(activityUrl);
            if (locator == null) {
                throw new VfsException("Server for activity URL is unknown: " + activityUrl);
            }
        } catch (MalformedURLException x) {
            throw new VfsException("Invalid activity URL (" + x.getMessage() + "): "
                    + activityUrl, x);
        }
        // Special version-set paths are accepted even though they lie outside the activity
        // collections, and these are what getActivityById produces.
        if (!VfsSpecialPaths.isSpecialVersionSetPath(this, url.getPath())
                && !isActivityUrl(url)) {
            throw new VfsException(
                    "Invalid activity URL (URL does not belong to an activity): " + activityUrl);
        }
        // Caches are checked before the server: first the empty activities, then each workspace's
        // activity cache in turn. The first hit is returned. Only a miss in all of them costs a
        // repository request.
        VfsActivity cachedActivity = (VfsActivity) m_emptyActivities.get(locator.getAbsoluteRemotePath());
        if (cachedActivity == null) {
            Iterator workspaceIterator = m_workspaces.values().iterator();
            while (workspaceIterator.hasNext() && cachedActivity == null) {
                cachedActivity = ((VfsWorkspace) workspaceIterator.next()).getActivityFromCache(locator.getAbsoluteRemotePath());
            }
        }
        if (cachedActivity != null) {
            return cachedActivity;
        }
        return getActivityFromRepository(locator.getAbsoluteRemotePath(), includePropagationLists);
    }

    /**
     * Returns the VFS activity based on the activity id.
     *
     * @param activityId activity id
     * @return VFS activity
     */
    public IVfsActivity getActivityById(String activityId) throws VfsException {
        getVersionedFileSystemManager().checkState();
        return getActivityById(activityId, false);
    }

    /**
     * Returns the VFS activity or version set based on the activity id.
     *
     * @param activityId activity id
     * @param includePropagationLists is true version sets are returned
     * @return VFS activity
     */
    IVfsActivity getActivityById(String activityId, boolean includePropagationLists) throws VfsException {
        String activityUrl = null;
        if (activityId == null || activityId.length() == 0) {
            // A null or empty id raises IllegalStateException, unlike the URL variant, which
            // raises IllegalArgumentException.
            throw new IllegalStateException("Null activity Id as parameter");
        }
        // The id is turned into a special version-set URL, so id lookups pass the activity-URL
        // check through the special-path branch.
        activityUrl = VfsSpecialPaths.getSpecialVersionSetUrl(this, activityId);
        return getActivityByUrl(activityUrl, includePropagationLists);
    }

    /**
     * Returns the VFS activities for an activity id array.
     *
     * @param activityIds array with activity ids, neither null nor empty
     * @return Array with  VFS activities
     */
    public IVfsActivity[] getActivitiesById(String[] activityIds) throws VfsException {
        getVersionedFileSystemManager().checkState();
        if ((activityIds == null) || (activityIds.length == 0)) {
            throw new IllegalStateException("Null array of activity Ids as parameter");
        }
        return getActivitiesById(activityIds, false);
    }

    /**
     * Returns  activities and corresponding version sets(optional) from a activity id array.
     * 
     * @return Array with VFS activities and version sets
     */
    IVfsActivity[] getActivitiesById(String[] activityIds, boolean includePropagationLists) throws VfsException {
        String oid = null;
        ArrayList activities = new ArrayList();

        for (int i = 0; i < activityIds.length; i++) {
            oid = activityIds[i];
            IVfsActivity activity = getActivityById(oid, includePropagationLists);
            // Ids that yield no activity are dropped, so the result can be shorter than the input
            // and its positions need not match the ids.
            if (activity != null) {
                activities.add(activity);
            }
        }
        return (IVfsActivity[]) activities.toArray(VfsActivity.EMPTY_ACTIVITY_ARRAY);
    }

    /**
     * Returns (open or closed) version sets (workspace file representing a propagation list).
     * @return Array with VFS version set
     */
    public IVfsVersionSet[] getVersionSetsBy(String[] oids) throws VfsException {
        getVersionedFileSystemManager().checkState();
        // Passing true for propagation lists makes the lookups return version sets instead of
        // plain activities.
        return (IVfsVersionSet[]) getActivitiesById(oids, true);
    }

    /**
     * Returns (open or closed) version set based on the version set id.
     * @return versionSet activity
     */
    public IVfsVersionSet getVersionSetById(String versionSetId) throws VfsException {
        getVersionedFileSystemManager().checkState();
        return getActivityById(versionSetId, true);
    }

    /**
     * Returns (open or closed) version set based on the version set URL.
     * @return versionSet activity
     */
    public IVfsVersionSet getVersionSetByUrl(String versionSetUrl) throws VfsException {
        getVersionedFileSystemManager().checkState();
        return getActivityByUrl(versionSetUrl, true);
    }

    IVfsActivity[] getClosedActivitiesBy(IVfsWorkspace workspace, String user, Date from, Date to, String[] additionalProperties, boolean containingFiles) throws VfsException {
        return (IVfsActivity[]) getVersionSetsBy(workspace, user, from, to, false, additionalProperties, containingFiles, false);
    }

    /**
     * Returns closed activities or version sets (includePropagationLists = true).
     * @param includePropagationLists - if true propagation lists are returned
     * @return Array with VFS version sets/activities
     */
    IVfsVersionSet[] getVersionSetsBy(IVfsWorkspace workspace, String user, Date from, Date to, boolean includePropagationLists, String[] additionalProperties, 
            boolean containingFiles, boolean withoutPropagationRequestID) throws VfsException {
        IActivityQuery closedActivityQuery = ActivityReportFactory.getInstance().createQuery();
        closedActivityQuery.setClosedOnly(true);
        // Each call builds a fresh query. A null workspace, user or date leaves that constraint
        // off, and either date bound alone is passed to setIntegrationDate.
        if (includePropagationLists) {
            closedActivityQuery.applyToPropagations(true);
        }
        if (workspace != null) {
            closedActivityQuery.addWorkspace(workspace.getAbsoluteRemotePath());
        }
        if (user != null) {
            closedActivityQuery.setUser(user);
        }
        if (from != null || to != null) {
            closedActivityQuery.setIntegrationDate(from, to);
        }
        if (withoutPropagationRequestID) {
            closedActivityQuery.applyToActivitiesWithoutPropagationRequestId(true);
        }
        return (IVfsVersionSet[]) VfsActivity.getActivities(this, closedActivityQuery, additionalProperties, containingFiles);
    }

    IVfsWorkspace[] getWorkspacesContainingClosedActivities(IVfsWorkspace workspace, String user, Date from, Date to) throws VfsException {
        IVfsActivity[] closedActivities = getClosedActivitiesBy(workspace, user, from, to, VfsActivity.EMPTY_PROPERTIES_ARRAY, false);
        Set workspaces = new HashSet();
        for (int i = 0; i < closedActivities.length; i++) {
            IVfsActivity closedActivity = closedActivities[i];
            // Activities without a workspace are skipped. Because a set is used, each workspace
            // appears once however many activities it holds.
            if (closedActivity.getWorkspace() != null) {
                workspaces.add(closedActivity.getWorkspace());
            }
        }
        return (IVfsWorkspace[]) workspaces.toArray(EMPTY_WORKSPACE_ARRAY);
    }

    public IVfsWorkspace[] getWorkspacesContainingClosedActivitiesBy(Date from, Date to) throws VfsException {
        getVersionedFileSystemManager().checkState();
        return getWorkspacesContainingClosedActivities(VfsWorkspace.NULL_WORKSPACE,
                getContext().getUserName(getConnectionTemplateId()), from, to);
    }

    public IVfsWorkspace[] getWorkspacesContainingClosedActivitiesBy(String user, Date from, Date to) throws VfsException {
        return getWorkspacesContainingClosedActivities(VfsWorkspace.NULL_WORKSPACE, user, from, to);
    }

    /**
     * @return array with closed activities for the current user
     */
    public IVfsActivity[] getClosedActivitiesBy(Date from, Date to) throws VfsException {
        getVersionedFileSystemManager().checkState();
        return getClosedActivitiesBy(VfsWorkspace.NULL_WORKSPACE, getContext().getUserName(
                getConnectionTemplateId()), from, to, VfsActivity.EMPTY_PROPERTIES_ARRAY, false);
    }

    /**
     * @return array with closed activities for the given user
     */
    public IVfsActivity[] getClosedActivitiesBy(String user, Date from, Date to) throws VfsException {
        getVersionedFileSystemManager().checkState();
        return getClosedActivitiesBy(VfsWorkspace.NULL_WORKSPACE, user, from, to,
                VfsActivity.EMPTY_PROPERTIES_ARRAY, false);
    }

    IVfsContext getContext() {
        return m_context;
    }

    void addEmptyActivity(IVfsActivity activity) throws VfsException {
        // Only activities that report themselves as empty may enter the empty-activity map.
        if (!activity.isEmpty()) {
            throw new VfsException("Changelist is not empty.");
        }
        m_emptyActivities.put(activity.getAbsoluteRemotePath(), activity);
    }

    void removeEmptyActivity(IVfsActivity activity) {
        m_emptyActivities.remove(activity.getAbsoluteRemotePath());
    }

    public IVfsActivity getActivityByName(String name) throws VfsException {
        getVersionedFileSystemManager().checkState();
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Null name parameter");
        }
        String absoluteRemotePath = computeAbsoluteRemotePathOfActivity(name);
        IVfsActivity result = (IVfsActivity) m_emptyActivities.get(absoluteRemotePath);
        if (result != null) {
            return result;
        }
        Iterator workspaceIterator = m_workspaces.values().iterator();
        while (workspaceIterator.hasNext()) {
            IVfsWorkspace vfsWorkspace = (IVfsWorkspace) workspaceIterator.next();
            result = ((VfsWorkspace) vfsWorkspace).getOpenActivityByAbsoluteRemotePath(absoluteRemotePath);
            if (result != null) {
                return result;
            }

        }
        return getActivityFromRepository(absoluteRemotePath);
    }

    /**
     * Returns the (closed or open) activity represented by the DeltaVActivity with the
     * decodedAbsoluteRemotePath path. 
     */
    IVfsActivity getActivityFromRepository(String absoluteRemotePath) throws VfsException {
        return VfsActivity.getVfsActivityFromRepository(this, absoluteRemotePath, false);
    }

    /**
     * Returns the (closed or open) version set represented by the DeltaVActivity with the
     * decodedAbsoluteRemotePath path. 
     */
    IVfsActivity getActivityFromRepository(String absoluteRemotePath, boolean includePropagationLists) throws VfsException {
        return VfsActivity.getVfsActivityFromRepository(this, absoluteRemotePath, includePropagationLists);
    }

    /**
     * Returns the absolute remote path of the activity, located in the first activity
     * collection of the repository.
     * 
     * @param name activity name
     * @return absolute remote path of the activity
     */
    String computeAbsoluteRemotePathOfActivity(String name) throws VfsException {
        // At least one activity collection is required, because the first one is indexed directly.
        // For example, with collection "/repo/act" and name "a1" the result is "/repo/act/a1",
        // since the slash is added only if missing.
        IActivityCollection[] activityCollections = getActivityCollections();
        String absoluteRemotePath = Util.assureTrailingSlash(activityCollections[0].getDecodedPath()) + name;
        return absoluteRemotePath;
    }

    /**
     * Refreshes the integrate collisions of the workspaces given by the query, or of
     * all workspaces if the query names none.
     * 
     * @param query collision query
     * @throws VfsException if the collision report fails
     */
    public void refreshIntegrateCollisions(IVfsCollisionQuery query) throws VfsException {
        getVersionedFileSystemManager().checkState();
        IVfsWorkspace[] workspaces = null;

        // A missing or empty workspace set in the query means all cached workspaces are queried.
        if (query.getWorkspaceSet() == null || query.getWorkspaceSet().length == 0) {
            workspaces = getWorkspaces();
        } else {
            workspaces = this.getWorkspacesFromPaths(query.getWorkspaceSet());
        }
        this.fireCollisionQueryReport(query, workspaces);
    }

    /**
     * @param query collision query
     * @param workspaces workspaces to query
     * @throws VfsException
     */
    private void fireCollisionQueryReport(IVfsCollisionQuery query, IVfsWorkspace[] workspaces) throws VfsException {
        if (m_collisionReport == null) {
            m_collisionReport = CollisionReportFactory.getInstance().createReport(
                    this.getConnectionTemplateId(),
                    m_repositoryRootLocator.getAbsoluteRemotePath());
        }
        // The collision report and query are created once and reused across calls, so every field
        // is set on each call where a value applies.
        if (m_collisionQuery == null) {
            m_collisionQuery = CollisionReportFactory.getInstance().createQuery();
        }

        // A null owner or "ALL" (any case) removes the owner filter. Any other value restricts the
        // report to the current context user, not to the given name.
        if (query.getOwner() == null) {
            m_collisionQuery.setOwner(null);
        } else {
            if (query.getOwner().equalsIgnoreCase("ALL")) {
                m_collisionQuery.setOwner(null);
            } else {
                m_collisionQuery.setOwner(this.getContext().getUserName(
                        this.getConnectionTemplateId()));
            }
        }

        if (query.getCollisionState() != null) {
            m_collisionQuery.setCollisionState(CollisionState.getEnumFromName(query.getCollisionState().getName()));
        } else {
            m_collisionQuery.setCollisionState(null);
        }

        int workspacesLength = workspaces.length;
        for (int i = 0; i < workspacesLength; i++) {
            if (workspaces[i] == null) {
                throw new VfsException("Workspace of collision query not found in repository");
            }
            // The first workspace is set on the query and the rest are added as extra workspace
            // queries. With no workspaces, the workspace fields are left as they are.
            if (i == 0) {
                m_collisionQuery.setWorkspace(workspaces[i].getAbsoluteRemotePath());
            } else {
                m_collisionQuery.addWorkspaceQuery(workspaces[i].getAbsoluteRemotePath());
            }
        }

        IPersistentCollision[] collisions = null;
        try {
            collisions = m_collisionReport.select(m_collisionQuery);
        } catch (VcmFailure vcmFailure) {
            throw new VfsException(
                    "Collision report (get open collision for current repository and user) failed",
                    vcmFailure);
        }
        VfsException e = null;

        //reset all old collisions
        VfsRepository.clearCollisionCacheOfWorkspaces(this.getWorkspacesContainingCollisions());

        // each collision is cached at the workspace it names
        for (int i = 0; i < collisions.length; i++) {
            // Each collision is cached on the workspace it names. Collisions for workspaces not in
            // this repository's cache are not cached.
            String workspacePath = collisions[i].getWorkspace().getDecodedPath();
            VfsWorkspace workspace = (VfsWorkspace) getWorkspaceByPathFromCache(workspacePath);
            if (workspace != null) {
                IVfsIntegrateCollision vfsIntCollision = new VfsIntegrateCollision(getVersionedFileSystemManager(), collisions[i], workspace);
                workspace.addToIntegrateCollisionCache(vfsIntCollision);
            } else {
                e = e != null ? e : new VfsException("Internal Error: workspace containing collision not found");
            }
        }
        if (e != null) {
            throw e;
        }

    }

    /**
     * helper method: clears the collision cache for an array of workspaces
     */
    private static void clearCollisionCacheOfWorkspaces(IVfsWorkspace[] workspaces) {
        // A failure on one workspace is logged and does not stop the others from being cleared.
        for (int i = 0; i < workspaces.length; i++) {
            try {
                VfsWorkspace workspace = (VfsWorkspace) workspaces[i];
                workspace.clearCollisionCache();
            } catch (Exception x) {
                LogUtil.logException(LOCATION, x);
            }
        }
    }

    public IVfsWorkspace[] getWorkspacesContainingCollisions() {
        getVersionedFileSystemManager().checkState();
        IVfsWorkspace[] allWorkspaces = getWorkspaces();
        ArrayList workspaces = new ArrayList(allWorkspaces.length);
        for (int i = 0; i < allWorkspaces.length; i++) {
            try {
                IVfsWorkspace workspace = allWorkspaces[i];
                if (workspace.getIntegrateCollisions().length > 0) {
                    workspaces.add(workspace);
                }
            } catch (Exception x) {
                LogUtil.logException(LOCATION, x);
            }
        }
        return (IVfsWorkspace[]) workspaces.toArray(new IVfsWorkspace[0]);
    }

    /**
     * Unknown paths give null entries at their positions, so the array always has the input
     * length.
     */
    private IVfsWorkspace[] getWorkspacesFromPaths(String[] workspacePaths) {
        IVfsWorkspace[] workspaces = new IVfsWorkspace[workspacePaths.length];
        for (int i = 0; i < workspacePaths.length; i++) {
            workspaces[i] = getWorkspaceByPathFromCache(workspacePaths[i]);
        }
        return workspaces;
    }

    /**
     * Every public entry point goes through this check, so using the repository after its manager
     * was released raises IllegalStateException.
     */
    VersionedFileSystemManager getVersionedFileSystemManager() {
        if (m_vfsManager != null && !m_vfsManager.isReleased()) {
            return m_vfsManager;
        } else {
            throw new IllegalStateException("Versioned file system manager was released");
        }
    }

    void addWorkspace(IVfsWorkspace workspace) throws VfsException {
        // The path entry is stored before the object id is read. A 403 while reading the id
        // therefore leaves the workspace reachable by path but not by id. Other failures are
        // rethrown with the path entry already in place.
        m_workspaces.put(workspace.getAbsoluteRemotePath(), workspace);
        try {
            m_workspacesByOID.put(workspace.getObjectID(), workspace);
        } catch (VfsException e) {
            if (e.getCause() != null && e.getCause() instanceof VcmFailure
                    && ((VcmFailure) e.getCause()).getStatusCode() == 403) {
                // quiet if workspace not authorized
            } else {
                throw e;
            }
        }
    }

    IVfsWorkspace getWorkspaceByOIDFromCache(String oid) {
        return (IVfsWorkspace) m_workspacesByOID.get(oid);
    }

    IVfsWorkspace getWorkspaceByPathFromCache(String absoluteRemotePath) {
        return (IVfsWorkspace) m_workspaces.get(absoluteRemotePath);
    }

    /**
     * Returns the date as provided by the server. Date of the local client might be different.
     * 
     * @return Date as provided by the  server
     * @throws VfsException if no connection could be acquired, the request failed or the date could not be parsed
     */
    public Date getServerTime() throws VfsException {
        OptionsRequest request = new OptionsRequest(getAbsoluteRemotePath());

        // The connection is acquired outside the request's try block, so acquisition failures get
        // their own messages. The finally block runs only once a connection is held.
        IConnectionPool connectionPool = ConnectionPool.getInstance();
        IConnection connection = null;
        try {
            connection = connectionPool.acquireConnection(getConnectionTemplateId());
        } catch (OutOfConnectionsException outOfConnections) {
            throw new VfsException("Could not aquire connection ("+ outOfConnections.getMessage() +").", outOfConnections);
        } catch (TemplateException e) {
            throw new VfsException("Could not aquire connection ("+ e.getMessage() +").", e);
        }
        try {
            IResponse response = request.perform(connection);
            // The server's HTTP Date header of an OPTIONS response on the repository root is used
            // as the server time.
            String httpDate = response.getHeaderValue("Date");
            // parse the date using formatter of DeltaVlib 
            Date date = Converter.parseHTTPDate(httpDate);
            if (date == null) {
                throw new VfsException("Could not parse date ("+ httpDate +").");
            }
            return date;
        } catch (Exception x) {
            throw new VfsException("Getting date failed ("+ x.getMessage() +").", x);
        } finally {
            connectionPool.releaseConnection(connection, false);
        }
    }

    /**
     * Whether the server offers the list-collection report is probed once and cached in
     * _supportsMget for the life of this object. It is set to FALSE before the request, so a
     * failed probe also caches FALSE and is not retried. FORCE_CLASSIC_SYNC is checked on every
     * call and wins over the cached value.
     */
    boolean supportsMget() {
        if (EnvironmentVariables.FORCE_CLASSIC_SYNC) {
            return false;
        } else if (_supportsMget == null) {
            IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
            try {
                _supportsMget = Boolean.FALSE;
                IResource dvResource = proxyFactory.createResource( this.getConnectionTemplateId(), this.getAbsoluteRemotePath(), PathEncodingFlag.DECODED);
                IProperty dvProperty = dvResource.getProperty(DAV.SUPPORTED_REPORT_SET.qualifiedName);  
                if (dvProperty != null) {
                    IElement element = dvProperty.getFirstChild ();
                    for (; element != null; element = element.getNext()) {
                        // Support is shown only by a child element named "list-collection" in the
                        // XCM namespace inside the DAV supported-report-set property. Any other
                        // report in the set leaves the flag FALSE.
                        if (element.getNamespace ().equals(XCM.NAMESPACE_PREFIX) && element.getName ().equals("list-collection")) {
                            _supportsMget = Boolean.TRUE;
                            break;
                        }
                    }
                }
            } catch (VcmFailure vcmFailure) {
                LogUtil.logException(LOCATION, vcmFailure);
            }
        }
        return _supportsMget.booleanValue();
    }
    
    
    /**
     * Returns the user name as provided by the server. 
     * NOTE: if the user name is not found on the server side, the upper-cased user name of the context is used.
     * 
     * @return user name as provided by the  server
     * @throws VfsException if reading the user name from the repository failed
     */
    String getUserNameFromUserStore() throws VfsException {
        // A null or empty cached name triggers a lookup. Once a non-empty name is cached it is
        // returned without further requests.
        if (m_userNameFromUserStore == null || m_userNameFromUserStore.length() == 0 ) {
            if (m_userPricipalFilePath == null) {
                // The principal path is built once from the repository root, "principals/" and the
                // upper-cased context user name. For example, root "/repo/" and user "abc" give
                // "/repo/principals/ABC".
                m_userPricipalFilePath = getAbsoluteRemotePath() + "principals/" + getContext().getUserName(getConnectionTemplateId()).toUpperCase();
            }
            try {
                IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
                IResource dvResource = proxyFactory.createResource(
                            this.getConnectionTemplateId(),
                            m_userPricipalFilePath,
                            PathEncodingFlag.DECODED);
                // Clearing the property cache and adding only the user-management name makes the
                // refresh fetch just that one property.
                IPropertyCacheControl propertyCacheControl = dvResource.getPropertyCacheControl();
                propertyCacheControl.clearAll();
                propertyCacheControl.addPropertyToCache(VfsXcmProperty.USER_MANAGEMENT_NAME.getCompletePropertyName()); 
                dvResource.refresh();
                IProperty dvProperty = dvResource.getProperty(VfsXcmProperty.USER_MANAGEMENT_NAME.getCompletePropertyName());
                if (dvProperty != null) {
                    m_userNameFromUserStore = dvProperty.getValue();
                    return m_userNameFromUserStore;
                }
            } catch (VcmFailure vcmFailure) {
                // A 404, meaning no principal resource, is not an error. It falls through to the
                // upper-cased context user name, as does a resource without the property.
                if (vcmFailure.getStatusCode() != 404) {
                    throw new VfsException("Checking user name from repository failed", vcmFailure);
                } 
            }
            m_userNameFromUserStore = getContext().getUserName(getConnectionTemplateId()).toUpperCase();
        } 
        return m_userNameFromUserStore;
    }

    /**
     * @return the activityCollections
     */
    IActivityCollection[] getActivityCollections() throws VfsException {
        // The activity collections are fetched lazily and cached once non-empty. An empty result
        // is fetched again on the next call.
        if (m_activityCollections.length == 0) {
            IRepositoryOptions dvOptions = RepositoryOptionsAccess.getInstance();
            try {
                m_activityCollections = dvOptions.getActivityCollectionSet(m_repositoryRootLocator.getConnectionTemplateId(), m_context.getUrl(m_repositoryRootLocator));
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Get the folder containing the activities on server failed: "+vcmFailure.getMessage(), vcmFailure);
            }
        }
        return m_activityCollections;
    }

    /**
     * @return the activityQueryOptions from repositories functionality options
     */
    Map getActivityQueryOptions() throws VfsException {
        return m_repositoryOptions.getFunctionalityOptions(VfsRepositoryOptions.Functionality.ACTIVITY_QUERY);
    }

    /**
     * @return the listCollectionReportOptions from repositories functionality options
     */
    Map getListCollectionReportOptions() throws VfsException {
        return  m_repositoryOptions.getFunctionalityOptions(VfsRepositoryOptions.Functionality.LIST_COLLECTION_REPORT);
    }


    /*
     * classForName method
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            // A class that cannot be found is reported as NoClassDefFoundError, an unchecked
            // error, so static initializers need no checked-exception handling.
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
    /*
     * cached class objects
     */
    static Class vfsRepositoryClass;
    static Class workspaceClass;
}
