package com.dranero.dtr.client.lib.vfs;

import java.lang.reflect.InvocationTargetException;

/**
 * Interface for runnable objects that can be run in one batch.
 */
public interface IVfsBatchedEventRunnable {


    /**
     * @param progressMonitor Interface for notifying any progress.
     */
    void run( IVfsBasicProgressMonitor progressMonitor ) throws InvocationTargetException;
}
