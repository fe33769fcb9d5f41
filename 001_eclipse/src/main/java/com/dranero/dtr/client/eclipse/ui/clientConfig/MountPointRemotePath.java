/*
 * Tree node for a mount point's remote side. It keeps the mount point, reads its relative remote
 * root once, and rejects null.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.IMountPoint;

class MountPointRemotePath {
  public final IMountPoint mountPoint;
  public final String path;

  public MountPointRemotePath(IMountPoint mp) {
    if(mp==null)
      throw new IllegalArgumentException("Could not initialize MountPointRemotePath because argument is null.");
    mountPoint=mp;
    path=mp.getRelativeRemoteRoot();
  }
}
