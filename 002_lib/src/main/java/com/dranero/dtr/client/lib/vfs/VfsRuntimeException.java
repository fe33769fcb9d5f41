/*
 * Unchecked counterpart of VfsException that hands each form to ClientLibraryRuntimeException.
 * Unlike VfsException, none of its constructors takes a severity.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.exceptions.ClientLibraryRuntimeException;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;

public class VfsRuntimeException extends ClientLibraryRuntimeException {

	public VfsRuntimeException(VfsExceptionCategory vfsExceptionCategory) {
		super(vfsExceptionCategory, null, null);

	}

	public VfsRuntimeException(String s) {
		super(s);
	}

	public VfsRuntimeException(String s, Throwable t) {
		super(s, t);
	}

	/**
	 * Wraps the message and the cause into one-element arrays for category details and throwables.
	 * A null message or cause still produces arrays of length one.
	 */
	public VfsRuntimeException(VfsExceptionCategory vfsExceptionCategory, String message, Throwable e) {
		super(vfsExceptionCategory, new Object[] { message }, new Throwable[] { e });
	}

	public VfsRuntimeException(ExceptionCategory category, Object[] categoryDetails, Throwable[] throwables) {
		super(category, categoryDetails, throwables);
	}

}
