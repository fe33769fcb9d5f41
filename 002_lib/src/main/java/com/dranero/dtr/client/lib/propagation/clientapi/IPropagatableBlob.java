package com.dranero.dtr.client.lib.propagation.clientapi;

/**
 * Generic interface for a propagating blob that has been segmented into several parts.
 */
public interface IPropagatableBlob {

	/**
	 * Returns the path of this propagating blob.
	 * 
	 * @return path
	 */
	public String getPath();

	/**
	 * Returns the number of segments of this blob.
	 * 
	 * @return total number of segments
	 */
	public int getSegmentCount();

	/**
	 * Returns the total length of the blob in bytes.
	 * 
	 * @return the length of this blob
	 */
	public long getBlobLength();

	/**
	 * Returns a single segment of this blob.
	 * 
	 * @param pathToBlobSegment pathToBlobSegment
	 * @return the blob segment
	 * @throws PropagationException
	 */
	public IPropagatableBlobSegment getSegment(String pathToBlobSegment) throws PropagationException;

	/**
	 * Returns all segments of this blob.
	 * 
	 * @return an array with all segments
	 * @throws PropagationException
	 */
	public IPropagatableBlobSegment[] getSegments() throws PropagationException;
}
