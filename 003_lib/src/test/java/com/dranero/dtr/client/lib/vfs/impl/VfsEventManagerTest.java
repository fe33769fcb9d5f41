package com.dranero.dtr.client.lib.vfs.impl;

import static org.junit.Assert.assertEquals;

import com.dranero.dtr.client.lib.vfs.IVfsBasicProgressMonitor;
import com.dranero.dtr.client.lib.vfs.IVfsBatchedEventRunnable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Two threads run batched work on one event manager: while one of them starts or stops delayed
 * listening (held up here for a moment), the other opens its bracket. Its work must run with
 * delayed listening on.
 */
public class VfsEventManagerTest {

    private static final IVfsBasicProgressMonitor MONITOR = IVfsBasicProgressMonitor.BasicProgressMonitorAdaptor;

    private final CountDownLatch m_firstHeld = new CountDownLatch(1);

    private final CountDownLatch m_secondInside = new CountDownLatch(1);

    private final CountDownLatch m_firstDone = new CountDownLatch(1);

    private final AtomicReference<Boolean> m_seen = new AtomicReference<Boolean>();

    /** Runs a run with no work in a thread of its own. */
    private static Thread runInThread(final VfsEventManager eventManager) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    eventManager.run(new IVfsBatchedEventRunnable() {
                        public void run(IVfsBasicProgressMonitor progressMonitor) {
                        }
                    }, MONITOR);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
        return thread;
    }

    /**
     * The second run: notes whether delayed listening is on for its work, when the work begins or,
     * with afterFirst, once the first run has stopped delayed listening.
     */
    private void secondRun(VfsEventManager eventManager, final VfsListenerHandler handler, final boolean afterFirst) throws Exception {
        assertEquals(true, m_firstHeld.await(10, TimeUnit.SECONDS));
        eventManager.run(new IVfsBatchedEventRunnable() {
            public void run(IVfsBasicProgressMonitor progressMonitor) {
                m_secondInside.countDown();
                try {
                    if (afterFirst) {
                        m_firstDone.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                m_seen.set(Boolean.valueOf(handler.isVfsInternalDelayedListeningTurnedOn()));
            }
        }, MONITOR);
    }

    /** Holds the calling thread up to half a second or until the second run's work has begun. */
    private void hold() {
        m_firstHeld.countDown();
        try {
            m_secondInside.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aBracketOpenedWhileTheFirstStartsDelayedListeningRunsWithIt() throws Exception {
        final AtomicBoolean first = new AtomicBoolean(true);
        VfsListenerHandler handler = new VfsListenerHandler() {
            void startVfsInternalDelayedListening() {
                if (first.getAndSet(false)) {
                    hold();
                }
                super.startVfsInternalDelayedListening();
            }
        };
        VfsEventManager eventManager = new VfsEventManager(handler);
        Thread thread = runInThread(eventManager);
        secondRun(eventManager, handler, false);
        thread.join(10000);
        assertEquals(Boolean.TRUE, m_seen.get());
    }

    @Test
    public void aBracketOpenedWhileTheLastOneStopsDelayedListeningRunsWithIt() throws Exception {
        final AtomicBoolean first = new AtomicBoolean(true);
        VfsListenerHandler handler = new VfsListenerHandler() {
            void stopVfsInternalDelayedListening() {
                if (first.getAndSet(false)) {
                    hold();
                    super.stopVfsInternalDelayedListening();
                    m_firstDone.countDown();
                } else {
                    super.stopVfsInternalDelayedListening();
                }
            }
        };
        VfsEventManager eventManager = new VfsEventManager(handler);
        Thread thread = runInThread(eventManager);
        secondRun(eventManager, handler, true);
        thread.join(10000);
        assertEquals(Boolean.TRUE, m_seen.get());
    }
}
