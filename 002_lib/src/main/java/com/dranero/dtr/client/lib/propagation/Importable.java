/*
 * Sends a content stream to the server as an import and returns a Propagatable for the imported
 * version set URL. When segmentation is off, or the stated length does not exceed segmentSize, the
 * stream goes out as one IMPORT request. Otherwise the stream is wrapped so its header can be read
 * for a version set id. A start request then yields a blob id, the blob's segments are filled from
 * consecutive windows of the same stream, and a complete request finishes the import. Each
 * request's response passes through validateResponse, so any status other than 207 ends the import
 * with an exception.
 */
package com.dranero.dtr.client.lib.propagation;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.propagation.clientapi.IImportable;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatable;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableBlob;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableBlobSegment;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagator;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationException;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationPreconditionException;
import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.entities.StreamEntity;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ImportRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

public class Importable implements IImportable {

	private static final Location TRACE = Location.getLocation(Importable.class);
	private IPropagator propagator;
	private DtrConnection dtrConnection;
	/**
	 * Byte threshold above which a stream is split, and the divisor for the announced segment
	 * count.
	 */
	private int segmentSize;
	private boolean supportsSegmentedImport;

	Importable(IPropagator propagator, DtrConnection connection) {
		// Integer.MAX_VALUE with segmentation off means _import takes the normal path for every
		// stream.
		this(propagator, connection, Integer.MAX_VALUE, false);
	}
	
	Importable(IPropagator propagator, DtrConnection connection, int segmentSize, boolean supportSegmentedImport) {
		this.dtrConnection = connection;
		this.propagator = propagator;
		this.segmentSize = segmentSize;
		this.supportsSegmentedImport = supportSegmentedImport;
	}

	/**
	 * A null target location means no workspace target is set on the request.
	 */
	public IPropagatable import_(InputStream contents, byte options, long length) throws PropagationException {
		return import_(contents, options, length, null);
	}

	/** Imports the supplied stream; its length is unknown (-1). */
	public IPropagatable import_(InputStream contents, byte options) throws PropagationException {
		return import_(contents, options, -1);
	}
	
	public InputStream getInputStream() {
		throw new UnsupportedOperationException("Method getInputStream() not supported in this context.");
	}

	/**
	 * Length -1 marks it unknown, and -1 never exceeds a positive segmentSize, so such streams
	 * take the normal import path.
	 */
	public IPropagatable import_(InputStream contents, byte options, String targetLocation) throws PropagationException {
	    return import_(contents, options, -1, targetLocation);
	}
	
	public IPropagatable import_(InputStream contents, byte options, long length,
	            String targetLocation) throws PropagationException {
		return _import(contents, options, length, targetLocation);
	}


    private IPropagatable _import(InputStream contents, byte options, long length, String targetLocation) throws PropagationException {
        TRACE.debugT("started import with paramters; blob length {0}, target location {1}.", new Object[]{new Long(length), targetLocation});
        String importedURL = "";
        // Both conditions must hold: with segmentSize 100, a length of 100 is a normal import and
        // 101 is segmented.
        if(supportsSegmentedImport && length > segmentSize)
            importedURL = doSegmentedImport(contents, options, length, targetLocation);
        else
            importedURL = doNormalImport(contents, options, length, targetLocation);
    
        TRACE.debugT("import completed successfully. Imported versionset {0}.", new Object[]{importedURL});
		try {
			// A new DtrConnection built from this one is handed to the result, so it does not
			// share this importer's connection object.
			return new Propagatable(propagator, new DtrConnection(dtrConnection), importedURL);
		}
		catch (MalformedURLException e) {
			throw new PropagationException(e);
		}
    }

