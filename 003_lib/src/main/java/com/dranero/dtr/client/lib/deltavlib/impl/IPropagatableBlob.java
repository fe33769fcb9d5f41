package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationException;

/**
 * A blob is split into numbered segments. The blob length covers all segments and is a long,
 * whereas each segment's length is an int. getSegment takes the number as a String.
 */
interface IPropagatableBlob {


/**
 *  Returns the path of the blob.
 */
	public String	getPath();


/**
 *  Returns the number of segments of the blob.
 */
	public int	getSegmentCount();


/**
 *  Returns the length of the blob as a whole (all segments).
 */
	public long	getBlobLength();


/**
 *  Returns the segment identified by the given segment number. A segment number
 *  must be in the range of 0 to (number of segments-1).
 */
	public IPropagatableBlobSegment	getSegment(String segment) throws PropagationException;

	/**
	 *  Returns all segments in the source repository, not from the cache.
	 */
		public IPropagatableBlobSegment[]	getSegments() throws VcmFailure;


}
