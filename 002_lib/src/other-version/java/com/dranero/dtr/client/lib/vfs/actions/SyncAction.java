/*
 * Synchronizes one folder item or an array of them in one of four modes: forced, preview, up to a
 * date, or plain. Constructors fix the target and the mode, and execute() then does the work.
 * execute() notifies the optional progress monitor, wraps the work in the shared
 * VfsActionRecorder's start and finish, and catches exceptions. A caught exception is logged and
 * passed to the monitor instead of being rethrown. Another thread can poll hasFinished() to learn
 * when execute() has fully returned its bookkeeping.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SyncAction extends BaseAction
{
    /**
     * Only the single-item constructor sets this. When it is non-null, execute() uses it and never
     * looks at m_folderItems.
     */
    IVfsFolderItem m_folderItem;

    IVfsFolderItem[] m_folderItems;

    IVfsProgressMonitor m_progressMonitor;

    /**
     * The field is volatile so that a thread polling hasFinished() sees the write made at the very
     * end of execute().
     */
    volatile boolean m_hasFinished = false;

    boolean m_forceSync = false;

    boolean m_previewSync = false;
    
    /**
     * Only the date constructor sets this. That constructor leaves both mode flags false, so a
     * non-null date makes execute() call syncToDate on every item.
     */
    private Date m_date;

    public SyncAction(IVfsFolderItem folderItem)
    {
        this(folderItem, null);
    }

    public SyncAction(IVfsFolderItem folderItem, IVfsProgressMonitor progressMonitor)
    {
        this(folderItem, progressMonitor, false, false);
    }

    public SyncAction(IVfsFolderItem folderItem, boolean forceSync, boolean previewSync)
    {
        this(folderItem, null, forceSync, previewSync);
    }

    /**
     * The preview-plus-force combination is rejected before any field is stored. folderItem must
     * be non-null, because its manager is read for the superclass call.
     */
    public SyncAction(IVfsFolderItem folderItem, IVfsProgressMonitor progressMonitor, boolean forceSync, boolean previewSync)
    {
        super(folderItem.getVersionedFileSystemManager());
        if (previewSync && forceSync)
        {
            throw new IllegalStateException("Cannot set both preview and force flags simultaneously");
        }
        m_folderItem = folderItem;
        m_progressMonitor = progressMonitor;
        m_forceSync = forceSync;
        m_previewSync = previewSync;
    }

    public SyncAction(IVfsFolderItem[] folderItems)
    {
        this(folderItems, null);
    }

    public SyncAction(IVfsFolderItem[] folderItems, IVfsProgressMonitor progressMonitor)
    {
        this(folderItems, progressMonitor, false, false);
    }

    public SyncAction(IVfsFolderItem[] folderItems, boolean forceSync, boolean previewSync)
    {
        this(folderItems, null, forceSync, previewSync);
    }

    public SyncAction(IVfsFolderItem[] folderItems, IVfsProgressMonitor progressMonitor, boolean forceSync, boolean previewSync)
    {
        // A null or empty array passes a null manager to BaseAction. execute() then skips a null
        // array and loops zero times over an empty one, finishing with no exception.
        super(folderItems != null && folderItems.length > 0 ? folderItems[0].getVersionedFileSystemManager() : null);
        if (previewSync && forceSync)
        {
            throw new IllegalStateException("Cannot set both preview and force flags simultaneously");
        }
        m_folderItems = folderItems;
        m_progressMonitor = progressMonitor;
        m_forceSync = forceSync;
        m_previewSync = previewSync;
    }

    public SyncAction(
        IVfsFolderItem[] folderItems,
        Date date,
        IVfsProgressMonitor progressMonitor)
    {
        super(folderItems != null && folderItems.length > 0 ? folderItems[0]
            .getVersionedFileSystemManager() : null);
        
        m_date = date;
        m_folderItems = folderItems;
        m_progressMonitor = progressMonitor;
    }

    public void execute()
    {
        if (m_progressMonitor != null)
        {
            m_progressMonitor.onStart();
        }
        // start() runs before any sync and finish() runs after both catch blocks, so the recorder
        // is closed even when a sync throws an Exception.
        VfsActionRecorder.getRecorder().start();
        Throwable throwable = null;
        try
        {
            if (m_folderItem != null)
            {
                if (m_forceSync)
                {
                    m_folderItem.syncForce();
                }
                else
                {
                    if (m_previewSync)
                    {
                        m_folderItem.syncPreview();
                    }
                    else
                    {
                        m_folderItem.sync();
                    }
                }
            }
            else
            {
                if (m_folderItems != null)
                {
                    // Each item's VfsException is collected instead of propagated. This lets one
                    // failing item leave the remaining items still synchronized.
                    List collectedExceptions = new ArrayList(m_folderItems.length);
                    if (m_forceSync)
                    {
                        for (int i = 0; i < m_folderItems.length; i++)
                        {
                            try
                            {
                                m_folderItems[i].syncForce();
                            }
                            catch (VfsException exception)
                            {
                                collectedExceptions.add(exception);
                            }
                        }
                    }
                    else
                    {
                        if (m_previewSync)
                        {
                            for (int i = 0; i < m_folderItems.length; i++)
                            {
                                try
                                {
                                    m_folderItems[i].syncPreview();
                                }
                                catch (VfsException exception)
                                {
                                    collectedExceptions.add(exception);
                                }
                            }
                        }
                        else
                        {
                            if(m_date != null)
                            {
                                for (int i = 0; i < m_folderItems.length; i++)
                                {
                                  // A fresh Calendar is built from the same date for every item,
                                  // so each item receives its own instance.
                                  Calendar cal = Calendar.getInstance();
                                  cal.setTime(m_date);
                                  try
                                  {
                                    m_folderItems[i].syncToDate(cal);
                                  }
                                  catch (VfsException exception)
                                  {
                                    collectedExceptions.add(exception);
                                  }
                                }
                            }
                            else{
                              for (int i = 0; i < m_folderItems.length; i++)
                              {
                                  try
                                  {
                                      m_folderItems[i].sync();
                                  }
                                  catch (VfsException exception)
                                  {
                                      collectedExceptions.add(exception);
                                  }
                              }
                            }
                        }
                    }
                    // With no failures nothing is thrown. With exactly one, the original
                    // VfsException is rethrown unchanged. With more, all of them become nested
                    // causes of one wrapping VfsException. For example, if three items are synced
                    // and two fail, one VfsException carrying two causes is thrown.
                    switch (collectedExceptions.size())
                    {
                        case 0:
                            // return silently
                            break;
                        case 1:
                            throw (VfsException) collectedExceptions.get(0);
                        default:
                            throw new VfsException(ExceptionSeverity.ERROR, ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER, new Object[]
                            { "There were problems." },
                                (Throwable[]) collectedExceptions.toArray(new Throwable[collectedExceptions.size()]));
                    }
                }
            }
        }
        catch (VfsException exception)
        {
            // This also catches the exceptions thrown by the switch above. Whichever catch runs,
            // the exception becomes the throwable handed to the monitor.
            LogUtil.logCaughtException(LOCATION, exception);
            throwable = exception;
        }
        catch (Exception exception)
        {
            LogUtil.logException(LOCATION, exception);
            throwable = exception;
        }
        VfsActionRecorder.getRecorder().finish();
        if (m_progressMonitor != null)
        {
            // A null throwable tells the monitor that the whole action succeeded.
            m_progressMonitor.onFinish(throwable);
        }
        // This is set last, so hasFinished() turns true only after the recorder and the monitor
        // have been notified.
        m_hasFinished = true;
    }

    public boolean hasFinished()
    {
        return m_hasFinished;
    }

    private static final Location LOCATION = Location.getLocation(SyncAction.class);
}
