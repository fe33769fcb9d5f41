package com.dranero.dtr.client.lib.vfs.fileservice;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Factory for files, streams and separators behind the virtual file abstraction. Files passed into
 * a service are expected to come from that same service: the local implementation casts them to
 * its own file class, and a file of another kind throws ClassCastException. Separators are the
 * ones of the system the service runs on.
 */
public interface IFileService {
  
  /**
   * @param parent a parent file
   * @param child a relative path to the construced file 
   * @return the constructed file
   */
  IVirtualFile constructFile(IVirtualFile parent, String child);
  
  
  /**
   * @param pathname parent a pathname
   * @param child a relative path to the construced file
   * @return the constructed file
   */
  IVirtualFile constructFile(String pathname, String child);

  
  /**
   * @param pathname an absolute pathname
   * @return the constructed file
   */
  IVirtualFile constructFile(String pathname);

  /**
   * Create a temporary file by given name. 
   * @param prefix prefix of created filename
   * @param suffix suffix of created filename 
   * @return a created temporary file
   * @throws IOException in case of fail
   */
  public IVirtualFile createTempFile(String prefix, String suffix) throws IOException; 

  /**
   * Create a temporary file by given name. 
   * @param prefix prefix of created filename
   * @param suffix suffix of created filename 
   * @param directory the directory in which we create this temporary file 
   * @return a created temporary file
   * @throws IOException in case of fail
   */
  public IVirtualFile createTempFile(String prefix, String suffix, IVirtualFile directory) throws IOException; 

  /**
   * Constructs FileInputStream from the given IVirtualFile
   * @param file the original IVirtualFile file
   * @return the FileInputStream object
   * @throws FileNotFoundException
   */
  InputStream constructFileInputStream(IVirtualFile file) throws FileNotFoundException;

  /**
   * Constructs FileOutputStream from the given IVirtualFile
   * @param file the original IVirtualFile file
   * @return the FileOutputStream object
   * @throws FileNotFoundException
   */
  OutputStream constructFileOutputStream(IVirtualFile file) throws FileNotFoundException;

  /**
   * The system-dependent default name-separation character.   
   * @return  The system-dependent default name-separation character    
   */
  char getSeparatorChar();

  /**
   * The system-dependent default name-separation character, represented as a string.   
   * @return  The system-dependent default name-separation character    
   */
  String getSeparator();
  

}
