package com.dranero.dtr.client.lib.acl;

import com.dranero.dtr.client.lib.exceptions.ClientLibraryException;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;

/**
 * A generic exception class for ACL management.
 *  
 */
public class ACLException extends ClientLibraryException {

	/**
	 * Only the two constructors that take an IACL set this field; for every other constructor
	 * getACL() returns null.
	 */
	private IACL acl = null;
	
	/**
	 * The constructor simply generates an exception instance based on an exception category, the
	 * severity is set to ERROR.
	 * @param category the exception category
	 */
	public ACLException(ACLExceptionCategory category) {
		// No category details and no nested throwables are passed to the superclass.
		super(ExceptionSeverity.ERROR, category, null, null);
	}

	/**
	 * The same as the other constructor, but takes the severity of the exception as parameter.
	 * @param severity the severity of the exception
	 * @param category the exception category
	 */
	public ACLException(ExceptionSeverity severity, ACLExceptionCategory category) {
		super(severity, category, null, null);
	}

	/**
	 * Creates a new ACLException with the stated detail message.
	 *
	 */
	public ACLException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new ACLException with the stated detail message, the stated
	 * cause and the affected ACL.
	 *
	 */
	public ACLException(String message, Throwable cause, IACL acl) {
		super(message, cause);
		this.acl = acl;
	}
	
	/**
	 * Creates a new ACLException with the stated detail message and the affected ACL.
	 *
	 */
	public ACLException(String message, IACL acl) {
		super(message);
		this.acl = acl;
	}
	
	
	/**
	 * Creates a new ACLException with the stated detail message and the
	 * stated cause.
	 *
	 */
	public ACLException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
	/**
	 * Constructor to build an instance of this class for an exception
	 * as already known by the super class.
	 * @see	com.dranero.dtr.client.lib.exceptions.ClientLibraryException#ClientLibraryException(ExceptionSeverity, ExceptionCategory, Object[], Throwable[])
	 */
	public ACLException(ExceptionSeverity severity, ExceptionCategory category, 
			Object[] categoryDetails, Throwable[] throwables) {
		super(severity, category, categoryDetails, throwables);
	}
	
	/**
	 * Convenience constructor for exceptions with cause and message like "caused by" .
	 * @param cause The exception causing the error.
	 */
	public ACLException(Throwable cause) {
		// The cause must not be null, because getMessage() is called on it here. If the cause has
		// no message, this exception's message is null too.
		this(cause.getMessage(), cause);		
	}
	
	public IACL getACL() {
	  return acl;
  }

}
