package com.dranero.dtr.client.lib.propagation;

import com.dranero.dtr.client.lib.propagation.clientapi.IExportable;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationException;
import com.dranero.dtr.client.lib.protocol.Connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream for exported contents that keeps the trailing bytes of the data read and validates them when the end of the
 * stream is reached.
 * 
 */
public class ExportStream extends PropagatableBlobStream implements IExportable {

  /**
   * 16 bytes hold the 8 kept bytes plus one chunk shorter than 8.
   */
  private byte[] catalogBytes = new byte[16];
 
  private int catalogIndex = 0;
  
  /**
   * The export must end with an 8-byte catalog length, which validate reads from offset 0.
   */
  private static int CATALOG_LENGTH = 8;
  
  private int lastCopiedBytesLength = 0;

  /**
   * @param connection
   * @param contentStream
   */
  ExportStream(Connection connection, InputStream contentStream) {
    super(connection, contentStream);
  }
  
  
  public InputStream getContents() throws PropagationException {
    // Callers read the export through this stream itself.
    return this;
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.propagation.PropagatableBlobStream#copyBytesAndValidate(byte[], int, int)
   */
  protected void copyBytesAndValidate(byte[] b, int off, int len) throws IOException {

    // A len of -1 marks the end of the stream and triggers validation instead of copying.
    if (len == -1) {
      validate();
    } else {
      copyBytes(b, off, len);
    }
  }

  /**
   * Keeps the last {@link #CATALOG_LENGTH} bytes of the data passed so far.
   *
   * @param b array.
   * @param off offset in the given array.
   * @param len number of bytes to copy.
   */
  private void copyBytes(byte[] b, int off, int len) {

    // A chunk of 8 or more bytes keeps only its last 8. Example: 8 kept bytes plus a 3-byte chunk
    // take the index to 11; bytes 3 to 10 move to 0 to 7 and the index returns to 8.
    int offset = (len > CATALOG_LENGTH) ? len - CATALOG_LENGTH : 0 ;
    
    lastCopiedBytesLength =  ( len > CATALOG_LENGTH ) ? CATALOG_LENGTH : len;
    
    if (lastCopiedBytesLength == CATALOG_LENGTH) {
      catalogIndex = 0;
    }
    
    System.arraycopy(b, off + offset, catalogBytes, catalogIndex, lastCopiedBytesLength);
    
    catalogIndex += lastCopiedBytesLength;
    
    if ( catalogIndex > CATALOG_LENGTH ) {
      
      System.arraycopy(catalogBytes, catalogIndex - CATALOG_LENGTH, catalogBytes, 0, CATALOG_LENGTH);
      
      lastCopiedBytesLength  = catalogIndex = CATALOG_LENGTH;
    }
  }
  
  /**
   * Validates the export contents against the ending of the server output which consists of the length of the
   * catalog. 
   *
   * @throws IOException if the expected data chunks couldn't be found.
   */    
  private void validate() throws IOException { 
    
    // Throws when the last 8 bytes do not give a positive length, as when the server output ends
    // early.
    long lengthOfCatalog = PropagationUtil.byteToLong(catalogBytes, 0);
    
    if (lengthOfCatalog <= 0 ) {
      throw new IOException("Export contents validation failed (incomplete export detected). Please check the server log files for more information.");
    }
  }

}
