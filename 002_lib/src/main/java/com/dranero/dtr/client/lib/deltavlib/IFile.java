package com.dranero.dtr.client.lib.deltavlib;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * getContent writes into the stream the caller passes in. setContent may check the file out and in
 * around the write, so one call can create a new version.
 */
public interface IFile extends IResource {
	/**
	 * Gets the file content and writes it to an OutputStream
	 * @param  result <code>OutputStream</code> the output stream to which the file content is written out
	 * @return <code>String</code> entity tag of received file
	 */
	public String getContent(OutputStream result) throws VcmFailure;

	/**
	 * Sets a new file content
	 * The file is checked-out if needed, the content is written in, checked-in and left unreserved
	 * @param source <code>InputStream</code> the source stream holding the new content
	 * @param mimeType <code>String</code> the MIME type of the supplied content
	 * @param length <code>long</code> the length of the source stream
	 */
	public void setContent(InputStream source, String mimeType, long length) throws VcmFailure;
}
