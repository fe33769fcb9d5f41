package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.eclipse.workspaceMonitor.MonitorType;
import com.dranero.dtr.client.eclipse.workspaceMonitor.WorkspaceMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Abstract class for workspace related actions.
 */
public abstract class WorkspaceResourceAction extends VfsObjectSelectionAction {

    protected WorkspaceMonitor fWorkpsaceMonitor;
    private static final Location LOCATION = Location.getLocation(WorkspaceResourceAction.class);

    /**
     * Constructor for WorkspaceResourceAction.
     */
    public WorkspaceResourceAction() {
        super();
        fWorkpsaceMonitor = WorkspaceMonitor.getInstance();
    }

    /**
     * Converts the selected VFS items to workspace IResources.
     * @param selection The Selection to check.
     * @return IResource[]
     */
    protected IResource[] convertFromVFSResources(IStructuredSelection selection) {
        // The cast requires every selected element to be an IVfsFolderItem.
        IVfsFolderItem[] folderItems = (IVfsFolderItem[]) Util.getArrayFromIterator(selection.iterator(),
                IVfsFolderItem.class);
        List out = new ArrayList();

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

        for (int i = 0; i < folderItems.length; i++) {
            // Items without a local file, items that are neither file nor folder, and locations
            // the workspace root does not map are all dropped. The result can therefore be shorter
            // than the selection, or empty.
            if (folderItems[i].getLocalFile() != null) {

                IResource result = null;
                if (folderItems[i].asFile() != null) {
                    result = root.getFileForLocation(new Path(folderItems[i].getLocalFile().getAbsolutePath()));
                } else if (folderItems[i].asFolder() != null) {
                    result = root.getContainerForLocation(new Path(folderItems[i].getLocalFile().getAbsolutePath()));
                }

                if (result != null) {
                    out.add(result);
                }
            }
        }

        return (IResource[]) Util.getArrayFromIterator(out.iterator(),
                IResource.class);

    }

    /**
     *methode called to check whether the action should be enabled or disabled based on the selection of objects.
     *If no node in the selection has a parent in the monitor scope, the action is enabled.
     */
    protected boolean isEnabled(IStructuredSelection selection) {
        // An empty or unmappable selection yields no resources, so the action is enabled.
        IResource[] resources = convertFromVFSResources(selection);

        for (int i = 0; i < resources.length; i++) {
            if (isInParentScope(resources[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param resource IResource
     * @return boolean true if the resource specified has a parent in any of
     * the lists
     */
    private boolean isInParentScope(IResource resource) {
        // Asks the monitor for the ADD scope with both flag values. A hit in either one counts as
        // being in scope.
        if (fWorkpsaceMonitor.isInParentScope(resource, MonitorType.ADD, true)
                || fWorkpsaceMonitor.isInParentScope(resource, MonitorType.ADD, false)) {
            return true;
        }

        return false;
    }

    /**
     * This method checks if all resources in the given array has value 
     * for the property key
     * @param resource
     * @param value
     * @return true if for all resources in the given array the 
     * value of the key "ADD" equals the given value
     */
    protected boolean hasProperty(IResource[] resource, boolean value) {
        // An empty array returns true.
        for (int i = 0; i < resource.length; i++) {
            try {
                String string = resource[i].getPersistentProperty(MonitorType.ADD.getTypeQualifiedName());
                if (string == null) {
                    return false;
                }

                // new Boolean(String) is true only for "true", ignoring case. Any other stored
                // text counts as false.
                Boolean bool = new Boolean(string);
                if (bool.booleanValue() != value) {
                    return false;
                }
            } catch (CoreException e) {
                // A resource whose property cannot be read is logged and makes the whole check
                // false.
                LogUtil.logException(LOCATION, e);

                return false;
            }
        }

        return true;
    }

}
