/*
 * Opens the local file system location of a single selected folder item with the platform's
 * default application. The action is enabled only when the item has a local file that exists. For
 * a file, execute opens the containing folder instead. A failure to get that parent is written to
 * the error logbook and the trace location, and the user sees no message.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.Platform;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ShowInExplorerAction extends VfsObjectSelectionAction {

    private static final Location LOCATION = Location.getLocation(ShowInExplorerAction.class);

    protected boolean allowedMultipleSelection() {
        return false;
    }

    protected boolean isEnabled(IStructuredSelection selection) {
        Object item = selection.getFirstElement();
        // The local file is checked for both presence and existence, so items that are only known
        // remotely never enable the action.
        if (item instanceof IVfsFolderItem
            && ((IVfsFolderItem) item).getLocalFile() != null
            && ((IVfsFolderItem) item).getLocalFile().exists()) {
            return true;
        }
        return false;
    }

    protected boolean runWithinWorkerThread() {
        return false;
    }

    protected void execute(IStructuredSelection selection,
                           IAction action,
                           IVfsProgressMonitor workerThreadMonitor) {
        IVfsFolderItem folderItem = (IVfsFolderItem) selection.getFirstElement();
        // A non-null asFile marks the item as a file, so it is replaced by its parent and the
        // folder is opened instead of the file itself.
        if (folderItem.asFile() != null) {
            try {
                folderItem = folderItem.getParent();
            } catch (VfsException x) {
                Logbook.getErrorChapter().println("Getting parent folder for file \""
                                                  + folderItem.getName()
                                                  + "\" failed.");
                LogUtil.logCaughtException(LOCATION, x);
                return;
            }
        }
        // The item's local path is handed to the platform, which picks the default application for
        // it.
        Platform.getPlatform().openWithDefaultApplication(folderItem.getLocalPath());
    }
}
