/*
 * Listens to workspace post-change events and walks each resource delta, collecting two things:
 * added resources that the workspace monitor watches for additions, and the parent folders of
 * added or removed resources. Once the walk ends, it acts on both collections. Added resources
 * that were not moves and whose folder item offers create-and-checkout go to a dialog, run later
 * on the UI display. There the user picks which to add to the repository and can exclude the rest
 * from add monitoring. Parent folders have their versioned folder items refreshed. Both
 * collections are instance state that is cleared at the start of each event.
 */
package com.dranero.dtr.client.eclipse.workspaceMonitor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.MultipleSelectionMessageDialog;
import com.dranero.dtr.client.eclipse.ui.actions.AddFileAction;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.Team;
import org.eclipse.ui.IWorkbenchPart;

public class ResourceChangeListener implements IResourceChangeListener, IResourceDeltaVisitor {

    private static final Location LOCATION = Location.getLocation(ResourceChangeListener.class);
    private WorkspaceMonitor fWorkspaceMonitor; // decides which resources are monitored
    private List fAddedResources; // used for resources that have been added

    /**
     * Session property key set on a resource that came from a move; addResourceToRepository reads
     * it and resets it to FALSE, so a move suppresses the add dialog only once.
     */
    public static final QualifiedName MOVED_PROPERTY_NAME = new QualifiedName("com.dranero.dtr.client.eclipse", "_move"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName DELETE_PROPERTY_NAME = new QualifiedName("com.dranero.dtr.client.eclipse", "_delete"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * A set, so several changes under the same folder cause a single refresh of that folder.
     */
    private Set fParentFoldersToRefresh; //used for parent folders items of removed files and folder

    public ResourceChangeListener () {
        // initializations for Monitor
        fAddedResources = new ArrayList (1);
        fParentFoldersToRefresh = new HashSet ();
        // Uses the singleton monitor, so add-monitoring decisions and the updater's refresh flag
        // come from the same instance that registers this listener.
        fWorkspaceMonitor = WorkspaceMonitor.getInstance ();
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
     */
    public void resourceChanged (IResourceChangeEvent event) {
        if (event == null) {
            return;
        }
        int eventType = event.getType ();
        // Only POST_CHANGE deltas are processed; any other event type is ignored.
        if (eventType != IResourceChangeEvent.POST_CHANGE) {
            return;
        }
        // Results of the previous event are dropped before visiting, otherwise its resources would
        // be offered or refreshed again.
        fAddedResources.clear ();
        fParentFoldersToRefresh.clear ();
        try {
            // IResource.NONE gives the default member flags, so phantom and team-private members
            // are not visited.
            event.getDelta ().accept (this, IResource.NONE);
        } catch (CoreException visitorFailed) {
            Logbook.getErrorChapter ().println ("Unable to process resource delta."); //$NON-NLS-1$
            LogUtil.logException (LOCATION, visitorFailed);
            // On a visitor failure the partial results are not acted on; they are cleared at the
            // next event.
            return;
        }
        if (!fAddedResources.isEmpty ()) {
            addResourceToRepository (fAddedResources);
        }
        // Skipped while the updater reports that the refresh was triggered by the versioned file
        // system.
        if (!fParentFoldersToRefresh.isEmpty () && !fWorkspaceMonitor.getWorkspaceUpdater ().isRefreshingTriggeredByVfs ()) {
            // Display.getCurrent is null off the UI thread, where the refresh runs directly; on
            // the UI thread syncExec runs it in place.
            Display display = Display.getCurrent ();
            if (display == null) {
                refreshOnParentFolderItem (fParentFoldersToRefresh);
            } else {
                display.syncExec (new Runnable () {
                    public void run () {
                        refreshOnParentFolderItem (fParentFoldersToRefresh);
                    }
                });
            }
        }

    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IResourceDeltaVisitor#visit(org.eclipse.core.resources.IResourceDelta)
     */
    public boolean visit (IResourceDelta delta) {
        // Returning false prunes this delta's whole subtree from the walk.
        IResource resource = delta.getResource ();
        if (resource == null) {
            return false;
        }
        if (resource instanceof IProject) {
            int deltaFlags = delta.getFlags ();
            // When a project is opened or closed, its subtree is skipped, so members that appear
            // or vanish for that reason are not collected.
            if ((deltaFlags & IResourceDelta.OPEN) != 0) {
                return false;
            }
        }

        // Team-ignored resources and everything below them are skipped.
        if (Team.isIgnoredHint (resource))
            return false;

        int kind = delta.getKind ();
        // Containers that were not removed are only descended into, so an added folder is never
        // collected itself. Example: adding folder a with file a/b gets past this check for a/b
        // only.
        if ((resource instanceof IContainer) && ((kind & IResourceDelta.REMOVED) == 0)) {
            return true;
        }
        // Only additions the monitor covers for ADD are offered; their parents are also queued for
        // refresh.
        if ((kind & IResourceDelta.ADDED) != 0 && fWorkspaceMonitor.isMonitored (resource, MonitorType.ADD)) {
            fAddedResources.add (resource);
            fParentFoldersToRefresh.add (resource.getParent ());
        }
        // A removal queues the parent folder even when the resource is not monitored.
        if ((kind & IResourceDelta.REMOVED) != 0) {
            fParentFoldersToRefresh.add (resource.getParent ());
        }
        return true; // Visit the children.
    }

    /**
     * Each step that yields null skips only that entry. A VfsException is logged and the loop
     * moves on to the next folder.
     */
    private void refreshOnParentFolderItem (Set removedResources) {

        for (Iterator iter = removedResources.iterator (); iter.hasNext ();) {
            IResource parentFolder = (IResource) iter.next ();
            if (parentFolder == null) {
                continue;
            }
            IProject project = parentFolder.getProject ();
            // The workspace root, the parent of a project, has no project and is skipped here.
            if (project == null) {
                continue;
            }
            IVfsFolderItem projectFolderItem = getFolderItem (project);
            if (projectFolderItem == null) {
                continue;
            }
            IVersionedFileSystemManager vfsManager = projectFolderItem.getVersionedFileSystemManager ();
            if (vfsManager == null) {
                continue;
            }
            // The folder's file system path is the key the VFS manager uses to find its folder
            // item.
            String path = parentFolder.getLocation ().toOSString ();
            if (vfsManager.isFolderItemAvailableFor (path)) {
                IVfsFolderItem parentFolderItem;
                try {
                    parentFolderItem = vfsManager.getFolderItem (path);
                    if (parentFolderItem != null) {
                        parentFolderItem.asFolder ().refreshFolderItems ();
                    }
                } catch (VfsException x) {
                    LogUtil.logCaughtException (LOCATION, x);
                }
            }
        }
    }

    /**
     * add all resources to the DTR
     *
     * @param resources Collection of given resources
     *
     */
    private void addResourceToRepository (List resources) {
        // This is a fresh list per call, so the dialog runnable owns its input even after
        // fAddedResources is cleared for the next event.
        List davFiles = new ArrayList ();
        for (Iterator i = resources.iterator (); i.hasNext ();) {
            IResource resource = (IResource) i.next ();

            // Check if resource was just moved - in that case we don't need to check-in ...
            boolean moved = false;
            try {
                // A true mark is consumed by resetting it to FALSE.
                if (resource.getSessionProperty (MOVED_PROPERTY_NAME) != null) {
                    moved = Boolean.TRUE.equals (resource.getSessionProperty (MOVED_PROPERTY_NAME));
                    if (moved)
                        resource.setSessionProperty (MOVED_PROPERTY_NAME, Boolean.FALSE);
                }
            } catch (CoreException e) {
                // If reading the property fails, moved stays false and the resource is still
                // offered.
                LogUtil.logException (LOCATION, e);
            }
            // check if action on folder item is available
            VfsActionOnFolderItem action = VfsActionOnFolderItem.CREATE_AND_CHECKOUT;
            // Only resources whose folder item currently offers CREATE_AND_CHECKOUT, and that were
            // not just moved, are offered.
            if (hasAvailableAction (resource, action) && !moved) {
                davFiles.add (resource);
            }
        }
        if (!davFiles.isEmpty ()) {
            RunnableDialog runableDialog = new RunnableDialog ();
            runableDialog.setInput (davFiles);
            // asyncExec queues the dialog on the UI thread, so resourceChanged returns without
            // waiting for the user.
            Display.getDefault ().asyncExec (runableDialog);
        }
    }

    /*
     * check if action is available for resource
     */
    private boolean hasAvailableAction (IResource resource, VfsActionOnFolderItem action) {
        IVfsFolderItem folderItem = getFolderItem (resource);
        if (folderItem == null) {
            return false;
        }
        VfsActionOnFolderItem[] availableActions = folderItem.getActionsForCurrentState ();
        for (int i = 0; i < availableActions.length; i++) {
            if (availableActions[i] == action) {
                return true;
            }
        }
        return false;
    }

    private IVfsFolderItem getFolderItem (IResource resource) {
        // Returns null for resources that are not under the DAV team provider.
        DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider (resource);
        if (teamProvider != null) {
            return teamProvider.getFolderItem (resource);
        }
        return null;
    }

    /**
     * Inner non-static class, so run can reach fWorkspaceMonitor when excluding files.
     */
    class RunnableDialog implements Runnable {

        /**
         * Must be set through setInput before run.
         */
        private List p_input;

        private RunnableDialog () {

        }

        public void setInput (List input) {
            p_input = input;
        }

        public void run () {
            // A titled shell serves as the dialog's parent and is disposed as soon as open
            // returns.
            Shell shell = new Shell (SWT.TITLE);
            // Runs the add in the current thread and not inside a progress monitor.
            AddFileAction addAction = new AddFileAction () {
                protected boolean runWithinWorkerThread () {
                    return false;
                }

                protected boolean executeFinalVfsActionWithProgressMonitor () {
                    return false;
                }
            };
            // A throwaway action, needed only because the action methods require an IAction
            // argument.
            Action dummyAction = new Action () {
            };
            // Converts the resource selection into folder items; they are passed twice below, so
            // all are listed and all start checked.
            addAction.selectionChanged (dummyAction, new StructuredSelection (p_input));
            IVfsFolderItem[] folderItems = (IVfsFolderItem[]) Util.getArrayFromIterator (addAction.getFolderItemsFromSelectedResources ().iterator (), IVfsFolderItem.class);

            AddDialog fDialog = new AddDialog (shell,
                    Messages.getString ("ResourceChangeListener.dialog.title"), //$NON-NLS-1$
                    Messages.getString ("ResourceChangeListener.dialog.message"), //$NON-NLS-1$
                    MessageDialog.NONE, // message type
                    folderItems, folderItems);

            // Accepting an empty selection lets the user uncheck everything and still confirm.
            fDialog.setValidEmptySelection (true);

            int result = fDialog.open ();
            shell.dispose ();
            if (result == Window.OK) {
                // Uses the active editor as the action's part, falling back to the first view of
                // the active page.
                IWorkbenchPart part = BluebirdPlugin.getDefault ().getWorkbench ().getActiveWorkbenchWindow ().getActivePage ().getActiveEditor ();
                if (part == null) {
                    part = BluebirdPlugin.getDefault ().getWorkbench ().getActiveWorkbenchWindow ().getActivePage ().getViewReferences ()[0].getView (true);
                }

                // The action is re-fed the checked items only, so unchecked ones are not added.
                if (fDialog.getReturnedSelection ().size () != 0) {
                    // recalculate folderitems on selection change
                    addAction.setActivePart (dummyAction, part);
                    addAction.selectionChanged (dummyAction, new StructuredSelection (fDialog.getReturnedSelection ().toArray ()));
                    addAction.run (dummyAction);
                }
                // Offered items minus checked items are excluded. Example: three files offered and
                // one checked leaves two excluded from ADD monitoring.
                if (fDialog.autoExclude ()) {
                    // exclude from monitor
                    List unselctedItems = new ArrayList (Arrays.asList (folderItems));
                    Object[] selected = fDialog.getReturnedSelection ().toArray ();
                    for (int i = 0; i < selected.length; i++) {
                        unselctedItems.remove (selected[i]);
                    }
                    // Nothing to exclude when every item was checked.
                    if (unselctedItems.size () == 0)
                        return;

                    Iterator iter = unselctedItems.iterator ();
                    IWorkspaceRoot root = ResourcesPlugin.getWorkspace ().getRoot ();
                    for (; iter.hasNext ();) {
                        IVfsFolderItem element = (IVfsFolderItem) iter.next ();
                        // Only files are excluded, each at depth zero so the setting affects that
                        // file alone.
                        if (element instanceof IVfsFile) {
                            IResource workspaceResource = root.getFileForLocation (new Path (element.getLocalPath ()));
                            fWorkspaceMonitor.setMonitorResource (workspaceResource, false, MonitorType.ADD, IResource.DEPTH_ZERO);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds to the multiple-selection dialog a checkbox that controls auto-exclusion.
     */
    static class AddDialog extends MultipleSelectionMessageDialog {

        /**
         * Starts true to match the checkbox's initial checked state and is updated on each toggle.
         */
        boolean p_autoExclude;

        public AddDialog (Shell parentShell, String title, String message, int messageType, IVfsFolderItem[] folderItems, IVfsFolderItem[] checkedItems) {
            super (parentShell, title, message, messageType, folderItems, checkedItems);
            p_autoExclude = true;
        }

        protected Control createDialogArea (Composite parent) {
            Composite out = (Composite) super.createDialogArea (parent);
            final Button autoExclude = new Button (out, SWT.CHECK);
            autoExclude.setText ("Automatically exclude unselected files from workspace monitor");
            autoExclude.setLayoutData (new GridData (GridData.FILL_BOTH));
            autoExclude.setSelection (true);
            autoExclude.addSelectionListener (new SelectionAdapter () {
                public void widgetSelected (SelectionEvent e) {
                    p_autoExclude = autoExclude.getSelection ();
                }
            });
            return out;
        }

        /**
         * Read after open returns, giving the checkbox's last state.
         */
        public boolean autoExclude () {
            return p_autoExclude;
        }
    }
}
