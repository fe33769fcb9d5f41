package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;

/**
 * The repository as the command output view sees it: the workspaces of the active client.
 */
class MyModel {

  private static final Location LOCATION = Location.getLocation(MyModel.class);

  /**
   * Returns the workspaces of the active client, read afresh on every call through the same
   * manager the repository browser uses. Without an active client, or when no manager can be had
   * (the failure is written to the error chapter), there are none.
   */
  DtrWorkspaceComponent[] getSnapshots() {
    IClient client = Configuration.getConfiguration().getActiveClient();
    IVersionedFileSystemManager manager = null;
    if (client != null) {
      try {
        manager = VfsManagerProvider.getInstance().getVersionedFileSystemManager(client.getContext());
      } catch (VfsException x) {
        Logbook.getErrorChapter().println(x.getMessage());
        LogUtil.logCaughtException(LOCATION, x);
      }
    }
    if (manager == null)
      return new DtrWorkspaceComponent[0];
    IVfsWorkspace[] workspaces = manager.getWorkspaces();
    DtrWorkspaceComponent[] snapshots = new DtrWorkspaceComponent[workspaces.length];
    for (int i = 0; i < workspaces.length; i++)
      snapshots[i] = new DtrWorkspaceComponent(workspaces[i]);
    return snapshots;
  }
}
