/*
 * Supplies a JFace tree viewer with activities as top-level items and their elements as children.
 * A workspace input is expanded into its empty activities followed by its open ones, and that list
 * is kept for getAvailableActivities. An activity array input is shown as given. VFS failures are
 * logged and turn into empty results rather than propagating.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ActivitySelectionContentProvider
implements ITreeContentProvider {
  
    private static final Location LOCATION = Location.getLocation(ActivitySelectionContentProvider.class);
    
    /**
     * Last non-empty list built from a workspace input; null until one has been built.
     */
    private IVfsActivity[] m_activities = null;
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
      // do nothing    
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public Object[] getChildren(Object parentElement) {
        // Only activities have children; an invalid activity or a VfsException yields an empty
        // array.
        if (parentElement instanceof IVfsActivity) {
            IVfsActivity act = (IVfsActivity) parentElement;
            try {
                if (!act.isInvalid()) {
                    return act.getElements();
                }
            } catch (VfsException x) {
                LogUtil.logCaughtException(LOCATION, x);
            }

        }
        return new Object[0];
    }
    
    /**
     * No parent is reported for any element.
     */
    public Object getParent(Object element) {
        return null;
    }
    
    /**
     * True for every activity, even invalid or empty ones, for which getChildren then returns
     * nothing.
     */
    public boolean hasChildren(Object element) {
        if (element instanceof IVfsActivity) {
            return true;
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) {
      if (inputElement instanceof IVfsWorkspace) {
        IVfsWorkspace vfsWorkspace = (IVfsWorkspace) inputElement;
        return getEmptyAndOpenActivities(vfsWorkspace);
      }
      // An array input is returned as is and does not update m_activities.
      if (inputElement instanceof IVfsActivity[]) {
        return ((IVfsActivity[]) inputElement);
      }
      return new Object[0];  
    }
      
    /**
     * Concatenates empty activities first, then open ones: 2 empty and 3 open give an array of 5
     * with the empty ones at indexes 0–1 and the open ones at 2–4.
     */
    private IVfsActivity[] getEmptyAndOpenActivities(IVfsWorkspace vfsWorkspace) {
      try {
        IVfsActivity[] emptyActs = vfsWorkspace.getEmptyActivities();
        IVfsActivity[] openActs = vfsWorkspace.getActivities(VfsActivityState.OPEN);        
        // When both lists are empty, m_activities is not reassigned, so getAvailableActivities
        // keeps returning its earlier value while a fresh empty array is returned here.
        if (emptyActs.length + openActs.length > 0) {
          m_activities = new IVfsActivity[emptyActs.length + openActs.length];
          if (emptyActs.length > 0) {
            System.arraycopy(emptyActs, 0, m_activities, 0, emptyActs.length);
            System.arraycopy(openActs, 0, m_activities, emptyActs.length, openActs.length);
          } else {
            // Same layout the first branch would produce, since the open activities start at index
            // 0 when there are no empty ones.
            System.arraycopy(openActs, 0, m_activities, 0, openActs.length);
          }
          return m_activities;
        }
      } catch  (VfsException x) {
          LogUtil.logCaughtException(LOCATION, x);       
      }
      return new IVfsActivity[0];
    }
    
    /**
     * Returns the cached array itself, not a copy; it is null if no non-empty workspace list has
     * been built.
     */
    public IVfsActivity[] getAvailableActivities() {
      return m_activities;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        //do nothing
    }
  }
