/*
 * Unchecked exception whose message comes from an ExceptionCategory template filled in by format,
 * and whose causes are kept in its own array rather than Throwable's single cause. Every
 * constructor leads into the three-argument one, which formats the message, stores the category
 * and causes, and then logs the exception. The printStackTrace overloads print the client version
 * prefix and hand off to StackTrace, while printOriginalStackTrace keeps the JDK output.
 */
package com.dranero.dtr.client.lib.exceptions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ClientLibraryRuntimeException extends RuntimeException implements IClientLibraryException {

    private static final Location LOCATION = Location.getLocation(ClientLibraryRuntimeException.class);

    /**
     * The exception category
     */
    private ExceptionCategory _category;

    /**
     * The causes.
     */
    private Throwable[] _causes = new Throwable[0];

    /**
     * For empty args constructor
     */
    public ClientLibraryRuntimeException() {
        // No category, so the message is null, but the exception is still logged.
        this(null, null, null);
    }

    public ClientLibraryRuntimeException(String message) {
        // A null message yields a null category and a null message, not the bare "%0" template;
        // otherwise "%0" filled with the message gives back the message unchanged.
        this(message == null ? null : ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER,
                message == null ? null : new Object[] { message }, null);
    }

    public ClientLibraryRuntimeException(Throwable cause) {
        this(null, null, new Throwable[] { cause });
    }

    public ClientLibraryRuntimeException(String message, Throwable cause) {
        // A null message is not checked here, so details become {null} and format renders the
        // message as "<undefined>".
        this(ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER, new Object[] { message }, new Throwable[] { cause });
    }

    /**
     * Constructor with category and category details
     * 
     * @param category the exception category
     * @param categoryDetails Optional details to format the category text
     * @param causes The causes, may be null.
     */
    public ClientLibraryRuntimeException(ExceptionCategory category, Object[] categoryDetails, Throwable[] causes) {
        super(getMessage(category, categoryDetails));
        _category = category;
        // Turns null into an empty array so getCause and getCauses never meet a null field.
        _causes = causes != null ? causes : new Throwable[0];

        // Logged inside the constructor, so each instance is logged once when it is created, even
        // if it is never thrown.
        logException();
    }

    // //////////////////////////////////////////////////////////////
    // Implementation of IClientLibraryException

    /**
     * Get the category of this Exception.
     * 
     * @return Returns the category.
     */
    public ExceptionCategory getCategory() {
        return _category;
    }

    /**
     * {@inheritDoc}
     */
    public Throwable getCause() {
        if (_causes != null && _causes.length > 0) {
            // Only the first cause is reported through the standard getCause; the rest are
            // reachable only through getCauses.
            return _causes[0];
        }
        return null;
    }

	/**
	 * {@inheritDoc}
	 */
	public Throwable[] getCauses() {
		// Returns a shallow copy, so callers can't replace entries in the stored array.
		return (Throwable[]) _causes.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public Throwable initCause(Throwable cause) {
	    // super.initCause is not called, so Throwable's set-once rule doesn't apply: each call
	    // replaces all causes, and null clears them.
	    if (cause != null) {
	        _causes = new Throwable[] { cause };
	    }
	    else {
	        _causes = new Throwable[0];
	    }
	    return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public void printStackTrace() {
	    System.err.print("[VFS version: " + VersionedFileSystemManager.CLIENT_VERSION + "] ");
		StackTrace.printStackTrace(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void printStackTrace(PrintStream s) {
	    s.print("[VFS version: " + VersionedFileSystemManager.CLIENT_VERSION + "] ");
		StackTrace.printStackTrace(s, this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void printStackTrace(PrintWriter s) {
	    s.print("[VFS version: " + VersionedFileSystemManager.CLIENT_VERSION + "] ");
		StackTrace.printStackTrace(s, this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void printOriginalStackTrace(PrintWriter printWriter) {
		// Calls Throwable's own printer, skipping StackTrace and the version prefix.
		super.printStackTrace(printWriter);
	}

	// ///////////////////////////////////////////////////////////////////
	// Private helper methods

	private static String getMessage(ExceptionCategory category, Object[] categoryDetails) {
		if (category == null) {
			return null;
		}
		return format(category.toString(), categoryDetails);
	}

	private static String format(String formatString, Object[] details) {
		if (details == null) {
			return formatString;
		}

		StringBuffer result = new StringBuffer();
		// Only one digit after % is read; for example, "%10" with details {"a","b"} gives "b0".
		for (int i = 0; i < formatString.length(); i++) {
			char currentChar = formatString.charAt(i);
			if (currentChar == '%' && i + 1 < formatString.length()) {
				char nextChar = formatString.charAt(i + 1);
				if (nextChar >= '0' && nextChar <= '9') {
					int detailIndex = (int) nextChar - (int) '0';
					// Out of range, only '%' is added here, and the digit is copied as plain text
					// on the next pass, so "%3" with one detail stays "%3".
					if (detailIndex < details.length) {
						Object detail = details[detailIndex];
						if (detail != null) {
							result.append(detail.toString());
						}
						else {
							result.append("<undefined>");
						}
						// Skips the digit just consumed, so "path \"%0\"" with {"/x"} becomes
						// "path \"/x\"".
						++i;
					}
					else {
						// Index out of range: append the character as is
						result.append(formatString.charAt(i));
					}
				}
				else {
					// Char after % is not in 0..9 range: append the character as is
					result.append(formatString.charAt(i));
				}
			}
			else {
				result.append(formatString.charAt(i));
			}
		}
		return result.toString();
	}

	private void logException() {
        // Always logs through LogUtil; this class takes no severity.
        LogUtil.logException(LOCATION, this);
    }
}
