package com.dranero.dtr.client.lib.propagation.clientapi;

import java.io.InputStream;

/**
 * Import of a propagation content.
 */
public interface IImportable {

	/** The content type of imported blobs. */
	public static final String CONTENT_TYPE = "application/octet-stream";

	/**
	 * Imports the given data to the back end.
	 * 
	 * @param serialData The data that is to be imported.
	 * @param relocateFlags The relocation flags.
	 * @param length The length of the serialData stream.
	 * @return the imported Propagatable
	 * @throws PropagationException in case of errors
	 */
	public IPropagatable import_(InputStream serialData, byte relocateFlags, long length)
			throws PropagationException;

	/**
	 * Imports the given data to the back end.
	 * 
	 * @param serialData The data that is to be imported.
	 * @param relocateFlags The relocation flags.
	 * @return the imported Propagatable
	 * @throws PropagationException in case of errors
	 */
	public IPropagatable import_(InputStream serialData, byte relocateFlags) throws PropagationException;

	/**
	 * Returns the serialized Propagatable.
	 * 
	 * @return The serialized Propagatable as {@link InputStream}.
	 */
	public InputStream getInputStream();

	/**
	 * Imports the given data to the back end.
	 * 
	 * @param serialData The data that is to be imported.
	 * @param relocateFlags The relocation flags.
	 * @param requestId The unique ID of the request. This ID can be used to cancel this request.
	 * @return the imported Propagatable
	 * @throws PropagationException in case of errors
	 */
	public IPropagatable import_(InputStream serialData, byte relocateFlags, String requestId)
			throws PropagationException;

	/**
	 * Imports the given data to the back end.
	 * 
	 * @param serialData The data that is to be imported.
	 * @param relocateFlags The relocation flags.
	 * @param length The length of the serialData stream.
	 * @param requestId The unique ID of the request. This ID can be used to cancel this request.
	 * @return the imported Propagatable
	 * @throws PropagationException in case of errors
	 */
	public IPropagatable import_(InputStream serialData, byte relocateFlags, long length, String requestId)
			throws PropagationException;
}
