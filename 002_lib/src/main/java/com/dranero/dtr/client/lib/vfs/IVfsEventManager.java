/*
 * Runs a batched event runnable while reporting to a progress monitor.
 */
package com.dranero.dtr.client.lib.vfs;

public interface IVfsEventManager {
    
    void run(IVfsBatchedEventRunnable runnable, IVfsBasicProgressMonitor monitor) throws VfsException;
    
}