    private String doNormalImport(InputStream contents, byte options, long length, String targetLocation) throws PropagationException {
        Connection connection = null;
		IResponse response = null;
        ImportRequest importRequest = null;
		try {
		    TRACE.debugT("performing normal import");
			connection = dtrConnection.openConnection();
			StreamEntity requestEntity = new StreamEntity(contents, "application/octet-stream"); 
			// May be -1 when the caller gave no length.
			requestEntity.setContentLength(length);
			importRequest = new ImportRequest("", requestEntity);
			importRequest.setImportOptions(options);
			if (targetLocation != null) {
				importRequest.setWorkspaceTargetLocation(targetLocation);
			}
			TRACE.debugT("Sending IMPORT request to server");
			
			// The imported URL is read from importRequest afterwards, so it is taken only after
			// perform has returned and the status has passed validation.
			response = ((RequestBase) importRequest).perform(connection, true);
		} 
		catch (HTTPException ex) {
			// Both transport failures become a PropagationException carrying only the message
			// text, so response is non-null past these handlers.
			throw new PropagationException("Invalid or incomplete response from the server " + ex.getMessage());
		} 
		catch (IOException ex) {
			throw new PropagationException("An IOException occured " + ex.getMessage());
		}

		TRACE.debugT("Server responded with status {0}; description {1}", new Object[]{new Integer(response.getStatus()), response.getStatusDescription()});
        validateResponse(response);
        return  importRequest.getImportedURL();
    }

    /**
     * Only 207 Multi-Status counts as success. A 412 becomes a precondition exception built from
     * the server's error entity, and any other status, 200 included, fails with the status and its
     * description.
     */
    private void validateResponse(IResponse response) throws PropagationPreconditionException, PropagationException {
        int status = response.getStatus();
		
		switch (status) {
			case 207: {
				// successful response (multi-status)
				break;
			}
			case 412: {
				// precondition failed
				ErrorEntity error = (ErrorEntity) response.getEntity();
				throw PropagationUtil.getNewPreconditionException(error, response.getStatusDescription());
			}
			default: 
				throw new PropagationException("Could not perform Import Request: Status = " + status
					+ " " + response.getStatusDescription());
		}
    }

    private String doSegmentedImport(InputStream contents, byte options, long length, String targetLocation) throws PropagationException {
        TRACE.debugT("performing segmented import");
        // The wrapper limits reads to length bytes and, after probing the header, replays those
        // bytes first, so the stream can still be passed on whole.
        WrappedInputStream fullContents = new WrappedInputStream(contents, length);
        String versionSetID = fullContents.extractVersionSetIDFromStream();
        if(versionSetID == null){
            TRACE.debugT("Cannot proceed with segmented import; Lets try normal import");
            // The wrapped stream is passed instead of contents because the header probe already
            // consumed bytes from contents that only the wrapper replays.
            return doNormalImport(fullContents, options, length, targetLocation);
        }
        else {
            // Floating-point ceiling: length 250 with segmentSize 100 gives 2.5, rounded up to 3.
            int segmentCount = (int) Math.ceil((double)length/segmentSize);
            // The URL read back from the start request is used as the blob id.
            String propagatableBlobID = startSegmentedImport(versionSetID, String.valueOf(segmentCount), String.valueOf(length));
            // The count is replaced by the number of segments the server's blob lists, and that
            // number is what the complete request reports.
            segmentCount = uploadSegments(propagatableBlobID, fullContents, length);
            return completeSegmentedImport(versionSetID, String.valueOf(segmentCount), String.valueOf(length), options, targetLocation);
        }
    }

