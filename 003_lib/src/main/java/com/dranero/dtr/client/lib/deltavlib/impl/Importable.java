package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.entities.StreamEntity;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ImportRequest;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IImportable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatableHeaderInfo;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationException;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationPreconditionException;
import com.dranero.dtr.client.lib.deltavlib.xcm.SpecialPathFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents the importable to DTR
 */
public class Importable implements IImportable {

  private static final Location TRACE = Location.getLocation(Importable.class);

  private IConnectionIdentifier connectionIdentifier;

  /**
   * Stays at Integer.MAX_VALUE when the server does not support segmented propagation or its
   * capabilities cannot be read, so every known length takes the normal import path.
   */
  private int segmentSize = Integer.MAX_VALUE;

  private boolean supportsSegmentedImport = false;

  private InputStream contents;

  private byte importOptions = 0;

  /**
   * -1 means the length is unknown; it stays -1 unless setLength is called before execute.
   */
  private long bytesLength = -1;

  private String targetLocation = null;

  private IResource rootResource = null;

  public Importable(IConnectionIdentifier connectionIdentifier, InputStream contents) {
    this.connectionIdentifier = connectionIdentifier;
    this.contents = contents;
    try {
      // A VcmFailure while reading capabilities leaves the defaults: no segmented import and an
      // unbounded segment size. A non-numeric maxRequestContentLength throws
      // NumberFormatException, which this catch does not handle.
      supportsSegmentedImport = supportsSegmentedPropagation();
      if (supportsSegmentedImport) {
        segmentSize = getMaxRequestContentLength();
      }
    } catch (VcmFailure ex) {
      // ignored
    }
  }

  /**
   * gets the maxRequestContentLength property value. The maxRequestContentlength property gives the
   * max lenght of the segment that can be uploaded (immutable property).
   */
  private int getMaxRequestContentLength() throws VcmFailure {
    String segmentSize = getPropertyValue(XCM.MAX_REQUEST_CONTENT_LENGTH.qualifiedName);
    // An absent property yields 0.
    return segmentSize == null ? 0 : Integer.parseInt(segmentSize);
  }

  /**
   * gets the status of the supportsSegmentedPropagation property The
   * supportsSegmentedPropagationproperty indicates DTR's support for Segmented Propagation (Import
   * / Export)
   */
  private boolean supportsSegmentedPropagation() throws VcmFailure {
    String ssp = getPropertyValue(XCM.SUPPORTS_SEGMENTED_PROPAGATION.qualifiedName);
    // Only "T" in any case counts as supported; null or any other value means not supported.
    if (ssp != null && ssp.equalsIgnoreCase("T")) { //$NON-NLS-1$
      return true;
    } else {
      return false;
    }
  }

  /**
   * gets the property value represented by the property name
   */
  private String getPropertyValue(String propertyName) throws VcmFailure {
    createRootResource();
    IProperty property = rootResource.getProperty(propertyName);
    return property == null ? null : property.getValue();
  }

  /**
   * Create the rootResource from the given ConnectionIdentifier to query the properties representing
   * the DTR capabilities
   */
  private void createRootResource() throws VcmFailure {
    // The root resource is created once and reused for every later property query.
    if (rootResource == null) {
      IResourceFactory resFactory = ResourceFactoryManager.getInstance().getProxyFactory();
      // the rootResource has "/" as resource path; which will give the DTR capabilities.
      rootResource = resFactory.createResource(connectionIdentifier, "/"); //$NON-NLS-1$
    }
  }

  /**
   * Sets the size of the blob
   */
  public void setLength(long length) {
    this.bytesLength = length;
  }

  /**
   * Sets the options
   */
  public void setOptions(byte options) {
    importOptions = options;
  }

  /**
   * Sets the target location
   */
  public void setTargetLocation(String targetLocation) {
    this.targetLocation = targetLocation;
  }

