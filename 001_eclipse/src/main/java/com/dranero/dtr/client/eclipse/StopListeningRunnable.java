/*
 * Runs under a busy cursor and ends delayed listening on every manager held by its
 * BusyWaitRunnable. It passes the caller token each manager received earlier through
 * willCallStopDelayedListening, so every announced stop is carried out with the matching token.
 */
package com.dranero.dtr.client.eclipse;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;

/*pp*/ class StopListeningRunnable implements Runnable {
    private final BusyWaitRunnable runnable;

    /*pp*/ StopListeningRunnable(BusyWaitRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        BluebirdPlugin.LOCATION.debugT("_actionListener.(UI.asyncExec).run");
        for (int i = 0; i < runnable.involvedManagers.length; ++i) {
            IVersionedFileSystemManager involvedManager = runnable.involvedManagers[i];
            BluebirdPlugin.LOCATION.debugT("_actionListener.(UI.asyncExec).stopDelayedListening for manager " + involvedManager);
            involvedManager.stopDelayedListening(runnable.caller);
        }
    }
}
