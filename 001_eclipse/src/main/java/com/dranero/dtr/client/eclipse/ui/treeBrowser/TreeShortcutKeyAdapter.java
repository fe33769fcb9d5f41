/*
 * Keyboard handler for the repository tree: unmodified F5 runs the view's refresh action, and
 * unmodified DEL picks a delete action from the type of the selected objects. Files and activities
 * each map to one delete action. Folders choose between checkout-and-delete and subtree delete,
 * depending on selection size and whether the first folder has children. Each delete action gets
 * the view as active part and the selection, and runs only if the DeleteEnablementAction it was
 * handed is enabled afterwards.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.eclipse.ui.actions.CheckoutAndDeleteAction;
import com.dranero.dtr.client.eclipse.ui.actions.DeleteActivityAction;
import com.dranero.dtr.client.eclipse.ui.actions.DeleteSubtreeAction;
import com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class TreeShortcutKeyAdapter extends KeyAdapter {
    private final RepositoryView view;

    TreeShortcutKeyAdapter(final RepositoryView view) {
        this.view = view;
    }

    public void keyPressed(final KeyEvent e) {
        // F5 refreshes, DEL deletes the selected objects
        if (e.keyCode == SWT.F5 && e.stateMask == 0 && view.m_refreshAction != null) {
            view.m_refreshAction.run();
        } else if (e.character == SWT.DEL && e.stateMask == 0) {
            final ISelection selection = view.getRepositoryTreeViewer().getTreeViewer().getSelection();
            // Non-structured or empty selections do nothing; so does a first element that is not a
            // file, folder or activity.
            if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
                return;
            }
            final Object currentObject = ((IStructuredSelection) selection).getFirstElement();
            if (currentObject instanceof IVfsFile || currentObject instanceof IVfsFolder || currentObject instanceof IVfsActivity) {
                // Types are compared by exact runtime class, not by interface. Two objects of
                // different classes implementing the same VFS interface count as mixed and stop
                // the delete.
                final Class objType = currentObject.getClass();
                final Iterator it = ((IStructuredSelection) selection).iterator();
                while (it.hasNext()) {
                    // selections mixing different object types are ignored
                    if (!it.next().getClass().equals(objType)) {
                        return;
                    }
                }
                // Whichever delete action runs shares this one enablement action; its enabled
                // state is read after selectionChanged to decide whether to run.
                final IAction action = new DeleteEnablementAction(this);
                if (currentObject instanceof IVfsFile) {
                    final VfsObjectSelectionAction deleteAction = new CheckoutAndDeleteAction();
                    deleteAction.setActivePart(action, view);
                    deleteAction.selectionChanged(action, selection);
                    if (action.isEnabled()) {
                        deleteAction.run(action);
                    }
                    return;
                }
                if (currentObject instanceof IVfsFolder) {
                    // If listing the children fails, the error is shown and logged and nothing is
                    // deleted.
                    IVfsFolderItem[] children = null;
                    try {
                        children = ((IVfsFolder) currentObject).getFolderItems();
                    } catch (VfsException x) {
                        view.showErrorMessage(x.getMessage());
                        LogUtil.logCaughtException(RepositoryView.LOCATION, x);
                    }
                    if (children == null) {
                        return;
                    }
                    // Only the first folder's children are inspected. With two folders selected,
                    // size is 2, so checkout-and-delete runs; a single empty folder takes this
                    // path too. A single folder with items falls through to the subtree delete.
                    if (((IStructuredSelection) selection).size() > 1 || children.length == 0) {
                        final VfsObjectSelectionAction deleteAction2 = new CheckoutAndDeleteAction();
                        deleteAction2.setActivePart(action, view);
                        deleteAction2.selectionChanged(action, selection);
                        if (action.isEnabled()) {
                            deleteAction2.run(action);
                        }
                        return;
                    }
                    final VfsObjectSelectionAction deleteAction3 = new DeleteSubtreeAction();
                    deleteAction3.setActivePart(action, view);
                    deleteAction3.selectionChanged(action, selection);
                    if (action.isEnabled()) {
                        deleteAction3.run(action);
                        return;
                    }
                    return;
                } else if (currentObject instanceof IVfsActivity) {
                    final VfsObjectSelectionAction deleteAction4 = new DeleteActivityAction();
                    deleteAction4.setActivePart(action, view);
                    deleteAction4.selectionChanged(action, selection);
                    if (action.isEnabled()) {
                        deleteAction4.run(action);
                    }
                    return;
                }
            }
        }
    }
}
