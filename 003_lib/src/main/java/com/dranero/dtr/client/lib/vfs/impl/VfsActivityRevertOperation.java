/*
 * Reverts a whole activity as an unforced macro operation with no folder items: perform marks the
 * activity macro-locked, registers itself as the activity's current operation, and then undoes the
 * activity's checkouts.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class VfsActivityRevertOperation extends VfsOperation {
    
    public VfsActivityRevertOperation(IVfsActivity activity) {
        super(null, activity, OperationType.REVERT_ACTIVITY_OPERATION, false);
    }
    
    public void perform() throws VfsException {
        ((VfsActivity)m_activity).setMacroLock(true);
        ((VfsActivity)m_activity).setOperation(this);
        m_activity.uncheckout();    
    }
}
