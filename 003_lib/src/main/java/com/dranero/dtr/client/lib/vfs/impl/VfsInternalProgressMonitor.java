/*
 * Wraps a progress monitor supplied by the caller: each callback is forwarded to it, while the
 * task name, work counts, subtask, end flag and cancellation state are also kept here.
 * Cancellation is decided here, first from the thread's interrupt flag and then from the wrapped
 * monitor, and only while cancellation is enabled. A shared do-nothing instance forms the bottom
 * of the event manager's monitor stack.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;

// wraps an external progress monitor and keeps a copy of its state
public class VfsInternalProgressMonitor implements IVfsBasicProgressMonitor {
    private IVfsBasicProgressMonitor m_externalProgressMonitor;

    private String m_taskName;

    private int m_totalWork;

    private int m_completedWorkItems;

    private String m_subTask;

    /**
     * Starts true, so a monitor that never began a task counts as ended; onTaskBegin sets it to
     * false through the reset.
     */
    private boolean m_taskEnded = true;

    private boolean m_cancellationEnabled = false;

    private boolean m_canceled = false;

    private String m_cancellationReason;

    /**
     * Called at the start of each task so that no state from the previous task carries into the
     * new one; it also turns cancellation off until it is enabled again.
     */
    private void clearPreviousState() {
        m_taskName = null;
        m_totalWork = 0;
        m_completedWorkItems = 0;
        m_subTask = null;
        m_taskEnded = false;
        m_cancellationEnabled = false;
        m_canceled = false;
        m_cancellationReason = null;
    }

    VfsInternalProgressMonitor(IVfsBasicProgressMonitor externalProgressMonitor) {
        m_externalProgressMonitor = externalProgressMonitor;
    }

    public void onTaskBegin(String name, int totalWork) {
        clearPreviousState();
        m_taskName = name;
        m_totalWork = totalWork;
        m_externalProgressMonitor.onTaskBegin(name, totalWork);
    }

    public void onTaskEnd() {
        m_taskEnded = true;
        m_externalProgressMonitor.onTaskEnd();
        // Thread.interrupted clears the current thread's interrupt flag, so an interrupt left over
        // from this task is not read as cancellation of a later one.
        Thread.interrupted();
    }

    public void onProgress(int completedWork) {
        m_completedWorkItems = completedWork;
        m_externalProgressMonitor.onProgress(completedWork);
    }

    public void onSubTaskBegin(String name) {
        m_subTask = name;
        m_externalProgressMonitor.onSubTaskBegin(name);
    }

    public void setTaskName(String name) {
        m_taskName = name;
        m_externalProgressMonitor.setTaskName(name);
    }

    public void enableCancellation(boolean cancellationEnabled) {
        // Clears any cancel state before the flag is turned off, because setCanceled does nothing
        // once cancellation is disabled.
        if (!cancellationEnabled)
            setCanceled(false, null);

        m_cancellationEnabled = cancellationEnabled;
        m_externalProgressMonitor.enableCancellation(cancellationEnabled);
    }

    public void checkIfCanceledAndNotify() {
        if (m_cancellationEnabled) {
            // Thread.interrupted also clears the flag, so an interrupt is read once and then kept
            // in m_canceled; without an interrupt, the wrapped monitor's answer is copied.
            if (Thread.interrupted())
                setCanceled(true, "Operation was interrupted (e.g. by ESC or CANCEL button)");
            else
                m_canceled = m_externalProgressMonitor.isCanceled();
        }
    }

    /**
     * Polls on every call, so the answer can change between calls; with cancellation disabled it
     * returns the last stored value.
     */
    public boolean isCanceled() {
        checkIfCanceledAndNotify();
        return m_canceled;
    }

    public String getCancellationReason() {
        // While cancellation is enabled, the reason is refreshed from the wrapped monitor, and
        // that replaces any reason set here, including the interrupt message.
        if (m_cancellationEnabled)
            m_cancellationReason = m_externalProgressMonitor.getCancellationReason();
        return m_cancellationReason;
    }

    public void setCanceled(boolean isCanceled, String reason) {
        // Ignored while cancellation is disabled; un-canceling always drops the reason, so
        // setCanceled(false, "x") stores null and forwards null.
        if (!m_cancellationEnabled)
            return;

        m_canceled = isCanceled;
        if (!m_canceled)
            m_cancellationReason = null;
        else
            m_cancellationReason = reason;

        m_externalProgressMonitor.setCanceled(m_canceled, m_cancellationReason);
    }

    /**
     * Overrides every public callback with a no-op and reports never canceled with no reason, so
     * the wrapped basic adaptor is never called and code holding this instance needs no null
     * checks.
     */
    static final VfsInternalProgressMonitor InternalProgressMonitorAdaptor = new VfsInternalProgressMonitor(IVfsBasicProgressMonitor.BasicProgressMonitorAdaptor) {
        public void onTaskBegin(String name, int totalWork) {}
        public void onTaskEnd() {}
        public void onProgress(int completedWork) {}
        public void onSubTaskBegin(String name) {}
        public void setTaskName(String name) {}

        public void enableCancellation(boolean cancellationEnabled) {}
        public void checkIfCanceledAndNotify() {}

        public boolean isCanceled() {
            return false;
        }

        public String getCancellationReason() {
            return null;
        }

        public void setCanceled(boolean isCanceled, String reason) {}
    };
}
