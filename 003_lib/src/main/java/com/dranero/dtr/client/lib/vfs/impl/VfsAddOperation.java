/*
 * Creates and checks out each given folder item within an activity, macro-locking each item to
 * this operation before acting on it.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class VfsAddOperation extends VfsOperation {
    /**
     * Read only by the unforced folder branch of perform.
     */
    private int m_depth = 0;
    
    public VfsAddOperation(IVfsActivityRecordedFolderItem[] folderItems, int depth, IVfsActivity activity, boolean forceOperation) {
        super(folderItems, activity, OperationType.ADD_OPERATION, forceOperation);
        m_depth = depth;
    }
    
    public void perform() throws VfsException {
        final int size = m_folderItems.length;
        for (int i = 0; i < size; i++) {
            VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)m_folderItems[i];
            folderItem.setMacroLock(true, this);
            final IVfsActivity activity = m_activity;
            // Forced mode uses one call for files and folders alike and ignores the depth;
            // unforced, a folder is created through its macro path with the stored depth and true,
            // and a file through plain createAndCheckout.
            if(m_forceOperation) {
                folderItem.createAndCheckoutForced(activity);
            } else {
                if(folderItem.asFolder() != null) {
                    ((VfsFolder)folderItem).macroCreateAndCheckout(activity, m_depth, true);
                } else {
                    folderItem.createAndCheckout(activity);    
                }
            }
        }
    }
}
