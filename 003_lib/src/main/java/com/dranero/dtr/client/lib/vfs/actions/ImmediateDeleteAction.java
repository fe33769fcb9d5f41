/*
 * Deletes one recorded folder item and its hierarchy immediately through the versioned file system
 * manager, inside the action recorder's start/finish bracket. execute logs any Exception and
 * passes it to the optional progress monitor's onFinish instead of rethrowing it. hasFinished
 * turns true once execute has reached its end.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class ImmediateDeleteAction extends BaseAction
{

    public ImmediateDeleteAction(IVfsActivityRecordedFolderItem folderItem)
    {
        // A null monitor means execute makes no onStart or onFinish calls.
        this(folderItem, null);
    }

    public ImmediateDeleteAction(IVfsActivityRecordedFolderItem folderItem, IVfsProgressMonitor progressMonitor)
    {
        super(folderItem.getVersionedFileSystemManager());
        m_hasFinished = false;
        m_folderItem = folderItem;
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
            getVersionedFileSystemManager().immediateHierarchicalDelete(m_folderItem);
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
        // Reached whether the delete returned normally or threw an Exception, so the recorder's
        // start is paired with this finish in both cases.
        VfsActionRecorder.getRecorder().finish();
        if(m_progressMonitor != null)
            m_progressMonitor.onFinish(error);
        // Set after onFinish, so a caller polling hasFinished sees true only once the monitor has
        // been told the outcome.
        m_hasFinished = true;
    }

    public boolean hasFinished()
    {
        return m_hasFinished;
    }

    IVfsActivityRecordedFolderItem m_folderItem;
    /**
     * Volatile so a thread polling hasFinished sees the write made by the thread running execute.
     */
    volatile boolean m_hasFinished;
    private static final Location LOCATION = Location.getLocation(com.dranero.dtr.client.lib.vfs.actions.ImmediateDeleteAction.class);
}
