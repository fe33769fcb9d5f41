package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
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
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.Platform;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSet;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsChangeModel;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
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
 * A workspace folder item that also owns the caches of open activities, folder items and integrate
 * collisions. Every public method first checks the manager state and throws once the manager is
 * released.
 */
final class VfsWorkspace extends VfsFolderItem implements IVfsWorkspace
{
  //////////////////////////////////////////////////////////////////////////
  //                        FIELDS                                        //
  //////////////////////////////////////////////////////////////////////////

  private static final Location LOCATION = Location.getLocation (VfsWorkspace.class);

  /** Back pointer to versioned file system manager. Set in constructor. */
  private VersionedFileSystemManager m_vfsManager = null;

  /**
   * Lazily filled by getChangeModel; stays null when the server value is unrecognized.
   */
  private VfsChangeModel m_changeModel = null;

  /** Reference to repository containing this workspace. Set in constructor. */
  private VfsRepository m_repository;

  /** Cache for folder items of this workspace. */
  private IVfsFolderItem[] m_folderItems = IVfsFolderItem.NO_ITEMS;

  /**
   * Set and cleared only through setCurrentActivity and resetCurrentActivity. It is cleared when a
   * special-action checkin closes the activity.
   */
  private VfsActivity m_currentActivity = null;

  /**
   * Null until a default is created, set, or found during a refresh. An invalid or closed value is
   * replaced by getDefaultActivity.
   */
  private VfsActivity m_defaultActivity = null;

  /** Cache for open activities of this workspace:
  <pre>[&lt;String: absolute remote path of activity&gt;] -----> [&lt;VfsActivity&gt;]</pre> */
  private HashMap m_openActivities = new HashMap ();
  
  /**
   * Once true, refreshOpenActivitiesFromRepository does nothing. Creating or refreshing a single
   * activity also sets it.
   */
  private boolean m_isOpenActivityCacheInitialized = false;  

  /** Cache for closed activities (currently not filled). */
  private HashMap m_closedActivities = new HashMap ();

  /**
   * Set by initializeChildren. It suppresses the event on the first fill and decides whether
   * getFolderItems must refresh.
   */
  boolean m_isRefreshedOnce = false;

  /** Object to create reports. */
  private IActivityReport m_activityReport = null;

  /** Initialized before refresh of open activities. Is used as query, to get open activities. */
  private IActivityQuery m_openActivityQuery = null;

  /**
   * Built at construction together with the open query; limited to closed activities of this
   * workspace and user.
   */
  private IActivityQuery m_closedActivityQuery = null;

  /** Cache for (not resolved) integrate collisions.
      key: [&lt;String: collision path with trailing separator&gt;]; value: [&lt;IVfsIntegrateCollision&gt;] */
  private HashMap m_integrateCollisions = new HashMap ();

  //////////////////////////////////////////////////////////////////////////
  //                    STATIC FIELDS                                     //
  //////////////////////////////////////////////////////////////////////////

  /** Vacuous vfs activity array. */
  private static final IVfsActivity[] ACTIVITIES = new IVfsActivity[0];

  private final static boolean LOGGING_ON = true;

  /**
   * Named flags for the private getVfsWorkspace, so the call sites read as words instead of bare
   * booleans.
   */
  private final static boolean USE_FOLDER_ITEM_CACHE     = true;

  private final static boolean NOT_USE_FOLDER_ITEM_CACHE = false;

  private final static boolean REFRESH_OPEN_ACTIVITIES = true;

  private final static boolean NOT_REFRESH_OPEN_ACTIVITIES = false;

  /** Null workspace reference. */
  static final VfsWorkspace NULL_WORKSPACE = null;

  /** Vacuous vfs activity recorded folder item array. */
  private final static IVfsActivityRecordedFolderItem[] EMPTY_ACTIVITY_RECORDED_FOLDERITEMS_ARRAY = new IVfsActivityRecordedFolderItem[0];

  /** Vacuous collision array. */
  private final static IVfsIntegrateCollision[] EMPTY_COLLISIONS_ARRAY = new IVfsIntegrateCollision[0];

  //////////////////////////////////////////////////////////////////////////
  //                        CONSTRUCTORS                                  //
  //////////////////////////////////////////////////////////////////////////

  private VfsWorkspace (VfsRepository repository, IResource deltaVWorkspaceResource,
                        IVirtualFile localFolder, boolean refreshOpenActivities)
  throws VfsException
  {
    // The superclass sets m_dvVcr and m_localFile, which the location state and both activity
    // queries below depend on. The call must therefore stay first.
    super (deltaVWorkspaceResource, localFolder);

    m_vfsManager = repository.getVersionedFileSystemManager ();
    m_repository = repository;

    // Initialize state
    if (!isMounted ())
    {
      // NOT_MOUNTED takes precedence over the existence checks. Of the remaining states, a local
      // folder with no server resource is LOCAL_ONLY, a server resource with no local folder is
      // SERVER_ONLY, and anything else is MOUNTED.
      m_locationState = VfsFolderItemLocationState.NOT_MOUNTED;
    }
    else if (m_localFile.exists () && (m_dvVcr == null))
    {
      m_locationState = VfsFolderItemLocationState.LOCAL_ONLY;
    }
    else if (!m_localFile.exists () && (m_dvVcr != null))
    {
      m_locationState = VfsFolderItemLocationState.SERVER_ONLY;
    }
    else
    {
      m_locationState = VfsFolderItemLocationState.MOUNTED;
    }

    // The two queries share one report object, which is created only by whichever initializer runs
    // first. Both must run before the open-activity refresh, because that refresh uses
    // m_openActivityQuery.
    initializeOpenActivityReportForWorkspace ();
    initializeClosedActivityReportForWorkspace ();

    if (refreshOpenActivities)
    {
      refreshOpenActivitiesFromRepository ();
    }
  }

  //////////////////////////////////////////////////////////////////////////
  //                    FACTORY METHODS                                   //
  //////////////////////////////////////////////////////////////////////////

  static VfsWorkspace pureCreateVfsWorkspace (VfsRepository repository, IResource dvWorkspaceResource, IVirtualFile localFolder)
  throws VfsException
  {
    // Builds a fresh instance without consulting the folder item cache and without loading open
    // activities from the server. The same argument checks apply, including the null return for an
    // invisible workspace.
    return getVfsWorkspace (repository, dvWorkspaceResource, localFolder, NOT_USE_FOLDER_ITEM_CACHE, NOT_REFRESH_OPEN_ACTIVITIES);
  }

  /** Factory method to get VfsWorkspace.<br>
      This factory method checks if VfsWorkspace is already in FolderItemCache, and if not called constructor. */
  static VfsWorkspace getVfsWorkspace (VfsRepository repository, IResource dvWorkspaceResource, IVirtualFile localFolder)
  throws VfsException
  {
    // The cached path: an existing instance for the persistent URL is reused, and a new instance
    // loads its open activities at construction.
    return getVfsWorkspace (repository, dvWorkspaceResource, localFolder, USE_FOLDER_ITEM_CACHE, REFRESH_OPEN_ACTIVITIES);
  }

