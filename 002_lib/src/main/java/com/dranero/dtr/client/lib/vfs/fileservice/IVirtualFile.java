package com.dranero.dtr.client.lib.vfs.fileservice;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An interface for abstracting java physical file.
 */
public interface IVirtualFile extends Serializable, Comparable {
  /**
   * The FileService interface.
   * @return The FileService for this file.
   */
  public IFileService getFileService();
  
  
  //Similar to java.io.File interface

  boolean canRead();

  boolean canWrite();

  /**
   * Orders by path. A value that is not a virtual file throws ClassCastException.
   */
  int compareTo(Object obj);

  int compareTo(IVirtualFile pathname);

  boolean createNewFile() throws IOException;

  boolean delete();

  void deleteOnExit();

  /**
   * equals and hashCode must agree, since files are used as map keys.
   */
  boolean equals(Object obj);

  boolean exists();

  String getCanonicalPath() throws IOException;

  String getName();

  String getParent();

  /**
   * Null when the path has no parent.
   */
  IVirtualFile getParentFile();

  String getAbsolutePath();

  int hashCode();

  boolean isDirectory();

  boolean isFile();

  boolean isHidden();

  long lastModified();

  long length();

  String[] list();

  IVirtualFile[] listFiles();

  boolean mkdir();

  boolean mkdirs();

  boolean renameTo(IVirtualFile dest);

  boolean setLastModified(long time);

  boolean setReadOnly();

  String toString();

  URL toURL() throws MalformedURLException;

  /**
   * True when the file is missing or already writable; otherwise reports whether the change
   * succeeded.
   */
  boolean setWritable();

  /**
   * Check if current file is writable with respect to the given expectation.
   * When the read-only flag is ignored and the file is expected to be writable
   * but is not, it is made writable and the expectation is returned.
   * Otherwise the actual writable status is returned.
   * @param expected is the expectation that the file should be writable.
   * @return true if canWrite is OK according to given expectation.
   */
  boolean canWrite(boolean expected);


}
