/*
 * Callbacks that report how a collision on a folder item was handled: for integrate collisions, a
 * discarded version or a new merge version; for checkin collisions, whether the active or the
 * local version was accepted.
 */
package com.dranero.dtr.client.lib.vfs;

public interface IVfsCollisionListener {

    void versionOnIntegrateCollisionDiscarded(IVfsActivityRecordedFolderItem item, IVfsIntegrateCollision collision, IVfsVersion source);
    void mergeVersionOnIntegrateCollisionCreated(IVfsActivityRecordedFolderItem item, IVfsIntegrateCollision collision);
    void activeVersionAccepted(IVfsActivityRecordedFolderItem item, IVfsCheckinCollision collision);
    void localVersionAccepted(IVfsActivityRecordedFolderItem item, IVfsCheckinCollision collision);
}
