/*
 * Extends the generic event related-objects contract with one activity and one activity-recorded
 * folder item.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.IEventRelatedObjects;

public interface IVfsCreateAndCheckoutRelatedObjects
    extends IEventRelatedObjects
{
    public IVfsActivity getActivity();

    public IVfsActivityRecordedFolderItem getFolderItem();
}
