package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders.VfsFolderLabelProvider;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * Labels folder items in selection lists by their browse path, which tells apart items of the
 * same name (for example workspaces of different components); the image is the tree's.
 */
class FolderItemLabelProvider extends VfsFolderLabelProvider {

    public String getText(Object element) {
        if (element instanceof IVfsFolderItem) {
            try {
                return ((IVfsFolderItem) element).getBrowsePath();
            } catch (VfsException x) {
                LogUtil.logCaughtException(RepositoryView.LOCATION, x);
            }
        }
        return super.getText(element);
    }
}
