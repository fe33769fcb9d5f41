/*
 * Removes one folder item or an array of them from the client through each item's removeFromClient
 * call. execute brackets the work with the action recorder's start and finish, logs any Exception
 * and reports it to the optional progress monitor's onFinish rather than throwing it. hasFinished
 * becomes true after execute completes.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class RemoveAction extends BaseAction
{

    public RemoveAction(IVfsFolderItem folderItem)
    {
        this(folderItem, null);
    }

    public RemoveAction(IVfsFolderItem folderItem, IVfsProgressMonitor progressMonitor)
    {
        super(folderItem.getVersionedFileSystemManager());
        m_hasFinished = false;
        m_folderItem = folderItem;
        m_progressMonitor = progressMonitor;
    }

    public RemoveAction(IVfsFolderItem folderItems[])
    {
        this(folderItems, null);
    }

    public RemoveAction(IVfsFolderItem folderItems[], IVfsProgressMonitor progressMonitor)
    {
        // The manager is taken from the first item; a null or empty array gives the base class a
        // null manager.
        super(folderItems != null && folderItems.length > 0 ? folderItems[0].getVersionedFileSystemManager() : null);
        m_hasFinished = false;
        m_folderItems = folderItems;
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
            // The two checks are independent rather than if/else, so both run when both fields are
            // set.
            if(m_folderItem != null)
                m_folderItem.removeFromClient();
            if(m_folderItems != null)
            {
                // The first failing item ends the loop: earlier items stay removed and later ones
                // are skipped, and only that first exception reaches the monitor.
                for(int i = 0; i < m_folderItems.length; i++)
                    m_folderItems[i].removeFromClient();

            }
        }
        catch(VfsException x)
        {
            LogUtil.logCaughtException(LOCATION, x);
            error = x;
        }
        catch(Exception x)
        {
            LogUtil.logException(LOCATION, x);
            error = x;
        }
        // Reached after either catch, keeping the recorder's start and finish paired when a
        // removal fails.
        VfsActionRecorder.getRecorder().finish();
        if(m_progressMonitor != null)
            m_progressMonitor.onFinish(error);
        m_hasFinished = true;
    }

    public boolean hasFinished()
    {
        return m_hasFinished;
    }

    IVfsFolderItem m_folderItem;
    IVfsFolderItem m_folderItems[];
    /**
     * Volatile so another thread polling hasFinished sees the write made at the end of execute.
     */
    volatile boolean m_hasFinished;
    private static final Location LOCATION = Location.getLocation(com.dranero.dtr.client.lib.vfs.actions.RemoveAction.class);
}
