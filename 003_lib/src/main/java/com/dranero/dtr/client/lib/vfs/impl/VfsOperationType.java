/*
 * Maps macro operation types onto VFS action types.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.VfsActionType;

public class VfsOperationType extends OperationType {

    public VfsOperationType(String name) {
        super(name);
    }

    /**
     * Compares by identity against the known constants. Add-and-edit and plain add both give ADD,
     * both revert kinds give UNCHECKOUT and both upload kinds give UPLOAD. EDIT_OPERATION gives
     * EDIT, and any other type, null included, gives UNSPECIFIED.
     */
    public static VfsActionType getCorrespondingVfsActionType(OperationType operationType) {

        if (OperationType.ADD_EDIT_OPERATION == operationType || OperationType.ADD_OPERATION == operationType) {
            return VfsActionType.ADD;
        }
        if (OperationType.EDIT_OPERATION == operationType) {
            return VfsActionType.EDIT;
        }
        if (OperationType.CHECKIN_ACTIVITY_OPERATION == operationType) {
            return VfsActionType.CHECKIN;
        }
        if (OperationType.DELETE_OPERATION == operationType) {
            return VfsActionType.DELETE;
        }
        if (OperationType.REVERT_ACTIVITY_OPERATION == operationType ||
            OperationType.REVERT_OPERATION == operationType) {
            return VfsActionType.UNCHECKOUT;
        }
        if (OperationType.UPLOAD_ACTIVITY_OPERATION == operationType ||
            OperationType.UPLOAD_OPERATION == operationType) {
            return VfsActionType.UPLOAD;
        }

        return VfsActionType.UNSPECIFIED;
    }
}
