/*
 * Supplies the activity children of a workspace node in a tree view: the workspace's open
 * activities, plus its empty activities when the extension's configuration turns that on.
 * Configuration arrives through setInitializationData, which sets the empty-activities flag and,
 * when the extra data is a configuration element, the view id and sort-menu flag. getMyChildren
 * reads those fields and, if sorting is enabled, two preference keys built from the view id to
 * choose name or date order. getParent walks back from an activity to its workspace unless the
 * activity is invalid or released.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Provides all open activities for a given workspace. 
 */
public class OpenActivityProvider extends EmptyTreeContentProvider
  implements IExecutableExtension
{

  /**
   * Location to write trace and log information so that an 
   * administrator can analyze this information to locate
   * problems.
   */
  private static final Location LOCATION = Location.getLocation(OpenActivityProvider.class);

  /**
   * Attribute as copied from corresponding extension points plugin.xml
   */
  
  private static final String EMPTY_ACTIVITIES_ATTRIBUTE = "provideEmptyActivities";

  /**
   * Internal copy to avoid creation of unnecessary objects.
   */
  private static final IVfsActivity[] EMPTY_ACTIVITIES_ARRAY = new IVfsActivity[0];

  /**
   *  Is fixed by plugin.xml. Tells if empty activities should be provided too. 
   *  Default is false.
   */
  private boolean isEmptyActivitiesProvided = false;

  /**
   * View id from the extension data; it prefixes the sort preference keys, and while it is null
   * the preferences are not read.
   */
  private String m_viewId = null;
  private boolean m_withSortPossiblity = false;

  /**
   * The cast assumes a workspace parent, the only type isChildrenApplicable accepts. Open
   * activities come first and empty ones follow: 3 open and 2 empty give a 5-element array with
   * the empty ones at indexes 3 and 4 until sorting reorders them. A VfsException is logged and
   * yields the empty children.
   */
  protected Object[] getMyChildren(Object parent) {
    IVfsWorkspace workspace = (IVfsWorkspace) parent;
    
    try {
      IVfsActivity[] openActivities = workspace.getActivities(VfsActivityState.OPEN);
      IVfsActivity[] emptyActivities = isEmptyActivitiesProvided ? workspace
          .getEmptyActivities() : EMPTY_ACTIVITIES_ARRAY;
      IVfsActivity[] activities = new IVfsActivity[openActivities.length+emptyActivities.length];
      System.arraycopy(openActivities, 0, activities, 0, openActivities.length);
      System.arraycopy(emptyActivities, 0, activities, openActivities.length, emptyActivities.length);
      boolean isSortByName = false;
      boolean isSortAscending = false;
      // Without the sort menu or a view id both flags stay false, so the result is sorted by date
      // with the ascending flag false.
      if (m_withSortPossiblity && m_viewId != null) {
        isSortByName = getPreferenceStore().getBoolean(m_viewId + "_sortActivityByName");
        isSortAscending = getPreferenceStore().getBoolean(m_viewId + "_sortActivityAscending");
      }
      return isSortByName ? sortElementsByName(activities, isSortAscending) : sortElementsByDate(
          activities, isSortAscending);
    } catch (VfsException x) {
      Logbook.getErrorChapter().println(x.getMessage());
      LogUtil.logCaughtException(LOCATION, x);
      return getEmptyChildren();
    }
  }

  public Object getParent(Object element) {
    
    Object result = null;

    if (element instanceof IVfsActivity) {
      IVfsActivity activity = (IVfsActivity) element;
      if (!activity.isInvalid() && !activity.isReleased()) {
        result = activity.getWorkspace();
      }
    }
    
    return result;
  }

  protected boolean isChildrenApplicable(Object element) {
    return element instanceof IVfsWorkspace;
  }

  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
    // Matched case-sensitively against "true"; a missing attribute gives false.
    isEmptyActivitiesProvided = Boolean.TRUE.toString().equals(config.getAttribute(EMPTY_ACTIVITIES_ATTRIBUTE));
    if (data instanceof IConfigurationElement) {
      m_viewId = ((IConfigurationElement) data).getAttribute("id");
      m_withSortPossiblity = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(((IConfigurationElement) data).getAttribute("showSortMenu"))).booleanValue();
    }
  }

}
