/*
 * Holds a lock file open through an output stream for as long as the lock is held: the constructor
 * deletes any stale lock file, opens a fresh one and marks it for deletion at JVM exit, and
 * release closes the stream and then deletes the file.
 */
package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.util.IFileLock;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class FileOutputStreamSecuredFileLock implements IFileLock {
  private OutputStream _outputStream;
  private IVirtualFile _lockFile;

  public FileOutputStreamSecuredFileLock(IVirtualFile lockFile) throws VfsRuntimeException {
    _lockFile = lockFile;
    // A delete that fails is taken to mean another process holds the file, so construction fails
    // instead of sharing the lock.
    if (_lockFile.exists()) {
      if (!_lockFile.delete()) {
        String errorMessage = "Lockfile \"" + _lockFile.getAbsolutePath()
          + "\" is already in use by another process. ";
        Logbook.getErrorChapter().println(errorMessage);
        throw new VfsRuntimeException(errorMessage);
      }
    }
    try {
      _outputStream = _lockFile.getFileService().constructFileOutputStream(_lockFile);
    } catch (FileNotFoundException nfe) {
      throw new VfsRuntimeException(
        "Lockfile \"" + _lockFile + "\" could not be created.");
    }
    _lockFile.deleteOnExit();
  }

  public boolean release() {
    try {
      _outputStream.close();
    } catch (IOException e) {
      return false;
    }
    return _lockFile.delete();
  }
}
