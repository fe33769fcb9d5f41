package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * An instance of this class represents a workspace folder in the DTR or on the
 * local file system or both. A workspace folder has the following properties:
 * <ul>
 * <li>No versioning of contained DTR collections is allowed</li>
 * <li>Contained DTR collections may be workspaces or workspace folders</li>
 * </ul>
 * 
 */
class VfsWorkspaceFolder extends VfsFolderItem implements IVfsWorkspaceFolder {

  /**
   * Logging location for exceptions that are caught and only logged or traced while the child list
   * is rebuilt.
   */
  private final static Location LOCATION = Location
      .getLocation(VfsWorkspaceFolder.class);

  private VersionedFileSystemManager m_vfsManager = null;

  /**
   * Starts as the shared empty array and is replaced as a whole on refresh, never changed in
   * place, so arrays handed out earlier keep their contents.
   */
  IVfsFolderItem[] m_folderItems = IVfsFolderItem.NO_ITEMS;

  IVfsContext m_context;

  /**
   * Named constants for the boolean parameters of the factory methods, so call sites read as
   * intent instead of bare true or false.
   */
  static final boolean USE_FOLDER_ITEM_CACHE = true;

  static final boolean NOT_USE_FOLDER_ITEM_CACHE = false;

  static final boolean TOP_LEVEL_ROOT = true;

  static final boolean NOT_TOP_LEVEL_ROOT = false;

  /**
   * <code>m_isRefreshedOnce</code> is true if the folder items have been
   * retrieved from the server at least once.
   */
  boolean m_isRefreshedOnce = false;

  //
  // -- Factory methods
  // ---------------------------------------------------------------------------
  //

  /**
   * Construct
   * 
   * @param vfsManager
   *          Versioned file system manager (required)
   * @param resource
   *          DeltaV resource (required)
   * @param localFolder
   *          Local file (required)
   */
  VfsWorkspaceFolder(VersionedFileSystemManager vfsManager,
      IResource resource, IVirtualFile localFolder) {
    super(resource, localFolder);
    m_vfsManager = vfsManager;
    // The context is captured once here; getContext() returns this instance, and
    // refreshFolderItems() looks up its manager through it.
    m_context = vfsManager.getCurrentContext();
    // The order of tests matters: an unmounted folder is NOT_MOUNTED whatever exists. Otherwise a
    // local folder without a remote resource is LOCAL_ONLY, a remote resource without a local
    // folder is SERVER_ONLY, and every other combination falls through to MOUNTED.
    if (!isMounted()) {
      m_locationState = VfsFolderItemLocationState.NOT_MOUNTED;
    }
    else if (m_localFile.exists() && m_dvVcr == null) {
      m_locationState = VfsFolderItemLocationState.LOCAL_ONLY;
    }
    else if (!m_localFile.exists() && m_dvVcr != null) {
      m_locationState = VfsFolderItemLocationState.SERVER_ONLY;
    }
    else {
      m_locationState = VfsFolderItemLocationState.MOUNTED;
    }
  }

  /**
   * Factory method CREATE new workspace folder object
   * <p>
   * 
   * When the given local file exists:
   * <ul>
   * <li>need to check whether name on remote side matches</li>
   * </ul>
   * otherwise:
   * <ul>
   * <li>do not need to query server to find out the type of folder item</li>
   * <li>local file may be a null object because there is no other way to
   * construct one for a local file that doesn't exist, i.e. requires
   * special treatment here: either check for specific null file or wrap in
   * a try/catch block.</li>
   * </ul>
   * 
   * @param vfsManager
   *          versioned file system manager (required)
   * @param dvResource
   *          version resource (required)
   * @param localFolder
   *          local file (required)
   * @return workspace folder or root folder, null if it is not visible
   * @throws VfsException
   */
  static VfsWorkspaceFolder getVfsWorkspaceFolder(
      VersionedFileSystemManager vfsManager, IResource dvResource,
      IVirtualFile localFolder) throws VfsException {
    // Any null argument is rejected before the server is contacted.
    if (vfsManager == null || dvResource == null || localFolder == null) {
      String msg = "Internal error: factory method call with null dvResource";
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.ERROR_LOG,
          localFolder != null ? localFolder.getAbsolutePath() : null, msg);
      throw new VfsException(msg);
    }

