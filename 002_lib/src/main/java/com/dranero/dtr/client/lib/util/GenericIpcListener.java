package com.dranero.dtr.client.lib.util;

/**
 * Interface for listeners to foreign messages.
 */
public interface GenericIpcListener {

	/**
	 * Method to be called for all messages exchanged in this <code>channel</code>
	 * for a particular listener in any process
	 * 
	 * @param message
	 * 			Received message.
	 */
	public void foreignMessage(Object message);

}
