/*
 * Represents one repository server of a logical system. It derives a decoded remote root from the
 * server path, keeps folder or workspace filters against that root, and runs remote operations
 * through the deltav resource factories. Creating a remote path finds the lowest existing
 * collection, checks it out into a new activity, creates the missing collections under the working
 * path and checks the activity in. Deleting an empty mount point walks up to a collection that has
 * other members and removes the child below it. Password and login changes write to the connection
 * template's session context, and a changed login releases the versioned file system managers of
 * clients on the same logical system.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryOptions;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.session.Certificates;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.Platform;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFilterType;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.impl.VfsRemoteLocator;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

class RepositoryServer extends Server implements IRepositoryServer {

  /**
   * Decoded form of the server path, set once in the constructor. Every absolute path in this
   * class is built by appending a relative path directly to it, after stripping a leading slash
   * from the relative path where the method does so.
   */
  private String _absoluteRemoteRoot;
  /**
   * Holds both folder filters and workspace filters. setWorkspaceFilter compares its filter count
   * with the size of m_workspaceFilters to detect leftover folder filters.
   */
  private final FilterManager _filterManager = new FilterManager();
  private static final Location LOCATION = Location.getLocation(RepositoryServer.class);

  /**
   * Filled on the first call of getDecodedRemoteActivityPath and stays null until then.
   */
  private String _decodedRemoteActivityPath;
  /**
   * One remote locator per accepted workspace filter. Once it is non-empty the server is in
   * workspace filter mode, and setFilter refuses new folder filters.
   */
  private HashSet m_workspaceFilters = new HashSet();

  RepositoryServer(ILogicalSystem logicalSystem, int connectionTemplateId) {
    super(logicalSystem, connectionTemplateId);
    // Runs right after the superclass constructor so that getPath is available. Every filter and
    // path method below depends on this root.
    _initAbsoluteRemoteRoot();
  }

  private void _initAbsoluteRemoteRoot() {
    _absoluteRemoteRoot = Encoder.decodePath(getPath());
  }

  public String getAbsoluteRemoteRoot() {
    return _absoluteRemoteRoot;
  }

  FilterManager getFilterManager() {
    return _filterManager;
  }

  public Iterator filters() {
    return _filterManager.filters();
  }

  public void removeFilter(String relativeRemotePrefix) {
    // Removing filters by prefix is not supported, so every call throws.
    throw new UnsupportedOperationException();
  }

  public void setFilter(String relativeRemoteFolderPath, VfsFilterType type) {
    // Folder filters would interfere with workspace filters, so after the first workspace filter
    // any new folder filter is dropped with a warning instead of being added.
    if (m_workspaceFilters.size() > 0) {
      LOCATION.warningT("Ignoring new folder filter ({0}: {1}) as there are already workspace filters defined.",
          new Object[] { type, relativeRemoteFolderPath });
      return;
    }

    // Strips one leading slash, so "/src" and "src" both yield root + "src".
    if (relativeRemoteFolderPath.startsWith("/")) {
      relativeRemoteFolderPath = relativeRemoteFolderPath.substring(1);
    }
    _filterManager.add(new FolderFilter(getAbsoluteRemoteRoot() + relativeRemoteFolderPath, type));
  }

  public VfsFilterType getFilterType(String absoluteRemoteFolderPath) {
    return _filterManager.getAccessType(absoluteRemoteFolderPath);
  }

  public void setPassword(String userName, String oldPassword, String newPassword) throws ConfigurationException {
    IConnectionTemplate template = getConnectionTemplate();
    if (template == null)
      throw new ConfigurationException("Could not find connection template for server \"" + getUrl() + "\".");
    String user = template.getSessionContext().getUser();
    String oldPwd = template.getSessionContext().getPassword();
    // The user and old password must both be set and both match the session context exactly. On a
    // mismatch the failure is delayed by two seconds, and an interrupt during the sleep is
    // swallowed.
    if (user == null || oldPwd == null || !user.equals(userName) || !oldPwd.equals(oldPassword)) {
      try {
        Thread.sleep(2000);
      } catch (Exception exc) {
      }
      throw new ConfigurationException("User unauthorized on server \"" + getUrl() + "\".");
    }

    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
    // The new password is written as the XCM "password" property of the collection at the template
    // base path + "principals/" + the user name.
    String remotePath = template.getBasePath() + "principals/" + userName;
    IMutableProperty dvProperty = PropertyFactoryAccess.getFactory().createProperty(XCM.NAMESPACE_PREFIX, "password");
    dvProperty.setValue(newPassword);
    try {
      ICollection dvCollection = proxyFactory.createCollection(getConnectionTemplateId(), remotePath);
      dvCollection.setProperties(new IProperty[] { dvProperty });
    } catch (VcmFailure x) {
      // test password
      template.getSessionContext().setPassword(newPassword);
      // The failure is not final yet. The session already holds the new password when the ping
      // runs. A status other than 200 restores the old password and fails, while 200 is taken as
      // the change having reached the server.
      int status = httpPing(2, 2000);
      if (status != 200) {
        template.getSessionContext().setPassword(oldPassword);
        throw new ConfigurationException("Setting password on server failed: " + x.getMessage());
      }
    }
    // Reached after a successful property write or a successful ping, so the session keeps the new
    // password from here on.
    template.getSessionContext().setPassword(newPassword);

    try {
      // Persists the whole configuration. If this throws, the session context already holds the
      // new password.
      com.dranero.dtr.client.lib.vfs.config.Configuration.getConfiguration().saveAll();
    } catch (IOException x) {
      throw new ConfigurationException("Setting password on client failed: " + x.getMessage());
    }
  }

  /* service methods */

  /**
   * Assures that the given remote path exists. If necessary, collections will be created. The corresponding workspace
   * has to exist.
   * 
   * @param serverRelativeRemoteRoot
   *          The path considering the base path of the server but not the absolute remote root.
   * @throws ConfigurationException
   *           In particular, when the workspace does not exist or when access is forbidden.
   */
  public void assureRemotePathExists(String serverRelativeRemoteRoot) throws ConfigurationException {
    // For example, a root of "/r/" and the argument "ws/a/b" give "/r/ws/a/b".
    String completeRemotePath = getAbsoluteRemoteRoot() + serverRelativeRemoteRoot;
    ICollection collection = getLowestExistingCollection(completeRemotePath);
    // The lowest existing collection already covers the full path, so nothing has to be created
    // and no activity is opened.
    if (collection.getDecodedPath().startsWith(completeRemotePath)) {
      return;
    }

    try {
      IActivity activity = createNewActivity();
      // An unversioned lowest collection is accepted only if it is a workspace. In that case the
      // next segment below it is created directly as a persistent collection, which gives a
      // versioned collection that can be checked out. For example, a collection path "/r/ws/" and
      // a target "/r/ws/a/b" give index 7 and create "/r/ws/a".
      if (!collection.isVersioned()) {
        if (!collection.isWorkspace())
          throw new ConfigurationException(ExceptionSeverity.ERROR,
              ExceptionCategory.NO_WORKSPACE_FOR_REMOTE_PATH, new Object[] { serverRelativeRemoteRoot }, null);
        IPersistentResourceFactory persistenceFactory = ResourceFactoryManager.getInstance().getPersistenceFactory();
        int index = completeRemotePath.indexOf('/', collection.getDecodedPath().length());
        // If no slash follows, the whole remaining path is created in this single step.
        if (index < 0)
          index = completeRemotePath.length();
        String decodedPath = completeRemotePath.substring(0, index);
        collection = persistenceFactory.createCollection(getConnectionTemplateId(), decodedPath);
      }
      // Missing members are created under the checked-out working path, not under the decoded
      // path, and become visible when the activity is checked in.
      String workingPath = checkOutAndGetWorkingPath(collection, activity);

      createMissingPath(collection.getDecodedPath(), completeRemotePath, workingPath);
      checkInActivity(activity, completeRemotePath);

    } catch (VcmFailure vcmFailure) {
      // A 403 status maps to the FORBIDDEN category. Any other failure is wrapped with the path
      // and the failure message.
      if (vcmFailure.getStatusCode() == 403)
        throw new ConfigurationException(ExceptionSeverity.ERROR,
            ExceptionCategory.FORBIDDEN, new Object[] { completeRemotePath }, new Throwable[] { vcmFailure });
      throw new ConfigurationException("Could not create remote path " + completeRemotePath + " ("
          + vcmFailure.getMessage() + ").", vcmFailure);
    }
  }

  /**
   * Checks the given remote path and, if it has no members, deletes it. If the parent collection is then left with at
   * most one member and lies directly under a workspace, it is removed as well.
   * 
   * @param serverRelativeRemoteRoot
   *          The path to check considering the base path of the server but not the absolute remote root.
   * @throws ConfigurationException
   *           In particular, when deleting the remote path fails.
   */
  public void assureEmptyRemotePathNotExists(String serverRelativeRemoteRoot) throws ConfigurationException {
    try {
      String completeRemotePath = getAbsoluteRemoteRoot() + serverRelativeRemoteRoot;
      ICollection mountPointCollection = getDvCollection(completeRemotePath);
      // Only a mount point with no members is removed. A non-empty one is left as it is.
      if (getMemberCount(mountPointCollection) > 0)
        return;

      // Walks upward while each level has at most one member, so a chain that holds nothing but
      // this mount point is deleted from its highest versioned level.
      ICollection parentCollectionToCheckout = getTopmostCollectionContainingOtherItemsUnderWorkspace(mountPointCollection);
      IActivity activity = createNewActivity();
      String workingPath = checkOutAndGetWorkingPath(parentCollectionToCheckout, activity);
      // Only the first segment below the checked-out parent is needed. Removing that child through
      // the working path removes the whole single-member chain beneath it.
      String name = getNextPart(parentCollectionToCheckout.getDecodedPath(), mountPointCollection.getDecodedPath());
      String resourcePathToDelete = PathUtilities.assureTrailingSeparator(workingPath, PathUtilities.REMOTE_FILESERVICE)
          + name;
      ICollection collectionToDelete = getDvCollection(resourcePathToDelete);
      collectionToDelete.remove();
      checkInActivity(activity, "Parent of deletion: " + parentCollectionToCheckout.getDecodedPath());
      // The parent is examined again after the check-in. If at most one member remains and it lies
      // directly under a workspace, it is removed too. This removal happens outside the activity.
      if (getMemberCount(parentCollectionToCheckout) <= 1
          && isDvCollectionDirectlyUnderWorkspace(parentCollectionToCheckout)) {
        parentCollectionToCheckout.remove();
      }
    } catch (VcmFailure vcmFailure) {
      LogUtil.logException(LOCATION, vcmFailure);
      // Every deltav failure here is logged before it is rethrown as a configuration error.
      throw new ConfigurationException("Deleting remote mount point path failed (" + vcmFailure.getMessage() + ").",
          vcmFailure);
    }
  }

  public IVfsRemoteLocator[] getWorkspaceFilters() {
    // Returns a new array, so callers cannot change the set through it.
    return (IVfsRemoteLocator[]) m_workspaceFilters.toArray(new IVfsRemoteLocator[m_workspaceFilters.size()]);
  }

  public void setWorkspaceFilter(String relativeRemoteFolderPath, VfsFilterType type) {
    // Workspace filters only include. An EXCLUDE request is logged and ignored.
    if (type == VfsFilterType.EXCLUDE) {
      LOCATION.warningT("setWorkspaceFilter() with EXCLUDE makes no sense... ignoring.");
      return;
    }

    // A filter count above the number of workspace locators means folder filters are present. The
    // check also passes in workspace mode because of the extra "ws/" exclude filter, but only
    // FolderFilter instances are removed.
    if (_filterManager.getFilterCount() > m_workspaceFilters.size()) {
      // Folder filters may interfere with the workspace filters, so the old folder filter entries are removed.
      LOCATION.warningT("Removing all folder filters as we now switch to workspace filter mode.");
      _filterManager.removeFilters(FolderFilter.class);
    }

    // add the exclude filter for normal /ws/ (only once)
    if (_filterManager.getFilterCount() == 0) {
      _filterManager.add(new WorkspaceFilter(getAbsoluteRemoteRoot() + "ws/", VfsFilterType.EXCLUDE));
    }

    if (relativeRemoteFolderPath.startsWith("/")) {
      relativeRemoteFolderPath = relativeRemoteFolderPath.substring(1);
    }
    _filterManager.add(new WorkspaceFilter(getAbsoluteRemoteRoot() + relativeRemoteFolderPath, type));

    if (relativeRemoteFolderPath.startsWith("/")) {
      relativeRemoteFolderPath = relativeRemoteFolderPath.substring(1);
    }
    String absoluteRemoteFolderPath = getAbsoluteRemoteRoot() + relativeRemoteFolderPath;
    // The locator receives the same absolute path for both path arguments.
    m_workspaceFilters.add(new VfsRemoteLocator(getConnectionTemplateId(), absoluteRemoteFolderPath,
        absoluteRemoteFolderPath));
  }

  /* auxiliary methods */

  private void createMissingPath(String startPath, String completeRemotePath, String workingPath) throws VcmFailure {
    int connectionTemplateId = getConnectionTemplateId();
    IPersistentResourceFactory persistenceFactory = ResourceFactoryManager.getInstance().getPersistenceFactory();
    // All three paths get trailing separators so that the loop can take one "name/" segment at a
    // time. completeRemotePath is expected to start with startPath.
    startPath = PathUtilities.assureTrailingSeparator(startPath, PathUtilities.REMOTE_FILESERVICE);
    completeRemotePath = PathUtilities.assureTrailingSeparator(completeRemotePath, PathUtilities.REMOTE_FILESERVICE);
    workingPath = PathUtilities.assureTrailingSeparator(workingPath, PathUtilities.REMOTE_FILESERVICE);
    // With a start of "/r/ws/a/", a complete path of "/r/ws/a/b/c/" and a working path of "/w/1/",
    // the first pass takes "b/" (index 8 to 10) and creates "/w/1/b/". The second pass takes "c/"
    // and creates "/w/1/b/c/", and the loop ends at length 12.
    for (int index = startPath.length(); index < completeRemotePath.length();) {
      int nextIndex = completeRemotePath.indexOf('/', index);
      String nextPart = completeRemotePath.substring(index, nextIndex + 1);
      index = nextIndex + 1;
      workingPath += nextPart;
      // Each collection is created under the working path and is encoded first, because the
      // persistence factory here receives an encoded path.
      persistenceFactory.createCollection(connectionTemplateId, Encoder.encodePath(workingPath));
    }
  }

  private String getDecodedRemoteActivityPath() throws VfsException {
    // Asks once for the activity collections under the encoded root and caches the decoded path of
    // the first one. Later calls return the cached value without a remote call.
    if (_decodedRemoteActivityPath == null) {
      IRepositoryOptions dvRepositoryOptions = RepositoryOptionsAccess.getInstance();
      IActivityCollection[] dvActivityCollections;
      try {
        dvActivityCollections = dvRepositoryOptions.getActivityCollectionSet(getConnectionTemplateId(), Encoder
            .encodePath(getAbsoluteRemoteRoot()));
      } catch (VcmFailure vcmFailure) {
        throw new VfsException("Get folders containing activities failed", vcmFailure);
      }
      // A null or empty result is an error, so the cached value is never set to null by this
      // method.
      if (dvActivityCollections == null || dvActivityCollections.length == 0)
        throw new VfsException("No folders containing activities found.");
      _decodedRemoteActivityPath = dvActivityCollections[0].getDecodedPath();
    }
    return _decodedRemoteActivityPath;
  }

  private IActivity createNewActivity() throws VcmFailure {
    IPersistentResourceFactory persistenceFactory = ResourceFactoryManager.getInstance().getPersistenceFactory();
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-z", Locale.getDefault());
    Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    String formattedDate = dateFormat.format(gmtCalendar.getTime());
    String userName = getConnectionTemplate().getSessionContext().getUser();
    // The activity name under root + "act/" combines the session user, a timestamp down to seconds
    // and a GUID from the platform. The GUID keeps names distinct even within the same second.
    String path = "act/config__u_" + userName + "_t_" + formattedDate + "_" + Platform.getPlatform().createGuid();
    String decodedPath = getAbsoluteRemoteRoot() + path;
    return persistenceFactory.createActivity(getConnectionTemplateId(), decodedPath);
  }

  private String checkOutAndGetWorkingPath(ICollection collection, IActivity activity)
      throws VcmFailure {
    ICheckedOutResource checkedOutResource = collection.getAsVersionControlled().checkout(new IActivity[] { activity },
        2);
    String workingPath = checkedOutResource.getDecodedPath();
    // The working path is returned with a trailing separator, which createMissingPath and the
    // delete path construction both rely on.
    return PathUtilities.assureTrailingSeparator(workingPath, PathUtilities.REMOTE_FILESERVICE);
  }

  private void checkInActivity(IActivity activity, String completeRemotePath) throws VcmFailure,
      ConfigurationException {
    // Any non-empty collision array becomes a ConfigurationException. The message names the path
    // passed in, which assureEmptyRemotePathNotExists fills with a descriptive text.
    Object[] collisions = activity.checkin(2);
    if (collisions != null && collisions.length > 0)
      throw new ConfigurationException("Check-in collisions when create remote path " + completeRemotePath);
  }

  private ICollection getLowestExistingCollection(String completeRemotePath) throws ConfigurationException {
    ICollection collection;
    String absoluteRemotePath = completeRemotePath;
    // Removes the last segment until a collection exists, since a 404 yields null. For example,
    // "/r/ws/a/b" is tried as "/r/ws/a", then "/r/ws", then "/r". When the only slash left is at
    // index 0, the method gives up and throws.
    while ((collection = getRemoteCollection(absoluteRemotePath)) == null) {
      // try the parent path
      int index = absoluteRemotePath.lastIndexOf('/');
      if (index < 1) {
        throw new ConfigurationException("Could not create remote path " + completeRemotePath);
      }
      absoluteRemotePath = absoluteRemotePath.substring(0, index);
    }
    return collection;
  }

  private ICollection getRemoteCollection(String absoluteRemotePath) throws ConfigurationException {
    ICollection collection;
    IResourceFactory factory = ResourceFactoryManager.getInstance().getLocatorFactory();
    try {
      collection = factory.createCollection(getConnectionTemplateId(), absoluteRemotePath, PathEncodingFlag.DECODED);
    } catch (VcmFailure vcmFailure) {
      // Only a 404 status means "does not exist". Any other failure aborts the search with a
      // configuration error.
      if (vcmFailure.getStatusCode() == 404)
        return null;
      throw new ConfigurationException("Checking existence failed for " + absoluteRemotePath + "("
          + vcmFailure.getMessage() + ")", vcmFailure);
    }
    return collection;
  }

  /**
   * Walks up from the given collection while it has at most one member and its parent is versioned.
   * 
   * @param dvCollection
   *          The collection to start from.
   * @return The topmost collection as described above.
   */
  private ICollection getTopmostCollectionContainingOtherItemsUnderWorkspace(ICollection dvCollection) throws VcmFailure {
    // For example, the chain "/w/x/y" with y empty and x holding only y returns x if the parent of
    // x is not versioned. It keeps climbing while each parent is versioned and the current level
    // has at most one member.
    while (getMemberCount(dvCollection) <= 1) {
      ICollection tmp = getParentCollection(dvCollection);
      if (!tmp.isVersioned())
        return dvCollection;
      dvCollection = tmp;
    }
    return dvCollection;
  }

  /**
   * Gets the count of child resources.
   * 
   * @param dvCollection
   *          The collection to get the member count for.
   * @return The count of members.
   */
  private int getMemberCount(ICollection dvCollection) throws VcmFailure {
    return dvCollection.listMemberNames().length;
  }

  /**
   * Gets the parent collection. It is assumed that this collection is not for example a workspace or root collection.
   * 
   * @param dvCollection
   *          The collection for which the parent will be returned.
   * @return The parent collection.
   */
  private ICollection getParentCollection(ICollection dvCollection) throws VcmFailure {
    // Derived purely from the decoded path string, with no remote lookup of the parent relation.
    String parentPath = PathUtilities.getParentPath(dvCollection.getDecodedPath(), PathUtilities.REMOTE_FILESERVICE,
        false);
    return getDvCollection(parentPath);
  }

  /**
   * Gets the proxy collection representing a decoded remote path.
   * 
   * @param absoluteRemotePath
   *          The remote path for which the collection will be returned.
   * @return The collection.
   */
  private ICollection getDvCollection(String absoluteRemotePath) throws VcmFailure {
    ICollection collection;
    IResourceFactory dvProxyFactory;
    dvProxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();

    // The proxy factory receives the path flagged as decoded, and so does every caller in this
    // class.
    collection = dvProxyFactory.createCollection(getConnectionTemplateId(), absoluteRemotePath, PathEncodingFlag.DECODED);
    return collection;
  }

  /**
   * Checks whether the given versioned collection is directly under a workspace.
   * 
   * @param dvCollectionUnderWorkspace
   *          The collection to check.
   * @return True, if the given collection is directly under a workspace, false otherwise.
   * @throws ConfigurationException
   *           If the given collection is not versioned.
   */
  private boolean isDvCollectionDirectlyUnderWorkspace(ICollection dvCollectionUnderWorkspace) throws ConfigurationException,
      VcmFailure {
    if (!dvCollectionUnderWorkspace.isVersioned())
      // not versioned --> does not belong to any workspace
      throw new ConfigurationException("Collection not versioned i.e. not under workspace.");
    IWorkspace dvWorkspace = dvCollectionUnderWorkspace.getWorkspace();
    ICollection dvParentCollection = getParentCollection(dvCollectionUnderWorkspace);
    // The workspace and the parent are compared by persistent URL, so the result is true only when
    // the parent collection is the workspace itself.
    return dvWorkspace.getPersistentURL().equals(dvParentCollection.getPersistentURL());
  }

  /**
   * Gets the next part of <code>longPath</code> which is additionally given in relation to <code>shortPath</code>.
   * Example:
   * <ul>
   * <li><code>getNextPart("/a/b/", "/a/b/c/d")</code> returns <code>"c"</code>
   * <li><code>getNextPart("a/b", "a/b/c/d")</code> returns <code>"c"</code>
   * <li><code>getNextPart("a/b/", "a/b/c")</code> returns <code>"c"</code>
   * <li><code>getNextPart("a/b/", "a/b/c/d/f")</code> returns <code>"c"</code>
   * <li><code>getNextPart("a/b", "a/b/c/d/f")</code> returns <code>"c"</code>
   * </ul>
   * 
   * @param shortPath
   *          The path which is a part of <code>longPath</code>.
   * @param longPath
   *          The whole path which may extend <code>shortPath</code>.
   * @return The next part of <code>longPath</code> in relation to <code>shortPath</code>.
   * 
   * @throws IllegalArgumentException
   *           If <code>longPath</code> does not start with <code>shortPath</code> or if both paths are equal.
   */
  private String getNextPart(String shortPath, String longPath) {
    shortPath = PathUtilities.assureTrailingSeparator(shortPath, PathUtilities.REMOTE_FILESERVICE);
    longPath = PathUtilities.assureTrailingSeparator(longPath, PathUtilities.REMOTE_FILESERVICE);
    if (!longPath.startsWith(shortPath)) {
      throw new IllegalArgumentException("Path \"" + longPath + "\" not below path \"" + shortPath + "\".");
    }
    // Because both paths now end with a separator, equal paths leave an empty remainder without a
    // slash, which is the case rejected below.
    String additionalPath = longPath.substring(shortPath.length());
    int nextSlash = additionalPath.indexOf('/');
    if (nextSlash < 0) {
      throw new IllegalArgumentException("Both paths are equal.");
    }
    return additionalPath.substring(0, nextSlash);
  }

  public void setLoginData(String username, String password, KeyStore serverCerts, KeyStore clientCerts)
      throws KeyStoreException {
    IConnectionTemplate template = getConnectionTemplate();
    ISessionContext sessionContext = template.getSessionContext();
    Certificates certificates = sessionContext.certificates();
    KeyStore serverCertificates = certificates.getServerCertificates();
    KeyStore clientCertificates = certificates.getClientCertificates();
    boolean credentialsChanged = true;
    // The keystores are compared with equals, which KeyStore inherits from Object. Only the very
    // same keystore instances, or null on both sides, count as unchanged.
    if (LogicalSystem.sameStrings(username, sessionContext.getUser())
        && LogicalSystem.sameStrings(password, sessionContext.getPassword())
        && ((serverCerts == null && serverCertificates == null) || (serverCerts != null && serverCerts
            .equals(serverCertificates)))
        && ((clientCerts == null && clientCertificates == null) || (clientCerts != null && clientCerts
            .equals(clientCertificates)))) {
      credentialsChanged = false;
    }
    Configuration configuration = (Configuration) getLogicalSystem().getConfiguration();
    configuration.setDontUseUserXml();
    // User and password are always overwritten, even when they are null or unchanged.
    sessionContext.setUser(username);
    sessionContext.setPassword(password);
    // A null keystore leaves the existing certificates and their authentication flag untouched,
    // rather than clearing them.
    if (serverCerts != null) {
      sessionContext.certificates().setServerCertificates(serverCerts);
      sessionContext.certificates().setAuthenticateThem(true);
    }
    if (clientCerts != null) {
      // The client keystore is opened with the same password as the login.
      sessionContext.certificates().setClientCertificates(clientCerts, password);
      sessionContext.certificates().setAuthenticateMe(true);
    }
    // Only a real change with a non-null user releases the file system managers of clients on this
    // logical system. Any VfsException is logged and the loop moves on to the next client.
    if (credentialsChanged && username != null) {
      for (Iterator clientsIterator = getLogicalSystem().getConfiguration().clients(); clientsIterator.hasNext(); ) {
        Client client = (Client) clientsIterator.next();

        if (client.getLogicalSystem().equals(getLogicalSystem())) {
          try {
            if (VersionedFileSystemFactory.hasVersionedFileSystemManager(client.getContext())) {
              IVersionedFileSystemManager vfsManager = VersionedFileSystemFactory
                  .getVersionedFileSystemManager(client.getContext());
              VersionedFileSystemFactory.releaseVersionedFileSystemManager(vfsManager);
            }
          } catch (VfsException x) {
            LogUtil.logException(LOCATION, x);
          }
        }
      }
    }
  }
}
