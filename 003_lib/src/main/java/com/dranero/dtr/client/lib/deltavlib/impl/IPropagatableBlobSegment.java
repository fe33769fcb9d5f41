package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.io.InputStream;

/**
 * One numbered part of a propagatable blob. Its length is an int, so one segment holds at most
 * Integer.MAX_VALUE bytes. setContents receives that length separately from the stream.
 */
interface IPropagatableBlobSegment {


/**
 *  Returns the path of the segment.
 */
	public String	getPath();


/**
 *  Returns the segment number of this segment.
 */
	public int	getSegmentNumber();


/**
 *  Returns the length of this segment.
 */
	public int	getSegmentLength();


/**
 *  Returns the content of this segment. The segment must be fully cached
 *  in all servers on the path to the client, and the client's cache must
 *  provide direct access to the segment.
 */
	public InputStream	getContents(IConnectionIdentifier connectionId) throws VcmFailure;


/**
 *  Stores the given content as content in the specified segment. If a segment
 *  file already exists, the content is replaced.
 */
	public void	setContents(IConnectionIdentifier connectionId, InputStream is, int length) throws VcmFailure;


}