    // The placeholder resources cannot describe a server-side folder, so they are rejected like
    // null.
    if (dvResource == NULL_DELTAV_RESOURCE
        || dvResource == KEEP_DELTAV_RESOURCE) {
      String msg = "Internal error: factory method call with null dvResource";
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.ERROR_LOG,
          localFolder.getAbsolutePath(), msg);
      throw new VfsException(msg);
    }

    // Check server-side folder type
    
    try {
      // A workspace folder must be a non-versioned collection that is not itself a workspace.
      // Anything else is an internal error, not a user error.
      if (!dvResource.isCollection() 
          || dvResource.getAsCollection().isWorkspace()
          || dvResource.isVersioned()) {
        String msg = "Internal error: invalid DeltaV resource given"
            + " for creation of workspace folder";
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, 
            VfsActionStatus.ERROR_LOG, localFolder.getAbsolutePath(), msg);
        throw new VfsException(msg);
      }
    }
    catch (VcmFailure t) {
      String msg = "Get category (versioned, collection, ...) of DeltaV "
          + "resource failed";
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.ERROR_LOG,
          localFolder.getAbsolutePath(), msg);
      throw new VfsException(msg, t);
    }

    try {
      // An invisible folder is not an error for the caller: the reason is written to the info log
      // and null is returned, so callers must handle null.
      checkIsVisible(
          vfsManager.getCurrentContext(),
          new VfsRemoteLocator(dvResource.getConnectionTemplID(), dvResource
              .getDecodedPath(), dvResource.getDecodedPath()),
          dvResource.getName());
    }
    catch (VfsException e) {
      Logbook.getInfoChapter(Logbook.LOG_ONLY).println(e.getMessage());
      return null;
    }

    // The local placeholders are skipped before isFile() is asked. An existing regular file at the
    // local path clashes with the remote folder and aborts creation.
    if (localFolder != NULL_LOCAL_FILE && localFolder != KEEP_LOCAL_FILE
        && localFolder.isFile()) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.ERROR_LOG,
          localFolder.getAbsolutePath(),
          "Name clash between local file and remote workspace folder");
      throw new VfsException(
          "Name clash between local file and remote workspace folder: "
              + localFolder.getAbsolutePath());
    }

    
    boolean topLevelRoot = true;

    VfsFolderItemCategory folderItemCategory = null;

    // Best guess if category is null
    if (folderItemCategory == null) {
      IVfsRemoteLocator[] browseRoots = vfsManager.getCurrentContext().getBrowseRootRemoteLocators();
      ArrayList foundBrowseRoots = new ArrayList();
      for (int i = 0; i < browseRoots.length; i++) {
        IVfsRemoteLocator browseRoot = browseRoots[i];
        if (dvResource.getDecodedPath().equals(browseRoot.getAbsoluteRemotePath())) {
          foundBrowseRoots.add(browseRoot);
        }
      }

      if (foundBrowseRoots.size() == 1) {
        folderItemCategory = VfsFolderItemCategory.ROOT;
      }
      else
        if (foundBrowseRoots.isEmpty()) {
          folderItemCategory = VfsFolderItemCategory.WORKSPACE_FOLDER;

        }
        else {
          // Should not happen
          throw new VfsException(
              "Internal error: Ambiguous root folders are still not supported");
        }

    }


    VfsWorkspaceFolder folderItem = null;
    // Both branches go through the folder item cache, so repeated calls for the same local path
    // yield the cached object.
    if (folderItemCategory == VfsFolderItemCategory.WORKSPACE_FOLDER) {
      folderItem = pureUnsecuredGetVfsWorkspaceFolder(vfsManager, dvResource,
          localFolder, VfsWorkspaceFolder.USE_FOLDER_ITEM_CACHE);
    }
    else {
      folderItem = VfsRootFolder.pureUnsecuredGetVfsRootFolder(vfsManager,
          dvResource, localFolder, topLevelRoot,
          VfsWorkspaceFolder.USE_FOLDER_ITEM_CACHE);
    }
    return folderItem;
  }

  /**
   * Create workspace folder object without any checks
   * 
   * @param vfsManager
   *          Versioned file system manager
   * @param dvResource
   *          DeltaV resource
   * @param localFile
   *          Local file
   * @throws VfsException
   */
  static VfsWorkspaceFolder pureUnsecuredGetVfsWorkspaceFolder(
      VersionedFileSystemManager vfsManager, IResource dvResource,
      IVirtualFile localFile, boolean useFolderItemCache) throws VfsException {

    VfsFolderItem folderItem = null;

    // With the cache, objects are looked up by absolute local path. A hit is adapted to the given
    // resource instead of being rebuilt, so existing references to it stay current.
    if (useFolderItemCache) {

      FolderItemCache folderItemCache = vfsManager.getFolderItemCache();

      String absoluteLocalPath = getAbsoluteLocalPath(localFile, dvResource,
          vfsManager.getCurrentContext(),
          VfsFolderItemCategory.WORKSPACE_FOLDER);

      if (absoluteLocalPath != null) {
        folderItem = folderItemCache.getFolderItemWithLocalPath(absoluteLocalPath);
      }
      if (folderItem != null) {
        VfsFolderItem.checkAndAdaptCachedFolderItem(folderItem, dvResource,
            absoluteLocalPath, VfsFolderItemCategory.WORKSPACE_FOLDER);
      }

      if (folderItem == null) {
        // The KEEP_LOCAL_FILE placeholder is resolved here into a real file for the computed path,
        // or into NULL_LOCAL_FILE when no local path can be computed, so the new object never
        // holds KEEP_LOCAL_FILE.
        if (localFile == KEEP_LOCAL_FILE) {
          if (absoluteLocalPath != null) {
            localFile = vfsManager.getCurrentContext().getFileService().constructFile(absoluteLocalPath);
          }
          else {
            localFile = NULL_LOCAL_FILE;
          }
        }
        folderItem = new VfsWorkspaceFolder(vfsManager, dvResource, localFile);

        try {
          boolean doOverwrite = true;
          // Overwrite is requested, so a new object replaces any entry already registered for the
          // same path.
          folderItemCache.addFolderItem(folderItem, doOverwrite);
        }
        catch (VfsException e) {
          String msg = "Internal error: Add file to cache failed";
          VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.ERROR_LOG,
              folderItem, msg);

          throw new VfsException(msg, e);
        }
      }

    }
    else {
      // Without the cache, every call builds a new object that is not registered anywhere.
      folderItem = new VfsWorkspaceFolder(vfsManager, dvResource, localFile);
    }

    // A cached item may have been created under another type, so the result goes through
    // asWorkspaceFolder() before the cast.
    return (VfsWorkspaceFolder) folderItem.asWorkspaceFolder();
  }

  //
  // -- Interface methods
  // ---------------------------------------------------------------------------
  //

  /**
   * Get VFS context
   * 
   * @return VFS context (not null)
   */
  public IVfsContext getContext() {
	// Every public operation first checks the manager state, so calls on a released manager fail
	// before doing any work.
	getVfsManager().checkState();
    return m_context;
  }

  /**
   * Workspace that is currently mounted or is set for mounting
   * <p>
   * For non-modifiable workspace folders this is always null because
   * every remote workspace can contain at most one mount point (and this
   * one may be the folder itself).
   * 
   * @return workspace for mounting
   */
  IVfsWorkspace getWorkspace() {
    // Always null for workspace folders; only workspaces have a mount target.
    return null;
  }

  /**
   * Get actions allowed for current state
   * 
   * @return array of allowed actions
   */
  public VfsActionOnFolderItem[] getActionsForCurrentState() {
	getVfsManager().checkState();
    return getVfsManager().getAllowedActionsFeature()
        .getAllowedActionsForCurrentState(this);
  }

  /**
   * Remove workspace folder
   * <p>
   * Try to remove the workspace folder, its subtree recursively and all mounted
   * records in the database. Throw exception when remove fails.
   * <p>
   * Return if remove succeeded or even when some parts could not removed
   * 
   * @throws VfsException
   *           when an internal error happens
   */
  public void removeFromClient() throws VfsException {
	getVfsManager().checkState();
    getVfsManager().getSyncRemoveFeature().removeFromClient(this);
  }

  /**
   * Refresh (synchronize) folder items of a workspace folder
   * <p>
   * This will send requests to the server to find all child folder items and
   * add or remove the corresponding folder item objects to this folder item or
   * update their properties.
   * <p>
   * If necessary, this will also refresh the caches of all involved workspaces.
   * 
   * @return array of found folder items (mountpoints, workspaces and workspace
   *         folders)
   */
  public IVfsFolderItem[] refreshFolderItems() throws VfsException {
	getVfsManager().checkState();
    VersionedFileSystemManager manager = (VersionedFileSystemManager) VersionedFileSystemManager
        .getVersionedFileSystemManager(m_context);

    ICollection dvWorkspaceFolder = null;
    try {
      dvWorkspaceFolder = m_dvVcr.getAsCollection();
    }
    catch (VcmFailure t) {
      throw new VfsException(
          "Internal error: invalid DeltaV resource for workspace folder(" + t.getMessage() + ")", t);
    }

    IResource[] dvResources = null;
    try {
      dvResources = dvWorkspaceFolder.listMembers();
    }
    catch (VcmFailure e) {
      // HTTP 403 is reported as access denied with the folder name. Every other failure keeps the
      // server message.
      if (e.getStatusCode() == 403) {
        throw new VfsException("Access to remote workspace folder \""
            + this.getName() + "\" is denied.", e);
      }

      throw new VfsException("Get members in workspace folder failed (" + e.getMessage() + ")", e);
    }

    return initializeChildren(dvResources, manager);
    
  }

  /**
   * Rebuilds m_folderItems from the given server members and fires a change event when the set of
   * children differs from before.
   */
  IVfsFolderItem[] initializeChildren(IResource[] dvResources,
		VersionedFileSystemManager manager) throws VfsException {
	// Get the old folder items before reinitialisation of them
	 HashSet oldFolderItems = new HashSet (Arrays.asList(m_folderItems));
	
	
	  // Check visibility filter
	  ArrayList filteredResources = new ArrayList(dvResources.length);
	  for (int i = 0; i < dvResources.length; i++) {
	    IResource dvResource = dvResources[i];
	    // A member that fails the visibility check, or whose check fails on the server, is dropped
	    // and only logged. One bad member never aborts the whole refresh.
	    try {
	      // See checkIsVisible
	      checkIsVisible(m_context, new VfsRemoteLocator(dvResource
	          .getConnectionTemplID(), dvResource.getDecodedPath(), dvResource
	          .getCanonicalPath()), dvResource.getName());
	      filteredResources.add(dvResource);
	    }
	    catch (VcmFailure e) {
	      LogUtil.logCaughtException(LOCATION, e);
	    }
	    catch (VfsException e) {
	      LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
	    }
	  }
	  dvResources = (IResource[]) filteredResources
	      .toArray(new IResource[filteredResources.size()]);
	  // End visibility filter
	
	  // temporary list
	  VfsRepository repository = manager
	      .getRepositoryByConnectionTemplateId(getConnectionTemplateId());
	  ArrayList folderItemList = new ArrayList(dvResources.length);
	  ArrayList dvWorkspaces = new ArrayList();
	  for (int i = 0; i < dvResources.length; i++) {
	    IResource dvResource = dvResources[i];
	
	    // Classify resources (need to check collections for workspace
	    // property)
	    try {
	      // Workspaces are collected separately and resolved in one call through the repository.
	      // They therefore end up after all workspace folders in the result.
	      ICollection dvCollection = dvResource.getAsCollection();
	      if (dvCollection != null && dvCollection.isWorkspace()) {
	        dvWorkspaces.add(dvResource);
	        // Continue with next resource if this is a workspace
	        continue;
	      }
	    }
	    catch (VcmFailure t) {
	      // Unlike the visibility filter, a member that cannot be read as a collection aborts the
	      // whole refresh.
	      throw new VfsException(
	          "Internal error: found a member under a workspace folder that is no folder",
	          t);
	    }
	
	    IVirtualFile localFolder = Util.getLocalFile(m_context, null,
	        dvResource.getName(), dvResource.getConnectionTemplID(),
	        this.getAbsoluteRemotePath());
	    // With no local file computed, the NULL_LOCAL_FILE placeholder is passed on, because the
	    // factory rejects null.
	    if (localFolder == null) {
	      localFolder = VfsFolderItem.NULL_LOCAL_FILE;
	    }
	
	    VfsWorkspaceFolder workspaceFolder = getVfsWorkspaceFolder(
	        getVfsManager(), dvResource, localFolder);
	
	    // A null result means the folder is invisible, so it is left out.
	    if (workspaceFolder != null) {
	      folderItemList.add(workspaceFolder);
	    }
	  }
	
	  Collection vfsWorkspaces = repository
	      .refreshCachesForWorkspacesUnderWorkspaceFolder(dvWorkspaces);
	  Iterator vfsWorkspacesIterator = vfsWorkspaces.iterator();
	  while (vfsWorkspacesIterator.hasNext()) {
	    folderItemList.add(vfsWorkspacesIterator.next());
	  }
	  
	  // Set on every completed rebuild, even when nothing was found, so getFolderItems() does not
	  // query the server again for an empty folder.
	  m_isRefreshedOnce = true;
	  // copied over to m_folderItems
	  m_folderItems = (IVfsFolderItem[]) folderItemList
	      .toArray(new IVfsFolderItem[folderItemList.size()]);
	
	  // Also removed folder items will call this (to remove deleted folder
	  // items from the cache)
	  if(oldFolderItems.size() != m_folderItems.length) {
	    getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
	  } else {
	    // Same lengths: still check each entry
	    for (int i = 0; i < m_folderItems.length; i++) {
	      IVfsFolderItem folderItem = m_folderItems[i];
	      if(oldFolderItems.remove(folderItem)) {
	        // ok
	      } else {
	        // Not found (same length but different elements)
	        getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
	        return m_folderItems;
	      }
	    }
	    // Now the sets should be different iff there are elements left
	    if(!oldFolderItems.isEmpty()) {
	      getVfsManager().fireEventFolderItemsAddedOrRemoved(this);
	    }
	  }
	  return m_folderItems;
  }
  /**
   * Retrieve folder items of the folder item
   * <p>
   * Find children of this folder item on the server. When this method was
   * called before the last computed results are returned.
   * 
   * @return array of found folder items (may be empty)
   * @throws VfsException
   *           when getting the server-side resources failed
   */
  public IVfsFolderItem[] getFolderItems() throws VfsException {
	getVfsManager().checkState();
    // Only the first call goes to the server; later calls return the last result until
    // refreshFolderItems() is called again.
    if (!m_isRefreshedOnce) {
      refreshFolderItems();
    }
    return m_folderItems;
  }

  /**
   * Get browse path
   * <p>
   * return null if these path is not browsable
   */
  public String getBrowsePath() throws VfsException {
	getVfsManager().checkState();
    IVfsRemoteLocator[] rootLocators = m_context
        .getBrowseRootRemoteLocators();

    int connectionTemplateId = m_dvVcr.getConnectionTemplID();

    for (int i = 0; i < rootLocators.length; i++) {
      IVfsRemoteLocator rootLocator = rootLocators[i];
      if (rootLocator.getConnectionTemplateId() == connectionTemplateId
          && getPath().startsWith(rootLocator.getAbsoluteRemotePath())) {
        // The result keeps the last character of the root path. Example: root "/ws/" (length 4)
        // and path "/ws/a/b" give substring(3) = "/a/b".
        return getPath().substring(
            rootLocator.getAbsoluteRemotePath().length() - 1);
      }
    }

    // Null when no browse root of the same connection template prefixes this path.
    return null;
  }

  /**
   * Create a new workspace folder in the passed modifiable workspace folder
   * 
   * @param name
   *          folder name (has to be unique in the workspace folder)
   * @return created VFS workspace folder
   * @throws VfsException
   *           if the workspace folder itself is not modifiable or name clashes
   *           with a remote folder
   */
  public IVfsWorkspaceFolder createSubfolder(String name)
      throws VfsException {
	getVfsManager().checkState();
    try {
      checkIsModifiable();
    }
    catch (VfsException ex) {
      VfsException e = new VfsException(
          "Creating sub folder is not allowed because workspace folder is not modifiable",
          ex);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
          e.getMessage());
      throw e;
    }

    // Check if sub folder would be visible
    try {
      // The visibility check runs on the would-be path before anything is created on the server,
      // so a rejected name leaves no remote collection behind.
      String absoluteRemotePath = Util.assureTrailingSlash(getAbsoluteRemotePath())
          + name;
      checkIsVisible(getContext(), new VfsRemoteLocator(this
          .getConnectionTemplateId(), absoluteRemotePath, absoluteRemotePath),
          name);
    }
    catch (VfsException ex) {
      VfsException e = new VfsException(
          "Creating sub folder is not allowed because it would not visible",
          ex);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
          e.getMessage());
      throw e;
    }

    // Create new DeltaV collection
    try {
      String decodedPath = getPath() + name;
      ICollection collection = ResourceFactoryManager.getInstance()
          .getPersistenceFactory().createCollection(
              m_dvVcr.getConnectionTemplID(), decodedPath);

      IVirtualFile localSubFolder = Util.getLocalFile(getContext(), m_localFile,
          name, this.getConnectionTemplateId(), this.getAbsoluteRemotePath());
      VfsWorkspaceFolder workspaceFolder = getVfsWorkspaceFolder(
          getVfsManager(), collection, localSubFolder);

      // Update cached folder items
      refreshFolderItems();

      return workspaceFolder;
    }
    catch (Exception exception) {
      throw new VfsException("Creating WorkspaceFolder " + name + " failed.",
          exception);
    }
  }

  /**
   * Create a new workspace in the passed modifiable workspace folder
   * 
   * @param name
   *          workspace name (has to be unique in this workspace folder)
   * @return created VFS workspace
   * @throws VfsException
   *           if the workspace folder is not modifiable or creating the
   *           workspace failed
   */
  public IVfsWorkspace createWorkspace(String name) throws VfsException {
	getVfsManager().checkState();
    try {
      checkIsModifiable();
    }
    catch (VfsException ex) {
      VfsException e = new VfsException(
          "Creating workspace is not allowed because workspace folder is not modifiable",
          ex);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
          e.getMessage());
      throw e;
    }

    try {
      // Mark this workspace folder as workspace enabled
      try {
        IMutableProperty workspaceEnabled = PropertyFactoryAccess.getFactory()
            .createProperty(VfsXcmProperty.getNamespacePrefix(),
                VfsXcmProperty.WORKSPACE_ENABLED.getPropertyName());

        workspaceEnabled.setValue(Boolean.TRUE.toString());
        m_dvVcr.setProperties(new IProperty[]{workspaceEnabled});
      }
      catch (VcmFailure t) {
        LogUtil.traceCaughtException(LOCATION, t, Severity.INFO);
      }

      String decodedPath = getPath() + name;
      IWorkspace workspace = ResourceFactoryManager.getInstance()
          .getPersistenceFactory().createWorkspace(m_dvVcr.getConnectionTemplID(), decodedPath);

      // New vfs workspace object
      refreshFolderItems();

      // The returned object is looked up by URL after the refresh, so it is the instance
      // registered by the refresh rather than a separate one.
      return getVfsManager().getWorkspaceByUrl(workspace.getPersistentURL());
    }
    catch (Exception exception) {
      throw new VfsException("Creating Workspace " + name + " failed.",
          exception);
    }
  }

  /**
   * Test for this workspace folder being empty
   * <p>
   * This will get the folder items when they are uninitialized. Do not call
   * this method when not necessary.
   * 
   * @return true if the workspace folder does not contain any items
   * @throws VfsException
   *           when sending the request to the server failed
   */
  public boolean isEmpty() throws VfsException {
	getVfsManager().checkState();
    // Only refresh childs when there are no known items
    if (m_folderItems.length == 0) {
      refreshFolderItems();
      if (m_folderItems.length == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Remove workspace folder property
   * <p>
   * This will fail when the folder object is no valid anymore.
   * 
   * @throws VfsException
   *           when removing the property failed
   */
  public void removeProperty(String name) throws VfsException {
	getVfsManager().checkState();
    try {
      checkIsModifiable();
    }
    catch (VfsException ex) {
      VfsException e = new VfsException(
          "Removing property is not allowed because workspace folder is not modifiable",
          ex);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
          e.getMessage());
      throw e;
    }

    // Works on the newest DeltaV resource rather than the one held in m_dvVcr.
    internalRemoveProperty(getNewestDeltaVResource(), name);
  }

  /**
   * Set workspace folder property
   * <p>
   * This will fail when the folder object is no valid anymore.
   * 
   * @throws VfsException
   *           when setting the property failed
   */
  public void setProperty(String name, String value) throws VfsException {
	getVfsManager().checkState();
    try {
      checkIsModifiable();
    }
    catch (VfsException ex) {
      VfsException e = new VfsException(
          "Setting property is not allowed because workspace folder is not modifiable",
          ex);
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this,
          e.getMessage());
      throw e;
    }

    getVfsManager().getPropertiesFeature().setProperty(this, name, value);

  }


  /**
   * If manager has been released an IllegalStateException is thrown. And
   * otherwise the versioned file system manager used to create this folder item
   * is returned.
   */
  public IVersionedFileSystemManager getVersionedFileSystemManager() {
   // Throws an unchecked IllegalStateException, unlike the other methods, which report errors as
   // VfsException.
   if( m_vfsManager == null || m_vfsManager.isReleased() )
      throw new IllegalStateException("Versioned file system manager was released");
    return m_vfsManager;
  }

  public Date getCreationDate()  throws VfsException {
	getVfsManager().checkState();
	// A folder without a remote resource (local only) has no creation date and returns null.
	if ( m_dvVcr != null) {
      	try {
      		return m_dvVcr.created();
      	} catch (VcmFailure vcmFailure) {
      		throw new VfsException("Getting creation date failed.", vcmFailure);
      	}
      }
      else {
        return null;
      }
  }

  public String getCreatorName() throws VfsException {
	getVfsManager().checkState();
    // Null for a folder without a remote resource, as for the creation date.
    if ( m_dvVcr != null) {
      try {
        return m_dvVcr.getAuthor();
      } catch (VcmFailure vcmFailure) {
        throw new VfsException("Getting creator name failed.", vcmFailure);
      }
    }
    else {
      return null;
    }
    
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.dranero.dtr.client.lib.vfs.impl.VfsFolderItem#removeFolderItems(java.util.Map)
   */
  void removeFolderItems(Map folderItems) {
    // Replaces the array instead of editing it, keeping m_folderItems copy-on-write.
    m_folderItems = FolderUtil.removeFolderItems(m_folderItems, folderItems);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dranero.dtr.client.lib.vfs.impl.VfsFolderItem#isReleased()
   */
  public boolean isReleased() {
    return m_vfsManager == null || m_vfsManager.isReleased();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder#sync()
   */
  public void sync() throws VfsException {
	getVfsManager().checkState();
    getVfsManager().getSyncRemoveFeature().sync(this, false, false);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dranero.dtr.client.lib.vfs.IVfs#syncToDate(java.util.Calendar)
   */
  public void syncToDate(Calendar vfsCal) throws VfsException 
  {    
	getVfsManager().checkState();
    // Read the folder items from the server again before syncing them
    refreshFolderItems();
    
    IVfsFolderItem[] folderItems = getFolderItems();
    for (int i = 0; i < folderItems.length; i++) {
      IVfsFolderItem folderItem = folderItems[i];
      // Workspaces are tested before workspace folders. Any other child type throws and stops the
      // loop, while children already synced stay synced.
      if( folderItem.asWorkspace()!=null )
        folderItem.asWorkspace().syncToDate(vfsCal);
      else if( folderItem.asWorkspaceFolder()!=null )
        folderItem.asWorkspaceFolder().syncToDate(vfsCal);
      else
        throw new VfsException(
            "Unknown object type for syncToDate: " + folderItem.getClass());
    }
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder#syncForce()
   */
  public void syncForce() throws VfsException {
	getVfsManager().checkState();
    // Same call as sync() with the first flag set; syncPreview() sets the second flag instead.
    getVfsManager().getSyncRemoveFeature().sync(this, true, false);
  }

  public void syncPreview() throws VfsException {
	getVfsManager().checkState();
    getVfsManager().getSyncRemoveFeature().sync(this, false, true);
  }
  
  
  void refreshForMountPointDeletion() throws VfsException{
	  
	super.refreshForMountPointDeletion();	
  }

}