    /**
     * Fetches the blob by id through the propagator and fills each listed segment, in array order,
     * from the next window of the shared stream. Returns the number of segments.
     */
    private int uploadSegments(String propagatableBlobID, InputStream fullContents, long segmentsLength) throws PropagationException {
        TRACE.debugT("retrieving the blob & its segments from the server");
        IPropagatableBlob blob = propagator.getPropagatableBlobUsingID(propagatableBlobID);
        // The server's blob length must equal the stream length; otherwise nothing is uploaded.
        if(blob.getBlobLength() != segmentsLength)
            throw new PropagationPreconditionException("invalid-blob-length", "Propagatable blob length does not match the length of the stream");
        long totalBlobLength = 0L;
        IPropagatableBlobSegment[] segments = blob.getSegments();
        for (int index = 0; index < segments.length; index++) {
            totalBlobLength += segments[index].getSegmentLength();
        }
        
        // Segments are uploaded when their recorded lengths sum to zero or to anything other than
        // the stream length. Only an exact match skips the upload.
        if(totalBlobLength == 0 || (totalBlobLength>0 && totalBlobLength != segmentsLength)){
            TRACE.debugT("All segments already available on the server.");
            long uploadedBlobLength = 0;
            // Integer division plus one gives each segment at most one byte more than an even
            // share. For example, 250 bytes over 3 segments gives 84, and the windows are 84, 84
            // and 82.
            int expectedSize = (int) (segmentsLength/segments.length)+1;
            for (int index = 0; index < segments.length; index++) {
                // A mismatched segment number is only traced, and the segment still receives the
                // next bytes in stream order.
                if(index != segments[index].getSegmentNumber())
                    TRACE.debugT("Incorrect order of segments returned by the server. Expected segment {0}, found segment {1}",
                                 new Object[]{new Integer(index), new Integer(segments[index].getSegmentNumber())});
                // The last window shrinks to what remains, so the window sizes add up to
                // segmentsLength.
                int actualSize = (int) Math.min(segmentsLength - uploadedBlobLength, expectedSize);
                TRACE.debugT("Uploading segment number {0} with length {1}.", new Object[]{new Integer(index), new Integer(actualSize)});
                // All windows read from one underlying stream, so each window must be consumed
                // before the next is created; bytes left unread would shift into the next segment.
                segments[index].setSegmentBlob(new WindowedInputStream(fullContents, actualSize), actualSize);
                uploadedBlobLength += actualSize;
            }
            if(uploadedBlobLength != segmentsLength)
                throw new PropagationPreconditionException("invalid-blob-length", "Upload of all segments did not complete successfully");
        }
        else 
            TRACE.debugT("All segments already available on the server.");
        return segments.length;
    }

    /**
     * Sends a bodiless IMPORT that announces the version set id, segment count and total length.
     * The URL read back is the id of the blob to fill. Being protected, it can be overridden.
     */
    protected String startSegmentedImport(String versionSetID, String segmentCount, String segmentsLength) throws PropagationException {
        Connection connection = null;
		IResponse response = null;
        ImportRequest importRequest = null;
		try {
		    TRACE.debugT("initiating segmented import on the server");
            connection = dtrConnection.openConnection();

            importRequest = new ImportRequest("", null);
			importRequest.startSegmentedImport(versionSetID, segmentCount, segmentsLength);
			TRACE.debugT("sending segmented IMPORT start request to the server");

			response = ((RequestBase) importRequest).perform(connection, true);
		} 
		catch (HTTPException ex) {
			throw new PropagationException("Invalid or incomplete response from the server " + ex.getMessage());
		} 
		catch (IOException ex) {
			throw new PropagationException("An IOException occured " + ex.getMessage());
		}

		TRACE.debugT("Server responded with status {0}; description {1}", new Object[]{new Integer(response.getStatus()), response.getStatusDescription()});
        validateResponse(response);
        return  importRequest.getImportedURL();
    }

    /**
     * Closes the segmented import by repeating the id, count and length. Import options and target
     * location are sent only here, not with the start request.
     */
    protected String completeSegmentedImport(String versionSetID, String segmentCount, String segmentsLength, byte options, String targetLocation) throws PropagationException {
        Connection connection = null;
		IResponse response = null;
        ImportRequest importRequest = null;
		try {
		    TRACE.debugT("finalizing segmented import on the server");
            connection = dtrConnection.openConnection();
            importRequest = new ImportRequest("", null);
			importRequest.completeSegmentedImport(versionSetID,segmentCount, segmentsLength);
			importRequest.setImportOptions(options);
			if (targetLocation != null) {
				importRequest.setWorkspaceTargetLocation(targetLocation);
			}
			TRACE.debugT("sending segmented IMPORT complete request to the server");
			
			response = ((RequestBase) importRequest).perform(connection, true);
		} 
		catch (HTTPException ex) {
			throw new PropagationException("Invalid or incomplete response from the server " + ex.getMessage());
		} 
		catch (IOException ex) {
			throw new PropagationException("An IOException occured " + ex.getMessage());
		}

		TRACE.debugT("Server responded with status {0}; description {1}", new Object[]{new Integer(response.getStatus()), response.getStatusDescription()});
        validateResponse(response);
        return  importRequest.getImportedURL();
    }

    
    /** Restricts reading from the underlying stream to a window of the given length. */
    protected static class WindowedInputStream extends InputStream {
        /**
         * Reused buffer that lets the single-byte read go through the windowed read.
         */
        private byte[] singleByte = new byte[1];
        private InputStream contents;
        /**
         * Maximum bytes this view may take from contents. A value of -1 becomes Long.MAX_VALUE,
         * which means no limit.
         */
        private long windowLength;
        /**
         * Counts bytes taken from contents through this view, skipped bytes included.
         * WrappedInputStream also reads it to bound the header size.
         */
        private long totalBytesRead;
        