  /**
   * Executes the import of the corresponding versionset in DTR. applies the import options
   * over the versionsets provided.
   */
  public IPropagatable execute() throws VcmFailure {

    TRACE.debugT("started import with paramters; blob length {0}, target location {1}.",
      new Object[] {
        new Long(bytesLength), targetLocation
      });

    String versionSetID = null;
    // An unset length (-1) always takes the normal path. With a segment size of 1000, a length of
    // 2500 takes the segmented path and 1000 takes the normal one.
    if (!supportsSegmentedImport || (bytesLength <= segmentSize)) {
      // perform normal import when segmented propagation is not supported or when the
      // content length is less that the segment size
      versionSetID = doNormalImport();
    } else {
      // perform segmented import
      versionSetID = doSegmentedImport();
    }

    TRACE.debugT("import completed successfully. Imported versionset {0}.",
      new Object[] {
        versionSetID
      });

    IResourceFactory resFactory = ResourceFactoryManager.getInstance().getProxyFactory();
    String recourcePath;
    try {
      recourcePath =
        SpecialPathFactory.getSpecialRemotePathForVersionSet(new URL(this.connectionIdentifier
          .getConnectionTemplate().getUrl()), versionSetID);
      return resFactory.createPropagatable(connectionIdentifier, recourcePath);
    } catch (InvalidTemplateIDException e) {
      throw new VcmFailure("Could not determine context root of servlet: ", e); //$NON-NLS-1$
    } catch (MalformedURLException e) {
      throw new VcmFailure("Could not determine repository URL: ", e); //$NON-NLS-1$
    }
  }

  /**
   * performs non-segmented Import.
   *
   * @throws PropagationException -
   * @throws VcmFailure -
   */
  private String doNormalImport() throws PropagationException, VcmFailure {
    return doNormalImport(contents);
  }

  private String doNormalImport(InputStream stream) throws PropagationException, VcmFailure {
    TRACE.debugT("performing normal import");

    StreamEntity requestBody = new StreamEntity(stream, "application/octet-stream"); //$NON-NLS-1$
    // This passes -1 on when setLength was never called.
    requestBody.setContentLength(bytesLength);
    ImportRequest request = new ImportRequest("", requestBody); //$NON-NLS-1$
    request.setImportOptions(importOptions);
    if (targetLocation != null) {
      request.setWorkspaceTargetLocation(targetLocation);
    }

    TRACE.debugT("Sending IMPORT request to server");
    IResponse response = DeltavCommand.execute(connectionIdentifier, request);

    TRACE.debugT("Server responded with status {0}; description {1}",
      new Object[] {
        new Integer(response.getStatus()), response.getStatusDescription()
      });
    validateResponse(response);
    return request.getImportedURL();
  }

  /**
   * analyze the response and raise exception if required.
   *
   * @throws PropagationPreconditionException -
   * @throws PropagationException -
   */
  private void validateResponse(IResponse response) throws PropagationPreconditionException,
    PropagationException {
    int respStatus = response.getStatus();
    // 207 is the only accepted status. 412 becomes a precondition exception built from the error
    // entity, and any other status becomes a PropagationException carrying the status and its
    // description.
    switch (respStatus) {
      case 207:
        break;
      case 412:
        // For a 412, the entity is cast to ErrorEntity.
        ErrorEntity ent = (ErrorEntity)response.getEntity();
        PropagationPreconditionException ex =
          PropagationUtil.getNewPreconditionException(ent, response.getStatusDescription());
        throw ex;
      default:
        throw new PropagationException(new StringBuffer().append(
          "Could not perform Import Request: Status = ").append(respStatus).append(" ").append(
          response.getStatusDescription()).toString());
    }
  }

  /**
   * performs segmented Import in case server supports the same.
   *
   * @throws PropagationException -
   * @throws VcmFailure -
   */
  private String doSegmentedImport() throws PropagationException, VcmFailure {
    TRACE.debugT("performing segmented import");
    // Bounded to the declared length. Header bytes read while extracting the id are buffered and
    // replayed, so the segment upload below still starts at the first byte of the blob.
    WrappedInputStream wrappedContent = new WrappedInputStream(contents, bytesLength);

    String versionSetID = wrappedContent.extractVersionSetIDFromStream();

    // Without a version set id from the header, the import falls back to a single normal request.
    if (versionSetID == null) {
      TRACE.debugT("Cannot proceed with segmented import; Lets try normal import");
      return doNormalImport(wrappedContent);
    }

    // Example: 2500 bytes with a segment size of 1000 gives ceil(2.5) = 3 segments.
    int numberOfSegments = (int)Math.ceil((double)bytesLength / segmentSize);
    String blobID =
      startSegmentedImport(versionSetID, String.valueOf(numberOfSegments), String
        .valueOf(bytesLength));
    // The count sent on completion is the number of segments the server reports, not the one
    // computed above.
    numberOfSegments = uploadSegments(blobID, wrappedContent, bytesLength);
    return completeSegmentedImport(versionSetID, String.valueOf(numberOfSegments), String
      .valueOf(bytesLength), importOptions, targetLocation);
  }

