package com.dranero.dtr.client.lib.vfs.config.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.config.ConfigurationException;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.internal.SyncDb;

import java.io.File;
import java.io.IOException;

/**
 * Maps a local folder under the client's local root to a remote folder under the repository
 * server's remote root. The complete roots (client root + relative local root, server root +
 * relative remote root) end in a separator, so prefix tests only match whole folders. The sync
 * database of the mount point is opened on first use and closed again when the client's cache of
 * recently used mount points drops it.
 */
final class MountPoint implements IMountPoint {

  private static final Location LOCATION = Location.getLocation(MountPoint.class);

  /** Name prefix of the file that keeps the wrongly cased folder paths of a mount point. */
  private static final String WRONG_CASE_FILE_PREFIX = "wrongcase_";
  private static final String WRONG_CASE_FILE_SUFFIX = ".map";

  private final Client _client;

  private final IRepositoryServer _repositoryServer;

  /** e.g. "ws/": no leading, but a trailing "/" (empty for the server's remote root itself) */
  private final String _relativeRemoteRoot;

  /** e.g. "ws" + File.separator: no leading, but a trailing separator (empty for the client root) */
  private final String _relativeLocalRoot;

  private final String _completeLocalRoot;

  private final String _completeRemoteRoot;

  /** Opened on first use, null while closed. */
  private SyncDB _syncDb = null;

  private WrongCaseOfFoldernameManager _wrongCaseOfFoldernameManager = null;

  MountPoint(Client client, IRepositoryServer repositoryServer, String relativeRemoteRoot, String relativeLocalRoot) {
    if (client == null) 
      throw new IllegalArgumentException("Parameter 'client' must be non-null.");
    if (repositoryServer == null) 
      throw new IllegalArgumentException("Parameter 'repositoryServer' must be non-null.");

    _client = client;
    _repositoryServer = repositoryServer;
    _relativeRemoteRoot = canonicalizeRelativeRemoteRoot(relativeRemoteRoot);
    _relativeLocalRoot = canonicalizeRelativeLocalRoot(relativeLocalRoot);
    _completeLocalRoot = client.getAbsoluteLocalRoot() + _relativeLocalRoot;
    // joined without a separator, like the server joins its remote root with relative paths
    _completeRemoteRoot = repositoryServer.getAbsoluteRemoteRoot() + _relativeRemoteRoot;
  }

  /**
   * Remote roots are relative to the server's remote root: "/" separators, none in front, one at
   * the end (unless empty). null gives "".
   */
  static String canonicalizeRelativeRemoteRoot(String relativeRemoteRoot) {
    if (relativeRemoteRoot == null) {
      return "";
    }
    String root = relativeRemoteRoot.replace('\\', '/');
    while (root.startsWith(PathUtilities.REMOTE_SEPARATOR)) {
      root = root.substring(1);
    }
    if (root.length() == 0) {
      return root;
    }
    return PathUtilities.assureTrailingSeparator(root, PathUtilities.NO_LOCAL_PATH);
  }

  /**
   * Local roots are relative to the client's local root: platform separators, none in front, one
   * at the end (unless empty). null gives "".
   */
  static String canonicalizeRelativeLocalRoot(String relativeLocalRoot) {
    if (relativeLocalRoot == null) {
      return "";
    }
    String root = relativeLocalRoot.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    while (root.startsWith(File.separator)) {
      root = root.substring(1);
    }
    if (root.length() == 0) {
      return root;
    }
    return PathUtilities.assureTrailingSeparator(root, PathUtilities.LOCAL_PATH);
  }

  /**
   * True if the path is the mount point folder itself (with or without trailing separator) or
   * lies below it.
   */
  static boolean isResponsibleForLocalPath(MountPoint mountPoint, String absoluteLocalPath) {
    return mountPoint.getPathBelowCompleteLocalRoot(absoluteLocalPath) != null;
  }

  /**
   * The part of the path below the complete local root ("" for the root itself), or null if the
   * path is not covered by this mount point.
   */
  private String getPathBelowCompleteLocalRoot(String absoluteLocalPath) {
    if (absoluteLocalPath == null) {
      return null;
    }
    if (absoluteLocalPath.startsWith(_completeLocalRoot)) {
      return absoluteLocalPath.substring(_completeLocalRoot.length());
    }
    if (_completeLocalRoot.equals(absoluteLocalPath + File.separator)) {
      return "";
    }
    return null;
  }

  public IClient getClient() {
    return _client;
  }

  public String getRelativeLocalRoot() {
    return _relativeLocalRoot;
  }

  public String getRelativeRemoteRoot() {
    return _relativeRemoteRoot;
  }

  public IRepositoryServer getRepositoryServer() {
    return _repositoryServer;
  }

  String getCompleteLocalRoot() {
    return _completeLocalRoot;
  }

  String getCompleteRemoteRoot() {
    return _completeRemoteRoot;
  }

