/*
 * Callbacks told when a versioned file system manager is created or released.
 */
package com.dranero.dtr.client.lib.vfs;

public interface IVfsManagerListener {
    
    void released(IVersionedFileSystemManager managerThatWasReleased);
    void created(IVersionedFileSystemManager managerThatWasCreated);
   
}
