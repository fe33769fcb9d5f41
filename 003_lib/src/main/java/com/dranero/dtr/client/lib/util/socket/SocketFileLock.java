package com.dranero.dtr.client.lib.util.socket;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.exceptions.ClientLibraryRuntimeException;
import com.dranero.dtr.client.lib.util.IFileLock;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * File lock held by a server socket. The lock file stores the port of the
 * server socket; another process reads the port, connects to it and checks the
 * handshake response to find out whether the lock file is still in use.
 */

public class SocketFileLock implements IFileLock {

  private static final Location LOCATION = Location.getLocation(SocketFileLock.class);

  /**
   * Milliseconds the probe waits for the handshake response. A live holder answers at once, on a
   * thread of its own (ServerThread); 5 seconds is also what IpcSecuredFileLock gives a live holder.
   */
  private static final int HANDSHAKE_TIMEOUT = 5000;

  private IVirtualFile _lockFile = null;
  private ServerThread _server = null;

  public SocketFileLock(IVirtualFile fil) throws ClientLibraryRuntimeException {

    this._lockFile = fil;

    // The constructor either holds the lock afterwards or throws.
    if (!acquireLock()) {
      throw new ClientLibraryRuntimeException("Lockfile \"" + _lockFile
        + "\" is already in use by another process.");
    }

  }

  public boolean release() {
    // clean() comes before stop() so the listener sees _closed set and does not log the closed
    // socket as a lost lock.
    _server.clean();
    _server.stop();

    try {
      // delete the file
      if (_lockFile.exists()) {
        _lockFile.delete();
      }

      return true;
    } catch (Exception ex) {

      LogUtil.debugLogException(LOCATION, new Exception("Error in releasing lock file:"
        + _lockFile));
      LogUtil.logCaughtException(LOCATION, ex);
      return false;
    }

  }

  public void startServer() {
    try {
      // A stale file is removed; ServerThread then creates the lock file with the new port already
      // in it.
      if (_lockFile.exists()) {
        if (!_lockFile.delete()) {
          String errorString = "Lockfile \"" + _lockFile + "\" deletion failed";
          throw new IOException(errorString);
        }
      }

      _server = new ServerThread(_lockFile.getAbsolutePath());

      if (_server.isInitialized()) {
        _server.start();

        LogUtil.debugLogException(LOCATION, new Exception("Server Started.."));
      } else {
        // No lock file with this port was made, so the lock is reported as not acquired.
        throw new ClientLibraryRuntimeException("Failed to initialize lock file " + _lockFile);
      }

    } catch (IOException ioe) {
      LogUtil.logCaughtException(LOCATION, ioe);

      throw new ClientLibraryRuntimeException(ioe);
    }
  }

  public boolean acquireLock() throws ClientLibraryRuntimeException {

    boolean useFile = _lockFile.exists();

    if (!useFile) {
      // No lock file at all: nobody holds the lock.
      startServer();

      return true;

    }

    // read the file to get the port
    int port = -1;
    DataInputStream inServer = null;

    try {
      inServer =
        new DataInputStream(new BufferedInputStream(new FileInputStream(_lockFile
          .getAbsolutePath())));
      // A file shorter than four bytes throws here and leaves port at -1, which is then treated as
      // a corrupt lock file.
      port = inServer.readInt();
    } catch (IOException ioe) {
      LogUtil.debugLogException(LOCATION, new Exception("Error in reading lock file:" + _lockFile));
      LogUtil.logCaughtException(LOCATION, ioe);
    } finally {
      if (inServer != null) {
        try {
          inServer.close();
        } catch (IOException ioe) {
          LogUtil.debugLogException(LOCATION, new Exception("Error in closing lock file:"
            + _lockFile));
          LogUtil.logCaughtException(LOCATION, ioe);
        }
      }
    }

    // Also reached when the file really stores -1; either way the lock is taken over.
    if (port < 0 || port > 65535) {
      LogUtil.debugLogException(LOCATION, new Exception("Error lock file exists,Data corrupted"
        + _lockFile));
      //
      // No valid port in the lock file, so take the lock
      //
      startServer();
      return true;
    }

    // try to connect to the port
    LogUtil.debugLogException(LOCATION, new Exception("Try to connect to port at:" + port));
    Socket clientSocket = null;

    try {
      // A null host connects to the loopback address, so only a holder on this machine can answer.
      clientSocket = new Socket((String) null, port);

      // Always use TCP_NODELAY
      clientSocket.setTcpNoDelay(true);
      // A process that does not answer in time is not the holder; the timeout ends in the catch
      // below like any other failed handshake.
      clientSocket.setSoTimeout(HANDSHAKE_TIMEOUT);

      Writer out_ = new OutputStreamWriter(clientSocket.getOutputStream());
      out_.write(ServerThread.REQUEST_CODE);
      out_.flush();

      DataInputStream in_ = new DataInputStream(clientSocket.getInputStream());
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in_));
      // Returns null when the peer closes without sending anything.
      String messageData = bufferedReader.readLine();

      if (messageData == null) {
        //
        // No handshake response was received, so take the lock
        //
        startServer();
        return true;
      }

      LogUtil.debugLogException(LOCATION, new Exception("Data Message:" + messageData));

      // Now check whether the other appln has got the lock on the file
      if (messageData.equalsIgnoreCase(ServerThread.RESPONSE_CODE)) {
        return false;
      }
      //
      // The appln. running on the port did not send the handshake response
      // required; hence assuming that the lock holder is dead.
      // It wont be a guarantee when it is a random process on the port
      //
      LogUtil.debugLogException(LOCATION, new Exception(
        "Last Application crashed,port used by other appln. Trying to start the get the lock"));

      startServer();

      // Any other answer is taken to mean the port now belongs to an unrelated process.
      return true;

    } catch (IOException ioe) {
      //
      // The handshake with the port failed,
      // so start the server and take the lock
      //
      LogUtil.debugLogException(LOCATION, new Exception(
        "Last Application crashed,port used by other appln"));
      LogUtil.logCaughtException(LOCATION, ioe);

      // Typically a refused connection because the previous holder's socket is gone, or a timed out
      // read because a process that is not the holder now uses the port and stays silent.
      startServer();

      return true;

    } finally {

      // Runs on every path, including return false, so the probe socket is always closed; each
      // step has its own try so one failure does not skip the rest.
      try {
        if (clientSocket != null) {
          clientSocket.shutdownOutput();
        }
      } catch (IOException ex) {
        LogUtil.debugLogException(LOCATION, new Exception("Error in closing socket."));
        LogUtil.logCaughtException(LOCATION, ex);
      }
      try {
        if (clientSocket != null) {
          clientSocket.shutdownInput();
        }
      } catch (IOException ex) {
        LogUtil.debugLogException(LOCATION, new Exception("Error in closing socket."));
        LogUtil.logCaughtException(LOCATION, ex);
      }
      try {
        if (clientSocket != null) {
          clientSocket.close();
        }
      } catch (IOException ex) {
        LogUtil.debugLogException(LOCATION, new Exception("Error in closing socket."));
        LogUtil.logCaughtException(LOCATION, ex);
      }
    }

  }


}
