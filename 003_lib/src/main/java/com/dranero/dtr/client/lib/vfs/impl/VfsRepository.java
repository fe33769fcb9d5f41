/*
 * Keeps a client-side cache for one repository root and answers questions about it: its
 * workspaces, the current user's open and empty activities, closed activities and version sets,
 * integrate collisions, the server time and which server functionalities are available. The
 * constructor runs a fixed sequence. It fetches the functionality set, loads the workspaces
 * without their activities, builds the reusable activity queries, derives the capability flags and
 * then refreshes open activities. Those later steps depend on the earlier ones. State is shared
 * through three maps: workspaces by remote path, workspaces by object ID, and empty activities by
 * remote path. Lookups try these caches first and fall back to a server request. Most public
 * accessors first call checkState on the manager, which rejects use after release.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.dranero.dtr.client.lib.protocol.requests.http.OptionsRequest;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryOptions;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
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
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMultiExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.SelectResourcesOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsCollisionQuery;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsPropertiesSpecification;
import com.dranero.dtr.client.lib.vfs.IVfsPropertySpecification;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsSelectionConditionsForVersionSets;
import com.dranero.dtr.client.lib.vfs.IVfsSelectionConditionsForWorkspaces;
import com.dranero.dtr.client.lib.vfs.IVfsVersionCollection;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSet;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsRepositoryFunctionality;
import com.dranero.dtr.client.lib.vfs.VfsRepositoryFunctionalityOption;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Not thread-safe in any visible way: the caches are plain HashMaps and lazily filled fields are
 * assigned without synchronization.
 */
final class VfsRepository implements IVfsRepository {

	/**
	 * Owning manager; every access goes through getVersionedFileSystemManager, which throws
	 * IllegalStateException once the manager is null or released.
	 */
	private VersionedFileSystemManager m_vfsManager = null;
	private IVfsContext m_context = null;

	/**
	 * Full URL of the repository root as the context renders it for the root locator; returned by
	 * getUrl and toString.
	 */
	private String m_url = null;
	/**
	 * Root locator; supplies the connection template id and absolute remote path used by nearly
	 * every server request here.
	 */
	private IVfsRemoteLocator m_repositoryRootLocator = null;

	/**
	 * Starts as a zero-length array, which getActivityCollections treats as "not loaded yet", so a
	 * server answer with no collections is fetched again on every call.
	 */
	private IActivityCollection[] m_activityCollections = new IActivityCollection[0];
	/**
	 * Principal resource path of the logged-on user, built once on the first call of
	 * getUserNameFromUserStore.
	 */
	private String m_userPricipalFilePath;
	/**
	 * Cached result of getUserNameFromUserStore; only a non-empty value short-circuits a later
	 * call.
	 */
	private String m_userNameFromUserStore;

	/**
	 * Workspaces of this repository keyed by their absolute remote path;
	 * getWorkspaceByPathFromCache and the collision code resolve workspaces through this map.
	 */
	private final HashMap m_workspaces = new HashMap();
	/**
	 * Same workspaces keyed by object ID; an entry can be missing when reading the object ID
	 * failed with a 403 in addWorkspace.
	 */
	private final HashMap m_workspacesByOID = new HashMap();
	/**
	 * Open activities without checked-out, created or closed content, keyed by the activity's
	 * absolute remote path; searched before the per-workspace activity caches in every lookup.
	 */
	private final HashMap m_emptyActivities = new HashMap();

	private FolderItemCache m_folderItemCache = null;

	/**
	 * One activity report on the repository root shared by all four activity queries; whichever
	 * initialize method runs first creates it.
	 */
	private IActivityReport m_activityReport = null;
	/**
	 * Open activities of the current user, narrowed to the context's client filter when one is
	 * set.
	 */
	private IActivityQuery m_openActivityQuery = null;
	/**
	 * Open, empty activities of the current user without a client constraint; used by
	 * refreshEmptyActivitiesFromRepository.
	 */
	private IActivityQuery m_emptyActivityQuery = null;
	private IActivityQuery m_closedActivityQuery = null;
	/**
	 * Open, empty activities whose client id property equals the empty string; only queried when a
	 * non-empty client filter is set and the server supports the empty-dead-property option.
	 */
	private IActivityQuery m_emptyActivityQueryEmptyClientFilter = null;

	/**
	 * Collision report and query are created on the first fireCollisionQueryReport call and then
	 * reused, with owner, state and workspaces set anew on each call.
	 */
	private ICollisionReport m_collisionReport = null;
	private ICollisionQuery m_collisionQuery = null;

	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 milliseconds, passed to VfsRepositoryOptions as the
	 * lifetime of fetched repository options.
	 */
	private final int m_repositoryOptionsExpirationTime = 12 * 60 * 60 * 1000; // 12 hour period
	private VfsRepositoryOptions m_repositoryOptions;

	/**
	 * Arguments for refreshWorkspacesFromRepository: whether each workspace is built with its open
	 * activities loaded (getVfsWorkspace) or without (pureCreateVfsWorkspace).
	 */
	private static final boolean REFRESH_OPEN_ACTIVITIES     = true,
							     NOT_REFRESH_OPEN_ACTIVITIES = false;
	/**
	 * Zero-length arrays serve as element-type templates for toArray and as shared empty results.
	 */
	private static final IVfsActivity[] EMPTY_ACTIVITY_ARRAY = new IVfsActivity[0];
	private static final IActivity[] EMPTY_DV_ACTIVITY_ARRAY = new IActivity[0];
	private static final IVfsWorkspace[] EMPTY_WORKSPACE_ARRAY = new IVfsWorkspace[0];
	private static final IWorkspace[] EMPTY_DV_WORKSPACE_ARRAY = new IWorkspace[0];
	/**
	 * Trace location for the exception logging done throughout this class.
	 */
	private static Location LOCATION = Location.getLocation(VfsRepository.class);
	/**
	 * Set in the constructor when ACTIVTY_QUERY_REPORT is offered with the
	 * EMPTY_DEAD_PROPERTY_SUPPORT option; decides whether refreshOpenActivitiesFromRepository adds
	 * the empty-client-id query.
	 */
	private boolean m_isEmptyDeadPropertySupported=false;
	/**
	 * Zero means "not determined yet"; getMaxRequestContentLength fills it on demand.
	 */
	private int m_maxRequestContentLength;
	/**
	 * true, if the repository supports the MACRO functionality
	 */
	private boolean m_isMacroSupported=false;
	
	/**
	 * Server answer for the functionalities requested in fetchFunctionalities; it must be fetched
	 * before functionalitySupported scans it.
	 */
	private IRepositoryFunctionality[] m_functionalitySet;

	/**
	 * Set in the constructor from the MULTI_EXPAND functionality; selects the batched path in
	 * getActivitiesById.
	 */
	private boolean m_isMultiExpandSupported;
	/**
	 * Tri-state cache for supportsMget: null means not yet probed, otherwise the probe result.
	 */
	private Boolean _supportsMget;

	/**
	 * Builds the repository cache in dependency order and fails with a VfsException if any server
	 * step fails, so a partly built instance is never returned.
	 */
	VfsRepository(IVfsRemoteLocator serverRoot, VersionedFileSystemManager vfsManager, FolderItemCache folderItemCache) throws VfsException {
		m_vfsManager = vfsManager;
		m_context = vfsManager.getCurrentContext();
		m_url = m_context.getUrl(serverRoot);
		m_repositoryRootLocator = serverRoot;
		m_folderItemCache = folderItemCache;
		m_repositoryOptions = new VfsRepositoryOptions(m_repositoryRootLocator, m_repositoryOptionsExpirationTime);

		boolean oldRealization=false;
		// Must run before the functionalitySupported calls below, which scan the set fetched here.
		fetchFunctionalities(new VfsRepositoryFunctionality[]{
			VfsRepositoryFunctionality.ACTIVTY_QUERY_REPORT, 
			VfsRepositoryFunctionality.MACRO,
			VfsRepositoryFunctionality.MULTI_EXPAND});
		// Workspaces are loaded without their open activities because the activity queries are not
		// built yet; the activities are loaded by the last step.
		try {
			pureRefreshWorkspacesFromRepository(serverRoot);
		} catch (VfsException e) {
			throw new VfsException("Get workspaces from repository " + m_url + " failed" , e);
		}
		// Each initialize method reuses the activity report created by the first one, so only one
		// report object is created.
		initializeOpenActivityReportForRepository();
		initializeEmptyActivityReportForRepository();
		initializeClosedActivityReportForRepository();
		initializeEmptyActivityEmptyClientFilterReportForRepository();
		// Capability flags are read once here and not refreshed later; isFunctionalitySupported
		// answers MACRO and MULTI_EXPAND from these cached values.
		m_isEmptyDeadPropertySupported = functionalitySupported(VfsRepositoryFunctionality.ACTIVTY_QUERY_REPORT, 
			new VfsRepositoryFunctionalityOption[]{VfsRepositoryFunctionalityOption.EMPTY_DEAD_PROPERTY_SUPPORT});
		m_isMacroSupported = functionalitySupported(VfsRepositoryFunctionality.MACRO,null);
		m_isMultiExpandSupported = functionalitySupported(VfsRepositoryFunctionality.MULTI_EXPAND,null);
		// Runs last because it needs the workspaces, the queries and the empty-dead-property flag
		// set above.
		refreshOpenActivitiesFromRepository();
	}

	public String toString() {
		return getUrl();
	}

