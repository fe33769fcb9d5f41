package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.macro.IActivityStatus;
import com.dranero.dtr.client.lib.macro.IFolderItemStatus;

    /** It describes the state of downloaded checked-out items and activities. */
public interface IVfsActivityStatus
    extends IActivityStatus
    , IFolderItemStatus
{
    /**
     * Collisions reported with this status, which is both an activity status and a folder-item
     * status.
     */
    public IVfsCollision[] getCollisions();

    public IVfsActivity getActivity();
}
