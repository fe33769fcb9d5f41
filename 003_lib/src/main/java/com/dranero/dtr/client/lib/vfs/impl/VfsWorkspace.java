/*
 * Models one repository workspace as a folder item of the versioned file system and carries out
 * workspace-wide operations against the DeltaV layer. Static factory methods validate the DeltaV
 * resource and then either reuse the repository's cached instance or build a new one. The
 * constructor sets up the activity report and its open and closed queries, which must exist before
 * open activities are loaded. Open activities are cached per workspace by absolute remote path,
 * while activities without elements sit in the repository's empty-activity set; they move between
 * the two as elements appear or vanish, and the default and current activity are tracked beside
 * them. Bulk checkout, edit, delete and uncheckout validate every item first and batch listener
 * events with delayed listening. The immediate delete and discard operations make a dedicated
 * activity, act in it and check it in through checkInSpecialActionActivity, undoing the work and
 * deleting the activity when a step fails.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityIntersectionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.Platform;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsSelectionConditions;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSet;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsChangeModel;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
 */
final class VfsWorkspace extends VfsFolderItem implements IVfsWorkspace {

	/**
	 * Logging location handed to LogUtil whenever an exception is logged or traced in this class.
	 */
	private static final Location LOCATION = Location.getLocation(VfsWorkspace.class);

	/**
	 * Taken from the repository in the constructor; getVersionedFileSystemManager refuses to hand
	 * it out once released, and isReleased treats null as released.
	 */
	private VersionedFileSystemManager m_vfsManager = null;

	/**
	 * Resolved lazily by getChangeModel from a workspace property; null means it has not been
	 * resolved yet.
	 */
	private VfsChangeModel m_changeModel = null; 
	
	/**
	 * Owning repository, which supplies the context, the activity collections and the set of empty
	 * activities shared by all of its workspaces.
	 */
	private VfsRepository m_repository;

	/**
	 * Children from the last refresh; starts as the shared empty array and is replaced by
	 * initializeChildren, removeFolderItems and refreshForMountPointDeletion.
	 */
	private IVfsFolderItem[] m_folderItems = IVfsFolderItem.NO_ITEMS;

	/**
	 * Set only through setCurrentActivity and resetCurrentActivity, and cleared by
	 * checkInSpecialActionActivity when the activity it holds becomes closed.
	 */
	private VfsActivity m_currentActivity = null;
	/**
	 * May be null or refer to an invalid activity; isDefaultActivityInitial treats both cases as
	 * "no default", and getDefaultActivity then creates a fresh one.
	 */
	private VfsActivity m_defaultActivity = null;
	// all open activities of this workspace, keyed by their absolute remote path
	private HashMap m_openActivities = new HashMap();
	/**
	 * Once true, refreshOpenActivitiesFromRepository returns at once. It is set after the first
	 * repository load, after each single-activity refresh and after creating an activity, and it
	 * is never reset in this class.
	 */
	private boolean m_isOpenActivityCacheInitialized = false;
	private HashMap m_closedActivities = new HashMap();
	
	/**
	 * False until initializeChildren runs for the first time; getFolderItems uses it to trigger
	 * the first refresh lazily, and initializeChildren fires change events only on later
	 * refreshes.
	 */
	boolean m_isRefreshedOnce = false;
	/**
	 * One report object serves both the open and the closed query; whichever initializer runs
	 * first creates it for this workspace's connection template id and path.
	 */
	private IActivityReport m_activityReport = null; 
	/**
	 * Selects open activities of this workspace for the current user, narrowed by the client
	 * filter when the context has one.
	 */
	private IActivityQuery m_openActivityQuery = null;
	/**
	 * Selects closed activities of this workspace for the current user; no client filter is
	 * applied.
	 */
	private IActivityQuery m_closedActivityQuery = null;
	
	// collision path -> IVfsIntegrateCollision
	private HashMap m_integrateCollisions = new HashMap();

	/**
	 * Named booleans so the calls to the private getVfsWorkspace read as what they request.
	 */
	private static final boolean USE_FOLDER_ITEM_CACHE = true;
	private static final boolean NOT_USE_FOLDER_ITEM_CACHE = false;
	private static final boolean REFRESH_OPEN_ACTIVITIES = true;
	private static final boolean NOT_REFRESH_OPEN_ACTIVITIES = false;

	/**
	 * Named null, used where a method has no workspace to return.
	 */
	static final VfsWorkspace NULL_WORKSPACE = null;

	/**
	 * The superclass constructor receives the resource and local folder, so the inherited m_dvVcr,
	 * m_localFile and m_locationState are available here. The query setup follows the location
	 * state, and refreshing open activities is optional so that pureCreateVfsWorkspace can build
	 * an instance without querying the repository.
	 */
	private VfsWorkspace(VfsRepository repository, IResource deltaVWorkspaceResource, IVirtualFile localFolder, boolean refreshOpenActivities) throws VfsException {
		super(deltaVWorkspaceResource, localFolder);
		m_vfsManager = repository.getVersionedFileSystemManager();
		m_repository = repository;
		
		// Location state by case: not mounted gives NOT_MOUNTED; a local folder that exists with
		// no resource gives LOCAL_ONLY; a resource whose local folder is missing gives
		// SERVER_ONLY; anything else, for example both present, gives MOUNTED.
		if (!isMounted()) {
			m_locationState = VfsFolderItemLocationState.NOT_MOUNTED;
		} else if (m_localFile.exists() && m_dvVcr == null) {
			m_locationState = VfsFolderItemLocationState.LOCAL_ONLY;	
		} else if (!m_localFile.exists() && m_dvVcr != null) {
			m_locationState = VfsFolderItemLocationState.SERVER_ONLY;
		} else {
			m_locationState = VfsFolderItemLocationState.MOUNTED;		
		}
		// the queries must be set up before the open activities can be refreshed
		initializeOpenActivityReportForWorkspace();
		// The closed query shares the report created just before by the open-query initializer.
		initializeClosedActivityReportForWorkspace();
		// Loads open activities at once for getVfsWorkspace; pureCreateVfsWorkspace passes false
		// and leaves the cache empty and uninitialized.
		if (refreshOpenActivities) {
			refreshOpenActivitiesFromRepository();
		}
	}
	
	/**
	 * Bypasses the folder item cache and skips loading open activities, so each successful call
	 * yields a new instance that is not registered anywhere by this method.
	 */
	static VfsWorkspace pureCreateVfsWorkspace(VfsRepository repository, IResource dvWorkspaceResource, IVirtualFile localFolder) throws VfsException {
		return getVfsWorkspace(repository, dvWorkspaceResource, localFolder, NOT_USE_FOLDER_ITEM_CACHE, NOT_REFRESH_OPEN_ACTIVITIES);		
	}	

	/**
	 * Standard lookup: returns the cached workspace for the resource's persistent URL when one
	 * exists, otherwise builds one and loads its open activities.
	 */
	static VfsWorkspace getVfsWorkspace(VfsRepository repository, IResource dvWorkspaceResource, IVirtualFile localFolder) throws VfsException {
		return getVfsWorkspace(repository, dvWorkspaceResource, localFolder, USE_FOLDER_ITEM_CACHE, REFRESH_OPEN_ACTIVITIES);		
	}
	