  public synchronized SyncDB getSyncDb() {
    if (_syncDb == null) {
      _syncDb = SyncDb.open(getConfigFolder(), _completeLocalRoot, _repositoryServer.getUrl());
    }
    return _syncDb;
  }

  /**
   * Closes the sync database (it is written on closing); the next getSyncDb() opens it again.
   */
  synchronized void closeSyncDb() {
    if (_syncDb != null) {
      try {
        _syncDb.close();
      } catch (IOException x) {
        LogUtil.logException(LOCATION, x);
      }
      _syncDb = null;
    }
  }

  /**
   * Forgets the sync database without closing it, after it has been deleted.
   */
  synchronized void detachSyncDb() {
    _syncDb = null;
  }

  public void persistSyncData() throws ConfigurationException {
    try {
      getSyncDb().persist();
    } catch (IOException x) {
      throw new ConfigurationException("Failed to persist sync data of " + this + ".", x);
    }
  }

  /**
   * Maps an absolute local path covered by this mount point to its absolute remote path, or
   * returns null for a path outside the mount point. A trailing separator is kept as is.
   */
  public String getAbsoluteRemotePath(String absoluteLocalPath) {
    String pathBelowRoot = getPathBelowCompleteLocalRoot(absoluteLocalPath);
    if (pathBelowRoot == null) {
      return null;
    }
    if (pathBelowRoot.length() == 0 && !absoluteLocalPath.endsWith(File.separator)) {
      return PathUtilities.preventTrailingSeparator(_completeRemoteRoot, PathUtilities.NO_LOCAL_PATH);
    }
    return _completeRemoteRoot + pathBelowRoot.replace(File.separatorChar, '/');
  }

  /**
   * Maps an absolute remote path covered by this mount point to its absolute local path, or
   * returns null for a path outside the mount point. A trailing separator is kept as is.
   */
  public String getAbsoluteLocalPath(String absoluteRemotePath) {
    if (absoluteRemotePath == null) {
      return null;
    }
    if (absoluteRemotePath.startsWith(_completeRemoteRoot)) {
      return _completeLocalRoot + absoluteRemotePath.substring(_completeRemoteRoot.length()).replace('/', File.separatorChar);
    }
    if (_completeRemoteRoot.equals(absoluteRemotePath + PathUtilities.REMOTE_SEPARATOR)) {
      return PathUtilities.preventTrailingSeparator(_completeLocalRoot, PathUtilities.LOCAL_PATH);
    }
    return null;
  }

  public void assureRemotePathExists() throws ConfigurationException {
    _repositoryServer.assureRemotePathExists(_relativeRemoteRoot);
  }

  public void assureLocalPathExists() throws ConfigurationException {
    IVirtualFile localRoot = getConfigFolder().getFileService().constructFile(_completeLocalRoot);
    if (!localRoot.exists() && !localRoot.mkdirs()) {
      throw new ConfigurationException("Could not create local folder \"" + _completeLocalRoot + "\" of " + this + ".");
    }
  }

  public void assureEmptyRemotePathNotExists() throws ConfigurationException {
    _repositoryServer.assureEmptyRemotePathNotExists(_relativeRemoteRoot);
  }

  /**
   * @see WrongCaseOfFoldernameManager#resolveWrongAbsoluteLocalFolderpath(String)
   */
  String resolveWrongAbsoluteLocalFolderpath(String wrongPathToResolve) {
    return getWrongCaseOfFoldernameManager().resolveWrongAbsoluteLocalFolderpath(wrongPathToResolve);
  }

  /**
   * @see WrongCaseOfFoldernameManager#storeWrongAbsoluteLocalFolderpath(String, String)
   */
  void storeWrongAbsoluteLocalFolderpath(String wrongPathToResolve, String mountedPath) {
    getWrongCaseOfFoldernameManager().storeWrongAbsoluteLocalFolderpath(wrongPathToResolve, mountedPath);
  }

  /**
   * One map per mount point, kept in the configuration folder under the mount point's id.
   */
  private synchronized WrongCaseOfFoldernameManager getWrongCaseOfFoldernameManager() {
    if (_wrongCaseOfFoldernameManager == null) {
      IVirtualFile configFolder = getConfigFolder();
      IVirtualFile file = configFolder.getFileService().constructFile(configFolder,
        WRONG_CASE_FILE_PREFIX + SyncDb.getMountPointId(_completeLocalRoot) + WRONG_CASE_FILE_SUFFIX);
      _wrongCaseOfFoldernameManager = new WrongCaseOfFoldernameManager(file);
    }
    return _wrongCaseOfFoldernameManager;
  }

  private IVirtualFile getConfigFolder() {
    return _client.getConfiguration().getConfigFolder();
  }

  public String toString() {
    return "MountPoint[" + _completeLocalRoot + " -> " + _repositoryServer.getUrl() + " " + _completeRemoteRoot + "]";
  }
}
