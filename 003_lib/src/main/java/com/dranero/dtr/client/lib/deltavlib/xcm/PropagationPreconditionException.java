/*
 * Propagation failure that also records the violated precondition name, turning null into an empty
 * string, and appends that name in quotes to the message.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Exception class indicating that the cause to the
 *  failed propagation is the disobey of the <eid>Logical Designtime</eid> propagation
 *  protocol.
 */
public class PropagationPreconditionException extends PropagationException {
	private String precondition;

	public PropagationPreconditionException(String precondition) {
		this(precondition, "");
	}
    
	public PropagationPreconditionException(String precondition, String additionalInfo) {
		super(additionalInfo);
		this.precondition = precondition == null ? "" : precondition;
	}

	/**
	 * The error code is set after the delegated constructor runs, replacing the inherited default
	 * of 0.
	 */
	public PropagationPreconditionException(String precondition, String additionalInfo, int errorCode) {
		this(precondition, additionalInfo);
		_errorCode = errorCode;
	}
	public String getPrecondition ()
	{
		return precondition;
	}

	public String getMessage() {
		String message = super.getMessage();
		String temp    = precondition;
		if (temp.length() != 0) {
			temp = "\"" + precondition + "\"";
		}
		// Example: additional info "lock failed" with precondition x gives lock failed "x"; an
		// empty precondition leaves "lock failed " with only a trailing space.
		return 
			message == null ? temp : message + " " + temp;
	}

	public String toString() {
		return getClass().getName() + " " + getMessage();
	}
	
}
