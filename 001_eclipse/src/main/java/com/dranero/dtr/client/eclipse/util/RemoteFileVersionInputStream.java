/*
 * Turns a remote file version into a readable stream by connecting a pipe and queuing a task on
 * the shared ContentReaderThread that writes the version's content into the pipe's output end. The
 * stream is returned at once and fills as that task runs; tasks on that thread run one after
 * another.
 */
package com.dranero.dtr.client.eclipse.util;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * This is a factory class for creating InputStream containing and returning the
 * contents of a file version of the version control.
 */
public class RemoteFileVersionInputStream {

    private static final Location LOCATION 
        = Location.getLocation(RemoteFileVersionInputStream.class);

    public static InputStream getInputStream(final IVfsVersion version) {
        
        final PipedInputStream is = new PipedInputStream();
        try {
            final PipedOutputStream os 
                = new PipedOutputStream(is);
            ContentReaderThread.getInstance().addRunnable(
                new Runnable() {
                    public void run() {
                        try {
                            // Pipe writes block once the pipe's buffer is full, so the caller must
                            // keep reading, or this task and every task queued behind it stalls.
                            version.getContent(os);
                        } finally {
                            try {
                                // Closing in finally lets the reader see end of stream even when
                                // getContent throws.
                                os.close();
                            } catch (IOException closingStream) {
                                Logbook.getErrorChapter().println(
                                  "Problem on closing outputStream "
                                  + "while getting remote file version content: "
                                  + version.getDisplayName());
                                LogUtil.logException(LOCATION, closingStream);
                            }
                        }
                    }
                });
            return is;
        } catch (IOException createPipeException) {
            Logbook.getErrorChapter().println(
                "Problem while creating piped-stream to get the remote file version content: "
                + version.getDisplayName());
            LogUtil.logException(LOCATION, createPipeException);
            // If the pipe cannot be connected, the caller gets the shared always-empty stream
            // instead of null.
            return EmptyInputStream.getInstance();
        }
    }
}
