package com.dranero.dtr.client.lib.propagation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream for exported contents that keeps the trailing bytes of the data read and validates them when the end of the
 * stream is reached.
 * 
 */
public class ExportContentValidationStream extends PropagatableBlobStream {

  private static final String END_CATALOG_TAG = "</catalog>";
  
  // room for the kept trailing bytes plus one further chunk shorter than them
  private byte[] catalogBytes = new byte[2 * BLOB_END_BYTES_LENGTH];
 
  private int catalogIndex = 0;
  
  /**
   * 19 bytes: the 10-byte end tag, one further byte, and an 8-byte catalog length that validate
   * reads from offset 11. Being static, it is set before the instance field above sizes its array
   * to 38 bytes.
   */
  private static final int BLOB_END_BYTES_LENGTH = END_CATALOG_TAG.length() + 8 + 1;
  
  private int lastCopiedBytesLength = 0;
  
  /**
   * @param contentStream
   */
  ExportContentValidationStream(InputStream contentStream) {
    // no connection is passed to the stream
    super(null, contentStream);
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
   * Keeps the last {@link #BLOB_END_BYTES_LENGTH} bytes of the data passed so far.
   * @param b byte array.
   * @param off offset in the byte array.
   * @param len the length of the passed bytes.
   */
  private void copyBytes(byte[] b, int off, int len) {
    
    // A chunk of at least 19 bytes replaces the window with its last 19 bytes; a shorter chunk is
    // appended after the kept bytes.
    int offset = (len > BLOB_END_BYTES_LENGTH) ? len - BLOB_END_BYTES_LENGTH : 0 ;
    
    lastCopiedBytesLength =  ( len > BLOB_END_BYTES_LENGTH ) ? BLOB_END_BYTES_LENGTH : len;
    
    if (lastCopiedBytesLength == BLOB_END_BYTES_LENGTH) {
      catalogIndex = 0;
    }
    
    System.arraycopy(b, off + offset, catalogBytes, catalogIndex, lastCopiedBytesLength);
    
    catalogIndex += lastCopiedBytesLength;
    
    // Example: with 19 bytes kept, a 5-byte chunk takes catalogIndex to 24; bytes 5 to 23 move to
    // 0 to 18 and the index returns to 19. At most 18 bytes are appended to 19, so the 38-byte
    // buffer never overflows.
    if ( catalogIndex > BLOB_END_BYTES_LENGTH ) {
      
      System.arraycopy(catalogBytes, catalogIndex - BLOB_END_BYTES_LENGTH, catalogBytes, 0, BLOB_END_BYTES_LENGTH);
      
      lastCopiedBytesLength  = catalogIndex = BLOB_END_BYTES_LENGTH;
    }
  }
  
  /**
   * Validates the export catalog contents against the ending of the server output which consists of the length of the
   * catalog and end of catalog tag. 
   * @throws IOException if the expected data chunks couldn't be found.
   */    
  private void validate() throws IOException { 
    
    // Expected tail: end tag in bytes 0 to 9, catalog length from byte 11; a non-positive length
    // or any other tag fails the export.
    long lengthOfCatalog = PropagationUtil.byteToLong(catalogBytes, (END_CATALOG_TAG.length() + 1));
    String catalogTag = new String(catalogBytes, 0, END_CATALOG_TAG.length(), "UTF-8");
    
    if (lengthOfCatalog <= 0 || ! catalogTag.equalsIgnoreCase(END_CATALOG_TAG)) {
      throw new IOException("Export contents validation failed (incomplete export detected). Please check the server log files for more information.");
    }
  }
  
}
