package com.dranero.dtr.client.lib.util.socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import com.dranero.dtr.client.lib.exceptions.ClientLibraryRuntimeException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;

/**
 * SocketFileLock as two processes on one machine meet in its lock file, which holds the port of the
 * holder's server socket as four bytes.
 */
public class SocketFileLockTest {

    /** A stale lock file names a port that a service now uses which accepts and never answers. */
    @Test(timeout = 30000)
    public void silentServiceOnTheStalePortDoesNotHangTheLock() throws Exception {
        File file = new File(Files.createTempDirectory("socket-lock").toFile(), "sync.lock");
        final ServerSocket silent = new ServerSocket(0);
        final Socket[] accepted = new Socket[1];
        Thread acceptor = new Thread() {
            public void run() {
                try {
                    accepted[0] = silent.accept();
                } catch (IOException e) {
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            out.writeInt(silent.getLocalPort());
            out.close();
            SocketFileLock lock = new SocketFileLock(new LocalFileService().constructFile(file.getPath()));
            assertTrue(lock.release());
        } finally {
            silent.close();
            acceptor.join();
            if (accepted[0] != null) {
                accepted[0].close();
            }
            file.delete();
            file.getParentFile().delete();
        }
    }

    /**
     * Another process checks the lock file while this one takes the lock, just before its port is
     * published: the moment this one names the lock file's path for its ServerThread.
     */
    @Test(timeout = 30000)
    public void lockCheckedWhileTheHolderStartsHasOneHolder() throws Exception {
        final File file = new File(Files.createTempDirectory("socket-lock").toFile(), "sync.lock");
        final IVirtualFile real = new LocalFileService().constructFile(file.getPath());
        final SocketFileLock[] other = new SocketFileLock[1];
        final boolean[] checked = new boolean[1];
        IVirtualFile starting = (IVirtualFile) Proxy.newProxyInstance(IVirtualFile.class.getClassLoader(),
                new Class[] { IVirtualFile.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("getAbsolutePath") && !checked[0]) {
                            checked[0] = true;
                            try {
                                other[0] = new SocketFileLock(new LocalFileService().constructFile(file.getPath()));
                            } catch (ClientLibraryRuntimeException e) {
                                // the other process found the lock held
                            }
                        }
                        try {
                            return method.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        SocketFileLock first = null;
        try {
            first = new SocketFileLock(starting);
        } catch (ClientLibraryRuntimeException e) {
            // the other process took the lock first
        }
        try {
            assertTrue("the other process did not check the lock", checked[0]);
            assertFalse("both processes hold the lock", first != null && other[0] != null);
            assertTrue("nobody holds the lock", first != null || other[0] != null);
        } finally {
            if (first != null) {
                first.release();
            }
            if (other[0] != null) {
                other[0].release();
            }
            file.delete();
            file.getParentFile().delete();
        }
    }
}
