/*
 * Base class for actions that reveal a repository item inside an activity tree view.
 * getActivityView finds an already created RepositoryView with the requested ID on the active
 * page, or switches to the DTR perspective and opens that view. navigateToView then runs under a
 * busy cursor and picks a path from the type of its activities argument. A ClosedActivityWrapper
 * or a one-element activity array expands workspace, then activity, then selects the destination.
 * Several activities select all of them together with their distinct workspaces. Subclasses call
 * getActivityView first and pass its result, which may be null, straight to navigateToView, which
 * reports the null case.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public abstract class ShowInActivityViewAction extends VfsObjectSelectionAction {

    private static final Location LOCATION = Location.getLocation(ShowInActivityViewAction.class);

    /**
     * Expands path to destination item and selects it.
     * 
     * @param treeViewer the viewer of the activity view
     * @param act activity to expand
     * @param destination item to select
     * @param workspace workspace to expand
     */
    private void navigateToActivityView(TreeViewer treeViewer,
                                        Object destination,
                                        Object act,
                                        IVfsWorkspace workspace) {

        // Expands the top two levels first so that workspace nodes exist as tree items;
        // testFindItem only returns items the viewer has already created.
        treeViewer.expandToLevel(2);

        // Each level is selected without revealing and then looked up. Only when its item exists
        // is it expanded one level, which creates the children needed by the next lookup. Only the
        // final destination selection reveals, so the view scrolls just once.
        treeViewer.setSelection(new StructuredSelection(workspace), false);
        if (treeViewer.testFindItem(workspace) != null) {
            treeViewer.expandToLevel(workspace, 1);

            treeViewer.setSelection(new StructuredSelection(act), false);
            if (treeViewer.testFindItem(act) != null) {
                treeViewer.expandToLevel(act, 1);

                treeViewer.setSelection(new StructuredSelection(destination), true);
            }
        }

        // The error depends only on whether the destination item exists at the end. A missing
        // workspace or activity therefore yields this same single message rather than a separate
        // one for each step.
        if (treeViewer.testFindItem(destination) == null) {
            showErrorMessage("Could not find the corresponding resource in open activity view.");
        }
    }

    /**
     * Expands the given workspaces and selects the given activities.
     * 
     * @param treeViewer the viewer of the activity view
     * @param activities list of activities to expand
     * @param workspaces list of workspaces to expand
     */
    private void navigateToActivityView(TreeViewer treeViewer,
                                        IVfsActivity[] activities,
                                        IVfsWorkspace[] workspaces) {
        // Counts the activities that have a tree item. This count, not the array length, is what
        // both messages report.
        int hits = 0;

        treeViewer.expandToLevel(2);

        // All workspaces are selected at once, then each one that exists is expanded so its
        // activity children become findable below.
        treeViewer.setSelection(new StructuredSelection(workspaces), false);
        for (int i = 0; i < workspaces.length; i++) {
            if (treeViewer.testFindItem(workspaces[i]) != null) {
                treeViewer.expandToLevel(workspaces[i], 1);
            }
        }

        // Replaces the workspace selection with the activities and reveals them.
        treeViewer.setSelection(new StructuredSelection(activities), true);
        for (int i = 0; i < activities.length; i++) {
            if (treeViewer.testFindItem(activities[i]) != null) {
                ++hits;
                treeViewer.expandToLevel(activities[i], 1);
            }
        }

        // Example: with 3 activities of which 2 are found, the else branch reports "checked-out in
        // 2 different activities. 1 activity could not be found in open activity view."
        if (hits == activities.length) {
            showMessage("The selected resource was checked-out in " + hits
                        + " different activities.",
                        1);
        } else {
            // Pluralize the noun for the number of missing activities.
            int notFound = activities.length - hits;
            String act = (notFound > 1) ? "activities" : "activity";
            showErrorMessage("The selected resource was checked-out in "
                             + hits
                             + " different activities."
                             + " "
                             + notFound
                             + " "
                             + act
                             + " could not be found in open activity view.");
        }
    }

    /**
     * Try to find the open activity view.
     * 
     * @param viewID The view ID to search for.
     * @return Returns a RepositoryView instance or null.
     */
    protected RepositoryView getActivityView(String viewID) {
        // Returns null when there is no active window or page, so callers must handle null.
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow actWindow = workbench.getActiveWorkbenchWindow();
        if (actWindow == null) {
            return null;
        }
        IWorkbenchPage actPage = actWindow.getActivePage();
        if (actPage == null) {
            return null;
        }

        IViewPart openActivityView = null;
        IViewReference[] viewReferences = actPage.getViewReferences();
        for (int i = 0; i < viewReferences.length; i++) {
            // Passing false does not restore views that have not been instantiated yet, so only
            // parts already created are matched here. Other views fall through to the showView
            // path below.
            IViewPart viewPart = viewReferences[i].getView(false);
            if (viewPart instanceof RepositoryView) {
                RepositoryView curView = (RepositoryView) viewPart;
                if (curView.getViewID().equals(viewID)) {
                    openActivityView = viewPart;
                    break;
                }
            }
        }

        // If the view is not open, this switches to the DTR perspective unless it is already
        // current. The active page is then read again because the perspective switch can change
        // it, and showView opens the view. A WorkbenchException is logged and leaves the result
        // null.
        if (openActivityView == null) {
            try {
                IPerspectiveDescriptor perspective = actPage.getPerspective();
                if (!perspective.getId().equals("com.dranero.dtr.client.eclipse.DTRPerspective")) {
                    workbench.showPerspective("com.dranero.dtr.client.eclipse.DTRPerspective", actWindow);
                    actPage = actWindow.getActivePage();
                }
                openActivityView = actPage.showView(viewID);
            } catch (WorkbenchException x) {
                LogUtil.logException(LOCATION, x);
            }
        }

        // Activates and focuses only a RepositoryView, so the later tree navigation happens in the
        // view the user is looking at.
        if (openActivityView instanceof RepositoryView) {
            actPage.activate(openActivityView);
            openActivityView.setFocus();
        }

        // Passes the page's now-active part to setActivePart, with no action, so the inherited
        // target part follows the switch to the activity view.
        setActivePart(null, actPage.getActivePart());

        return (RepositoryView) openActivityView;
    }

    protected void navigateToView(final RepositoryView activityView,
                                  final Object destination,
                                  final Object activities) {
        // BusyIndicator.showWhile runs the runnable on the calling display thread and shows a busy
        // cursor until it returns.
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                if (activityView == null) {
                    showErrorMessage("Retrieving activity view faild.");
                    return;
                }

                TreeViewer treeViewer = activityView.getRepositoryTreeViewer().getTreeViewer();

                // A view without a tree viewer is skipped silently, with no message.
                if (treeViewer == null) {
                    return;
                }

                // For a closed activity the workspace comes from the wrapper rather than from the
                // activity, and the wrapper object itself is passed as the activity node to
                // select.
                if (activities instanceof ClosedActivityWrapper) {
                    IVfsWorkspace workspace = ((ClosedActivityWrapper) activities).workspace;
                    navigateToActivityView(treeViewer, destination, activities, workspace);
                    return;
                }

                if (activities instanceof IVfsActivity[]) {
                    IVfsActivity[] act = (IVfsActivity[]) activities;
                    if (act.length == 1) {
                        IVfsWorkspace workspace = act[0].getWorkspace();
                        if (workspace != null) {
                            navigateToActivityView(treeViewer, destination, act[0], workspace);
                        } else {
                            showErrorMessage("Could not find the corresponding resource in open activity view.");
                        }
                    } else if (act.length > 1) {
                        // The HashSet collapses activities that share a workspace. Activities
                        // whose workspace is null are skipped, and if none remain, nothing is
                        // shown and no message appears. An empty array matches neither branch and
                        // also does nothing.
                        Set workspaces = new HashSet();
                        for (int i = 0; i < act.length; i++) {
                            IVfsWorkspace workspace = act[i].getWorkspace();
                            if (workspace != null) {
                                workspaces.add(workspace);
                            }
                        }

                        if (!workspaces.isEmpty()) {
                            navigateToActivityView(treeViewer, act, (IVfsWorkspace[]) Util.getArrayFromIterator(workspaces.iterator(),
                                                                                                                IVfsWorkspace.class));
                        }
                    }
                }

            }

        });
    }
}
