package com.dranero.dtr.client.lib.cms;

/**
 * Thrown by the methods of {@link DTR} when the repository refuses a request (e.g. missing
 * privileges, unknown workspace) or cannot be reached or understood; in the latter case the
 * underlying exception is the cause.
 */
public class DTRException extends Exception {

	public DTRException(String message) {
		super(message);
	}

	public DTRException(String message, Throwable cause) {
		super(message, cause);
	}
}
