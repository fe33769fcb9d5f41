package com.dranero.dtr.client.eclipse.automerge;

/**
 * This interface is implemented by classes that want to be notified of
 * Automerge log messages. 
 */
public interface IAutomergeLogListener {

	/**
	 * Is called to log the message <code>aMessage</code> with the
	 * type <code>aType</code>.
	 *
	 * @param aMessage The message to append to the log
	 * @param aType The type of the given message 
	 */
	void log( String aMessage, AutomergeLogType aType);
	
	/**
	 * Starts a sequence of log-messages.
	 */
	void logStart();
	
	/**
	 * Closes a sequence of log-messages.
	 */
	void logEnd();
}
