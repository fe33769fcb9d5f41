package com.dranero.dtr.client.lib.propagation.clientapi;

/**
 * Can be used to indicate an unsuccessful precondition.
 * 
 */
public class PropagationPreconditionException extends PropagationException {
	private String precondition;

	/**
	 * Creates a new PropagationPreconditionException.
	 * 
	 * @param precondition
	 *           The precondition that cannot be fulfilled.
	 */
	public PropagationPreconditionException(final String precondition) {
		super();
		// Null becomes "" so getMessage can test the length without a null check.
		this.precondition = (precondition == null) ? "" : precondition;
	}

	/**
	 * Creates a new PropagationPreconditionException.
	 * 
	 * @param precondition The precondition that cannot be fulfilled.
	 * @param message Additional information.
	 */
	public PropagationPreconditionException(final String precondition, final String message) {
		super(message);
		this.precondition = (precondition == null) ? "" : precondition;
	}

	/**
	 * Creates a new {@link PropagationPreconditionException}.
	 * 
	 * @param precondition The precondition that cannot be fulfilled.
	 * @param message Additional information.
	 * @param errorCode the specific propagation error code
	 */
	public PropagationPreconditionException(final String precondition, final String message, final int errorCode) {
		super(message);
		this.precondition = (precondition == null) ? "" : precondition;
		// Replaces the UNKNOWN_ERROR_OCCURED default from PropagationException; the other
		// constructors keep that default.
		_errorCode = errorCode;
	}

	/**
	 * @inheritDoc
	 */
	public String getMessage() {
		// Example: message "failed" with precondition x gives failed "x". Without a message it
		// gives just "x", and an empty precondition adds no quoted part.
		final String hostMessage = super.getMessage();
		final StringBuffer additionalMessage = new StringBuffer();
		if (this.precondition.length() != 0)
			additionalMessage.append("\"").append(this.precondition).append("\"");
		return (hostMessage == null) ? additionalMessage.toString() : hostMessage + " " + additionalMessage.toString();
	}

	/**
	 * Returns a string representation of this Throwable
	 * 
	 * @return String string
	 */
	public String toString() {
		return getClass().getName() + " " + this.getMessage();
	}

	/**
	 * Returns the precondition.
	 * 
	 * @return The precondition.
	 */
	public String getPrecondition() {
		return precondition;
	}
}
