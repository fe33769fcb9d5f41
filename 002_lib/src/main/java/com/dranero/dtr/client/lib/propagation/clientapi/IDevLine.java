package com.dranero.dtr.client.lib.propagation.clientapi;

/**
 * The common interface for {@link IPropagationSource} and {@link IPropagationTarget}.
 */
public interface IDevLine {

	/**
	 * Returns the path of the development line as it is known by the underlying
	 * repository.
	 * 
	 * @return development line path
	 */
	public String getPath();

}
