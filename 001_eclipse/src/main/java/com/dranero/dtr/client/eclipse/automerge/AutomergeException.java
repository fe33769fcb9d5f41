package com.dranero.dtr.client.eclipse.automerge;

/**
 * This exception is thrown when an exception inside the Automerge service occurs.
 */
public class AutomergeException extends Exception {
	/**
	 * Carries only a message, so any underlying cause has to be described in it.
	 */
	public AutomergeException( String msg ) {
		super( msg );
	}
}
