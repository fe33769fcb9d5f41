package com.dranero.dtr.client.lib.vfs;

/**
 * Special version collision class for collisions during checkin.
 * This interface has publication function for UI, command execution methods
 * on collisions have to be invoked by client.
 */
public interface IVfsCheckinCollision extends IVfsCollision {


    /**
     * Perform all actions to adjust the local file system structure to allow
     * merging the existing active local repository item with the existing remote version.
     */
    void uncheckoutCollidingVersion() throws VfsException;

    /**
     * Accepts colliding version as new successor of our checked-out version.
     * This is possible, but may not be accurate if colliding version was an ancestors of our checked-out version.
     * This operation cannot be undone.
     * <b><i>
     * Caution: <i>Has to be followed by a {@link #uncheckoutCollidingVersion()} with this local repository item and
     * the next refresh reflecting the changes made by other version available.</i></b>
     */
    void acceptCollidingVersion() throws VfsException;

    /**
     * Accepts the active version.
     */
    void acceptActiveVersion() throws VfsException;


    /**
     * @return the folder item of the colliding version
     */
    IVfsFolderItem getFolderItemForCollidingVersion();
}