  /** Convenience method to get VfsWorkspace.<br>
      This factory method checks if VfsWorkspace is already in FolderItemCache, and if not called constructor. */
  private static VfsWorkspace getVfsWorkspace (VfsRepository repository, IResource dvWorkspaceResource,
                                                  IVirtualFile localFolder, boolean useFolderItemCache,
                                                  boolean refreshOpenActivities)
  throws VfsException
  {
    // Check parameters
    if ((repository == null) || (dvWorkspaceResource == null) || (localFolder == null))
    {
      // All three arguments are required. Each rejection is recorded with the action recorder
      // before throwing, using a placeholder path when localFolder itself is null.
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                        (localFolder != null? localFolder.getAbsolutePath (): "<null local path>"),
                        "Internal error");
      throw new VfsException ("Internal error: factory method call with null resource");
    }
    // Workspace on server side must always exist, no special constants allowed
    if ((dvWorkspaceResource == VfsFolderItem.NULL_DELTAV_RESOURCE) ||
        (dvWorkspaceResource == VfsFolderItem.KEEP_DELTAV_RESOURCE))
    {
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                        localFolder.getAbsolutePath (), "Internal error");
      throw new VfsException ("Internal error: invalid DeltaV workspace");
    }
    // Check if DeltaV resource is DeltaV workspace
    try
    {
      if ((!dvWorkspaceResource.isCollection ()) || (!dvWorkspaceResource.getAsCollection ().isWorkspace ()))
      {
        VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                          localFolder.getAbsolutePath (), "Internal error");
        throw new VfsException ("Internal error: invalid DeltaV workspace");
      }
    }
    catch (VcmFailure vcmFailure)
    {
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                        localFolder.getAbsolutePath (),
                        "Get category (collection, workspace, ...) " +
                        "of DeltaV resource failed" +
                        " - " + vcmFailure.getMessage ());
      throw new VfsException ("Get category (collection, workspace, ...) " +
                                 "of DeltaV resource failed", vcmFailure);
    }
    // Check visibility of workspace
    try
    {
      // An invisible workspace is not an error. The factory logs it and returns null, so every
      // caller must handle a null workspace.
      checkIsVisible (repository.getContext (), new VfsRemoteLocator (
                         dvWorkspaceResource.getConnectionTemplID (),
                         dvWorkspaceResource.getDecodedPath (),
                         dvWorkspaceResource.getCanonicalPath ()),
                         dvWorkspaceResource.getName ());
    }
    catch (VcmFailure vcmFailure)
    {
      LogUtil.logCaughtException (LOCATION, vcmFailure);
      return null;
    }
    catch (VfsException vfsException)
    {
      Logbook.getInfoChapter (2).println (vfsException.getMessage ());
      return null;
    }
    // Check local folder name
    if ((localFolder != VfsFolderItem.NULL_LOCAL_FILE)
        && (localFolder != VfsFolderItem.KEEP_LOCAL_FILE)
        && localFolder.isFile ())
    {
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED,
                      localFolder.getAbsolutePath (), "Name clash between local file and remote workspace");
      throw new VfsException ("Name clash between local file and remote workspace: "
                                 + localFolder.getAbsolutePath ());
    }
    // Create new client workspace instance or retrieve valid instance from cache
    VfsWorkspace workspace = null;
    if (useFolderItemCache)
    {
      // See if folder item cache is already instantiated
      FolderItemCache cache = repository.getFolderItemCache ();
      // Without a folder item cache, a new workspace is built below on every call.
      if (cache != null)
      {
        // Try to get workspace from cache
        workspace = cache.getWorkspace (dvWorkspaceResource.getPersistentURL ());
      }
    }
    // Instantiate new client workspace instance
    if (workspace == null)
    {
      // KEEP_LOCAL_FILE on a new instance means the local folder is derived from the context. If
      // no local path is configured, the workspace gets NULL_LOCAL_FILE.
      if (localFolder == KEEP_LOCAL_FILE)
      {
        String absoluteLocalPath = VfsFolderItem.getAbsoluteLocalPath (localFolder,
                                     dvWorkspaceResource, repository.getContext (), VfsFolderItemCategory.WORKSPACE);
        if (absoluteLocalPath != null)
        {
          localFolder = repository.getContext ().getFileService ().constructFile (absoluteLocalPath);
        }
        else
        {
          localFolder = VfsFolderItem.NULL_LOCAL_FILE;
        }
      }
      workspace = new VfsWorkspace (repository, dvWorkspaceResource, localFolder,
                                      refreshOpenActivities);
    }
    // Workspace instance is in cache: update it to VCM resource and local path
    else
    {
      // Update resource and local path of folder item
      workspace.m_dvVcr = dvWorkspaceResource;
      // For a cached instance the server resource is always replaced. NULL_LOCAL_FILE clears the
      // local folder to null, KEEP_LOCAL_FILE leaves it unchanged, and any other file replaces it.
      if (localFolder == VfsFolderItem.NULL_LOCAL_FILE)
      {
        workspace.m_localFile = null;
      }
      else if (localFolder != VfsFolderItem.KEEP_LOCAL_FILE)
      {
        workspace.m_localFile = localFolder;
      }
      // else do not change local path
    }
    // Return workspace
    return workspace;
  }

  //////////////////////////////////////////////////////////////////////////
  //                    INTERNAL ACCESSORS                                //
  //////////////////////////////////////////////////////////////////////////

  IVfsWorkspace getWorkspace ()
  {
    return this;
  }

  IActivityReport getActivityReport ()
  {
    return m_activityReport;
  }

  IActivityQuery getOpenActivityQuery ()
  {
    return m_openActivityQuery;
  }

  ActivityCompositeDef getOpenActivityCompositeDef ()
  {
    return VfsActivity.OPEN_ACTIVITY_COMPOSITE_DEF;
  }

  IActivityQuery getClosedActivityQuery ()
  {
    return m_closedActivityQuery;
  }

  ActivityCompositeDef getClosedActivityCompositeDef ()
  {
    return VfsActivity.CLOSED_ACTIVITY_COMPOSITE_DEF;
  }

  void setOpenActivityCacheInitialized ()
  {
    m_isOpenActivityCacheInitialized = true;
  }

  boolean isOpenActivityCacheInitialized ()
  {
    return m_isOpenActivityCacheInitialized;
  }

  void refreshOpenActivitiesFromRepository ()
  throws VfsException
  {
    // After the first successful load, this returns without a server call. Later changes reach the
    // cache only through the per-activity refresh and the add/remove methods.
    if (isOpenActivityCacheInitialized ())
    { // already done
      return;
    }

    IActivityComposite[] activityComposites = null;
    
    try   
    {
      activityComposites = m_activityReport.select (m_openActivityQuery, getOpenActivityCompositeDef ());
    }
    catch (VcmFailure vcmFailure)
    {
      // A 404 from the report means "no open activities". activityComposites stays null and the
      // cache is still marked initialized, so the server is not asked again. Any other status is
      // rethrown, and the flag stays unset so the next call retries.
      if (vcmFailure.getStatusCode () != 404)
      {
        throw new VfsException ("Activity report (get open activities for current workspace and user) failed",
                                vcmFailure);
      }
      // else OK: We do not want to throw the 404 status code
    }
  
    refreshActivityCache (activityComposites);
    setOpenActivityCacheInitialized ();
  }

  /** Initialize local attributes needed for getting reports for current workspace from repository. */
  private void initializeOpenActivityReportForWorkspace ()
  throws VfsException
  {
    if (m_activityReport == null)
    {
      int connectionTemplateId = getConnectionTemplateId ();
      String workspaceAbsoluteRemotePath = getPath ();
      m_activityReport = ActivityReportFactory.getInstance ().createReport (connectionTemplateId, workspaceAbsoluteRemotePath);
    }

    // A new query is built on every call, limited to this workspace, the current user of the
    // repository's connection template, and open activities only.
    m_openActivityQuery = ActivityReportFactory.getInstance().createQuery ();
    // generate the workspace name (complete path from the remotepath)
    m_openActivityQuery.setWorkspace (m_dvVcr.getDecodedPath ());
    m_openActivityQuery.setUser (getContext ().getUserName (m_repository.getConnectionTemplateId ()));
    m_openActivityQuery.setOpenedOnly (true);

    // When the context has a client filter, only activities whose client id property equals it are
    // returned. Without a filter, no property constraint is added.
    if (getContext ().getClientFilter () != null)
    {
      IProperty clientIDProperty = PropertyFactoryAccess.getFactory ().createStringProperty (VfsXcmClientProperty.getNamespacePrefix (),
                                     VfsXcmClientProperty.CLIENT_ID.getPropertyName (),
                                     getContext ().getClientFilter ());
      m_openActivityQuery.addPropertyEqualsConstraint (clientIDProperty);
    }
  }

  /** Initialize local attributes needed for getting reports for current workspace from repository. */
  private void initializeClosedActivityReportForWorkspace ()
  throws VfsException
  {
    if (m_activityReport == null)
    {
      int connectionTemplateId = getConnectionTemplateId ();
      String workspaceAbsoluteRemotePath = getPath ();
      m_activityReport = ActivityReportFactory.getInstance ().createReport (connectionTemplateId, workspaceAbsoluteRemotePath);
    }

    m_closedActivityQuery = ActivityReportFactory.getInstance().createQuery ();
    // generate the workspace name (complete path from the remote path)
    m_closedActivityQuery.setWorkspace (m_dvVcr.getDecodedPath ());
    m_closedActivityQuery.setUser (getContext ().getUserName (m_repository.getConnectionTemplateId ()));
    // Unlike the open query, no client filter constraint is added here.
    m_closedActivityQuery.setClosedOnly (true);
  }

  /** Refresh the closed activities of this workspace from repository.
      Lazy retrieval (activities without composites) is always used. */
  Collection refreshClosedActivitiesFromRepository ()
  throws VfsException
  {
    boolean lazy_retrieval = true;
    Collection vfsActivities;
    if (lazy_retrieval)
    {
      // The empty default is used when the report answers 404.
      IActivity[] dvActivities = new IActivity[0]; // default: take no activities
      try
      {
        dvActivities = m_activityReport.select (m_closedActivityQuery);
      }
      catch (VcmFailure vcmFailure)
      {
        // As with open activities, a 404 is taken as "no closed activities", so the result is
        // empty instead of an exception.
        if (vcmFailure.getStatusCode () != 404)
        {
          throw new VfsException ("Activity report (get closed activities for current workspace and user) failed",
                                  vcmFailure);
        }
        // else OK: We do not want to throw the 404 status code
      }
      vfsActivities = refreshClosedActivityCache (dvActivities, /* retrieving workspace */ this);
    }
    else
    {
      IActivityComposite[] activityComposites = null;
      try
      {
        activityComposites = m_activityReport.select (m_closedActivityQuery, getClosedActivityCompositeDef ());
      }
      catch (VcmFailure vcmFailure)
      {
        if (vcmFailure.getStatusCode () != 404)
        {
          throw new VfsException ("Activity report (get closed activities for current workspace and user) failed",
                                  vcmFailure);
        }
        // else OK: We do not want to throw the 404 status code
      }
      vfsActivities = refreshClosedActivityCache (activityComposites, /* retrieving workspace */ this);
    }
    return vfsActivities;
  }

  // this method is called by refresh closed activity (lazy retrieval)
  Collection refreshClosedActivityCache (IActivity[] dvActivities, IVfsWorkspace vfsRetrievingWorkspace)
  throws VfsException
  {
    // Every returned DeltaV activity is passed on. Closed activities are not added to any cache of
    // this workspace; each call builds a fresh collection.
    List visibleClosedDvActivities = Arrays.asList (dvActivities);
    return VfsActivity.getClosedVfsActivities ((VfsRepository) getRepository (),
                                               /* activitiesInfo */ visibleClosedDvActivities);
  }

  // this method is only called from closed activity composite retrieval
  Collection refreshClosedActivityCache (IActivityComposite[] activityComposites, IVfsWorkspace vfsWorkspace)
  throws VfsException
  {
    ArrayList vfsActivities = new ArrayList (activityComposites.length);
    for (int i = 0; i < activityComposites.length; i++)
    {
      IActivity dvActivity = activityComposites[i].getActivity ();
      VfsActivity vfsActivity = new VfsActivity (m_repository, dvActivity);
      vfsActivity.refreshElementsFromClosedActivity (activityComposites[i]);      
      vfsActivity.setWorkspaceForClosedActivity (vfsWorkspace);
      vfsActivities.add (vfsActivity); 
    }
    return vfsActivities;
  }

  void refreshActivityCache (IActivityComposite[] activityComposites)
  throws VfsException
  {
    // A null array is expected here when the open-activity report answered 404.
    if ((activityComposites == null) || (activityComposites.length == 0))
    {
      return;
    }

    ArrayList vfsActivities = new ArrayList (activityComposites.length);
    VfsException exception = null;
    // One failing activity does not stop the loop, so the remaining activities are still cached.
    // Only the last exception is kept as the cause of the summary exception thrown afterwards.
    for (int i = 0; i < activityComposites.length; i++)
    {
      // we want to filter DeltaV activities, which are not relevant for UCM
      if (!VfsActivity.isDvActivityVisible (m_repository, activityComposites[i].getActivity (), this))
      {
        Logbook.getInfoChapter (2).println ("Filtered out activity: " + VfsActivity.getIdentifyingString (activityComposites[i].getActivity ()));
        continue;
      }

      // An exception while refreshing a single activity is remembered and rethrown after the loop
      try
      {
        vfsActivities.add (refreshActivityCache (activityComposites[i]));
      }
      catch (VfsException vfsException)
      {
        exception = vfsException;
      }
    }
    if (exception != null)
    {
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
                        "Refreshing open activities on workspace failed");
      throw new VfsException ("Refreshing open activities on workspace failed: " + getAbsoluteRemotePath (),
                              exception);
    }
  }

  /** Refresh a single open activity from the given activity composite and update the activity caches. */
  VfsActivity refreshActivityCache (IActivityComposite activityComposite)
  throws VfsException
  {
    // Refresh activity
    IActivity dvActivity = activityComposite.getActivity ();

    // An activity is tracked in one of two places. Non-empty open activities live in
    // m_openActivities. Empty ones live in the repository's empty activities. These flags record
    // where the activity was found so that it can be moved after its elements are refreshed.
    boolean foundOpenActivity = false;
    boolean foundEmptyActivity = false;

    // Get activity from list of open activities
    VfsActivity vfsActivity = (VfsActivity) m_openActivities.get (dvActivity.getDecodedPath ());
    if (vfsActivity != null)
    {
      foundOpenActivity = true;
    }
    // else: test if activity is empty activity
    else
    {
      vfsActivity = ((VfsRepository) getRepository ()).getEmptyActivity (dvActivity.getDecodedPath ());
      if (vfsActivity != null)
      {
        foundEmptyActivity = true;
      }
    }
    // Instantiate new activity instance
    if ((!foundOpenActivity) && (!foundEmptyActivity))
    {
      // Found in neither cache: a new instance is created. Otherwise the cached instance is kept,
      // so callers holding it see the new DeltaV activity and elements.
      vfsActivity = new VfsActivity (m_repository, dvActivity);
    }
    // Update activity instance from cache
    else
    {
      // set new DeltaV activity
      vfsActivity.setDeltaVActivity (dvActivity);
    }
    // Always update elements of activity:
    // get the affected folder items and calculate new VFS activity state
    vfsActivity.refreshElementsFromOpenActivity (this, activityComposite);
    // Update cache of activities (cache only contains open activities)
    if (foundOpenActivity)
    {
      if (vfsActivity.isEmpty ())
      {
        removeActivityFromOpenActivityCache (vfsActivity);
      }
    }
    else if (foundEmptyActivity)
    {
      if (!vfsActivity.isEmpty ())
      {
        addActivityToOpenActivityCache (vfsActivity);
      }
    }
    else
    {
      if (vfsActivity.isEmpty ())
      {
        m_repository.addEmptyActivity (vfsActivity);
      }
      else
      {
        addActivityToOpenActivityCache (vfsActivity);
      }
    }
    // Check if we refreshed default activity and if value on client side is changed
    if (vfsActivity.isDvActivityDefaultActivity ())
    {
      initializeDefaultActivityOnWorkspace (vfsActivity);
    }
    // Refreshing even a single activity marks the open cache as initialized. A later
    // refreshOpenActivitiesFromRepository will then not query the server.
    setOpenActivityCacheInitialized ();
    return vfsActivity;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getActionsForCurrentState

  /** Get current state of workspace.
      May be used for updating GUI if an event occurred. */
  public VfsActionOnFolderItem[] getActionsForCurrentState ()
  {
    getVfsManager ().checkState ();
    return getVfsManager ().getAllowedActionsFeature ().getAllowedActionsForCurrentState (this);
  }

  // PRIMITIVE API METHOD (IVfsFolderItem): getDescription
  // returns the description of the workspace 
  public String getDescription ()
  throws VfsException
  {
    getVfsManager ().checkState ();
    try {
        return getProperty(DAV.COMMENT.qualifiedName).getValue();
    } catch (VfsException vfsException) {
        throw new VfsException ("Getting description workspace failed", vfsException);
    }
  }

  // PRIMITIVE API METHOD (IVfsFolderItem): getChangeModel

  public VfsChangeModel getChangeModel ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    // The change model is read from the server once and then cached. A missing property is cached
    // as UNKNOWN_CM. A value matching neither XCM nor UCM leaves the cache null, so the property
    // is read again on the next call and null is returned.
    if (m_changeModel == null)
    {
      IProperty changeModel;
      try
      {
        changeModel = m_dvVcr.getProperty (VfsXcmProperty.CHANGE_MODEL_PROPERTY_NAME.getCompletePropertyName ());
      }
      catch (VcmFailure vcmFailure)
      {
        throw new VfsException ("Getting change model failed.", vcmFailure);
      }
      if (changeModel != null)
      {
        String value = changeModel.getValue ();
        if (value != null)
        {
          if (value.equals (VfsXcmProperty.CHANGE_MODEL_XCM))
          {
            m_changeModel = VfsChangeModel.XCM;
          }
          else if (value.equals (VfsXcmProperty.CHANGE_MODEL_UCM))
          {
            m_changeModel = VfsChangeModel.UCM;
          }
        }
      }
      else
      {
        m_changeModel = VfsChangeModel.UNKNOWN_CM;
      }
    }
    return m_changeModel;
  }

  // PRIMITIVE API METHOD (IVfsFolderItem): getRepository

  /** Return the repository of this object. */
  public IVfsRepository getRepository ()
  {
    getVfsManager ().checkState ();
    return m_repository;
  }

  // PRIMITIVE API METHOD (IVfsFolderItem): getContext

  /** Return the context of this object. */
  public IVfsContext getContext ()
  {
    getVfsManager ().checkState ();
    return m_repository.getContext ();
  }

  // PRIMITIVE API METHOD (IVfsFolderItem): setProperty

  public void setProperty (String name, String value)
  throws VfsException
  {
    getVfsManager ().checkState ();
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Changing properties is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    // The modifiability check must pass before the properties feature is called; its failure is
    // recorded and rethrown with the cause attached.
    getVfsManager ().getPropertiesFeature ().setProperty (this, name, value);
  }

  // PRIMITIVE API METHOD (IVfsFolderItem): removeProperty

  /** Remove property from this object. */
  public void removeProperty (String name)
  throws VfsException
  {
    getVfsManager ().checkState ();
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Changing of properties is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    // Remove property
    internalRemoveProperty (getNewestDeltaVResource (), name);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): refreshFolderItems

  /** Synchronize local cache with repository.
      Open activities are refreshed first if not yet done. */
  public IVfsFolderItem[] refreshFolderItems ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    refreshOpenActivitiesFromRepository ();

    // Get refreshed folder items for this folder
    IVfsFolderItem[] folderItems = FolderUtil.getRefreshedFolderItems (this, false);
    // Initialize folder items on workspace
    folderItems = initializeChildren (folderItems);
    return folderItems;
  }

  // INTERNAL METHOD: initializeChildren

  /** Replace cached folder items and fire an event if the set of folder items changed. */
  IVfsFolderItem[] initializeChildren (IVfsFolderItem[] newFolderItems)
  {
    // The old items are captured before m_folderItems is overwritten, and wasRefreshedOnce is read
    // before the flag is set. Because of this, the very first fill of the cache never fires an
    // added/removed event. Equality of folder items decides membership here.
    HashSet oldFolderItems = new HashSet (Arrays.asList (m_folderItems));

    boolean wasRefreshedOnce = m_isRefreshedOnce;
    m_folderItems = newFolderItems;
    m_isRefreshedOnce = true;

    if (wasRefreshedOnce)
    {
      for (int i = 0; i < m_folderItems.length; i++)
      {
        IVfsFolderItem folderItem = m_folderItems[i];
        // The first new item not found in the old set proves an addition. The single event is
        // fired and the method returns at once, so one call fires at most one event. Old items
        // that match are removed as they are found, so anything left afterwards was removed.
        if (oldFolderItems.remove (folderItem) == false)
        {
          // folder item was added
          getVfsManager ().fireEventFolderItemsAddedOrRemoved (this);
          return m_folderItems;
        }
      }
         
      // Items left in 'oldFolderItems' are not among the new folder items, so they were removed.
      if (!oldFolderItems.isEmpty())
      {
        getVfsManager ().fireEventFolderItemsAddedOrRemoved (this);
        return m_folderItems;
      }
    }
    return m_folderItems;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getFolderItems

  /** Returns a list of all items in the workspace.
      Folder items are refreshed once if not yet done. */
  public IVfsFolderItem[] getFolderItems ()
  {
    getVfsManager ().checkState ();

    // If the first refresh fails, the error is only logged and the current cache, possibly empty,
    // is returned. The refreshed flag stays unset, so the next call tries again.
    if (!m_isRefreshedOnce)
    {
      try
      {
        refreshFolderItems ();
      }
      catch (VfsException ignoreAlreadyLogged)
      {
        Logbook.getErrorChapter ().println (ignoreAlreadyLogged.getMessage ());
        LogUtil.logCaughtException (LOCATION, ignoreAlreadyLogged);
      }
    }
    return m_folderItems;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): createActivity

  /** Create new activity on workspace. Do not set current activity of workspace. */
  public IVfsActivity createActivity (String name)
  throws VfsException
  {
    getVfsManager ().checkState ();
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Creating activity is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    // Generate activity name; the given name becomes the display name
    
    String activityName = VfsActivity.generateNameForActivityInWorkspace (this);
    // The caller's name becomes only the display name. The server name is always generated, so
    // createActivityWithName receives a non-empty name and uses it as its own display name;
    // setDisplayName then overwrites that with the caller's value.
    String displayName = name;

    IVfsActivity activity = createActivityWithName (activityName);
    activity.setDisplayName (displayName);

    // we have now an empty open activity
    setOpenActivityCacheInitialized ();

    return activity; 
  }

  private IVfsActivity createActivityWithName (String name)
  throws VfsException
  {
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Creating activity is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    // check incoming parameter
    String displayName = null; 
    String activityName;
    // A null or empty name is replaced by a generated one and leaves displayName null. In that
    // case no display name is set on the server below.
    if ((name == null) || (name.length () == 0))
    {
      // generate name
      activityName = VfsActivity.generateNameForActivityInWorkspace (this);
    }
    else
    { // use given name as name and display name
      VfsActivity.checkActivityName (name, true);
      activityName = name;
      displayName = name;
    }
    // Get all activity collections by asking repository
    IActivityCollection[] dvActivityCollections = new IActivityCollection[0];
    try
    {
      dvActivityCollections = ((VfsRepository) getRepository ()).getActivityCollections ();
    }
    catch (VfsException vfsException)
    {
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null /* activity not created */,
                        "Creating activity failed: " + displayName +
                        " ( " + activityName + " )" +
                        " - " + vfsException.getMessage ());
      throw new VfsException ("Get folders containing activities failed", vfsException);
    }
    // append new (server) name to collection name
    String guid = Platform.getPlatform ().createGuid ();
    String decodedActivityPath;
    if (dvActivityCollections[0].getDecodedPath ().endsWith ("/"))
    {
      // The server name is the activity name plus '_' plus a fresh GUID, placed in the first
      // activity collection the repository returns. For example, collection "/acts/" and name "x"
      // give "/acts/x_<guid>". Without the trailing slash the separator is added, so "/acts" gives
      // the same result.
      decodedActivityPath = dvActivityCollections[0].getDecodedPath () + activityName + '_' + guid;
    }
    else
    {
      decodedActivityPath = dvActivityCollections[0].getDecodedPath () + '/' + activityName + '_' + guid;
    }
    String activityString;
    // activityString is used only for log and exception texts. With a distinct display name "Fix"
    // it reads "Fix ( x_<guid> ) "; otherwise it is just "x_<guid>".
    if ((displayName == null) || displayName.equals (activityName))
    {
      activityString = activityName + '_' + guid; 
    }
    else
    {
      // we have a new displayName
      activityString = displayName + " ( " + (activityName + '_' + guid) + " ) "; 
    }

    IPersistentResourceFactory dvResourceFactory = ResourceFactoryManager.getInstance ().getPersistenceFactory ();
    IActivity dvActivity;
    try
    {
      dvActivity = dvResourceFactory.createActivity (m_dvVcr.getConnectionTemplID (), decodedActivityPath);
      // Log action
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.SUCCEEDED, null /* activity not created */,
                        "Created activity " + activityString);
    }
    catch (VcmFailure vcmFailure)
    {
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null /* activity not created */,
                        "Creating activity failed: " + activityString
                        + " " + "- " + vcmFailure.getMessage ()); 
      throw new VfsException ("Creating activity failed", vcmFailure);
    }

    // The display name is set on the new DeltaV activity, which is then refreshed so that the
    // wrapper created next sees the stored value.
    if (displayName != null)
    {
      try
      {
        dvActivity.setDisplayName (displayName);
        dvActivity.refresh ();
      }
      catch (VcmFailure vcmFailure)
      {
        throw new VfsException ("Refresh new activity failed: " + activityString, vcmFailure);
      }
    }

    // The new activity has no elements yet. It goes to the repository's empty activities, not to
    // m_openActivities, and gets the initial client properties before listeners are notified.
    VfsActivity activity = new VfsActivity (m_repository, dvActivity);

    // add new activity to cache and client properties also
    m_repository.addEmptyActivity (activity);
    activity.setInitialSetOfClientProperties (this);

    getVfsManager ().fireEventActivityCreated (activity);

    return activity;
  }

  // similar createActivityWithName but with special names
  VfsActivity createActivity (String namePrefix, String displayName, String defaultDisplayName, String description)
  throws VfsException
  {
    // The name is generated from namePrefix. The display name falls back to defaultDisplayName
    // when null or empty. The description is set only when non-empty.
    String activityName = VfsActivity.generateNameForActivityInWorkspace (this, namePrefix);
    VfsActivity activity = (VfsActivity) createActivityWithName (activityName);
    setOpenActivityCacheInitialized ();

    activity.setDisplayName (((displayName != null) && (displayName.length () > 0)) ? displayName : defaultDisplayName);
    if ((description != null) && (description.length () > 0))
    {
      activity.setDescription (description);
    }
    return activity;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getEmptyActivities

  /** Returns a list of empty activities on this workspace. */
  public IVfsActivity[] getEmptyActivities ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    IVfsActivity[] allEmptyActivities = m_repository.getEmptyActivities ();

    ArrayList emptyActivities = new ArrayList ();
    for (int i = 0; i < allEmptyActivities.length; i++)
    {
      VfsActivity activity = (VfsActivity) allEmptyActivities[i];
      // The repository keeps empty activities for all workspaces. Only those whose client
      // workspace is this instance, compared by identity, are returned.
      if (activity.getXcmClientWorkspace () == this)
      {
        emptyActivities.add (activity);
      }
    }
    return (IVfsActivity[]) emptyActivities.toArray (ACTIVITIES);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getOpenActivities

  /** Returns all open activities on this workspace with given display name.
      This method works on the cache of open activities. */ 
  public IVfsActivity[] getOpenActivities (String displayName)
  throws VfsException
  {
    getVfsManager ().checkState ();

   // A null display name is rejected. Only the open-activity cache is searched and no refresh is
   // triggered, so activities not yet loaded are not found.
   if (displayName == null)
   {
     throw new IllegalStateException ("Null dipslay name parameter");
   }
   
   ArrayList activities = new ArrayList ();
   Iterator openActivityIterator = m_openActivities.values ().iterator ();
   while (openActivityIterator.hasNext ())
   {
     IVfsActivity activity = (IVfsActivity) openActivityIterator.next ();
     if (displayName.equals (activity.getDisplayName ()))
     {
       activities.add (activity);
     }
   }

   return (IVfsActivity[]) activities.toArray (ACTIVITIES);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getClosedActivities

  /** Not supported: always throws UnsupportedOperationException for a non-null display name. */
  public IVfsActivity[] getClosedActivities (String displayName)
  throws VfsException   
  {
    getVfsManager ().checkState ();

    if (displayName == null)
    {
      throw new IllegalStateException ("Null dipslay name parameter");
    }
  
    throw new UnsupportedOperationException ("Method is not yet realized");
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getCurrentActivity

  /** Get current activity of workspace.
      Note: If activity is marked invalid then it may be a bad idea to continue working with this activity! */
  public IVfsActivity getCurrentActivity ()
  {
    getVfsManager ().checkState ();
    return m_currentActivity;
  }

  /** Internal method to simply set the current activity of workspace. */
  void setCurrentActivity (IVfsActivity activity)
  {
    m_currentActivity = (VfsActivity) activity;
  }

  void resetCurrentActivity ()
  {
    m_currentActivity = null;
  }

  /** checks if the default activity is not yet set */
  boolean isDefaultActivityInitial ()
  {
    // Does not check whether the default activity is still open, unlike getDefaultActivity, which
    // also replaces a closed one.
    return ((m_defaultActivity == null) ||
            m_defaultActivity.isInvalid ());
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getDefaultActivity

  /** Get default activity of workspace.
      If there is no valid open default activity on the workspace then a default activity is created. */
  public IVfsActivity getDefaultActivity ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    // A missing, invalid or closed default is replaced by a newly created activity. A valid open
    // default is returned unchanged.
    if ((m_defaultActivity == null) ||
        m_defaultActivity.isInvalid () ||
        !m_defaultActivity.isOpen ())
    {
      createDefaultActivity ();
    }
    return m_defaultActivity;
  }

  IVfsActivity pureGetDefaultActivity ()
  {
    return m_defaultActivity;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): createDefaultActivity

  /** All calls of this method lead to a newly created default activity. */
  public IVfsActivity createDefaultActivity ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Initiate default activity to null
    resetDefaultActivity ();
    // create new workspace default activity
    String currentDefaultActivityName = VfsActivity.generateNameForDefaultActivityInWorkspace (this);
    
    try
    {
      m_defaultActivity = (VfsActivity) createActivityWithName (currentDefaultActivityName);
    }
    catch (VfsException vfsException)
    {
      throw new VfsException ("Create default activity of workspace failed", vfsException);
    }
    // mark new default activity
    m_defaultActivity.markAsDefaultActivity ();

    return m_defaultActivity;
  }

  /** Internal method to simply set default activity of workspace. */
  void initializeDefaultActivityOnWorkspace (IVfsActivity activity)
  {
    m_defaultActivity = (VfsActivity) activity;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): setDefaultActivity

  /** Mark and set default activity of workspace. */
  public void setDefaultActivity (IVfsActivity activity)
  throws VfsException
  {
    getVfsManager ().checkState ();

    checkParameterState (activity);
    ((VfsActivity) activity).checkWorkspace (this);
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Setting default activity is not allowed" +
                                             " because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    // Check if activity parameter is null
    if (activity == null)
    {
      throw new IllegalArgumentException ("Internal error: Null argument for parameter 'activity'");
    }
    if (!activity.isOpen ())
    {
      throw new VfsException ("Activity is closed");
    }
    // Initiate default activity to null
    resetDefaultActivity ();
    // Set default activity of workspace to this activity
    m_defaultActivity = (VfsActivity) activity;
    // Mark activity as default activity of workspace
    m_defaultActivity.markAsDefaultActivity ();
  }

  // INTERNAL METHOD: resetDefaultActivity

  /** Unmark default activity of workspace.<br>
      This method does not create new default activity for workspace! */
  void resetDefaultActivity ()
  throws VfsException
  {
    // Check if a old default activity was set
    if ((m_defaultActivity != null) && !m_defaultActivity.isInvalid () && m_defaultActivity.isOpen ())
    {
      // Reset default activity property; exceptions are not caught
      m_defaultActivity.unmarkAsDefaultActivity ();
    }
    // Set activity to null again
    m_defaultActivity = null;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getActivities

   /** Returns the activities of this workspace for given activity state. */
  public IVfsActivity[] getActivities (VfsActivityState state)
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Open activities come from the cache without a server call. Any other state queries the
    // repository for closed activities on every call.
    if (state == VfsActivityState.OPEN)
    {   
      return (IVfsActivity[]) m_openActivities.values ().toArray (ACTIVITIES);
    }
   else
   {
      Collection closedActivities = refreshClosedActivitiesFromRepository ();
      return (IVfsActivity[]) closedActivities.toArray (ACTIVITIES);
    }     
  }

  private IVfsActivity getActivity (int integrationSequenceNumber)
  throws VfsException
  {
    getVfsManager ().checkState ();

    // read activity from ISN ...
    String absoluteRemotePathOfIntegration =
      VfsSpecialPaths.getAbsoluteRemotePathForIntegrationObject (this, integrationSequenceNumber);
    
    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance ().getProxyFactory ();
    try    
    {
      IResource dvResource = proxyFactory.createResource (getConnectionTemplateId (),
                                                          absoluteRemotePathOfIntegration, PathEncodingFlag.DECODED);

      IProperty sourceVset = dvResource.getProperty (VfsXcmProperty.SOURCE_VSET.getCompletePropertyName ());
      String absoluteRemotePathOfActivity = sourceVset.getFirstChild ().getValue ();
      
      IActivity dvActivity =  proxyFactory.createActivity (getConnectionTemplateId (),
                                                           absoluteRemotePathOfActivity,
                                                           PathEncodingFlag.DECODED);
      VfsActivity vfsActivity = new VfsActivity (m_repository, dvActivity);
      if (vfsActivity.getWorkspace () == null) {
        throw new VfsException ("Found integration object for empty activity ( " +
                                vfsActivity.getIdentifyingString () + " ): " +
                                absoluteRemotePathOfIntegration);
      }
      vfsActivity.setWorkspaceForClosedActivity (this);

      return vfsActivity;
    }
    catch (VcmFailure vcmFailure)
    {
      throw new VfsException ("Getting activity for given ISN " + integrationSequenceNumber +
                              " from workspace " + this +
                              " failed " + " (" + vcmFailure.getMessage () + ")",
                              vcmFailure);
    }
  }

  public int getLatestIntegrationSequenceNumber ()
    throws VfsException
  {
    getVfsManager ().checkState ();
 
    // The property value is parsed as a decimal int. A non-numeric or null value, which
    // Integer.parseInt rejects with NumberFormatException, is reported as a VfsException that
    // includes the raw value.
    String value = getProperty (VfsXcmProperty.LAST_ISN.getCompletePropertyName ()).getValue();
    
    try {
      return Integer.parseInt (value);
    } catch (NumberFormatException e) {
      throw new VfsException("Illegal ISN number: " + value, e);
    }
  }

  public void removeFromClient ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    getVfsManager ().getSyncRemoveFeature ().removeFromClient (this);
  }

  //////////////////////////////////////////////////////////////////////////
  //                    INTERNAL METHODS FOR ACTIVITIES                   //
  //////////////////////////////////////////////////////////////////////////

  int getConnectionTemplateId ()
  {
    return m_dvVcr.getConnectionTemplID ();
  } 

  //////////////////////////////////////////////////////////////////////////
  //                       INTERNAL METHODS                               //
  //////////////////////////////////////////////////////////////////////////

  /** Internal method to add the given (non-empty) activity to the cache of open activities. */
  void addActivityToOpenActivityCache (IVfsActivity activity)
    throws VfsException
  {
    // Only non-empty activities may enter the open cache. Adding moves the activity out of the
    // repository's empty activities and registers this workspace on it, keyed by its absolute
    // remote path.
    if (activity.isEmpty ())
    {
      throw new VfsException ("Changelist is empty.");
    }

    m_repository.removeEmptyActivity (activity);
    m_openActivities.put (activity.getAbsoluteRemotePath (), activity);
    ((VfsActivity) activity).addWorkspace (this);
  }

  /** Internal method to remove the given activity from the cache of open activities.
      Open empty activities are moved to the empty activities of the repository. */
  void removeActivityFromOpenActivityCache (IVfsActivity activity)
    throws VfsException
  {
    // Only an activity that is still open and empty goes back to the repository's empty
    // activities. A closed activity is simply dropped from the open cache.
    if (activity.isOpen ()&& activity.isEmpty ())
    {
      m_repository.addEmptyActivity (activity);
      ((VfsActivity) activity).removeWorkspace (this);
    }
    // both cases: 
    m_openActivities.remove (activity.getAbsoluteRemotePath ());
  }

  /** Internal method to get the given activity from cache of open activities. */
  VfsActivity getActivityFromCache (String absoluteRemotePath)
  {
    return (VfsActivity) m_openActivities.get (absoluteRemotePath);
  }

  /** Return workspace path w.r.t. browse root.<br>
      If this workspace is not part of a visible name space then the result is NULL. */ 
  public String getBrowsePath ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    IVfsRemoteLocator[] rootLocators = getContext ().getBrowseRootRemoteLocators ();
    int connectionTemplateId = m_dvVcr.getConnectionTemplID ();
    for (int i = 0; i < rootLocators.length; i++)
    {
      IVfsRemoteLocator rootLocator = rootLocators[i];
      if ((rootLocator.getConnectionTemplateId () == connectionTemplateId) &&
          getPath ().startsWith (rootLocator.getAbsoluteRemotePath ()))
      {
        // Cutting at length - 1 keeps the last character of the root prefix. A root ending in a
        // separator therefore leaves a leading separator: root "/r/" and workspace path "/r/ws/"
        // give substring(2) = "/ws/". Only the first root locator that matches both the connection
        // template and the path prefix is used.
        return getPath ().substring (rootLocator.getAbsoluteRemotePath ().length () - 1);
      }
    }
    // Workspace is not part of root locators
    return null;
  }

  /** Return DeltaV workspace object. */
  IWorkspace getDvWorkspace ()
  throws VfsException
  {
    try
    {
      return m_dvVcr.getAsCollection ().getAsWorkspace ();
    }
    catch (VcmFailure vcmFailure)
    {
      throw new VfsException ("Get DeltaV workspace failed", vcmFailure);
    }
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): createSubFolder

  /** Creates a single sub folder of this workspace using the given name, both in repository and
      in local file system. Returns null if the folder could not be created. */
  public IVfsFolder createSubFolder (String name)
  {
    // All failures return null instead of throwing. A non-modifiable workspace, a local file
    // blocking the folder, or any server error all end here.
    getVfsManager ().checkState ();
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Creating folder is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage ());
      return null;
    }
    try
    {
      // Create remote resource
      String decodedPath = getPath () + name;
      // The name is appended directly to the workspace path to form the new collection path.
      ICollection collection = ResourceFactoryManager.getInstance ().getPersistenceFactory ().
                                      createCollection (m_dvVcr.getConnectionTemplID (), decodedPath);
      // Create local file
      IVirtualFile localFile = Util.getLocalFile (getContext (), m_localFile, collection.getName (),
                                      m_dvVcr.getConnectionTemplID (), m_dvVcr.getCanonicalPath ());
      // Create new folder instance
      VfsActivityRecordedFolderItem folderItem =
        VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem (this, collection.getAsVersionControlled (),
                                                                   localFile);
      if (folderItem.asFolder () == null)
      {
        VfsException e = new VfsException ("Create subfolder failed" + " " +
        "because of local file with same name");
        e.printStackTrace ();
        return null;
      }
      // Force reassignment of folder items
      refreshFolderItems ();
      return folderItem.asFolder ();
    }
    catch (Exception x)
    {
      LogUtil.logException (LOCATION, x);
      return null;
    }
  }

  /** Get activity from activity local cache with complete repository path <i>absoluteRemotePath</i>.<br>
      Returns null if the activity does not exist in the cache. */
  IVfsActivity getOpenActivityByAbsoluteRemotePath (String absoluteRemotePath)
  {
    return (IVfsActivity) m_openActivities.get (absoluteRemotePath);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getActivityByName

  /** Get activity by name (without any path information).<br>
      Look first to locale cache, and second to repository.<br>
      Return null if no activity with given name is found for this workspace. */
  public IVfsActivity getActivityByName (String name)
    throws VfsException
  {
    getVfsManager ().checkState ();

    if ((name == null) || (name.length () == 0))
    {
      throw new IllegalArgumentException ("Null name parameter");
    } 
    
    // The cache key is derived from the bare name. An activity found in the cache or in the
    // repository is returned only if it belongs to this workspace; otherwise the result is null.
    String absoluteRemotePath = m_repository.computeAbsoluteRemotePathOfActivity (name);  

    // look first to locale cache, and second to repository
    IVfsActivity activity = (VfsActivity) m_openActivities.get (absoluteRemotePath);

    // activity is not in cache; get it from repository
    if (activity == null)
    {
      activity = m_repository.getActivityFromRepository (absoluteRemotePath);
    }

    if ((activity != null) &&
        (activity.getWorkspace () == this))
    {
      return activity; 
    }
    return null;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): doesDefaultActivityExist

  /** Ask workspace if default activity already exists. */
  public boolean doesDefaultActivityExist ()
  {
    getVfsManager ().checkState ();

    return !isDefaultActivityInitial ();
  }
 
  // PRIMITIVE API METHOD (IVfsWorkspace): getIntegrateCollisions

  /** Get cached integrate collisions of this workspace. */
  public IVfsIntegrateCollision[] getIntegrateCollisions ()
  {
    getVfsManager ().checkState ();

    return (IVfsIntegrateCollision[]) m_integrateCollisions.values ().toArray (
                         new IVfsIntegrateCollision[m_integrateCollisions.size ()]);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getIntegrateCollision

  public IVfsIntegrateCollision getIntegrateCollision (String collisionPath)
  {
    getVfsManager ().checkState ();

    // keys always carry a trailing separator
    return (IVfsIntegrateCollision)
      m_integrateCollisions.get (PathUtilities.assureTrailingSeparator (collisionPath, PathUtilities.REMOTE_FILESERVICE));
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): hasIntegrateCollision

  /** Check if collision cache is not empty. */
  public boolean hasIntegrateCollision ()
  {
    getVfsManager ().checkState ();

    if (m_integrateCollisions.size () > 0)
    {
      return true;
    }
    // collision cache is empty
    return false;
  }

  /** Add an integrate collision on this workspace. */
  public void addToIntegrateCollisionCache (IVfsIntegrateCollision collision)
  {
    // add trailing separator so all keys are guaranteed to have the same form
    String key = PathUtilities.assureTrailingSeparator (collision.getPath (), PathUtilities.REMOTE_FILESERVICE);
    m_integrateCollisions.put (key, collision);
  }

  /** Clear the collision cache. */
  void clearCollisionCache ()
  {
    m_integrateCollisions.clear ();
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): isEmpty

  /** Check if workspace is empty.<br>
      If there are no cached folder items then do refreshFolderItems and return true if there are still no folder items. */
  public boolean isEmpty ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    // A non-empty cache answers false without a server call. Only an empty cache triggers a
    // refresh and is checked again.
    if (m_folderItems.length == 0)
    {
      // No cached folder items
      refreshFolderItems ();
      if (m_folderItems.length == 0)
      {
        return true;
      }
    }
    return false;
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): syncToDate

  /** Synchronize the workspace to the given date. */
  public void syncToDate (Calendar vfsCal)
  throws VfsException
  {
    getVfsManager ().checkState ();

    getVfsManager ().getSyncRemoveFeature ().syncToCalendar (this, vfsCal);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): syncForce

  public void syncForce ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    getVfsManager ().getSyncRemoveFeature ().sync (this, /* force */ true, /* preview */ false);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): syncPreview

  public void syncPreview ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    getVfsManager ().getSyncRemoveFeature ().sync (this, /* force */ false, /* preview */ true);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): sync

  public void sync ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    getVfsManager ().getSyncRemoveFeature ().sync (this, /* force */ false, /* preview */ false);
  }
  
  //////////////////////////////////////////////////////////////////////////
  //                    INTERNAL METHODS (IVfsFolderItem)                 //
  //////////////////////////////////////////////////////////////////////////
  
  // INTERNAL METHOD (IVfsWorkspace): getVersionedFileSystemManager

  /** Get back pointer to versioned file system manager. */
  public IVersionedFileSystemManager getVersionedFileSystemManager ()
  {
    // Once the manager is released, every use of this workspace through this accessor fails with
    // IllegalStateException.
    if ((m_vfsManager == null) || m_vfsManager.isReleased ())
    {
      throw new IllegalStateException ("Versioned file system manager was released");
    }
    return m_vfsManager;
  }

  //////////////////////////////////////////////////////////////////////////
  //                    EXTERNAL FRIENDLY METHODS (VfsWorkspace)               //
  //////////////////////////////////////////////////////////////////////////
 
  void checkParameterState (IVfsActivity activity)
  {
    // Parameters from another file system manager instance are rejected. Identity comparison is
    // used, so equal but distinct managers also fail.
    if (activity.getVersionedFileSystemManager () != getVersionedFileSystemManager ())
    {
      throw new IllegalArgumentException ("Internal error: parameter with different versioned file system manager");
    }
  }

  void checkParameterState (IVfsIntegrateCollision integrateCollision)
  {
    // The collision is checked through its workspace's manager, so a collision with a null
    // workspace fails here with a NullPointerException.
    if (integrateCollision.getWorkspace ().getVersionedFileSystemManager () != getVersionedFileSystemManager ())
    {
      throw new IllegalArgumentException ("Internal error: parameter with different versioned file system manager");
    }
  }

  public Date getCreationDate ()
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Without a server resource, there is no creation date and null is returned.
    if (m_dvVcr != null)
    {
      try
      {
        return m_dvVcr.created ();
      }
      catch (VcmFailure vcmFailure)
      {
        throw new VfsException ("Getting creation date failed.", vcmFailure);
      }
    }
    return null;
  }

  public String getCreatorName()
  throws VfsException
  {
    getVfsManager ().checkState ();
    
    // Without a server resource, there is no author and null is returned.
    if (m_dvVcr != null)
    {
      try
      {
        return m_dvVcr.getAuthor ();
      }
      catch (VcmFailure vcmFailure)
      {
        throw new VfsException ("Getting creator name failed.", vcmFailure);
      }
    }
    return null;
  }

  void checkParameterState (IVfsActivityRecordedFolderItem[] folderItems)
  {
    // The check stops at the first null entry; later entries are not examined here.
    for (int i = 0; (folderItems != null) && (i < folderItems.length) && (folderItems[i] != null); i++)
    {
      if (folderItems[i].getVersionedFileSystemManager () != getVersionedFileSystemManager ())
      {
        throw new IllegalArgumentException ("Internal error: parameter with different versioned file system manager");
      }
    }
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): createAndCheckout

  /** Note: Activity are _not_ refreshed by this method. */
  public void createAndCheckout (IVfsActivityRecordedFolderItem[] folderItems,
                                 IVfsActivity activity,
                                 int depth)
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Check parameters
    checkParameterState (activity);
    checkParameterState (folderItems);
    // Check if activity is in this workspace
    try
    {
      ((VfsActivity) activity).checkWorkspace (this);
    }
    catch (VfsException vfsException)
    {
      VfsActionRecorder.log (VfsActionType.ADD, VfsActionStatus.FAILED, activity, vfsException.getMessage ());
      throw vfsException;
    }
    // All items are checked before anything is changed. Null entries are logged and skipped, and
    // an item from another workspace aborts the whole call.
    for (int i = 0; i < folderItems.length; i++)
    {
      if (folderItems[i] == null)
      {
        LogUtil.logException (LOCATION, new IllegalArgumentException ("Internal error: null folder item"));
        continue;
      }
      if (folderItems[i].getWorkspace () != this)
      {
        throw new VfsException ("Folder item from another workspace cannot be checked out in activity from workspace " +
                                   getBrowsePath ());
      }
    }
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Checkout is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.ADD, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    // Switch to internal delayed listening
    VfsListenerHandler listenerHandler = getVfsManager ().getListenerHandler ();
    // Delayed listening is started and stopped only if this call turned it on. A call nested
    // inside another delayed section leaves the outer setting in place.
    boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn ();
    if (!wasInternalDelayedListeningTurnedOn)
    {
      listenerHandler.startVfsInternalDelayedListening ();
    }
    try
    {
      // Loop over folder items and do recursive createAndCheckout
      for (int i = 0; i < folderItems.length; i++)
      {
        IVfsActivityRecordedFolderItem folderItem = folderItems[i];
        if (folderItem != null)
        {
          IVfsFolder folder = folderItem.asFolder ();
          if (folder != null)
          {
            try
            {
              // Folders get the requested depth, while files are handled singly. A failure on one
              // item is logged and the loop goes on with the rest.
              folder.createAndCheckout (activity, depth);
            }
            catch (VfsException ignoreAlreadyLogged)
            {
              LogUtil.logCaughtException (LOCATION, ignoreAlreadyLogged);
            }
          }
          else // file?
          {
            try
            {
              folderItem.createAndCheckout (activity); 
            }
            catch (VfsException ignoreAlreadyLogged)
            {
              LogUtil.logCaughtException (LOCATION, ignoreAlreadyLogged);               
            }
          }            
        }
      }
    }
    finally
    {
      // Switch back from internal delayed listening to external delayed listening
      if (!wasInternalDelayedListeningTurnedOn)
      {
        listenerHandler.stopVfsInternalDelayedListening ();
      }
    }
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): checkoutAndDelete

  public IVfsActivityRecordedFolderItem[] checkoutAndDelete (IVfsActivityRecordedFolderItem[] folderItems,
                                 IVfsActivity activity)
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Check parameters
    checkParameterState (activity);
    checkParameterState (folderItems);
    // Check if activity is in this workspace
    try
    {
      ((VfsActivity) activity).checkWorkspace (this);
    }
    catch (VfsException vfsException)
    {
      VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, this, vfsException.getMessage ());
      throw vfsException;
    }
    for (int i = 0; i < folderItems.length; i++)
    {
      if (folderItems[i] == null)
      {
        Exception e = new IllegalArgumentException ("Internal error: null folder item");
        LogUtil.logCaughtException (LOCATION, e);
        continue;
      }
      if (folderItems[i].getWorkspace () != this)
      {
        VfsException e = new VfsException (
          "Folder item from another workspace cannot be checked out in activity from workspace " +
          getBrowsePath ());
        VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage ());
        throw e;
      }
    }
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Checkout is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    // Switch to internal delayed listening
    VfsListenerHandler listenerHandler = getVfsManager ().getListenerHandler ();
    boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn ();
    if (!wasInternalDelayedListeningTurnedOn)
    {
      listenerHandler.startVfsInternalDelayedListening ();
    }

    // collect all items which fail
    ArrayList failedFolderItems = new ArrayList ();

    try
    {
      // start checkout for delete
      for (int i = 0; i < folderItems.length; i++)
      {
        VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
        if (folderItem != null)
        {
          try
          {
            // Failed items are collected and returned instead of aborting. An empty result means
            // every non-null item succeeded.
            folderItem.checkOutAndDelete (activity, /* do not fire */ false, /* do not return failed items */ false);
          }
          catch (VfsException ignoreAlreadyLogged)
          {
            LogUtil.logCaughtException (LOCATION, ignoreAlreadyLogged);
            // remember failed folder item
            failedFolderItems.add (folderItem);
          }
        }
      }
    }
    finally
    {
      // refresh activity and its elements
      ((VfsActivity) activity).refreshOpenActivityAndActivityElements ();

      // Switch back from internal delayed listening to external delayed listening
      if (!wasInternalDelayedListeningTurnedOn)
      {
        listenerHandler.stopVfsInternalDelayedListening ();
      }
    }

    return (IVfsActivityRecordedFolderItem[]) failedFolderItems.toArray (EMPTY_ACTIVITY_RECORDED_FOLDERITEMS_ARRAY);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): uncheckout

  public IVfsActivityRecordedFolderItem[] uncheckout (IVfsActivityRecordedFolderItem[] folderItems,
                                 IVfsActivity activity,
                                 boolean removeFilesFromClient)
  throws VfsException
  {
    getVfsManager ().checkState ();
    // Check parameters
    checkParameterState (activity);
    checkParameterState (folderItems);
    // Check if activity is in this workspace
    try
    {
      ((VfsActivity) activity).checkWorkspace (this);
    }
    catch (VfsException vfsException)
    {
      VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, vfsException.getMessage ());
      throw vfsException;
    }
    for (int i = 0; i < folderItems.length; i++)
    {
      if (folderItems[i] == null)
      {
        Exception e = new IllegalArgumentException ("Internal error: null folder item");
        LogUtil.logCaughtException (LOCATION, e);
        continue;
      }
      if (folderItems[i].getWorkspace () != this)
      {
        VfsException e = new VfsException (
          "Folder item from another workspace cannot be checked out in activity from workspace " + getBrowsePath ());
        VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage ());
        throw e;
      }
    }
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException (
        "Uncheckout is not allowed because workspace is not modifiable",
        vfsException);
      VfsActionRecorder.log (VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    // Switch to internal delayed listening
    VfsListenerHandler listenerHandler = getVfsManager ().getListenerHandler ();
    boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn ();
    if (!wasInternalDelayedListeningTurnedOn)
    {
      listenerHandler.startVfsInternalDelayedListening ();
    }
    // collect all items which fail
    ArrayList failedFolderItems = new ArrayList ();
    try
    {
      // start uncheckout
      for (int i = 0; i < folderItems.length; i++)
      {
        VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) folderItems[i];
        if (folderItem != null)
        {
          try
          {
            // With removeFilesFromClient, the local files are removed. Otherwise the checked-out
            // version is synced back to the client.
            folderItem.uncheckout (activity, 
              removeFilesFromClient?
                VfsActivityRecordedFolderItem.ActionOnLocalDisc.REMOVE_FILE_FROM_CLIENT:
                VfsActivityRecordedFolderItem.ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);            
          }
          catch (VfsException ignoreAlreadyLogged)
          {
            LogUtil.logCaughtException (LOCATION, ignoreAlreadyLogged);
            // remember failed folder item
            failedFolderItems.add (folderItem);
          }
        }
      }
    }
    finally
    {
      // Switch back from internal delayed listening to external delayed listening
      if (!wasInternalDelayedListeningTurnedOn)
      {
        listenerHandler.stopVfsInternalDelayedListening ();
      }
    }
    return (IVfsActivityRecordedFolderItem[]) failedFolderItems.toArray (EMPTY_ACTIVITY_RECORDED_FOLDERITEMS_ARRAY);
  }

  /** Remove the given folder items from the cache of folder items of this workspace. */
  void removeFolderItems (Map folderItems)
  {
    m_folderItems = FolderUtil.removeFolderItems (m_folderItems, folderItems);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getClosedActivitiesBy (String user, Date from, Date to)

  /** Returns the closed activities of this workspace for a given user and a given date interval.
      The call is delegated to the repository. */
  public IVfsActivity[] getClosedActivitiesBy (String user, Date from, Date to)
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Closed activities come without additional properties and without files.
    return ((VfsRepository) getRepository ()).getClosedActivitiesBy (this, user, from, to,
                                                                      VfsActivity.EMPTY_PROPERTIES_ARRAY,
                                                                      /* with files */ false);
  }

  public IVfsVersionSet[] getVersionSetsBy (String user, Date from, Date to)
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Version sets come with propagation lists, but without additional properties, files, or the
    // flag to omit propagation request ids.
    return ((VfsRepository) getRepository ()).getVersionSetsBy (this, user, from, to,
                                                                      /* with propagation lists */ true,
                                                                      VfsActivity.EMPTY_PROPERTIES_ARRAY,
                                                                      /* with files */ false,
                                                                      /* without propagation request id */ false);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getClosedActivitiesBy (String user, Date from, Date to, String[] additionalProperties, boolean containingFiles)

  public IVfsActivity[] getClosedActivitiesBy (String user, Date from, Date to, String[] additionalProperties, boolean containingFiles)
  throws VfsException
  {
    getVfsManager ().checkState ();

    return ((VfsRepository) getRepository ()).getClosedActivitiesBy (this, user, from, to, additionalProperties, containingFiles);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): deprecated_specialGetVersionSetsBy

  public IVfsVersionSet[] deprecated_specialGetVersionSetsBy (String user, boolean returnPropagationLists,
                                                 String[] additionalProperties, boolean containingFiles)
    throws VfsException
  {
    getVfsManager ().checkState ();

    // do not use a date interval
    Date from = null;
    Date to = null;
    boolean withoutPropagationRequestID = true;
    return ((VfsRepository) getRepository ()).getVersionSetsBy (this, user, from, to, returnPropagationLists,
                                additionalProperties, containingFiles, withoutPropagationRequestID);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getClosedActivitiesBy (Date from, Date to)

  public IVfsActivity[] getClosedActivitiesBy (Date from, Date to)
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Uses the user name configured for this workspace's connection template.
    return getClosedActivitiesBy (getContext ().getUserName (getConnectionTemplateId ()), from, to);
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): getVersionSetsBy (Date from, Date to)

  public IVfsVersionSet[] getVersionSetsBy (Date from, Date to)
  throws VfsException
  {
    getVfsManager ().checkState ();

    return getVersionSetsBy (getContext ().getUserName (getConnectionTemplateId ()), from, to);
  }

  // CONVENIENCE PRIMITIVE: immediateMassDelete

  /** Immediate mass delete files and folders (files and folders may be mixed) in given folderItems list
      from repository and local file system.<br>
      <i>folderItems</i> is not allowed to be empty nor to be null.<br>
      <i>deleteLocalOnlyItems</i> specifies how to proceed with local only items in the tree of to be deleted folders:
      <ul>
      <li>In case <i>deleteLocalOnlyItems</i> is true, local only files and folders in the tree of to be deleted folders
          are deleted, too.</li>
      <li>In case <i>deleteLocalOnlyItems</i> is false, the tree of to be deleted folders is checked for local only
          files and folders, and an exception is thrown in case such elements are found.</li>
      </ul> 
  */
  public void immediateMassDelete (IVfsActivityRecordedFolderItem[] folderItems, boolean deleteLocalOnlyItems,
                       String activityDisplayName, String activityDescription)
  throws VfsException
  {
    getVfsManager().checkState();
    // Check if modifications to the content of this workspace are allowed
    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Checkout is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, this, e.getMessage ());
      throw e;
    }
    
    // A null or empty list is logged and rejected, after the modifiability check.
    if ((folderItems == null) || (folderItems.length == 0))
    {
      IllegalArgumentException e = new IllegalArgumentException ("Internal error: Empty list of folder items given" +
                                                               " " + "for deletion");
      LogUtil.logException (LOCATION, e);
      throw e;
    }
    else
    { // folderItems are not null, not empty
      // 1. condense folder items
      Collection condensedFolderItems = VfsFolderItem.condenseFolderItems (folderItems);

      Iterator folderItemIterator = condensedFolderItems.iterator ();
      while (folderItemIterator.hasNext ())
      {
        IVfsActivityRecordedFolderItem folderItem = (IVfsActivityRecordedFolderItem) folderItemIterator.next ();

        // See if folder item belongs to this workspace
        if (folderItem.getWorkspace () != this)
        {
          String msg = "Folder item belongs to other workspace";
          VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, folderItem, msg);
          throw new VfsException (msg + ": " + folderItem.getLocalPath ());          
        }
        if (folderItem.getLocationState () == VfsFolderItemLocationState.NOT_MOUNTED)
        {
          throw new VfsException ("Folder item is not mounted: " + folderItem.getLocalPath ());
        }
        if (folderItem.asFolder () != null)
        { // is folder
          // 2. check if all to be deleted hierarchy can be deleted
          // 2.1: something checked out?
          if (getVersionedFileSystemManager ().isSomethingCheckedOutUnderFolder (folderItem.asFolder ()))
          {
            String message = "Folder and subtree cannot be deleted, because there is something checked out";
            VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, folderItem, message);
            throw new VfsException (message + ": " + folderItem.getLocalPath ());
          }
          // 2.2: local only item existing?
          if ((!deleteLocalOnlyItems)
               && (((VfsFolder) folderItem.asFolder ()).hasLocalOnlyFolderItems ()))
          {
              String msg = "Folder or subtree contains local only files or folders";
              VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, folderItem, msg);
              throw new VfsException (msg + ": " + folderItem.getLocalPath ());
          }
        }
      }

      // A single activity carries all deletions. If any deletion fails, its checkouts are undone
      // and it is deleted before the exception is rethrown.
      VfsActivity activity =
        createActivity ("default_hierarchical_deletion", activityDisplayName, "Immediate hierarchical deletion", activityDescription);

      try
      {
        // checkout for delete by performing immediate delete on each folder item
        folderItemIterator = condensedFolderItems.iterator ();
        while (folderItemIterator.hasNext ())
        {
          IVfsActivityRecordedFolderItem folderItem = (IVfsActivityRecordedFolderItem) folderItemIterator.next ();
          if (folderItem.asFolder () != null)
          { // is folder
            // delete the whole tree
            ((VfsFolder) folderItem.asFolder ()).checkOutAndDelete_preliminaryIncompleteImplementation (
              deleteLocalOnlyItems,
              activity);
          }
          else
          { // file
            folderItem.checkOutAndDelete (activity);
          }
        }
      }
      catch (VfsException vfsException)
      {
        activity.uncheckout ();
        activity.delete ();
        throw vfsException;
      }

      // 3. check in all changes
      activity.checkInWithoutUpload ();
    }
  }

  public void immediateDiscardCollidingVersion (IVfsIntegrateCollision integrateCollision,
                                                   String activityDisplayName,
                                                   String activityDescription)
  throws VfsException
  {
    VfsActivity activity =
      (VfsActivity) createActivity ("default_immediate_discard", activityDisplayName, "Immediate discard colliding version", activityDescription);

    try
    {
      ((VfsIntegrateCollision) integrateCollision).discardCollidingVersion (activity, false);
    }
    catch (VfsException vfsException)
    {
      // On failure the discard is undone and the activity deleted, both after a failed discard and
      // after a failed checkin. No empty special activity is left behind.
      integrateCollision.undoDiscardCollidingVersion (activity);
      activity.delete ();
      throw vfsException;
    }
    try   
    {
      checkInSpecialActionActivity (activity);
    }
    catch (VfsException vfsException)
    {
      integrateCollision.undoDiscardCollidingVersion (activity);
      activity.delete ();
      throw vfsException;
    }

    ((VersionedFileSystemManager) getVersionedFileSystemManager ()).
      fireEventActivityStateChanged (activity, VfsActivityState.OPEN);
  }

  // one activity is used for all collisions
  public IVfsIntegrateCollision[] immediateMassDiscardCollidingVersion (IVfsIntegrateCollision[] integrateCollisions,
                                                   String activityDisplayName,
                                                   String activityDescription)
  throws VfsException
  {

    VfsActivityRecordedFolderItem[] folderItems = new VfsActivityRecordedFolderItem[integrateCollisions.length];

    ArrayList validCollisionsIndex = new ArrayList ();
    ArrayList notResolvedCollisionsIndex = new ArrayList ();
    // 1. first step: check all collisions and store invalid (not resolved) collisions
    massCheckPreconditionsForDiscard (integrateCollisions, folderItems, validCollisionsIndex, notResolvedCollisionsIndex,
                                          /* mass discard */ true);
    // 2. second step: if any collisions left, create activity
    if (integrateCollisions.length == notResolvedCollisionsIndex.size ())
    {
      return integrateCollisions;
    }

    VfsActivity activity =
     (VfsActivity) createActivity ("default_immediate_discard", activityDisplayName, "Immediate discard colliding versions", 
                                   activityDescription);

    // 3. discardCollidingVersion (activity) per collision only one activity for all
    pureDiscardCollidingVersions ((VfsActivity) activity, integrateCollisions, folderItems,
                                      validCollisionsIndex, notResolvedCollisionsIndex);

    // Discard may mark further collisions unresolved. If none is left, the shared activity is
    // deleted and all collisions are returned.
    if (integrateCollisions.length == notResolvedCollisionsIndex.size ())
    { // all collisions are invalid; throw away activity 
      activity.delete ();
      return integrateCollisions;
    }

    // 4. checkin activity (synchron)
    try   
    {
      checkInSpecialActionActivity (activity);
    }
    catch (VfsException vfsException)
    {
      // A failed checkin undoes the discard for every collision still counted valid. The activity
      // is then deleted and the whole input array is returned.
      Iterator validCollisionsIterator = validCollisionsIndex.iterator ();
      while (validCollisionsIterator.hasNext ())
      {
        int collisionIndex = ((Integer) validCollisionsIterator.next ()).intValue ();
        IVfsIntegrateCollision collision = integrateCollisions[collisionIndex];
        collision.undoDiscardCollidingVersion (activity);
      }

      activity.delete ();
      return integrateCollisions;
    }

    ((VersionedFileSystemManager) getVersionedFileSystemManager ()).fireEventActivityStateChanged (activity, VfsActivityState.OPEN);

    // return not resolved collisions
    IVfsIntegrateCollision[] notResolvedCollisions = new IVfsIntegrateCollision[notResolvedCollisionsIndex.size ()];
    for (int i = 0; i < notResolvedCollisions.length; i++)
    {
      notResolvedCollisions[i] = integrateCollisions[((Integer) notResolvedCollisionsIndex.get (i)).intValue ()];
    }
    return notResolvedCollisions;
  }

  private void massCheckPreconditionsForDiscard (IVfsIntegrateCollision[] integrateCollisions,
                         VfsActivityRecordedFolderItem[] folderItems,
                         ArrayList validCollisionsIndex, ArrayList notResolvedCollisionsIndex,
                         boolean allowDiscardForNullFolderItem)
  {
    for (int i = 0; i < integrateCollisions.length; i++)
    {
      // folderItems is filled in parallel with integrateCollisions, with null for a null
      // collision. The later steps index both arrays with the same collision index.
      folderItems[i] = (integrateCollisions[i] == null)? null: (VfsActivityRecordedFolderItem) integrateCollisions[i].getActiveVersionFolderItem ();
      try
      {
        checkPreconditionsForDiscard (integrateCollisions[i], folderItems[i], allowDiscardForNullFolderItem);
      }
      catch (VfsException vfsException)
      {
        // Write error message to message file and browser display 
        VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, vfsException.getMessage ());
        // add Index to index list
        notResolvedCollisionsIndex.add (new Integer (i));
        continue;
      }
      // if no exception happens: add collision to list of valid collisions
      validCollisionsIndex.add (new Integer (i));
    }
  }

  // second phase, if all activities can be processed
  private void pureDiscardCollidingVersions (VfsActivity activity,
                                             IVfsIntegrateCollision[] integrateCollisions,
                                             VfsActivityRecordedFolderItem[] folderItems, 
                                             ArrayList validCollisionsIndex,
                                             ArrayList notResolvedCollisionsIndex)
  throws VfsException
  {
    // iterate over a copy, because failed indices are removed from the list
    Iterator validCollisionsIterator = new ArrayList (validCollisionsIndex).iterator ();
    while (validCollisionsIterator.hasNext ())
    { // only do it for all valid collisions
      Integer index = (Integer) validCollisionsIterator.next ();
      int collisionIndex = index.intValue ();
      IVfsIntegrateCollision collision = integrateCollisions[collisionIndex];
      if (collision.getCollisionType ().equals (VfsCollisionType.NAME_CLASH))
      {
        try
        {
          // A name clash is resolved through its own activity and checkin, not the shared one. A
          // failure moves the index to the unresolved list.
          solveNameClashByDeletingInactiveVcr ((VfsIntegrateCollision) collision,
                                  activity.getName () + "_ NameConflict resolutions", activity.getDescription ());
        }
        catch (VfsException vfsException)
        {
          // validCollisionsIndex holds Integer objects and index is an Integer, so this call
          // resolves to remove(Object). It drops the entry with that value, not the element at
          // that position. The loop walks a copy of the list, so removing here does not disturb
          // the iteration.
          validCollisionsIndex.remove (index);
          notResolvedCollisionsIndex.add (index);
          continue;
        }
        try
        {
          if (folderItems[collisionIndex] != null)
          { // collision versionDiscarded event
            ((VersionedFileSystemManager) getVersionedFileSystemManager ()).
              fireEventVersionDiscarded (folderItems[collisionIndex], 
                                         collision,
                                         collision.getCollidingVersion ());
          }
        }
        catch (Exception genericException)
        {
          LogUtil.traceCaughtException (LOCATION, genericException, 300);
        }
      }
      else
      { // call VCM discard
        try
        {
          ((VfsIntegrateCollision) collision).discardCollidingVersion (activity, /* do not check in */ false);
        }
        catch (VfsException vfsException)
        {
          // A failed discard is undone right away, so the shared activity holds only successful
          // discards when it is checked in.
          validCollisionsIndex.remove (index);
          notResolvedCollisionsIndex.add (index);
          try
          {
            collision.undoDiscardCollidingVersion (activity);
          }
          catch (Exception genericException)
          {
            LogUtil.traceCaughtException (LOCATION, genericException, 300);
          }
        }
      }
    }
  }

  // second phase, if all activities can be processed
  private void pureDiscardActiveVersions (VfsActivity activity,
                                          IVfsIntegrateCollision[] integrateCollisions,
                                          VfsActivityRecordedFolderItem[] folderItems, 
                                          ArrayList validCollisionsIndex,
                                          ArrayList notResolvedCollisionsIndex)
  throws VfsException
  {
    // iterate over a copy, because failed indices are removed from the list
    Iterator validCollisionsIterator = new ArrayList (validCollisionsIndex).iterator ();
    while (validCollisionsIterator.hasNext ())
    { // only do it for all valid collisions
      Integer index = (Integer) validCollisionsIterator.next ();
      int collisionIndex = index.intValue ();
      IVfsIntegrateCollision collision = integrateCollisions[collisionIndex];      
      if (collision.getCollisionType ().equals (VfsCollisionType.NAME_CLASH))
      {
        try
        {
          IVfsActivityRecordedFolderItem activeResourceFolderItem = collision.getActiveVersionFolderItem ();
          if (activeResourceFolderItem != null)
          {
            // A name clash can be resolved only by deleting an active file that is not checked
            // out. A checked-out or missing active item leaves the collision unresolved.
            if (activeResourceFolderItem.getActivityState ().equals (VfsFolderItemActivityState.NOT_CHECKED_OUT))
            {
              activeResourceFolderItem.asFile ().checkOutAndDelete (activity); 
            }
            else
            {
              // we cannot continue with a name clash in case of active file still checked out
              validCollisionsIndex.remove (index);
              notResolvedCollisionsIndex.add (index);
              continue;
            }
          }
          else
          {
            validCollisionsIndex.remove (index);
            notResolvedCollisionsIndex.add (index);
            continue;
          }
        }
        catch (VfsException vfsException)
        {
          validCollisionsIndex.remove (index);
          notResolvedCollisionsIndex.add (index);
          continue;
        }
        try
        {
          if (folderItems[collisionIndex] != null)
          { // collision versionDiscarded event
            ((VersionedFileSystemManager) getVersionedFileSystemManager ()).
              fireEventVersionDiscarded (folderItems[collisionIndex], 
                                         collision,
                                         collision.getActiveVersion ());
          }
        }
        catch (Exception genericException)
        {
          LogUtil.traceCaughtException (LOCATION, genericException, 300);
        }
      }
      else
      { // call VCM discard
        try
        {
          ((VfsIntegrateCollision) collision).discardActiveVersion (activity, /* do not check in */ false);
        }
        catch (VfsException vfsException)
        {
          // As in pureDiscardCollidingVersions, the Integer argument selects remove(Object). For
          // example, removing Integer 3 from [1, 3, 5] leaves [1, 5], not [1, 3, 5] minus the
          // fourth element. The iteration runs over a copy, so shrinking the list here is allowed.
          validCollisionsIndex.remove (index);
          notResolvedCollisionsIndex.add (index);
          try
          {
            collision.undoDiscardActiveVersion (activity);
          }
          catch (Exception genericException)
          {
            LogUtil.traceCaughtException (LOCATION, genericException, 300);
          }
        }
      }
    }
  }

  // PRIMITIVE API METHOD (IVfsWorkspace): immediateDiscardActiveVersion

  public void immediateDiscardActiveVersion (IVfsIntegrateCollision integrateCollision,
                                                   String activityDisplayName,
                                                   String activityDescription)
  throws VfsException
  {
    VfsActivity activity =
      (VfsActivity) createActivity ("default_immediate_discard", activityDisplayName, "Immediate discard active version", activityDescription);

    try
    {
      ((VfsIntegrateCollision) integrateCollision).discardActiveVersion (activity, /* do not check in */ false);
    }
    catch (VfsException vfsException)
    {
      integrateCollision.undoDiscardActiveVersion (activity);
      activity.delete ();
      throw vfsException;
    }

    try   
    {
      checkInSpecialActionActivity (activity);
    }
    catch (VfsException vfsException)
    {
      integrateCollision.undoDiscardActiveVersion (activity);
      activity.delete ();
      throw vfsException;
    }

    ((VersionedFileSystemManager) getVersionedFileSystemManager ()).
      fireEventActivityStateChanged (activity, VfsActivityState.OPEN);
  }

  // one activity is used for all collisions
  public IVfsIntegrateCollision[] immediateMassDiscardActiveVersion (IVfsIntegrateCollision[] integrateCollisions,
                                                   String activityDisplayName,
                                                   String activityDescription)
  throws VfsException
  {

    VfsActivityRecordedFolderItem[] folderItems = new VfsActivityRecordedFolderItem[integrateCollisions.length];

    ArrayList validCollisionsIndex = new ArrayList ();
    ArrayList notResolvedCollisionsIndex = new ArrayList ();
    // 1. first step: check all collisions and store invalid (not resolved) collisions
    massCheckPreconditionsForDiscard (integrateCollisions, folderItems, validCollisionsIndex, notResolvedCollisionsIndex,
                                          /* mass discard */ true);
    // 2. second step: if any collisions left, create activity
    if (integrateCollisions.length == notResolvedCollisionsIndex.size ())
    {
      return integrateCollisions;
    }

    VfsActivity activity =
     (VfsActivity) createActivity ("default_immediate_discard", activityDisplayName, "Immediate discard active version", activityDescription);

    // The deletion state is captured before discarding, because discarding changes the folder
    // items' location state.
    ArrayList folderItemsWithDeletionsIndex = computeFolderItemsWithDeletions (integrateCollisions, folderItems,
                                                                               validCollisionsIndex);

    // 3. discardActiveVersions (activity) per collision (only one activity for all)
    try
    {
      pureDiscardActiveVersions ((VfsActivity) activity, integrateCollisions, folderItems,
                                        validCollisionsIndex, notResolvedCollisionsIndex);
    }
    catch (VfsException vfsException)
    {
      // An exception from the discard loop is only traced. The collisions it marked unresolved are
      // then judged by the count check below.
      LogUtil.traceCaughtException (LOCATION, vfsException, 300);
    }

    if (integrateCollisions.length == notResolvedCollisionsIndex.size ())
    { // all collisions are invalid; throw away activity
      activity.delete ();
      return integrateCollisions;
    }

    // 4. checkin activity (synchron)
    try   
    {
      checkInSpecialActionActivity (activity);
    }
    catch (VfsException vfsException)
    {
      Iterator validCollisionsIterator = validCollisionsIndex.iterator ();
      while (validCollisionsIterator.hasNext ())
      {
        int collisionIndex = ((Integer) validCollisionsIterator.next ()).intValue ();
        IVfsIntegrateCollision collision = integrateCollisions[collisionIndex];
        collision.undoDiscardActiveVersion (activity);
      }
      activity.delete ();
      return integrateCollisions;
    }

    // Folder items are refreshed only after a successful checkin, and only for collisions that
    // stayed valid.
    refreshFolderItemsAfterDiscardActiveVersions (folderItems, validCollisionsIndex,
                                                  folderItemsWithDeletionsIndex, integrateCollisions);

    ((VersionedFileSystemManager) getVersionedFileSystemManager ()).
      fireEventActivityStateChanged (activity, VfsActivityState.OPEN);

    // return not resolved collisions
    IVfsIntegrateCollision[] resolvedCollisions = new IVfsIntegrateCollision[notResolvedCollisionsIndex.size ()];
    Iterator validCollisionsIterator = notResolvedCollisionsIndex.iterator ();
    int i = 0;
    while (validCollisionsIterator.hasNext ())
    {
      int collisionIndex = ((Integer) validCollisionsIterator.next ()).intValue ();
      resolvedCollisions[i] = integrateCollisions[collisionIndex];
      i++;
    }
    return resolvedCollisions;
  }

  private void refreshFolderItemsAfterDiscardActiveVersions (VfsActivityRecordedFolderItem[] folderItems,
                                                        ArrayList discardedFolderItemsIndex,
                                                        ArrayList folderItemsWithDeletionsIndex,
                                                        IVfsIntegrateCollision[] integrateCollisions)
  throws VfsException
  {
    Iterator validCollisionsIterator = discardedFolderItemsIndex.iterator ();
    while (validCollisionsIterator.hasNext ())
    {
      Integer index = (Integer) validCollisionsIterator.next ();
      int collisionIndex = index.intValue ();
      IVfsIntegrateCollision collision = integrateCollisions[collisionIndex];
      VfsActivityRecordedFolderItem folderItem = folderItems[collisionIndex];
      // A null or deleted folder item can no longer be refreshed itself, so its parent folder is
      // refreshed instead.
      if (folderItemsWithDeletionsIndex.contains (index))
      {
        // deleted folder item: refresh parent folder instead
        try
        {
          ((VfsIntegrateCollision) collision).refreshParentFolderAfterDiscardActive (folderItem);
        }
        catch (VfsException vfsException)
        {
          // ignored: refresh failure is not critical
        }
      }
      else
      {
        try
        {
          ((VfsIntegrateCollision) collision).refreshFolderItemAfterDiscardActive (folderItem);
        }
        catch (VfsException vfsException)
        {
          // ignored: refresh failure is not critical
        }
      }
    }
  }

  /** Returns the indices of valid collisions whose folder item is null or deleted. */
  private ArrayList computeFolderItemsWithDeletions (
                                            IVfsIntegrateCollision[] integrateCollisions,
                                            VfsActivityRecordedFolderItem[] folderItems,
                                            ArrayList validCollisionsIndex)
  {
    ArrayList folderItemsWithDeletionsIndex = new ArrayList ();

    Iterator validCollisionIterator = validCollisionsIndex.iterator ();
    while (validCollisionIterator.hasNext ())
    {
      Integer index = (Integer) validCollisionIterator.next ();
      int collisionIndex = index.intValue ();
      VfsActivityRecordedFolderItem folderItem = folderItems[collisionIndex];
      IVfsIntegrateCollision integrateCollision = integrateCollisions[collisionIndex];
      // A null folder item counts as deleted, because only a parent refresh applies to it.
      if ((folderItem == null) || (folderItem.getLocationState () == VfsFolderItemLocationState.DELETED))
      {
        folderItemsWithDeletionsIndex.add (index);
      }
    }
    return folderItemsWithDeletionsIndex;
  }

  // version independent check for prerequisites for discard methods
  private void checkPreconditionsForDiscard (IVfsIntegrateCollision integrateCollision,
                                             VfsActivityRecordedFolderItem folderItem,
                                             boolean allowDiscardForNullFolderItem)
  throws VfsException
  {
    getVfsManager ().checkState ();

    // Checks run in order: null collision, same file system manager, same workspace, then
    // modifiability. A null collision is logged and throws IllegalArgumentException instead of a
    // VfsException.
    if (integrateCollision == null)
    {
      IllegalArgumentException e = new IllegalArgumentException ("Null integrate collision as argument for discard");
      LogUtil.logException (LOCATION, e);
      throw e;
    }

    checkParameterState (integrateCollision);

    if (integrateCollision.getWorkspace () != this)
    {
      VfsException e = new VfsException ("Folder item belongs to another workspace: " + integrateCollision.getWorkspace ().getBrowsePath ());
      Logbook.getErrorChapter ().println (e.getMessage ());
      throw e;
    }

    try
    {
      checkIsModifiable ();
    }
    catch (VfsException vfsException)
    {
      VfsException e = new VfsException ("Discard is not allowed because workspace is not modifiable",
                                            vfsException);
      VfsActionRecorder.log (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, folderItem, e.getMessage ());
      throw e;
    }
  }

  // check in special action activity and update the activity caches of its workspace
  private void checkInSpecialActionActivity (VfsActivity activity)
  throws VfsException
  {
    IActivity dvActivity = activity.getDeltaVActivity ();
    
    IConnection connection = VfsActivityRecordedFolderItem.getConnection (dvActivity.getConnectionTemplID ());
    // The connection timeout is switched off for the checkin and put back in the finally block on
    // every path, including a thrown VcmFailure or collision exception. A socket read timeout of 0
    // means waiting without limit, so a long checkin is not cut off by the connection's normal
    // read timeout.
    int oldReadTimeout = ((IConnectionTemplate) connection).getSocketReadTimeout ();
    int INFINITE_TIMEOUT = 0;
    connection.setSocketReadTimeout (INFINITE_TIMEOUT);    
    try
    {
      ICheckinCollision[] dvCollisions = dvActivity.checkin (2);
      // Any returned check-in collision counts as a failed checkin, even though the server raised
      // no VcmFailure. The caller's undo logic relies on this exception.
      if ((dvCollisions != null) && (dvCollisions.length > 0))
      {
        String msg = "Checkin of activity failed due to check-in collisions";
        VfsException e = new VfsException (msg + " : " + activity.getIdentifyingString ());
        VfsActionRecorder.log (VfsActionType.CHECKIN, VfsActionStatus.FAILED, activity, msg);
        throw e;
      }
      VfsActionRecorder.log (VfsActionType.CHECKIN, VfsActionStatus.SUCCEEDED, activity, null);
    }
    catch (VcmFailure vcmFailure)
    {
      VfsException e = new VfsException ("Checkin of activity failed: " + vcmFailure.getMessage (),
                                              vcmFailure);
      VfsActionRecorder.log (VfsActionType.CHECKIN, VfsActionStatus.FAILED, activity, e.getMessage ());
      throw e;
    }
    finally
    {
      connection.setSocketReadTimeout (oldReadTimeout);
    }

    // nothing more to do if activity is still open
    if (activity.isOpen ())
    {
      // A checkin that leaves the activity open changes nothing in the caches, so no cleanup is
      // needed.
      return;
    }

    // if this activity was the current activity:
    VfsWorkspace workspace = (VfsWorkspace) activity.getWorkspace ();
    // The caches that get cleaned up are those of the activity's own workspace. Once the activity
    // is closed, it is cleared as current and as default activity and dropped from the open cache
    // and the repository's empty activities. Failures in this cleanup are only logged, because the
    // checkin itself has already succeeded.
    if (workspace.getCurrentActivity () == activity)
    {
      workspace.setCurrentActivity (null);
    }
    // if this activity is the default activity:
    if (!workspace.isDefaultActivityInitial () && (workspace.pureGetDefaultActivity () == activity))
    {
      workspace.resetDefaultActivity ();
    }
    // remove closed activity from open activity cache
    try
    {
      workspace.removeActivityFromOpenActivityCache (activity);
    }
    catch (Exception genericException)
    { // do not rethrow this
      LogUtil.logCaughtException (LOCATION, genericException);
    }
    try
    {
      ((VfsRepository)workspace.getRepository ()).removeEmptyActivity (activity);
    }
    catch (Exception genericException)
    { // do not rethrow this
      LogUtil.logCaughtException (LOCATION, genericException);
    }
  }

  IVfsActivityRecordedFolderItem solveCollisionByUndeletingActiveVcr (String deletedVcrUrl)
  throws VfsException
  {
    URL specialVcrUrl = null;
    try
    {
      // The URL is parsed only to validate the argument. An invalid URL is an internal error.
      specialVcrUrl = new URL (deletedVcrUrl);
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException ("Internal error: invalid URL as argument for undeleting DeltaV resource: " +
                                          deletedVcrUrl);
    }

    // Get DeltaV resource for deleted version
    IVfsRemoteLocator vcrRemoteLocator = getContext ().getRemoteLocatorFromUrl (deletedVcrUrl);
    IResourceFactory dvFactory = ResourceFactoryManager.getInstance ().getProxyFactory ();
    IVersionControlledResource dvDeletedResource;
    try
    {
      dvDeletedResource = dvFactory.createResource (getConnectionTemplateId (),
                        vcrRemoteLocator.getAbsoluteRemotePath (), PathEncodingFlag.DECODED).getAsVersionControlled ();
    }
    catch (VcmFailure vcmFailure)
    {
      VfsException e =
        new VfsException ("Get DeltaV resource for deleted version failed: " + deletedVcrUrl);
      VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, deletedVcrUrl, e.getMessage ());
      throw e;
    }
    
    String urlInWorkspace;
    try
    {
      // The PATH property is taken as workspace-relative with a leading separator. That character
      // is dropped because the workspace URL is forced to end in a slash: ".../ws/" plus
      // "/a/b.txt" gives ".../ws/a/b.txt".
      urlInWorkspace = Util.assureTrailingSlash (getUrl ()) +
            dvDeletedResource.getProperty (VfsXcmProperty.PATH.getCompletePropertyName ()).getValue ().substring (1);
    }
    catch (VcmFailure vcmFailure)
    {
      VfsException e =
        new VfsException ("Get workspace path for deleted DeltaV resource failed: " + deletedVcrUrl);
      VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, deletedVcrUrl, e.getMessage ());
      throw e;
    }
    
    VfsActivityRecordedFolderItem folderItem =
      VfsActivityRecordedFolderItem.getVfsActivityRecordedFolderItem (this, dvDeletedResource, VfsFolderItem.NULL_LOCAL_FILE);

    // Check if name clash exists during checkout for undelete
    if (folderItem.getLocationState () != VfsFolderItemLocationState.DELETED)
    {
      VfsException e = new VfsException ("Checkout for undelete is not possible because the folder item would get a name clash");
      VfsActionRecorder.log (VfsActionType.UNDELETE, VfsActionStatus.FAILED, folderItem, e.getMessage ());
      throw e;
    }

    // Create new activity and checkout deleted version
    String displayName = "Collision resolution for deleted version";
    String description = "Collision resolution for deleted version: " + urlInWorkspace + " ( " + deletedVcrUrl + " ) ";
    VfsActivity activity =
     (VfsActivity) createActivity ("default_integratecollision_undeletion", displayName, displayName, description);

    try
    {
      // If the checkout fails, the new activity is deleted so no empty special activity remains.
      folderItem.checkOutForUndelete_preliminaryUncompleteImplementation (activity);
    }
    catch (VfsException vfsException)
    {     
      activity.delete ();
      throw vfsException;
    }
    // Checkin activity
    URL urlOfUndeletedResource;
    try   
    {
      checkInSpecialActionActivity (activity);
      urlOfUndeletedResource = null;
    }
    catch (VfsException vfsException)
    {
      // checkin did not happen
      IActivity dvActivity = activity.getDeltaVActivity ();
      IAssociatedResourceFactory factory = ResourceFactoryManager.getInstance ().getAssocFactory ();
      try
      {
        ICheckedOutResource[] checkedOutResources =
          factory.createCoResourcesFromReference (dvActivity, VfsXcmProperty.ACTIVITY_CONTENT_SET.getCompletePropertyName ());
        if ((checkedOutResources != null) && (checkedOutResources.length > 0))
        {
          checkedOutResources[0].remove ();
          activity.removeActivityElement (folderItem);
          activity.delete ();
        }
      }
      catch (Exception e)
      {
        LogUtil.logCaughtException (LOCATION, e);
      }
      throw vfsException;
    }
    try
    {
      // The URL is parsed to validate the computed workspace URL. The folder item is then looked
      // up again through its local path, so the returned instance is the one registered for that
      // path, synced to its restored state.
      urlOfUndeletedResource = new URL (urlInWorkspace);
    }
    catch (MalformedURLException malformedURLException)
    {
      throw new IllegalStateException ("Internal error: invalid URL: " + urlInWorkspace);
    }
       
    IVfsRemoteLocator remoteLocatorOfUndeletedResource = getContext ().getRemoteLocatorFromUrl ((urlInWorkspace));
    String absoluteLocalPath =
      getContext ().getAbsoluteLocalPath (remoteLocatorOfUndeletedResource.getConnectionTemplateId (), remoteLocatorOfUndeletedResource.getAbsoluteRemotePath ());
    folderItem = (VfsActivityRecordedFolderItem) getVfsManager ().getFolderItem (absoluteLocalPath).asActivityRecordedFolderItem ();

    // sync to get the restored states
    folderItem.sync ();

    return folderItem;
  }

  /** Resolve a name clash collision by checking out the inactive VCR in a new activity,
      marking it as deleted and checking in the activity. */
  void solveNameClashByDeletingInactiveVcr (VfsIntegrateCollision integrateCollision,
                                            String activityDisplayName, String activityDescription)
  throws VfsException
  {
    // A null collision yields a null path, so both a null collision and a missing inactive path
    // end in the same IllegalArgumentException.
    String inactiveVcrPath = (integrateCollision == null)? null: integrateCollision.getInactiveVcrPath ();
    if ((inactiveVcrPath == null) || (inactiveVcrPath.length () == 0))
    {
      IllegalArgumentException e = new IllegalArgumentException ("Null integrate collision as argument for deletion" +
                                                                 " " + "of inactive VCR");
      LogUtil.logException (LOCATION, e);
      throw e;
    }
    if (integrateCollision.getWorkspace () != this)
    {
      IllegalStateException e = new IllegalStateException ("Invalid integrate collision as argument for deletion of" +
                                                           " " + "inactive VCR");
      LogUtil.logException (LOCATION, e);
      throw e;
    }

    // Get DeltaV resource for inactive version
    IResourceFactory dvFactory = ResourceFactoryManager.getInstance ().getProxyFactory ();
    IVersionControlledResource dvInactiveResource;
    try
    {
      dvInactiveResource = dvFactory.createResource (getConnectionTemplateId (),
                        inactiveVcrPath, PathEncodingFlag.DECODED).getAsVersionControlled ();
    }
    catch (VcmFailure vcmFailure)
    {
      throw new VfsException ("Get DeltaV resource for inactive DeltaV resource failed: " + inactiveVcrPath);
    }

    // Create new activity and checkout inactive version
    VfsActivity activity =
     (VfsActivity) createActivity ("default_nameclash_deletion", activityDisplayName, activityDisplayName, activityDescription);

    // Checkout takes an array of activities, and exactly one, the new special activity, is passed.
    IActivity[] singleActivityArray = new IActivity[1];
    singleActivityArray[0] = activity.getDeltaVActivity ();

    ICheckedOutResource dvCheckedOutResource;    
    try
    {
      dvCheckedOutResource = dvInactiveResource.getAsCheckedIn ().
                               checkout (singleActivityArray, 2);
      // Log success
      VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, dvCheckedOutResource,
                        "Checked-out for delete inactive DeltaV resource");
    }
    catch (VcmFailure vcmFailure)
    {
      VfsException e = new VfsException ("Checkout inactive DeltaV resource failed: " + vcmFailure.getMessage (),
                                            vcmFailure);
      VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, dvInactiveResource, e.getMessage ());
      activity.delete ();
      throw e;
    }

    // Set delete property on checked-out DeltaV resource
    IMutableProperty property = PropertyFactoryAccess.getFactory ().createProperty (VfsXcmProperty.getNamespacePrefix (),
                                                                                        VfsXcmProperty.DELETED.getPropertyName ());
    // The deleted property is set on the checked-out resource, so the deletion takes effect
    // through the activity's checkin.
    property.setValue ("T");
    IProperty[] properties = new IProperty[1];
    properties[0] = property;
    try
    {
      dvCheckedOutResource.setProperties (properties);
    }
    catch (VcmFailure vcmFailure)
    {
      VfsException e = new VfsException ("Set deletion property on DeltaV resource failed: " + vcmFailure.getMessage (),
                                            vcmFailure);
      VfsActionRecorder.log (VfsActionType.DELETE, VfsActionStatus.FAILED, dvInactiveResource, e.getMessage ());
      // After a failure the checked-out resource is removed before the activity is deleted. A
      // failure of that cleanup is logged, and the original exception is thrown.
      try
      {
        dvCheckedOutResource.remove ();
        activity.delete ();
      }
      catch (Exception genericException)
      {
        LogUtil.logCaughtException (LOCATION, genericException);
      }
      throw e;
    }

    // Checkin activity
    try
    {
      checkInSpecialActionActivity (activity);
    }
    catch (VfsException vfsException)
    {
      // remove checked-out DeltaV resource
      try
      {
        dvCheckedOutResource.remove ();
        activity.delete ();
      }
      catch (Exception genericException)
      {
        LogUtil.logCaughtException (LOCATION, genericException);
      }
      throw vfsException;
    }

    // set replacing DeltaV resource on colliding folder item to null
    VfsActivityRecordedFolderItem folderItem =
      (VfsActivityRecordedFolderItem) integrateCollision.getActiveVersionFolderItem ();
    // After a successful checkin, the active folder item no longer has a replacing resource.
    folderItem.setDvReplacingVcr (null);
  }

  //////////////////////////////////////////////////////////////////////////
  //                  INTERNAL METHODS IMPLEMENTING IVfsFolderItem        //
  //////////////////////////////////////////////////////////////////////////

  // BACKGROUND INTERNAL METHOD (IVfsFolderItem): isReleased

  public boolean isReleased ()
  {
     // Unlike getVersionedFileSystemManager, this reports release without throwing.
     return ((m_vfsManager == null) || m_vfsManager.isReleased ());
  }

  // BACKGROUND INTERNAL METHOD (IVfsFolderItem): refreshForMountPointDeletion

  /** Refresh workspace if notification about local deleted mount occurs. */
  void refreshForMountPointDeletion ()
  throws VfsException
  {
    // The superclass updates this workspace first. Then every cached child that the mount point
    // deletion invalidates is dropped.
    super.refreshForMountPointDeletion ();

    // Remove folder items from cache
    int numberOfRemovedFolderItems = 0;
    for (int i = 0; i < m_folderItems.length; i++)
    {
      if (VfsActivityRecordedFolderItem.shouldFolderItemBeInvalidDueToMountPointDeletion (m_folderItems[i]))
      {
        m_folderItems[i] = null;
        numberOfRemovedFolderItems++;
      }
    }
    if (numberOfRemovedFolderItems > 0)
    {
      // The removal is done in two passes. Entries to drop are first set to null in place, then
      // the rest are copied in their old order into an array of exactly the surviving size. For
      // example, 5 items with 2 removed give a new array of 3. The event fires only if at least
      // one item was removed.
      IVfsFolderItem[] folderItems = new VfsFolderItem[m_folderItems.length - numberOfRemovedFolderItems];
      for (int i = 0, j = 0; i < m_folderItems.length; i++)
      {
        if (m_folderItems[i] != null)
        {
          folderItems[j] = m_folderItems[i]; 
          j++;
        }
      }
      m_folderItems = folderItems;
      // fire event if something changed
      getVfsManager ().fireEventFolderItemsAddedOrRemoved (this);
    }
  }

}