	/**
	 * Reloads the current user's open activities from the server and sorts them into per-workspace
	 * caches and the empty-activity map. Old open activities are first gathered from the empty map
	 * and from each workspace so that repairOldOpenActivities can reconcile them with the new
	 * list. Errors in single activities do not stop the loop. After the loop, a mountpoint error
	 * is thrown first, then the last other refresh error (after logging the action), then the last
	 * workspace or visibility error.
	 */
	public void refreshOpenActivitiesFromRepository() throws VfsException {
		Iterator workspaceIterator = m_workspaces.values().iterator();
		ArrayList oldOpenActivities = new ArrayList();
		// Snapshot taken before any cache is refreshed, so it reflects the state before this call.
		oldOpenActivities.addAll(Arrays.asList(getEmptyActivities()));
		while (workspaceIterator.hasNext()) {
			VfsWorkspace workspace = (VfsWorkspace)workspaceIterator.next();
			oldOpenActivities.addAll(Arrays.asList(workspace.getActivities(VfsActivityState.OPEN)));
		}

		boolean separatelyRequestEmptyActivities = false;
		IActivityComposite[] openActivityComposites = null;
		IActivityComposite[] activityComposites = null;
		IActivityComposite[] emptyComposites = null;
		try {
			String clientFilter = getContext().getClientFilter();
			 // Each composite carries the activity plus its content counts, as shaped by the
			 // open-activity composite definition.
			 openActivityComposites = m_activityReport.select(m_openActivityQuery, getOpenActivityCompositeDef());
				// With a non-empty client filter the open query only returns activities of that
				// client. When the server supports it, empty activities carrying an empty client
				// id are fetched too and appended. For example, 3 open and 2 such empty composites
				// give an array of 5, with the open ones at indexes 0 to 2 and the empty ones at 3
				// and 4.
				if(clientFilter != null && !clientFilter.equalsIgnoreCase("")){

					if(m_isEmptyDeadPropertySupported){
						emptyComposites = m_activityReport.select(m_emptyActivityQueryEmptyClientFilter, getEmptyActivityEmptyClientCompositeDef());
						activityComposites = new IActivityComposite[openActivityComposites.length+emptyComposites.length];
						System.arraycopy(openActivityComposites, 0, activityComposites, 0, openActivityComposites.length);
						System.arraycopy(emptyComposites, 0, activityComposites, openActivityComposites.length, emptyComposites.length);
					}else{
						activityComposites = openActivityComposites;
					}
				}else{
					activityComposites = openActivityComposites;
				}
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Activity report (get open activities for current repository and user) failed: "+vcmFailure.getMessage(), vcmFailure);
		}

		VfsException e = null,
					 fatalException = null,
					 mountpointException = null;
		ArrayList newOpenActivities = new ArrayList(activityComposites.length);
		ArrayList newEmptyActivities = new ArrayList();
		for (int i = 0; i < activityComposites.length; i++) {
			IActivityComposite activityComposite = activityComposites[i];
			IActivityContent activityContent = activityComposite.getActivityContentComponent();
			VfsWorkspace workspace = null;
			try {
				// A null workspace means the activity's workspace is not in this repository's set,
				// so the activity is skipped with a log line rather than treated as an error.
				workspace = VfsActivity.getWorkspaceForDvActivity(this, activityComposite.getActivity());
				if (workspace == null) {
					Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Filtered out open activity of excluded workspace: " + VfsActivity.getIdentifyingString(activityComposite.getActivity()));
					continue;
				}
			} catch (VfsException e1) {
				// Only the last such error is kept in e; the loop continues so the remaining
				// activities are still cached.
				e = new VfsException("Get workspace of activity failed: " + VfsActivity.getIdentifyingString(activityComposite.getActivity()), e1);
				continue;
			}
			try {
				if (!VfsActivity.isDvActivityVisible(this, activityComposite.getActivity(), workspace)) {
					Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Filtered out activity: " + VfsActivity.getIdentifyingString(activityComposite.getActivity()));
					continue;
				}
			} catch (VfsException e1) {
				e = e1;
				continue;
			}
			// An activity counts as empty when it has no content component or its checked-out,
			// created and closed counts sum to zero; such activities go to the empty-activity
			// handling instead of a workspace cache.
			if (activityContent == null || activityContent.checkedOutCount() + activityContent.createdCount() + activityContent.closedCount() == 0) {
				newEmptyActivities.add(activityComposite.getActivity());
				continue;
			}
			try {
				// The workspace updates or creates its cached activity from the composite and
				// returns it for the new-open list.
				newOpenActivities.add(workspace.refreshActivityCache(activityComposite));
			} catch (VfsException e1) {
				// A missing mountpoint for an added file is remembered separately because it is
				// thrown in preference to other refresh errors; it is also recorded as the fatal
				// exception.
				if (e1.getCategory() == VfsExceptionCategory.NO_MOUNTPOINT_FOR_ADDED_FILE) {
					mountpointException = e1;
				}
				fatalException = e1;
			}
		}

		if (separatelyRequestEmptyActivities) {
			refreshEmptyActivitiesFromRepository();
			newOpenActivities.addAll(m_emptyActivities.values());
		} else if (!newEmptyActivities.isEmpty()) {
			newOpenActivities.addAll(Arrays.asList(refreshActivityCacheForEmptyActivities((IActivity[]) newEmptyActivities.toArray(EMPTY_DV_ACTIVITY_ARRAY))));
		}

		// Repair runs before any exception is thrown, so caches are reconciled even when the
		// refresh reports a failure.
		if (!oldOpenActivities.isEmpty())
			VfsActivity.repairOldOpenActivities(oldOpenActivities, newOpenActivities);

		if (mountpointException != null)
			throw mountpointException;

		if (fatalException != null) {
			final String msg = "Refreshing open activities on repository failed";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, msg);
			throw new VfsException(msg + ": " + getAbsoluteRemotePath(), fatalException);
		}

