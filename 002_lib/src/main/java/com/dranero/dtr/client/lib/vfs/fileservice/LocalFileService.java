/*
 * Builds java.io-backed files, streams and temporary files for the virtual file system, so callers
 * work only with IVirtualFile and IFileService. It has no state of its own, which is why
 * VirtualFile.getFileService can hand out a new instance on every call. Any IVirtualFile it
 * receives must be a VirtualFile, because each method reaches into that class's wrapped File.
 */
package com.dranero.dtr.client.lib.vfs.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IFileService is for construction of the technology-specific objects (like files, streams, etc),
 * with a regards to virtual file system abstraction.
 * The default implementation uses the java.io package.
 */
public class LocalFileService implements IFileService {

  /**
   * The parent is cast to VirtualFile to read its File, so passing any other IVirtualFile
   * implementation throws ClassCastException.
   */
  public IVirtualFile constructFile(IVirtualFile parent, String child) {
    return new VirtualFile(new File(((VirtualFile) parent)._file, child));
  }
  
  
  public IVirtualFile constructFile(String pathname, String child) {
    return new VirtualFile(new File(pathname, child));
  }
  

  public IVirtualFile constructFile(String pathname) {
    return new VirtualFile(new File(pathname));
  }

  public InputStream constructFileInputStream(IVirtualFile file) throws FileNotFoundException {
    return new FileInputStream(((VirtualFile) file)._file);
  }

  /**
   * FileOutputStream replaces an existing file's content rather than appending, so a caller must
   * write the whole content each time.
   */
  public OutputStream constructFileOutputStream(IVirtualFile file) throws FileNotFoundException {
    return new FileOutputStream(((VirtualFile) file)._file);
  }
  
  public IVirtualFile createTempFile(String prefix, String suffix) throws IOException {
    return new VirtualFile(File.createTempFile(prefix, suffix));
  }

  public IVirtualFile createTempFile(String prefix, String suffix, IVirtualFile directory) throws IOException {
    return new VirtualFile(File.createTempFile(prefix, suffix, ((VirtualFile) directory)._file));
  }

  public String getSeparator() {
    return File.separator;
  }

  public char getSeparatorChar() {
    return File.separatorChar; 
  }

}
