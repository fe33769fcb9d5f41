package com.dranero.dtr.client.lib.exceptions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Base class for all client library checked exceptions.
 */
public class ClientLibraryException extends Exception implements IClientLibraryException {

    /**
     * Used to log every instance as it is constructed.
     */
    private static final Location LOCATION = Location.getLocation(ClientLibraryException.class);

    /**
     * The exception category
     */
    private ExceptionCategory _category;

    /**
     * The causes.
     */
    private Throwable[] _causes = new Throwable[0];

    /**
     * For empty args constructors
     */
    public ClientLibraryException() {
        // A null category gives a null message and no causes.
        this(ExceptionSeverity.ERROR, null, null, null);
    }

    /**
     * A null message also leaves the category null. Otherwise the message would be the raw text
     * "%0".
     */
    public ClientLibraryException(String message) {
        this(ExceptionSeverity.ERROR, message == null ? null : ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER,
                message == null ? null : new Object[] { message }, null);
    }

    public ClientLibraryException(Throwable cause) {
        // A null cause is stored as a one-element array holding null. getCause then returns null,
        // while getCauses returns an array of length one.
        this(ExceptionSeverity.ERROR, null, null, new Throwable[] { cause });
    }

    /**
     * There is no null check here. A null message becomes "<undefined>" in the formatted text.
     */
    public ClientLibraryException(String message, Throwable cause) {
        this(ExceptionSeverity.ERROR, ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER, new Object[] { message },
                new Throwable[] { cause });
    }

    /**
     * Constructor with severity, category and category details
     * 
     * @param severity the severity used for logging the exception
     * @param category the exception category
     * @param categoryDetails Optional details to format the category text
     * @param causes The causes, may be null.
     */
    public ClientLibraryException(ExceptionSeverity severity, ExceptionCategory category, Object[] categoryDetails,
            Throwable[] causes) {
        // The message is formatted once, at construction time. Later changes to the details
        // objects do not affect it.
        super(getMessage(category, categoryDetails));
        _category = category;
        // The causes array is kept as passed, not copied. getCauses hands out a clone instead.
        _causes = causes != null ? causes : new Throwable[0];

        // Logging runs inside the constructor. Every instance is therefore logged when it is
        // created, whether or not it is thrown, and before any subclass constructor body has run.
        logException(severity);
    }

    // //////////////////////////////////////////////////////////////
    // Java Base class overrides

    /**
     * get the category of this Exception.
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
        // Only the first stored cause is reported as the standard cause.
        if (_causes != null && _causes.length > 0) {
            return _causes[0];
        }
        return null;
    }

	/**
	 * {@inheritDoc}
	 */
	public Throwable[] getCauses() {
		// The clone keeps callers from altering the stored causes.
		return (Throwable[]) _causes.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public Throwable initCause(Throwable cause) {
	    // This replaces all causes. Unlike Throwable.initCause, it can be called repeatedly and
	    // never throws IllegalStateException. Passing null clears the causes.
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
	    // Each trace is prefixed with the client version.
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
		// This bypasses the overrides, printing the standard trace without the version prefix.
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

	/**
	 * "%N", with N a single digit from 0 to 9, is replaced by details[N]. For example, "folder
	 * \"%0\" denied" with {"/a"} gives: folder "/a" denied. "%12" inserts details[1] followed by
	 * "2". A null detail becomes "<undefined>". An out-of-range index, a non-digit after '%', or a
	 * trailing '%' leaves the '%' in place.
	 */
	private static String format(String formatString, Object[] details) {
		if (details == null) {
			return formatString;
		}

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < formatString.length(); i++) {
			char currentChar = formatString.charAt(i);
			if (currentChar == '%' && i + 1 < formatString.length()) {
				char nextChar = formatString.charAt(i + 1);
				if (nextChar >= '0' && nextChar <= '9') {
					int detailIndex = (int) nextChar - (int) '0';
					if (detailIndex < details.length) {
						Object detail = details[detailIndex];
						if (detail != null) {
							result.append(detail.toString());
						}
						else {
							result.append("<undefined>");
						}
						// Skips the digit just consumed.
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

	private void logException(ExceptionSeverity severity) {
		// INFO logs only the message text. Any other severity, including null, logs nothing.
		if (severity == ExceptionSeverity.ERROR) {
			LogUtil.logException(LOCATION, this);
		}
		else if (severity == ExceptionSeverity.INFO) {
			LOCATION.infoT(getMessage());
		}
	}
}
