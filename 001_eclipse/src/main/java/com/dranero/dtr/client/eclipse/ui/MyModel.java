package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;

/**
 * The repository as the command output view sees it: the folders of the active client.
 */
class MyModel {

  private static final Location LOCATION = Location.getLocation(MyModel.class);

  /**
   * Returns the folder holding the package of the line (GraphPattern): the folder two levels above
   * the item the line's repository path names, found in the active client by its browse path
   * through the same manager the repository browser uses. When the line names no such folder, the
   * workspaces of the active client, read afresh. Without an active client, or when no manager can
   * be had (the failure is written to the error chapter), there are none.
   */
  DtrWorkspaceComponent[] getSnapshots(String line) {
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
    String path = GraphPattern.getPath(line);
    IVfsRemoteLocator[] roots = client.getContext().getBrowseRootRemoteLocators();
    String snapshot = path == null ? null : path.replaceFirst("[^/]+/[^/]+/?$", "");
    for (int i = 0; snapshot != null && i < roots.length; i++) {
      String root = roots[i].getAbsoluteRemotePath();
      if (snapshot.startsWith(root)) {
        try {
          IVfsFolderItem folder = manager.getFolderItemByBrowsePath("/" + snapshot.substring(root.length()));
          if (folder != null)
            return new DtrWorkspaceComponent[] {new DtrWorkspaceComponent(folder)};
        } catch (VfsException x) {
          Logbook.getErrorChapter().println(x.getMessage());
          LogUtil.logCaughtException(LOCATION, x);
        }
      }
    }
    IVfsWorkspace[] workspaces = manager.getWorkspaces();
    DtrWorkspaceComponent[] snapshots = new DtrWorkspaceComponent[workspaces.length];
    for (int i = 0; i < workspaces.length; i++)
      snapshots[i] = new DtrWorkspaceComponent(workspaces[i]);
    return snapshots;
  }
}
