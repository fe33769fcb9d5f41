/*
 * Enables and runs a one-element action that takes a repository tree element, finds the matching
 * local workspace resource and reveals it in a view named by a subclass. isEnabled and execute
 * unwrap the selection in largely the same way: a collision becomes its active version folder
 * item, and a version is paired with a workspace taken from the version tree view or from its tree
 * parent in the repository view. getWorkspaceResource then maps the result to an IResource. The
 * action is enabled only when the subclass's required plugin is installed and that resource
 * exists, and execute shows the target view and hands the resource to it as a selection.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Abstact action class for <i> navigate to project </i> functionality.
 * Methods may be extended, if necessary for for special needs.
 */
public abstract class AbstractNavigationAction extends VfsObjectSelectionAction {

    private final static Location LOCATION = Location.getLocation(AbstractNavigationAction.class);
    
    /**
     * Returns false, so the action works on one element; isEnabled and execute read only the first
     * element of the selection.
     */
    protected boolean allowedMultipleSelection() {
        return false;
    }

    protected boolean isEnabled(IStructuredSelection selection) {
        
        // Checked first, so the action stays disabled when no bundle with the subclass's plugin ID
        // is installed, before any repository object is inspected.
        if (!checkForPlugin(getRequiredPluginID()) ) {
            return false;
        }
        
        Object selectedElement = selection.getFirstElement();
        IVfsWorkspace workspace   = null;

        // The collision is replaced by its active version folder item and goes straight to the
        // resource lookup, so the SERVER_ONLY check below is not applied to it.
        if (selectedElement instanceof IVfsIntegrateCollision) {
            selectedElement = ((IVfsIntegrateCollision)selectedElement).getActiveVersionFolderItem();
        } else if (selectedElement instanceof IVfsVersion) {
            // A version alone does not name a local resource, so a workspace is needed: the
            // version tree view supplies its active one, and the repository view supplies the
            // version's tree ancestor.
            if (m_targetPart instanceof VersionTreeView) {
                workspace = ((VersionTreeView)m_targetPart).getActiveWorkspace();
            } else
            if (m_targetPart instanceof RepositoryView) {
                // 2 selects the parent workspace in the tree
                Object[] parentWorkspaces = getParentObjectForTreeSelection(selectedElement, 2);
                // Only a single IVfsWorkspace result is accepted; anything else leaves workspace
                // null and disables the action.
                if (parentWorkspaces.length==1 && parentWorkspaces[0] instanceof IVfsWorkspace) {
                    workspace = (IVfsWorkspace)parentWorkspaces[0];
                } 
            }
            // Also reached when the version is selected in any other part, which leaves workspace
            // null.
            if (workspace==null) {
                return false;
            }
        } else 
        if ( selectedElement instanceof IVfsActivityRecordedFolderItem ) {
            IVfsActivityRecordedFolderItem obj = (IVfsActivityRecordedFolderItem)selectedElement;
            // An item that exists only on the server has no local resource to navigate to.
            if (VfsFolderItemLocationState.SERVER_ONLY.equals(obj.getLocationState())) {
                return false;
            }
        } else {
            return false;
        }

        // A null mapping, or a resource that does not exist locally, disables the action.
        IResource res = getWorkspaceResource(selectedElement, workspace);
        return (res!=null) ? res.exists() : false;
        
    }
    

    /**
     * Returns false, so execute is not moved to a worker thread; it opens views through the
     * workbench page and uses the shell's display.
     */
    protected boolean runWithinWorkerThread() {
        return false;
    }
    
    /**
     * Maps a folder item by itself, or a version together with its workspace, to the local project
     * resource; any other object, including a collision item that is not activity-recorded, gives
     * null.
     */
    private IResource getWorkspaceResource(Object item, IVfsWorkspace workspace) {
        if (item instanceof IVfsActivityRecordedFolderItem) {
            return getProjectResource((IVfsActivityRecordedFolderItem)item);
        } else
        if (item instanceof IVfsVersion) {
            return getProjectResource((IVfsVersion)item, workspace);
        } 
        return null;
    }
    

    /**
     * Platform.getBundle returns null when no bundle with this ID is installed, so true means the
     * plugin is present.
     */
    protected boolean checkForPlugin(String pluginID) {
        //check if plugin specified
        org.osgi.framework.Bundle plg = Platform.getBundle(pluginID);
        if (plg!=null) {
            return true;
        }
        return false;
    }

    /**
     * Subclasses name the plugin that must be installed and the view in which the resource is
     * revealed.
     */
    protected abstract String getRequiredPluginID();
    protected abstract String getRequiredViewID();
    
    protected void execute(IStructuredSelection selection, IAction action,
        IVfsProgressMonitor workerThreadMonitor) {
            
        Object selectedElement = selection.getFirstElement();
        IVfsWorkspace workspace = null;
        if (selectedElement instanceof IVfsIntegrateCollision) {
            selectedElement = ((IVfsIntegrateCollision)selectedElement).getActiveVersionFolderItem();
        } else if (selectedElement instanceof IVfsVersion) {
            if (m_targetPart instanceof VersionTreeView) {
                workspace = ((VersionTreeView)m_targetPart).getActiveWorkspace();
            } else
            if (m_targetPart instanceof RepositoryView) {
                // The result is cast without checks; execute relies on isEnabled having already
                // found exactly one IVfsWorkspace parent.
                Object[] parentWorkspace = getParentObjectForTreeSelection(selectedElement, 2);
                workspace = (IVfsWorkspace)parentWorkspace[0];
            }
        }
        
        final IResource resource = getWorkspaceResource(selectedElement, workspace);

        // The busy cursor is shown on the shell's display while the runnable runs synchronously.
        BusyIndicator.showWhile(getShell().getDisplay() , new Runnable() {
            public void run() {
                try {
                    IWorkbenchPage activePage = m_targetPart.getSite().getWorkbenchWindow().getActivePage();
                    // showView opens the view or brings an existing one forward; if it cannot be
                    // created it throws PartInitException, which is only logged.
                    IViewPart part = activePage.showView(getRequiredViewID());
                    activePage.activate(part);
                    // Only views that accept a selection target get the resource revealed; any
                    // other view is just shown.
                    if (part instanceof ISetSelectionTarget) {
                        ISetSelectionTarget target = (ISetSelectionTarget)part;
                         target.selectReveal(new StructuredSelection(resource));
                    }
                } catch (PartInitException ex) {
                    LogUtil.logException(LOCATION, ex);
                }
            }
        });
    }    
}
