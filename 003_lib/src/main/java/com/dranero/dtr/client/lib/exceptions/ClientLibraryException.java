package com.dranero.dtr.client.lib.exceptions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <code>ClientLibraryException</code> serves as the base class for all exceptions in the client library
 * and packages the specified cause exception and message.
 */
public class
  ClientLibraryException
  extends Exception
  implements IClientLibraryException
{
  private static final Location LOCATION = Location.getLocation(ClientLibraryException.class);

  /**
   * The category of this exception.
   */
  private transient ExceptionCategory _category;

  /**
   * The underlying causes of this exception. The array may be empty but will never be <code>null</code>.
   */
  private Throwable[] _causes = new Throwable[0];

  /**
   * Constructs a new instance of this class without detail message.
   */
  public ClientLibraryException() {
    this(ExceptionSeverity.ERROR, null /* category */, null /* categoryDetails */, null /* causes */);
  }

  /**
   * Constructs a new instance of this class with the specified violation message.
   *
   * @param message error message
   */
  public ClientLibraryException(String message) {
    // A null message yields no category and no details, so getMessage() returns null instead of
    // formatted placeholder text.
    this(ExceptionSeverity.ERROR, message == null ? null : ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER,
          message == null ? null : new Object[] {message}, null /* causes */);
  }

  /**
   * Constructs a new instance of this class with the underlying case exception.
   *
   * @param cause cause of this exception
   */
  public ClientLibraryException(Throwable cause) {
    this(ExceptionSeverity.ERROR, null /* category */, null /* categoryDetails */, new Throwable[] {cause});
  }

  /**
   * Constructs a new instance of this class with this violation message placeholder
   * and underlying cause.
   *
   * @param message error message
   * @param cause   cause of this exception
   */
  public ClientLibraryException(String message, Throwable cause) {
    // A null message is not mapped away here; it reaches format as a null detail.
    this(ExceptionSeverity.ERROR, ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER, new Object[] {message}, new Throwable[] {cause});
  }

  /**
   * Constructs a new instance of this class with the given exception category, details and causes.
   *
   * @param severity        severity of this exception
   * @param category        violation category
   * @param categoryDetails details used to format the exception message
   * @param throwables      throwables for nested stack trace output
   */
  public ClientLibraryException(ExceptionSeverity severity,
                                ExceptionCategory category, Object[] categoryDetails, Throwable[] throwables) {
    // The message is built by a static helper because super(...) must be the first statement.
    super(getMessage(category, categoryDetails));

    this._category = category;
    // A null array becomes empty so getCause and getCauses never fail. A non-null array is kept by
    // reference, not copied.
    this._causes   = throwables != null ? throwables : new Throwable[0];

    // Logging runs last, after category and causes are set, so the logged exception is complete.
    // Every construction is logged, even if the exception is never thrown.
    logException(severity);
  }

  public ExceptionCategory getCategory() {
    // The field is transient, so this returns null after deserialization.
    return this._category;
  }

  /**
   * Replaces Throwable's own cause with the first entry of the causes array, or null if there are
   * none.
   */
  public Throwable getCause() {
    if (this._causes != null && this._causes.length > 0) {
      return this._causes[0];
    }
    return null;
  }

  public Throwable[] getCauses() {
    try {
      // A copy is returned so callers cannot change this exception's causes.
      return _causes.clone();
    } catch (Throwable exception) {
      throw rethrow(exception);
    }

  }

  /**
   * Replaces all causes, so unlike Throwable.initCause this can be called repeatedly. A null
   * argument clears them.
   */
  public Throwable initCause(Throwable cause) {
    if (cause != null) {
      this._causes = new Throwable[] {cause};
    } else {
      this._causes = new Throwable[0];
    }
    return this;
  }

  public void printStackTrace() {
    // Every trace is prefixed with the client version before StackTrace prints it.
    System.err.print("[VFS version: " + VersionedFileSystemManager.CLIENT_VERSION + "] ");
    StackTrace.printStackTrace(this);
  }

  public void printStackTrace(PrintStream s) {
    s.print("[VFS version: " + VersionedFileSystemManager.CLIENT_VERSION + "] ");
    StackTrace.printStackTrace(s, this);
  }

  public void printStackTrace(PrintWriter s) {
    s.print("[VFS version: " + VersionedFileSystemManager.CLIENT_VERSION + "] ");
    StackTrace.printStackTrace(s, this);
  }

  /**
   * Print the stack trace using Throwable.printStackTrace().
   * @param printWriter printWriter
   */
  public void printOriginalStackTrace(PrintWriter printWriter) {
    // Bypasses the version prefix and the StackTrace formatting.
    super.printStackTrace(printWriter);
  }

  //----------------------------------------------------------------------------------------------
  // private auxiliary methods
  //----------------------------------------------------------------------------------------------

  /**
   * Returns the formatted error message.
   *
   * @param category category of this exception
   * @param categoryDetails details of this exception
   * @return formatted exception message
   */
  private static String getMessage(ExceptionCategory category, Object[] categoryDetails) {
    // Without a category there is no message, and getMessage() then returns null.
    if (category == null) {
      return null;
    }
    return format(category.toString(), categoryDetails);
  }

  /**
   * Formats the given message string using the specified format values.
   *
   * @param formatString format string
   * @param details <code>Object</code> instances with format values
   * @return formatted message
   */
  private static String format(String formatString, Object[] details) {
    // Without details the category text is used verbatim, placeholders included.
    if (details == null) {
      return formatString;
    }
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < formatString.length(); i++) {
      char currentChar = formatString.charAt(i);
      char nextChar;
      int detailIndex;
      // A placeholder is '%' plus one digit indexing details. Out-of-range digits and a trailing
      // '%' are copied literally. For example, "%0 in %1" with {"a", "b"} gives "a in b", and
      // "%12" with {"x", "y"} gives "y2".
      if (currentChar=='%' && i+1<formatString.length() && (nextChar=formatString.charAt(i+1))>='0' && nextChar<='9' && (detailIndex=nextChar-'0')<details.length) {
        Object detail = details[detailIndex];
        if (detail != null) {
          result.append(detail.toString());
        } else {
          // A null detail still fills its slot instead of failing on toString.
          result.append("<undefined>");
        }
        // Skips the digit already consumed by the placeholder.
        i++;
      } else {
        result.append(formatString.charAt(i));
      }
    }
    return result.toString();
  }

  /**
   * Logs the details of this exception.
   * @param severity severity of this exception
   */
  private void logException(ExceptionSeverity severity) {
    // ERROR logs the whole exception through LogUtil and INFO logs only the message. Any other
    // severity is not logged.
    if (severity == ExceptionSeverity.ERROR) {
      LogUtil.logException(LOCATION, this);
    } else
    if (severity == ExceptionSeverity.INFO) {
      LOCATION.infoT(this.getMessage());
    }
  }

  /**
   * This method is used to get rid of the "unreported exception" error from the javac compiler.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    // The unchecked cast is erased, so the throwable propagates unchanged. The RuntimeException
    // return type lets callers write "throw rethrow(e)" so the compiler sees the path end.
    throw (T)exception;
  }
}
