package com.dranero.dtr.client.lib.deltavlib.xcm;

public class CollectionSynchronizerOptions {
    /**
     * False keeps the server's wait times after a failure, favoring a consistent collection. True
     * skips the waits, but the collection may be left inconsistent.
     */
    private boolean m_ensureFinished = false;
    
    /**
     * Controls the behavior when synchronization is aborted because of an error.
     * <p>
     * In order to provide a consistent state of a collection it is possible either
     * to ensure a completely finished synchronization progress by having no wait times
     * or to end a synchronization progress after the statement in which the error occurred.
     * <p>
     * <i>false (default):</i> The kernel-service waits after a failed synchronization except
     * if the failure was caused by bad parameters. The wait time depends on the configuration
     * of the running repository (deltaVSynchronizerMinDelay, deltaVSynchronizerMaxDelay) and
     * the number of performed executions.<br>
     *
     * <i>true:</i> The kernel-service skips any wait times. However, the result may be not
     * a consistent collection state.
     * @Default false
     */
    public boolean getEnsureFinished() {
      return m_ensureFinished;
    }
    
    /**
     * @see #getEnsureFinished()
     */
    public void setEnsureFinished(boolean aFlag) {
      m_ensureFinished = aFlag;
    }
}
