/*
 * Posted to the UI thread once VFS work is idle, to end delayed listening on the involved
 * managers. While a modal context is running, it sleeps 100 ms on the UI thread and posts itself
 * again instead of acting. Otherwise it runs StopListeningRunnable under a busy cursor, and that
 * runnable reads this object's managers and caller token.
 */
package com.dranero.dtr.client.eclipse;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;

import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/*pp*/ class BusyWaitRunnable implements Runnable {
    /**
     * Read by StopListeningRunnable, which is why these fields are package-visible.
     */
    final IVersionedFileSystemManager[] involvedManagers;
    final Object caller;
    private final BluebirdActionListener listener;

    /*pp*/ BusyWaitRunnable(BluebirdActionListener listener,
                        IVersionedFileSystemManager[] involvedManagers, Object caller) {
        this.listener = listener;
        this.involvedManagers = involvedManagers;
        this.caller = caller;
    }

    public void run() {
        // while a modal context is running, retry later on the UI thread
        if (ModalContext.getModalLevel() > 0) {
            try {
                BluebirdPlugin.LOCATION.debugT("Sleeping for 100ms");
                // An interrupt only cuts the pause short; the runnable is still posted again.
                Thread.sleep(100);
            }
            catch(InterruptedException ignored) {
            }
            Display.getDefault().asyncExec(this);
            return;
        }
        // showWhile runs the stop loop synchronously with a busy cursor shown on the default
        // display.
        BusyIndicator.showWhile(Display.getDefault(), new StopListeningRunnable(this));
    }
}
