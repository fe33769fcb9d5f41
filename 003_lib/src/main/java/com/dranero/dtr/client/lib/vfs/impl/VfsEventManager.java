/*
 * Runs batched VFS work so that listener notification is delayed while the work runs, and an
 * internal progress monitor made for that run is current. A nesting counter, guarded by this
 * object's lock, puts the listener handler into delayed listening when the first bracket opens and
 * takes it out when the last one closes. A stack of progress monitors follows the same nesting, so
 * each inner run sees its own monitor. run opens a bracket, pushes a wrapper around the caller's
 * monitor and hands that wrapper to the runnable, then undoes both in a finally block.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;
import com.dranero.dtr.client.lib.vfs.IVfsEventManager;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

class VfsEventManager implements IVfsEventManager {
    private VfsListenerHandler m_listenerHandler;

    /**
     * Depth of nested run calls; zero means notifications are not being delayed.
     */
    private int m_eventBracketNumber = 0;

    private ProgressMonitorStack m_progressMonitorStack = new ProgressMonitorStack();

    VfsEventManager(VfsListenerHandler listenerHandler) {
        m_listenerHandler = listenerHandler;
    }

    VfsListenerHandler getListenerHandler() {
        return m_listenerHandler;
    }

    private void addEventBracket() {
        synchronized (this) {
            m_eventBracketNumber++;
            // Only the outermost bracket starts delayed listening, so nested runs do not start it
            // again.
            if (m_eventBracketNumber == 1) {
                getListenerHandler().startVfsInternalDelayedListening();
            }
        }
    }

    private void removeEventBracket() {
        synchronized (this) {
            m_eventBracketNumber--;
            // Delayed listening stops only when the count is back to zero; two nested runs give 1,
            // 2, then 1 (still delayed) and 0 (stopped).
            if (!isEventNoficationBlockedByBrackets()) {
                getListenerHandler().stopVfsInternalDelayedListening();
            }
        }
    }

    private void cleanUpEventHandling() {
        throw new UnsupportedOperationException();
    }

    boolean isEventNoficationBlockedByBrackets() {
        // True while at least one run is in progress.
        return m_eventBracketNumber > 0;
    }

    private ProgressMonitorStack getProgressMonitorStack() {
        return m_progressMonitorStack;
    }

    void addProgressMonitor(VfsInternalProgressMonitor progressMonitor) {
        m_progressMonitorStack.push(progressMonitor);
    }

    VfsInternalProgressMonitor removeProgressMonitor() {
        return m_progressMonitorStack.pop();
    }

    VfsInternalProgressMonitor getCurrentProgressMonitor() {
        return getProgressMonitorStack().peek();
    }

    public void run(IVfsBatchedEventRunnable vfsRunnable, IVfsBasicProgressMonitor vfsProgressMonitor) throws VfsException {
        addEventBracket();
        addProgressMonitor(new VfsInternalProgressMonitor(vfsProgressMonitor));
        VfsException exception = null;
        try {
            // The runnable gets the wrapper that was just pushed, not the caller's monitor, so its
            // calls are recorded in the wrapper's state before they are forwarded.
            vfsRunnable.run(getCurrentProgressMonitor());
        } catch (InvocationTargetException e) {
            // The target exception is passed both as the message argument and as the nested cause;
            // exceptions of types not caught here propagate unchanged.
            exception = new VfsException(ExceptionSeverity.INFO, VfsExceptionCategory.OPERATION_ABORTED_BY_EXCEPTION, new Object[] { e.getTargetException() }, new Throwable[] { e.getTargetException() });
            throw exception;
        } catch (VfsRuntimeException e) {
            // An unchecked VFS failure becomes a checked VfsException that carries the original
            // exception as its cause.
            exception = new VfsException(ExceptionSeverity.INFO, VfsExceptionCategory.OPERATION_ABORTED_BY_EXCEPTION, new Object[] { e.getMessage() }, new Throwable[] { e });
            throw exception;
        } finally {
            // Both cleanup steps run on success and on failure, so the bracket count and the
            // monitor stack return to the depth they had before the call.
            removeEventBracket();
            removeProgressMonitor();
        }
    }

    /**
     * Last-in-first-out stack on a linked list whose head is the top; a do-nothing adaptor sits at
     * the bottom so that peek always has an entry to return.
     */
    class ProgressMonitorStack {
        private LinkedList m_stack = new LinkedList();

        ProgressMonitorStack() {
            m_stack.addFirst(VfsInternalProgressMonitor.InternalProgressMonitorAdaptor);
        }

        void push(VfsInternalProgressMonitor progressMonitor) {
            m_stack.addFirst(progressMonitor);
        }

        // the bottom adaptor entry is never removed
        VfsInternalProgressMonitor pop() {
            // When only the adaptor is left, it is returned without being removed, so unmatched
            // pops cannot empty the list and make peek fail.
            return m_stack.size() == 1 ? VfsInternalProgressMonitor.InternalProgressMonitorAdaptor : (VfsInternalProgressMonitor) m_stack.removeFirst();
        }

        VfsInternalProgressMonitor peek() {
            return (VfsInternalProgressMonitor) m_stack.getFirst();
        }
    }
}
