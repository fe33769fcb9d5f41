/*
 * Signals a failed ACL check as an ACLException subtype, so callers catching ACLException also
 * receive it; every constructor hands its arguments unchanged to the matching ACLException
 * constructor.
 */
package com.dranero.dtr.client.lib.acl;

import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;

/**
 * Thrown if an error occured during an ACL check.
 */
public class ACLCheckException extends ACLException {

	/**
	 * @see com.dranero.dtr.client.lib.acl.ACLException#ACLException(com.dranero.dtr.client.lib.acl.ACLExceptionCategory)
	 */
	public ACLCheckException(ACLExceptionCategory category) {
		// ACLException fills in ERROR as the severity here, with no category details or causes.
		super(category);
	}

	/**
	 * @see com.dranero.dtr.client.lib.acl.ACLException#ACLException(ExceptionSeverity,
	 *      com.dranero.dtr.client.lib.acl.ACLExceptionCategory)
	 */
	public ACLCheckException(ExceptionSeverity severity, ACLExceptionCategory category) {
		super(severity, category);
	}

	/**
	 * No ACL is attached on this path or the next one, so getACL() returns null.
	 */
	public ACLCheckException(String message) {
		super(message);
	}

	public ACLCheckException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see com.dranero.dtr.client.lib.acl.ACLException#ACLException(ExceptionSeverity,
	 *      ExceptionCategory, Object[], Throwable[])
	 */
	public ACLCheckException(ExceptionSeverity severity, ExceptionCategory category,
			Object[] categoryDetails, Throwable[] throwables) {
		super(severity, category, categoryDetails, throwables);
	}

}
