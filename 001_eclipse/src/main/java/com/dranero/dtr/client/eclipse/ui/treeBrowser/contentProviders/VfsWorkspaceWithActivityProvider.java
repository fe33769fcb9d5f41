/*
 * Lists, under a root folder node, the workspaces of all its repositories that hold closed
 * activities, open activities, or both, as set by two configuration attributes.
 * setInitializationData also reads the view id and three menu flags; getMyChildren uses them to
 * pick preference keys for a user name, a date range and a saved workspace selection. Results from
 * all repositories are merged into a set, optionally narrowed to the saved selection, and sorted
 * by path. getParent always returns null.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Provides all (closed and/or open) workspaces from a given root folder.
 */

public class VfsWorkspaceWithActivityProvider extends EmptyTreeContentProvider
  implements IExecutableExtension
{

  /**
   * Location to write trace and log information so that an 
   * administrator can analyze this information to locate
   * problems.
   */
  private static final Location LOCATION = Location.getLocation(VfsWorkspaceWithActivityProvider.class);

  /**
   * Const´s from Plugin.xml. Must have exactly the same name ;-(.
   */
  private static final String OPEN_ACTIVITIES_ATTRIBUTE = "provideWSWOpenActivities";
  private static final String CLOSED_ACTIVITIES_ATTRIBUTE = "provideWSWClosedActivities";

  // Defaults if not set in plugin.xml
  private boolean isWSWithOpenActivitiesProvided = false;
  private boolean isWSWithClosedActivitiesProvided = false;

  /**
   * Prefix for the preference keys "_viewForUser", "_dateRange" and "_selectedWorkspaces-"; while
   * it is null none of them are read.
   */
  private String m_viewId = null; // Plugin id
  private boolean m_withUserFilter = false;
  private boolean m_withDateFilter = false;
  private boolean m_withWsFilter = false;

  public Object getParent(Object element) {
    return null;
  }

  /**
   * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
   */
  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
    // Both flags need the exact lowercase value "true"; if neither is set, the loop below adds
    // nothing and the result is empty.
    isWSWithOpenActivitiesProvided = Boolean.TRUE.toString().equals(
        config.getAttribute(OPEN_ACTIVITIES_ATTRIBUTE));
    isWSWithClosedActivitiesProvided = Boolean.TRUE.toString().equals(
        config.getAttribute(CLOSED_ACTIVITIES_ATTRIBUTE));
    if (data instanceof IConfigurationElement) {
      m_viewId = ((IConfigurationElement) data).getAttribute("id");
      m_withUserFilter = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(
          ((IConfigurationElement) data).getAttribute("showSwitchUserMenu"))).booleanValue();
      m_withDateFilter = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(
          ((IConfigurationElement) data).getAttribute("showSetDateRangeMenu"))).booleanValue();
      m_withWsFilter = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(
          ((IConfigurationElement) data).getAttribute("showWorkspaceFilterMenu"))).booleanValue();
    }
  }

  protected boolean isChildrenApplicable(Object element) {
    return element instanceof IVfsRootFolder;
  }

  protected Object[] getMyChildren(Object parent) {

    // An empty user name selects the two-argument closed-activity lookup below; it stays empty
    // when the user filter is off.
    String userName = "";

    // Preset
    if (m_withUserFilter && m_viewId != null) {
      userName = getPreferenceStore().getString(m_viewId + "_viewForUser");
    }
    Date openDate = null;
    // Only an empty stored range sets a start date, 14 days back via getFromDate; any other stored
    // value, or a disabled date filter, leaves openDate null for the lookups.
    if (m_withDateFilter && m_viewId != null) {
      String theDateRange = getPreferenceStore().getString(m_viewId + "_dateRange");
      if (theDateRange.equals("")) {
        // Last 14 days as default
        openDate = getFromDate(14);
      }
    }

    // Preselect Workspaces. Read Filter List from Prefs
    List filteredWorkspaces = new ArrayList();
    // For view id "myView" and client "c1" the selection is restored from the key
    // "myView_selectedWorkspaces-c1".
    if (m_withWsFilter && m_viewId != null && getCurrentVfsManager() != null) {
      filteredWorkspaces = Util.restoreWorkspaceFilter(getCurrentVfsManager(), m_viewId
          + "_selectedWorkspaces-" + getCurrentVfsManager().getClientName());
    }

    IVfsRootFolder rootFolder = (IVfsRootFolder) parent;

    IVfsRepository[] repositories = rootFolder.getRepositories();

    // Prevent doubles
    Collection allWorkspaces = new HashSet();

    for (int i = 0; i < repositories.length; i++) {
      if (isWSWithClosedActivitiesProvided) {
        try {
          // "" calls the two-argument lookup, "*" passes a null user, and any other name is passed
          // as is; a VfsException here is logged and that repository contributes no
          // closed-activity workspaces, while the loop continues.
          if (userName.equals("")) {
            allWorkspaces.addAll(Arrays.asList(repositories[i].getWorkspacesContainingClosedActivitiesBy(openDate, null)));
          } else if (userName.equals("*")) {
            allWorkspaces.addAll(Arrays.asList(repositories[i].getWorkspacesContainingClosedActivitiesBy(
                         null, openDate, null)));
          } else {
            allWorkspaces.addAll(Arrays.asList(repositories[i].getWorkspacesContainingClosedActivitiesBy(
                userName, openDate, null)));
          }
        } catch (VfsException x) {
          Logbook.getErrorChapter().println(x.getMessage());
          LogUtil.logCaughtException(LOCATION, x);
        }
      }
      if (isWSWithOpenActivitiesProvided) {
        allWorkspaces.addAll(Arrays.asList(repositories[i].getWorkspacesContainingActivities(VfsActivityState.OPEN)));
      }
    }

    // An empty saved selection means no filtering; otherwise only workspaces also in the selection
    // are kept, compared with equals, so a workspace found in two repositories or by both lookups
    // still appears once.
    if (filteredWorkspaces.size() > 0) {   
      Set resultWSSet = new HashSet();
      Iterator iter = allWorkspaces.iterator();
      while (iter.hasNext()) {
        Object element = iter.next();
        if (filteredWorkspaces.contains(element)) {
          resultWSSet.add(element);
        }
      }
      return sortElementsByPath(resultWSSet.toArray(), true);
    }
    return sortElementsByPath(allWorkspaces.toArray(), true);
  }
}