  /**
   * Takes the stream segment by segment and upload the blob. The segments are uploaded only if they
   * are not available in server.
   *
   * @param blobID -
   * @param content -
   * @param contentLength -
   */
  private int uploadSegments(String blobID, InputStream content, long contentLength)
    throws VcmFailure {
    TRACE.debugT("retrieving the blob & its segments from the server");
    IPropagatableBlob blob =
      new PropagatableBlob(connectionIdentifier, PropagatableBlob
        .getWorkingPropagatablePath(connectionIdentifier, blobID));
    // The server-side blob must have been created with exactly the stream's length; otherwise
    // nothing is uploaded.
    if (blob.getBlobLength() != contentLength) {
      throw new PropagationPreconditionException("invalid-blob-length", //$NON-NLS-1$
        "Propagatable blob length does not match the length of the stream"); //$NON-NLS-1$
    }

    // Sums what the server already holds. Segments are uploaded when that sum is 0 or differs from
    // the content length; when it equals the content length, the upload is skipped.
    long blobLen = 0;
    IPropagatableBlobSegment[] segments = blob.getSegments();
    for (int i = 0; i < segments.length; i++) {
      blobLen += segments[i].getSegmentLength();
    }

    // if blob length is zero or if blob length is not zero and is not equal to content length;
    // go for segmented upload
    if ((blobLen == 0) || (blobLen > 0 && blobLen != contentLength)) {
      TRACE.debugT("All segments already available on the server.");

      // Segments are cut to contentLength / segments.length + 1 bytes. Example: 2500 bytes over 3
      // segments gives 834, so the lengths are 834, 834 and 832. Zero reported segments makes this
      // long division throw ArithmeticException.
      long countSum = 0;
      // make an assumption that the similar sized segements will be stored on server
      int fixedSegmentSize = (int)(contentLength / segments.length) + 1;

      for (int i = 0; i < segments.length; i++) {

        // A segment number that differs from its array position is only traced; upload still
        // follows array order.
        if (i != segments[i].getSegmentNumber()) {
          TRACE
            .debugT(
              "Incorrect order of segments returned by the server. Expected segment {0}, found segment {1}",
              new Object[] {
                new Integer(i), new Integer(segments[i].getSegmentNumber())
              });
        }

        // the last segment may be shorter; hence limit it to the remaining content length.
        int segmentLen = (int)Math.min((contentLength - countSum), fixedSegmentSize);
        TRACE.debugT("Uploading segment number {0} with length {1}.", new Object[] {
          new Integer(i), new Integer(segmentLen)
        });
        // All windows read from the same shared stream, so segment i's bytes begin where segment
        // i-1's window stopped, and the segments must be uploaded in this order.
        segments[i].setContents(connectionIdentifier, new WindowedInputStream(content, segmentLen),
          segmentLen);
        countSum += segmentLen;
      }

      // The lengths handed to the segments must add up to the whole content.
      if (countSum != contentLength) {
        throw new PropagationPreconditionException("invalid-blob-length",
          "Upload of all segments did not complete successfully");
      }
    } else {
      TRACE.debugT("All segments already available on the server.");
    }
    // Returned even when no upload took place.
    return segments.length;
  }

