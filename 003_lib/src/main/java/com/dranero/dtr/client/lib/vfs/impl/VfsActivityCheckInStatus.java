package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.operations.Operation;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityStatus;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;

/**
 * Status of an activity within an operation of a macro (check-in or revert of the activity):
 * message, severity, the operation it came from and the collisions the check-in reported.
 */
public class VfsActivityCheckInStatus implements IVfsActivityStatus {

    private IVfsActivity m_activity;

    private IVfsCollision[] m_collisions;

    private Operation m_operation;

    private String m_message;

    private int m_severity;

    public VfsActivityCheckInStatus(IVfsActivity activity, IVfsCollision[] collisions, Operation operation, String message, int severity) {
        m_activity = activity;
        m_collisions = collisions;
        m_operation = operation;
        m_message = message;
        m_severity = severity;
    }

    public IVfsActivity getActivity() {
        return m_activity;
    }

    public IVfsCollision[] getCollisions() {
        return m_collisions;
    }

    public String getMessage() {
        return m_message;
    }

    public int getSeverity() {
        return m_severity;
    }
}
