/*
 * Un-checks-out each given folder item that is checked out, within the operation's activity, or
 * without one when the activity is null. Before each uncheckout, the item is macro-locked to this
 * operation.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;

public class VfsRevertOperation extends VfsOperation {

    public VfsRevertOperation(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity) {
        // A revert is never forced.
        super(folderItems, activity, OperationType.REVERT_OPERATION, false);
    }

    public void perform() throws VfsException {
        IVfsActivityRecordedFolderItem folderItem;
        // The item array must be non-null here; subclasses may fill it before they call this
        // method.
        for (int i = 0; i < m_folderItems.length; i++) {
            folderItem = m_folderItems[i];
//          items that are not checked out are skipped
            if (folderItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                ((VfsActivityRecordedFolderItem)folderItem).setMacroLock(true, this);
                // Items that expose themselves as folders are cast to the folder interface so that
                // the folder's uncheckout is used; other items use their own.
                if (folderItem.asFolder() != null) {
                    if (m_activity == null) {
                        ((IVfsFolder)folderItem).uncheckout();
                    } else {
                        ((IVfsFolder)folderItem).uncheckout(m_activity);
                    }
                } else {
                    // A null activity selects the uncheckout overload that takes no activity.
                    if (m_activity == null) {
                        folderItem.uncheckout();
                    } else {
                        folderItem.uncheckout(m_activity);
                    }

                }
            }
        }

    }

}