	/**
	 * Checks run in a fixed order: null arguments, sentinel resources, a resource that is not a
	 * workspace collection, visibility, and a local file with the workspace's name. The first
	 * three and the last throw; a workspace that is not visible yields null so callers can skip
	 * it.
	 */
	private static VfsWorkspace getVfsWorkspace(VfsRepository repository, IResource dvWorkspaceResource, IVirtualFile localFolder, boolean useFolderItemCache, boolean refreshOpenActivities) throws VfsException {
		if (repository == null || dvWorkspaceResource == null || localFolder == null) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, (localFolder != null ? localFolder.getAbsolutePath() : "<null local path>"), "Internal error");
			throw new VfsException("Internal error: factory method call with null resource");
		}
		// The NULL and KEEP sentinels mark missing or unchanged resources and cannot stand for a
		// real workspace.
		if (dvWorkspaceResource == VfsFolderItem.NULL_DELTAV_RESOURCE || dvWorkspaceResource == VfsFolderItem.KEEP_DELTAV_RESOURCE) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, localFolder.getAbsolutePath(), "Internal error");
			throw new VfsException("Internal error: invalid DeltaV workspace");
		}
		try {
			// Both the collection test and the workspace test can contact the server, so a
			// VcmFailure from either is reported as a category lookup failure.
			if (!dvWorkspaceResource.isCollection() || !dvWorkspaceResource.getAsCollection().isWorkspace()) {
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, localFolder.getAbsolutePath(), "Internal error");
				throw new VfsException("Internal error: invalid DeltaV workspace");
			}
		} catch (VcmFailure vcmFailure) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, localFolder.getAbsolutePath(), "Get category (collection, workspace, ...) of DeltaV resource failed - " + vcmFailure.getMessage());
			throw new VfsException("Get category (collection, workspace, ...) of DeltaV resource failed", vcmFailure);			
		}
		try {
			// Visibility is judged from a remote locator built from the connection template id,
			// decoded path and canonical path; either failure type turns into a null result
			// instead of an exception.
			checkIsVisible(repository.getContext(), new VfsRemoteLocator(dvWorkspaceResource.getConnectionTemplID(), dvWorkspaceResource.getDecodedPath(), dvWorkspaceResource.getCanonicalPath()), dvWorkspaceResource.getName());
		} catch (VcmFailure e) {
			// an invisible workspace is skipped instead of failing the whole lookup
			LogUtil.logCaughtException(LOCATION, e);
			return null;
		} catch (VfsException e) {
			Logbook.getInfoChapter(Logbook.LOG_ONLY).println(e.getMessage());
			return null;
		}
		// Sentinel local files are not real files and skip this test; a regular file where the
		// workspace folder belongs is a name clash.
		if (localFolder != VfsFolderItem.NULL_LOCAL_FILE && localFolder != VfsFolderItem.KEEP_LOCAL_FILE && localFolder.isFile()) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, localFolder.getAbsolutePath(), "Name clash between local file and remote workspace");
			throw new VfsException("Name clash between local file and remote workspace: " + localFolder.getAbsolutePath());
		}
		VfsWorkspace workspace = null;
		// Only the cached variant looks here; with no cache every call falls through to
		// construction.
		if (useFolderItemCache) {
			FolderItemCache cache = repository.getFolderItemCache();
			if (cache == null) {
				// Without a folder item cache, a new instance is built below on every call.
			} else {
				workspace = cache.getWorkspace(dvWorkspaceResource.getPersistentURL());
			}
		}
		if (workspace == null) {
			// On a new instance, KEEP_LOCAL_FILE means "derive it": the local path is computed
			// from the resource and context, and when no path can be derived the workspace gets
			// NULL_LOCAL_FILE.
			if (localFolder == VfsFolderItem.KEEP_LOCAL_FILE) {
				String absoluteLocalPath = getAbsoluteLocalPath(localFolder, dvWorkspaceResource, 
					repository.getContext(), VfsFolderItemCategory.WORKSPACE);
				if (absoluteLocalPath != null) {
					localFolder = repository.getContext().getFileService().constructFile(absoluteLocalPath); 
				} else {
					localFolder = VfsFolderItem.NULL_LOCAL_FILE;
				}
			}
			// refreshOpenActivities reaches the constructor unchanged, so only the cached variant
			// loads open activities during construction.
			workspace = new VfsWorkspace(repository, dvWorkspaceResource, localFolder, refreshOpenActivities); 
		} else {
			// update the references of the cached workspace
			workspace.m_dvVcr = dvWorkspaceResource;
			// For a cached instance NULL_LOCAL_FILE clears the local file, KEEP_LOCAL_FILE leaves
			// it as it was and any other file replaces it; the location state computed at
			// construction is not recalculated on this path.
			if (localFolder == VfsFolderItem.NULL_LOCAL_FILE) {
				workspace.m_localFile = null;
			} else if (localFolder != VfsFolderItem.KEEP_LOCAL_FILE) {
				workspace.m_localFile = localFolder;			
			}
		}
		return workspace;
	}
	
	/**
	 * A workspace is its own workspace, which lets shared folder item code ask any item for its
	 * workspace.
	 */
	IVfsWorkspace getWorkspace() {
		return this;
	}

	/**
	 * Shared report used by the open and closed queries; null only before the constructor's
	 * initializers have run.
	 */
	IActivityReport getActivityReport() {
		return m_activityReport;
	}
	
	IActivityQuery getOpenActivityQuery() {
		return m_openActivityQuery;
	}
	/**
	 * The composite definition lives in VfsActivity and fixes which activity details the
	 * open-activity report returns.
	 */
	ActivityCompositeDef getOpenActivityCompositeDef() {
		return VfsActivity.OPEN_ACTIVITY_COMPOSITE_DEF;
	}
	
	IActivityQuery getClosedActivityQuery() {
		return m_closedActivityQuery;
	}
	/**
	 * Definition used only by the composite branch of refreshClosedActivitiesFromRepository.
	 */
	ActivityCompositeDef getClosedActivityCompositeDef() {
		return VfsActivity.CLOSED_ACTIVITY_COMPOSITE_DEF;
	}

	/**
	 * Marks the open-activity cache as loaded, so later refreshOpenActivitiesFromRepository calls
	 * do not query the repository again.
	 */
	void setOpenActivityCacheInitialized() {
		m_isOpenActivityCacheInitialized = true;
	}
	
	boolean isOpenActivityCacheInitialized() {
		return m_isOpenActivityCacheInitialized;
	}
	/**
	 * Runs the open-activity report once per workspace instance and fills the cache from its
	 * result. A 404 status leaves the composites null, which refreshActivityCache treats as empty,
	 * and the cache is still marked loaded; any other failure throws before the flag is set, so a
	 * later call retries.
	 */
	void refreshOpenActivitiesFromRepository() throws VfsException {
		if (isOpenActivityCacheInitialized()) {
			return;
		}
		IActivityComposite[] activityComposites = null; 
		try {
			activityComposites = m_activityReport.select(m_openActivityQuery, getOpenActivityCompositeDef());
		} catch (VcmFailure vcmFailure) {
			// A 404 status counts as "no open activities" instead of a failure.
			if (vcmFailure.getStatusCode() != 404) {
				throw new VfsException("Activity report (get open activities for current workspace and user) failed", vcmFailure);
			}
		}
		refreshActivityCache(activityComposites);
		// Reached only after refreshActivityCache has processed every composite without throwing.
		setOpenActivityCacheInitialized();
	}
    	
	/**
	 * Builds the query for open activities of this workspace and the current user. It leaves the
	 * cache flag alone; loading happens in refreshOpenActivitiesFromRepository.
	 */
	private void initializeOpenActivityReportForWorkspace() throws VfsException { 
		// The report is created only when missing, so both initializers share a single report.
		if (m_activityReport == null) {
			m_activityReport = ActivityReportFactory.getInstance().createReport(getConnectionTemplateId(), getPath());
		} 
		m_openActivityQuery = ActivityReportFactory.getInstance().createQuery();
		m_openActivityQuery.setWorkspace(m_dvVcr.getDecodedPath());
		// The user name is looked up for the repository's connection template id, so the query
		// follows whoever is logged on to that connection.
		m_openActivityQuery.setUser(getContext().getUserName(m_repository.getConnectionTemplateId()));
		m_openActivityQuery.setOpenedOnly(true);
		// With a client filter, only activities whose client ID property equals the filter value
		// are returned; without one, the query is not narrowed by client.
		if (getContext().getClientFilter() != null) {
			IProperty clientIDProperty = PropertyFactoryAccess.getFactory().createStringProperty(VfsXcmClientProperty.getNamespacePrefix(), VfsXcmClientProperty.CLIENT_ID.getPropertyName(), getContext().getClientFilter());
			m_openActivityQuery.addPropertyEqualsConstraint(clientIDProperty);
		}
		// the open activity cache is not initialized here
	}
	
    /**
     * Same setup as the open query but restricted to closed activities and without the client
     * filter constraint.
     */
    private void initializeClosedActivityReportForWorkspace() throws VfsException { 
    	if (m_activityReport == null) {
    		m_activityReport = ActivityReportFactory.getInstance().createReport(getConnectionTemplateId(), getPath());
    	} 
    	m_closedActivityQuery = ActivityReportFactory.getInstance().createQuery();
    	m_closedActivityQuery.setWorkspace(m_dvVcr.getDecodedPath());
    	m_closedActivityQuery.setUser(getContext().getUserName(m_repository.getConnectionTemplateId()));
    	m_closedActivityQuery.setClosedOnly(true);
    }
	
    /**
     * Closed activities are not cached; they are retrieved from the repository 
     * each time they are needed.
     */
    Collection refreshClosedActivitiesFromRepository() throws VfsException {
    	// With lazy_retrieval true the report returns bare activities and VfsActivity builds the
    	// VFS objects from them; the other branch would fetch composites that include their
    	// elements.
    	final boolean lazy_retrieval=true;
    	Collection vfsActivities;
    	if (lazy_retrieval){
			// Starts as an empty array so a 404 from the report yields an empty collection instead
			// of a null.
			IActivity dvActivities[] = new IActivity[0];
			try {
				dvActivities = m_activityReport.select(m_closedActivityQuery);
			} catch (VcmFailure vcmFailure) {
				if (vcmFailure.getStatusCode() != 404) {
					throw new VfsException("Activity report (get closed activities for current workspace and user) failed", vcmFailure);
				}
			}
			// Closed activities are rebuilt on every call and are not stored in any field of this
			// workspace.
			vfsActivities = refreshClosedActivityCache(dvActivities, this);
    	}
		else{
			IActivityComposite[] activityComposites = null;
			try {
				activityComposites = m_activityReport.select(m_closedActivityQuery, getClosedActivityCompositeDef());
			} catch (VcmFailure vcmFailure) {
				if (vcmFailure.getStatusCode() != 404) {
					throw new VfsException("Activity report (get closed activities for current workspace and user) failed", vcmFailure);
				}
			}
			vfsActivities = refreshClosedActivityCache(activityComposites, this);
    	}
  		return vfsActivities;
    }
    
    /**
     * Builds one new VfsActivity per composite, in report order, fills its elements from the
     * closed composite and binds it to the given workspace. Nothing is cached, so every call
     * creates fresh objects.
     */
    Collection refreshClosedActivityCache(IActivityComposite[] activityComposites, IVfsWorkspace vfsWorkspace) throws VfsException {
    	ArrayList vfsActivities = new ArrayList(activityComposites.length);
    	for (int i=0; i<activityComposites.length; i++){
    		IActivity dvActivity = activityComposites[i].getActivity();
			VfsActivity vfsActivity = new VfsActivity(m_repository, dvActivity);
    		vfsActivity.refreshElementsFromClosedActivity(activityComposites[i]);
    		vfsActivity.setWorkspaceForClosedActivity(vfsWorkspace);
    		vfsActivities.add(vfsActivity);
		}
    	return vfsActivities;
    }
        
    /**
     * Wraps the array as a fixed-size list and lets VfsActivity resolve the closed VFS activities
     * through the repository.
     */
    Collection refreshClosedActivityCache(IActivity[] dvActivities, IVfsWorkspace vfsRetrievingWorkspace) throws VfsException {
    	List visibleClosedDvActivities = Arrays.asList(dvActivities);
    	return VfsActivity.getClosedVfsActivities((VfsRepository)getRepository(), visibleClosedDvActivities); 
    }
    
	/**
	 * Processes every visible composite even when one fails. Only the last VfsException is kept,
	 * and it is wrapped and thrown after the loop, so one broken activity neither hides the others
	 * nor stops their refresh.
	 */
	void refreshActivityCache(IActivityComposite[] activityComposites) throws VfsException {
		if (activityComposites == null || activityComposites.length == 0) {
			return;
		}
		ArrayList vfsActivities = new ArrayList(activityComposites.length);
		VfsException exception = null;
		for (int i = 0; i < activityComposites.length; i++) {
			// Activities that fail the client or workspace filter are only logged and never enter
			// any cache.
			if (!VfsActivity.isDvActivityVisible(m_repository, activityComposites[i].getActivity(), this)) {
				// activity not visible for client / workspace filter
				Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Filtered out activity: " + VfsActivity.getIdentifyingString(activityComposites[i].getActivity()));
			} else {
				try {				
					vfsActivities.add(refreshActivityCache(activityComposites[i]));
				} 
				catch (VfsException e) {
					// Overwrites any earlier failure; the exception thrown after the loop carries
					// only the last one as its cause.
					exception = e;
				}
			}
		}
		if (exception != null) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, "Refreshing open activities on workspace failed");
			throw new VfsException("Refreshing open activities on workspace"
				+ " failed: " + getAbsoluteRemotePath(), exception);
		}
	}
		 
	/**
	 * Refreshes one open activity and keeps each activity object in exactly one place. An existing
	 * object is reused from the open cache or the repository's empty set, so references held
	 * elsewhere stay valid. After the elements are refreshed, an emptied cached activity leaves
	 * the open cache, a formerly empty one that gained elements joins it, and a new activity goes
	 * to whichever place matches its contents.
	 */
	VfsActivity refreshActivityCache(IActivityComposite activityComposite) throws VfsException {
		IActivity dvActivity = activityComposite.getActivity();						
		boolean foundOpenActivity = false;
		boolean foundEmptyActivity = false;
		// search for the same activity in the open and empty activity caches
		VfsActivity vfsActivity = (VfsActivity)m_openActivities.get(dvActivity.getDecodedPath());
		if (vfsActivity != null) { 
			foundOpenActivity = true;
		} else {
			vfsActivity = ((VfsRepository)getRepository()).getEmptyActivity(dvActivity.getDecodedPath());
			if (vfsActivity != null) {
				foundEmptyActivity = true;
			}
		}
		if (foundOpenActivity || foundEmptyActivity) {
			// A reused object gets the freshly reported DeltaV activity before its elements are
			// refreshed from the same composite.
			vfsActivity.setDeltaVActivity(dvActivity);
		} else {
			vfsActivity = new VfsActivity(m_repository, dvActivity);
		}
		vfsActivity.refreshElementsFromOpenActivity(this, activityComposite);
		if (foundOpenActivity) {
			// removeActivityFromOpenActivityCache moves an open, empty activity back into the
			// repository's empty set.
			if (vfsActivity.isEmpty()) {
				removeActivityFromOpenActivityCache(vfsActivity);
			}
		} else if (foundEmptyActivity) {
			if (!vfsActivity.isEmpty()) {
				// addActivityToOpenActivityCache also removes the activity from the repository's
				// empty set, so it is never in both.
				addActivityToOpenActivityCache(vfsActivity);
			}
		} else {
			if (vfsActivity.isEmpty()) {
				m_repository.addEmptyActivity(vfsActivity);
			} else {
				addActivityToOpenActivityCache(vfsActivity);
			}
		}
		// A default activity found in the repository becomes this workspace's default without
		// being marked again.
		if (vfsActivity.isDvActivityDefaultActivity()) {
			initializeDefaultActivityOnWorkspace(vfsActivity);
		}
		// Set here as well, so a single-activity refresh also stops later full reloads.
		setOpenActivityCacheInitialized();
		return vfsActivity;
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getActionsForCurrentState()
	 */
	public VfsActionOnFolderItem[] getActionsForCurrentState() {
		// The allowed actions come from a shared feature object that judges this workspace's
		// current state.
		getVfsManager().checkState();
		return getVfsManager().getAllowedActionsFeature().getAllowedActionsForCurrentState(this);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getDescription()
	 */
	public String getDescription() throws VfsException {
		// Reads the DAV comment property; failures are rewrapped with a workspace-specific
		// message.
		getVfsManager().checkState();
		String comment = null;
		try {
			IVfsProperty prop = getProperty(DAV.COMMENT.qualifiedName);
			comment = prop.getValue();
		} catch (VfsException e) {
			throw new VfsException("Getting description workspace failed", e);
		}
		return comment;
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getChangeModel()
	 */	
	public VfsChangeModel getChangeModel() throws VfsException {
		// Resolved at most once while it succeeds. A missing property gives UNKNOWN_CM; a property
		// whose value is neither the XCM nor the UCM constant leaves the field null, so that null
		// is returned and the lookup repeats on the next call.
		getVfsManager().checkState();
		if (m_changeModel == null) {
			IProperty deltaVProperty;
			try {
				deltaVProperty = m_dvVcr.getProperty(VfsXcmProperty.CHANGE_MODEL_PROPERTY_NAME.getCompletePropertyName());
			} catch (VcmFailure vcmFailure) {
				throw new VfsException("Getting change model failed.", vcmFailure);
			}
			if (deltaVProperty != null) {
				String changeModel = deltaVProperty.getValue();
				if (changeModel != null) {
					if (changeModel.equals(VfsXcmProperty.CHANGE_MODEL_XCM)) {
						m_changeModel = VfsChangeModel.XCM;
					} else if (changeModel.equals(VfsXcmProperty.CHANGE_MODEL_UCM)) {
						m_changeModel = VfsChangeModel.UCM;
					}
				}
			} else {
				m_changeModel = VfsChangeModel.UNKNOWN_CM;
			}
		}
		return m_changeModel;
	}
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getRepository()
	 */
	public IVfsRepository getRepository() {
		// Checks the manager state like every public entry point here.
		getVfsManager().checkState();
		return m_repository;
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsFolderItem#getContext()
	 */
	public IVfsContext getContext() {
		// The context comes from the repository, so all workspaces of one repository share it.
		getVfsManager().checkState();
		return m_repository.getContext();
	}
		
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty(String name, String value) throws VfsException {
		// The modifiability failure is wrapped, recorded as a failed action and rethrown;
		// otherwise the properties feature performs the write.
		getVfsManager().checkState();
		VfsException e;
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Changing properties is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		getVfsManager().getPropertiesFeature().setProperty(this, name, value);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#removeProperty(java.lang.String)
	 */
	public void removeProperty(String name) throws VfsException {
		// Same guard as setProperty, but the property is removed directly from the newest DeltaV
		// resource through the inherited helper.
		getVfsManager().checkState();
		VfsException e;
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Changing of properties is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		internalRemoveProperty(getNewestDeltaVResource(), name);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#refreshFolderItems()
	 */
	public IVfsFolderItem[] refreshFolderItems() throws VfsException {
		getVfsManager().checkState();
		// open activities are refreshed first, so that current activity, default activity 
		// and activity cache are up to date
		refreshOpenActivitiesFromRepository();
		// Stores the refreshed children and returns them; initializeChildren also decides whether
		// a change event is fired.
		return initializeChildren(FolderUtil.getRefreshedFolderItems(this, false));
	}

	/**
	 * Replaces the children and fires at most one "added or removed" event, and none on the first
	 * refresh. For old {A, B} and new {A, C}, A is removed from the old set, C is not found, so
	 * the event fires and the method returns. For old {A, B} and new {A}, B remains in the set and
	 * the event fires after the loop. Identical contents fire nothing. Items are matched through
	 * HashSet equality.
	 */
	IVfsFolderItem[] initializeChildren(IVfsFolderItem[] newFolderItems) {
		HashSet oldFolderItems = new HashSet(Arrays.asList(m_folderItems));
		// Read before the flag is set, since the flag decides whether the old and new children are
		// compared at all.
		boolean wasRefreshedOnce = m_isRefreshedOnce;
		m_folderItems = newFolderItems; 
		m_isRefreshedOnce = true;
		if (wasRefreshedOnce) {
			// fire an event if the new folder items differ from the old ones
			for (int i = 0; i < m_folderItems.length; i++) {
				IVfsFolderItem folderItem = m_folderItems[i];
				if (!oldFolderItems.remove(folderItem)) {
					getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
					// Returning right after the first difference keeps the event to a single
					// firing per refresh.
					return m_folderItems;
				}
			}
			if (!oldFolderItems.isEmpty()) {
				getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
			}
		}
		return m_folderItems;
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getFolderItems()
	 */
	public IVfsFolderItem[] getFolderItems() {
		// The first call triggers a refresh. A failure is logged and not thrown, so the caller
		// gets the array currently held, which is the initial empty array if no refresh has
		// succeeded.
		getVfsManager().checkState();
		if (!m_isRefreshedOnce) {
			try {
				refreshFolderItems();
			} catch (VfsException ignoreAlreadyLogged) {
				Logbook.getErrorChapter().println(ignoreAlreadyLogged.getMessage());
				LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
			}
		}
		return m_folderItems;
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#createActivity(java.lang.String)
	 */	
	public IVfsActivity createActivity(String name) throws VfsException {
		// The caller's name is used only as display name. createActivityWithName receives a
		// generated name and first sets that name as display name; setDisplayName then replaces it
		// with the caller's value, which may be null or empty here.
		getVfsManager().checkState();
		VfsException e;
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Creating activity is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}	
		// the given name is used as display name, the activity name is generated
		String activityName;
		activityName = VfsActivity.generateNameForActivityInWorkspace(this);
		String displayName;
		displayName = name;
		
		IVfsActivity activity = createActivityWithName(activityName);
		activity.setDisplayName(displayName);
		// After this point refreshOpenActivitiesFromRepository no longer queries the repository
		// for this workspace instance.
		setOpenActivityCacheInitialized();
		return activity;
	}	
		
	/**
	 * Creates the DeltaV activity inside the first activity collection of the repository and wraps
	 * it. A null or empty name is replaced by a generated one; a given name is validated and also
	 * becomes the display name. The new activity has no elements yet, so it starts in the
	 * repository's empty set, receives the initial client properties and is announced through an
	 * activity-created event.
	 */
	private IVfsActivity createActivityWithName(String name) throws VfsException {
		VfsException e;
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Creating activity is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}	
		String activityName;
		String displayName = null;
		if (name == null || name.length() == 0) {
			activityName = VfsActivity.generateNameForActivityInWorkspace(this);
		} else {
			// Validation throws for names that VfsActivity does not accept, before anything is
			// created on the server.
			VfsActivity.checkActivityName(name, true);
			activityName = name;
			displayName = name;
		}
		IActivityCollection[] dvActivityCollections = new IActivityCollection[0];
		try {
			// Only the first returned collection is used below; the code expects at least one
			// entry.
			dvActivityCollections = ((VfsRepository)getRepository()).getActivityCollections();
		} catch (VfsException e1) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, (VfsFolderItem)null, "Creating activity failed: "+ displayName	+ " ( " + activityName	+ " ) - " + e1.getMessage());
			throw new VfsException("Get folders containing activities failed", e1);
		}
		// a GUID is appended to ensure a unique activity path
		String guid= Platform.getPlatform().createGuid();
		String decodedActivityPath;
		// The GUID suffix keeps paths unique when names repeat. A collection path "/acts/" with
		// name "fix" gives "/acts/fix_<guid>"; "/acts" without a trailing slash gets the slash
		// inserted and gives the same result.
		if (dvActivityCollections[0].getDecodedPath().endsWith("/")) {
			decodedActivityPath = dvActivityCollections[0].getDecodedPath() + activityName + '_' + guid;
		} else {
			decodedActivityPath = dvActivityCollections[0].getDecodedPath() + '/' + activityName + '_' + guid;
		}
		// Used only in log and error messages. Display name "My change" with name "c1" gives "My
		// change ( c1_<guid> ) "; when the two are equal or there is no display name, just
		// "c1_<guid>".
		String activityString
			= displayName != null && !displayName.equals(activityName)
				? (displayName + " ( " + activityName	+ '_' + guid + " ) ")
				: (activityName	+ '_' + guid);
		IPersistentResourceFactory factory = ResourceFactoryManager.getInstance().getPersistenceFactory();
		IActivity dvActivity;
		try {
			dvActivity = factory.createActivity(
				m_dvVcr.getConnectionTemplID(), decodedActivityPath);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SUCCEEDED, (VfsFolderItem)null, "Created activity " + activityString);
		} catch (VcmFailure vcmFailure) {
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, (VfsFolderItem)null, "Creating activity failed: " + activityString	+ " - " + vcmFailure.getMessage());
			throw new VfsException("Creating activity failed", vcmFailure);
		}
		// Only a caller-supplied name is written as display name; a generated name leaves the
		// DeltaV display name unset here.
		if (displayName != null) {
			try {
				dvActivity.setDisplayName(displayName);
				// The refresh reloads the activity after the display name has been written to it.
				dvActivity.refresh();
			} catch (VcmFailure vcmFailure) {
				throw new VfsException("Refresh new activity failed: " + activityString, vcmFailure);
			}
		}
		VfsActivity activity = new VfsActivity(m_repository, dvActivity);
		// New activities have no elements, so they begin in the repository's empty set; they move
		// to the open cache once elements are added.
		m_repository.addEmptyActivity(activity);
		activity.setInitialSetOfClientProperties(this);
		getVfsManager().fireEventActivityCreated(activity);
		return activity;
	}
	
	/**
	 * Creates the dedicated activity used by the immediate delete, discard and undelete
	 * operations. The name is generated from the prefix, and the display name falls back to the
	 * default when the given one is null or empty; for example "" with default "Immediate
	 * hierarchical deletion" yields that default. The description is set only when non-empty.
	 */
	VfsActivity createActivity(String namePrefix, String displayName, String defaultDisplayName, String description) throws VfsException {
		String activityName = VfsActivity.generateNameForActivityInWorkspace(this, namePrefix);
		VfsActivity activity = (VfsActivity)createActivityWithName(activityName);

		setOpenActivityCacheInitialized();		
		
		String finalDisplayName = displayName != null && displayName.length() > 0 ? displayName : defaultDisplayName; 
		activity.setDisplayName(finalDisplayName);
		if (description != null && description.length() > 0) {
			activity.setDescription(description);
		}
		
		return activity;
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getEmptyActivities()
	 */	
	public IVfsActivity[] getEmptyActivities() throws VfsException {
		// The repository holds empty activities of all its workspaces; only those whose XCM client
		// workspace is this very instance are returned.
		getVfsManager().checkState();
		IVfsActivity[] allEmptyActivities = m_repository.getEmptyActivities();
		ArrayList emptyActivities = new ArrayList();
		for (int i = 0; i < allEmptyActivities.length; i++) {
			VfsActivity activity = (VfsActivity)allEmptyActivities[i];
			if (activity.getXcmClientWorkspace() == this) {
				emptyActivities.add(activity);
			}
		}			
		return (IVfsActivity[])emptyActivities.toArray(ACTIVITIES);
	}
	
	/**
	 * Shared zero-length array passed to toArray only to fix the element type of the result.
	 */
	private static final IVfsActivity[] ACTIVITIES = new IVfsActivity[0];
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getOpenActivities(java.lang.String)
	 */
	public IVfsActivity[] getOpenActivities(String displayName) throws VfsException {
		// Searches only the open-activity cache, with exact, case-sensitive comparison; several
		// activities can share a display name and all are returned. A null name raises
		// IllegalStateException.
		getVfsManager().checkState();
		if (displayName == null) {
			throw new IllegalStateException("Null dipslay name parameter");
		}
		ArrayList activities = new ArrayList();
		Iterator openActivityIterator = m_openActivities.values().iterator();
		while (openActivityIterator.hasNext()) {
			IVfsActivity activity = (IVfsActivity)openActivityIterator.next();
			if (displayName.equals(activity.getDisplayName())) {
				activities.add(activity);
			}
		}	
		return (IVfsActivity[])activities.toArray(ACTIVITIES);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getClosedActivities(java.lang.String)
	 */	
	public IVfsActivity[] getClosedActivities(String displayName) throws VfsException {
		getVfsManager().checkState();
		if (displayName == null) {
			throw new IllegalStateException("Null dipslay name parameter");
		}
		throw new UnsupportedOperationException("Method is not yet realized");
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getCurrentActivity()
	 */
	public IVfsActivity getCurrentActivity() {
		// May return null when no current activity was set or it was cleared after check-in.
		getVfsManager().checkState();
		return m_currentActivity;
	}
	
	/**
	 * Accepts null, which clears the current activity; any other value must be a VfsActivity
	 * because of the cast.
	 */
	void setCurrentActivity(IVfsActivity activity) {
		m_currentActivity = (VfsActivity)activity;
	}
	
	void resetCurrentActivity() {
		m_currentActivity = null;
	}
	
	/**
	 * True when there is no usable default, meaning none was ever set or the one held has become
	 * invalid; closed activities are not taken into account here.
	 */
	boolean isDefaultActivityInitial() {
		return m_defaultActivity == null || m_defaultActivity.isInvalid();
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getDefaultActivity()
	 */
	public IVfsActivity getDefaultActivity() throws VfsException {
		// A missing, invalid or closed default is replaced by a newly created one, so this call
		// can create an activity on the server.
		getVfsManager().checkState();
		if (m_defaultActivity == null || m_defaultActivity.isInvalid() || !m_defaultActivity.isOpen()) {
			createDefaultActivity();
		}
		return m_defaultActivity;
	}
	
	/**
	 * Returns the field as it is, without the state check and without creating anything; may be
	 * null, invalid or closed.
	 */
	IVfsActivity pureGetDefaultActivity() {
		return m_defaultActivity;
	}
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#createDefaultActivity()
	 */
	public IVfsActivity createDefaultActivity() throws VfsException {
		// The old default is unmarked before the new one is created. If creation fails the field
		// stays null and the wrapped exception is thrown.
		getVfsManager().checkState();
		resetDefaultActivity();
		String currentDefaultActivityName = VfsActivity.generateNameForDefaultActivityInWorkspace(this);
		try {
			m_defaultActivity = (VfsActivity)createActivityWithName(currentDefaultActivityName);
		} catch (VfsException e) {
			throw new VfsException("Create default activity of workspace failed", e); 
		}
		m_defaultActivity.markAsDefaultActivity();
		return m_defaultActivity;	
	}		

	/**
	 * Used while loading open activities for one that the repository already reports as default,
	 * so it is not marked again.
	 */
	void initializeDefaultActivityOnWorkspace(IVfsActivity activity) {
		m_defaultActivity = (VfsActivity)activity;
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#setDefaultActivity(com.dranero.dtr.client.lib.vfs.IVfsActivity)
	 */
	public void setDefaultActivity(IVfsActivity activity) throws VfsException {
		// Checks run in order: manager state, same manager, same workspace, modifiability, null,
		// open. Only then is the previous default unmarked and the new one marked.
		getVfsManager().checkState();
		checkParameterState(activity);
		((VfsActivity)activity).checkWorkspace(this);
		VfsException e;
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Setting default activity is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		if (activity == null) {
			throw new IllegalArgumentException("Internal error: Null argument for parameter 'activity'");
		}
		if (!activity.isOpen()) {
			throw new VfsException("Activity is closed");
		}		
		// Unmarks the previous default first, so at most one activity of this workspace carries
		// the default mark.
		resetDefaultActivity();
		m_defaultActivity = (VfsActivity)activity;
		m_defaultActivity.markAsDefaultActivity();
	}
	
	/**
	 * The mark is removed only from a default that is still valid and open; the field is cleared
	 * in every case.
	 */
	void resetDefaultActivity() throws VfsException {
		if (m_defaultActivity != null && !m_defaultActivity.isInvalid() && m_defaultActivity.isOpen()) {
			m_defaultActivity.unmarkAsDefaultActivity();
		}
		m_defaultActivity = null;
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getActivities(com.dranero.dtr.client.lib.vfs.VfsActivityState)
	 */	
	public IVfsActivity[] getActivities(VfsActivityState state) throws VfsException {
		// OPEN returns a snapshot of the cache in HashMap order; every other state queries the
		// repository again on each call.
		getVfsManager().checkState();
		if (state == VfsActivityState.OPEN) {
			return(IVfsActivity[])m_openActivities.values().toArray(ACTIVITIES);
		} else {
			// closed activities are not cached, they are always retrieved from the repository
			Collection closedActivities = refreshClosedActivitiesFromRepository();
			return (IVfsActivity[])closedActivities.toArray(ACTIVITIES);
		}
	}
    	
	/**
	 * Finds the activity behind an integration sequence number. The integration object at the
	 * derived remote path is read, the first child of its source vset property gives the activity
	 * path, and a proxy for that path is wrapped and bound to this workspace as a closed activity.
	 * An activity without a workspace is rejected.
	 */
	private IVfsActivity getActivity(int integrationSequenceNumber) throws VfsException {
		getVfsManager().checkState();
		String absoluteRemotePathOfIntegration = VfsSpecialPaths.getAbsoluteRemotePathForIntegrationObject(this, integrationSequenceNumber);
		IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
		IResource dvResource;
		IProperty sourceVset;
		String absoluteRemotePathOfActivity;
		IActivity dvActivity;
		try {
			dvResource
				= proxyFactory.createResource(getConnectionTemplateId(), absoluteRemotePathOfIntegration, PathEncodingFlag.DECODED);
			sourceVset 
				= dvResource.getProperty(VfsXcmProperty.SOURCE_VSET.getCompletePropertyName());			
			// Only the first child of the source vset property is read, so only one activity is
			// resolved per integration object.
			absoluteRemotePathOfActivity = sourceVset.getFirstChild().getValue();
			dvActivity
				= proxyFactory.createActivity(getConnectionTemplateId(), absoluteRemotePathOfActivity, PathEncodingFlag.DECODED);
			VfsActivity vfsActivity = new VfsActivity(m_repository, dvActivity);
			// The workspace is read before setWorkspaceForClosedActivity binds this one.
			if (vfsActivity.getWorkspace() == null) {
				throw new VfsException("Found integration object for empty activity ( "
					+ vfsActivity.getIdentifyingString() + " ): " + absoluteRemotePathOfIntegration);
			}
			vfsActivity.setWorkspaceForClosedActivity(this);
			return vfsActivity;
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Getting activity for given ISN " + integrationSequenceNumber
				+ " from workspace " + this + " failed " + " (" + vcmFailure.getMessage() + ")", vcmFailure);
		}
	}
		
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
	 */ 
	public int getLatestIntegrationSequenceNumber() throws VfsException {
		// Parses the LAST_ISN property as a decimal int, so "42" gives 42. A non-numeric or
		// missing value makes parseInt throw NumberFormatException, which becomes a VfsException
		// naming the bad value.
		getVfsManager().checkState();
		String value = getProperty(VfsXcmProperty.LAST_ISN.getCompletePropertyName()).getValue();
		int isn = 0;
		try {
			isn = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new VfsException("Illegal ISN number: " + value, e);
		}	
		return isn;
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
	 */
	public void removeFromClient() throws VfsException {
		// Removing the workspace from the client is carried out by the shared sync/remove feature.
		getVfsManager().checkState();
		getVfsManager().getSyncRemoveFeature().removeFromClient(this);
	}

	/**
	 * Taken from the DeltaV resource on each call, so it follows whatever resource the workspace
	 * currently holds.
	 */
	int getConnectionTemplateId() {
		return m_dvVcr.getConnectionTemplID();
	}
	
	/**
	 * Only activities with elements may enter the open cache. Adding removes the activity from the
	 * repository's empty set, stores it by absolute remote path (replacing an entry with the same
	 * path) and registers this workspace on the activity.
	 */
	void addActivityToOpenActivityCache(IVfsActivity activity)
		throws VfsException {
			
		if (activity.isEmpty()) {
			throw new VfsException("Changelist is empty.");
		}
		m_repository.removeEmptyActivity(activity);
		m_openActivities.put(activity.getAbsoluteRemotePath(), activity);
		((VfsActivity)activity).addWorkspace(this);
	}

	/**
	 * An open, empty activity goes back to the repository's empty set and drops this workspace; a
	 * closed or non-empty one is only removed from the map.
	 */
	void removeActivityFromOpenActivityCache(IVfsActivity activity) throws VfsException {
		if (activity.isOpen() && activity.isEmpty()) {
			m_repository.addEmptyActivity(activity);
			((VfsActivity)activity).removeWorkspace(this);
		}
		m_openActivities.remove(activity.getAbsoluteRemotePath());
	}

	/**
	 * Looks only at the open cache; returns null for activities that are not cached, including
	 * empty or closed ones.
	 */
	VfsActivity getActivityFromCache(String absoluteRemotePath) {
		return (VfsActivity)m_openActivities.get(absoluteRemotePath);
	}	

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getBrowsePath()
	 */
	public String getBrowsePath() throws VfsException {
		// Finds the first browse root with the same connection template whose path is a plain
		// string prefix of this workspace's path, and cuts the prefix while keeping its final "/".
		// Root "/ws/" and path "/ws/a/b/" give substring(3), which is "/a/b/". With no match the
		// result is null.
		getVfsManager().checkState();
		IVfsRemoteLocator[] rootLocators = getContext().getBrowseRootRemoteLocators();
		int connectionTemplateId = m_dvVcr.getConnectionTemplID();
		for (int i=0; i<rootLocators.length; i++) {
			IVfsRemoteLocator rootLocator = rootLocators[i];
			if (rootLocator.getConnectionTemplateId() == connectionTemplateId 
				&& getPath().startsWith(rootLocator.getAbsoluteRemotePath())) {
				return getPath().substring(rootLocator.getAbsoluteRemotePath().length() - 1); // leave '/'
			}
		}
		return null;
	}
	
	/**
	 * Converts the held resource to its workspace view; a server failure is wrapped in a
	 * VfsException.
	 */
	IWorkspace getDvWorkspace() throws VfsException {
		try {
			return m_dvVcr.getAsCollection().getAsWorkspace();
		} catch (VcmFailure vcmFailure) {
			throw new VfsException("Get DeltaV workspace failed", vcmFailure);
		}
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
	 */
	public IVfsFolder createSubFolder(String name) {
		// Reports failure only by returning null; it never throws a VfsException. A non-modifiable
		// workspace, a local file with the same name and any exception during creation all lead to
		// null, with the exception logged.
		getVfsManager().checkState();
		VfsException e;
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Creating folder is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			return null;
		}
		try {
			// The name is appended directly to getPath(), without an extra separator.
			String decodedPath = getPath() + name;
			ICollection collection = ResourceFactoryManager.getInstance().getPersistenceFactory().createCollection(m_dvVcr.getConnectionTemplID(), decodedPath);
			IVirtualFile localFile = Util.getLocalFile(getContext(), m_localFile, collection.getName(), m_dvVcr.getConnectionTemplID(), m_dvVcr.getCanonicalPath());
			VfsActivityRecordedFolderItem folderItem = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(this, collection.getAsVersionControlled(), localFile);
			// A null folder view means the new item was not created as a folder because of a local
			// file with the same name.
			if (folderItem.asFolder() == null) {
				e =  new VfsException("Create subfolder failed because of local file with same name");
				e.printStackTrace();
				return null;
			}
			// The refresh makes the new folder appear among the children and fires the change
			// event before it is returned.
			refreshFolderItems();
			return folderItem.asFolder();
		} catch (Exception x) {
			LogUtil.logException(LOCATION, x);
		}
		return null;
	}

	/**
	 * Same lookup as getActivityFromCache, typed as the interface.
	 */
	IVfsActivity getOpenActivityByAbsoluteRemotePath(String absoluteRemotePath) {
		return (IVfsActivity)m_openActivities.get(absoluteRemotePath);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getActivityByName(java.lang.String)
	 */ 
	public IVfsActivity getActivityByName(String name) throws VfsException { 
		// The name is turned into a remote path by the repository; the open cache is tried first,
		// then the repository. An unknown activity or one belonging to another workspace gives
		// null; a null or empty name raises IllegalArgumentException.
		getVfsManager().checkState();
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("Null name parameter");
		}
		String absoluteRemotePath 
			= m_repository.computeAbsoluteRemotePathOfActivity(name);
		IVfsActivity activity = (VfsActivity)m_openActivities.get(absoluteRemotePath);
		if (activity == null) {
			activity = m_repository.getActivityFromRepository(absoluteRemotePath);
		}
		if (activity == null || activity.getWorkspace() != this) {
			return null;
		}
		return activity;
	}	

	/**
	 * Reports whether a valid default is held, without creating one as getDefaultActivity would.
	 */
	public boolean doesDefaultActivityExist() {
		getVfsManager().checkState();
		return !isDefaultActivityInitial();
	}
	
	public IVfsIntegrateCollision[] getIntegrateCollisions() {
		getVfsManager().checkState();
		// Snapshot in HashMap order; later changes to the cache do not affect the returned array.
		return (IVfsIntegrateCollision[]) m_integrateCollisions.values().toArray(new IVfsIntegrateCollision[m_integrateCollisions.size()]);
	}
	
	public IVfsIntegrateCollision getIntegrateCollision(String collisionPath) {
		getVfsManager().checkState();
		// The path is given a trailing separator so it matches how addToIntegrateCollisionCache
		// stores keys; "/a/b" and "/a/b/" find the same entry.
		return (IVfsIntegrateCollision) m_integrateCollisions.get(PathUtilities.assureTrailingSeparator(collisionPath, PathUtilities.REMOTE_FILESERVICE));
	}
	
	public boolean hasIntegrateCollision() {
		getVfsManager().checkState();
		// True as soon as at least one collision is cached.
		if (m_integrateCollisions.size() > 0) {
			return true;
		}
		
		return false;		
	}
	
	/**
	 * Adds an IntegrateCollision to this workspace
	 * @param collision The added collision
	 */
	public void addToIntegrateCollisionCache(IVfsIntegrateCollision collision) {
		// A second collision with the same path, with or without trailing separator, replaces the
		// first.
		String key = PathUtilities.assureTrailingSeparator(collision.getPath(), PathUtilities.REMOTE_FILESERVICE);
		m_integrateCollisions.put(key, collision);
	}
	
	/**
	 * Clears the IntegrateCollision cache
	 */
	void clearCollisionCache() {
		m_integrateCollisions.clear();
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
	 */
	public boolean isEmpty() throws VfsException {
		// The repository is consulted only when no children are held; with cached children the
		// answer is false without a refresh. An empty cache is refreshed once and rechecked.
		getVfsManager().checkState();
		if (m_folderItems.length == 0) {
			// refresh once to make sure the workspace is really empty
			refreshFolderItems();
			if (m_folderItems.length == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
	 */
	public void syncToDate(Calendar vfsCal) throws VfsException {
		getVfsManager().checkState();
		// Syncing up to the given calendar point is carried out by the shared sync/remove feature.
		getVfsManager().getSyncRemoveFeature().syncToCalendar(this, vfsCal);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
	 */
	public void syncForce() throws VfsException {
		getVfsManager().checkState();
		// syncForce passes true as the first flag, syncPreview true as the second, and plain sync
		// false for both.
		getVfsManager().getSyncRemoveFeature().sync(this, true, false);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#syncPreview()
	 */
	public void syncPreview() throws VfsException {
		getVfsManager().checkState();
		getVfsManager().getSyncRemoveFeature().sync(this, false, true);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
	 */
	public void sync() throws VfsException {
		getVfsManager().checkState();
		getVfsManager().getSyncRemoveFeature().sync(this, false, false);
	}

	public IVersionedFileSystemManager getVersionedFileSystemManager() {
		// explicit released check, because the manager is compared with those of parameters
		if (m_vfsManager != null && !m_vfsManager.isReleased()) {
			return m_vfsManager;
		} else {
			throw new IllegalStateException("Versioned file system manager was released");
		}
	}

	/**
	 * Managers are compared by identity, so an activity from another manager instance is rejected
	 * even if it describes the same repository.
	 */
	void checkParameterState(IVfsActivity activity) {
		if (activity.getVersionedFileSystemManager() != getVersionedFileSystemManager()) {
			throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
		}
	}
	
	/**
	 * The collision is judged by the manager of its workspace.
	 */
	void checkParameterState(IVfsIntegrateCollision integrateCollision) {
		if (integrateCollision.getWorkspace().getVersionedFileSystemManager() != getVersionedFileSystemManager()) {
			throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
		}
	}

        
    /**
     * Getter for property creationDate.
     * @return Value of property creationDate.
     */
    public Date getCreationDate() throws VfsException {
 		// Returns null when the workspace has no DeltaV resource; a server failure is wrapped in a
 		// VfsException.
 		getVfsManager().checkState();
        Date date=null;
        if (m_dvVcr!=null) {
            try {
                date=m_dvVcr.created();
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Getting creation date failed.", vcmFailure);
            }
        }
        return date;
    }
    
    /**
     * Getter for property creatorName.
     * @return Value of property creatorName.
     */
    public String getCreatorName() throws VfsException {
 		// Same pattern as getCreationDate, reading the author of the resource.
 		getVfsManager().checkState();
        String creator=null;
        if (m_dvVcr!=null) {
            try {
                creator = m_dvVcr.getAuthor();
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Getting creator name failed.", vcmFailure);
            }
        }
        return creator;
    }

	void checkParameterState(IVfsActivityRecordedFolderItem[] folderItems) {
		// A null array passes without any check.
		if (folderItems != null) {
			// checking stops at the first null entry
			for (int i = 0; i < folderItems.length && folderItems[i] != null; i++) {
				if (folderItems[i].getVersionedFileSystemManager() != getVersionedFileSystemManager()) {
					throw new IllegalArgumentException("Internal error: parameter with different versioned file system manager");
				}
			}
		}
	}
    
    /**
     * Validates everything before changing anything: manager, workspace of the activity, workspace
     * of each item, modifiability. Null items are only logged and skipped. Folders are processed
     * with the given depth, other items singly. A per-item failure is logged and the loop goes on,
     * but a cancellation category or a canceled monitor rethrows and ends the loop.
     */
    public void createAndCheckout(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth) throws VfsException {
 		getVfsManager().checkState(); 
		checkParameterState(activity);
		checkParameterState(folderItems);
		try {
			((VfsActivity)activity).checkWorkspace(this);
		} catch (VfsException e) {
			VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, activity, e.getMessage());
			throw e;
		}		
		for (int i = 0; i < folderItems.length; i++) {
			if (folderItems[i] == null) {
				LogUtil.logException(LOCATION, new IllegalArgumentException("Internal error: null folder item"));
			} else if (folderItems[i].getWorkspace() != this) {
				throw new VfsException("Folder item from another workspace cannot be checked out in activity from workspace " + getBrowsePath());
			}
		}
		VfsException e;
		try {			
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.ADD, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
		// Delayed listening is started only if it was off, and the finally block stops it only in
		// that case, so a nested call does not end an outer caller's batching.
		boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
		if (!wasInternalDelayedListeningTurnedOn) {
			listenerHandler.startVfsInternalDelayedListening();
		}
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
		try {						
			// traversal is aborted only when the operation is canceled
			for (int i = 0; i < folderItems.length; i++) {
				IVfsActivityRecordedFolderItem folderItem = folderItems[i];
				if (folderItem != null) {
					IVfsFolder folder = folderItem.asFolder();
					if (folder != null) {
						try {
							folder.createAndCheckout(activity, depth);
						} catch (VfsException ignoreAlreadyLogged) {
							// Cancellation, a veto or a canceled monitor rethrows; any other
							// failure counts as already logged and the next item is processed.
							if (ignoreAlreadyLogged.getCategory() == VfsExceptionCategory.OPERATION_CANCELED
								|| ignoreAlreadyLogged.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO
								|| currentProgressMonitor.isCanceled()) {
								throw ignoreAlreadyLogged;
							} else {
								LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
							}
						}
					} else {
						try {
							folderItem.createAndCheckout(activity);
						} catch (VfsException ignoreAlreadyLogged) {
							if (ignoreAlreadyLogged.getCategory() == VfsExceptionCategory.OPERATION_CANCELED
								|| ignoreAlreadyLogged.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO
								|| currentProgressMonitor.isCanceled()) {
								throw ignoreAlreadyLogged;
							} else {
								LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
							}
						}
					}
				}
			}
		} finally {
			if (!wasInternalDelayedListeningTurnedOn) {
				listenerHandler.stopVfsInternalDelayedListening();
			}			
		}		
    }
    
	/**
	 * Runs as one progress task with cancellation enabled; onTaskEnd is always called at the end.
	 * A failure caused by cancellation is logged and the method returns normally; any other
	 * failure is rethrown after the action log has been corrected.
	 */
	public void checkoutAndEdit(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, int depth, boolean exclusive) throws VfsException {
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();
		VfsActionOnFolderItem m_action = exclusive ? VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE : VfsActionOnFolderItem.CHECKOUT_FOR_EDIT;
		// the amount of work is unknown for infinite depth or for a folder checked out with depth
		int totalWork = depth != Integer.MAX_VALUE && (!(folderItems[0] instanceof IVfsFolder) || depth == 0) ? folderItems.length : -1;
		currentProgressMonitor.onTaskBegin(m_action.getText(), totalWork);
		currentProgressMonitor.enableCancellation(true);
		try {
			for (int i = 0; i < folderItems.length; i++) {
				if (folderItems[i] == null) {
					Exception e = new IllegalArgumentException("Internal error: null folder item");
					LogUtil.logCaughtException(LOCATION, e);			
				} else if (folderItems[i].getWorkspace() != this) {
					VfsException e = new VfsException("Folder item from another workspace cannot be checked out in activity from workspace " + getBrowsePath());
					VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, e.getMessage());
					throw e;
				}
			}
			try {			
				checkIsModifiable();
			} catch (VfsException ex) {
				VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
				VfsActionRecorder.log(VfsActionType.EDIT, VfsActionStatus.FAILED, this, e.getMessage());
				throw e;
			}
			
			VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
			boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
			if (!wasInternalDelayedListeningTurnedOn) {
				listenerHandler.startVfsInternalDelayedListening();
			}
			try {						
				for (int i = 0; i < folderItems.length; i++) {
					if (folderItems[i] != null) {
						// files and exclusively checked-out folders without depth are checked out directly,
						// other folders propagate the depth
						if (((folderItems[i] instanceof IVfsFolder) && (exclusive == true) && (depth == 0)) || (folderItems[i] instanceof IVfsFile)) {
							try {
								folderItems[i].checkOutForEdit(activity, exclusive);
							} catch (VfsException e) {
								if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED
									|| e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO
									|| currentProgressMonitor.isCanceled()) {
									throw e;
								} else {
									LogUtil.logCaughtException(LOCATION, e);
								}
							}
						} else {
							((IVfsFolder) folderItems[i]).checkOutForEdit(activity, depth, exclusive);
						}
					}
				}
			} catch (VfsException e) {
				// Reached by rethrown cancellations and by failures from folder checkouts, which
				// have no per-item handler and so end the loop; listeners are told about a
				// cancellation before the exception leaves.
				currentProgressMonitor.checkIfCanceledAndNotify();
				throw e;
			} finally {
				// failed action entries of folder items that are checked out after all are marked as succeeded
				if (!((VfsActivity) activity).isInvalid()) {
					// The activity is reloaded from the server. For every element now
					// CHECKED_OUT_FOR_EDIT, failed action entries whose item path matches
					// case-insensitively are replaced in place by a SUCCEEDED copy, so an item
					// that failed at first but ended up checked out is reported as done.
					IVfsActivityElement[] elements = ((VfsActivity)activity).refreshOpenActivityAndActivityElements();
					for (int i = 0; i < elements.length; i++) {
						VfsActionRecorder actionRecorder = VfsActionRecorder.getInstance();
						ArrayList list = actionRecorder.getAllActionEntries();
						if (elements[i].getAsActivityRecordedFolderItem().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
							for (int j = 0; j < list.size(); j++) {
								IVfsActionRecorder.ActionEntry entry = (IVfsActionRecorder.ActionEntry) list.get(j);
								Object object = entry.getInvolvedObject();
								if (object instanceof IVfsActivityRecordedFolderItem
									&& entry.getStatus() == VfsActionStatus.FAILED
									&& elements[i].getAsActivityRecordedFolderItem().getAbsoluteRemotePath().equalsIgnoreCase(((IVfsActivityRecordedFolderItem)object).getAbsoluteRemotePath())) {
									IVfsActionRecorder.ActionEntry newEntry = 
											new VfsActionEntry(entry.getType(), VfsActionStatus.SUCCEEDED, elements[i].getAsActivityRecordedFolderItem(), entry.getDetails(),  entry.getInvolvedType());
									// Replacing at the same index keeps the order of the action
									// log and keeps the loop index valid.
									list.remove(j);
									list.add(j, newEntry);
								}
							}
						}						
					}
				}
				if (!wasInternalDelayedListeningTurnedOn) {
					listenerHandler.stopVfsInternalDelayedListening();
				}			
			}
		} catch (VfsException e) {
			LogUtil.logCaughtException(LOCATION, e);
			// A canceled run is logged to the error chapter together with any cancellation reason
			// and ends without an exception.
			if (currentProgressMonitor.isCanceled()) {
				VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
				Logbook.getErrorChapter().println(VfsActionType.EDIT.toString() + " (FAILED: " 
						+ (currentProgressMonitor.getCancellationReason() == null
							? ex.getMessage()
							: ex.getMessage() + " " + currentProgressMonitor.getCancellationReason() +  ")"));
				return;
			}
			throw e;
		} finally {
			// Runs on every path, including the early return after cancellation.
			currentProgressMonitor.onTaskEnd();
		}
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#checkoutAndDelete(com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem[], com.dranero.dtr.client.lib.vfs.IVfsActivity)
	 */
	public IVfsActivityRecordedFolderItem[] checkoutAndDelete(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity) throws VfsException {
		// Returns the items whose checkout-and-delete failed. The state and parameter checks run
		// inside the progress task, so onTaskEnd runs even when they fail. On cancellation the
		// method logs and still returns the failures gathered so far instead of throwing.
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();	
		currentProgressMonitor.onTaskBegin(VfsActionOnFolderItem.CHECKOUT_AND_DELETE.getText(), folderItems.length);
		currentProgressMonitor.enableCancellation(true);
		ArrayList failedFolderItems = new ArrayList();
		try {
			getVfsManager().checkState();
			checkParameterState(activity);
			checkParameterState(folderItems);
			try {
				((VfsActivity)activity).checkWorkspace(this);
			} catch (VfsException e) {
				VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
				throw e;
			}		
			for (int i = 0; i < folderItems.length; i++) {
				if (folderItems[i] == null) {
					Exception e = new IllegalArgumentException("Internal error: null folder item");
					LogUtil.logCaughtException(LOCATION, e);			
				} else if (folderItems[i].getWorkspace() != this) {
					VfsException e = new VfsException("Folder item from another workspace cannot be checked out in activity from workspace " + getBrowsePath());
					VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
					throw e;
				}
			}
			try {			
				checkIsModifiable();
			} catch (VfsException ex) {
				VfsException e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
				VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
				throw e;
			}
			VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
			boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
			if (!wasInternalDelayedListeningTurnedOn) {
				listenerHandler.startVfsInternalDelayedListening();
			}
			try {				
				for (int i = 0; i < folderItems.length; i++) {
					VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)folderItems[i];
					if (folderItem != null) {
						try {
							folderItem.checkOutAndDelete(activity, false, false);
						} catch (VfsException e) {
							if (e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED
								|| e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO
								|| currentProgressMonitor.isCanceled()) {
								throw e;
							} else {
								LogUtil.logCaughtException(LOCATION, e);
								// A failed item is recorded in the result and the next one is
								// processed.
								failedFolderItems.add(folderItem);
							}
						}
					}	
				}
			} catch (VfsException e) {
				currentProgressMonitor.checkIfCanceledAndNotify();
				throw e;
			} finally {
				// failed action entries of folder items that are checked out after all are marked as succeeded
				if (!((VfsActivity) activity).isInvalid()) {
					IVfsActivityElement[] elements = ((VfsActivity)activity).refreshOpenActivityAndActivityElements();
					for (int i = 0; i < elements.length; i++) {
						VfsActionRecorder actionRecorder = VfsActionRecorder.getInstance();
						ArrayList list = actionRecorder.getAllActionEntries();
						// Unlike checkoutAndEdit, elements checked out for delete or for edit both
						// count as successful here.
						if (elements[i].getAsActivityRecordedFolderItem().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE
							|| elements[i].getAsActivityRecordedFolderItem().getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT) {
							for (int j = 0; j < list.size(); j++) {
								IVfsActionRecorder.ActionEntry entry = (IVfsActionRecorder.ActionEntry) list.get(j);
								Object object = entry.getInvolvedObject();
								if (object instanceof IVfsActivityRecordedFolderItem
									&& entry.getStatus() == VfsActionStatus.FAILED
									&& elements[i].getAsActivityRecordedFolderItem().getAbsoluteRemotePath().equalsIgnoreCase(((IVfsActivityRecordedFolderItem)object).getAbsoluteRemotePath())) {
									IVfsActionRecorder.ActionEntry newEntry = 
											new VfsActionEntry(entry.getType(), VfsActionStatus.SUCCEEDED, elements[i].getAsActivityRecordedFolderItem(), entry.getDetails(),  entry.getInvolvedType());
									list.remove(j);
									list.add(j, newEntry);
								}
							}
						}						
					}
				}
				if (!wasInternalDelayedListeningTurnedOn) {
					listenerHandler.stopVfsInternalDelayedListening();
				}			
			}
		} catch (VfsException e) {
			LogUtil.logCaughtException(LOCATION, e);
			// Only a canceled monitor suppresses the exception; after logging, control falls
			// through to return the failed items.
			if (!currentProgressMonitor.isCanceled()) throw e;
			VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
			Logbook.getErrorChapter().println(VfsActionType.DELETE.toString() + " (FAILED: " 
					+ (currentProgressMonitor.getCancellationReason() == null
						? ex.getMessage()
						: ex.getMessage() + " " + currentProgressMonitor.getCancellationReason() + ")"));
		} finally {
			currentProgressMonitor.onTaskEnd();
		}
		return (IVfsActivityRecordedFolderItem[]) failedFolderItems.toArray(new IVfsActivityRecordedFolderItem[failedFolderItems.size()]);
	}
	
	 /**
	  * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#uncheckout(com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem[], com.dranero.dtr.client.lib.vfs.IVfsActivity, boolean)
	  */
	public IVfsActivityRecordedFolderItem[] uncheckout(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, boolean removeFilesFromClient) throws VfsException {
		// Validates like the other bulk operations but has no progress task of its own. The
		// monitor is checked before each item, the local-disc action depends on
		// removeFilesFromClient, and the items that failed are returned. Cancellation ends the
		// method with an exception.
		getVfsManager().checkState();
		checkParameterState(activity);
		checkParameterState(folderItems);
		try {
			((VfsActivity)activity).checkWorkspace(this);
		} catch (VfsException e) {
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}		
		for (int i = 0; i < folderItems.length; i++) {
			if (folderItems[i] == null) {
				Exception e = new IllegalArgumentException("Internal error: null folder item");
				LogUtil.logCaughtException(LOCATION, e);			
			} else if (folderItems[i].getWorkspace() != this) {
				VfsException e = new VfsException("Folder item from another workspace cannot be checked out in activity from workspace " + getBrowsePath());
				VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
				throw e;
			}
		}		
		try {			
			checkIsModifiable();
		} catch (VfsException ex) {
			VfsException e = new VfsException("Uncheckout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
		boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
		if (!wasInternalDelayedListeningTurnedOn) {
			listenerHandler.startVfsInternalDelayedListening();
		}
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();			
		ArrayList failedFolderItems = new ArrayList();	
		try {				
			for (int i = 0; i < folderItems.length; i++) { 
				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)folderItems[i];
				if (folderItem != null) {		
			        try {
						// Once canceled, the next item is logged as failed and an
						// OPERATION_CANCELED exception is thrown, which the handler below
						// rethrows, ending the loop.
						if (!currentProgressMonitor.isCanceled()) {
				   			currentProgressMonitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
				   			currentProgressMonitor.onSubTaskBegin(folderItem.getName());
							// true removes the local files; false resyncs the checked-out file
							// version on disk.
							folderItem.uncheckout(activity, removeFilesFromClient ? VfsActivityRecordedFolderItem.ActionOnLocalDisc.REMOVE_FILE_FROM_CLIENT : VfsActivityRecordedFolderItem.ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
						} else {
							VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
							VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItem, currentProgressMonitor.getCancellationReason() == null
										? e.getMessage()
										: e.getMessage() + currentProgressMonitor.getCancellationReason());
							throw e;
						}
			        } catch (VfsException ignoreAlreadyLogged) {
						if (ignoreAlreadyLogged.getCategory() == VfsExceptionCategory.OPERATION_CANCELED
							|| ignoreAlreadyLogged.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO
							|| currentProgressMonitor.isCanceled()) {
							throw ignoreAlreadyLogged;
						} else {
							LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
							// Other failures are collected and returned; processing continues with
							// the next item.
							failedFolderItems.add(folderItem);
						}
			        }
				}
			}
		} finally {
			if (!wasInternalDelayedListeningTurnedOn) {
				listenerHandler.stopVfsInternalDelayedListening();
			}
		}
		return (IVfsActivityRecordedFolderItem[]) failedFolderItems.toArray(new IVfsActivityRecordedFolderItem[failedFolderItems.size()]);
	}

 	/**
 	 * Removes the given items from the children without firing a change event.
 	 */
 	void removeFolderItems(Map folderItems) {
	    m_folderItems = FolderUtil.removeFolderItems(m_folderItems, folderItems);
	}
	
	public IVfsActivity[] getClosedActivitiesBy(String user, Date from, Date to) throws VfsException {
		getVfsManager().checkState();
		// Plain query: no additional properties and the false flag passed to the repository.
		return ((VfsRepository)getRepository()).getClosedActivitiesBy(this, user, from, to, VfsActivity.EMPTY_PROPERTIES_ARRAY, false);
	}
	
	public IVfsVersionSet[] getVersionSetsBy(String user, Date from, Date to) throws VfsException {
		getVfsManager().checkState();
		// Passes true for returnPropagationLists, no additional properties, false for
		// containingFiles and false for withoutPropagationRequestID, in the positions the
		// deprecated variant names.
		return((VfsRepository)getRepository()).getVersionSetsBy(this, user, from, to, true, VfsActivity.EMPTY_PROPERTIES_ARRAY, false, false);
	}

	public IVfsActivity[] getClosedActivitiesBy(String user, Date from, Date to, String[] additionalProperties, boolean containingFiles) throws VfsException {
		getVfsManager().checkState();
		return ((VfsRepository)getRepository()).getClosedActivitiesBy(this, user, from, to, additionalProperties, containingFiles);
	}

	public IVfsVersionSet[] deprecated_specialGetVersionSetsBy(String user, boolean returnPropagationLists, String[] additionalProperties, boolean containingFiles)
		throws VfsException {
		getVfsManager().checkState();
		// No date bounds, and withoutPropagationRequestID is set to true, unlike getVersionSetsBy.
		Date from = null;
        Date to = null;
        boolean withoutPropagationRequestID = true;
		return ((VfsRepository)getRepository()).getVersionSetsBy(this, user, from, to, returnPropagationLists, additionalProperties, containingFiles, withoutPropagationRequestID);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getClosedActivitiesBy(Date, Date) 
	 */
	public IVfsActivity[] getClosedActivitiesBy(Date from, Date to) throws VfsException {
		getVfsManager().checkState();
		// The user is the one logged on for this workspace's connection template.
		return getClosedActivitiesBy(getContext().getUserName(getConnectionTemplateId()), from, to);
	}
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getVersionSetsBy(Date, Date)
	 */
	public IVfsVersionSet[] getVersionSetsBy(Date from, Date to) throws VfsException {
		getVfsManager().checkState();
		return getVersionSetsBy(getContext().getUserName(getConnectionTemplateId()), from, to);
	}
	/**
	 * Deletes the given folder items in a new activity and checks it in.
	 *
	 * For folders, it only checks whether there is nothing checked out under them
	 * and, unless allowed, no local-only items. For files, no checks are done.
	 */
	public void immediateMassDelete(IVfsActivityRecordedFolderItem[] folderItems, boolean deleteLocalOnlyItems, String activityDisplayName, String activityDescription) throws VfsException {
		// Every check runs before the activity is created, so bad input leaves nothing behind on
		// the server. The modifiability check comes before the empty-list check. After a failed
		// deletion the checkouts are undone and the activity is deleted; on success the activity
		// is checked in without upload.
		getVfsManager().checkState();
		VfsException e;
		try {
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Checkout is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		if (folderItems == null || folderItems.length == 0) {
			IllegalArgumentException iae = new IllegalArgumentException("Internal error: Empty list of folder items given for deletion");
			LogUtil.logException(LOCATION, iae);
			throw iae;
		}
		// Validation and deletion both iterate over the condensed collection, not the raw array.
		Collection condensedFolderItems = VfsFolderItem.condenseFolderItems(folderItems);

		// check call parameters
		for (Iterator it = condensedFolderItems.iterator(); it.hasNext();) {
			IVfsActivityRecordedFolderItem folderItem = (IVfsActivityRecordedFolderItem) it.next();
			String msg;
			if (folderItem.getWorkspace() != this) {
				msg = "Folder item belongs to other workspace";
				VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, folderItem, msg);
				throw new VfsException(msg + ": " + folderItem.getLocalPath());
			}
			// Unmounted items are rejected without an action log entry, unlike the other checks.
			if (folderItem.getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED) {
				throw new VfsException("Folder item is not mounted: " + folderItem.getLocalPath());
			}
			if (folderItem.asFolder() != null) {
				if (getVersionedFileSystemManager().isSomethingCheckedOutUnderFolder(folderItem.asFolder())) { 
					msg = "Folder and subtree cannot be deleted, because there is something checked out";
					VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, folderItem, msg);
					throw new VfsException(msg + ": " + folderItem.getLocalPath());
				}
				if (!deleteLocalOnlyItems && ((VfsFolder)folderItem.asFolder()).hasLocalOnlyFolderItems()) {
					msg = "Folder or subtree contains local only files or folders";
					VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, folderItem, msg);
					throw new VfsException(msg + ": " + folderItem.getLocalPath());
				}
			}
		}

		// The prefix sets the generated activity name; the fallback text is used when the caller
		// gives no display name.
		VfsActivity activity = createActivity("default_hierarchical_deletion", activityDisplayName, "Immediate hierarchical deletion", activityDescription);
		try {
			for (Iterator it = condensedFolderItems.iterator(); it.hasNext();) { 
				IVfsActivityRecordedFolderItem folderItem = (IVfsActivityRecordedFolderItem) it.next();
				// Folders go through the folder-specific routine, which receives
				// deleteLocalOnlyItems; files are checked out and deleted directly.
				if (folderItem.asFolder() != null) {
					((VfsFolder)folderItem.asFolder()).checkOutAndDelete_preliminaryIncompleteImplementation(deleteLocalOnlyItems, activity);
				} else {
					folderItem.checkOutAndDelete(activity);
				}
			}
		} catch (VfsException e1) {
			// undo the checkouts and remove the activity
			activity.uncheckout();
			activity.delete();
			throw e1;
		}
		// Reached only when every item was checked out and deleted without an exception.
		activity.checkInWithoutUpload();
	}
	
	/**
	 * One collision, one activity: discard, then check in. A failure in either step undoes the
	 * discard, deletes the activity and rethrows. After success an activity-state event with OPEN
	 * is fired.
	 */
	public void immediateDiscardCollidingVersion(IVfsIntegrateCollision integrateCollision
		, String activityDisplayName, String activityDescription) throws VfsException {
		VfsActivity activity = createActivity("default_immediate_discard", activityDisplayName, "Immediate discard colliding version", activityDescription);
		try {
			((VfsIntegrateCollision) integrateCollision).discardCollidingVersion(activity, false);
		} catch (VfsException e) {
			integrateCollision.undoDiscardCollidingVersion(activity);
			activity.delete();
			throw e;
		}
		try {
			// A check-in with collisions also counts as failure and triggers the undo.
			checkInSpecialActionActivity(activity);
		} catch (VfsException e) {
			integrateCollision.undoDiscardCollidingVersion(activity);
			activity.delete();
			throw e;
		}
		((VersionedFileSystemManager)getVersionedFileSystemManager()).fireEventActivityStateChanged(activity, VfsActivityState.OPEN);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#immediateMassDiscardCollidingVersion(com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision[], java.lang.String, java.lang.String)
	 */
	public IVfsIntegrateCollision[] immediateMassDiscardCollidingVersion(IVfsIntegrateCollision[] integrateCollisions, String activityDisplayName, String activityDescription)
		throws VfsException {
		// Returns the collisions left unresolved; an empty result means all were resolved. If
		// check-in fails, all valid discards are undone and the whole input array is returned.
		// Example with three collisions where #1 fails its preconditions and #2 fails to discard:
		// valid becomes [0], unresolved [1, 2], and after check-in the result is [c1, c2].
		VfsActivityRecordedFolderItem[] folderItems = new VfsActivityRecordedFolderItem[integrateCollisions.length];
		ArrayList validCollisionsIndex = new ArrayList();
		ArrayList notResolvedCollisionsIndex = new ArrayList();
		// Preconditions are checked before the activity is created, so when all fail no activity
		// is made.
		massCheckPreconditionsForDiscard(integrateCollisions, folderItems, validCollisionsIndex, notResolvedCollisionsIndex, true);
		if (integrateCollisions.length == notResolvedCollisionsIndex.size()) {
			return integrateCollisions;
		}
		VfsActivity activity
					= createActivity("default_immediate_discard", activityDisplayName , "Immediate discard colliding versions", activityDescription);			
		pureDiscardCollidingVersions(activity, integrateCollisions, folderItems, validCollisionsIndex, notResolvedCollisionsIndex);
		// When every discard failed, the empty activity is deleted and the whole input is
		// returned.
		if (integrateCollisions.length == notResolvedCollisionsIndex.size()) {
			activity.delete();
			return integrateCollisions;
		}
		try {
			checkInSpecialActionActivity(activity);
		} catch (VfsException e) {
			// Only indices still in the valid list are undone, since failed discards were already
			// moved out of it.
			for (Iterator it = validCollisionsIndex.iterator(); it.hasNext();) {
				int index = ((Integer)it.next()).intValue();
				IVfsIntegrateCollision collision = integrateCollisions[index];
				collision.undoDiscardCollidingVersion(activity);	
			}
			activity.delete();
			return integrateCollisions;
		}
		((VersionedFileSystemManager)getVersionedFileSystemManager()).fireEventActivityStateChanged(activity, VfsActivityState.OPEN);
		// The result follows the unresolved list: precondition failures first, then failures from
		// the discard phase.
		IVfsIntegrateCollision[] notResolvedCollisions = new IVfsIntegrateCollision[notResolvedCollisionsIndex.size()];
		int i = 0;
		for (Iterator it = notResolvedCollisionsIndex.iterator(); it.hasNext();) {
			int index = ((Integer)it.next()).intValue();
			notResolvedCollisions[i++] = integrateCollisions[index];
		}				
		return notResolvedCollisions;		
	}
		
	/**
	 * Fills folderItems in step with the input, using each collision's active version folder item,
	 * and splits the indices into valid and unresolved lists. Callers must not pass null entries:
	 * checkPreconditionsForDiscard throws IllegalArgumentException for them, which is not caught
	 * here.
	 */
	private void massCheckPreconditionsForDiscard(IVfsIntegrateCollision[] integrateCollisions, VfsActivityRecordedFolderItem[] folderItems, ArrayList validCollisionsIndex, ArrayList notResolvedCollisionsIndex, boolean allowDiscardForNullFolderItem) {
		for (int i = 0; i < integrateCollisions.length; i++) {	
			folderItems[i] = integrateCollisions[i] == null ? null : (VfsActivityRecordedFolderItem)integrateCollisions[i].getActiveVersionFolderItem();
			try {
				checkPreconditionsForDiscard(integrateCollisions[i], folderItems[i], allowDiscardForNullFolderItem);
			} catch (VfsException e) {
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
				notResolvedCollisionsIndex.add(new Integer(i));
				continue;
			}
			validCollisionsIndex.add(new Integer(i));
		}	
	}
	
	/**
	 * Name clashes are solved by deleting the inactive resource, which uses its own activity and
	 * check-in; other collisions are discarded into the shared activity. Any failure moves the
	 * index from the valid list to the unresolved list through the iterator, so the caller's later
	 * undo and result steps see the updated lists.
	 */
	private void pureDiscardCollidingVersions(VfsActivity activity, IVfsIntegrateCollision[] integrateCollisions, VfsActivityRecordedFolderItem[] folderItems, ArrayList validCollisionsIndex, ArrayList notResolvedCollisionsIndex) throws VfsException {
		for (Iterator it = validCollisionsIndex.iterator(); it.hasNext();) {
			Integer index = (Integer)it.next();
			int i = index.intValue();
			IVfsIntegrateCollision collision = integrateCollisions[i];
			if (collision.getCollisionType().equals(VfsCollisionType.NAME_CLASH)) {
				try {
					// The separate activity gets the shared activity's name with "_ NameConflict
					// resolutions" appended as display name and the same description.
					solveNameClashByDeletingInactiveVcr((VfsIntegrateCollision)collision, activity.getName()+"_ NameConflict resolutions", activity.getDescription());	
				} catch (VfsException e) {
					it.remove();
					notResolvedCollisionsIndex.add(index);
					continue;
				}
				try {
					// An event is fired only when the folder item is known; a failing listener is
					// traced at INFO and does not change the outcome.
					if (folderItems[i] != null) {				
						((VersionedFileSystemManager)getVersionedFileSystemManager()).fireEventVersionDiscarded(
							folderItems[i], 
							collision, 
							collision.getCollidingVersion());
					}
				} catch (Exception x) {
					LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
				}
			} else {
				try {
					((VfsIntegrateCollision) collision).discardCollidingVersion(activity, false);
				} catch (VfsException e) {
					it.remove();
					notResolvedCollisionsIndex.add(index);
					try {
						// Partial work of a failed discard is undone; failures of the undo are
						// only traced.
						collision.undoDiscardCollidingVersion(activity);
					} catch (Exception x) {
						LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
					}
				}
			}
		}
	}

	/**
	 * Mirrors pureDiscardCollidingVersions for the active side. For a name clash, the active file
	 * is checked out and deleted in the shared activity, but only if it exists and is not checked
	 * out; otherwise the index moves to the unresolved list.
	 */
	private void pureDiscardActiveVersions(VfsActivity activity, IVfsIntegrateCollision[] integrateCollisions, VfsActivityRecordedFolderItem[] folderItems, ArrayList validCollisionsIndex, ArrayList notResolvedCollisionsIndex) throws VfsException {
		for (Iterator it = validCollisionsIndex.iterator(); it.hasNext();) {
			Integer index = (Integer)it.next();
			int i = index.intValue();
			IVfsIntegrateCollision collision  = integrateCollisions[i];
			// for a name clash the active version's file is checked out and deleted instead
			if (collision.getCollisionType().equals(VfsCollisionType.NAME_CLASH)){
				try {
					IVfsActivityRecordedFolderItem activeResourceFolderItem = collision.getActiveVersionFolderItem();
					if (activeResourceFolderItem != null) {
						// only possible if the active version is not checked out
						if (activeResourceFolderItem.getActivityState().equals(VfsFolderItemActivityState.NOT_CHECKED_OUT)) {
							activeResourceFolderItem.asFile().checkOutAndDelete(activity);				
						} else {
							it.remove();
							notResolvedCollisionsIndex.add(index);
							continue;
						}
					} else {
						it.remove();
						notResolvedCollisionsIndex.add(index);
						continue;
					}	
				} catch (VfsException e) {
					it.remove();
					notResolvedCollisionsIndex.add(index);
					continue;
				}
				try {
					if (folderItems[i] != null) {				
						((VersionedFileSystemManager)getVersionedFileSystemManager()).fireEventVersionDiscarded(
								folderItems[i], 
								collision, 
								collision.getActiveVersion());
					}
				} catch (Exception x) {
					LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
				}
			} else {
				// Other collisions discard the active version in the shared activity; on failure
				// the index is moved and the partial work undone.
				try {
					((VfsIntegrateCollision) collision).discardActiveVersion(activity, false);
				} catch (VfsException e) {
					it.remove();
					notResolvedCollisionsIndex.add(index);
					try {
						collision.undoDiscardActiveVersion(activity);
					} catch (Exception x) {
						LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
					}
				}
			}
		}
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace
	 */
	public void immediateDiscardActiveVersion(IVfsIntegrateCollision integrateCollision
		, String activityDisplayName, String activityDescription) throws VfsException {
		// Same flow as immediateDiscardCollidingVersion but for the active version, with the
		// matching undo.
		VfsActivity activity = createActivity("default_immediate_discard", activityDisplayName, "Immediate discard active version", activityDescription);
		try {
			((VfsIntegrateCollision) integrateCollision).discardActiveVersion(activity, false);
		} catch (VfsException e) {
			integrateCollision.undoDiscardActiveVersion(activity);
			activity.delete();
			throw e;
		}
		try {
			checkInSpecialActionActivity(activity);
		} catch (VfsException e) {
			integrateCollision.undoDiscardActiveVersion(activity);
			activity.delete();
			throw e;
		}
		((VersionedFileSystemManager)getVersionedFileSystemManager()).fireEventActivityStateChanged(activity, VfsActivityState.OPEN);
	}

	/**
	 * Like immediateMassDiscardCollidingVersion, but errors from the discard phase are traced
	 * instead of rethrown, and after check-in the affected folder items are refreshed before the
	 * event fires.
	 */
	public IVfsIntegrateCollision[] immediateMassDiscardActiveVersion(IVfsIntegrateCollision[] integrateCollisions, String activityDisplayName, String activityDescription) throws VfsException {
		VfsActivityRecordedFolderItem[] folderItems = new VfsActivityRecordedFolderItem[integrateCollisions.length];
		ArrayList validCollisionsIndex = new ArrayList(); 
		ArrayList notResolvedCollisionsIndex = new ArrayList();
		massCheckPreconditionsForDiscard(integrateCollisions, folderItems, validCollisionsIndex, notResolvedCollisionsIndex, true);
		if (integrateCollisions.length == notResolvedCollisionsIndex.size()) {
			return integrateCollisions;
		}
		VfsActivity activity
				= createActivity("default_immediate_discard", activityDisplayName , "Immediate discard active version", activityDescription);			
		// Computed before anything is discarded, so it reflects each folder item's location state
		// as it was before the operation.
		ArrayList folderItemsWithDeletionsIndex = computeFolderItemsWithDeletions(integrateCollisions, folderItems, validCollisionsIndex);
		try {
			pureDiscardActiveVersions(activity, integrateCollisions, folderItems, validCollisionsIndex, notResolvedCollisionsIndex);
		} catch (VfsException e1) {
			LogUtil.traceCaughtException(LOCATION, e1, Severity.INFO);
		}
		if (integrateCollisions.length == notResolvedCollisionsIndex.size()) {
			activity.delete();
			return integrateCollisions;
		}		
		try {
			checkInSpecialActionActivity(activity);
		} catch (VfsException e) {
			for (Iterator it = validCollisionsIndex.iterator(); it.hasNext();) {
				int index = ((Integer)it.next()).intValue();
				IVfsIntegrateCollision collision = integrateCollisions[index];
				collision.undoDiscardActiveVersion(activity);	
			}
			activity.delete();
			return integrateCollisions;
		}
		// Runs only after a successful check-in, over the indices still marked valid.
		refreshFolderItemsAfterDiscardActiveVersions(folderItems, validCollisionsIndex, folderItemsWithDeletionsIndex, integrateCollisions);
		((VersionedFileSystemManager)getVersionedFileSystemManager()).fireEventActivityStateChanged(activity, VfsActivityState.OPEN);
		IVfsIntegrateCollision[] notResolvedCollisions = new IVfsIntegrateCollision[notResolvedCollisionsIndex.size()];
		int i = 0;
		for (Iterator it = notResolvedCollisionsIndex.iterator(); it.hasNext();) {
			int index = ((Integer)it.next()).intValue();
			notResolvedCollisions[i++] = integrateCollisions[index];
		}	
		return notResolvedCollisions;
	}

	/**
	 * Refreshes each resolved item itself, unless it was null or deleted before the discard; for
	 * those the parent folder is refreshed instead. Refresh failures do not abort the loop.
	 */
	private void refreshFolderItemsAfterDiscardActiveVersions(VfsActivityRecordedFolderItem[] folderItems, ArrayList discardedFolderItemsIndex, ArrayList folderItemsWithDeletionsIndex, IVfsIntegrateCollision[] integrateCollisions) throws VfsException {
		for (Iterator it = discardedFolderItemsIndex.iterator(); it.hasNext();) {
			Integer index = (Integer)it.next();
			int i = index.intValue();
			IVfsIntegrateCollision collision  = integrateCollisions[i];
			VfsActivityRecordedFolderItem folderItem = folderItems[i];
			if (!folderItemsWithDeletionsIndex.contains(index)) {
				try {
					((VfsIntegrateCollision)collision).refreshFolderItemAfterDiscardActive(folderItem);
				} catch (VfsException e) {
					// failed refreshes do not abort the operation
				}
			} else {
				try {
					((VfsIntegrateCollision)collision).refreshParentFolderAfterDiscardActive(folderItem);
				} catch (VfsException e) {
					// failed refreshes do not abort the operation
				}
			}
		}
	}

	/**
	 * Collects indices of valid collisions whose folder item is null or DELETED.
	 */
	private ArrayList computeFolderItemsWithDeletions(IVfsIntegrateCollision[] integrateCollisions, VfsActivityRecordedFolderItem[] folderItems, ArrayList validCollisionsIndex) {
		ArrayList folderItemsWithDeletionsIndex = new ArrayList();
		for (Iterator it = validCollisionsIndex.iterator(); it.hasNext();) {
			Integer index = (Integer)it.next();			
			int i = index.intValue();
			VfsActivityRecordedFolderItem folderItem = folderItems[i];
			IVfsIntegrateCollision integrateCollision = integrateCollisions[i];
			if (folderItem == null || folderItem.getLocationState() == VfsFolderItemLocationState.DELETED) {
				folderItemsWithDeletionsIndex.add(index);
			}
		}
		return folderItemsWithDeletionsIndex;
	}
			
	/**
	 * Checks the preconditions for all discard operations
	 * @param integrateCollision
	 * @param folderItem
	 * @param allowDiscardForNullFolderItem
	 * @throws VfsException
	 */
	private void checkPreconditionsForDiscard(IVfsIntegrateCollision integrateCollision, VfsActivityRecordedFolderItem folderItem
										, boolean allowDiscardForNullFolderItem) throws VfsException {
 		getVfsManager().checkState();
		VfsException e;
		// A null collision or a collision from another manager raises IllegalArgumentException; a
		// collision from another workspace or a non-modifiable workspace raises VfsException.
		if (integrateCollision == null) {
			IllegalArgumentException iae = new IllegalArgumentException("Null integrate collision as argument for discard");
			LogUtil.logException(LOCATION, iae);
			throw iae;
		}
		checkParameterState(integrateCollision);		
		if (integrateCollision.getWorkspace() != this) {
			e = new VfsException("Folder item belongs to another workspace: " + integrateCollision.getWorkspace().getBrowsePath());
			Logbook.getErrorChapter().println(e.getMessage());
			throw e;
		}
		try {			
			checkIsModifiable();
		} catch (VfsException ex) {
			e = new VfsException("Discard is not allowed because workspace is not modifiable", ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, folderItem, e.getMessage());
			throw e;
		}
	}
	
	
	/**
	 * Checks in the activity with no socket read timeout and restores the old timeout afterwards
	 * in every case. Check-in collisions count as failure. After a successful check-in that closed
	 * the activity, it is cleared as current and as default of its own workspace and removed from
	 * that workspace's open cache and its repository's empty set.
	 */
	private void checkInSpecialActionActivity(VfsActivity activity) throws VfsException {
		IActivity dvActivity = activity.getDeltaVActivity();
		IConnection connection = VfsActivityRecordedFolderItem.getConnection(dvActivity.getConnectionTemplID());
		// The connection is cast to IConnectionTemplate only to read the current read timeout.
		int oldReadTimeout = ((IConnectionTemplate)connection).getSocketReadTimeout();
		final int INFINITE_TIMEOUT=0;
		// In Java sockets a read timeout of 0 means waiting without limit.
		connection.setSocketReadTimeout(INFINITE_TIMEOUT);
		VfsException e;
		try {
			ICheckinCollision[] dvCollisions
				= dvActivity.checkin(2);
			// Any reported collision fails the check-in, even when the server call itself
			// succeeded.
			if (dvCollisions != null && dvCollisions.length > 0) {
				String msg ="Checkin of activity failed due to check-in collisions";
				e = new VfsException(msg + " : " + activity.getIdentifyingString());
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, activity, msg);
				throw e;
			}
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.SUCCEEDED, activity, null);
		} catch (VcmFailure vcmFailure) {
			e = new VfsException("Checkin of activity failed: " + vcmFailure.getMessage(), vcmFailure);
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, activity, e.getMessage());
			throw e;
		} finally {
			connection.setSocketReadTimeout(oldReadTimeout);
		}
		// remove the closed activity from the workspace and repository caches
		if (!activity.isOpen()) {
			// The workspace is taken from the activity, which need not be this instance.
			VfsWorkspace workspace = (VfsWorkspace)activity.getWorkspace();
			if (workspace.getCurrentActivity() == activity) {
				workspace.setCurrentActivity(null);
			}
			if (!workspace.isDefaultActivityInitial() && workspace.pureGetDefaultActivity() == activity) {
				workspace.resetDefaultActivity();
			}
			try {
				// Cache cleanup failures are only logged; the check-in itself has already
				// succeeded.
				workspace.removeActivityFromOpenActivityCache(activity);
			} catch (Exception x) {
				LogUtil.logCaughtException(LOCATION, x);
			}
			try {
				((VfsRepository)workspace.getRepository()).removeEmptyActivity(activity);
			} catch (Exception x) {
				LogUtil.logCaughtException(LOCATION, x);
			}
		}
	}
	 
	// if succeeded, the folder item will be returned
	IVfsActivityRecordedFolderItem solveCollisionByUndeletingActiveVcr(String deletedVcrUrl) throws VfsException {
		// Parsing as a URL rejects malformed input early with IllegalArgumentException.
		URL specialVcrUrl = null;
		try {
			specialVcrUrl = new URL(deletedVcrUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Internal error: invalid URL as argument for undeleting DeltaV resource: " + deletedVcrUrl);
		}
		IVfsRemoteLocator vcrRemoteLocator = getContext().getRemoteLocatorFromUrl(deletedVcrUrl);
		IResourceFactory dvFactory = ResourceFactoryManager.getInstance().getProxyFactory();
		
		IVersionControlledResource dvDeletedResource;
		try {
			dvDeletedResource = dvFactory.createResource(getConnectionTemplateId()
			, vcrRemoteLocator.getAbsoluteRemotePath(), PathEncodingFlag.DECODED).getAsVersionControlled();
		} catch (VcmFailure vcmFailure) {
			VfsException e = new VfsException("Get DeltaV resource for deleted version failed: " + deletedVcrUrl);
			VfsActionRecorder.log(VfsActionType.UNDELETE, VfsActionStatus.FAILED, deletedVcrUrl, e.getMessage());
			throw e;
		}
		String urlInWorkspace;
		try {
			// The resource's PATH property without its first character is appended to the
			// workspace URL with a trailing slash; a workspace URL ending in "ws" and PATH
			// "/a/b.txt" give one ending in "ws/a/b.txt".
			urlInWorkspace = Util.assureTrailingSlash(getUrl()) + dvDeletedResource.getProperty(VfsXcmProperty.PATH.getCompletePropertyName()).getValue().substring(1);			
		} catch (VcmFailure vcmFailure) {
			VfsException e = new VfsException("Get workspace path for deleted DeltaV resource failed: " + deletedVcrUrl);
			VfsActionRecorder.log(VfsActionType.UNDELETE, VfsActionStatus.FAILED, deletedVcrUrl, e.getMessage());
			throw e;			
		}
		
		// The folder item is built without a local file; it must be DELETED, otherwise restoring
		// it would clash with an existing item of the same name.
		VfsActivityRecordedFolderItem folderItem = VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem(this, dvDeletedResource, VfsFolderItem.NULL_LOCAL_FILE);		
		if (folderItem.getLocationState() != VfsFolderItemLocationState.DELETED) {
			VfsException e = new VfsException("Checkout for undelete is not possible" 
			+ " because the folder item would get a name clash");
			VfsActionRecorder.log(VfsActionType.UNDELETE, VfsActionStatus.FAILED, folderItem, e.getMessage());
			throw e;
		}
		
		String displayAndName = "Collision resolution for deleted version";
		String description = "Collision resolution for deleted version: " + urlInWorkspace + " ( " + deletedVcrUrl + " ) ";
		// The undeletion runs in its own activity, named and described after the deleted resource.
		VfsActivity activity = createActivity("default_integratecollision_undeletion", displayAndName, displayAndName, description);

		try {
			// On checkout failure the new activity is deleted and the failure rethrown.
			folderItem.checkOutForUndelete_preliminaryUncompleteImplementation(activity);
		} catch (VfsException e) {
			activity.delete();
			throw e;
		}
		URL urlOfUndeletedResource;
		try {
			checkInSpecialActionActivity(activity);
			urlOfUndeletedResource = null;
		} catch (VfsException e) {
			// the checked-out resources must be removed before the activity is deleted
			IActivity dvActivity = activity.getDeltaVActivity();
			IAssociatedResourceFactory factory = ResourceFactoryManager.getInstance().getAssocFactory();
			try {
				ICheckedOutResource[] checkedOutResources
				 = factory.createCoResourcesFromReference(dvActivity, VfsXcmProperty.ACTIVITY_CONTENT_SET.getCompletePropertyName());
				// Only the first checked-out resource is removed, and the activity is deleted only
				// when at least one was found; cleanup errors are logged and the check-in failure
				// is rethrown.
				if (checkedOutResources != null && checkedOutResources.length > 0) {
				 checkedOutResources[0].remove();						
				 activity.removeActivityElement(folderItem);					 
				 activity.delete();
				}
			} catch (Exception ee) {
				LogUtil.logCaughtException(LOCATION, ee);
			}
			throw e;
		}		
		try {
			// A failure to parse the built URL becomes IllegalStateException.
			urlOfUndeletedResource = new URL(urlInWorkspace);
		} catch (MalformedURLException ee) {
			throw new IllegalStateException("Internal error: invalid URL: " + urlInWorkspace);
		}
		IVfsRemoteLocator remoteLocatorOfUndeletedResource = getContext().getRemoteLocatorFromUrl(urlInWorkspace);			
		// The restored resource is mapped to its local path, fetched again through the manager and
		// synced so the file is back on disk before it is returned.
		String absoluteLocalPath = getContext().getAbsoluteLocalPath(remoteLocatorOfUndeletedResource.getConnectionTemplateId(), remoteLocatorOfUndeletedResource.getAbsoluteRemotePath());
		folderItem
			= (VfsActivityRecordedFolderItem)getVfsManager().getFolderItem(absoluteLocalPath).asActivityRecordedFolderItem();
		folderItem.sync();					
		return folderItem;
	}
	
	/**
	 * Deletes the inactive resource of a name clash in its own activity: it is checked out, its
	 * DELETED property is set, and the activity is checked in. A failure after checkout removes
	 * the checkout and deletes the activity. On success the active folder item's replacing
	 * resource is cleared.
	 */
	void solveNameClashByDeletingInactiveVcr(VfsIntegrateCollision integrateCollision, String activityDisplayName, String activityDescription) throws VfsException {
		String inactiveVcrPath = integrateCollision == null
			? null : integrateCollision.getInactiveVcrPath();
		// A null collision and an empty inactive path both raise the same
		// IllegalArgumentException.
		if (inactiveVcrPath == null || inactiveVcrPath.length() == 0) {		
			IllegalArgumentException e = new IllegalArgumentException("Null integrate collision as argument for deletion of inactive VCR");
			LogUtil.logException(LOCATION, e);
			throw e;
		}
		// A collision from another workspace raises IllegalStateException instead of a
		// VfsException.
		if (integrateCollision.getWorkspace() != this) {
			IllegalStateException e = new IllegalStateException("Invalid integrate collision as argument for deletion of inactive VCR");
			LogUtil.logException(LOCATION, e);
			throw e;
		}
		IResourceFactory dvFactory = ResourceFactoryManager.getInstance().getProxyFactory();			
		IVersionControlledResource dvInactiveResource;
		try {
			dvInactiveResource 
				= dvFactory.createResource(getConnectionTemplateId(), inactiveVcrPath, PathEncodingFlag.DECODED).getAsVersionControlled();
		} catch (VcmFailure vcmFailure) {
			VfsException e = new VfsException("Get DeltaV resource for inactive DeltaV resource failed: " + inactiveVcrPath);
			throw e;
		}
		
		// the inactive resource is checked out and marked as deleted in a new activity
		VfsActivity activity 
			= createActivity("default_nameclash_deletion", activityDisplayName, activityDisplayName, activityDescription);
		
		// The checkout is tied to exactly the one new activity.
		IActivity[] singleActivityArray = new IActivity[] { activity.getDeltaVActivity() };
		
		ICheckedOutResource dvCheckedOutResource;
		try {					
			dvCheckedOutResource
				= dvInactiveResource.getAsCheckedIn().checkout(singleActivityArray, 2);
			VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, dvCheckedOutResource, "Checked-out for delete inactive DeltaV resource");
		} catch (VcmFailure vcmFailure) {
			VfsException e = new VfsException("Checkout inactive DeltaV resource failed: " 
				+ vcmFailure.getMessage(), vcmFailure);
			VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, dvInactiveResource, e.getMessage());
			// Only the activity is deleted here, since the checkout never happened.
			activity.delete();
			throw e;
		}
		
		IMutableProperty property
			= PropertyFactoryAccess.getFactory().createProperty(
				VfsXcmProperty.getNamespacePrefix(), VfsXcmProperty.DELETED.getPropertyName());
		property.setValue("T");
		IProperty[] properties = { property	};
		
		try {
			dvCheckedOutResource.setProperties(properties);
		} catch (VcmFailure vcmFailure) {
			VfsException e = new VfsException("Set deletion property on DeltaV resource failed: " + vcmFailure.getMessage(), vcmFailure);
			VfsActionRecorder.log(VfsActionType.DELETE, VfsActionStatus.FAILED, dvInactiveResource, e.getMessage());
			// Cleanup errors are logged; the original failure is what the caller receives.
			try {
				dvCheckedOutResource.remove();
				activity.delete();
			} catch (Exception x) {
				LogUtil.logCaughtException(LOCATION, x);
			}
			throw e;
		}
		try {
	        checkInSpecialActionActivity(activity);
	    } catch (VfsException e) {
	    	try {
	    		dvCheckedOutResource.remove();
	    		activity.delete();
			} catch (Exception x) {
				LogUtil.logCaughtException(LOCATION, x);
			}
	    	throw e;			
	    }
		
		VfsActivityRecordedFolderItem folderItem 
			= (VfsActivityRecordedFolderItem)integrateCollision.getActiveVersionFolderItem();
		// Reached only after a successful check-in, so the active item loses its replacing
		// resource only when the deletion is in the repository.
		folderItem.setDvReplacingVcr(null);
	}   
	
	public boolean isReleased() {
		// Released when the manager is missing or reports itself released; unlike
		// getVersionedFileSystemManager this never throws.
		return m_vfsManager == null || m_vfsManager.isReleased();
	}

	void refreshForMountPointDeletion() throws VfsException {
    	// The superclass runs first; then invalid children are nulled in place and the array is
    	// compacted in order, so [A, B, C] with B invalid becomes [A, C] and one change event
    	// fires. With nothing removed, no event fires.
    	super.refreshForMountPointDeletion();
		// remove the folder items of the workspace that become invalid due to the deletion of the mount point
    	int numberOfRemovedFolderItems = 0;
    	for (int i=0; i<m_folderItems.length; i++) {
			if (VfsActivityRecordedFolderItem.shouldFolderItemBeInvalidDueToMountPointDeletion(m_folderItems[i])) {
				m_folderItems[i] = null;
				numberOfRemovedFolderItems++;
			}
		}
    	if (numberOfRemovedFolderItems > 0) {
			IVfsFolderItem[] folderItems = new VfsFolderItem[m_folderItems.length - numberOfRemovedFolderItems];
			int j=0;	    		
			for (int i=0; i<m_folderItems.length; i++){
				if (m_folderItems[i] != null) {
					folderItems[j] = m_folderItems[i];
					j++;
				}	
			}	
			m_folderItems = folderItems;
			getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
    	}
    }
	
	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspace#getPredecessors(com.dranero.dtr.client.lib.vfs.IVfsVersionSet[], com.dranero.dtr.client.lib.vfs.IVfsSelectionConditions)
	 */
	public IVfsVersionSet[] getPredecessors(IVfsVersionSet[] versionSets, IVfsSelectionConditions conditions) throws VfsException {
		// Maps each version set to its DeltaV activity, so every entry must be a VfsActivity. The
		// report uses the first activity's connection identifier, so at least one entry is
		// required. The pending predecessors are loaded back as VFS activities by path, and
		// failures of either kind are wrapped in a VfsException.
		IActivity[] dvActs = new IActivity[versionSets.length];		
		for (int i = 0; i < versionSets.length; i++) {
			dvActs[i] = ((VfsActivity)versionSets[i]).getDeltaVActivity();
		}
		IActivityIntersectionReport r = XCMFactoryManager.getXCMInstance().getReportFactory().createActivityIntersectionReport(dvActs[0].getConnectionIdentifier(), getPath());
		try {
			IVersionSet[] dvRets =  r.getPendingPredecessors(dvActs, getDvWorkspace());			
			IVfsVersionSet[] ret = new IVfsVersionSet[dvRets.length];
			for (int j = 0; j < dvRets.length; j++) {
				ret[j] = VfsActivity.getVfsActivityFromRepository(m_repository, dvRets[j].getPath(), true);							
			}
			return ret;
		} catch (VfsException e) {
			throw new VfsException ("Internal error: could not ", e);
		} catch (VcmFailure e) {
            throw new VfsException ("Internal error: factory method call with null resource", e);
    	}
    }

}
