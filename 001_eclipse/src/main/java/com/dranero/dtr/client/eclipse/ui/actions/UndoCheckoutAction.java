/*
 * Reverts checkouts of files or activities, or reverts the discard of activity elements' target
 * versions. isEnabled admits only files and activities whose UNCHECKOUT action is enabled and
 * activity elements that resolve to a version. execute branches on the first selected element:
 * activity elements go to handleUndoDiscard, which calls undoDiscard per element on the current
 * thread. Files or activities first pass a warning confirmation, a narrowing list for several
 * items or plain OK/Cancel for one, and are then reverted by one UncheckoutAction run with the
 * worker monitor. Dialog title and message are read from configuration, falling back to built-in
 * defaults.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.ActivitySelectionLabelProvider;
import com.dranero.dtr.client.eclipse.ui.MultipleSelectionMessageDialog;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.UncheckoutAction;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;

/**
 * Action for user interaction for uncheckout handling.
 * 
 */
public class UndoCheckoutAction extends VfsObjectSelectionAction {

    /**
     * Logging location for exceptions caught while undoing discards.
     */
    private final static Location LOCATION =
        Location.getLocation(UndoCheckoutAction.class);

    /**
     * Configuration keys looked up by getConfigProperty; when absent, the DEFAULT_ texts below are
     * used.
     */
    private static final String DIALOG_TITLE_ATTRIBUTE   = "dialogTitle";
    private static final String DIALOG_MESSAGE_ATTRIBUTE = "dialogMessage";

    private static final String DEFAULT_DIALOG_TITLE = "Undo Checkout";
    private static final String DEFAULT_DIALOG_MESSAGE =
        "This action will result in the loss of all changes of non-local " +
        "files. \n\nProceed with revert of selected resources?";


    /**
     * {@inheritDoc}
     */
    protected boolean allowedMultipleSelection() {
        return true;
    }


