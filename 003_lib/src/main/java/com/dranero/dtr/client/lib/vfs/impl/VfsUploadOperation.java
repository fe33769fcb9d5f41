/*
 * Uploads a batch of activity-recorded folder items as one operation. Duplicate items are
 * collapsed once, before either perform or getFolderItems reads the array. Unless the operation is
 * forced, the array is then narrowed to the list that VfsActivityRecordedFolderItem chooses. Each
 * remaining item is macro-locked by this operation, and then either its file content or its folder
 * is uploaded.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class overrides VfsOperation for the UPLOAD-Operation type where some
 * special handling is necessary.
 * 
 */
public class VfsUploadOperation extends VfsOperation {

    /**
     * Set after the first duplicate collapse, so later calls from perform or getFolderItems leave
     * m_folderItems unchanged.
     */
    private boolean m_replacedFusionMembers;

    public VfsUploadOperation(IVfsActivityRecordedFolderItem[] folderItems, boolean forced) {
        super(folderItems, null, OperationType.UPLOAD_OPERATION, forced);
    }

    private void updateFolderItems() {
        if (m_replacedFusionMembers) {
            return;
        }

        // Items that are equal by equals and hashCode become one entry, and the new array follows
        // HashSet order, not input order.
        Set compactedFolderItems = new HashSet();
        for (int i = 0; i < m_folderItems.length; i++) {
            compactedFolderItems.add(m_folderItems[i]);
        }

        m_folderItems = (IVfsActivityRecordedFolderItem[]) compactedFolderItems
                .toArray(new IVfsActivityRecordedFolderItem[compactedFolderItems.size()]);

        m_replacedFusionMembers = true;
    }

    public void perform() throws VfsException {

        updateFolderItems();

        boolean isUploadSuccessful = false;

        if (!m_forceOperation) {
            List itemsToUpload = new ArrayList();

            // The returned boolean seeds isUploadSuccessful, and m_folderItems is replaced by
            // whatever was put into itemsToUpload.
            isUploadSuccessful = VfsActivityRecordedFolderItem.getFolderItemsToUpload(m_folderItems, itemsToUpload);

            m_folderItems = (IVfsActivityRecordedFolderItem[]) itemsToUpload
                    .toArray(new IVfsActivityRecordedFolderItem[itemsToUpload.size()]);
        }

        for (int i = 0; i < m_folderItems.length; i++) {
            IVfsActivityRecordedFolderItem folderItem = m_folderItems[i];

            ((VfsActivityRecordedFolderItem) folderItem).setMacroLock(true, this);

            if (folderItem.asFile() != null) {
                isUploadSuccessful = ((VfsFile) folderItem).pureUnconditionalFileUpload();
            }
            else if (folderItem.asFolder() != null) {
                folderItem.forceUpload();
                isUploadSuccessful = true;
            }

            // Holds this item's result, or the previous value when the item is neither file nor
            // folder; false aborts the loop, leaving later items unsent.
            if (!isUploadSuccessful) {
                String msg = "Uploading file failed";

                throw new VfsException(msg + ": " + folderItem.getName());
            }
        }
    }

    public List getFolderItems() {
        // Collapses duplicates first, so callers see the same items perform would upload.
        updateFolderItems();
        return super.getFolderItems();
    }
}
