package com.dranero.dtr.client.lib.exceptions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <code>ClientLibraryRuntimeException</code> serves as the base class for all runtime exceptions in the client library
 * and packages the specified cause exception and message.
 */
public class
  ClientLibraryRuntimeException
  extends RuntimeException
  implements IClientLibraryException
{
  private static final Location LOCATION = Location.getLocation(ClientLibraryRuntimeException.class);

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
  public ClientLibraryRuntimeException() {
    // There is no severity parameter; every constructor ends up logging through LogUtil.
    this(null /* category */, null /* categoryDetails */, null /* causes */);
  }

  /**
   * Constructs a new instance of this class with the specified violation message.
   *
   * @param message error message
   */
  public ClientLibraryRuntimeException(String message) {
    // A null message yields no category, so getMessage() returns null rather than placeholder
    // text.
    this(message == null ? null : ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER,
          message == null ? null : new Object[] {message}, null /* causes */);
  }

  /**
   * Constructs a new instance of this class with the underlying case exception.
   *
   * @param cause cause of this exception
   */
  public ClientLibraryRuntimeException(Throwable cause) {
    this(null /* category */, null /* categoryDetails */, new Throwable[] {cause});
  }

  /**
   * Constructs a new instance of this class with this violation message placeholder
   * and underlying cause.
   *
   * @param message error message
   * @param cause   cause of this exception
   */
  public ClientLibraryRuntimeException(String message, Throwable cause) {
    // Here a null message is passed on as a null detail and is not turned into a null category.
    this(ExceptionCategory.ONE_ARGUMENT_PLACEHOLDER, new Object[] {message}, new Throwable[] {cause});
  }

  /**
   * Constructs a new instance of this class with the given exception category, details and causes.
   *
   * @param category        violation category
   * @param categoryDetails details used to format the exception message
   * @param throwables      throwables for nested stack trace output
   */
  public ClientLibraryRuntimeException(
    ExceptionCategory category, Object[] categoryDetails, Throwable[] throwables)
  {
    // super(...) must come first, so the message is formatted in a static helper.
    super(getMessage(category, categoryDetails));

    this._category = category;
    // A null array is normalized to empty. A given array is stored without copying, so later
    // changes by the caller show through.
    this._causes   = throwables != null ? throwables : new Throwable[0];

    // Runs after the fields are set. Each instance is logged when created, whether or not it is
    // thrown.
    logException();
  }

  public ExceptionCategory getCategory() {
    // The field is transient and is null after deserialization.
    return this._category;
  }

  /**
   * The cause reported is the first element of the causes array, not Throwable's own cause field.
   */
  public Throwable getCause() {
    if (this._causes != null && this._causes.length > 0) {
      return this._causes[0];
    }
    return null;
  }

  public Throwable[] getCauses() {
    try {
      // Returns a copy so the internal array cannot be modified by callers.
      return _causes.clone();
    } catch (Throwable exception) {
      throw rethrow(exception);
    }

  }

  /**
   * Overwrites any earlier causes and may be called more than once. Null leaves the array empty.
   */
  public Throwable initCause(Throwable cause) {
    if (cause != null)
      {
        this._causes = new Throwable[] {cause};
      } else
      {
        this._causes = new Throwable[0];
      }
    return this;
  }

  public void printStackTrace() {
    // The client version is printed before StackTrace writes the trace.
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
    // Plain Throwable output, without the version prefix.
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
    if (category == null) {
      return null;
    }
    // Null category gives a null message.
    return format(category.toString(), categoryDetails);
  }

  /**
   * Formats the given message string using the specified format values.
   *
   * @param formatString format string
   * @param details <code>Object</code> instances with format values
   *
   * @return formatted message
   */
  private static String format(String formatString, Object[] details) {
    if (details == null) {
      return formatString;
    }
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < formatString.length(); i++) {
      char currentChar = formatString.charAt(i);
      char nextChar;
      int detailIndex;
      // Only a single digit after '%' is read, so at most ten details (0-9) can be referenced. For
      // example, "%0 failed" with {"x"} gives "x failed", and "%5" with one detail stays "%5".
      if (currentChar=='%' && i+1<formatString.length() && (nextChar=formatString.charAt(i+1))>='0' && nextChar<='9' && (detailIndex=nextChar-'0')<details.length) {
        Object detail = details[detailIndex];
        if (detail != null) {
          result.append(detail.toString());
        } else {
          result.append("<undefined>");
        }
        // Advance past the placeholder digit.
        i++;
      } else {
        result.append(formatString.charAt(i));
      }
    }
    return result.toString();
  }

  /**
   * Logs the details of this exception.
   *
   */
  private void logException() {
    LogUtil.logException(LOCATION, this);
  }

  /**
   * This method is used to get rid of the "unreported exception" error from the javac compiler.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    // Throws the original throwable without wrapping; the generic cast hides checked types from
    // the compiler.
    throw (T)exception;
  }
}