  /**
   * Sets the number of segments and the length of the blob before submitting the blob
   */
  protected String startSegmentedImport(String versionSetID, String numberOfSegments,
    String totalBlobLength) throws PropagationException, VcmFailure {
    TRACE.debugT("initiating segmented import on the server");
    ImportRequest request = new ImportRequest("", null); //$NON-NLS-1$
    request.startSegmentedImport(versionSetID, numberOfSegments, totalBlobLength);

    TRACE.debugT("sending segmented IMPORT start request to the server");
    IResponse response = DeltavCommand.execute(connectionIdentifier, request);

    TRACE.debugT("Server responded with status {0}; description {1}",
      new Object[] {
        new Integer(response.getStatus()), response.getStatusDescription()
      });
    validateResponse(response);

    return request.getImportedURL();
  }

  /**
   * Finalize the blob by notifying the server; and performs the actual import
   *
   * @param versionSetID -
   * @param numberOfSegments -
   * @param totalBlobLength -
   * @param importOptions -
   * @param targetLocation -
   */
  protected String completeSegmentedImport(String versionSetID, String numberOfSegments,
    String totalBlobLength, byte importOptions, String targetLocation) throws PropagationException,
    VcmFailure {
    TRACE.debugT("finalizing segmented import on the server");
    ImportRequest request = new ImportRequest("", null); //$NON-NLS-1$
    request.completeSegmentedImport(versionSetID, numberOfSegments, totalBlobLength);
    request.setImportOptions(importOptions);
    if (targetLocation != null) {
      request.setWorkspaceTargetLocation(targetLocation);
    }

    TRACE.debugT("sending segmented IMPORT complete request to the server");
    IResponse response = DeltavCommand.execute(connectionIdentifier, request);

    TRACE.debugT("Server responded with status {0}; description {1}",
      new Object[] {
        new Integer(response.getStatus()), response.getStatusDescription()
      });
    validateResponse(response);

    return request.getImportedURL();
  }

  /**
   * This api will be used to get the header information from the importable blob. This header
   * information is used by the client to know the version of the versionset for which the import
   * will be successful. This helps to cancel the import based on the version incompatibilities.
   */
  public IPropagatableHeaderInfo getHeaderInformation() throws VcmFailure {
    // -1 means an unbounded window. The bytes read for the header are replayed for later reads
    // of contents.
    WrappedInputStream wrappedStream = new WrappedInputStream(contents, -1l);
    try {
      // read the stream to get the versionset and extract header information.
      byte[] headerXML = wrappedStream.extractHeaderXMLBytes();
      contents = wrappedStream;
      if (headerXML == null) {
        throw new IOException("Unknown blob stream format"); //$NON-NLS-1$
      }
      // skip the leading control bytes; extract the meaningful bytes alone
      // for header information.
      int startPos = 54;
      // The first 54 bytes of the extracted header array are skipped before it is parsed as header
      // information.
      return new PropagatableHeaderInfo(new ByteArrayInputStream(headerXML, startPos,
        headerXML.length - startPos));
    } catch (IOException ex) {
      throw new VcmFailure("Could not extract header information out of importable", ex); //$NON-NLS-1$
    }
  }

