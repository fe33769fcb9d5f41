/*
 * Guards a lock file across processes by combining the file's existence with an IPC channel named
 * after the file's canonical path. The constructor joins the channel and then tries to create the
 * file. If the file already exists, it broadcasts acquire requests and waits for a reject from a
 * live holder, taking over the file if none arrives. While the lock is held, the inner listener
 * answers every other message with a reject. release deletes the file and leaves the channel. In
 * demo mode all messaging is skipped, so construction then always succeeds.
 */
package com.dranero.dtr.client.lib.util.ipc;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.exceptions.ClientLibraryRuntimeException;
import com.dranero.dtr.client.lib.util.GenericIpc;
import com.dranero.dtr.client.lib.util.GenericIpcListener;
import com.dranero.dtr.client.lib.util.IFileLock;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.IOException;

public class IpcSecuredFileLock implements IFileLock {

    private static final Location LOCATION = Location.getLocation(IpcSecuredFileLock.class);

    /**
     * If sysproperty <code>vfs.demo_mode</code> is specified and set to "true", IPC will be
     * disabled.
     */
    public static final boolean DEMO_MODE = Boolean.getBoolean("vfs.demo_mode");

    /**
     * Message payloads matched with equals in the listener; only REJECT is checked, and any other
     * payload counts as an acquire request.
     */
    private static final String ACQUIRE = "haben will";
    private static final String REJECT = "verzieh dich";

    /**
     * Becomes true only after the lock file was deleted, so repeated release calls are no-ops.
     */
    private boolean _released;
    /**
     * Written by the listener on the IPC thread and read by the polling loop in acquireLock, hence
     * volatile.
     */
    private volatile boolean _rejected;
    private IVirtualFile _lockFile;
    /**
     * Null while not joined; the listener sends rejects only while this is set.
     */
    private String _channel;
    private GenericIpcListener _listener = new MyListener();



    public IpcSecuredFileLock(IVirtualFile lockFile) throws ClientLibraryRuntimeException {

        _lockFile = lockFile;
        joinGroup();

        // A null channel here means joinGroup failed, either resolving the canonical path or
        // joining.
        if (!DEMO_MODE && _channel == null) {
            // The same exception as a failed GenericIpc, so callers fall back the same way.
            throw new IllegalStateException("Lockfile \"" + _lockFile + "\" cannot be secured, joining its IPC channel failed.");
        }

        if (!acquireLock()) {

            // Leave before throwing so this failed instance neither keeps the listener registered
            // nor rejects other processes.
            leaveGroup();

            throw new ClientLibraryRuntimeException("Lockfile \"" + _lockFile + "\" is already in use by another process.");
        }
    }



    /**
     * If delete fails, the channel stays joined and false is returned, so the caller may retry
     * later.
     */
    public boolean release() {
        if (!_released) {

            final String METHOD = "release";

            LOCATION.infoT(METHOD, "Releasing lock, deleting lockfile \"{0}\" ...", new Object[] { _lockFile });

            if (_lockFile.delete()) {

                leaveGroup();

                _released = true;
            }
        }

        return _released;
    }



    private boolean acquireLock() {

        if (DEMO_MODE) {
            return true;
        }

        final String METHOD = "acquireLock";

        try {

            // Atomic creation wins outright; an existing file may belong to a live process or be
            // left behind by a dead one.
            if (_lockFile.createNewFile()) {

                LOCATION.infoT(METHOD, "Created lockfile \"{0}\".", new Object[] { _lockFile });

                return true;

            } else {

                // Reset before polling so a reject from an earlier attempt cannot count.
                _rejected = false;

                // Ten rounds of 500 ms give a live holder about five seconds to answer; an
                // interrupt only shortens the current wait.
                for (int i = 0; i < 10; i++) {

                    LOCATION.infoT(METHOD, "Sending AQUIRE message to other processes ...");

                    GenericIpc.getInstance().send(_channel, ACQUIRE);

                    try {

                        final int MILLIS = 500;
                        LOCATION.infoT(METHOD, "Waiting for possible REJECT message from other (foreign) process for {0} ms ...", new Object[] { new Integer(MILLIS) });

                        Thread.sleep(MILLIS);
                    } catch (InterruptedException e1) {
                    }

                    if (_rejected) {
                        LOCATION.infoT(METHOD, "Lock is already in use by other (foreign) process. Aquiring failed.");

                        return false;

                    }
                }

                // No reject arrived, so the existing file is reused as is without being recreated.
                LOCATION.infoT(METHOD, "Lock seems to be orphaned. Taking over responsibility for lockfile \"{0}\".", new Object[] { _lockFile });

                return true;
            }

        } catch (IOException e) {

            // The constructor treats false as "in use" and throws after leaving the channel.
            LogUtil.logException(LOCATION, e);

            return false;
        }
    }



    private void joinGroup() {

        if (DEMO_MODE) {
            return;
        }

        final String METHOD = "joinGroup";

        try {

            // The canonical path makes every process that locks the same file join the same
            // channel, even when they reach it by different relative paths.
            _channel = _lockFile.getCanonicalPath();

        } catch (IOException ioe) {

            LogUtil.logException(LOCATION, ioe);
            return;
        }

        try {

            LOCATION.infoT(METHOD, "Joining channel \"{0}\" ...", new Object[] { _channel });

            GenericIpc.getInstance().joinChannel(_channel, _listener);

        } catch (IOException ioe) {

            LogUtil.logException(LOCATION, ioe);
            _channel = null;
        }
    }



    private void leaveGroup() {

        if (DEMO_MODE) {
            return;
        }

        if (_channel != null) {

            try {

                final String METHOD = "leaveGroup";

                LOCATION.infoT(METHOD, "Leaving channel \"{0}\" ...", new Object[] { _channel });

                GenericIpc.getInstance().leaveChannel(_channel, _listener);

            } catch (IOException ioe) {

                LogUtil.logException(LOCATION, ioe);
            }

            // Cleared even when leaving fails, which stops the listener from sending rejects and
            // makes later calls no-ops.
            _channel = null;
        }
    }



    private class MyListener implements GenericIpcListener {

        public void foreignMessage(Object message) {

            if (DEMO_MODE) {
                return;
            }

            final String METHOD = "foreignMessage";

            if (REJECT.equals(message)) {

                LOCATION.infoT(METHOD, "Received REJECT message from other (foreign) process.");

                _rejected = true;

            } else {

                try {

                    if (_channel != null) {

                        LOCATION.infoT(METHOD, "Received AQUIRE message from other (foreign) process, sending REJECT ...");

                        GenericIpc.getInstance().send(_channel, REJECT);
                    }

                } catch (IOException ioe) {

                    LogUtil.logException(LOCATION, ioe);
                }
            }
        }
    }
}
