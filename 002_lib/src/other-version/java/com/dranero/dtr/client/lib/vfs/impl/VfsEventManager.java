package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;
import com.dranero.dtr.client.lib.vfs.IVfsEventManager;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;

import java.lang.reflect.InvocationTargetException;

/**
 * Counts nested event brackets. Delayed listening stays active while at least one bracket is open.
 */
class VfsEventManager implements IVfsEventManager
{

    private VersionedFileSystemManager m_vfsManager = null;
    private int m_eventBracketNumber = 0;

    /**
     * Creates an event manager
     * @param pm underlaying <tt>VersionedFileSystemManager</tt>
     */
    VfsEventManager(VersionedFileSystemManager pm)
    {
        m_vfsManager = pm;
    }

    /**
     * Gets the underlying <tt>VersionedFileSystemManager</tt>
     * @return the underlying vfs manager instance
     */
    VersionedFileSystemManager getVfsManager()
    {
        return m_vfsManager;
    }
    
    /**
     * Opens a new event bracket
     */
    private void addEventBracket()
    {
        synchronized (this){
            // Only the first bracket starts delayed listening; nested brackets just raise the
            // count.
            m_eventBracketNumber++;
            if(m_eventBracketNumber ==1)
                getVfsManager().getListenerHandler().startVfsInternalDelayedListening();
        }
    }

    /**
     * Closes a already opened event bracket and stops delayed listening if no bracket is open anymore
     */
    private void removeEventBracket()
    {
        synchronized (this){
            m_eventBracketNumber--;
            // Delayed listening stops once the count falls back to zero.
            if(!isEventNoficationBlockedByBrackets())
                getVfsManager().getListenerHandler().stopVfsInternalDelayedListening();
        }
    }

    /**
     * Not supported.
     */
    private void cleanUpEventHandling()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Checks if event notification is blocked. Event notification is blocked as soon as at least one event bracket is open.
     * @return true if notification is blocked and false otherwise
     */
    boolean isEventNoficationBlockedByBrackets(){
        return m_eventBracketNumber >0;
    }
    
    /**
     * The bracket is closed in finally, so the count stays balanced even when the runnable fails.
     */
    public void run(final IVfsBatchedEventRunnable vfsRunnable, final IVfsBasicProgressMonitor vfsProgressMonitor)
        throws VfsException
    {
        addEventBracket();
        VfsException exception = null;
        try
        {
            vfsRunnable.run(vfsProgressMonitor);
        }
        catch (final InvocationTargetException e1)
        {
            // InvocationTargetException and VfsRuntimeException are wrapped as an INFO-severity
            // aborted-operation VfsException that carries the message and the cause. Other runtime
            // exceptions pass through unwrapped.
            exception =
                new VfsException(
                    ExceptionSeverity.INFO,
                    VfsExceptionCategory.OPERATION_ABORTED_BY_EXCEPTION,
                    new Object[] { e1.getMessage()},
                    new Throwable[] { e1});
            throw exception;
        }
        catch (final VfsRuntimeException e2)
        {
            exception =
                new VfsException(
                    ExceptionSeverity.INFO,
                    VfsExceptionCategory.OPERATION_ABORTED_BY_EXCEPTION,
                    new Object[] { e2.getMessage()},
                    new Throwable[] { e2});
            throw exception;
        }
        finally
        {
            removeEventBracket();
        }

    }

}
