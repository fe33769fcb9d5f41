package com.dranero.dtr.client.lib.vfs;

/**
 * Listener notified about recorded action entries.
 */
public interface IVfsActionRecorderListener {

    /**
     * getInvolvedObject and getDetails on the entry are optional and may return null.
     */
    void logEntry( IVfsActionRecorder.ActionEntry entry );
}
