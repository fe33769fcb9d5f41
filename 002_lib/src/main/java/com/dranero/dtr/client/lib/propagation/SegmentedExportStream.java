package com.dranero.dtr.client.lib.propagation;

import com.dranero.dtr.client.lib.propagation.clientapi.IExportable;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableBlob;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableBlobSegment;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagator;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An <code>InputStream</code> that can connect to a DTR server and stream content.
 * Extracts all the segments of the propagatable-blob one-by-one and provides the concatenated content indirectly as a single-stream.
 * @see com.dranero.dtr.client.lib.propagation.PropagatableBlobStream
 */
class SegmentedExportStream extends PropagatableBlobStream implements IExportable {

	/**
	 * Streams the blob's segments back to back, in the order of the array returned by
	 * getSegments().
	 */
	private IPropagator propagator;
	private IPropagatableBlob blob;
	private IPropagatableBlobSegment[] segments;
	private int currentSegmentNo;

	/**
	 * Constructor that looks up the propagatable blob and loads its first segment.
	 * @param propagator propagator used to look up the propagatable blob
	 * @param propagatableBlobID Propagatable blob component segments to be extracted.
	 */
	public SegmentedExportStream(IPropagator propagator, String propagatableBlobID) throws PropagationException{

		// No connection or stream is passed to the superclass. Content is supplied segment by
		// segment through contentStream.
		super(null, null);

		this.propagator = propagator;
		this.blob = propagator.getPropagatableBlobUsingID(propagatableBlobID);
		this.segments = blob.getSegments();
		// Starting at -1 makes the first load pick segment 0.
		this.currentSegmentNo = -1;
		// Loading segment 0 eagerly means the blob lookup, and the first segment, fail inside the
		// constructor rather than on the first read.
		loadNextPropagatableSegment();
	}

	/**
	 * load the next segment into the stream
	 * assumed to be called only once current stream is exhausted
	 * @return boolean <code>true</code> next segment exists
	 *                 <code>false</code> next segment doesn't exists ie all segments have been traversed once.
	 *                  this can then be used to indicate the <code>EOF</code>
	 */
	private boolean loadNextPropagatableSegment() throws PropagationException {
		if(currentSegmentNo < segments.length - 1 ) {
			this.contentStream = segments[++currentSegmentNo].getSegmentBlob();
			return true;
		}
		return false;
	}

	/**
	 * Gets the collective content stream.
	 * @return InputStream
	 */
	public InputStream getContents() throws PropagationException {
		// The stream itself is returned, so the contents can be consumed only once.
		return this;
	}

	/**
	 * Reads from the current segment, continuing with the next segment once the current one is exhausted.
	 * @param b a <code>byte </code> array for storing the data.
	 * @param off offset in the array at which the data is stored.
	 * @param len maximum number of bytes to read
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int readLen = super.read(b, off, len);
		// -1 from the current segment means it is exhausted. The read is retried on the next one,
		// and the recursion also passes over empty segments. -1 is returned only after the last
		// segment.
		if(readLen == -1) {
			try {
				if(loadNextPropagatableSegment()) {
					readLen = read(b, off, len);
				}
			}catch(PropagationException ex) {
				// read may only throw IOException, so the PropagationException survives only as
				// its toString() text.
				throw new IOException(ex.toString());
			}
		}
		return readLen;
	}
}
