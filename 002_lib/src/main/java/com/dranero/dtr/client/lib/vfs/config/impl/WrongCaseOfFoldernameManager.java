package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manager for paths that contain folder name with wrong name (case).
 * A wrong relavant folder case for a specific path is a folder name (case) 
 * that is different than the actual one of a specific path.
 * <P>
 * For e.g the actual case for the path "c:/windows/system32" is
 * for the folder named "windows" to be lower-case and the folder
 * named "system32" to be lower-case.
 * Then "c:/Windows/system32" and "c:/windows/System32" are wrong. 
 * This is Windows case insensitive. 
 * <P>
 * For more see resolve/storeWrongAbsoluteLocalFolderpath API.
 * <P>
 * Important notes:<BR> 
 * 1. Paths does not have trailing separator. <BR>
 * 2. Paths are system specific.<BR>
 *                 
 */
public class WrongCaseOfFoldernameManager {

  /**
   * Wrong absolute local path to the one mounted.
   * New paths are append and never removed.
   */
  private Map _wrongPathToMountedPath = new HashMap();

  /**
   * File to persist the map  
   */
  private final IVirtualFile _file;


  /********************* PERSISTENCE File format **********************
   * 
   * The format is very simple.
   * Pairs (wrong path, mounted path) are put each in a line.
   * 
   *        "wrong path" Delimiter "relevant mounted path" 
   *        
   *                '\n'   
   *        
   *        Entery #2 
   *                
   *                '\n'                
   *        
   *        Entery #3                
   * 
   */  
  
  /**
   * Separator between to paths of a single pair 
   */
  private static final String DELIMITER = "=";


  /**
   * @param file a file to keep the map persisted
   */
  WrongCaseOfFoldernameManager(IVirtualFile file) {
    // The file is optional: when it does not exist yet, the map starts empty and nothing is read.
    _file = file;
    
    try {
      if (_file.exists()) {
        depersist();
      }
    } catch (IOException e) {
      // A load failure is rethrown unchecked, so the constructor declares no checked exception.
      throw new VfsRuntimeException("Failed to depersist WrongCaseOfFoldername map (" + e.getMessage() + ").", e);
    }
  }

  /**
   * Throws an IOException if there is a problem during the saving  
   */
  private void persist() throws IOException {
    
    // Missing parent folders are created so the output stream can be opened. The result is ignored
    // because it is also false when the folders already exist.
    _file.getParentFile().mkdirs();    

    
    //Converting the text file to output stream
    OutputStream outputStream = _file.getFileService().constructFileOutputStream(_file);
    // The whole map is rewritten on every save. The writer uses the platform default charset, the
    // same one the reader uses.
    PrintWriter printWriter = new PrintWriter(outputStream);
    BufferedWriter bufferedWriter = new BufferedWriter(printWriter);
     
    
    //Fill the text file: writing each pair in its format 
    Iterator iter1 = _wrongPathToMountedPath.entrySet().iterator();
    while (iter1.hasNext()) {
      final Map.Entry entry = (Map.Entry) iter1.next();
      
      //persist pair
      bufferedWriter.write((String)entry.getKey());
      bufferedWriter.write(DELIMITER);
      bufferedWriter.write((String)entry.getValue());
      bufferedWriter.newLine();
    }
    
    // Closing flushes the buffered text through to the file stream. Without it, entries may never
    // reach the file.
    bufferedWriter.close();
    if (printWriter.checkError()) {
      throw new IOException("Failed to write WrongCaseOfFoldername map file.");
    }
  }

  /**
   * Throws an IOException if there is a problem during the loading  
   */
  private void depersist() throws IOException {
    
    //reset
    _wrongPathToMountedPath.clear();

    //Converting the data file to buffered reader
    InputStream inputStream = _file.getFileService().constructFileInputStream(_file);
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    
    
    //read the file into _wrongPathToMountedPath
    try {
      String wrongPath;
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        // Split at the first delimiter: a mounted path may contain '=', but a wrong path may not.
        // A line without '=' makes substring throw StringIndexOutOfBoundsException.
        int indexDelimiter = line.indexOf(DELIMITER);
        
        //split the persisted entry
        wrongPath = line.substring(0, indexDelimiter);
        String mountedPath = line.substring(indexDelimiter + DELIMITER.length());
        
        //insert to map
        _wrongPathToMountedPath.put(wrongPath, mountedPath);
      }
    } finally {
      // Closing the reader also closes the underlying file stream.
      bufferedReader.close();
    }
  }
 
  /**
   * @param wrongPathToResolve an absolute local path t that could be wrong one 
   * @return the relavant path mounted by a client. Null if client did not mount it. 
   */
  public String resolveWrongAbsoluteLocalFolderpath(String wrongPathToResolve) {
    // Normalised the same way as in store, so "c:/a/" and "c:/a" look up the same key.
    wrongPathToResolve = simpliflyLocalPath(wrongPathToResolve);
    
    // Matching ignores case, so every entry is scanned instead of using the map's own hash lookup.
    Iterator iter1 = _wrongPathToMountedPath.entrySet().iterator();
    while (iter1.hasNext()) {
      final Map.Entry entry = (Map.Entry) iter1.next();
  
      String wrongPath = (String) entry.getKey();
  
      if (wrongPath.equalsIgnoreCase(wrongPathToResolve)) {
        return (String) entry.getValue();
      }
    }

    return null;
  }

  /**
   * @throws VfsRuntimeException if there is a problem during the saving  
   */
  public void storeWrongAbsoluteLocalFolderpath(String wrongPathToResolve, String mountedPath) {
    wrongPathToResolve = simpliflyLocalPath(wrongPathToResolve);
    mountedPath = simpliflyLocalPath(mountedPath);
    
    
    //put if new and persist into file
    if(!_wrongPathToMountedPath.containsKey(wrongPathToResolve)) {
      // Only a new key is stored and written. An existing key keeps its first mounted path, and no
      // file write happens.
      _wrongPathToMountedPath.put(wrongPathToResolve, mountedPath);

      try {
        persist();
      } catch (IOException e) {
        throw new VfsRuntimeException("Failed to persist WrongCaseOfFoldername map (" + e.getMessage() + ").", e);
      }
    }
  }

  /**
   * Removes trailing separator of a path  
   */
  private String simpliflyLocalPath(String localPath) {
    // Applied to both paths on store and on resolve, so stored keys and lookups are in the same
    // form.
    localPath = PathUtilities.preventTrailingSeparator(localPath, true);
    
    return localPath;
    
  }
}