  /**
   * used to validate the importable for its stream content
   */
  public boolean isValid() {
    // Valid means the whole stream can be read to its end through the validation stream without an
    // IOException. This consumes contents.
    ExportContentValidationStream validateInputStream = new ExportContentValidationStream(contents);
    int result = 0;
    byte[] tempBuffer = new byte[0x1000];
    try {
      do {
        result = validateInputStream.read(tempBuffer);
      } while (result != -1);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * This class reads the number of specified bytes from the inputstream
   */
  protected static final class WrappedInputStream extends WindowedInputStream {

    // contains the magic value bytes. This bytes can be used to determine the version of the
    // versionset format
    // If the bytes read is invalid or doesn't recognize, this bytes can help the consumer to read
    // the versionset
    private InputStream magicValueBytes;

    private static final String VERSION_SET_ID_KEY = "versionSet id=\""; //$NON-NLS-1$

    /**
     * The id is taken as exactly this many characters after the key.
     */
    private static final int VERSION_SET_ID_LENGTH = 36;

    private static final int MAGIC_BYTES_LENGTH = 38;

    /**
     * Number of bytes read up front before the format is known: the magic value at offset 0 and
     * the header length at offset 38.
     */
    public static final int HEADER_CONTROL_BYTES_LEN = 46;

    public static final String XML_HEADER =
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>"; //$NON-NLS-1$

    // magic values of the known blob stream formats
    private static Set magicValues = new HashSet();

    static {
      magicValues.add(new Long(0xDC358A91L));
      magicValues.add(new Long(0x62BCA95EL));
    }

    /**
     * maxBytes of -1 means no limit.
     */
    WrappedInputStream(InputStream contents, long maxBytes) {
      super(contents, maxBytes);
    }

    /**
     * This is used to extract the version set id from the input stream.
     */
    public String extractVersionSetIDFromStream() throws PropagationException {
      String versionSetID = null;
      try {
        TRACE.debugT("extracting the versionset information from the blob");

        byte[] headerXMLBytes = extractHeaderXMLBytes();

        // The buffer is replaced with the full header, so later reads replay the header and then
        // continue with the rest of the stream.
        if (headerXMLBytes != null) {

          // header XML content is read from the stream.
          // reset the stream with the available magic value bytes.
          magicValueBytes = new ByteArrayInputStream(headerXMLBytes, 0, headerXMLBytes.length);

          int startPosition = 54;
          String xmlHeader;
          // Drops the first 54 bytes and the last 8 bytes of the header array before decoding as
          // UTF-8.
          xmlHeader =
            new String(headerXMLBytes, startPosition, headerXMLBytes.length
              - (startPosition + 8), "UTF-8"); //$NON-NLS-1$
          TRACE.debugT(xmlHeader);
          int index = xmlHeader.indexOf(VERSION_SET_ID_KEY);
          // A key found at position 0 is treated the same as a key that was not found.
          if (index > 0) {
            index += VERSION_SET_ID_KEY.length();
            versionSetID = xmlHeader.substring(index, (index + VERSION_SET_ID_LENGTH));
            TRACE.debugT("extracted the versionset id {0} from the blob",
              new Object[] {
                versionSetID
              });

          } else {
            TRACE
              .debugT(
                "blob stream format version is known; Unable to extract '{0}' information from the stream.",
                new Object[] {
                  VERSION_SET_ID_KEY
                });
          }
        } else {
          TRACE
            .debugT("blob stream format version is not known; so extraction of the versionset information is not possible.");
        }

      } catch (IOException ex) {
        throw new PropagationException("An IOException occured " + ex.getMessage());
      }

      return versionSetID;
    }

    /**
     * This is used to extract the header XML bytes from the input stream.
     *
     * @return byte array of the header XML bytes
     */
    public byte[] extractHeaderXMLBytes() throws IOException {
      TRACE.debugT("extracting the header information from the blob");

      // we are not sure of the size of the magic value bytes at this point.
      // so read the maximum possible magic value bytes
      byte[] magicValueBytes = new byte[HEADER_CONTROL_BYTES_LEN];
      // Reads through this stream's own read, so any bytes already buffered in magicValueBytes are
      // returned first.
      int bytesRead = _readBytes(this, magicValueBytes, 0, magicValueBytes.length);

      // Only values listed in magicValues count as a known format.
      Long magicValue = new Long(PropagationUtil.byteToLong(magicValueBytes, 0));

      // In either branch the bytes read here are put back for replay, so later reads start at
      // the first byte of the blob.
      if (magicValues.contains(magicValue)) {
        TRACE
          .debugT("blob stream format version is known; extraction of the header information is possible.");
        // header content length exists in 39th bytes
        long sizeOfHeader = PropagationUtil.byteToLong(magicValueBytes, 38);
        // Keeps the 46 control bytes plus the header within the size of one Java byte array.
        if (sizeOfHeader < 0 || sizeOfHeader > Integer.MAX_VALUE - magicValueBytes.length) {
          throw new IOException("Invalid header length " + sizeOfHeader + " in blob stream"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // read the actual header content
        ByteArrayOutputStream headerOut = new ByteArrayOutputStream();
        headerOut.write(magicValueBytes, 0, magicValueBytes.length);
        byte[] chunk = new byte[0x1000];
        // A stream that ends before the declared header length fails with EOFException rather than
        // returning a short header.
        long remaining = sizeOfHeader;
        while (remaining > 0) {
          int read = _readBytes(this, chunk, 0, (int)Math.min(chunk.length, remaining));
          if (read == -1) {
            throw new EOFException("Unexpected end of blob stream while reading header"); //$NON-NLS-1$
          }
          headerOut.write(chunk, 0, read);
          remaining -= read;
        }

        byte[] headerBytes = headerOut.toByteArray();
        this.magicValueBytes = new ByteArrayInputStream(headerBytes);
        return headerBytes;
      } else {
        // in case of an unknown format reset the stream with all the control bytes read.
        this.magicValueBytes = new ByteArrayInputStream(magicValueBytes, 0, Math.max(bytesRead, 0));
        TRACE
          .debugT("blob stream format version is not known; extraction of the header information is not possible.");
        return null;
      }
    }

    /**
     * This is used to read the specific number of bytes from the input stream.
     */
    protected int _readBytes(InputStream inputStream, byte buffer[], int offset, int bytesToRead)
      throws IOException {
      int totalByteRead = 0;
      int currByteRead = 0;

      // Requests are clamped to the buffer's end. Reading loops until the count is reached or the
      // stream ends. It returns -1 for a null buffer, a non-positive count, or when nothing was
      // read.
      if (buffer != null && bytesToRead > 0) {

        if (buffer.length < offset + bytesToRead) {
          bytesToRead = buffer.length - offset;
        }

        while ((totalByteRead < bytesToRead) && (currByteRead > -1)) {
          currByteRead = inputStream.read(buffer, offset, bytesToRead - totalByteRead);
          if (currByteRead != -1) {
            totalByteRead += currByteRead;
            offset += currByteRead;
          }
        }

        if (totalByteRead == 0) {
          return -1;
        }
        return totalByteRead;
      }
      return -1;
    }

    public int read(byte[] b, int offset, int length) throws IOException {
      int currByteRead = -1;
      // Replayed bytes are served first. A read that hits the end of the buffer returns only those
      // bytes, without topping up from the window.
      if (magicValueBytes != null) {
        currByteRead = magicValueBytes.read(b, offset, length);
        if (currByteRead == -1) {
          magicValueBytes = null;
          // Once the buffer is drained, it is cleared and the same request is answered from the
          // underlying window.
          currByteRead = read(b, offset, length);
        }
      } else {
        currByteRead = super.read(b, offset, length);
      }
      return currByteRead;
    }

  }

  /**
   * This class is used to wrap the input stream with the specified maximum bytes.
   * The WindowedInputSTream will allow the read upto the maxBytes that are specified only.
   */
  protected static class WindowedInputStream extends InputStream {

    private byte[] singleByte = new byte[1];

    private InputStream contents;

    private long windowLength;

    private long totalBytesRead;

    WindowedInputStream(InputStream contents, long maxBytes) {
      this.contents = contents;
      // -1 maps to an unbounded window.
      if (maxBytes == -1) {
        this.windowLength = Long.MAX_VALUE;
      } else {
        this.windowLength = maxBytes;
      }
    }

    public int read() throws IOException {
      // The single-byte and whole-array reads go through the three-argument read, so subclasses
      // that override it also apply to these.
      return read(singleByte) == -1 ? -1 : singleByte[0] & 0xff;
    }

    public int read(byte[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
      int currByteRead = -1;
      int byteToRead = getCountOfBytesToRead(length);
      // Once the window is used up, no read is issued and -1 is returned as end of stream.
      if (byteToRead > 0) {
        currByteRead = contents.read(buffer, offset, byteToRead);
      }
      if (currByteRead > 0) {
        totalBytesRead += currByteRead;
      }
      return currByteRead;
    }

    private int getCountOfBytesToRead(int requestLength) {
      int byteToRead = requestLength;
      // Clamps the request to what is left of the window. Example: a 100-byte window after 90
      // bytes read allows 10 bytes of a 4096-byte request.
      if (windowLength < (totalBytesRead + requestLength)) {
        byteToRead = (int)(windowLength - totalBytesRead);
      }
      return byteToRead;
    }

    public int available() {
      return (int)(windowLength - totalBytesRead);
    }

    public long skip(long n) throws IOException {
      // InputStream.skip reads through read, so skipped bytes count against the window.
      return super.skip(getCountOfBytesToRead((int)n));
    }
  }
}
