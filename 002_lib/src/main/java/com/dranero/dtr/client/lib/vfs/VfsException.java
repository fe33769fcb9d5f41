/*
 * Checked exception for the vfs layer that forwards every form to ClientLibraryException. The
 * category-only constructor fixes the severity at ERROR. Both category-based shortcuts pass null
 * for details and causes, while the last form passes everything through.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.exceptions.ClientLibraryException;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;

public class VfsException extends ClientLibraryException {

	public VfsException(VfsExceptionCategory vfsExceptionCategory) {
		super(ExceptionSeverity.ERROR, vfsExceptionCategory, null, null);
	}

	public VfsException(ExceptionSeverity severity, VfsExceptionCategory category) {
		super(severity, category, null, null);
	}

	public VfsException(String message) {
		super(message);
	}

	public VfsException(String message, Throwable e) {
		super(message, e);
	}

	public VfsException(ExceptionSeverity severity, ExceptionCategory category, Object[] categoryDetails, Throwable[] throwables) {
		super(severity, category, categoryDetails, throwables);
	}


}
