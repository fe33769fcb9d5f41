/*
 * Reacts to VFS activity by switching a manager's delayed listening on when it becomes busy and
 * off again once all work is idle. On idle it first registers itself as the caller token with
 * every involved manager. It then posts a BusyWaitRunnable to the UI thread, which ends in
 * StopListeningRunnable passing that same token back to stopDelayedListening.
 */
package com.dranero.dtr.client.eclipse;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionListener;

import org.eclipse.swt.widgets.Display;

/*pp*/ class BluebirdActionListener implements IVfsActionListener {
    private final BluebirdPlugin owner;

    /*pp*/ BluebirdActionListener(BluebirdPlugin owner) {
        this.owner = owner;
    }

    public void onBusy(IVersionedFileSystemManager involvedManager) {
        BluebirdPlugin.LOCATION.debugT("_actionListener.onBusy: calling startDelayedListening on manager " + involvedManager);
        involvedManager.startDelayedListening();
    }

    public void onIdle(IVersionedFileSystemManager[] involvedManagers) {
        BluebirdPlugin.LOCATION.debugT("_actionListener.onIdle");
        // The same object is later handed to stopDelayedListening, so each manager can match the
        // stop to this announcement.
        Object caller = this; // token identifying who will call stopDelayedListening
        for (int i = 0; i < involvedManagers.length; ++i) {
            IVersionedFileSystemManager involvedManager = involvedManagers[i];
            involvedManager.willCallStopDelayedListening(caller);
        }
        // asyncExec returns at once, so stopping happens later on the UI thread, not in the
        // caller's thread.
        Display.getDefault().asyncExec(new BusyWaitRunnable(this, involvedManagers, caller));
    }
}
