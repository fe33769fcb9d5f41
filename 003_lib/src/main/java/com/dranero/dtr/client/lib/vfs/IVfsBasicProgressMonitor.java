package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.Logbook;

import java.io.PrintStream;

public interface IVfsBasicProgressMonitor
{
    /**
     * Passed as totalWork to onTaskBegin when the amount of work is not known in advance. Being
     * negative, it cannot be mistaken for a real count.
     */
    public final static int UNKNOWN_TOTAL_WORK = -1;

        /** Called at the beginning of the task.
            @param taskName practical name of the task that is about to begin.
            If the parameter is <code>null</code>, it will be ignored and it
            is expected that previously set taskName, for instance,
            by a call to setTaskName() is still appropriate.
            @param totalWork total quantity of work to be accomplished.
         */
    void onTaskBegin(String taskName, int totalWork);

        /** Called at the end of the task. */
    public void onTaskEnd();

        /** Call this method to report the progress.
            Periodic calls are quite appreciated.
            @param completedWork quantity of work completed after the last call
            of this method (such as onTaskBegin(String, int)). Can be
            reported zero.
         */
    void onProgress(int completedWork);

        /** Call this method to report name of the sub-task that is about to
         *  begin.
         */
    void onSubTaskBegin(String subTaskName);

    public void setTaskName(String taskName);

    /**
     * Named aliases for the boolean arguments of enableCancellation and setCanceled, so call sites
     * read as words instead of bare true or false.
     */
    public final static boolean CANCELLATION_ENABLED = true;

    public final static boolean CANCELLATION_DISABLED = false;

    public void enableCancellation(boolean enable);

    public final static boolean CANCELED = true;

    public final static boolean NOT_CANCELED = false;

        /** After the monitor was canceled once, it stays canceled until
         *  setCanceled( boolean, String ) is called with NOT_CANCELED argument. */
    public boolean isCanceled();

        /** In case that setCanceled( boolean, String ) was called with CANCELED
         *  argument and user specified non-null reason, the reason is returned here.
         */
    public String getCancellationReason();

        /** Call this method if you want to terminate the progress reporting
            and the calling operation. */
    public void setCanceled( boolean canceled, String cancellationReason );

    /**
     * Does nothing. isCanceled is always false and the reason is always null, even after
     * setCanceled(CANCELED, ...), so no operation can be stopped through it.
     */
    public static final IVfsBasicProgressMonitor BasicProgressMonitorAdaptor =
        new IVfsBasicProgressMonitor() {

            public void onTaskBegin(String taskName, int totalWork) {}

            public void onTaskEnd() {}

            public void onProgress(int completedWork) {}

            public void onSubTaskBegin(String subTaskName) {}

            public void setTaskName(String taskName) {}

            public void enableCancellation(boolean enabled) {}

            public boolean isCanceled() { return false; }

            public String getCancellationReason() { return null; }

            public void setCanceled(boolean canceled, String cancellationReason) {}
        };

    /**
     * Writes every call as one line to the Logbook info chapter. It is a single shared instance,
     * so its fields hold the state of whichever task called onTaskBegin last.
     */
    public static final IVfsBasicProgressMonitor ProgressMonitorIntoLogbook =
        new IVfsBasicProgressMonitor() {

            // The chapter stream is fetched once, when the constant is created, and reused for
            // every line.
            private PrintStream m_logbookInfoChapter = Logbook.getInfoChapter();
            private String m_taskName;
            private int m_totalWork;
            private int m_completedWorkItems;
            private String m_subTask;
            private boolean m_taskEnded = true;
            private boolean m_cancellationEnabled = CANCELLATION_DISABLED;
            private boolean m_canceled = NOT_CANCELED;
            private String m_cancellationReason;
            private String m_prefix = "Progress monitor: ";

            private void clearPreviousState()
            {
                m_taskName = null;
                m_totalWork = 0;
                m_completedWorkItems = 0;
                m_subTask = null;
                m_taskEnded = false;
                m_cancellationEnabled = CANCELLATION_DISABLED;
                m_canceled = NOT_CANCELED;
                m_cancellationReason = null;
            }

            public void onTaskBegin(String taskName, int totalWork)
            {
                // Runs before the new name and total are stored. A cancel left over from the
                // previous task is dropped, and cancellation starts disabled for every new task.
                String previousTaskName = m_taskName;
                clearPreviousState();
                m_taskName = ( taskName != null ) ? taskName : previousTaskName;
                m_totalWork = totalWork;
                m_logbookInfoChapter.println( m_prefix + "Begin of task: " + m_taskName + " (total work: " + m_totalWork + ")" );
            }

            public void onTaskEnd()
            {
                m_taskEnded = true;
                m_logbookInfoChapter.println( m_prefix + "End of task: " + m_taskName );
            }

            public void onProgress(int completedWork)
            {
                m_completedWorkItems = completedWork;
                m_logbookInfoChapter.println( m_prefix + "Completed work items: " + m_completedWorkItems );
            }

            public void onSubTaskBegin(String subTaskName)
            {
                m_subTask = subTaskName;
                m_logbookInfoChapter.println( m_prefix + "Begin of sub-task: " + m_subTask );
            }

            public void setTaskName(String taskName)
            {
                m_taskName = taskName;
                m_logbookInfoChapter.println( m_prefix + "Task name was set: " + taskName );
            }

            public void enableCancellation(boolean enable)
            {
                m_cancellationEnabled = enable;
                m_logbookInfoChapter.println( m_prefix + (m_cancellationEnabled ? "Cancellation was enabled" : "Cancellation was disabled") );
                // Disabling cancellation also clears any pending cancel and its reason.
                if ( !m_cancellationEnabled )
                {
                    m_canceled = NOT_CANCELED;
                    m_cancellationReason = null;
                }
            }

            // Each query writes a log line, so an operation that polls often produces one line per
            // poll.
            public boolean isCanceled()
            {
                m_logbookInfoChapter.println( m_prefix + "Operation asks if it was canceled: " + m_canceled );
                return m_canceled;
            }

            public String getCancellationReason()
            {
                m_logbookInfoChapter.println( m_prefix + "Operation asks for cancellation reason: " + m_cancellationReason );
                return m_cancellationReason;
            }

            public void setCanceled(boolean canceled, String cancellationReason)
            {
                // m_cancellationEnabled is not consulted here, so a cancel is recorded even while
                // cancellation is disabled.
                m_canceled = canceled;
                // The reason is kept only while canceled. Resetting to NOT_CANCELED drops it, and
                // a null reason leaves only the state in the log line.
                if ( !m_canceled )
                {
                    m_cancellationReason = null;
                }
                else
                {
                    m_cancellationReason = cancellationReason;
                }
                m_logbookInfoChapter.println( m_prefix + (m_canceled ? "Operation is canceled" : "Cancellation of operation is reset")
                                            + (m_cancellationReason != null ? ", reason: " + m_cancellationReason : "") );
            }
        };

}
