package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Provide all elements (activity members) of an activity.
 *
 */
public class ActivityMembersProvider extends EmptyTreeContentProvider implements IExecutableExtension
{
  /** tracing location */
  private static final Location LOCATION = Location.getLocation(ActivityMembersProvider.class);

  /** caches the view id for preference settings store */
  private String m_viewId = null;

  /** caches whether this view is shown with the sort option or not */
  private boolean m_withSortPossiblity;


  /**
   * Reads the view options only when the data is the extension's parameter element. Any other data
   * leaves the view id null and sorting disabled.
   */
  public void setInitializationData(IConfigurationElement config,
                                    String                propertyName,
                                    Object                data) throws CoreException
  {
    if (data instanceof IConfigurationElement)
    {
      m_viewId = ((IConfigurationElement)data).getAttribute("id");

      // Only the literal "true", in any letter case, enables the sort menu. A missing attribute
      // gives false.
      m_withSortPossiblity = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(((
        IConfigurationElement)data).getAttribute("showSortMenu"))).booleanValue();
    }
  }


  /**
   * @see EmptyTreeContentProvider#getMyChildren(Object)
   */
  protected Object[] getMyChildren(Object element)
  {
    boolean l_sortType = false;
    boolean l_sortOrder = false;
    
    // Without the sort option or a view id, elements are sorted by path. Preference keys are the
    // view id plus a suffix, e.g. "myView_sortElementByName".
    if (m_withSortPossiblity && m_viewId != null)
    {
      l_sortType =  getPreferenceStore().getBoolean(m_viewId + "_sortElementByName");
      l_sortOrder = getPreferenceStore().getBoolean(m_viewId + "_sortElementDescending");
    }
    
    try
    {
      if(element instanceof IVfsActivity && ((IVfsActivity)element).isOpen())
      {
      	Object[] vfsActivityElems;
      	
      	// The stored descending flag is negated before it is passed to either sort call.
      	if(l_sortType)
      	  vfsActivityElems = sortElementsByName(((IVfsActivity)element).getElements(), !l_sortOrder);
      	else
      	  vfsActivityElems = sortElementsByPath(((IVfsActivity)element).getElements(), !l_sortOrder);
      	  
        // The result keeps the length and order of the sorted elements. Only the type of an entry
        // may change.
        Object[] vfsReturnValue = new Object[vfsActivityElems.length];

        // recorded folder items replace their elements, the order is kept
        for (int i = 0; i < vfsActivityElems.length; i++) 
        {
          // The cast expects every sorted entry to be an IVfsActivityElement. A ClassCastException
          // is not caught here.
          IVfsActivityElement vfsActivityElem = (IVfsActivityElement)vfsActivityElems[i];
          IVfsActivityRecordedFolderItem vfsAfItem = vfsActivityElem.getAsActivityRecordedFolderItem();
          if (vfsAfItem != null)
            vfsReturnValue[i] = vfsAfItem;
          else
            vfsReturnValue[i] = vfsActivityElem;
        }
        
        return vfsReturnValue;
      }
      else if(element instanceof ClosedActivityWrapper)
      {
        if(l_sortType)
          return sortElementsByName(((ClosedActivityWrapper)element).activity.getElementsFromClosedActivity(), !l_sortOrder);
        else
      	  return sortElementsByPath(((ClosedActivityWrapper)element).activity.getElementsFromClosedActivity(), !l_sortOrder);
      }
    }
    catch(VfsException x)
    {
      // A failing VFS read is written to both the logbook and the trace, and the node then shows
      // no children.
      Logbook.getErrorChapter().println(x.getMessage());
      LogUtil.logCaughtException(LOCATION, x);
    }
    return getEmptyChildren();
  }


  /**
   * @see
   * com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders.IDtrContentProvider#getParent(java.lang.Object)
   *
   * Elements of this type do not provide a parent element.
   */
  public Object getParent(Object element)
  {
    return null;
  }


  /**
   * Returns whether member may have children or not. This concrete implementation
   * provides children for elements of type IVfsActivity or ClosedActivityWrapper, only.
   *
   * @param element   the member to identify children for
   * @return          true, if the passed element is of type IVfsActivity or
   *                  ClosedActivityWrapper, otherwise false
   *
   * @see             EmptyTreeContentProvider#isChildrenApplicable(Object)
   */
  protected boolean isChildrenApplicable(Object element)
  {
    if ((element instanceof IVfsActivity) || (element instanceof ClosedActivityWrapper))
    {
      return true;
    }
    else  
    {
      return false;
    }
  }
}
