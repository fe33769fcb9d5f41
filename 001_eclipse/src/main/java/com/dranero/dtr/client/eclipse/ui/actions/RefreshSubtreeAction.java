/*
 * Refreshes the repository state and child list of the selected folder items on the calling
 * thread, under a busy cursor. A selected file stands for its parent folder, so refreshing is
 * applied to folders. After each item, the repository tree redraws that item and its descendants
 * when the target part is a RepositoryView. A failure on one item is reported and logged without
 * stopping the remaining items.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class RefreshSubtreeAction extends VfsObjectSelectionAction {
    private static final Location LOCATION = Location.getLocation(RefreshSubtreeAction.class);

    protected boolean allowedMultipleSelection()
    {
        return true;
    }

	protected boolean isEnabled(IStructuredSelection selection) {

        // Enabled only if every element is a folder item; an empty selection passes the loop and
        // leaves the action enabled.
        for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
		    Object item = iter.next();
		    if (!(item instanceof IVfsFolderItem)) {
		       return false;
		    }
		}
		return true;
	}

	protected boolean runWithinWorkerThread() {

		return false;
	}

	protected void execute(final IStructuredSelection selection,  IAction action, IVfsProgressMonitor workerThreadMonitor) {
		BusyIndicator.showWhile(
	        Display.getDefault(),
	        new Runnable() {
              public void run()
              {
                for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
                    IVfsFolderItem item = (IVfsFolderItem) iter.next();
                    try {
                        // A file is replaced by its parent when the parent is a generic folder;
                        // for example, selecting A.java in folder src refreshes src. Items that
                        // end up as neither are skipped.
                        if (item.asFile() != null && item.getParent().asGenericFolder() != null) {
                        	item = item.getParent();
                        }
                        if (item.asGenericFolder() != null) {
                            // State is refreshed before the child list is reloaded.
                            item.asGenericFolder().refreshState();
                            item.asGenericFolder().refreshFolderItems();
                        }
                    } catch (VfsException x) {
                        showErrorMessage("Error occured during refreshing repository item: " + item.getName());
                        LogUtil.logCaughtException(LOCATION, x);                   
                    }
                  
                    // Runs even after a refresh error and redraws the tree node for the item,
                    // which may already have been replaced by its parent; m_targetPart is
                    // inherited from the base class.
                    if (m_targetPart instanceof RepositoryView) {
                       ((RepositoryView)m_targetPart).getRepositoryTreeViewer().getTreeViewer().refresh(item, true);
                    }
                }
              }
		    }
		);
	}
}
