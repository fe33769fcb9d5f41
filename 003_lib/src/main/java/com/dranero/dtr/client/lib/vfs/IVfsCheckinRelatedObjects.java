/*
 * Extends the generic event related-objects contract with access to one activity.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.IEventRelatedObjects;

public interface IVfsCheckinRelatedObjects
    extends IEventRelatedObjects
{
    public IVfsActivity getActivity();
}
