/*
 * Wraps one java.io.File and forwards most IVirtualFile calls straight to it, wrapping any File
 * results back into VirtualFile. Comparison, equality and renaming reach into the other object's
 * File, so they expect the argument to be a VirtualFile too. The read-only handling is the
 * exception: setReadOnly, setWritable and canWrite(boolean) consult
 * EnvironmentVariables.IGNORE_READONLY_FLAG or Platform instead of only reading the File.
 */
package com.dranero.dtr.client.lib.vfs.fileservice;

import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.Platform;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An implementation of IVirtualFile for abstracting java physical file.
 * It encapsulates the java.io.File.
 */
@SuppressWarnings("deprecation")
class VirtualFile implements IVirtualFile {
  File _file;


  /**
   * A fresh, stateless service is returned each time, so callers may freely chain
   * getFileService().construct... calls.
   */
  public IFileService getFileService() {
    return new LocalFileService();
  }


  VirtualFile(File file) {
    super();
    _file = file;
  }

  
  public boolean canRead() {
    return _file.canRead();
  }

  public boolean canWrite() {
    return _file.canWrite();
  }

  /**
   * Anything that is not an IVirtualFile, including null, is rejected with ClassCastException; the
   * message prints "<null>" so a null argument does not cause a NullPointerException.
   */
  public int compareTo(Object obj) {

    if (obj instanceof IVirtualFile) {
      return compareTo((IVirtualFile) obj);
    } else {
      throw new ClassCastException("Wrong class: " + ((obj == null) ? "<null>" : obj.getClass().getName()) + " (expected IVirtualFile).");
    }

  }

  public int compareTo(IVirtualFile pathname) {
    return _file.compareTo(((VirtualFile) pathname)._file);
  }

  public boolean createNewFile() throws IOException {
    return _file.createNewFile();
  }

  public boolean delete() {
    return _file.delete();
  }

  public void deleteOnExit() {
    _file.deleteOnExit();
  }

  /**
   * Equality follows File.equals on the wrapped path, which matches hashCode delegating to
   * File.hashCode; two wrappers of the same path are equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof VirtualFile) {
      return _file.equals(((VirtualFile) obj)._file);
    } else {
      return false;
    }
  }

  public boolean exists() {
    return _file.exists();
  }

  public String getCanonicalPath() throws IOException {
    return _file.getCanonicalPath();
  }

  public String getName() {
    return _file.getName();
  }

  public String getParent() {
    return _file.getParent();
  }

  public IVirtualFile getParentFile() {
    File parentFile = _file.getParentFile();
    if (parentFile != null) {
      return new VirtualFile(parentFile);
    } else {
      return null;
    }
  }

  public String getAbsolutePath() {
    return _file.getAbsolutePath();
  }

  public int hashCode() {
    return _file.hashCode();
  }

  public boolean isDirectory() {
    return _file.isDirectory();
  }

  public boolean isFile() {
    return _file.isFile();
  }

  public boolean isHidden() {
    return _file.isHidden();
  }

  public long lastModified() {
    return _file.lastModified();
  }

  public long length() {
    return _file.length();
  }

  public String[] list() {
    return _file.list();
  }

  /**
   * File.listFiles yields null when this is not a directory or listing fails; that case becomes an
   * empty array so callers can iterate without a null check.
   */
  public IVirtualFile[] listFiles() {
    File[] files = _file.listFiles();
    
    if (files == null) {
      return new IVirtualFile[0];
    }
    
    IVirtualFile[] virtualFiles = new IVirtualFile[files.length];
    
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      virtualFiles[i] = new VirtualFile(file);
    }
    return virtualFiles;
  }

  public boolean mkdir() {
    return _file.mkdir();
  }

  public boolean mkdirs() {
    return _file.mkdirs();
  }

  public boolean renameTo(IVirtualFile dest) {
    return _file.renameTo(((VirtualFile) dest)._file);
  }

  public boolean setLastModified(long time) {
    return _file.setLastModified(time);
  }


  public boolean setReadOnly() { 
    if(EnvironmentVariables.IGNORE_READONLY_FLAG) {
      // read-only flag is ignored: report success without changing the file
      return true;
    }
    
    return _file.setReadOnly();
  }

  public String toString() {
    return _file.toString();
  }

  public URL toURL() throws MalformedURLException {
    return _file.toURL();
  }


  public char getSeparatorChar() {
    return File.separatorChar; 
  }


  public String getSeparator() {
    return File.separator;
  }

  
  /**
   * A missing file or one that is already writable counts as success without calling Platform;
   * only an existing read-only file is changed.
   */
  @SuppressWarnings("deprecation")
  public boolean setWritable() {
    if(exists() && !canWrite()) {
      return Platform.getPlatform().setWritable(_file);
    }
    
    return true;
  }
  

  /**
   * Under the ignore flag the expectation is returned whatever the file state, and the result of
   * setWritable is not checked. For example, expected=false on a writable file returns false,
   * while expected=true on a read-only file first tries to make it writable and then returns true.
   */
  public boolean canWrite(boolean expected ) {
    if(EnvironmentVariables.IGNORE_READONLY_FLAG) {
      if(expected && !canWrite()) {
        setWritable();
      }
      
      return expected;
    }
    
    return canWrite();
  }


  
}
