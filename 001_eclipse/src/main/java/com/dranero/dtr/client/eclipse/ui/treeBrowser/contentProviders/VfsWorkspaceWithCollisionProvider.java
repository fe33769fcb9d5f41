/*
 * Lists, under a root folder node, the workspaces holding open collisions in each repository of
 * that folder. Each call fills one collision query, kept in a field and reused across calls, with
 * an owner taken from preferences and an optional list of saved workspaces, then asks each
 * repository to refresh its collisions with it before collecting the workspaces it reports.
 * setInitializationData must run first for the preferences to be consulted; otherwise the owner is
 * "MY" and no workspace filter applies.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsCollisionQuery;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsCollisionState;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.impl.VfsCollisionQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Provides all workspaces with open collisions from a given root folder.
 */

public class VfsWorkspaceWithCollisionProvider extends EmptyTreeContentProvider
  implements IExecutableExtension
{

  /**
   * Location to write trace and log information so that an 
   * administrator can analyze this information to locate
   * problems.
   */
  private static final Location LOCATION = Location.getLocation(VfsWorkspaceWithCollisionProvider.class);

  /**
   * Const´s from Plugin.xml. Must have exactly the same name ;-(.
   */
  private static final String OPEN_COLLISIONS_ATTRIBUTE = "provideWSWOpenCollisions";
  private static final String CLOSED_COLLISIONS_ATTRIBUTE = "provideWSWClosedCollisions";

  // Preset
  private IVfsCollisionQuery m_collisionQuery = null;

  private String m_viewId = null; // Plugin id
  private boolean m_withUserFilter = false;
  private boolean m_withWsFilter = false;

  public Object getParent(Object element) {
    return null;
  }

  /**
   * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
   */
  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
    if (data instanceof IConfigurationElement) {
      m_viewId = ((IConfigurationElement) data).getAttribute("id");
      m_withUserFilter = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(
          ((IConfigurationElement) data).getAttribute("showSwitchUserMenu"))).booleanValue();
      m_withWsFilter = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(
          ((IConfigurationElement) data).getAttribute("showWorkspaceFilterMenu"))).booleanValue();
    }
  }

  protected boolean isChildrenApplicable(Object element) {
    return element instanceof IVfsRootFolder;
  }

  protected Object[] getMyChildren(Object parent) {

    // Owner defaults to "MY"; a stored "*" is sent as "ALL", and other stored values, including an
    // empty one, are sent unchanged.
    String userName = "MY";
    IVfsWorkspace[] workspaceFilter;

    // Preset
    if (m_withUserFilter && m_viewId != null) {
      userName = getPreferenceStore().getString(m_viewId + "_viewForUser");
    }
    if (userName.equals("*")) {
      userName = "ALL";
    }

    // Preselect Workspaces. Read Filter List from Prefs
    List filteredWorkspaces = new ArrayList();
    if (m_withWsFilter && m_viewId != null && getCurrentVfsManager() != null) {
      filteredWorkspaces = Util.restoreWorkspaceFilter(getCurrentVfsManager(), m_viewId
          + "_selectedWorkspaces-" + getCurrentVfsManager().getClientName());
    }
    // Empty when the filter is off or nothing was saved; the query's workspace is then cleared,
    // except on the first call, where the query is newly created.
    workspaceFilter = (IVfsWorkspace[]) filteredWorkspaces.toArray(new IVfsWorkspace[filteredWorkspaces.size()]);

    IVfsRootFolder rootFolder = (IVfsRootFolder) parent;

    IVfsRepository[] repositories = rootFolder.getRepositories();

    // Prevent doubles
    Collection allWorkspaces = new HashSet();

    for (int i = 0; i < repositories.length; i++) {

      try {
        IVfsRepository rep = repositories[i];

        if (m_collisionQuery == null) {
          m_collisionQuery = new VfsCollisionQuery();
        } else if (workspaceFilter.length == 0) {
          m_collisionQuery.setWorkspace(null);
        }

        m_collisionQuery.setOwner(userName);
        m_collisionQuery.setCollisionState(VfsCollisionState.OPEN);
        // The first selected workspace path is set as the query's workspace, and each further one
        // is added as an extra workspace query.
        for (int ii = 0; ii < workspaceFilter.length; ii++) {
          if (ii == 0) {
            m_collisionQuery.setWorkspace(workspaceFilter[ii].getAbsoluteRemotePath());
          } else {
            m_collisionQuery.addWorkspaceQuery(workspaceFilter[ii].getAbsoluteRemotePath());
          }
        }
        // Runs the query against this repository before its collision workspaces are read below.
        rep.refreshIntegrateCollisions(m_collisionQuery);

      } catch (VfsException x) {
        Logbook.getErrorChapter().println(x.getMessage());
        LogUtil.logCaughtException(LOCATION, x);
        // Any VfsException ends the whole call with the empty children, dropping workspaces
        // already gathered from earlier repositories.
        return getEmptyChildren();
      }
      allWorkspaces.addAll(Arrays.asList(repositories[i].getWorkspacesContainingCollisions()));
    }

    // The HashSet drops workspaces reported by more than one repository before the path sort.
    return sortElementsByPath(allWorkspaces.toArray(), true);
  }
}
