/*
 * Immutable record of the result of an operation on one activity-recorded folder item. It holds a
 * message, an integer severity, the operation and an optional longer description. All values are
 * set in the constructors and only read afterwards.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.operations.Operation;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemStatus;

public class VfsFolderItemStatus implements IVfsFolderItemStatus {

    private String m_message;

    private String m_ErrorDescription;

    private int m_severity;

    private Operation m_operation;

    private IVfsActivityRecordedFolderItem m_folderItem;

    /**
     * Leaves the description null, so getDescription returns null for a status built this way.
     */
    public VfsFolderItemStatus (IVfsActivityRecordedFolderItem folderItem, Operation opn, String message, int severity) {
        m_message = message;
        m_severity = severity;
        m_operation = opn;
        m_folderItem = folderItem;
    }


    /**
     * Same as the four-argument form, but also stores a description that getDescription returns.
     */
    public VfsFolderItemStatus (IVfsActivityRecordedFolderItem folderItem, Operation opn, String completeErrorMessage, int severity, String descritption) {
        m_message = completeErrorMessage;
        m_severity = severity;
        m_operation = opn;
        m_folderItem = folderItem;
        m_ErrorDescription = descritption;

    }

    public String getMessage() {

        return m_message;
    }

    public int getSeverity() {
        return m_severity;
    }

    public IVfsActivityRecordedFolderItem getAssociatedFolderItem() {
        return m_folderItem;
    }

    public String getDescription() {
        return m_ErrorDescription;
    }
}
