/*
 * Lets the user cancel a running VFS action with the Escape key: on ESC it calls interrupt on the
 * shared VfsActionManager, logs a warning and shows it on the monitor's status line.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Listener for the escape key
 */
class EscapeKeyListener extends KeyAdapter {

    /**
     * The monitor that registers this listener and receives the warning text.
     */
    private final WorkerThreadProgressMonitor monitor;

    /**
     * Constructor
     */
    EscapeKeyListener(WorkerThreadProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
        if (e.character == SWT.ESC) {
            VfsActionManager.getInstance().interrupt();
            Logbook.getWarnChapter(Logbook.BOTH).println("Interrupting...");
            monitor.setMessageOnStatusLine("Interrupting...", IMessageProvider.WARNING);
        }
    }
}
