/*
 * A file-system action that also exposes an array of transaction statuses to callers.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.macro.ITransactionStatus;

public interface IMacroAction extends IVfsAction {

    /**
     * @return ITransactionStatus[]
     */
    public abstract ITransactionStatus[] getTransactionStatus();
}
