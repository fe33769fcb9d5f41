package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 *  Exception thrown by propagating operation of VCRs indicating a Propagation error in server.
 *  For error detail, see exception message and the error code.
 */

public class PropagationException extends VcmFailure{
	
	/**
	 * Stays 0 (UNKNOWN_ERROR_OCCURED) unless a subclass sets it; neither constructor here assigns
	 * it.
	 */
	protected int _errorCode = 0;
	
	/**
	 * Creates the exception with the given error message.
	 * 
	 * @param msg error message
	 */
	public PropagationException(String msg) {
		super(msg);
	}

	/**
	 * Allows error message from VcmFailure exception to be propagated up. 
	 * 
	 * @param pce VCMFailure exception
	 */
	public PropagationException(Throwable pce) {
            // Prefixes the cause's message; the cause carries the original failure.
            super( "A precondition to propagation is violated: " + pce.getMessage(), pce);
	}
    
	/**
	 * If a recognized precondition cause, the corresponding error-code
	 *  is returned.
	 *  Otherwise, returns 0 -- UNKNOWN_ERROR_OCCURED.
	 */
	public int getErrorCode() {
		return _errorCode;
	}
	
}
