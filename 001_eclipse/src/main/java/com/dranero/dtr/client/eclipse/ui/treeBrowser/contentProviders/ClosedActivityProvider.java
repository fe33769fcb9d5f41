package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Provide all closed activities of a workspace.
 *
 */
public class ClosedActivityProvider extends OpenActivityProvider
{
  /** tracing location */
  private static final Location LOCATION = Location.getLocation(ClosedActivityProvider.class);

  /** caches the view id for preference settings store */
  private String m_viewId = null;

  /** caches whether this view is shown with the user-filter option or not */
  private boolean m_withUserFilter;

  /** caches whether this view is shown with the date-time filter option or not */
  private boolean m_withDateFilter;

  /** caches whether this view is shown with the sort option or not */
  private boolean m_withSortPossiblity;


  /**
   * @see EmptyTreeContentProvider#getMyChildren(Object)
   */
  protected Object[] getMyChildren(Object element)
  {
    // This cast relies on isChildrenApplicable admitting only IVfsWorkspace elements.
    IVfsWorkspace vfsWorkspace  = (IVfsWorkspace)element;
    // An empty user means no user filter, and a null date means no start date is passed.
    String        l_user        = "";
    Date          l_date        = null;
    
    if (m_withUserFilter && m_viewId != null)
    {
      l_user = getPreferenceStore().getString(m_viewId + "_viewForUser");
    }
    
    if (m_withDateFilter && m_viewId != null)
    {
      String l_dateRange = getPreferenceStore().getString(m_viewId + "_dateRange");
            
      if(l_dateRange.equals(""))    //default case is 14 days
        l_date = getFromDate(14);
    }

    try
    {
      IVfsActivity[] vfsActivities;
      
      // There are three cases. An empty user uses the two-argument query, "*" passes a null user
      // to the three-argument overload, and any other string is passed as the user name.
      if (l_user.equals("")) 
        vfsActivities = vfsWorkspace.getClosedActivitiesBy(l_date, null);
      else if(l_user.equals("*"))
        vfsActivities = vfsWorkspace.getClosedActivitiesBy(null, l_date, null);      
      else
        vfsActivities = vfsWorkspace.getClosedActivitiesBy(l_user, l_date, null);
      
      boolean l_sortType = false;
      boolean l_sortOrder = false;
      
      // These keys differ from the member view: "_sortActivityByName" and
      // "_sortActivityAscending". Here the ascending flag is passed unchanged.
      if (m_withSortPossiblity && m_viewId != null)
      {
        l_sortType =  getPreferenceStore().getBoolean(m_viewId + "_sortActivityByName");
        l_sortOrder = getPreferenceStore().getBoolean(m_viewId + "_sortActivityAscending");
      }
      
      // Date is the default order. Both branches wrap the result so that getParent can return the
      // owning workspace.
      if(l_sortType)
        return wrapActivityArray(sortElementsByName(vfsActivities, l_sortOrder), vfsWorkspace);
      else 
        return wrapActivityArray(sortElementsByDate(vfsActivities, l_sortOrder), vfsWorkspace);
    }
    catch (VfsException x)
    {
      Logbook.getErrorChapter().println(x.getMessage());
      LogUtil.logCaughtException(LOCATION, x);
    }
    return getEmptyChildren();
  }


  /**
   * @see
   * com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders.IDtrContentProvider#getParent(java.lang.Object)
   *
   * This concrete implementation provides the parent workspace for instances of
   * ClosedActivityWrapper, only.
   */
  public Object getParent(Object element)
  {
    // An invalid activity reports no parent even when it is wrapped.
    if (element instanceof ClosedActivityWrapper
        && !((ClosedActivityWrapper)element).activity.isInvalid())
    {
      return ((ClosedActivityWrapper)element).workspace;
    }
    return null;
  }


  /**
   * Returns whether member may have children or not. This concrete implementation
   * provides children for elements of type IVfsWorkspace, only.
   *
   * @param element   the member to identify children for
   * @return          true, if the passed element is of type IVfsWorkspace, otherwise false
   *
   * @see             EmptyTreeContentProvider#isChildrenApplicable(Object)
   */
  protected boolean isChildrenApplicable(Object element)
  {
    return (element instanceof IVfsWorkspace);
  }


  /**
   * @see IExecutableExtension#setInitializationData(...)
   */
  public void setInitializationData(IConfigurationElement config,
                                    String                propertyName,
                                    Object                data) throws CoreException
  {
    // Each menu is enabled only by the literal "true", in any letter case. A missing attribute
    // leaves the option off.
    if (data instanceof IConfigurationElement)
    {
      m_viewId = ((IConfigurationElement)data).getAttribute("id");

      m_withUserFilter = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(((
        IConfigurationElement)data).getAttribute("showSwitchUserMenu"))).booleanValue();

      m_withDateFilter = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(((
        IConfigurationElement)data).getAttribute("showSetDateRangeMenu"))).booleanValue();      

      m_withSortPossiblity = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(((
        IConfigurationElement)data).getAttribute("showSortMenu"))).booleanValue();
    }
  }


  /**
   * Wrap all activities of an IVfsWorkspace-element.
   *
   * @param elements      the IVfsActivities to wrap
   * @param vfsWorkspace  the IVfsWorkspace-element that own this activities
   *
   * @return              the wrapped Elements
   */
  protected ClosedActivityWrapper[] wrapActivityArray(Object[] elements, IVfsWorkspace vfsWorkspace)
  {
    // Entries that are not IVfsActivity are dropped, so the result can be shorter than the input.
    // Every wrapper pairs its activity with the given workspace.
    List tuppels = new ArrayList();

    for (int i = 0 ; i < elements.length; i++)
    {
      if (elements[i] instanceof IVfsActivity)
      {
        tuppels.add(new ClosedActivityWrapper((IVfsActivity)elements[i], vfsWorkspace));
      }
    }
    // return tuppels as array of the desired type
    return (ClosedActivityWrapper[])
      tuppels.toArray(new ClosedActivityWrapper[tuppels.size()]);
  }
}
