package com.dranero.dtr.client.lib.util.socket;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Creates a ServerSocket on a free port and writes the port number into the
 * lock file. As long as the socket is open, another process that reads the
 * port from the lock file can connect to it and receive the handshake response,
 * which tells it that the lock file is in use.
 * <p>
 * The ServerThread is a separate thread which uses TCP. It listens for the
 * connections made to the server socket and answers the handshake for the
 * particular lock file.
 */

public class ServerThread extends Thread {

  private ServerSocket _server = null;
  private String _path = null;
  /**
   * Set by clean() before the socket is closed, so the exception that close causes in accept() is
   * not reported as a lost lock.
   */
  private volatile boolean _closed = false;

  // hand shake info between the lock file holder and the user
  public static final String REQUEST_CODE = "com.dranero.dtr.client.lib.util.socket.request";
  /**
   * Both codes travel as text in the platform default charset: the byte form here is compared with
   * what a client writes through a default-charset OutputStreamWriter.
   */
  public static final String RESPONSE_CODE = "com.dranero.dtr.client.lib.util.socket.response";

  public static final byte[] REQUEST_BYTE_CODE = REQUEST_CODE.getBytes();
  public static final byte[] RESPONSE_BYTE_CODE = RESPONSE_CODE.getBytes();

  private static final Location LOCATION = Location.getLocation(ServerThread.class);

  /**
   * True only after the port was written to the lock file; callers must not start the thread
   * otherwise.
   */
  private boolean _initialized = false;

  public ServerThread(String filePath) {
    super("VFS Sync DB Lock Server");
    _path = filePath;
    // Daemon, so this listener never keeps the JVM alive on its own.
    setDaemon(true);

    DataOutputStream out_ = null;
    File portFile = null;
    try {
      // Port 0 lets the system pick any free port; the chosen port is what gets published in the
      // lock file.
      _server = new ServerSocket(0);
      // The port goes into a new file beside the lock file, which is then renamed to the lock file,
      // so no other process ever reads the lock file without the port. The rename fails if the
      // lock file exists already.
      portFile = File.createTempFile("lock", null, new File(_path).getParentFile());
      out_ = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(portFile)));
      LogUtil.debugLogException(LOCATION, new Exception("Server started at port no: "
        + _server.getLocalPort() + "for file : " + _path));
      // Four bytes, big-endian, read back with DataInputStream.readInt() by the process that
      // checks the lock.
      out_.writeInt(_server.getLocalPort());
      out_.flush();
      out_.close();
      Files.move(portFile.toPath(), Paths.get(_path));
      _initialized = true;
    } catch (IOException ioe) {
      LogUtil.logCaughtException(LOCATION, new Exception("Error in initializing lock file:"
        + _path));
      LogUtil.logCaughtException(LOCATION, ioe);
      closeQuietly(out_);
      closeQuietly(_server);
      if (portFile != null) {
        portFile.delete();
      }
    }
  }

  public void run() {

    //
    // Keep accepting connections. Errors are only reported as a lost lock
    // when the server socket was not closed explicitly via clean().
    //

    while (!_closed) {
      try {
        Socket clientSocket = null;

        try {
          clientSocket = _server.accept();
        } catch (SocketException se) {
          if (!_closed) {
            LogUtil.logCaughtException(LOCATION, new Exception(
              "The lock taken on Sync DB using lock file " + _path
                + " is not valid any more due "
                + "to an exception. It is not safe to use the client any more. "
                + "Please restart your application. Exception: " + se.getMessage()));
            LogUtil.logCaughtException(LOCATION, se);
          }
        }

        if (clientSocket != null) {
          LogUtil.debugLogException(LOCATION, new Exception("client connected for file " + _path));

          // Always use TCP_NODELAY
          clientSocket.setTcpNoDelay(true);

          // Each handshake runs on its own thread so a slow client cannot delay accepting the next
          // one.
          HandshakeListener listner = new HandshakeListener(clientSocket);
          Thread listnerThread = new Thread(listner);
          listnerThread.start();
        }

      } catch (IOException ioe) {
        if (!_closed) {
          LogUtil.logCaughtException(LOCATION, new Exception(
            "The lock taken on Sync DB using lock file " + _path + " is not valid any more due "
              + "to an exception. It is not safe to use the client any more. "
              + "Please restart your application. Exception: " + ioe.getMessage()));
        }

        LogUtil.logCaughtException(LOCATION, ioe);
      }
    }

  }

  /**
   * This closes the server socket which is used to hold the network lock on the
   * lock file
   */

  public void clean() {
    try {
      _closed = true;
      _server.close();
    } catch (IOException ioe) {
      LogUtil.logCaughtException(LOCATION, new Exception(
        "Error closing server socket which locked the file " + _path + ". "));
      LogUtil.logCaughtException(LOCATION, ioe);
    }
  }

  public boolean isInitialized() {
    return _initialized;
  }

  private static void closeQuietly(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException ignored) {
      // nothing more can be done here
    }
  }

  private class HandshakeListener implements Runnable {

    private Socket _clientSocket;

    protected HandshakeListener(Socket clientsocket) {
      this._clientSocket = clientsocket;
    }

    public void run() {

      byte[] receiveBuffer = new byte[REQUEST_BYTE_CODE.length];

      try {
        InputStream in_ = _clientSocket.getInputStream();

        // read request code
        int totalBytesRead = in_.read(receiveBuffer, 0, REQUEST_BYTE_CODE.length);
        // Stops once the buffer is full or no more bytes are ready right now; a shorter request
        // leaves the buffer partly unfilled and fails the comparison below, so nothing is written
        // back.
        while (totalBytesRead < REQUEST_BYTE_CODE.length && in_.available() > 0) {
          int noOfBytes = 0;

          noOfBytes =
            in_.read(receiveBuffer, totalBytesRead, REQUEST_BYTE_CODE.length - totalBytesRead);

          totalBytesRead += noOfBytes;
        }


        if (isEqual(REQUEST_BYTE_CODE, receiveBuffer)) {
          OutputStreamWriter out_ = new OutputStreamWriter(_clientSocket.getOutputStream());

          // write response code
          out_.write(RESPONSE_CODE);
          out_.flush();
        }


        // Now the socket should be closed , since no more data would flow
        _clientSocket.shutdownOutput();
        _clientSocket.close();

      } catch (IOException ioe) {
        LogUtil
          .logCaughtException(LOCATION, new Exception(
            "Error with socket communication / closure. Lock file path - " + _path));
        LogUtil.logCaughtException(LOCATION, ioe);
      } finally {
        closeQuietly(_clientSocket);
      }

    }

    /**
     * False if either array is null or the lengths differ; otherwise true only when every byte
     * matches.
     */
    boolean isEqual(byte[] src, byte[] dest) {
      if (src != null && dest != null) {
        if (src.length != dest.length) {
          return false;
        }

        for (int i = 0; i < dest.length; i++) {
          if (src[i] != dest[i]) {
            return false;
          }
        }
      } else {
        return false;
      }

      return true;
    }

  }
}
