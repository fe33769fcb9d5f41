/*
 * Tree node for a mount point's local side. It keeps the mount point, reads its relative local
 * root once, and rejects null.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.vfs.config.IMountPoint;

class MountPointLocalPath {
  public final IMountPoint mountPoint;
  public final String path;

  public MountPointLocalPath(IMountPoint mp) {
    if(mp==null)
      throw new IllegalArgumentException("Could not initialize MountPointLocalPath because argument is null.");
    mountPoint=mp;
    path=mp.getRelativeLocalRoot();
  }
}
