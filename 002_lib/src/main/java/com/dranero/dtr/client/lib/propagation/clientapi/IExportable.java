package com.dranero.dtr.client.lib.propagation.clientapi;

import java.io.InputStream;

/**
 * Result object for export.
 */
public interface IExportable {

	/**
	 * Returns the contents of this export as stream.
	 * 
	 * @return the contents of this export
	 * @throws PropagationException
	 */
	public InputStream getContents() throws PropagationException;

}
