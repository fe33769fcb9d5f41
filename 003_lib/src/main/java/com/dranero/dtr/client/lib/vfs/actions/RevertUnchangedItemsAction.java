/*
 * Reverts the unchanged checked-out elements of one activity or of an array of activities. execute
 * runs pureExecute either directly, when the base class reports no progress monitor, or inside the
 * event manager's batched run, which supplies a basic progress monitor that is stored in a field
 * for pureExecute to use. pureExecute chooses between two paths: when the repository supports
 * macros it queues one revert-unchanged operation per activity in a single transaction group and
 * performs them together, otherwise it calls uncheckoutUnchangedActivityElements on each activity
 * in turn. A failure after cancellation is logged and swallowed; any other failure is logged and
 * passed to the optional monitor's onFinish.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;
import com.dranero.dtr.client.lib.vfs.IVfsEventManager;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsTransactionGroup;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;

import java.lang.reflect.InvocationTargetException;

public class RevertUnchangedItemsAction extends BaseAction
{

    public RevertUnchangedItemsAction(IVfsActivity activity)
    {
        this(activity, null);
    }

    public RevertUnchangedItemsAction(IVfsActivity activity, IVfsProgressMonitor progressMonitor)
    {
        super(activity.getVersionedFileSystemManager());
        m_hasFinished = false;
        m_activity = null;
        m_activities = null;
        m_basic_ProgressMonitor = null;
        m_activity = activity;
        m_progressMonitor = progressMonitor;
    }

    public RevertUnchangedItemsAction(IVfsActivity activities[])
    {
        this(activities, null);
    }

    public RevertUnchangedItemsAction(IVfsActivity activities[], IVfsProgressMonitor progressMonitor)
    {
        // With a null or empty array the base class gets a null manager, and execute later finds
        // neither an event manager nor a repository.
        super(activities != null && activities.length > 0 ? activities[0].getVersionedFileSystemManager() : null);
        m_hasFinished = false;
        m_activity = null;
        m_activities = null;
        m_basic_ProgressMonitor = null;
        m_activities = activities;
        m_progressMonitor = progressMonitor;
    }

    public void execute()
    {
        if(m_progressMonitor != null)
            m_progressMonitor.onStart();
        VfsActionRecorder.getRecorder().start();
        Throwable error = null;
        try
        {
            // With no monitor, the basic monitor is cleared so pureExecute skips its own
            // task-begin and cancellation handling.
            if(getProgressMonitor() == null)
            {
                m_basic_ProgressMonitor = null;
                pureExecute();
            } else
            {
                // The event manager comes from the single activity, or else from the first array
                // entry; if neither exists, the run is skipped and no error is reported.
                IVfsEventManager eventManager = null;
                if(m_activity != null)
                    eventManager = m_activity.getVersionedFileSystemManager().getEventManager();
                else
                if(m_activities != null && m_activities.length > 0)
                    eventManager = m_activities[0].getVersionedFileSystemManager().getEventManager();
                if(eventManager != null)
                    eventManager.run(new IVfsBatchedEventRunnable() {

                        public void run(IVfsBasicProgressMonitor progressMonitor)
                            throws InvocationTargetException
                        {
                            try
                            {
                                // Stored before pureExecute runs, because pureExecute reads the
                                // monitor from this field rather than from a parameter.
                                m_basic_ProgressMonitor = progressMonitor;
                                pureExecute();
                            }
                            catch(VfsException e)
                            {
                                // run may throw only InvocationTargetException, so the
                                // VfsException is wrapped; if the event manager passes it on, it
                                // arrives at the generic Exception branch below, not the
                                // VfsException one.
                                throw new InvocationTargetException(e);
                            }
                        }
                    }, getProgressMonitor());
            }
        }
        catch(VfsException ignoreAlreadyLogged)
        {
            LogUtil.logCaughtException(LOCATION, ignoreAlreadyLogged);
            error = ignoreAlreadyLogged;
        }
        catch(Exception x)
        {
            LogUtil.logException(LOCATION, x);
            error = x;
        }
        VfsActionRecorder.getRecorder().finish();
        if(m_progressMonitor != null)
            m_progressMonitor.onFinish(error);
        m_hasFinished = true;
    }

    private void pureExecute()
        throws VfsException
    {
        // Tracks whether onTaskBegin was called here, so the finally block calls onTaskEnd only to
        // match it; the macro path never begins a task.
        boolean progressStartedByUs = false;
        try
        {
            // The repository is taken from the single activity's workspace, or else from the first
            // array entry's, so all activities are assumed to use that one repository when
            // deciding on the macro path.
            IVfsRepository repository = null;
            if(m_activity != null)
                repository = m_activity.getWorkspace().getRepository();
            else
            if(m_activities != null && m_activities.length > 0)
                repository = m_activities[0].getWorkspace().getRepository();
            // A null repository also leads to the per-activity uncheckout path below.
            if(repository != null && VersionedFileSystemFactory.getOperationsManager().isMacroSupportedByRepository(repository))
            {
                IOperationsGroup opsGroup = VersionedFileSystemFactory.getOperationsManager().createOperationsGroup(repository, m_basic_ProgressMonitor);
                IVfsTransactionGroup t = (IVfsTransactionGroup)opsGroup.createTransactionGroup(false);
                if(m_activity != null)
                    t.createRevertUnchangedOperation(m_activity);
                else
                if(m_activities != null)
                {
                    for(int i = 0; i < m_activities.length; i++)
                        t.createRevertUnchangedOperation(m_activities[i]);

                }
                // All queued reverts run in this one perform call instead of one call per
                // activity.
                opsGroup.perform();
            } else
            {
                if(m_basic_ProgressMonitor != null)
                {
                    // getTaskCount returns -1 in every case, so the task always begins with that
                    // count.
                    int taskCount = getTaskCount();
                    m_basic_ProgressMonitor.onTaskBegin(VfsActionOnFolderItem.UNCHECKOUT.getText(), taskCount);
                    // Cancellation is enabled only on this non-macro path and only when a basic
                    // monitor exists.
                    m_basic_ProgressMonitor.enableCancellation(true);
                    progressStartedByUs = true;
                }
                // As in the macro branch, the single activity wins over the array when both are
                // set.
                if(m_activity != null)
                    m_activity.uncheckoutUnchangedActivityElements();
                else
                if(m_activities != null)
                {
                    // A failure here stops the loop, so later activities are not reverted.
                    for(int i = 0; i < m_activities.length; i++)
                        m_activities[i].uncheckoutUnchangedActivityElements();

                }
            }
        }
        catch(VfsException e)
        {
            // A failure after the monitor was canceled is written to the error logbook and the
            // method returns normally, so execute records no error and onFinish receives null.
            if(m_basic_ProgressMonitor != null && m_basic_ProgressMonitor.isCanceled())
            {
                VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                // With a cancellation reason R the entry reads as the UNCHECKOUT text, then "
                // (FAILED: ", the OPERATION_CANCELED exception message, a space, R and ")".
                Logbook.getErrorChapter().println((new StringBuffer()).append(VfsActionType.UNCHECKOUT.toString()).append(" (FAILED: ").append(m_basic_ProgressMonitor.getCancellationReason() != null ? (new StringBuffer()).append(ex.getMessage()).append(" ").append(m_basic_ProgressMonitor.getCancellationReason()).append(")").toString() : ex.getMessage()).toString());
                return;
            }
            // Failures without cancellation propagate to execute, or to the batched runnable that
            // wraps them.
            throw e;
        }
        finally
        {
            if(progressStartedByUs)
                m_basic_ProgressMonitor.onTaskEnd();
        }
    }

    /**
     * Ignores the activities and always returns -1; the throws clause is never exercised.
     */
    private int getTaskCount()
        throws VfsException
    {
        return -1;
    }

    public boolean hasFinished()
    {
        return m_hasFinished;
    }

    IVfsActivity m_activity;
    IVfsActivity m_activities[];
    volatile boolean m_hasFinished;
    private static final Location LOCATION = Location.getLocation(com.dranero.dtr.client.lib.vfs.actions.RevertUnchangedItemsAction.class);
    /**
     * Null on the direct path; set by the batched runnable before each pureExecute call.
     */
    IVfsBasicProgressMonitor m_basic_ProgressMonitor;
}
