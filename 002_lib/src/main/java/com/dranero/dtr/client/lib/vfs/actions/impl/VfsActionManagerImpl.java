/*
 * Runs VFS actions on one daemon worker thread and tells registered listeners when work starts and
 * when it drains. doAsynchronously fires onBusy and queues the action. The WorkerThread executes
 * it, calls fireOnIdle once the queue reports idle, and notifies on the action object, which
 * doSynchronously waits on. Listeners live in a set guarded by its own monitor and are copied
 * before each notification round.
 */
package com.dranero.dtr.client.lib.vfs.actions.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.actions.IVfsAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionListener;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VfsActionManagerImpl implements IVfsActionManager
{
  ActionQueue m_queue = new ActionQueue();
  WorkerThread m_workerThread = new WorkerThread(m_queue, this);
  private Set m_actionListeners = new HashSet();

  /**
   * The Location used for logging and tracing.
   */
  private static final Location LOCATION = Location.getLocation(VfsActionManagerImpl.class);

  public VfsActionManagerImpl()
  {
    // Daemon, so a worker blocked in dequeue does not keep the JVM alive.
    m_workerThread.setDaemon(true);
    m_workerThread.start();
  }

  public void doAsynchronously(IVfsAction a)
  {
    // Only one action may be in work: a call made while the worker is still executing one is
    // rejected, not queued.
    if (!m_queue.isIdle())
      throw new IllegalStateException("Worker thread is still processing an action.");
    fireOnBusy(a.getVersionedFileSystemManager());
    m_queue.enqueue(a);
  }

  public void doSynchronously(IVfsAction a)
  {
    doAsynchronously(a);

    // Checking hasFinished under the action's monitor before waiting covers a worker that already
    // ran and notified. An interrupt is logged and the method returns even if the action is
    // unfinished.
    synchronized (a) {
      try {
        if (!a.hasFinished ())
          a.wait();
      } catch (InterruptedException x) {
        LogUtil.traceCaughtExceptionWithStackTrace (LOCATION, x, Severity.INFO);
      }
    }
  }

  public boolean idle() {
    return m_queue.isIdle();
  }

  public void interrupt() {
    m_workerThread.interrupt();
  }

  // ------------------------------------------------------------------------
  // implementation of IVfsActionManager
  // ------------------------------------------------------------------------
  public void addActionListener(IVfsActionListener l)
  {
    synchronized (m_actionListeners) {
      m_actionListeners.add(l);
    }
  }

  public void removeActionListener(IVfsActionListener l)
  {
    synchronized (m_actionListeners) {
      m_actionListeners.remove(l);
    }
  }

  // ------------------------------------------------------------------------
  // internal helpers
  // ------------------------------------------------------------------------
  private Set snapshotListeners()
  {
    synchronized (m_actionListeners) {
      // The copy lets listeners add or remove listeners during a fire without disturbing the
      // iteration.
      return new HashSet(m_actionListeners);
    }
  }

  public void fireOnIdle(IVersionedFileSystemManager[] a_vfsManagerArray)
  {
    for (Iterator i_iterator = snapshotListeners().iterator(); i_iterator.hasNext();) {
      IVfsActionListener l_listener = (IVfsActionListener)i_iterator.next();
      try {
        // Each listener is called only while the queue is idle at that moment, here and in
        // fireOnBusy. A listener that throws is logged, and the others still run.
        if (idle()) {
          l_listener.onIdle(a_vfsManagerArray);
        }
      } catch (Exception x) {
        LogUtil.logException(LOCATION, x);
      }
    }
  }

  public void fireOnBusy(IVersionedFileSystemManager a_vfsManager)
  {
    for (Iterator i_iterator = snapshotListeners().iterator(); i_iterator.hasNext();) {
      IVfsActionListener l_listener = (IVfsActionListener)i_iterator.next();
      try {
        if (idle()) {
          l_listener.onBusy(a_vfsManager);
        }
      } catch (Exception x) {
        LogUtil.logException(LOCATION, x);
      }
    }
  }

}
