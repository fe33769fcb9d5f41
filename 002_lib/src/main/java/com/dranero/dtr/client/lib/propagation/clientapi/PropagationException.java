/*
 * Checked exception for propagation failures; its error code stays at the unknown code (0) unless
 * a subclass sets it.
 */
package com.dranero.dtr.client.lib.propagation.clientapi;

/**
 * Exception that occured during propagation mechanisms.
 */
public class PropagationException extends Exception {

	protected int _errorCode = PropagationErrorCode.UNKNOWN_ERROR_OCCURED;

	public PropagationException() {

	}

	public PropagationException(String msg) {
		super(msg);
	}

	public PropagationException(Throwable t) {
		// The message is the cause's class name, plus ": " and its message when that is non-null,
		// e.g. "java.io.IOException: x".
		this(t.getClass().getName() + (t.getMessage() != null ? ": " + t.getMessage() : ""));
	}

	public int getErrorCode() {
		return this._errorCode;
	}

}
