package com.dranero.dtr.client.lib.propagation.clientapi;

import java.io.InputStream;

/**
 * Generic interface for a blob segment.
 */
public interface IPropagatableBlobSegment {

	/**
	 * Returns the path of this segment.
	 * 
	 * @return path of this segment
	 */
	public String getPath();

	/**
	 * Returns the segment number.
	 * 
	 * @return segment number
	 */
	public int getSegmentNumber();

	/**
	 * Returns the current length of the blob's bytes. The current content of the
	 * blob is read from {@link #getSegmentBlob()}.
	 * 
	 * @return the current length in bytes
	 */
	public int getSegmentLength();

	/**
	 * Returns the current blob.
	 * 
	 * @return the current blob
	 * @throws PropagationException
	 */
	public InputStream getSegmentBlob() throws PropagationException;

	/**
	 * Sets the current segment blob.
	 * 
	 * @param is current blob to set
	 * @param length number of bytes to read
	 * @throws PropagationException
	 */
	public void setSegmentBlob(InputStream is, int length) throws PropagationException;
}
