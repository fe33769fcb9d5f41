package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * Checks in an activity within a macro. "Forced" checks in without uploading the changed file
 * contents first (the check-in action passes its without-upload flag).
 */
public class VfsCheckInOperation extends VfsOperation {

    public VfsCheckInOperation(IVfsActivity activity, boolean forced) {
        super(null, activity, OperationType.CHECKIN_ACTIVITY_OPERATION, forced);
    }

    /**
     * The macro lock and the current operation are set on the activity before the check-in runs,
     * so the activity only queues its check-in for the end of the macro operation.
     */
    public void perform() throws VfsException {
        ((VfsActivity)m_activity).setMacroLock(true);
        ((VfsActivity)m_activity).setOperation(this);
        if (m_forceOperation) {
            m_activity.checkInWithoutUpload();
        } else {
            m_activity.checkIn();
        }
    }
}
