/*
 * Builds a configuration, logical system, repository server and client in temporary folders, gives
 * the client three mount points, then calls the client's two mount point lookups from two threads
 * at once until a shared deadline passes or either thread throws. Both threads record their first
 * throwable in one AtomicReference, and the main thread joins the worker before it checks that
 * nothing was recorded.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import static org.junit.Assert.assertNull;

import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The UI thread looks up a mount point for a wrongly cased path while a worker looks up mount
 * points for local paths, which reorders the client's cache of recently used mount points: for two
 * seconds of such lookups neither thread fails.
 */
public class ClientMountPointCacheTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    @Test
    public void bothLookupsFromTwoThreadsAtOnce() throws Exception {
        IConfiguration config = com.dranero.dtr.client.lib.vfs.config.Configuration.getConfiguration(
            new LocalFileService().constructFile(m_temp.newFolder("config").getAbsolutePath()));
        ILogicalSystem logicalSystem = config.createLogicalSystem("cache");
        IRepositoryServer server = logicalSystem.addRepositoryServer("http://localhost/dtr/", "tester", "tester");
        final Client client = (Client) config.createClient("cache", m_temp.newFolder("client").getAbsolutePath(), logicalSystem);
        final String[] paths = new String[3];
        for (int i = 0; i < paths.length; i++) {
            client.createMountPoint(server, "ws/" + i + "/", "mp" + i);
            // The local root string is joined to "mpN" without adding a separator, so for i = 2
            // the path is the root followed by mp2, the platform separator and a.txt.
            paths[i] = client.getAbsoluteLocalRoot() + "mp" + i + File.separator + "a.txt";
        }
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final long end = System.currentTimeMillis() + 2000;
        Thread worker = new Thread() {
            public void run() {
                try {
                    // Taking i modulo 3 visits mp0, mp1 and mp2 in turn, so consecutive lookups
                    // keep changing the mount point used last; the loop also stops once either
                    // thread has recorded a failure.
                    for (int i = 0; failure.get() == null && System.currentTimeMillis() < end; i++) {
                        client.getMountPointForLocalPath(paths[i % paths.length]);
                    }
                } catch (Throwable x) {
                    // compareAndSet from null keeps only the first throwable, whichever thread
                    // hits it.
                    failure.compareAndSet(null, x);
                }
            }
        };
        worker.start();
        try {
            while (failure.get() == null && System.currentTimeMillis() < end) {
                // Upper-casing the whole of mp2's path gives a path that differs from a mounted
                // one only in case.
                client.getMountPointForMaybeWrongCasedLocalPath(paths[paths.length - 1].toUpperCase());
            }
        } catch (Throwable x) {
            failure.compareAndSet(null, x);
        }
        worker.join();
        // The assertion message is the failure's string form, so a failing run names its
        // exception; null means both loops ran to the deadline.
        assertNull(String.valueOf(failure.get()), failure.get());
    }
}
