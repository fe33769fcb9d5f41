/*
 * Refreshes the repository tree for the active client. With no file system manager the tree gets
 * an offline placeholder input; a different manager becomes the new input; the same manager is
 * refreshed in place. For the view with the open-activity id, each repository's open activities
 * are reloaded before that in-place refresh.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.eclipse.ui.util.RefreshLogic;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;

import org.eclipse.jface.viewers.ContentViewer;

class RefreshViewRunnable implements Runnable {
    private final RefreshViewAction parent;

    RefreshViewRunnable(RefreshViewAction parent) {
        this.parent = parent;
    }

    public void run() {
        ContentViewer tree = parent.view.m_repositoryViewer.getTreeViewer();
        Object oldInput = tree.getInput();
        IClient activeClient = Configuration.getConfiguration().getActiveClient();
        IVersionedFileSystemManager systemManager = parent.view.getVfsManager(activeClient);
        // A null manager switches the tree to the offline placeholder and skips every refresh step
        // below.
        if (systemManager == null) {
            parent.view.m_repositoryViewer.getTreeViewer().setInput(new OfflineModeTreeInput());
            return;
        }
        // The input is set only when there is none yet or the manager differs from the current
        // one; otherwise the existing input is kept and refreshed.
        if ((oldInput == null) || (!oldInput.equals(systemManager))) {
            parent.view.m_repositoryViewer.setInput(systemManager);
        } else {
            if (parent.view.m_viewId.equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView")) {
                try {
                    IVersionedFileSystemManager fsMgr = parent.view.getCurrentVfsManager();
                    IVfsRepository[] repositories = fsMgr.getRepositories();
                    for (int i = 0; i < repositories.length; i++) {
                        repositories[i].refreshOpenActivitiesFromRepository();
                    }
                } catch (VfsException x) {
                    // An error from one repository ends the activity reload loop but is only
                    // reported; the tree refresh below still runs.
                    parent.view.showErrorMessage(x.getMessage());
                    LogUtil.logCaughtException(RepositoryView.LOCATION, x);
                } catch (IllegalStateException x) {
                    parent.view.showErrorMessage(x.getMessage());
                    Logbook.getErrorChapter().println(x.getMessage());
                }
            }
            // The refresh flag is true only for the duration of the viewer refresh.
            RefreshLogic.setRefresh(true);
            parent.view.m_repositoryViewer.refresh();
            RefreshLogic.setRefresh(false);
        }
    }
}
