package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.vfs.VersionWrapper;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;

/**
 * Provide the conflicting and the active version of a name-clash collision.
 *
 */
public class CollisionMembersProvider extends EmptyTreeContentProvider
{
  /** tracing location */
  private static final Location LOCATION = Location.getLocation(CollisionMembersProvider.class);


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
   * provides children for elements of type IVfsIntegrateCollision with exactly
   * collision type NAME_CLASH, only.
   *
   * @param element   the member to identify children for
   * @return          true, if the passed element is of expected type,
   *                  otherwise false
   *
   * @see             EmptyTreeContentProvider#isChildrenApplicable(Object)
   */
  protected boolean isChildrenApplicable(Object element)
  {
    // Only name-clash collisions expand. Every other collision type shows no children.
    if (element instanceof IVfsIntegrateCollision
        && ((IVfsIntegrateCollision)element).getCollisionType()
            == VfsCollisionType.NAME_CLASH)
    {
      return true;
    }
    return false;
  }


  /**
   * @see EmptyTreeContentProvider#getMyChildren(Object)
   */
  protected Object[] getMyChildren(Object element)
  {
    // This cast relies on isChildrenApplicable admitting only IVfsIntegrateCollision elements.
    IVfsIntegrateCollision collision = (IVfsIntegrateCollision)element;
    
    try
    {
      // The type is checked again here. Anything other than a name clash falls through to the
      // empty children.
      if (((IVfsIntegrateCollision)element).getCollisionType() == VfsCollisionType.NAME_CLASH)
      {
        VersionWrapper[] versionArray = new VersionWrapper[2];
        versionArray[0]               = null;
        versionArray[1]               = null;
        
        IVfsActivity integratedActivity = collision.getIntegratedActivity();
        if(integratedActivity==null)
        {
          Logbook.getErrorChapter().println("Unable to obtain integrated activity of name-clash conflict");
          return getEmptyChildren();
        }
        // Each path is an absolute workspace path followed by a workspace-relative resource path.
        // The colliding path uses the workspace where the integrated activity was created, and the
        // active path uses the collision's workspace.
        String workspacePathColliding = integratedActivity.getCreationWorkspaceAbsoluteRemotePath();
        String collidingResPath = collision.getCollidingVersion().getWorkspaceRelativePath();
        
        String workspacePathActive = collision.getWorkspacePath();
        String activeResPath = collision.getActiveVersion().getWorkspaceRelativePath();
      
        String collidingResourcePath=null;
        String activeResourcePath=null;
        
        // Refresh the integrations of the activity
        integratedActivity.refreshIntegrations();        
        
        // After the refresh, this check sees current integrations. When the activity was
        // force-integrated into this workspace, the labels swap, so the colliding version's path
        // is shown as ACTIVE and the active one's as CONFLICTING.
        if(!integratedActivity.isForceIntegrated(collision.getWorkspacePath()))
        {
          collidingResourcePath = workspacePathColliding + collidingResPath + "     < CONFLICTING RESOURCE >";
          activeResourcePath = workspacePathActive + activeResPath + "     < ACTIVE RESOURCE >";
        }
        else
        {
          collidingResourcePath = workspacePathActive + activeResPath + "     < CONFLICTING RESOURCE >";
          activeResourcePath = workspacePathColliding + collidingResPath + "     < ACTIVE RESOURCE >";
        }
                
        // The wrappers always hold the colliding version first and the active version second. Only
        // their descriptions swap.
        versionArray[0] = new VersionWrapper(collision.getCollidingVersion());        
        versionArray[0].setDescription(collidingResourcePath);
        
        versionArray[1] = new VersionWrapper(collision.getActiveVersion());       
        versionArray[1].setDescription(activeResourcePath);
        
        return versionArray;
      }
    }
    catch (Exception ex)
    {
      // Any exception, including runtime ones, is logged and leaves the node without children.
      Logbook.getErrorChapter().println(ex.getMessage());
      LogUtil.logException(LOCATION, ex);
    }
    return getEmptyChildren();
  }
  
}
