/*
 * Maps a local root of an IClient onto a remote root of an IRepositoryServer, with a SyncDB whose
 * data persistSyncData writes.
 */
package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;

public interface IMountPoint
{
  public IClient getClient ();
  public String getRelativeLocalRoot ();
  public String getRelativeRemoteRoot ();
  public IRepositoryServer getRepositoryServer ();
  public SyncDB getSyncDb ();
  public void  persistSyncData () throws ConfigurationException;

  /**
   * Both take a path relative to the mount point and resolve it against the remote root or the
   * local root.
   */
  public String getAbsoluteRemotePath (String a_relativeToMountPointPath);
  public String getAbsoluteLocalPath (String a_relativeToMountPointPath);
  public void assureRemotePathExists() throws ConfigurationException;
  public void assureLocalPathExists() throws ConfigurationException;
  public void assureEmptyRemotePathNotExists() throws ConfigurationException;
}