		if (e != null) throw e;
	}

	/**
	 * Package entry point for a full reload that also loads each workspace's open activities.
	 */
	void refreshWorkspacesFromRepository(IVfsRemoteLocator serverRoot) throws VfsException {
		refreshWorkspacesFromRepository(serverRoot, REFRESH_OPEN_ACTIVITIES);
	}

	/**
	 * Constructor variant that builds workspaces without touching activities, because the activity
	 * queries do not exist yet at that point.
	 */
	private void pureRefreshWorkspacesFromRepository(IVfsRemoteLocator serverRoot) throws VfsException {
		refreshWorkspacesFromRepository(serverRoot, NOT_REFRESH_OPEN_ACTIVITIES);
	}

	/**
	 * Builds VfsWorkspace objects for the server's workspaces and adds them to both workspace
	 * maps. If the server supports the list-collection report and the context lists workspace
	 * filters for this root, only those filtered paths are requested in one batch. Otherwise, or
	 * when that batch fails, the workspace set is read through the repository root's XCM
	 * workspace-set property. Failures are recorded as a failed action and rethrown wrapped with
	 * the server URL.
	 */
	private void refreshWorkspacesFromRepository(IVfsRemoteLocator serverRoot, boolean refreshOpenActivities) throws VfsException {
		try {
			IWorkspace[] dvWorkspaces = new IWorkspace[0];
			boolean gotWorkspaceByMget = false;

			if (supportsMget()) {
				IVfsRemoteLocator[] filteredWorkspaceRemoteLocators = getContext().getWorkspaceFilters(getRemoteLocator());
				String[] filteredWorkspacePaths = new String[filteredWorkspaceRemoteLocators.length];
				for (int i = 0; i < filteredWorkspaceRemoteLocators.length; i++) {
					filteredWorkspacePaths[i] = filteredWorkspaceRemoteLocators[i].getCanonicalAbsoluteRemotePath();
				}

				// With no filter paths the batch request is skipped and gotWorkspaceByMget stays
				// false, so the XCM property route supplies the full workspace set.
				if (filteredWorkspacePaths.length > 0) {
					try {
						dvWorkspaces = getDvWorkspaces_usingMget(getConnectionTemplateId(), filteredWorkspacePaths);
						gotWorkspaceByMget = true;
					} catch (VfsException e) {
						// A failed batch is only traced; the XCM property request below then
						// serves as the fallback.
						LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, e, Severity.ERROR);
					}
				}
			}

			if (!gotWorkspaceByMget) {
				dvWorkspaces = getDvWorkspaces_usingXcmProperty(serverRoot);
			}

			long start = System.currentTimeMillis();
			try {
				for (int i = 0; i < dvWorkspaces.length; i++) {
					IResource dvWorkspace = dvWorkspaces[i];
					// Results may include resources that are not workspaces; those are skipped
					// rather than rejected.
					if (!dvWorkspace.isCollection() || !dvWorkspace.getAsCollection().isWorkspace())
						continue;
					String absoluteLocalPath = m_context.getAbsoluteLocalPath(dvWorkspace.getConnectionTemplID(), dvWorkspace.getDecodedPath());
					// A workspace with no local mapping gets the NULL_LOCAL_FILE placeholder
					// instead of null, so later code can rely on a non-null local folder.
					IVirtualFile localFolder = (absoluteLocalPath == null) ? VfsFolderItem.NULL_LOCAL_FILE : (getContext().getFileService().constructFile(absoluteLocalPath));
					VfsWorkspace workspace;
					if (refreshOpenActivities) {
						workspace = VfsWorkspace.getVfsWorkspace(this, dvWorkspace, localFolder);
					} else {
						workspace = VfsWorkspace.pureCreateVfsWorkspace(this, dvWorkspace, localFolder);
					}
					// The workspace factories may return null for a workspace they decline;
					// nothing is added for it.
					if (workspace != null)
						addWorkspace(workspace);
				}
			} finally {
				// Elapsed time is logged in finally, so the timing appears even when building a
				// workspace throws.
				long elapsed = System.currentTimeMillis()-start;
				LogUtil.logElapsedTime(elapsed, "Initialized/filtered " + dvWorkspaces.length + " workspaces");
			}
		} catch (VcmFailure vcmFailure) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, "Getting workspaces for server " + getContext().getUrl(serverRoot) + " failed.");
			throw new VfsException("Getting workspaces for server " + getContext().getUrl(serverRoot) + " failed.", vcmFailure);
		} catch (VfsException ex) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, "Getting workspaces for server " + getContext().getUrl(serverRoot) + " failed.");
			throw new VfsException("Getting workspaces for server " + getContext().getUrl(serverRoot) + " failed.", ex);
		}
	}

	private static IWorkspace[] getDvWorkspaces_usingStandardDeltaV(IVfsRemoteLocator serverRoot) throws VfsException {
		ICollection[] workspaceFolders = new ICollection[0];
		try {
			IRepositoryOptions repositoryOptions = RepositoryOptionsAccess.getInstance();
			workspaceFolders = repositoryOptions.getWorskpaceCollectionSet(serverRoot.getConnectionTemplateId(), serverRoot.getAbsoluteRemotePath());
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Get workspace collection set failed", vcmFailure);
		}
		if (workspaceFolders == null) workspaceFolders = new ICollection[0];
		ArrayList dvWorkspaceList = new ArrayList();
		for (int j = 0; j < workspaceFolders.length; j++) {
			ICollection workspaceFolder = workspaceFolders[j];
			IResource[] dvWorkspaces = new IResource[0];
			try {
				dvWorkspaces = workspaceFolder.listMembers();
			} catch (VcmFailure vcmFailure) {
				if (vcmFailure.getStatusCode() == 403) continue;
				throw new VfsException("Get members from workspace folder failed", vcmFailure);
			}
			for (int i = 0; i < dvWorkspaces.length; i++) {
				IResource dvWorkspace = dvWorkspaces[i];
				try {
					if (dvWorkspace.isCollection() && dvWorkspace.getAsCollection().isWorkspace())
						dvWorkspaceList.add(dvWorkspace.getAsCollection().getAsWorkspace());
				} catch (VcmFailure vcmFailure) {
					throw new VfsException("Get category of DeltaV workspace resource failed", vcmFailure);
 				}
			}
		}
		return (IWorkspace[])dvWorkspaceList.toArray(new IWorkspace[dvWorkspaceList.size()]);
	}

	/**
	 * Fetches the given workspace paths in one request with the default cached workspace
	 * properties. When fewer workspaces come back than were requested, for example 3 of 4 paths,
	 * the leftover paths are diagnosed in the log only. The found workspaces are returned either
	 * way.
	 */
	private IWorkspace[] getDvWorkspaces_usingMget(int connectionTemplateId, String[] decodedAbsoluteRemotePaths) throws VfsException {
		String[] propertyNames = getDefaultPropertyNames(IWorkspace.class);
		IResourceResultSet resultSet = getDvResources_usingMget(connectionTemplateId, decodedAbsoluteRemotePaths, propertyNames);
		IWorkspace[] foundDvWorkspaces = resultSet.getWorkspaces();
		if (decodedAbsoluteRemotePaths.length > foundDvWorkspaces.length) {
			handleErrorsFromMgetWorkspaces(decodedAbsoluteRemotePaths, resultSet);
		}
		return resultSet.getWorkspaces();
	}

	/**
	 * Collects the property names the default property manager caches for the given resource type,
	 * in iterator order, into an array sized by the iterator's size.
	 */
	static String[] getDefaultPropertyNames(Class dvResourceType) {
		IPropertyNameIterator propertyNameIterator = DefaultPropertyManagerAccess.getInstance().getResourceCachedProperties(dvResourceType);
		String[] propertyNames = new String[propertyNameIterator.size()];
		for (int i = 0; i < propertyNames.length; i++) {
			propertyNames[i] = propertyNameIterator.next();
		}
		return propertyNames;
	}

	/**
	 * Accounts for each requested path using the response categories in turn: workspaces, not
	 * found, not applicable, invalid paths, plain files and plain folders. Each match removes the
	 * path from the set. Matches in an error category are logged as configuration warnings, and
	 * entries for paths never requested are logged as internal errors. Each stage returns early
	 * once every path is accounted for. Whatever remains at the end received no response at all.
	 * Nothing is thrown.
	 */
	private static void handleErrorsFromMgetWorkspaces(String[] decodedAbsoluteRemotePaths, IResourceResultSet resultSet) {
		HashSet givenPaths = new HashSet(Arrays.asList(decodedAbsoluteRemotePaths));
		IResource[] dvResources;
		boolean DO_DEBUG_LOG_EXCEPTION = true;

		dvResources = resultSet.getWorkspaces();
		for (int i = 0; i < dvResources.length; i++) {
			// Paths are matched in both spellings, first with and then without a trailing
			// separator, so "/ws/a/" and "/ws/a" both match a returned "/ws/a". Invalid paths and
			// file results below are matched only in their exact form.
			if (!givenPaths.remove(PathUtilities.assureTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE)))
				givenPaths.remove(PathUtilities.preventTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE));
		}
		if (givenPaths.size() == 0) return;

		dvResources = resultSet.getNotFoundResources();
		for (int i = 0; i < dvResources.length; i++) {
			if (!givenPaths.remove(PathUtilities.assureTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE)) &&
				!givenPaths.remove(PathUtilities.preventTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
				LogUtil.infoLogException(
					LOCATION,
					new Exception("Internal error: Server response for not requested resource in list-collection-report: " + dvResources[i].getDecodedPath()),
					DO_DEBUG_LOG_EXCEPTION);
			} else {
				Logbook.getWarnChapter().println("Inconsistent configuration: Workspace was not found on repository: " + dvResources[i].getDecodedPath());
			}
		}
		if (givenPaths.size() <= 0) return;

		dvResources = resultSet.getNotApplicableResources();
		for (int i = 0; i < dvResources.length; i++) {
			if (!givenPaths.remove(PathUtilities.assureTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE)) &&
				!givenPaths.remove(PathUtilities.preventTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
				LogUtil.infoLogException(
					LOCATION,
					new Exception("Internal error: Server response for not requested resource in list-collection-report: " + dvResources[i].getDecodedPath()),
					DO_DEBUG_LOG_EXCEPTION);
			} else {
				Logbook.getWarnChapter().println("Inconsistent configuration: Resource is not a workspace: " + dvResources[i].getDecodedPath());
			}
		}
		if (givenPaths.size() <= 0) return;

		String[] invalidResourcePaths = resultSet.getInvalidResourcePaths();
		for (int i = 0; i < invalidResourcePaths.length; i++) {
			if (givenPaths.remove(invalidResourcePaths[i])) {
				Logbook.getWarnChapter().println("Inconsistent configuration: Invalid path for a workspace given: " + invalidResourcePaths[i]);
			} else {
				LogUtil.infoLogException(
					LOCATION,
					new Exception("Internal error: Server response for not requested resource in list-collection-report: " + invalidResourcePaths[i]),
					DO_DEBUG_LOG_EXCEPTION);
			}
		}
		if (givenPaths.size() <= 0) return;

		dvResources = resultSet.getVcrFiles();
		for (int i = 0; i < dvResources.length; i++) {
			if (givenPaths.remove(dvResources[i].getDecodedPath())) {
				Logbook.getWarnChapter().println("Inconsistent configuration: Resource is not a workspace, but a file: " + dvResources[i].getDecodedPath());
			} else {
				LogUtil.infoLogException(
					LOCATION,
					new Exception("Internal error: Server response for not requested resource in list-collection-report: " + dvResources[i].getDecodedPath()),
					DO_DEBUG_LOG_EXCEPTION);
			}
		}
		if (givenPaths.size() <= 0) return;

		dvResources = resultSet.getVcrCollections();
		for (int i = 0; i < dvResources.length; i++) {
			if (!givenPaths.remove(PathUtilities.assureTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE)) &&
				!givenPaths.remove(PathUtilities.preventTrailingSeparator(dvResources[i].getDecodedPath(), PathUtilities.REMOTE_FILESERVICE))) {
				LogUtil.infoLogException(
					LOCATION,
					new Exception("Internal error: Server response for not requested resource in list-collection-report: " + dvResources[i].getDecodedPath()),
					DO_DEBUG_LOG_EXCEPTION);
			} else {
				Logbook.getWarnChapter().println("Inconsistent configuration: Resource is not a workspace, but a folder: " + dvResources[i].getDecodedPath());
			}
		}
		if (givenPaths.size() <= 0) return;

		// The iterator's own remove is used, because removing from the set directly while
		// iterating it would fail.
		for (Iterator pathIterator = givenPaths.iterator(); pathIterator.hasNext();) {
			String path = (String)pathIterator.next();
			LogUtil.infoLogException(
				LOCATION,
				new Exception("Internal error: No server response in list-collection-report for requested resource: " + path),
				DO_DEBUG_LOG_EXCEPTION);
			Logbook.getWarnChapter().println("Inconsistent configuration: Resource is not a workspace: " + path);
			pathIterator.remove();
		}
	}

	/**
	 * Runs one list-collection select at depth 0, properties only, for all given paths. When the
	 * server advertises the end-of-response option but the result is marked incomplete, the
	 * request is rejected with the path list in the message. A 400 status is answered by repeating
	 * the request at depth 1. Every other failure is wrapped in a VfsException.
	 */
	private IResourceResultSet getDvResources_usingMget (int connectionTemplateId, String[] decodedAbsoluteRemotePaths, String[] requestedProperties) throws VfsException {
		ICollectionSynchronizer collectionSynchronizer = CollectionSynchronizerFactory.createSynchronizer(getSyncOptions());
		SelectResourcesOption selectOptions = new SelectResourcesOption();
		selectOptions.setDepth(SelectResourcesOption.DEPTH_0);
		selectOptions.setPropertiesOnly(true);
		selectOptions.setProperties(requestedProperties);
		IResourceResultSet resultSet;
		try {
			resultSet = collectionSynchronizer.findSelectedResources(connectionTemplateId, decodedAbsoluteRemotePaths, selectOptions);
			// This VfsException is thrown inside the try but is not a VcmFailure, so it reaches
			// the caller directly and is not retried.
			if ((!resultSet.getCompleted()) && getListCollectionReportOptions().containsKey(VfsRepositoryOptions.ListCollectionReportOption.END_OF_RESPONSE_RESOURCE)) {
				throw new VfsException("List-Collection-Report request not completed : "
						+ formatPathsIntoStringWithNewlines(decodedAbsoluteRemotePaths));
			}
		} catch (VcmFailure vcmFailure) {
			if (vcmFailure.getStatusCode() != 400)
				throw new VfsException(vcmFailure.getMessage(), vcmFailure);
			selectOptions.setDepth(SelectResourcesOption.DEPTH_1);
			try {
				resultSet = collectionSynchronizer.findSelectedResources(connectionTemplateId, decodedAbsoluteRemotePaths, selectOptions);
			} catch (VcmFailure retryFailure) {
				throw new VfsException(retryFailure.getMessage(), retryFailure);
			}
		}
		return resultSet;
	}

	/**
	 * Asks the synchronizer to ensure a finished response exactly when the list-collection-report
	 * options contain END_OF_RESPONSE_RESOURCE. If the options cannot be read, the failure is
	 * logged and the check stays off.
	 */
	CollectionSynchronizerOptions getSyncOptions() {
		CollectionSynchronizerOptions options = new CollectionSynchronizerOptions();
		try {
			options.setEnsureFinished(getListCollectionReportOptions().containsKey(VfsRepositoryOptions.ListCollectionReportOption.END_OF_RESPONSE_RESOURCE));
		} catch (VfsException e) {
			LogUtil.infoLogException(LOCATION, new Exception("Could not get Collection Report Functionality options " + e.getMessage()), true);
			options.setEnsureFinished(false);
		}
		return options;
	}

	/**
	 * Joins the paths with a newline after each one, so {"/a", "/b"} becomes "/a\n/b\n"; an empty
	 * array gives "".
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
	 * Follows the XCM workspace-set reference property on a proxy for the repository root to
	 * obtain the workspaces. A 404 yields an empty array, so a root without workspaces is not an
	 * error.
	 */
	private static IWorkspace[] getDvWorkspaces_usingXcmProperty(IVfsRemoteLocator serverRoot) throws VfsException {
        try {
			IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
			ICollection dvRepositoryRoot = proxyFactory.createCollection(serverRoot.getConnectionTemplateId(), serverRoot.getAbsoluteRemotePath(), PathEncodingFlag.DECODED);
			IAssociatedResourceFactory associatedResourceFactory = ResourceFactoryManager.getInstance().getAssocFactory();
			return associatedResourceFactory.createWorkspacesFromReference(dvRepositoryRoot, VfsXcmProperty.WORKPSPACE_SET.getCompletePropertyName());
        } catch (VcmFailure vcmFailure) {
            if (vcmFailure.getStatusCode() == 404) // not found, i.e. workspaces not available on configured repository
            	return EMPTY_DV_WORKSPACE_ARRAY;
            throw new VfsException("Getting workspaces from repository by XCM:workspace-set failed", vcmFailure);
        }
	}

	/**
	 * Builds the open-activity query for the current user. The client-id constraint is added
	 * whenever the context's client filter is non-null, which includes an empty filter.
	 */
	private void initializeOpenActivityReportForRepository() {
		if (m_activityReport == null)
			m_activityReport = ActivityReportFactory.getInstance().createReport(getConnectionTemplateId(), m_repositoryRootLocator.getAbsoluteRemotePath());
		m_openActivityQuery = ActivityReportFactory.getInstance().createQuery();
		m_openActivityQuery.setUser(getContext().getUserName(getConnectionTemplateId()));
		m_openActivityQuery.setOpenedOnly(true);

		 if(getContext().getClientFilter() != null){
		  IProperty clientIDProperty = PropertyFactoryAccess.getFactory()
				.createStringProperty(VfsXcmClientProperty.getNamespacePrefix(), VfsXcmClientProperty.CLIENT_ID.getPropertyName(), getContext().getClientFilter());
			m_openActivityQuery.addPropertyEqualsConstraint(clientIDProperty);
		}

	}

	/**
	 * Same user and open-only restriction as the open query but limited to empty activities, and
	 * without a client constraint.
	 */
	private void initializeEmptyActivityReportForRepository() {
		if (m_activityReport == null)
			m_activityReport = ActivityReportFactory.getInstance().createReport(getConnectionTemplateId(), m_repositoryRootLocator.getAbsoluteRemotePath());
		m_emptyActivityQuery = ActivityReportFactory.getInstance().createQuery();
		m_emptyActivityQuery.setUser(getContext().getUserName(getConnectionTemplateId()));
		m_emptyActivityQuery.setOpenedOnly(true);
		m_emptyActivityQuery.setSelectEmptyActivitiesOnly();
	}

	/**
	 * Empty open activities of the current user are restricted to those whose client id property
	 * equals the empty string, so refreshOpenActivitiesFromRepository can add them next to a
	 * client-filtered open query.
	 */
	private void initializeEmptyActivityEmptyClientFilterReportForRepository() {
		if (m_activityReport == null)
			m_activityReport = ActivityReportFactory.getInstance().createReport(getConnectionTemplateId(), m_repositoryRootLocator.getAbsoluteRemotePath());
		m_emptyActivityQueryEmptyClientFilter = ActivityReportFactory.getInstance().createQuery();
		m_emptyActivityQueryEmptyClientFilter.setUser(getContext().getUserName(getConnectionTemplateId()));
		m_emptyActivityQueryEmptyClientFilter.setOpenedOnly(true);
		m_emptyActivityQueryEmptyClientFilter.setSelectEmptyActivitiesOnly();
		IProperty clientIDProperty = PropertyFactoryAccess.getFactory()
		.createStringProperty(VfsXcmClientProperty.getNamespacePrefix(), VfsXcmClientProperty.CLIENT_ID.getPropertyName(), "");
		m_emptyActivityQueryEmptyClientFilter.addPropertyEqualsConstraint(clientIDProperty);
	}


	/**
	 * Closed activities of the current user; used when getWorkspacesContainingActivities must ask
	 * the server for closed activities.
	 */
	private void initializeClosedActivityReportForRepository() throws VfsException {
		if (m_activityReport == null)
			m_activityReport = ActivityReportFactory.getInstance().createReport(getConnectionTemplateId(), m_repositoryRootLocator.getAbsoluteRemotePath());
		m_closedActivityQuery = ActivityReportFactory.getInstance().createQuery();
		m_closedActivityQuery.setUser(getContext().getUserName(getConnectionTemplateId()));
		m_closedActivityQuery.setClosedOnly(true);
	}

	/**
	 * These composite definitions fix which parts each activity report select returns; the first
	 * two are used by refreshOpenActivitiesFromRepository.
	 */
	ActivityCompositeDef getOpenActivityCompositeDef() {
		return VfsActivity.OPEN_ACTIVITY_COMPOSITE_DEF;
	}

	ActivityCompositeDef getEmptyActivityCompositeDef() {
		return VfsActivity.EMPTY_ACTIVITY_COMPOSITE_DEF;
	}

	ActivityCompositeDef getEmptyActivityEmptyClientCompositeDef() {
		return VfsActivity.EMPTY_ACTIVITY_EMPTY_CLIENT_COMPOSITE_DEF;
	}

	/**
	 * Selects the current user's empty open activities and merges them into the empty-activity
	 * cache. A 404 means the server selected nothing, so an empty array is passed on and an empty
	 * result comes back. Other failures are wrapped.
	 */
	IVfsActivity[] refreshEmptyActivitiesFromRepository() throws VfsException {
		IActivity[] dvActivities = new IActivity[0];
		try {
			dvActivities = m_activityReport.select(m_emptyActivityQuery);
		} catch (VcmFailure vcmFailure) {
			if (vcmFailure.getStatusCode() == 404) {
				// no resources selected
			} else {
				throw new VfsException("Activity report (get empty activities for current repository and user) failed", vcmFailure);
			}
		}
		return refreshActivityCacheForEmptyActivities(dvActivities);
	}

	/**
	 * Builds VfsWorkspace objects with open activities for the given DeltaV workspaces. Each one
	 * is registered both here and in the manager's workspace cache, and the built ones are
	 * returned. The local path is looked up from the canonical path. A failed lookup is only
	 * logged and falls back to the NULL_LOCAL_FILE placeholder. Workspaces the factory declines
	 * (null) are skipped.
	 */
	Collection refreshCachesForWorkspacesUnderWorkspaceFolder(Collection dvWorkspaces) throws VfsException {
		ArrayList vfsWorkspaces = new ArrayList(dvWorkspaces.size());
		for (Iterator dvWorkspaceIterator = dvWorkspaces.iterator(); dvWorkspaceIterator.hasNext();) {
			IResource dvWorkspace = (IResource)dvWorkspaceIterator.next();
			String absoluteLocalPath = null;
			try {
				absoluteLocalPath = m_context.getAbsoluteLocalPath(dvWorkspace.getConnectionTemplID(), dvWorkspace.getCanonicalPath());
			} catch (VcmFailure vcmFailure) {
				LogUtil.logCaughtException(LOCATION, vcmFailure);
			}
			IVirtualFile localFolder = (absoluteLocalPath == null) ? VfsFolderItem.NULL_LOCAL_FILE : (getContext().getFileService().constructFile(absoluteLocalPath));
			VfsWorkspace workspace = VfsWorkspace.getVfsWorkspace(this, dvWorkspace, localFolder);
			if (workspace == null) continue;
			addWorkspace(workspace);
			getVersionedFileSystemManager().addWorkspaceToCache(workspace);
			vfsWorkspaces.add(workspace);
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

	/**
	 * Both connection template id and remote path come from the root locator given to the
	 * constructor.
	 */
	int getConnectionTemplateId() {
		return m_repositoryRootLocator.getConnectionTemplateId();
	}

	String getAbsoluteRemotePath() {
		return m_repositoryRootLocator.getAbsoluteRemotePath();
	}

	/**
	 * getUrl and the other checked accessors throw IllegalStateException once the manager has been
	 * released.
	 */
	public String getUrl() {
		getVersionedFileSystemManager().checkState();
		return m_url;
	}

	/**
	 * Returns a fresh array, so later changes to the map do not affect a caller's copy.
	 */
	public IVfsWorkspace[] getWorkspaces() {
		getVersionedFileSystemManager().checkState();
		return (IVfsWorkspace[])m_workspaces.values().toArray(EMPTY_WORKSPACE_ARRAY);
	}

	/**
	 * For OPEN, or any state other than CLOSED, or when
	 * INCLUDE_WORKSPACES_WITH_INTEGRATED_ACTIVITIES is set, the cached activities of each
	 * workspace decide; for OPEN a workspace holding only empty activities also counts. Otherwise
	 * the closed-activity query is sent to the server, and workspaces are matched by comparing
	 * each activity workspace's persistent URL with the workspace URL. Errors are logged and a
	 * partial or empty result is returned; a 404 counts as no closed activities and is not logged.
	 */
	public IVfsWorkspace[] getWorkspacesContainingActivities(VfsActivityState activityState) {
		getVersionedFileSystemManager().checkState();
		IVfsWorkspace[] allWorkspaces = getWorkspaces();
		ArrayList workspaces = new ArrayList(allWorkspaces.length);
		if (activityState != VfsActivityState.CLOSED || EnvironmentVariables.INCLUDE_WORKSPACES_WITH_INTEGRATED_ACTIVITIES) {
			for (int i = 0; i < allWorkspaces.length; i++) {
				try {
					IVfsWorkspace workspace = allWorkspaces[i];
					if (workspace.getActivities(activityState).length > 0) {
						workspaces.add(workspace);
					} else if (activityState == VfsActivityState.OPEN && workspace.getEmptyActivities().length > 0) {
						workspaces.add(workspace);
					}
				} catch (VfsException x) {
					LogUtil.logCaughtException(LOCATION, x);
				}
			}
		} else {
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
				if (vcmFailure.getStatusCode() != 404) { // Resource not found
					LogUtil.logException(LOCATION, vcmFailure);
				}
			}
		}
		return (IVfsWorkspace[])workspaces.toArray(new IVfsWorkspace[0]);
	}

	/**
	 * Lookup by absolute remote path, the key used for every empty-activity entry.
	 */
	boolean hasEmptyActivity(IVfsActivity activity) {
		return m_emptyActivities.get(activity.getAbsoluteRemotePath()) != null;
	}
	
	VfsActivity getEmptyActivity(String absoluteRemotePath) {
		return (VfsActivity)m_emptyActivities.get(absoluteRemotePath);
	}

	/**
	 * Returns a copy of the cached empty activities; no server request is made.
	 */
	public IVfsActivity[] getEmptyActivities() throws VfsException {
		getVersionedFileSystemManager().checkState();
		if (!m_emptyActivities.isEmpty())
			return (IVfsActivity[])m_emptyActivities.values().toArray(EMPTY_ACTIVITY_ARRAY);
		return EMPTY_ACTIVITY_ARRAY;
	}

	/**
	 * Merges visible DeltaV activities into the caches and returns the matching VfsActivity
	 * objects. A cached empty activity with the same decoded path just receives the fresh DeltaV
	 * object. Otherwise the activity's workspace cache is searched. An activity found there is
	 * refreshed and reset, but it is not added to the empty map. Only a brand-new VfsActivity is
	 * stored in the empty map. Default activities are then registered with their workspace.
	 */
	private IVfsActivity[] refreshActivityCacheForEmptyActivities(IActivity[] dvActivities) throws VfsException {
		ArrayList vfsActivities = new ArrayList(dvActivities.length);
		for (int i = 0; i < dvActivities.length; i++) {
			IActivity dvActivity = dvActivities[i];
			// Visibility is checked against NULL_WORKSPACE because empty activities are not tied
			// to a workspace cache at this point.
			if (!VfsActivity.isDvActivityVisible(this, dvActivity, VfsWorkspace.NULL_WORKSPACE)) {
				Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Filtered out empty activity: " + VfsActivity.getIdentifyingString(dvActivity));
				continue;
			}
			VfsActivity vfsActivity = (VfsActivity)m_emptyActivities.get(dvActivity.getDecodedPath());
			if (vfsActivity != null) {
				vfsActivity.setDeltaVActivity(dvActivity);
			} else {
				VfsWorkspace workspace = (VfsWorkspace)VfsActivity.getXcmClientWorkspaceForDvActivity(this, dvActivity);
				vfsActivity = workspace.getActivityFromCache(dvActivity.getDecodedPath());
				if (vfsActivity != null) {
					vfsActivity.setDeltaVActivity(dvActivity);
					vfsActivity.resetActivityElementsAndState();
				} else {
					vfsActivity = new VfsActivity(this, dvActivity);
					m_emptyActivities.put(vfsActivity.getAbsoluteRemotePath(), vfsActivity);
				}
			}
			if (vfsActivity.isDvActivityDefaultActivity()) {
				IVfsWorkspace workspace = vfsActivity.getXcmClientWorkspace();
				((VfsWorkspace)workspace).initializeDefaultActivityOnWorkspace(vfsActivity);
			}
			vfsActivities.add(vfsActivity);
		}
		return (IVfsActivity[])vfsActivities.toArray(EMPTY_ACTIVITY_ARRAY);
	}
	
	/**
	 * An URL counts as an activity URL when its path starts with the decoded path of any activity
	 * collection of this repository. For example, the collection path "/act/" matches "/act/x1". A
	 * null URL or an empty path is never an activity URL.
	 */
	private boolean isActivityUrl(URL url) throws VfsException {
		if(url == null) {
			return false;
		}
		String path = url.getPath();
		if (path == null || path.length() == 0) {
			return false;
		}
		IActivityCollection[] activityCollections = getActivityCollections();
		for (int i = 0; i < activityCollections.length; i++) {
			IActivityCollection activityCollection = activityCollections[i];
			if (path.startsWith(activityCollection.getDecodedPath())) {
				return true;
			}
		}
		return false;
	}
	
	public IVfsActivity getActivityByUrl(String activityUrl) throws VfsException {
		getVersionedFileSystemManager().checkState();
		return getActivityByUrl(activityUrl, false);
	}
	
	/**
	 * Resolves an activity URL to an activity, trying the empty cache, then each workspace's
	 * cache, and only then the repository. The URL must parse, map to a known server, and point
	 * either to a special version-set path or into an activity collection. A null or empty URL is
	 * an IllegalArgumentException, and the other failures are VfsExceptions.
	 */
	IVfsActivity getActivityByUrl(String activityUrl, boolean returnPropagationList) throws VfsException {
		if (activityUrl == null || activityUrl.length() == 0) {
			throw new IllegalArgumentException("Null activity Url as parameter");
		}
		URL url = null;
		IVfsRemoteLocator locator;
		try {
			url = new URL(activityUrl);
			locator = m_context.getRemoteLocatorFromUrl(activityUrl);
			if (locator == null) {
				throw new VfsException("Server for activity URL is unknown: " + activityUrl);
			}
		} catch (MalformedURLException x) {
			throw new VfsException("Invalid activity URL (" + x.getMessage() + "): " + activityUrl, x);
		}
		if (!VfsSpecialPaths.isSpecialVersionSetPath(this, url.getPath()) 
				&& !isActivityUrl(url)) {
			throw new VfsException("Invalid activity URL (URL does not belong to an activity): " + activityUrl);
		}
		// The cache key is the locator's remote path, not the URL string, which makes it
		// comparable with the keys in both caches.
		VfsActivity cachedActivity = (VfsActivity)m_emptyActivities.get(locator.getAbsoluteRemotePath());
		if (cachedActivity == null) {
			Iterator workspaceIterator = m_workspaces.values().iterator();
			while (workspaceIterator.hasNext() && cachedActivity == null) {
				cachedActivity = ((VfsWorkspace)workspaceIterator.next()).getActivityFromCache(locator.getAbsoluteRemotePath());
			}
		}
		if (cachedActivity != null) {
			return cachedActivity;
		} else {
			return getActivityFromRepository(locator.getAbsoluteRemotePath(), returnPropagationList);
		}
	}
	
	public IVfsActivity getActivityById(String activityId) throws VfsException {
		getVersionedFileSystemManager().checkState();
		return getActivityById(activityId, false);
	}

	/**
	 * Looks the id up among cached activities first. On a miss it turns the id into a special
	 * version-set URL and resolves that, so cache misses end in a repository request. A null or
	 * empty id throws IllegalStateException.
	 */
	IVfsActivity getActivityById(String activityId, boolean returnPropagationList) throws VfsException {
		if (activityId == null || activityId.length() == 0) {
			throw new IllegalStateException("Null activity Id as parameter");
		}
		IVfsActivity cachedActivity = null;
		cachedActivity = getCachedActivity(activityId);
		if (cachedActivity != null) {
			return cachedActivity;
		}
		String activityUrl = VfsSpecialPaths.getSpecialVersionSetUrl(this, activityId);
		return getActivityByUrl(activityUrl, returnPropagationList);
	}
	
	/**
	 * Scans the empty activities and then each workspace's open activities, comparing object IDs
	 * case-insensitively; the first match wins and null means the id is not cached.
	 */
	private IVfsActivity getCachedActivity(String activityId) throws VfsException {
		IVfsActivity cachedActivity = null;
		for (Iterator iter = m_emptyActivities.values().iterator(); iter.hasNext();) {
			IVfsActivity element = (IVfsActivity) iter.next();
			if (element.getObjectID().equalsIgnoreCase(activityId)) {
				cachedActivity = element;
				break;
			}
		}
		if (cachedActivity == null) {
			Iterator workspaceIterator = m_workspaces.values().iterator();
			while (workspaceIterator.hasNext() && cachedActivity == null) {
				IVfsWorkspace workspace = (IVfsWorkspace)workspaceIterator.next();
				IVfsActivity[] openActivities = workspace.getActivities(VfsActivityState.OPEN);
				for (int i = 0; i < openActivities.length; i++) {
					if (openActivities[i].getObjectID().equalsIgnoreCase(activityId)) {
						cachedActivity = openActivities[i];
						break;
					}
				}
			}
		}
		return cachedActivity;
	}
	
	/**
	 * A null or empty id array is rejected with IllegalStateException before any lookup.
	 */
	public IVfsActivity[] getActivitiesById(String[] activityIds) throws VfsException {
		getVersionedFileSystemManager().checkState();
		if (activityIds == null || activityIds.length == 0) {
			throw new IllegalStateException("Null array of activity Ids as parameter");
		}
		return getActivitiesById(activityIds, false);
	}
	
	/**
	 * Without multi-expand support, each id is resolved on its own, which can mean one request per
	 * uncached id. With it, cached activities are taken directly and the rest are fetched in a
	 * single multi-expand property report. That report asks for the default activity properties
	 * plus the workspace, client id and default-activity client properties. Cached results come
	 * first, so ids [A cached, B, C cached] return [A, C, B]. Null conversions are dropped, so the
	 * result can be shorter than the input.
	 */
	IVfsActivity[] getActivitiesById(String[] activityIds, boolean returnPropagationLists) throws VfsException {
		ArrayList activities = new ArrayList();
		if (!this.m_isMultiExpandSupported) {
			for (int i = 0; i < activityIds.length; i++) {
				String oid = activityIds[i];
				IVfsActivity activity = getActivityById(oid, returnPropagationLists);
				if (activity != null) {
					activities.add(activity);
				}
			}
		} else {
			List activitiesToFetch = new ArrayList();
			for (int i = 0; i < activityIds.length; i++) {
				String oid = activityIds[i];
				IVfsActivity cachedActivity;
				cachedActivity = getCachedActivity(oid);
				if (cachedActivity != null) {
					activities.add(cachedActivity);
				} else {
					// The same URL and locator checks as in getActivityByUrl are repeated here, so
					// an invalid id fails the whole batch before anything is sent.
					String activityUrl = VfsSpecialPaths.getSpecialVersionSetUrl(this, oid);
					URL url = null;
					IVfsRemoteLocator locator;
					try {
						url = new URL(activityUrl);
						locator = m_context.getRemoteLocatorFromUrl(activityUrl);
						if (locator == null) {
							throw new VfsException("Server for activity URL is unknown: " + activityUrl);
						}
					} catch (MalformedURLException x) {
						throw new VfsException("Invalid activity URL (" + x.getMessage() + "): " + activityUrl, x);
					}
					if (!VfsSpecialPaths.isSpecialVersionSetPath(this, url.getPath()) 
							&& !isActivityUrl(url)) {
						throw new VfsException("Invalid activity URL (URL does not belong to an activity): " + activityUrl);
					}
					activitiesToFetch.add(locator.getAbsoluteRemotePath());
				}
			}
			IXcmReportFactory reportFactory = XCMFactoryManager.getXCMInstance().getReportFactory();
			IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
			IMultiExpandPropertyReport actReport = reportFactory.createMultiExpandPropertyReport();
			IExpandPropertyReport expandPropertyReport = reportFactory.createExpandPropertyReport();
			expandPropertyReport.add(DefaultPropertyManagerAccess.getInstance().getResourceCachedProperties_(IActivity.class));
			expandPropertyReport.add(new String[]{VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName(), VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName()});
			IActivity[] dvActivities = new IActivity[activitiesToFetch.size()];
			int i = 0;
			for (Iterator iter = activitiesToFetch.iterator(); iter.hasNext();) {
				String actRemotePath = (String) iter.next();
				try {
					// Proxy creation does not contact the server; the report execution below fills
					// the properties of all these proxies in one call.
					dvActivities[i] = factory.createActivity(getConnectionTemplateId(), actRemotePath, PathEncodingFlag.DECODED);
					i++;
				} catch (VcmFailure vcmFailure) {
					throw new VfsException("Getting activity from repository failed (" + vcmFailure.getMessage() +"): " + actRemotePath, vcmFailure);
				}
			}
			actReport.add(expandPropertyReport, dvActivities);
			try {
				actReport.execute();
			} catch (VcmFailure vcmFailure) {
				throw new VfsException("Getting activities from repository failed (" + vcmFailure.getMessage()+") " , vcmFailure);
			}
			for (int j = 0; j < dvActivities.length; j++) {
				// Conversion reads from the proxies populated by execute, so it must run after the
				// report, not before.
				IVfsActivity act = VfsActivity.getVfsActivityFromRepository(this, dvActivities[j], returnPropagationLists);
				if (act != null) {
					activities.add(act);
				}
			}
		} 
		return (IVfsActivity[]) activities.toArray(VfsActivity.EMPTY_ACTIVITY_ARRAY);
	}
	
	
	/**
	 * Version-set variants pass true so that propagation lists are returned with the activities.
	 */
	public IVfsVersionSet[] getVersionSetsBy(String[] oids) throws VfsException {
		getVersionedFileSystemManager().checkState();
		return (IVfsVersionSet[]) getActivitiesById(oids, true);
	}

	public IVfsVersionSet getVersionSetById(String oid) throws VfsException {
		getVersionedFileSystemManager().checkState();
		return getActivityById(oid, true);
	}

	public IVfsVersionSet getVersionSetByUrl(String versionSetUrl) throws VfsException {
		getVersionedFileSystemManager().checkState();
		return getActivityByUrl(versionSetUrl, true);
	}
	
	/**
	 * Closed activities as plain activities: no propagation lists and no restriction to activities
	 * without a propagation request id.
	 */
	IVfsActivity[] getClosedActivitiesBy(IVfsWorkspace workspace, String user, Date from, Date to, String[] additionalProperties, boolean containingFiles) throws VfsException {
		return (IVfsActivity[])getVersionSetsBy(workspace, user, from, to, false, additionalProperties, containingFiles, false);
	}

	IVfsVersionSet[] getVersionSetsBy(IVfsWorkspace workspace, String user, Date from, Date to, boolean returnPropagationList, 
			String[] additionalProperties, boolean containingFiles, boolean withoutPropagationRequestID) throws VfsException {
		return getVersionSetsBy(workspace, user, from, to, null, null, returnPropagationList, additionalProperties, containingFiles, withoutPropagationRequestID);
	}

	/**
	 * Builds a fresh closed-activity query, adding each criterion only when it is given. Null
	 * workspace, user or date bounds leave that dimension open. A date range is applied when at
	 * least one bound is set, so from alone filters everything from that date on.
	 */
	IVfsVersionSet[] getVersionSetsBy(IVfsWorkspace workspace, String user, Date from, Date to, Date lastModifiedFrom, Date lastModifiedTo, boolean returnPropagationList, 
			String[] additionalProperties, boolean containingFiles, boolean withoutPropagationRequestID) throws VfsException {
		IActivityQuery closedActivityQuery = ActivityReportFactory.getInstance().createQuery();
		closedActivityQuery.setClosedOnly(true);
		if (returnPropagationList) {
			closedActivityQuery.applyToPropagations(true);
		}
		if (workspace != null) 
			closedActivityQuery.addWorkspace(workspace.getAbsoluteRemotePath());
		if (user != null) 
			closedActivityQuery.setUser(user);
		if (from != null || to != null) 
			closedActivityQuery.setIntegrationDate(from, to);
        if (lastModifiedFrom != null || lastModifiedTo != null) 
            closedActivityQuery.setModificationDate(lastModifiedFrom, lastModifiedTo);
		if (withoutPropagationRequestID) {
		    closedActivityQuery.applyToActivitiesWithoutPropagationRequestId(true);
		}
		return (IVfsVersionSet[]) VfsActivity.getActivities(this, closedActivityQuery, additionalProperties, containingFiles);
	}
	
	/**
	 * Collects the distinct workspaces of the matching closed activities through a HashSet.
	 * Activities without a workspace are ignored and the order of the result is not defined.
	 */
	IVfsWorkspace[] getWorkspacesContainingClosedActivities(IVfsWorkspace workspace, String user, Date from, Date to) throws VfsException {
		IVfsActivity[] closedActivities = getClosedActivitiesBy(workspace, user, from, to, VfsActivity.EMPTY_PROPERTIES_ARRAY, false);
		Set workspaces = new HashSet();
		for (int i = 0; i < closedActivities.length; i++) {
			IVfsActivity closedActivity = closedActivities[i];
			if (closedActivity.getWorkspace() != null) 
				workspaces.add(closedActivity.getWorkspace());
		}
		return (IVfsWorkspace[])workspaces.toArray(EMPTY_WORKSPACE_ARRAY);
	}
	
	/**
	 * Uses the current user's name for this repository's connection template.
	 */
	public IVfsWorkspace[] getWorkspacesContainingClosedActivitiesBy(Date from, Date to) throws VfsException {
		getVersionedFileSystemManager().checkState();
		return getWorkspacesContainingClosedActivities(VfsWorkspace.NULL_WORKSPACE, getContext().getUserName(getConnectionTemplateId()), from, to);
	}

	public IVfsWorkspace[] getWorkspacesContainingClosedActivitiesBy(String user, Date from, Date to) throws VfsException {
		return getWorkspacesContainingClosedActivities(VfsWorkspace.NULL_WORKSPACE, user, from, to);
	}
	
	public IVfsActivity[] getClosedActivitiesBy(Date from, Date to) throws VfsException {
		getVersionedFileSystemManager().checkState();
		return getClosedActivitiesBy(VfsWorkspace.NULL_WORKSPACE, getContext().getUserName(getConnectionTemplateId()), from, to, VfsActivity.EMPTY_PROPERTIES_ARRAY, false);
	}
	
	public IVfsActivity[] getClosedActivitiesBy(String user, Date from, Date to) throws VfsException {
		getVersionedFileSystemManager().checkState();
		return getClosedActivitiesBy(VfsWorkspace.NULL_WORKSPACE, user, from, to, VfsActivity.EMPTY_PROPERTIES_ARRAY, false);
	}
	
	IVfsContext getContext() {
		return m_context;
	}
	
	/**
	 * Only an activity reporting itself empty may enter the empty cache. An activity with the same
	 * remote path replaces the earlier entry.
	 */
	void addEmptyActivity(IVfsActivity activity) throws VfsException {
		if (!activity.isEmpty()) {
			throw new VfsException("Changelist is not empty.");
		}
		m_emptyActivities.put(activity.getAbsoluteRemotePath(), activity);
	}

	void removeEmptyActivity(IVfsActivity activity) {
		m_emptyActivities.remove(activity.getAbsoluteRemotePath());
	}

	/**
	 * The name is turned into a path inside the first activity collection. That path is then
	 * looked up in the empty cache, then in each workspace's open activities, and finally on the
	 * repository.
	 */
	public IVfsActivity getActivityByName(String name) throws VfsException {
		getVersionedFileSystemManager().checkState();
		if (name == null || name.length() == 0) throw new IllegalArgumentException("Null name parameter");
		String absoluteRemotePath = computeAbsoluteRemotePathOfActivity(name);
		// Find activity in emptyActivities
		IVfsActivity activity = (IVfsActivity)m_emptyActivities.get(absoluteRemotePath);
		if (activity != null) return activity;
		// Find activity in openActivities
		Iterator workspaceIterator = m_workspaces.values().iterator();
		while (workspaceIterator.hasNext()) {
			IVfsWorkspace vfsWorkspace = (IVfsWorkspace)workspaceIterator.next();
			activity = ((VfsWorkspace)vfsWorkspace).getOpenActivityByAbsoluteRemotePath(absoluteRemotePath);
			if (activity != null) return activity;
		}
		// Get activity from repository
		return getActivityFromRepository(absoluteRemotePath, NOT_RETURN_PROPAGATION_LISTS);
	}

	private static final boolean NOT_RETURN_PROPAGATION_LISTS = false;
	
	IVfsActivity getActivityFromRepository(String absoluteRemotePath) throws VfsException {
		return VfsActivity.getVfsActivityFromRepository(this, absoluteRemotePath, NOT_RETURN_PROPAGATION_LISTS);
	}

	IVfsActivity getActivityFromRepository(String absoluteRemotePath, boolean returnPropagationList) throws VfsException {
		return VfsActivity.getVfsActivityFromRepository(this, absoluteRemotePath, returnPropagationList);
	}
	
	/**
	 * Appends the name to the first activity collection's decoded path with a trailing slash
	 * ensured, so "/act" and "x1" give "/act/x1". At least one activity collection must exist;
	 * with none the array access throws.
	 */
	String computeAbsoluteRemotePathOfActivity(String name) throws VfsException {
		IActivityCollection[] activityCollections = getActivityCollections();
		return Util.assureTrailingSlash(activityCollections[0].getDecodedPath()) + name;
	}
	
	/**
	 * An empty or absent workspace set means all cached workspaces. Given paths are resolved only
	 * from the cache, and an unknown path becomes a null entry that fireCollisionQueryReport
	 * rejects.
	 */
	public void refreshIntegrateCollisions(IVfsCollisionQuery query) throws VfsException {
		getVersionedFileSystemManager().checkState();
		IVfsWorkspace[] workspaces = null;
		if (query.getWorkspaceSet() == null || query.getWorkspaceSet().length == 0) {
			workspaces = this.getWorkspaces();
		} else {
			workspaces = this.getWorkspacesFromPaths(query.getWorkspaceSet());
		}
		fireCollisionQueryReport(query, workspaces);
	}

	/**
	 * Runs the collision report and rebuilds the collision caches of the affected workspaces. An
	 * owner of null or "ALL" (any case) removes the owner filter; any other owner value selects
	 * the current user. The first workspace sets the query's workspace and the others are added.
	 * Caches are cleared only after a successful select, so a failed request leaves them intact.
	 * Collisions whose workspace is not cached are skipped, and one exception is thrown after all
	 * the others have been stored.
	 */
	private void fireCollisionQueryReport(IVfsCollisionQuery query, IVfsWorkspace[] workspaces) throws VfsException {
		if (m_collisionReport == null)
			m_collisionReport = CollisionReportFactory.getInstance().createReport(getConnectionTemplateId(), m_repositoryRootLocator.getAbsoluteRemotePath());
		if (m_collisionQuery == null) 
			m_collisionQuery = CollisionReportFactory.getInstance().createQuery();
		if (query.getOwner() == null) {
			m_collisionQuery.setOwner(null);
		} else if (query.getOwner().equalsIgnoreCase("ALL")) {
			m_collisionQuery.setOwner(null);
		} else {
			m_collisionQuery.setOwner(getContext().getUserName(getConnectionTemplateId()));
		}
		if (query.getCollisionState() != null) {
			m_collisionQuery.setCollisionState(CollisionState.getEnumFromName(query.getCollisionState().getName()));
		} else {
			m_collisionQuery.setCollisionState(null);
		}
		int workspacesLength = workspaces.length;
		for (int i = 0; i < workspacesLength; i++) {
			// A null entry comes from a workspace path not found in the cache and stops the query
			// before any request.
			if (workspaces[i] == null)
				throw new VfsException("Workspace of collision query not found");
			if (i == 0) {
				m_collisionQuery.setWorkspace(workspaces[i].getAbsoluteRemotePath());
			} else {
				m_collisionQuery.addWorkspaceQuery(workspaces[i].getAbsoluteRemotePath());
			}
		}
		IPersistentCollision[] collisions;
		try {
			collisions = m_collisionReport.select(m_collisionQuery);
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Collision report (get open collision for current repository and user) failed", vcmFailure);
		} 
		// Clearing covers only workspaces that currently hold collisions, which is enough because
		// the others have empty caches already.
		clearCollisionCacheOfWorkspaces(getWorkspacesContainingCollisions());
		VfsException vfsException = null;
    	for (int i = 0; i < collisions.length; i++) {
    		String workspacePath = collisions[i].getWorkspace().getDecodedPath();
    		VfsWorkspace workspace = (VfsWorkspace)getWorkspaceByPathFromCache(workspacePath);
    		if (workspace != null) {
    			IVfsIntegrateCollision vfsIntCollision = new VfsIntegrateCollision(getVersionedFileSystemManager(), collisions[i], workspace);
    			workspace.addToIntegrateCollisionCache(vfsIntCollision);
    		} else {
    			vfsException = vfsException != null ? vfsException : new VfsException("Internal Error: workspace containing collision not found");
    			continue;
    		}
     	}
    	if (vfsException != null)
    		throw vfsException;
	}
	
	/**
	 * Each workspace is cleared independently; a failure, including a workspace that is not a
	 * VfsWorkspace, is logged and the loop goes on.
	 */
	private static void clearCollisionCacheOfWorkspaces(IVfsWorkspace[] workspaces) {
		for (int i = 0; i < workspaces.length; i++) {
			try {
				VfsWorkspace workspace = (VfsWorkspace) workspaces[i];
				workspace.clearCollisionCache();
			} catch (Exception x) {
				LogUtil.logException(LOCATION, x);
			}
		}
    }

	/**
	 * Checks each workspace's cached collisions without a server request; a failing workspace is
	 * logged and left out.
	 */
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
		return (IVfsWorkspace[])workspaces.toArray(new IVfsWorkspace[0]);
	}

	/**
	 * Keeps the input order, with a null entry for each path that is not in the cache.
	 */
	private IVfsWorkspace[] getWorkspacesFromPaths(String[] workspacePaths) {
		IVfsWorkspace[] workspaces = new IVfsWorkspace[workspacePaths.length];
		for (int i = 0; i < workspacePaths.length; i++) {
			workspaces[i] = getWorkspaceByPathFromCache(workspacePaths[i]);
    	}
		return workspaces;
	}

	VersionedFileSystemManager getVersionedFileSystemManager() {
		if (m_vfsManager != null && !m_vfsManager.isReleased())
			return m_vfsManager;
		throw new IllegalStateException("Versioned file system manager was released");
	}

	/**
	 * The path map is always updated first. If reading the object ID fails with a VcmFailure of
	 * status 403, the workspace stays without an OID entry. Any other failure is rethrown, leaving
	 * the path entry already in place.
	 */
	void addWorkspace(IVfsWorkspace workspace) throws VfsException {
		m_workspaces.put(workspace.getAbsoluteRemotePath(), workspace);
		try {
			m_workspacesByOID.put(workspace.getObjectID(), workspace);
		} catch (VfsException e) {
			if (e.getCause() == null || !(e.getCause() instanceof VcmFailure) || ((VcmFailure)e.getCause()).getStatusCode() != 403) {
				throw e;
			}
		}
	}

	IVfsWorkspace getWorkspaceByOIDFromCache(String oid) {
		return (IVfsWorkspace)m_workspacesByOID.get(oid);
	}

	IVfsWorkspace getWorkspaceByPathFromCache(String absoluteRemotePath) {
		return (IVfsWorkspace)m_workspaces.get(absoluteRemotePath);
	}

	/**
	 * Sends an OPTIONS request for the repository root and parses the HTTP Date header of the
	 * response. The connection is released in finally whether the request succeeds or not. A
	 * missing or unparsable date becomes a VfsException, and every failure after acquiring the
	 * connection is wrapped once more with the "Getting date failed" message.
	 */
	public Date getServerTime() throws VfsException {
		OptionsRequest request = new OptionsRequest(getAbsoluteRemotePath());
		IConnectionPool connectionPool = ConnectionPool.getInstance();
		IConnection connection = null;
		try {
			connection = connectionPool.acquireConnection(getConnectionTemplateId());
		} catch (OutOfConnectionsException outOfConnections) {
			throw new VfsException("Could not aquire connection (" + outOfConnections.getMessage() + ").", outOfConnections);
		} catch (TemplateException e) {
			throw new VfsException("Could not aquire connection (" + e.getMessage() + ").", e);
		}
		Date date = null;
		Exception failure = null;
		try {
			IResponse response = request.perform(connection);
			String httpDate = response.getHeaderValue("Date");
			date = Converter.parseHTTPDate(httpDate);
			if (date == null) {
				throw new VfsException("Could not parse date (" + httpDate + ").");
			}
		} catch(Exception e) {
			failure = e;
		} finally {
			connectionPool.releaseConnection(connection, false);
		}
		if (failure != null) {
			throw new VfsException("Getting date failed (" + failure.getMessage() + ").", failure);	
		}
		return date;
	}

	/**
	 * Decides whether the server supports the list-collection report. FORCE_CLASSIC_SYNC answers
	 * false without caching. Otherwise the root's supported-report-set property is read once and
	 * searched for a child element named list-collection in the XCM namespace. The flag is preset
	 * to false, so a failed probe is only logged and caches false; it is not tried again.
	 */
	boolean supportsMget() {
		if (EnvironmentVariables.FORCE_CLASSIC_SYNC) return false;
		if (this._supportsMget == null) {
			IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
			try {
				// preinitialize:
				this._supportsMget = Boolean.FALSE;

				IResource dvResource = proxyFactory.createResource(this.getConnectionTemplateId(), this.getAbsoluteRemotePath(), PathEncodingFlag.DECODED);
				IProperty dvProperty = dvResource.getProperty(DAV.SUPPORTED_REPORT_SET.qualifiedName);
				if (dvProperty != null) {
					for (IElement element = dvProperty.getFirstChild(); element != null; element = element.getNext()) {
						if (element.getNamespace().equals(XCM.NAMESPACE_PREFIX) && element.getName().equals("list-collection")) {
							this._supportsMget = Boolean.TRUE;
							break;
						}
					}
				}
			} catch (VcmFailure vcmFailure) {
				LogUtil.logException(LOCATION, vcmFailure);
			}
		}
		return this._supportsMget.booleanValue();
	}
	
	/**
	 * Returns the user-management name the repository stores for the logged-on user. The value is
	 * read from the user's principal resource under the root path and cached. With root "/dtr/"
	 * and user "user1" the resource is "/dtr/principals/USER1". Only that one property is
	 * requested. A 404 or a missing property falls back to the upper-cased login name, which is
	 * also cached. Other failures are wrapped.
	 */
	String getUserNameFromUserStore() throws VfsException {
		if (m_userNameFromUserStore != null && m_userNameFromUserStore.length() != 0)
			return m_userNameFromUserStore;
		if (m_userPricipalFilePath == null)
			m_userPricipalFilePath = this.getAbsoluteRemotePath() + "principals/" + getContext().getUserName(getConnectionTemplateId()).toUpperCase();
		try {
			IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
			IResource dvResource = proxyFactory.createResource(getConnectionTemplateId(), m_userPricipalFilePath, PathEncodingFlag.DECODED);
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
            if (vcmFailure.getStatusCode() != 404) {
                throw new VfsException("Checking user name from repository failed", vcmFailure);
            }
        }
		m_userNameFromUserStore = getContext().getUserName(getConnectionTemplateId()).toUpperCase();
		return m_userNameFromUserStore;
	}

	/**
	 * The name under which the repository records the given user (its user-management name, as
	 * getUserNameFromUserStore finds it for the logged-on user). A user without a principal
	 * resource keeps the upper-case form of the given name.
	 */
	String getInternalUserName(String userName) throws VfsException {
		// Same lookup as getUserNameFromUserStore but for any user and without caching, so every
		// call reads the principal resource again.
		String principalPath = this.getAbsoluteRemotePath() + "principals/" + userName.toUpperCase();
		try {
			IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
			IResource dvResource = proxyFactory.createResource(getConnectionTemplateId(), principalPath, PathEncodingFlag.DECODED);
			IPropertyCacheControl propertyCacheControl = dvResource.getPropertyCacheControl();
			propertyCacheControl.clearAll();
			propertyCacheControl.addPropertyToCache(VfsXcmProperty.USER_MANAGEMENT_NAME.getCompletePropertyName());
			dvResource.refresh();
			IProperty dvProperty = dvResource.getProperty(VfsXcmProperty.USER_MANAGEMENT_NAME.getCompletePropertyName());
			if (dvProperty != null) {
				return dvProperty.getValue();
			}
		} catch (VcmFailure vcmFailure) {
			if (vcmFailure.getStatusCode() != 404) {
				throw new VfsException("Checking user name from repository failed", vcmFailure);
			}
		}
		return userName.toUpperCase();
	}

	/**
	 * Loaded from the repository options on first use and kept; see the field for the zero-length
	 * case.
	 */
	IActivityCollection[] getActivityCollections() throws VfsException {
		if (m_activityCollections.length == 0) {
			IRepositoryOptions dvOptions = RepositoryOptionsAccess.getInstance();
			try {
				m_activityCollections = dvOptions.getActivityCollectionSet(m_repositoryRootLocator.getConnectionTemplateId(), m_context.getUrl(m_repositoryRootLocator));
			} catch (VcmFailure vcmFailure) {
				throw new VfsException("Get the folder containing the activities on server failed: " + vcmFailure.getMessage(), vcmFailure);
			}
		}
		return m_activityCollections;
	}

	/**
	 * Delegates to VfsRepositoryOptions, which refetches the options once the 12-hour lifetime
	 * given in the constructor has passed.
	 */
	Map getActivityQueryOptions() throws VfsException {
		return m_repositoryOptions.getFunctionalityOptions(VfsRepositoryOptions.Functionality.ACTIVITY_QUERY);
	}

	/**
	 * Returns the flag computed in the constructor; no server request is made.
	 */
	boolean getMacroSupported() throws VfsException {
		return this.m_isMacroSupported;
	}

	Map getListCollectionReportOptions() throws VfsException {
		return m_repositoryOptions.getFunctionalityOptions(VfsRepositoryOptions.Functionality.LIST_COLLECTION_REPORT);
	}

	public boolean isFunctionalitySupported(VfsRepositoryFunctionality functionality) throws VfsException {
		return isFunctionalitySupported(functionality, null);
	}
	
	/**
	 * Replaces the cached functionality set with the server's answer for the given
	 * functionalities, passed by their toString names.
	 */
	public void fetchFunctionalities(VfsRepositoryFunctionality[] repfunctionalities) throws VfsException{
		IRepositoryOptions  opts = RepositoryOptionsAccess.getInstance();
		List functionalityList = new ArrayList();
		for(int i=0; i<repfunctionalities.length;i++){
			functionalityList.add(repfunctionalities[i].toString());
		}
		try{
		m_functionalitySet = opts.getFunctionalitySet(m_repositoryRootLocator.getConnectionTemplateId(),functionalityList);
		}catch(VcmFailure e){
			throw new VfsException("Determination of the DTR-Server functionalites failed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Matches the functionality by its toString name against the cached set. Every required option
	 * must be present. A null or empty options array accepts on the name alone, and an unknown
	 * functionality gives false.
	 */
	public boolean functionalitySupported(VfsRepositoryFunctionality functionality, VfsRepositoryFunctionalityOption[] requiredOptions) {
		for (int i = 0; i < m_functionalitySet.length; i++) {
			IRepositoryFunctionality dvFunctionality = m_functionalitySet[i];
			if (dvFunctionality.getName().equals(functionality.toString())) {
				if(requiredOptions != null){
					for(int j=0;j<requiredOptions.length; j++){
						if(!dvFunctionality.containsOption(requiredOptions[j].toString()))
							return false;
					}
					return true;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * MACRO and MULTI_EXPAND are answered from the constructor flags and ignore requiredOptions.
	 * Every other functionality is asked from the server on each call, with the same option rules
	 * as functionalitySupported.
	 */
	public boolean isFunctionalitySupported(VfsRepositoryFunctionality functionality, VfsRepositoryFunctionalityOption[] requiredOptions) throws VfsException {
		if(functionality==VfsRepositoryFunctionality.MACRO)
			return m_isMacroSupported;
		if(functionality==VfsRepositoryFunctionality.MULTI_EXPAND)
			return m_isMultiExpandSupported;
		IRepositoryOptions  opts = RepositoryOptionsAccess.getInstance();

		try {
			IRepositoryFunctionality dvFunct = opts.
				getFunctionality(m_repositoryRootLocator.getConnectionTemplateId(), functionality.toString());
			if(dvFunct!=null){
				if(requiredOptions != null){
					for(int i=0;i<requiredOptions.length; i++)
						if(!dvFunct.containsOption(requiredOptions[i].toString()))
							return false;
					return true;
				}
				return true;
			}
			return false;
		} catch(VcmFailure e){
			throw new VfsException("Determination of the DTR-Server functionalites failed: " + e.getMessage(), e);
		}

	}

	/**
	 * Creates a VfsVersionSetGroup on the special version-set-group path for the name. The
	 * connection identifier carries only the template id.
	 */
	public IVfsVersionSetGroup getVersionSetGroupByName(String name) throws VfsException {
        IXcmResourceFactory locatorFactory = XCMFactoryManager.getXCMInstance().getXcmLocatorFactory();
		try {
			return new VfsVersionSetGroup(this, 
				locatorFactory.createVersionSetGroup(
					new ConnectionIdentifier(getConnectionTemplateId(), null, null), 
					VfsSpecialPaths.getAbsoluteRemotePathVersionSetGroup(this, name)));
		} catch (VcmFailure e) {
			throw new VfsException("Loading of a VersionSetgroup with name <" + name + "> failed. " + e.getMessage(), e);
		}
	}

	public IVfsVersionCollection[] getWorkspacesBy(IVfsSelectionConditionsForWorkspaces conditions) throws VfsException {
        ((VfsVersionSetSelectionConditionForWsp)conditions).getAsWorkspaceQuery();
		try {
			// The workspace report is rooted at the path part of this repository's URL. Each
			// workspace it returns is wrapped in a VfsVersionCollection.
			IWorkspaceReport rep = XcmReportFactory.getInstance().createWorkspaceReport(new ConnectionIdentifier(m_repositoryRootLocator.getConnectionTemplateId(), null, null), new URL(getUrl()).getPath());
			IWorkspace[] retDv = rep.select(((VfsVersionSetSelectionConditionForWsp)conditions).getAsWorkspaceQuery());
			IVfsVersionCollection[] ret = new IVfsVersionCollection[retDv.length];
			for(int i=0;i<retDv.length;i++){
				ret[i] = new VfsVersionCollection(retDv[i], this);
			}
			return ret;
		} catch (VcmFailure e) {
			throw new VfsException("searching for workspaces failed: "+e.getMessage(), e);
		} catch (MalformedURLException e) {
			throw new VfsException("searching for workspaces failed: "+e.getMessage(), e);
		}
	}

	/**
	 * The specification's properties are requested by their qualified names. The conditions must
	 * be a VfsVersionSetSelectionConditionForVs, since they are cast to it to get the activity
	 * query.
	 */
	public IVfsVersionSet[] getVersionSetsBy(IVfsSelectionConditionsForVersionSets conditions, IVfsPropertiesSpecification specification) throws VfsException {
        IVfsPropertySpecification[] props = specification.getProperties();
        String[] specs = new String[props.length];
        for (int i = 0;i<props.length;i++){
            specs[i] = props[i].getQualifiedPropertyName();
        }
        IActivityQuery q = ((VfsVersionSetSelectionConditionForVs)conditions).getAsActivityQuery();
		return (IVfsVersionSet[]) VfsActivity.getActivities(this, q, specs, false);
	}

    public boolean isEmptyDeadPropertySupported() {
        return m_isEmptyDeadPropertySupported;
    }

    /**
     * Reads the XCM max-request-content-length property of "/" on this connection on the first
     * call. A missing property leaves the value at 0, so the read is repeated on the next call. A
     * value that is not a decimal integer throws NumberFormatException.
     */
    public int getMaxRequestContentLength() throws VcmFailure {
        if (m_maxRequestContentLength == 0) { // determine it lazily
            IResourceFactory resourceFactory = ResourceFactoryManager.getInstance().getProxyFactory();
            IResource rootResource = resourceFactory.createResource(m_repositoryRootLocator.getConnectionTemplateId(), "/");
            IProperty property = rootResource.getProperty(XCM.MAX_REQUEST_CONTENT_LENGTH.qualifiedName);
            String value = (property == null ? null : property.getValue());
            m_maxRequestContentLength = (value==null? 0 : Integer.parseInt(value));
        }
        return m_maxRequestContentLength;
    }
}