    /**
     * Checks whether the action is enabled for all selected objects.
     */
    protected boolean isEnabled(IStructuredSelection selection) {
        // Files, activities and activity elements may be mixed here; each element only has to pass
        // the check for its own type.
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof IVfsFile ||
                item instanceof IVfsActivity ||
                item instanceof IVfsActivityElement) {

                // A file counts only if its folder-item UNCHECKOUT action is enabled.
                if (item instanceof IVfsFile && !isActionEnabled((IVfsFile) item, VfsActionOnFolderItem.UNCHECKOUT)) {
                    return false;
                }
                // An activity counts only if its activity-level UNCHECKOUT action is enabled.
                if (item instanceof IVfsActivity && !isActionEnabled((IVfsActivity) item, VfsActionOnActivity.UNCHECKOUT)) {
                    return false;
                }
                // An activity element counts only if it yields a version, since handleUndoDiscard
                // needs that version to call undoDiscard.
                if (item instanceof IVfsActivityElement && (((IVfsActivityElement)item).getAsVersion()) == null) {
                    return false;
                }
            }
            else {
                // Any other element type disables the action for the whole selection.
                return false;
            }
        }
        return true;
    }

    protected boolean runWithinWorkerThread() {
        return true;
    }

    protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        // strategy: if just one selected object is given then we undo the checkout for the selected object only.
        // if a set of object is selected then we dislay a dialog listing the selected objects and the user
        // can decide for which of the objects the checkout is to be cancelled.
        Object firstSelected = selection.getFirstElement();
        // The type of the first element alone decides the path; the whole selection is then
        // handled as discards to undo.
        if (firstSelected instanceof IVfsActivityElement) {
            handleUndoDiscard(selection);
            return;
        }

        String dialogTitle =
            getConfigProperty(DIALOG_TITLE_ATTRIBUTE, DEFAULT_DIALOG_TITLE);
        
        String dialogMessage =
            getConfigProperty(DIALOG_MESSAGE_ATTRIBUTE, DEFAULT_DIALOG_MESSAGE);
        
        // Several items get a list dialog in which the user can deselect entries; a single item
        // gets a plain OK/Cancel warning.
        if (selection.size() > 1) {
            if (firstSelected instanceof IVfsFile) {
                IVfsFile[] files =
                    (IVfsFile[]) com.dranero.dtr.client.eclipse.util.Util
                        .getArrayFromIterator(selection.iterator(), IVfsFile.class);
                MultipleSelectionMessageDialog selectionDialog =
                    new MultipleSelectionMessageDialog(getShell(), dialogTitle, dialogMessage, MessageDialog.WARNING,
                        files, files);
                if (selectionDialog.open() == Window.OK) {
                    openCommandOutputView();
                    IStructuredSelection selected =
                        selectionDialog.getReturnedSelection();
                    // The array is rebuilt only when the count changed, e.g. three selected files
                    // with one unchecked gives a returned selection of two and a new two-element
                    // array; equal counts reuse the original array.
                    if (selected.size() != selection.size()) {
                        files =
                            (IVfsFile[]) Util.getArrayFromIterator(selected
                                .iterator(), IVfsFile.class);
                    }
                    executeFinalVfsAction(new UncheckoutAction(files, workerThreadMonitor));
                }
            }
            else if (firstSelected instanceof IVfsActivity) {
                IVfsActivity[] activities =
                    (IVfsActivity[]) Util.getArrayFromIterator(selection
                        .iterator(), IVfsActivity.class);
                MultipleSelectionMessageDialog selectionDialog =
                    new MultipleSelectionMessageDialog(getShell(), dialogTitle, dialogMessage, MessageDialog.WARNING,
                        activities);
                if (selectionDialog.open() == Window.OK) {
                    openCommandOutputView();
                    IStructuredSelection selected =
                        selectionDialog.getReturnedSelection();
                    // Same narrowing as for files: the activity array is rebuilt only when the
                    // user's returned selection differs in size.
                    if (selected.size() != selection.size()) {
                        activities =
                            (IVfsActivity[]) Util.getArrayFromIterator(selected
                                .iterator(), IVfsActivity.class);
                    }
                    executeFinalVfsAction(new UncheckoutAction(activities, workerThreadMonitor));
                }
            }
        }
        else {
            // The button labels map to indices 0 (OK) and 1 (Cancel), and the last argument makes
            // OK the default; open returns the pressed index, so comparing with MessageDialog.OK,
            // which is 0, matches the first button.
            MessageDialog dialog =
                new MessageDialog(getShell(), dialogTitle, null, dialogMessage, MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
            if (dialog.open() == MessageDialog.OK) {
                openCommandOutputView();
                if (firstSelected instanceof IVfsFile) {
                    executeFinalVfsAction(new UncheckoutAction((IVfsFile) firstSelected, workerThreadMonitor));
                }
                else if (firstSelected instanceof IVfsActivity) {
                    executeFinalVfsAction(new UncheckoutAction((IVfsActivity) firstSelected, workerThreadMonitor));
                }
            }
        }
    }


    /**
     * Reverts the discard of the target versions of the selected activity elements.
     */
    private void handleUndoDiscard(IStructuredSelection selection) {
        IVfsActivityElement activityElement;
        IVfsVersion targetVersion;
        IVfsActivity activity;

        // Only multiple elements are confirmed; a single activity element is reverted without any
        // dialog.
        if (selection.size() > 1) {
            MultipleSelectionMessageDialog warningDialog = new MultipleSelectionMessageDialog(
                    getShell(),
                    "Undo Discard", 
                    "Are you sure you want to revert the selected discard target " +
                    "versions?", 
                    MessageDialog.WARNING,
                    new ActivityElementContentProvider(),
                    new ActivitySelectionLabelProvider(),
                    (IVfsActivityElement[]) Util.getArrayFromIterator(selection.iterator(), IVfsActivityElement.class));
            if (warningDialog.open() != Window.OK) {
                return;
            }
            openCommandOutputView();
            // From here on only the elements the user left selected are processed.
            selection = warningDialog.getReturnedSelection();
        }
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            // Reset per element so a failed lookup never reuses values from the previous
            // iteration.
            targetVersion = null;
            activity = null;
            activityElement = (IVfsActivityElement) iter.next();
            // Each failure below reports an error and moves on to the next element instead of
            // aborting the rest.
            if (activityElement == null) {
                showErrorMessage("Internal error: Unable to obtain activity element object.");
                continue;
            }
            targetVersion = activityElement.getAsVersion();
            if (targetVersion == null) {
                showErrorMessage("Internal error: Unable to obtain version object to undo discard.");
                continue;
            }
            IVfsActivity[] activities = activityElement.getActivities();
            // Exactly one activity is required; an element reporting none or two or more
            // activities is skipped with an error.
            if (activities == null || activities.length != 1 || activities[0] == null) {
                showErrorMessage("Internal error: Unable to obtain activity object.");
                continue;
            }
            activity = activities[0];
            try {
                // Runs directly on this thread rather than through executeFinalVfsAction, so it
                // does not use the worker progress monitor.
                targetVersion.undoDiscard(activity);
            }
            catch (VfsException x) {
                showErrorMessage(x.getMessage());
                LogUtil.logCaughtException(LOCATION, x);
            }
        }
    }
    
    /**
     * Feeds the discard confirmation dialog: an IVfsActivityElement array input is returned as its
     * own element list, any other input yields an empty list.
     */
    private class ActivityElementContentProvider implements IStructuredContentProvider {
        
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof IVfsActivityElement[]) {
                return ((IVfsActivityElement[])inputElement);
            }
            return new Object[0];
        }
        
        public void dispose() { }
        
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
        
    }
    
}
