/*
 * Keeps Eclipse workspace resources in step with the versioned file system (VFS). After
 * startupUpdater registers with the factory, each VFS manager reported through created gets this
 * object as its folder-item and version listener. Those listeners are removed again in released or
 * in shutdownUpdater. Each item event maps the item's local path to a workspace file or container
 * and refreshes it one level deep, but only when that resource has a DAV team provider. While a
 * refresh runs, a flag is raised that can be read through isRefreshingTriggeredByVfs.
 */
package com.dranero.dtr.client.eclipse.workspaceMonitor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsManagerListener;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionListener;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

final class WorkspaceUpdater implements IVfsManagerListener, IVfsFolderItemListener, IVfsVersionListener {
  /**
   * LOCATION is the logging target for every caught exception; the workspace root is fetched
   * lazily and cached on first use in getWorkspaceMember.
   */
  private static final Location LOCATION = Location.getLocation(WorkspaceUpdater.class); private IWorkspaceRoot m_workspaceRoot;
  /**
   * Managers currently carrying this object's listeners: created adds to it, and released and
   * shutdownUpdater remove from it.
   */
  private Set m_vfsManagers = new HashSet();
  /**
   * Set only for the duration of refreshResource(IResource), and reset in a finally block so a
   * failed refresh cannot leave it stuck at true.
   */
  private boolean m_refreshingTriggeredByVfs;

  /**
   * Per-manager listeners are attached later, when created is called for each manager.
   */
  void startupUpdater() {
    VersionedFileSystemFactory.addVfsManagerListener(this);
  }

  void shutdownUpdater() {
    // Detaches from every tracked manager before the set is cleared and the factory listener is
    // dropped.
    Iterator iter = m_vfsManagers.iterator();
    while (iter.hasNext()) {
      removeListeners((IVersionedFileSystemManager) iter.next());
    }
    m_vfsManagers.clear();
    VersionedFileSystemFactory.removeVfsManagerListener(this);
  }

  /**
   * Add all needed listeners to a newly created VFS manager.
   */
  private void addListeners(IVersionedFileSystemManager manager) {
    manager.addFolderItemListener(this);
    manager.addVersionListener(this);
  }

  private void removeListeners(IVersionedFileSystemManager manager) {
    manager.removeFolderItemListener(this);
    manager.removeVersionListener(this);
  }

  /*
   * @see IVfsFolderItemListener#locationStateChanged(IVfsFolderItem, VfsFolderItemLocationState)
   */
  public void locationStateChanged(IVfsFolderItem folderItem, VfsFolderItemLocationState oldState) {
    refreshResource(folderItem);
  }

  /*
   * @see IVfsFolderItemListener#activityStateChanged(IVfsActivityRecordedFolderItem, VfsFolderItemActivityState)
   */
  public void activityStateChanged(IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState oldState) {
    IVfsFolderItem itemToRefresh = folderItem;
    // An item checked out for delete is refreshed through its parent folder rather than itself; if
    // the parent cannot be read, the error is logged and nothing is refreshed.
    if (folderItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE) {
      try {
        itemToRefresh = folderItem.getParent();
      } catch (VfsException e) {
        LogUtil.logException(LOCATION, e);
        return;
      }
    }
    refreshResource(itemToRefresh);
  }

  /*
   * @see IVfsFolderItemListener#versionOnFolderItemChanged(IVfsActivityRecordedFolderItem, IVfsVersion)
   */
  public void versionOnFolderItemChanged(IVfsActivityRecordedFolderItem folderItem, IVfsVersion oldVersion) {
    refreshResource(folderItem);
  }

  /*
   * @see IVfsFolderItemListener#itemsAddedOrRemoved(IVfsGenericFolder)
   */
  public void itemsAddedOrRemoved(IVfsGenericFolder folder) {
    refreshResource(folder);
  }

  private void refreshResource(IVfsFolderItem item) {
    // Null when the item has no local path, or when the path maps to no workspace resource; either
    // case ends the refresh quietly.
    IResource res = getWorkspaceMember(item);
    if (res != null) {
      // don't refresh new unmapped resources in DTR vfs
      if(BluebirdPlugin.getDAVTeamProvider(res) != null) {
        refreshResource(res);
      }
    }
  }

  /**
   * Refresh a single resource and its direct children.
   * @param resource IResource to refresh.
   */
  private void refreshResource(IResource resource) {
    m_refreshingTriggeredByVfs = true;
    try {
      // When the workspace tree is locked, the refresh is skipped and the event is lost rather
      // than retried.
      if (!resource.getWorkspace().isTreeLocked()) {
        // DEPTH_ONE covers the resource and its direct children, so a folder event also picks up
        // files added to or removed from it.
        resource.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
      }
    } catch (CoreException ex) {
      LogUtil.logException(LOCATION, ex);
    } finally {
      m_refreshingTriggeredByVfs = false;
    }
  }

  /**
   * Check whether refreshing is triggered by the updater.
   */
  public boolean isRefreshingTriggeredByVfs() {
    return m_refreshingTriggeredByVfs;
  }

  private IResource getWorkspaceMember(IVfsFolderItem item) {
    String localPath = item.getLocalPath();
    IResource resource = null;
    if (localPath != null) {
      IPath absolutePath = new Path(localPath);
      // The root is looked up only once and then reused for every later event.
      if(m_workspaceRoot == null) {
        m_workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
      }

      // A non-null asFile result selects a file lookup; any other item is resolved as a container.
      if(item.asFile() != null) {
        resource = m_workspaceRoot.getFileForLocation(absolutePath);
      }
      else {
        resource = m_workspaceRoot.getContainerForLocation(absolutePath);
      }
    }

    return resource;
  }

  /*
   * @see IVfsManagerListener#released(IVersionedFileSystemManager)
   */
  public void released(IVersionedFileSystemManager vfsManager) {
    // Listeners are removed before the manager leaves the set, so shutdown will not try to detach
    // from it again.
    removeListeners(vfsManager);
    m_vfsManagers.remove(vfsManager);
  }

  /*
   * @see IVfsManagerListener#created(IVersionedFileSystemManager)
   */
  public void created(IVersionedFileSystemManager vfsManager) {
    addListeners(vfsManager);
    m_vfsManagers.add(vfsManager);
  }

}