        WindowedInputStream(InputStream contents, long windowLength){
            this.contents = contents;
            if(windowLength == -1)
                this.windowLength = Long.MAX_VALUE;
            else
                this.windowLength = windowLength;
        }
        public int read() throws IOException {
            // Masking with 255 turns the signed byte into 0 to 255, so a 0xFF byte is not mistaken
            // for end of stream (-1).
            return read(singleByte) == -1 ? -1 : singleByte[0] & 255;
        }
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }
    	public int read(byte[] b, int off, int len) throws IOException {
    	    int bytesRead = -1;
    	    int byteToRead = getCountOfBytesToRead(len);
    	    // Once the window is used up the count is zero, and -1 is returned without touching
    	    // contents, so the window ends like a stream.
    	    if(byteToRead > 0){
            bytesRead = contents.read(b, off, byteToRead);
            }
            if(bytesRead > 0)
                totalBytesRead += bytesRead;
    	    return bytesRead;
    	}
    	private int getCountOfBytesToRead(int len) {
    	    // For example, a window of 84 with 80 bytes already read and 10 requested yields 4.
    	    if(this.windowLength < (this.totalBytesRead + len))
    	        len = (int)(this.windowLength - this.totalBytesRead);
            return len;
        }
        public int available() throws IOException {
            // Reports the bytes left in the window, not what contents can deliver without
            // blocking.
            return (int)(windowLength - totalBytesRead);
        }
        public long skip(long n) throws IOException {
            // InputStream.skip reads through this object's read(byte[], int, int), so skipped
            // bytes stay inside the window and are counted.
            return super.skip(getCountOfBytesToRead((int) n));
        }
        
    }

    /** Reads the blob header and replays the consumed bytes before the rest of the stream. */
    protected static final class WrappedInputStream extends WindowedInputStream{
        /**
         * Header bytes already pulled from the stream, which read replays before any further data.
         * It is null once drained.
         */
        private InputStream magicValueBytes;
        private static final String VERSION_SET_ID_KEY = "versionSet id=\"";
        private static final int VERSION_SET_ID_LENGTH = 36;
        /**
         * Offset within the control bytes where the header size is read.
         */
        private static final int MAGIC_BYTES_LENGTH = 38;
        /**
         * Number of leading control bytes read before the header. The format value is read at
         * offset 0 and the header size at offset 38.
         */
        public static final int HEADER_CONTROL_BYTES_LEN = 46;
        public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        /**
         * Format values accepted at offset 0. Any other value disables header extraction.
         */
        private static Set magicValues = new HashSet();
        static{
            magicValues.add(new Long(3694496401L));
            magicValues.add(new Long(1656531294L));
        }
        WrappedInputStream(InputStream contents, long windowLength) {
            super(contents, windowLength);
        }
        /**
         * Returns the 36 characters that follow the versionSet id key in the header. Returns null
         * when the format is unknown or the key is absent. In every case the consumed bytes are
         * queued for replay, so the stream stays complete.
         */
        public String extractVersionSetIDFromStream() throws PropagationException {
            String versionSetID = null;
            try {
            TRACE.debugT("extracting the versionset information from the blob");
                byte[] headerBytes = extractHeaderXMLBytes();
                if(headerBytes != null){
                    magicValueBytes = new ByteArrayInputStream(headerBytes, 0, headerBytes.length);
                    int startPosition = 54;
                    // Decodes the header as UTF-8, leaving out its first 54 and last 8 bytes.
                    String headerXML = new String(headerBytes, startPosition, headerBytes.length - (startPosition + 8), "UTF-8");
                    TRACE.debugT(headerXML);
                    int index = headerXML.indexOf(VERSION_SET_ID_KEY);
                    // A match at index 0 is also treated as not found.
                    if(index > 0){
                        index += VERSION_SET_ID_KEY.length();
                        versionSetID = headerXML.substring(index, index + VERSION_SET_ID_LENGTH);
                        TRACE.debugT("extracted the versionset id {0} from the blob", new Object[]{versionSetID});
                    }
                    else
                        TRACE.debugT("blob stream format version is known; Unable to extract '{0}' information from the stream.", new Object[]{VERSION_SET_ID_KEY});
                }
                else
                    TRACE.debugT("blob stream format version is not known; so extraction of the versionset information is not possible.");
            }
            catch(IOException ex){
                throw new PropagationException("An IOException occured " + ex.getMessage());
            }
            return versionSetID;
        }
        
        /**
         * Reads the 46 control bytes. If the format is known and the header size is plausible, it
         * reads that many more bytes and returns control plus header bytes. Otherwise it keeps
         * what was read for replay and returns null. Reads go through this object, so they count
         * against the window.
         */
        public byte[] extractHeaderXMLBytes() throws IOException {
            TRACE.debugT("extracting the header information from the blob");
            byte[] longBytes = new byte[HEADER_CONTROL_BYTES_LEN];
            int bytesRead = _readBytes(this, longBytes, 0, longBytes.length);
            Long value = new Long(PropagationUtil.byteToLong(longBytes, 0));
            if(magicValues.contains(value)) {
                TRACE.debugT("blob stream format version is known; extraction of the header information is possible.");
                long sizeOfHeader = PropagationUtil.byteToLong(longBytes, MAGIC_BYTES_LENGTH);
                long remainingLength = super.windowLength - super.totalBytesRead;
                // The size must be non-negative, fit in what remains of the window, and leave room
                // for the 46 control bytes in an int-sized array.
                if(sizeOfHeader >= 0 && sizeOfHeader <= remainingLength
                        && sizeOfHeader <= (long)(Integer.MAX_VALUE - longBytes.length)) {
                    byte[] headerBytes = new byte[(int)(longBytes.length+sizeOfHeader)];
                    System.arraycopy(longBytes, 0, headerBytes, 0, longBytes.length);
        
                    // This count is not checked, so a short stream leaves zero bytes at the end of
                    // headerBytes.
                    bytesRead = _readBytes(this, headerBytes, longBytes.length, (int)sizeOfHeader);
        
                    return headerBytes;
                }
                TRACE.debugT("blob header size {0} does not fit the stream; extraction of the header information is not possible.", new Object[]{new Long(sizeOfHeader)});
            }
            // Only the bytes actually read are replayed, so a stream shorter than 46 bytes is
            // passed on unchanged.
            magicValueBytes = new ByteArrayInputStream(longBytes, 0, bytesRead);
            TRACE.debugT("blob stream format version is not known; extraction of the header information is not possible.");

            return null;
        }
        /**
         * Keeps reading until len bytes arrive or the stream ends, clamping len to the buffer
         * space after pos. Returns the total, or -1 for a null buffer, a non-positive len or no
         * bytes read.
         */
        protected int _readBytes(InputStream stream, byte[] buf, int pos, int len) throws IOException {
            if(buf == null || len <= 0) {
                return -1;
            }
            if (buf.length < (pos + len)) {
                len = buf.length - pos;
            }
            int bytesRead = 0;
            int totalByteRead = 0;
            while (totalByteRead < len && bytesRead > -1) {
                bytesRead = stream.read(buf, pos, len - totalByteRead);
                if(bytesRead != -1) {
                    totalByteRead += bytesRead;
                    pos += bytesRead;
                }
            }
            return (totalByteRead == 0)? -1 : totalByteRead;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            int bytesRead = -1;
            // Replayed header bytes do not pass through the window, so they are not counted twice
            // in totalBytesRead.
            if(magicValueBytes != null) {
                bytesRead = magicValueBytes.read(b, off, len);
                if(bytesRead == -1) {
                    magicValueBytes = null;
                    // Once the replay is drained, the recursive call falls through to the windowed
                    // read of the underlying stream.
                    bytesRead = read(b, off, len);
                }
            }
            else            
                bytesRead = super.read(b, off, len);
            return bytesRead;
        }
    }

}
