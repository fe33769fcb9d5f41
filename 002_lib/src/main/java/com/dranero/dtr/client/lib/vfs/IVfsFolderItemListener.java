package com.dranero.dtr.client.lib.vfs;

/**
 * Contains event callback methods for interested subscribers.
 */
public interface IVfsFolderItemListener {

    /**
     * Is carried out when the local state of the item changed.
     */
    void locationStateChanged(IVfsFolderItem vfsFolderItem, VfsFolderItemLocationState state);

    /**
     * Is carried out when the activity state of the item changed.
     */
    void activityStateChanged(IVfsActivityRecordedFolderItem item, VfsFolderItemActivityState state);

    /**
     * Is carried out when the contents of a folder item changed.
     */
    void itemsAddedOrRemoved(IVfsGenericFolder vfsGenericFolder);
}
