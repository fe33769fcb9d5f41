/*
 * Worker loop that takes actions from the shared ActionQueue one at a time and executes them.
 * Before each action it switches on delayed listening for the action's file system manager if that
 * was off, and it collects each manager touched. When the manager reports idle, it fires onIdle
 * with that collection, stops delayed listening on each member and starts a new collection.
 */
package com.dranero.dtr.client.lib.vfs.actions.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.exceptions.ClientLibraryException;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.actions.IVfsAction;
import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

import java.util.HashSet;
import java.util.Set;

class WorkerThread extends Thread
{
  /**
   * Shared across instances; m_id takes the incremented value, so the first worker gets 1.
   */
  static int id = 0;
  final int m_id;
  final ActionQueue m_q;
  VfsActionManagerImpl m_actionManager;

  /**
   * The Location used for logging and tracing.
   */
  private static final Location LOCATION = Location.getLocation(WorkerThread.class);

  WorkerThread(ActionQueue q, VfsActionManagerImpl actionManager)
  {
    super("VfsActionWorkerThread");
    m_actionManager = actionManager;
    m_q = q;
    m_id = ++id;
  }

  public void run() {
    Set vfsManagerSet = new HashSet();
    for (;;) {
      // The interrupt flag is checked only between actions, and dequeue swallows interrupts while
      // it waits.
      if (Thread.interrupted())
        break;
      IVfsAction a = m_q.dequeue();
      boolean wasInternalDelayedListeningTurnedOn = false;
      boolean isDone = false;
      try
      {
        VersionedFileSystemManager vfsManager = (VersionedFileSystemManager) a.getVersionedFileSystemManager();
        wasInternalDelayedListeningTurnedOn = vfsManager.isVfsInternalDelayedListeningTurnedOn();
        if (!wasInternalDelayedListeningTurnedOn)
          vfsManager.startDelayedListening ();
        vfsManagerSet.add(vfsManager);
        try {
          a.execute();
        }
        catch (ClientLibraryException x)
        {
          LogUtil.logCaughtException(LOCATION, x);
        }
        catch (Exception x)
        {
          LogUtil.logException(LOCATION, x);
        } finally {
          // Marking done here decrements inWork even when execute throws. isDone keeps the outer
          // finally from decrementing a second time.
          isDone = true;
          m_q.done();
        }

        if (m_actionManager.idle()) {
          IVersionedFileSystemManager[] a_vfsManagerArray = (IVersionedFileSystemManager[]) vfsManagerSet.toArray(new IVersionedFileSystemManager[vfsManagerSet.size()]);
          m_actionManager.fireOnIdle(a_vfsManagerArray);
          for (int i = 0; i < a_vfsManagerArray.length; i++) {
            IVersionedFileSystemManager manager = a_vfsManagerArray[i];
            try
            {
              // An IllegalStateException from either call is ignored, so the remaining managers
              // still get stopped.
              manager.willCallStopDelayedListening(this);
              manager.stopDelayedListening (this);
            }
            catch (IllegalStateException ise)
            {
            }
          }
          vfsManagerSet.clear();
        }
      }
      catch (Exception x) {
        LogUtil.logException(LOCATION, x);
      } finally {
        if (!isDone)
          m_q.done();
        // wake up a caller waiting on this action; this may cause spurious notifications at times
        synchronized (a) {
          a.notify();
        }
      }
    }
  }

}
