/*
 * Callback interface for progress and cancellation of long operations. The constant adaptor serves
 * callers that need a monitor but ignore progress.
 */
package com.dranero.dtr.client.lib.vfs;

/**
 * Receives progress notifications of long running operations.
 */
public interface IVfsBasicProgressMonitor {


    /**
     * Shared no-op instance. setCanceled is ignored, so isCanceled always returns false and
     * getCancellationReason always returns null; work given this monitor can never be cancelled
     * through it.
     */
    IVfsBasicProgressMonitor BasicProgressMonitorAdaptor = new IVfsBasicProgressMonitor() {
        public void onTaskBegin( String taskName, int expectedSubtasks ) {
        }

        public void onTaskEnd() {
        }

        public void onProgress( int percent ) {
        }

        public void onSubTaskBegin( String subTask ) {
        }

        public void setTaskName( String name ) {
        }

        public void enableCancellation( boolean enable ) {
        }

        public boolean isCanceled() {
            return false;
        }

        public String getCancellationReason() {
            return null;
        }

        public void setCanceled( boolean cancelled, String reason ) {
        }
    };

    void onTaskBegin( String taskName, int expectedSubtasks );
    void onTaskEnd();
    void onProgress( int percent );
    void onSubTaskBegin( String subTask );
    void setTaskName( String name );
    void enableCancellation( boolean enable);
    boolean isCanceled();
    String getCancellationReason();
    void setCanceled( boolean cancelled, String reason);

}
