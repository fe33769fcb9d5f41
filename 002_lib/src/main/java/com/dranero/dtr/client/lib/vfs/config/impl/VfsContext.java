/*
 * Translates between local workspace paths, remote repository paths, web URLs and browse paths for
 * one client, using the client's mount points and the repository servers of its logical system.
 * Each remote position is a private locator that pairs a connection template id with an absolute
 * remote path. The root locators are built on first request and cached. The browse-root locators
 * are then derived from them by reading a workspace-root property from each server, and are cached
 * too. The context also forwards ping calls to servers and writes allowed client version
 * properties to every server root.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFilterType;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.config.IServer;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;
import com.dranero.dtr.client.lib.vfs.impl.VfsXcmClientProperty;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

class VfsContext implements IVfsContext {

    private static final Location LOCATION = Location.getLocation(VfsContext.class);

    /**
     * Client behind every lookup: its mount points, logical system, local root and name. Set once
     * by the constructor.
     */
    private Client m_client;

    /**
     * Cache filled by getRootRemoteLocators; null means not built yet.
     */
    private IVfsRemoteLocator[] m_rootRemoteLocators = null;

    /**
     * Qualified name of the server property whose value is taken as that server's browse root.
     */
    private static final String BROWSE_ROOT_SET = XCM.WORKSPACE_ROOT_SET.qualifiedName;
    /**
     * Cache filled by getBrowseRootRemoteLocators. It holds no entry for a server whose property
     * read failed, so it can be shorter than the root array.
     */
    private IVfsRemoteLocator[] m_browseRootRemoteLocators = null;

    /**
     * Shared zero-length result, also passed to toArray so an empty result reuses it.
     */
    final IVfsRemoteLocator[] EMPTY_LOCATORS = new IVfsRemoteLocator[0];

    /**
     * Instance returned by getFileService; getRemoteLocator builds its own LocalFileService for
     * trimming the root.
     */
    IFileService _fileService = new LocalFileService();

    VfsContext(Client client) {
        m_client = client;
    }

    public IVfsRemoteLocator getRemoteLocator(String absoluteLocalPath) {
        if (absoluteLocalPath == null)
            return null;
        // A path one character shorter than the local root can only be the root without its
        // trailing separator, so it is compared to the trimmed root. Example: root "/ws/" (4
        // chars), path "/ws" (3) matches "/ws"; path "/wsx" (4) fails startsWith("/ws/") and gets
        // null.
        if (absoluteLocalPath.length() == m_client.getAbsoluteLocalRoot().length() - 1) {
            if (!absoluteLocalPath.startsWith(PathUtilities.preventTrailingSeparator(m_client.getAbsoluteLocalRoot(), new LocalFileService())))
                return null;
        } else if (!absoluteLocalPath.startsWith(m_client.getAbsoluteLocalRoot()))
            return null;
        IVfsRemoteLocator remoteLocator = null;
        // The first mount point that maps the path wins, so mount point order decides when several
        // could match.
        Iterator mountPoints = m_client.mountPoints();
        while (mountPoints.hasNext()) {
            IMountPoint mountPoint = (IMountPoint)mountPoints.next();
            String absoluteRemotePath = mountPoint.getAbsoluteRemotePath(absoluteLocalPath);
            if (absoluteRemotePath != null) {
                remoteLocator = new SimpleLocator(mountPoint.getRepositoryServer().getConnectionTemplateId(), absoluteRemotePath);
                break;
            }
        }

        // Null when no mount point maps the path.
        return remoteLocator;
    }

    public IVfsRemoteLocator getRemoteLocator(URL url) {
        if (url == null)
            return null;

        String urlAsString = new StringBuffer().append(url.getProtocol()).append("://").append(url.getHost()).append(":").append(
                url.getPort()).append(url.getPath()).toString();
        return getRemoteLocatorFromUrl(urlAsString);
    }

    public IVfsRemoteLocator getRemoteLocatorFromUrl(String urlAsString) {
        if (urlAsString == null)
            return null;

        Iterator servers = m_client.getLogicalSystem().repositoryServers();
        while (servers.hasNext()) {
            IRepositoryServer server = (IRepositoryServer)servers.next();
            String webLocator = server.getWebLocator();
            if (urlAsString.length() >= webLocator.length() && urlAsString.startsWith(server.getWebLocator())) {
                return new SimpleLocator(server.getConnectionTemplateId(), Encoder.decodePath(urlAsString.substring(webLocator.length())));
            }
        }

        return null;
    }

    public String getBrowsePath(IVfsRemoteLocator locator) {
        IVfsRemoteLocator[] browseRoots = getBrowseRootRemoteLocators();
        for (int i = 0; i < browseRoots.length; i++) {
            IVfsRemoteLocator browseRoot = browseRoots[i];
            // Template ids are compared as ints; the locator must lie under the browse root's
            // canonical path.
            if (locator.getConnectionTemplateId() == browseRoot.getConnectionTemplateId() && locator.getCanonicalAbsoluteRemotePath().startsWith(
                    browseRoot.getCanonicalAbsoluteRemotePath())) {
                // Cutting at length-1 keeps the browse root's trailing separator as the leading
                // one of the result. Example: root "/ws/" and locator "/ws/a/b" give "/a/b".
                return locator.getCanonicalAbsoluteRemotePath().substring(browseRoot.getCanonicalAbsoluteRemotePath().length() - 1);
            }
        }
        return null;
    }

    public String getUrl(IVfsRemoteLocator remoteLocator) {
        // Reverse of getRemoteLocatorFromUrl: web locator plus the encoded absolute, not
        // canonical, remote path.
        IRepositoryServer server = m_client.getLogicalSystem().getRepositoryServer(remoteLocator.getConnectionTemplateId());
        return server.getWebLocator().concat(Encoder.encodePath(remoteLocator.getAbsoluteRemotePath()));
    }

    public IVfsRemoteLocator[] getRootRemoteLocators() {
        // One locator per repository server, holding its absolute remote root; later calls return
        // the same cached array object.
        if (m_rootRemoteLocators == null) {
            Iterator servers = m_client.getLogicalSystem().repositoryServers();
            ArrayList locators = new ArrayList();
            while (servers.hasNext()) {
                IRepositoryServer server = (IRepositoryServer)servers.next();
                locators.add(new SimpleLocator(server.getConnectionTemplateId(), server.getAbsoluteRemoteRoot()));
            }
            IVfsRemoteLocator[] asArray = new IVfsRemoteLocator[locators.size()];
            locators.toArray(asArray);
            m_rootRemoteLocators = asArray;
        }
        return m_rootRemoteLocators;
    }

    public String getServerProperty(IVfsRemoteLocator serverLocator, String qualifiedPropertyName) throws VfsException {
        Iterator servers = m_client.getLogicalSystem().repositoryServers();
        while (servers.hasNext()) {
            IRepositoryServer server = (IRepositoryServer)servers.next();
            // A server matches only by its template id and its exact remote root, so only root
            // locators resolve here; a path below a root ends in "Unknown server".
            if ((server.getConnectionTemplateId() == serverLocator.getConnectionTemplateId()) && server.getAbsoluteRemoteRoot().equals(serverLocator.getAbsoluteRemotePath())) {
                try {
                    return server.getProperty(qualifiedPropertyName);
                } catch (ConfigurationException e) {
                    throw new VfsException("Accessing server root property (" + qualifiedPropertyName + ") failed: " + e.getMessage(), e);
                }
            }
        }

        throw new VfsException("Unknown server: " + serverLocator.getConnectionTemplateId() + ":" + serverLocator.getAbsoluteRemotePath());
    }

    public IVfsRemoteLocator[] getBrowseRootRemoteLocators() {
        if (m_browseRootRemoteLocators == null) {

            // Browse roots come from the root locators, one property read per server.
            IVfsRemoteLocator[] servletRoots = getRootRemoteLocators();
            ArrayList browseRoots = new ArrayList();

            for (int i = 0; i < servletRoots.length; i++) {
                IVfsRemoteLocator servletRoot = servletRoots[i];
                try {
                    // get browse root for this server (using qualified property name for workspace root location)
                    String root = getServerProperty(servletRoot, BROWSE_ROOT_SET);
                    // This unchecked exception is not caught below, so it leaves the loop before
                    // the cache is assigned and the next call rebuilds from scratch.
                    if (root == null) {
                        throw new VfsRuntimeException("No browseroot found for server " + getUrl(servletRoot));
                    }
                    // The trailing separator is what getBrowsePath and getPossibleRemoteLocators
                    // rely on when they cut or join browse paths.
                    root = PathUtilities.assureTrailingSeparator(root, PathUtilities.REMOTE_FILESERVICE);
                    browseRoots.add(new SimpleLocator(servletRoot.getConnectionTemplateId(), root));
                } catch (VfsException e) {
                    // A failed property read only drops this server from the browse roots.
                    LogUtil.logException(LOCATION, e);
                }
            }
            // create list of browse roots
            m_browseRootRemoteLocators = new IVfsRemoteLocator[browseRoots.size()];
            browseRoots.toArray(m_browseRootRemoteLocators);

        }
        return m_browseRootRemoteLocators;
    }

    /**
     * Reverse of getRemoteLocator(String): only mount points on the server with this template id
     * are asked, and the first non-null local path wins.
     */
    public String getAbsoluteLocalPath(int connectionTemplateId, String absoluteRemotePath) {
        Iterator mountPoints = m_client.mountPoints();
        while (mountPoints.hasNext()) {
            IMountPoint mountPoint = (IMountPoint)mountPoints.next();
            IRepositoryServer repositoryServer = mountPoint.getRepositoryServer();
            if (repositoryServer.getConnectionTemplateId() == connectionTemplateId) {
                String absoluteLocalPath = mountPoint.getAbsoluteLocalPath(absoluteRemotePath);
                if (absoluteLocalPath != null) {
                    return absoluteLocalPath;
                }
            }
        }
        return null;
    }

    public SyncDB getSyncDb(String absoluteLocalPath) {
        IMountPoint mountPoint = m_client.getMountPointForLocalPath(absoluteLocalPath);
        if (mountPoint != null) {
            return mountPoint.getSyncDb();
        } else {
            // no mount point found for path, therefore there's also no syncdb
            return null;
        }
    }

    /**
     * True exactly when a mount point covers the path; the sync database itself is not fetched.
     */
    public boolean hasSyncDb(String absoluteLocalPath) {
        IMountPoint mountPoint = m_client.getMountPointForLocalPath(absoluteLocalPath);
        return mountPoint != null;
    }

    public VfsFilterType getFilterType(IVfsRemoteLocator folderLocator) {
        // Only when at least one server has a filter is the locator's own server asked, by
        // canonical path.
        if (areFiltersDefined()) {
            return m_client.getLogicalSystem().getRepositoryServer(folderLocator.getConnectionTemplateId()).getFilterType(
                    folderLocator.getCanonicalAbsoluteRemotePath());
        } else {
            // if no filters are defined, all folders are included
            return VfsFilterType.INCLUDE;
        }
    }

    public IVfsRemoteLocator[] getWorkspaceFilters(IVfsRemoteLocator repository) {
        return m_client.getLogicalSystem().getRepositoryServer(repository.getConnectionTemplateId()).getWorkspaceFilters();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Equality and hash follow the client, so two contexts for the same client count as one in
        // hash collections.
        if (this == obj)
            return true;
        else if (obj instanceof VfsContext)
            return m_client.equals(((VfsContext)obj).m_client);
        else
            return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return m_client.hashCode();
    }

    public String toString() {
        return m_client.getName();
    }

    /**
     * Immutable pair of template id and remote path. When no canonical path is given, the absolute
     * path stands in for it.
     */
    private static class SimpleLocator implements IVfsRemoteLocator {

        private int m_connectionTemplateId;
        private String m_absoluteRemotePath;
        private String m_canonicalAbsoluteRemotePath;

        SimpleLocator(int connectionTemplateId, String absoluteRemotePath) {
            m_connectionTemplateId = connectionTemplateId;
            m_absoluteRemotePath = absoluteRemotePath;
        }

        SimpleLocator(int connectionTemplateId, String absoluteRemotePath, String canonicalAbsoluteRemotePath) {
            m_connectionTemplateId = connectionTemplateId;
            m_absoluteRemotePath = absoluteRemotePath;
            m_canonicalAbsoluteRemotePath = canonicalAbsoluteRemotePath;
        }

        public int getConnectionTemplateId() {
            return m_connectionTemplateId;
        }

        public String getAbsoluteRemotePath() {
            return m_absoluteRemotePath;
        }

        public String getCanonicalAbsoluteRemotePath() {
            return (m_canonicalAbsoluteRemotePath != null) ? m_canonicalAbsoluteRemotePath : m_absoluteRemotePath;
        }
    }

    public String[] getAbsoluteLocalPathsOfMountPoints() {
        Iterator mountPoints = m_client.mountPoints();
        ArrayList mountPointFolders = new ArrayList();
        while (mountPoints.hasNext()) {
            IMountPoint mountPoint = (IMountPoint)mountPoints.next();
            // Plain concatenation of local root and the mount point's relative root, with no
            // separator inserted.
            mountPointFolders.add(m_client.getAbsoluteLocalRoot().concat(mountPoint.getRelativeLocalRoot()));
        }
        return (String[])mountPointFolders.toArray(new String[mountPointFolders.size()]);
    }

    public IVfsRemoteLocator[] getRemoteLocatorsOfMountPoints() {
        Iterator mountPoints = m_client.mountPoints();
        ArrayList mountPointFolders = new ArrayList();
        while (mountPoints.hasNext()) {
            IMountPoint mountPoint = (IMountPoint)mountPoints.next();
            // Remote folder of a mount point: server remote root joined directly to the mount
            // point's relative remote root.
            mountPointFolders.add(new SimpleLocator(mountPoint.getRepositoryServer().getConnectionTemplateId(), mountPoint.getRepositoryServer()
                    .getAbsoluteRemoteRoot().concat(mountPoint.getRelativeRemoteRoot())));
        }
        return (IVfsRemoteLocator[])mountPointFolders.toArray(new IVfsRemoteLocator[mountPointFolders.size()]);
    }

    public IVfsRemoteLocator[] getPossibleRemoteLocators(int connectionTemplateId, String browsePath) {
        if (browsePath == null) {
            return EMPTY_LOCATORS;
        }
        IVfsRemoteLocator[] browseRoots = getBrowseRootRemoteLocators();
        final ArrayList possibleLocators = new ArrayList(browseRoots.length);
        for (int i = 0; i < browseRoots.length; i++) {
            IVfsRemoteLocator browseRoot = browseRoots[i];
            if (connectionTemplateId == browseRoot.getConnectionTemplateId()) {
                // Reverse of getBrowsePath: the browse path's leading character is dropped because
                // the root already ends with a separator. Example: root "/ws/" plus "/a/b" gives
                // "/ws/a/b". The browse path must not be empty, or substring(1) throws.
                String canonicalAbsoluteRemotePath = browseRoot.getCanonicalAbsoluteRemotePath().concat(browsePath.substring(1));
                possibleLocators.add(new SimpleLocator(connectionTemplateId, canonicalAbsoluteRemotePath));
            }
        }

        // Gives one candidate per browse root of this server; an empty list returns EMPTY_LOCATORS
        // itself.
        return (IVfsRemoteLocator[])possibleLocators.toArray(EMPTY_LOCATORS);
    }

    public String getUserName(int connectionTemplateId) {
        try {
            // User name comes from the session context of the connection template. An unknown id
            // is traced at error severity and yields null.
            IConnectionTemplate template = Configuration.getTemplateProvider().getConnectionTemplate(connectionTemplateId);
            return template.getSessionContext().getUser();
        } catch (InvalidTemplateIDException ex) {
            LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, ex, Severity.ERROR);
        }
        return null;
    }

    public String getWebLocator(int connectionTemplateId) {
        return m_client.getLogicalSystem().getRepositoryServer(connectionTemplateId).getWebLocator();
    }

    public String getClientName() {
        return m_client.getName();
    }

    public String getClientFilter() {
        return m_client.getClientFilter();
    }

    public MountpointRelation getMountpointRelation(String absoluteRemotePath) {

        // Null for a null path or when no mount point relates to it.
        if (absoluteRemotePath != null) {
            Iterator mountPoints = m_client.mountPoints();
            while (mountPoints.hasNext()) {
                IMountPoint mountPoint = (IMountPoint)mountPoints.next();
                String mountpointRemoteRoot = mountPoint.getRepositoryServer().getAbsoluteRemoteRoot().concat(mountPoint.getRelativeRemoteRoot());
                // Per mount point the checks run in order: equal, then mount point under the path,
                // then path under the mount point. The first mount point with any relation
                // decides. Example: mount "/ws/a/" and path "/ws/" give ABOVE_MOUNTPOINT.
                if (mountpointRemoteRoot.equals(absoluteRemotePath)) {
                    return MountpointRelation.MOUNTPOINT;
                }
                if (mountpointRemoteRoot.startsWith(absoluteRemotePath)) {
                    return MountpointRelation.ABOVE_MOUNTPOINT;
                }
                if (absoluteRemotePath.startsWith(mountpointRemoteRoot)) {
                    return MountpointRelation.BELOW_MOUNTPOINT;
                }
            }
        }
        return null;
    }

    /**
     * Throws IllegalStateException with the given message when the value is null.
     */
    private void assertNotNull(Object except, String message) {

        if (except == null)
            throw new IllegalStateException(message);
    }

    public boolean ping(IVfsRemoteLocator serverLocator, int maxRepeats, int millisToWaitForResponse, int acceptLastPingIfNoOlderThanMillis) {
        // Each link from locator to server is checked in turn, so a missing one fails with a
        // message naming it instead of a later NullPointerException.
        assertNotNull(serverLocator, "serverLocator is <null>");
        assertNotNull(m_client, "Client is <null>");
        ILogicalSystem system = m_client.getLogicalSystem();
        assertNotNull(system, "LogicalSystem is <null>");
        IServer server = system.getRepositoryServer(serverLocator.getConnectionTemplateId());
        assertNotNull(server, "RepositoryServer is <null>");
        return server.ping(maxRepeats, millisToWaitForResponse, acceptLastPingIfNoOlderThanMillis);
    }

    public void resetlastPingSate(IVfsRemoteLocator serverLocator) {
        // Needs the concrete Server class to reach the ping timestamp, which is set to zero; an
        // unknown server is ignored.
        Server server = (Server)m_client.getLogicalSystem().getRepositoryServer(serverLocator.getConnectionTemplateId());
        if (server != null)
            server._lastPingTime = 0;
    }

    public int httpPing(IVfsRemoteLocator serverLocator, int maxRepeats, int millisToWaitForResponse, int acceptLastPingIfNoOlderThanMillis) {
        IServer server = m_client.getLogicalSystem().getRepositoryServer(serverLocator.getConnectionTemplateId());
        // Returns the server's integer result unchanged.
        return server.httpPing(maxRepeats, millisToWaitForResponse, acceptLastPingIfNoOlderThanMillis);
    }

    public boolean areFiltersDefined() {
        Iterator servers = m_client.getLogicalSystem().repositoryServers();
        while (servers.hasNext()) {
            // Cast to the concrete RepositoryServer for filters(); one filter on any server is
            // enough for true.
            RepositoryServer server = (RepositoryServer)servers.next();
            if (server.filters().hasNext()) {
                return true;
            }
        }
        return false;
    }

    public void setAllowedClientVersions(String minVersion, String maxVersion, String[] excludedVersions, String[] includedVersions)
            throws VfsException {
        // Properties are written to the root of every repository server.
        IVfsRemoteLocator[] locators = getRootRemoteLocators();

        // Null bounds are replaced by "" and "~" so all four properties always get a value.
        if (minVersion == null) {
            minVersion = "";
        }
        if (maxVersion == null) {
            maxVersion = "~";
        }
        // Every version is followed by '\n', so {"a","b"} becomes "a\nb\n", and a null or empty
        // array gives "".
        StringBuffer exludeList = new StringBuffer();
        if (excludedVersions != null) {
            for (int i = 0; i < excludedVersions.length; i++) {
                exludeList.append(excludedVersions[i]);
                // separate versions by 0xa char
                exludeList.append('\n');
            }
        }
        StringBuffer includeList = new StringBuffer();
        if (includedVersions != null) {
            for (int i = 0; i < includedVersions.length; i++) {
                includeList.append(includedVersions[i]);
                // separate versions by 0xa char
                includeList.append('\n');
            }
        }
        // Four string properties under "XCM_CLIENT"; the same array is written to each server.
        IProperty minVersionProperty = PropertyFactoryAccess.getFactory().createStringProperty("XCM_CLIENT",
                VfsXcmClientProperty.MIN_CLIENT_VERSION.getPropertyName(), minVersion);
        IProperty maxVersionProperty = PropertyFactoryAccess.getFactory().createStringProperty("XCM_CLIENT",
                VfsXcmClientProperty.MAX_CLIENT_VERSION.getPropertyName(), maxVersion);
        IProperty excludeListProperty = PropertyFactoryAccess.getFactory().createStringProperty("XCM_CLIENT",
                VfsXcmClientProperty.EXCLUDED_CLIENT_VERSIONS.getPropertyName(), exludeList.toString());
        IProperty includeListProperty = PropertyFactoryAccess.getFactory().createStringProperty("XCM_CLIENT",
                VfsXcmClientProperty.INCLUDED_CLIENT_VERSIONS.getPropertyName(), includeList.toString());
        IProperty[] versionProperties = new IProperty[] {minVersionProperty, maxVersionProperty, excludeListProperty, includeListProperty};

        // The first VcmFailure ends the loop, and servers already handled keep their new
        // properties.
        for (int i = 0; i < locators.length; i++) {
            IVfsRemoteLocator locator = locators[i];
            try {
                IResource resource = ResourceFactoryManager.getInstance().getProxyFactory().createResource(locator.getConnectionTemplateId(),
                        locator.getAbsoluteRemotePath());
                resource.setProperties(versionProperties);
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Setting version properties failed.", vcmFailure);
            }
        }
    }

    public IFileService getFileService() {
        return _fileService;
    }

    public String resolveWrongAbsoluteLocalFolderpath(String wrongPathToResolve) {
        // The mount point is found from the possibly wrongly cased path; null when none matches.
        MountPoint mountPoint = m_client.getMountPointForMaybeWrongCasedLocalPath(wrongPathToResolve);
        if (mountPoint != null) {
            return mountPoint.resolveWrongAbsoluteLocalFolderpath(wrongPathToResolve);
        }
        return null;
    }

    public void storeWrongAbsoluteLocalFolderpath(String wrongPathToResolve, String correctMountedPath) {
        // The mapping is stored on the mount point holding the correct path. If there is none, it
        // is only logged, not thrown.
        MountPoint mountPoint = (MountPoint)m_client.getMountPointForLocalPath(correctMountedPath);
        if (mountPoint != null) {
            mountPoint.storeWrongAbsoluteLocalFolderpath(wrongPathToResolve, correctMountedPath);
        } else {
            LogUtil.logException(LOCATION, new VfsException("No mountpoint found for correctMountedPath=\"" + correctMountedPath + "\" and wrongPathToResolve=\"" + wrongPathToResolve
                    + "\"."));
        }
    }
}
