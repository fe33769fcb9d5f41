/*
 * Checks out each given folder item for add-or-edit within an activity, after macro-locking the
 * item to this operation. The forced flag selects the forced checkout method, and the depth and
 * exclusive flag are passed unchanged to either method.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class VfsAddEditOperation extends VfsOperation {
    private boolean m_exclusive;
    private int m_depth;
    public VfsAddEditOperation (IVfsActivityRecordedFolderItem[] folderItems, int depth, IVfsActivity activity, boolean exclusive,  boolean forceOperation) {
        super(folderItems, activity, OperationType.ADD_EDIT_OPERATION, forceOperation);
        m_exclusive = exclusive;
        m_depth = depth;
    }

    public void perform() throws VfsException {
        int size = m_folderItems.length;
        for (int i = 0; i < size; i++) {
            IVfsActivityRecordedFolderItem folderItem = m_folderItems[i];
            ((VfsActivityRecordedFolderItem)folderItem).setMacroLock(true, this);
            // The same branch is taken for every element, because the forced flag is fixed when
            // the operation is constructed.
            if(m_forceOperation) {
                ((VfsActivityRecordedFolderItem)folderItem).checkOutForAddEditForced(m_activity, m_depth, m_exclusive);
            } else {
                ((VfsActivityRecordedFolderItem)folderItem).checkOutForAddEdit(m_activity, m_depth, m_exclusive);
            }
        }
    }
}
