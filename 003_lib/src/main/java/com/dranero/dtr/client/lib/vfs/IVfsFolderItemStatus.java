package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.macro.IFolderItemStatus;

    /** An enhanced status object which reference its base {@link
        IVfsActivityRecordedFolderItem}. */
public interface IVfsFolderItemStatus
    extends IFolderItemStatus
{
    /**
     * The activity-recorded folder item this status was created for.
     */
    public IVfsActivityRecordedFolderItem getAssociatedFolderItem();
}
