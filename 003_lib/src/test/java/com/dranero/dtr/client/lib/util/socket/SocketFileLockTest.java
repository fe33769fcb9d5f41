package com.dranero.dtr.client.lib.util.socket;

import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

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
}
