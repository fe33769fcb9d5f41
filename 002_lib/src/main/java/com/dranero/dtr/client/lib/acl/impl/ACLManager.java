/*
 * Manages access control lists for resources in a versioned file system, with one manager per VFS
 * context cached in a static map and ACL objects cached per resource URL. Construction registers a
 * VFS manager listener, checks for an ACL mount point under the fixed base path and creates one if
 * absent, which may swap in a new VFS manager. An acl.xml file is located by joining the
 * resource's repository URL, a workspace-relative ACL root and the resource path, and is created
 * on demand. Inherited entries are gathered by walking parent URLs up to the repository root.
 * Changes are broadcast to registered listeners, and release makes guarded methods throw
 * IllegalStateException.
 */
package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;
import com.dranero.dtr.client.lib.acl.IACE;
import com.dranero.dtr.client.lib.acl.IACL;
import com.dranero.dtr.client.lib.acl.IACLListener;
import com.dranero.dtr.client.lib.acl.IACLManager;
import com.dranero.dtr.client.lib.acl.IInheritanceAwareACLListener;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.URLUtilities;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsManagerListener;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ACLManager implements IACLManager {

    private static final String ACL_BASE_PATH_PROPERTY = "XCM:acl-base-path"; //$NON-NLS-1$
    private static final String ACL_RELATIVE_PATH_BYPATH = "XCM:acl-relative-path-bypath"; //$NON-NLS-1$
    private static final String BASE_PATH_LOCATION_RESOURCE = "/"; //$NON-NLS-1$
    private static final String ACL_REL_REMOTE_ROOT = ""; //$NON-NLS-1$
    /**
     * Default local root for ACL maintenance clients, used by getACLManager(ILogicalSystem).
     */
    private static final String ACL_ABS_LOCAL_ROOT = "C:/temp"; //$NON-NLS-1$
    private static final String ACL_FILE_NAME = "acl.xml"; //$NON-NLS-1$
    /**
     * Segment appended after the base path to form aclFilesRootPath.
     */
    private static final String ACL_ACCESSMODE_PATH_SEPARATOR = "byPath"; //$NON-NLS-1$
    /**
     * Prefix put in front of the base path in aclFilesRootPath.
     */
    private static final String WORKSPACE_PREFIX = "/ws"; //$NON-NLS-1$
    /**
     * Name given to activities created when a workspace has no suitable open activity.
     */
    private static final String DEFAULT_ACTIVITY_NAME = "ACL Maintenance"; //$NON-NLS-1$

    /**
     * Remote base path, relative to the browse root, under which ACL data is mounted; both
     * modifyVfsManager and the constructor read it.
     */
    private String aclBasePath = "/system/config/active/ACLs"; //$NON-NLS-1$

    private String aclFilesRootPath; // fully defined location of acl.xml files
    // relative to workspace root, e.g.
    // /ws/system/config/active/ACLs/byPath

    private static HashMap _aclManagers = new HashMap();
    /**
     * Static map from workspace to activity, shared by every manager and consulted first by both
     * getActivity overloads.
     */
    private static HashMap _activities = new HashMap();
    /**
     * Replaced by modifyVfsManager when it creates a mount point, and set to null by
     * releaseACLManager.
     */
    private IVersionedFileSystemManager vfsManager;

    /**
     * Held in a set, so registering the same listener twice keeps one entry.
     */
    private HashSet _aclListeners = new HashSet();
    /**
     * Per-manager cache from resource URL to ACL, so getACL returns the same instance for a URL
     * until releaseACL removes it.
     */
    private HashMap aclsByResourcePath = new HashMap();
    /**
     * Set by setInvalid; checkState turns it into IllegalStateException for guarded methods.
     */
    private boolean _invalid = false;
    /**
     * Kept so the listener can be unregistered when construction fails and in releaseACLManager.
     */
    private VfsManagerListener vfsManagerListener;

    /**
     * Invalidates the enclosing manager when the VFS manager it currently holds is released;
     * creation events are ignored.
     */
    private class VfsManagerListener implements IVfsManagerListener {

        /**
         * @see com.dranero.dtr.client.lib.vfs.IVfsManagerListener#created(com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager)
         */
        public void created(IVersionedFileSystemManager vfsManager) {
        }

        /**
         * @see com.dranero.dtr.client.lib.vfs.IVfsManagerListener#released(com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager)
         */
        public void released(IVersionedFileSystemManager vfsManager) {
            // Compares by identity against the field's current value, so after modifyVfsManager
            // swaps managers only the new one counts.
            if (ACLManager.this.vfsManager == vfsManager) {
                setInvalid();
            }
        }
    }

    /**
     * Private; instances come from the static getACLManager methods, which cache them per context.
     */
    private ACLManager(IVersionedFileSystemManager vfsManager) throws ACLException {
        this.vfsManager = vfsManager;

        vfsManagerListener = new VfsManagerListener();
        // Registered before the mount-point step so a release during construction is seen; the
        // finally block unregisters it if construction throws.
        VersionedFileSystemManager.addVfsManagerListener(vfsManagerListener);

        boolean constructed = false;
        try {
            readBasePaths();

            // May release the VFS manager passed in and replace vfsManager with a fresh one for
            // the same context.
            modifyVfsManager();
            constructed = true;
        } finally {
            if (!constructed) {
                VersionedFileSystemManager.removeVfsManagerListener(vfsManagerListener);
            }
        }

        // Depends only on aclBasePath and constants, so it does not matter that vfsManager may
        // have changed above.
        aclFilesRootPath = new StringBuffer().append(WORKSPACE_PREFIX).append(
            PathUtilities.assureTrailingSeparator(aclBasePath, PathUtilities.REMOTE_FILESERVICE)).append(
            PathUtilities.preventTrailingSeparator(ACL_ACCESSMODE_PATH_SEPARATOR, PathUtilities.REMOTE_FILESERVICE))
            .toString();
    }

    /**
     * Resolves through the VFS manager's current context, so VFS managers sharing a context share
     * one ACL manager.
     */
    public static IACLManager getACLManager(IVersionedFileSystemManager vfsManager) throws ACLException {
        return getACLManager(vfsManager.getCurrentContext());
    }

    /**
     * Uses the default local root constant.
     */
    public static IACLManager getACLManager(ILogicalSystem logicalSystem) throws ACLException {
        return getACLManager(logicalSystem, ACL_ABS_LOCAL_ROOT);
    }

    /**
     * A null context gives null; otherwise the cached manager is returned, or one is built from
     * the context's VFS manager and cached. A failed construction leaves no cache entry, since put
     * runs only after the constructor returns.
     */
    public static IACLManager getACLManager(IVfsContext context) throws ACLException {
        try {
            if (context == null) {
                return null;
            }
            if (_aclManagers.containsKey(context)) {
                return (IACLManager)_aclManagers.get(context);
            }
            IVersionedFileSystemManager vfsManager = VersionedFileSystemManager.getVersionedFileSystemManager(context);
            ACLManager aclManager = new ACLManager(vfsManager);
            _aclManagers.put(context, aclManager);

            return aclManager;
        } catch (VfsException e) {
            throw new ACLException(e);
        }
    }

    /**
     * Order: drop from the cache, unregister the listener, release the VFS manager, clear the
     * reference, then release all ACLs and mark invalid. Because getVfsManager calls checkState,
     * releasing the same manager a second time throws IllegalStateException.
     */
    public static void releaseACLManager(IACLManager aclManager) {
        ACLManager manager = (ACLManager)aclManager;
        IVersionedFileSystemManager vfsManager = manager.getVfsManager();

        // managers are cached by context, so remove the entry holding this manager
        _aclManagers.values().remove(manager);
        VersionedFileSystemManager.removeVfsManagerListener(manager.vfsManagerListener);
        VersionedFileSystemFactory.releaseVersionedFileSystemManager(vfsManager);
        manager.setVfsManager(null);
        manager.setInvalid();
    }

    /**
     * Returns null if either argument is null; otherwise finds or creates the ACL maintenance
     * client for the logical system and returns the manager cached for that client's context.
     */
    public static IACLManager getACLManager(ILogicalSystem logicalSystem, String localRoot) throws ACLException {
        if (logicalSystem == null || localRoot == null) {
            return null;
        }
        IClient client = getClient(logicalSystem, localRoot);
        IVfsContext context = client.getContext();
        return getACLManager(context);
    }

    /**
     * A null item gives null; otherwise delegates to the URL-keyed lookup, wrapping VFS failures
     * in ACLException.
     */
    public IACL getACL(IVfsFolderItem vfsFolderItem) throws ACLException {
        checkState();
        if (vfsFolderItem == null) {
            return null;
        }
        try {
            return getACL(vfsFolderItem.getUrl());
        } catch (VfsException e) {
            throw new ACLException(e);
        }
    }

    /**
     * Creates the ACL lazily on the first request for a URL and caches it; later calls return that
     * instance.
     */
    public IACL getACL(String resourceURL) throws ACLException {
        checkState();
        if (aclsByResourcePath.containsKey(resourceURL)) {
            return (ACL)aclsByResourcePath.get(resourceURL);
        }
        ACL acl = new ACL(this, resourceURL);
        aclsByResourcePath.put(resourceURL, acl);
        return acl;
    }

    /**
     * Returns the resource's own local ACEs (unless onlyInherited) followed by ancestors' local
     * ACEs wrapped as inherited, nearest parent first. Example: a resource of inheritance type 3
     * with local [r], a plain parent [p], a grandparent of type 4 [g], then the root [t]. The list
     * starts as [r] with accumulation off, and the parent adds nothing. The grandparent clears the
     * list, turns accumulation on and adds [g], and the root adds [t], giving [g, t].
     */
    public List getAces(String resourceUrl, boolean onlyInherited) throws ACLException {
        checkState();
        List inheritedAces = new ArrayList();

        // walk up the resource tree
        // assumed nodes have absolute path: this must be checked after renaming and moving
        // assume last element has no trailing "/", even if it is a folder.

        String currentResourceUrl = resourceUrl;

        // The prefix check is what lets the loop below expect to reach rootUrl by repeated parent
        // steps.
        String rootUrl = getRepositoryURL(currentResourceUrl);
        if (!currentResourceUrl.startsWith(rootUrl)) {
            throw new ACLException("Cannot determine inherited ACEs for resource \"" + resourceUrl
                + "\". Path does not start with repository URL \"" + rootUrl + "\"");
        }

        IACL actACL = getACL(resourceUrl);

        if (!onlyInherited) {
            inheritedAces.addAll(actACL.getLocalAces());
        }

        // Type 3 on the resource itself stops ancestors' entries from being added, unless an
        // ancestor of type 4 turns accumulation back on.
        boolean accumulateWithParentPermissions = (actACL.getInheritanceType() != 3);

        while (!currentResourceUrl.equals(rootUrl)) {
            // get parent
            currentResourceUrl = PathUtilities.getParentPath(currentResourceUrl, PathUtilities.REMOTE_FILESERVICE,
                false);
            actACL = getACL(currentResourceUrl);

            // Type 4 discards everything gathered so far, including the resource's own entries,
            // and restarts accumulation from this ancestor.
            if (actACL.getInheritanceType() == 4) {
                inheritedAces.clear();
                accumulateWithParentPermissions = true;
            }
            if (accumulateWithParentPermissions) {
                inheritedAces.addAll(markAsInherited(actACL.getLocalAces()));
            }
            // Checked after adding, so a type 3 ancestor still contributes its own entries but
            // blocks those further up.
            if (actACL.getInheritanceType() == 3) {
                accumulateWithParentPermissions = false;
            }
        }

        return inheritedAces;
    }

    /**
     * Same walk as getAces but without the resource's own local entries.
     */
    public List getInheritedAces(String resourceUrl) throws ACLException {
        return getAces(resourceUrl, true);
    }

    /**
     * Returns the ACLs of every ancestor, nearest parent first and the repository root last,
     * excluding the resource itself; the list is empty if the URL is the root. Inheritance types
     * are not consulted here.
     */
    public List getParentACLs(String resourceUrl) throws ACLException {
        checkState();
        List parentACLs = new ArrayList();

        // walk up the resource tree
        // assumed nodes have absolute path: this must be checked after renaming and moving
        // assume last element has no trailing "/", even if it is a folder.

        String currentResourceUrl = resourceUrl;

        String rootUrl = getRepositoryURL(currentResourceUrl);
        if (!currentResourceUrl.startsWith(rootUrl)) {
            throw new ACLException("Cannot determine parent ACLs for resource \"" + resourceUrl
                + "\". Path does not start with repository URL \"" + rootUrl + "\"");
        }

        while (!currentResourceUrl.equals(rootUrl)) {
            // get parent
            currentResourceUrl = PathUtilities.getParentPath(currentResourceUrl, PathUtilities.REMOTE_FILESERVICE,
                false);
            parentACLs.add(getACL(currentResourceUrl));
        }

        return parentACLs;
    }

    /**
     * Wraps each ACE in an InheritedAce inside a new list; an empty input is returned as the same
     * list object.
     */
    private List markAsInherited(List aces) {
        if (aces.isEmpty()) {
            return aces;
        }
        List result = new ArrayList(aces.size());
        for (Iterator iterator = aces.iterator(); iterator.hasNext();) {
            IACE ace = (IACE)iterator.next();
            result.add(new InheritedAce(ace));
        }
        return result;
    }

    /**
     * Guarded by checkState, so it throws once the manager is released.
     */
    public IVersionedFileSystemManager getVfsManager() {
        checkState();
        return vfsManager;
    }

    /**
     * <p>
     * Gets the Client for the mount point used for visibility of master data in ACL maintenance.
     * </p>
     */
    private static IClient getClient(ILogicalSystem logicalSystem, String localRoot) throws ACLException {

        if (logicalSystem == null || localRoot == null) {
            return null;
        }

        // get identifier for client to be used
        String clientName = getClientName(logicalSystem);
        IConfiguration config = Configuration.getConfiguration();
        // Clients are looked up by the name acl_maintenance_ plus the logical system name, so each
        // logical system gets one ACL client that is reused across calls.
        IClient client = config.getClient(clientName);

        // create client for ACL maintenance data
        if (client == null) {
            // A new client gets localRoot and one mount point per repository server of the logical
            // system; an existing client is returned as is, whatever localRoot was passed.
            client = config.createClient(clientName, localRoot, logicalSystem);

            // go through all repositories in logical system and create mount-points
            Iterator it = logicalSystem.repositoryServers();
            while (it.hasNext()) {
                IRepositoryServer server = (IRepositoryServer)it.next();
                client.createMountPoint(server, getRelRemoteRoot(server), getRelLocalRoot(server));
            }
            return client;
        }

        return client;
    }

    /**
     * True after releaseACLManager, or after the held VFS manager is reported released.
     */
    public boolean isReleased() {
        return _invalid;
    }

    /**
     * Releases every cached ACL before setting the flag, leaving the cache empty.
     */
    private void setInvalid() {
        // iterate over a copy, releaseACL removes entries from the map
        for (Iterator iterator = new ArrayList(aclsByResourcePath.values()).iterator(); iterator.hasNext();) {
            ACL acl = (ACL)iterator.next();
            releaseACL(acl);
        }
        _invalid = true;
    }

    private void setVfsManager(IVersionedFileSystemManager vfsManager) {
        this.vfsManager = vfsManager;
    }

    private void checkState() {
        if (_invalid) {
            throw new IllegalStateException("ACL manager was released");
        }
    }

    /**
     * Returns the same constant for every server; the argument is not read.
     */
    private static String getRelRemoteRoot(IRepositoryServer server) {
        return ACL_REL_REMOTE_ROOT;
    }

    /**
     * Joins the second, third and fourth fragments from URLUtilities.chopURL as fragment1 + "/" +
     * fragment2 + fragment3. A null server gives null, and a null fragment array raises
     * ACLException.
     */
    private static String getRelLocalRoot(IRepositoryServer server) throws ACLException {

        if (server == null) {
            return null;
        }

        String[] urlFragments = URLUtilities.chopURL(server.getUrl());
        if (urlFragments == null) {
            throw new ACLException("Creating relative local root failed");
        }

        return new StringBuffer().append(urlFragments[1]).append("/").append(urlFragments[2]).append(urlFragments[3]) //$NON-NLS-1$
            .toString();
    }

    private static String getClientName(ILogicalSystem logicalSystem) {
        return new StringBuffer().append("acl_maintenance_").append(logicalSystem.getName()).toString(); //$NON-NLS-1$
    }

    /**
     * Releases the ACL object, then drops it from the cache so a later getACL for that URL builds
     * a new instance.
     */
    public void releaseACL(IACL acl) {
        ((ACL)acl).releaseACL();
        aclsByResourcePath.remove(acl.getResourceURL());
    }

    /*
     * Retrieves the acl.xml file for a given resource. Creation of the file is controlled via parameter
     */
    IVfsFile getACLFileForResource(IVfsFolderItem resource, boolean forceCreate) throws ACLException {
        try {
            return getACLFileForResource(resource.getUrl(), forceCreate);
        } catch (VfsException e) {
            throw new ACLException("Getting ACL file failed" + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /*
     * Retrieves the acl.xml file for a given resource. Creation of the file is controlled via parameter
     */
    IVfsFile getACLFileForResource(String resourceURL, boolean forceCreate) throws ACLException {
        // Maps the ACL file URL to a remote locator, and from it to a browse path for lookup and
        // an absolute local path for creation.
        try {
            String urlOfACLFile = getURLOfACLFile(resourceURL);
            if (urlOfACLFile == null) {
                throw new ACLException("Location of ACL file failed. Mismatched URL?"); //$NON-NLS-1$
            }

            IVfsRemoteLocator remoteLocator = vfsManager.getCurrentContext().getRemoteLocatorFromUrl(urlOfACLFile);
            if (remoteLocator == null) {
                throw new ACLException("Getting ACL file failed: no remote location"); //$NON-NLS-1$
            }
            String browsePathOfACLFile = vfsManager.getCurrentContext().getBrowsePath(remoteLocator);
            String absoluteLocalPath = vfsManager.getCurrentContext().getAbsoluteLocalPath(
                remoteLocator.getConnectionTemplateId(), remoteLocator.getAbsoluteRemotePath());

            IVfsFolderItem aclFolderItem = vfsManager.getFolderItemByBrowsePath(browsePathOfACLFile);
            // A missing file is created only with forceCreate: parent folders and an empty file go
            // through the local file service, then the browse-path lookup is repeated.
            if (aclFolderItem == null && forceCreate) {
                IFileService fileService = vfsManager.getCurrentContext().getFileService();
                IVirtualFile virtualACLFile = fileService.constructFile(absoluteLocalPath);

                // check bottom-up if parent files exist and create them if necessary
                if (virtualACLFile.getParentFile() != null) {
                    virtualACLFile.getParentFile().mkdirs();
                }
                virtualACLFile.createNewFile();
                // look up the folder item again now that the file physically exists
                aclFolderItem = vfsManager.getFolderItemByBrowsePath(browsePathOfACLFile);
            }

            // Returns null when the file does not exist and creation was not requested, or when
            // the repeated lookup still finds nothing.
            if (aclFolderItem == null) {
                return null;
            }

            IVfsFile aclFile = aclFolderItem.asFile();
            if (aclFile == null) {
                throw new ACLException("Getting ACL file failed: acl.xml is not a file");
            }

            // get actual revision of file on local drive
            aclFile.sync();
            return aclFile;
        } catch (VfsException e) {
            throw new ACLException("Getting ACL file failed" + e.getMessage(), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new ACLException("Creating new ACL file failed" + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    private void readBasePaths() throws ACLException {
        // base paths are currently fixed, nothing to read
    }

    /**
     * Get url for acl.xml file, which is placed in the remote file system.
     */
    String getURLOfACLFile(String resourceURL) {
        // A null URL gives null.
        if (resourceURL == null) {
            return null;
        }
        String urlOfACLFile = PathUtilities.preventTrailingSeparator(getRepositoryURL(resourceURL),
            PathUtilities.REMOTE_FILESERVICE);
        if (urlOfACLFile == null) {
            return null;
        }

        // Example: for a repository URL R ending in "/" and a resource R + "src/Foo.java", R loses
        // its trailing slash, the resource path is "/src/Foo.java", and the result is that R +
        // "/ws/system/config/active/ACLs/byPath/src/Foo.java/acl.xml". Each resource, file or
        // folder, thus gets its own folder holding acl.xml.
        urlOfACLFile = new StringBuffer().append(urlOfACLFile).append(this.aclFilesRootPath).append(
            PathUtilities.assureTrailingSeparator(getResourcePathForURL(resourceURL),
                PathUtilities.REMOTE_FILESERVICE)).append(ACL_FILE_NAME).toString();
        return urlOfACLFile;
    }

    /**
     * Get resource path (i.e. relative path w.r.t. connection template of repository) for a given resource URL.
     */
    String getResourcePathForURL(String resourceURL) {
        // Null unless the resource URL starts with its repository URL; the remainder after the
        // prefix gets a leading slash, e.g. repository R ending in "/" and resource R + "a/b" give
        // "/a/b".
        String repositoryURL = getRepositoryURL(resourceURL);
        if (repositoryURL != null && resourceURL.startsWith(repositoryURL)) {
            // return path starting with "/"
            return new StringBuffer().append("/").append(resourceURL.substring(repositoryURL.length())).toString(); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Finds the root remote locator with the same connection template as the resource and returns
     * its URL. If several match, the last one wins; null results when the resource maps to no
     * locator or none match.
     */
    private String getRepositoryURL(String resourceURL) {
        if (resourceURL == null) {
            return null;
        }

        IVfsContext context = vfsManager.getCurrentContext();
        IVfsRemoteLocator rLOfResource = context.getRemoteLocatorFromUrl(resourceURL);
        if (rLOfResource == null) {
            return null;
        }

        IVfsRemoteLocator[] rLOfRepositories = context.getRootRemoteLocators();

        String repositoryURL = null;

        for (int i = 0; i < rLOfRepositories.length; i++) {
            if (rLOfRepositories[i].getConnectionTemplateId() == rLOfResource.getConnectionTemplateId()) {
                repositoryURL = context.getUrl(rLOfRepositories[i]);
            }
        }

        return repositoryURL;
    }

    /**
     * Checks the shared static map first, then takes the first open activity of the workspace, and
     * otherwise creates a new activity named DEFAULT_ACTIVITY_NAME.
     */
    IVfsActivity getActivity(IVfsWorkspace workspace) throws ACLException {
        try {
            if (_activities.containsKey(workspace)) {
                return (IVfsActivity)_activities.get(workspace);
            }

            IVfsActivity[] openActivities = workspace.getActivities(VfsActivityState.OPEN);

            if (openActivities.length != 0) {
                return openActivities[0];
            }

            return workspace.createActivity(DEFAULT_ACTIVITY_NAME);
        } catch (VfsException e) {
            throw new ACLException("Getting activity failed", e);
        }
    }

    /**
     * Like the workspace overload, but prefers an open activity whose recorded elements include
     * this exact file object, compared by reference. When none does, it creates a new activity
     * instead of taking the first open one.
     */
    IVfsActivity getActivity(IVfsFile file) throws ACLException {
        if (file == null) {
            throw new ACLException("Cannot get activity for null file");
        }
        try {
            if (_activities.containsKey(file.getWorkspace())) {
                return (IVfsActivity)_activities.get(file.getWorkspace());
            }

            IVfsActivity[] openActivities = file.getWorkspace().getActivities(VfsActivityState.OPEN);
            // try to find activity that contains given file
            for (int i = 0; i < openActivities.length; i++) {
                IVfsActivity activity = openActivities[i];
                IVfsActivityRecordedFolderItem[] folderItems = activity.getElementsFromOpenActivity();
                for (int j = 0; j < folderItems.length; j++) {
                    if (folderItems[j] == file) {
                        return activity;
                    }
                }
            }
            return file.getWorkspace().createActivity(DEFAULT_ACTIVITY_NAME);
        } catch (VfsException e) {
            throw new ACLException("Getting activity failed", e);
        }
    }

    /**
     * Checks whether the VFS Manager needs to be modified<br>
     * If so, the VFS Manager is being modified and a new VFS Manager instance gets assigned to the private variable
     */
    private void modifyVfsManager() throws ACLException {

        IConfiguration config = Configuration.getConfiguration();
        IVfsContext context = vfsManager.getCurrentContext();

        IClient client = config.getClient(context.getClientName());
        ILogicalSystem logicalSystem = client.getLogicalSystem();

        // there should be only one repository server
        Iterator it = logicalSystem.repositoryServers();
        // Throws as soon as a second server appears, so configurations with more than one server
        // are rejected.
        IRepositoryServer server = null;
        while (it.hasNext()) {
            if (server != null) {
                throw new ACLException("Only one repository server in configuration supported.");
            }
            server = (IRepositoryServer)it.next();
        }

        IVfsRemoteLocator[] browseRootRemoteLocators = context.getBrowseRootRemoteLocators();
        IVfsRemoteLocator[] rootRemoteLocators = context.getRootRemoteLocators();

        String browseRemoteRoot = null;
        for (int i = 0; i < browseRootRemoteLocators.length; i++) {
            // Locators are matched by the single server's connection template; a later matching
            // locator overwrites an earlier one.
            if (browseRootRemoteLocators[i].getConnectionTemplateId() == server.getConnectionTemplateId()) {
                browseRemoteRoot = PathUtilities.preventTrailingSeparator(browseRootRemoteLocators[i]
                    .getCanonicalAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE);
            }
        }

        if (browseRemoteRoot == null) {
            throw new ACLException("Unable to find browse remote root for server.");
        }

        String remoteRoot = null;
        for (int i = 0; i < rootRemoteLocators.length; i++) {
            if (rootRemoteLocators[i].getConnectionTemplateId() == server.getConnectionTemplateId()) {
                remoteRoot = PathUtilities.preventTrailingSeparator(rootRemoteLocators[i]
                    .getCanonicalAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE);
            }
        }

        if (remoteRoot == null) {
            throw new ACLException("Unable to find remote root for server.");
        }

        // Strips the remote root prefix from the browse root, e.g. remote root "/r" and browse
        // root "/r/ws/x" give "/ws/x"; this relies on the browse root lying under the remote root.
        String workspaceRoot = browseRemoteRoot.substring(remoteRoot.length(), browseRemoteRoot.length());

        // Asks how the browse path of the ACL base folder, with a trailing separator, relates to
        // existing mount points.
        IVfsContext.MountpointRelation mountpointRelation = context.getMountpointRelation(PathUtilities.assureTrailingSeparator(
            new StringBuffer().append(browseRemoteRoot).append(aclBasePath).toString(),
            PathUtilities.REMOTE_FILESERVICE));

        try {
            if (mountpointRelation == null) {
                // No related mount point: mount workspaceRoot + aclBasePath remotely at
                // aclBasePath locally and persist the configuration. The VFS manager is then
                // released and reacquired for the same context so the new mount point is picked
                // up.
                client.createMountPoint(server,
                    new StringBuffer().append(workspaceRoot).append(aclBasePath).toString(), aclBasePath);
                config.saveAll();
                VersionedFileSystemFactory.releaseVersionedFileSystemManager(vfsManager);
                vfsManager = VersionedFileSystemFactory.getVersionedFileSystemManager(context);
                return;
            } else if (mountpointRelation.equals(IVfsContext.MountpointRelation.MOUNTPOINT)) {
                return;
            } else if (mountpointRelation.equals(IVfsContext.MountpointRelation.BELOW_MOUNTPOINT)) {
                // ignore path if mount point with browse path below path
                return;
            } else if (mountpointRelation.equals(IVfsContext.MountpointRelation.ABOVE_MOUNTPOINT)) {
                throw new ACLException("Found conflicting mount point for absolute remote path " + aclBasePath);
            } else {
                // this should not happen
                throw new ACLException("Mountpoint generation failed unexpectedly.");
            }
        } catch (IOException e) {
            // Each failure while mounting or reacquiring becomes an ACLException, which makes the
            // constructor unregister its listener.
            throw new ACLException("Unable to persist new configuration", e);
        } catch (VfsException e) {
            throw new ACLException("Unable to recreate VfsManager", e);
        } catch (IllegalStateException e) {
            throw new ACLException("Unable to recreate VfsManager", e);
        }
    }

    /**
     * Rejects registration on a released manager.
     */
    public void addACLListener(IACLListener aclListener) {
        checkState();
        _aclListeners.add(aclListener);
    }

    public void removeACLListener(IACLListener aclListener) {
        checkState();
        if (_aclListeners.contains(aclListener)) {
            _aclListeners.remove(aclListener);
        }

    }

    /**
     * Fire methods are not guarded by checkState. The listener set is iterated directly, so a
     * callback that adds or removes listeners would make the HashSet iterator throw
     * ConcurrentModificationException.
     */
    void fireEventInheritanceChanged(ACL acl, int inheritanceType) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            Object listener = iter.next();
            // only inheritance aware listeners get this event
            if (listener instanceof IInheritanceAwareACLListener) {
                IInheritanceAwareACLListener aclListener = (IInheritanceAwareACLListener)listener;
                aclListener.inheritanceChanged(acl, inheritanceType);
            }
        }
    }

    void fireEventACEAdded(ACL acl, ACE ace) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            // Every registered listener is cast to IACLListener, unlike the inheritance event,
            // which filters by type.
            IACLListener aclListener = (IACLListener)iter.next();
            aclListener.aceAdded(acl, ace);
        }
    }

    void fireEventACEChanged(ACL acl, ACE ace) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            IACLListener aclListener = (IACLListener)iter.next();
            aclListener.aceChanged(acl, ace);
        }
    }

    void fireEventACERemoved(ACL acl, ACE ace) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            IACLListener aclListener = (IACLListener)iter.next();
            aclListener.aceRemoved(acl, ace);
        }
    }

    void fireEventDeleted(ACL acl) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            IACLListener aclListener = (IACLListener)iter.next();
            aclListener.deleted(acl);
        }
    }

    void fireEventSaved(ACL acl) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            IACLListener aclListener = (IACLListener)iter.next();
            aclListener.saved(acl);
        }
    }

    void fireEventActivated(ACL acl) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            IACLListener aclListener = (IACLListener)iter.next();
            aclListener.activated(acl);
        }
    }

    void fireEventAdded(ACL acl) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            IACLListener aclListener = (IACLListener)iter.next();
            aclListener.added(acl);
        }
    }

    void fireEventRefreshed(ACL acl) {
        for (Iterator iter = _aclListeners.iterator(); iter.hasNext();) {
            IACLListener aclListener = (IACLListener)iter.next();
            aclListener.refreshed(acl);
        }
    }

    /**
     * Saves every ACL first and collects their activities in a set, so an activity shared by
     * several ACLs is checked in once. Check-ins start only after all saves succeed, and the first
     * failing check-in stops the rest. This method is not guarded by checkState.
     */
    public void activate(Set acls) throws ACLException {
        Set activities = new HashSet();

        for (Iterator iter = acls.iterator(); iter.hasNext();) {
            IACL acl = (IACL)iter.next();
            acl.save();
            activities.add(acl.getActivity());
        }
        for (Iterator iter = activities.iterator(); iter.hasNext();) {
            IVfsActivity activity = (IVfsActivity)iter.next();
            try {
                activity.checkIn();
            } catch (VfsException e) {
                throw new ACLException("Saving of ACL failed", e);
            }
        }
    }
}
