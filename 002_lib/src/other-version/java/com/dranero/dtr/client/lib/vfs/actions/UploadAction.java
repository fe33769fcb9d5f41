/*
 * Uploads activities or activity-recorded folder items, one or many, either normally or forced.
 * Constructors pick the target and the forced flag. execute() notifies the optional monitor,
 * brackets the work with the shared VfsActionRecorder, logs any exception and hands it to the
 * monitor instead of throwing. Unlike SyncAction, an array upload stops at the first failing
 * element instead of collecting failures.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class UploadAction extends BaseAction
{
    IVfsActivityRecordedFolderItem m_folderItem;

    IVfsActivityRecordedFolderItem[] m_folderItems;

    IVfsActivity m_activity;

    IVfsActivity[] m_activities;

    IVfsProgressMonitor m_progressMonitor;

    /**
     * When true, every target gets forceUpload instead of upload.
     */
    boolean m_forced;

    /**
     * The field is volatile so a polling thread sees the completion written at the end of
     * execute().
     */
    volatile boolean m_hasFinished;

    public UploadAction(IVfsActivityRecordedFolderItem folderItem, boolean forced)
    {
        this(folderItem, forced, null);
    }

    public UploadAction(IVfsActivityRecordedFolderItem folderItem, boolean forced, IVfsProgressMonitor progressMonitor)
    {
        super(folderItem.getVersionedFileSystemManager());
        m_folderItem = folderItem;
        m_forced = forced;
        m_progressMonitor = progressMonitor;
    }

    public UploadAction(IVfsActivityRecordedFolderItem[] folderItems, boolean forced)
    {
        this(folderItems, forced, null);
    }

    public UploadAction(IVfsActivityRecordedFolderItem[] folderItems, boolean forced, IVfsProgressMonitor progressMonitor)
    {
        // A null or empty array passes a null manager to BaseAction. An empty array then uploads
        // nothing and reports success.
        super(folderItems != null && folderItems.length > 0 ? folderItems[0].getVersionedFileSystemManager() : null);
        m_folderItems = folderItems;
        m_forced = forced;
        m_progressMonitor = progressMonitor;
    }

    public UploadAction(IVfsActivity activity, boolean forced)
    {
        this(activity, forced, null);
    }

    public UploadAction(IVfsActivity activity, boolean forced, IVfsProgressMonitor progressMonitor)
    {
        super(activity.getVersionedFileSystemManager());
        m_activity = activity;
        m_forced = forced;
        m_progressMonitor = progressMonitor;
    }

    public UploadAction(IVfsActivity[] activities, boolean forced)
    {
        this(activities, forced, null);
    }

    public UploadAction(IVfsActivity[] activities, boolean forced, IVfsProgressMonitor progressMonitor)
    {
        super(activities != null && activities.length > 0 ? activities[0].getVersionedFileSystemManager() : null);
        m_activities = activities;
        m_forced = forced;
        m_progressMonitor = progressMonitor;
    }

    public void execute()
    {
        if (m_progressMonitor != null)
        {
            m_progressMonitor.onStart();
        }
        VfsActionRecorder.getRecorder().start();
        Throwable throwable = null;
        try
        {
            // Activities are checked before folder items. Each constructor sets exactly one target
            // field, so only one branch runs.
            if (m_activity != null)
            {
                if (m_forced)
                {
                    m_activity.forceUpload();
                }
                else
                {
                    m_activity.upload();
                }
            }
            else if (m_activities != null)
            {
                if (m_forced)
                {
                    // An exception here leaves the loop, so earlier activities are already
                    // uploaded and later ones are never attempted.
                    for (int i = 0; i < m_activities.length; i++)
                    {
                        m_activities[i].forceUpload();
                    }
                }
                else
                {
                    for (int i = 0; i < m_activities.length; i++)
                    {
                        m_activities[i].upload();
                    }
                }
            }
            else if (m_folderItem != null)
            {
                if (m_forced)
                {
                    m_folderItem.forceUpload();
                }
                else
                {
                    m_folderItem.upload();
                }
            }
            else if (m_folderItems != null)
            {
                if (m_forced)
                {
                    // As with activities, the first failing folder item ends the loop and skips
                    // the rest.
                    for (int i = 0; i < m_folderItems.length; i++)
                    {
                        m_folderItems[i].forceUpload();
                    }
                }
                else
                {
                    for (int i = 0; i < m_folderItems.length; i++)
                    {
                        m_folderItems[i].upload();
                    }
                }
            }
        }
        catch (VfsException exception)
        {
            LogUtil.logCaughtException(LOCATION, exception);
            throwable = exception;
        }
        catch (Exception exception)
        {
            LogUtil.logException(LOCATION, exception);
            throwable = exception;
        }
        // finish() sits after both catch blocks, so the recorder is closed whether or not the
        // upload threw an Exception.
        VfsActionRecorder.getRecorder().finish();
        if (m_progressMonitor != null)
        {
            m_progressMonitor.onFinish(throwable);
        }
        // This is set last, so hasFinished() reports true only once the recorder and the monitor
        // are done.
        m_hasFinished = true;
    }

    public boolean hasFinished()
    {
        return m_hasFinished;
    }

    private static final Location LOCATION = Location.getLocation(UploadAction.class);
}
