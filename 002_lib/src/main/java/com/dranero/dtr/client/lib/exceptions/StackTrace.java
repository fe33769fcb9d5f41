package com.dranero.dtr.client.lib.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Encapsulates the stack trace of a Throwable, which is expected as argument to the Constructor.
 */
public final class StackTrace {

  // holds the stack frames of the stack trace of the last printed exception
  private static final ThreadLocal tls_lastStackFrames = new ThreadLocal() {

    /*
     * (non-Javadoc)
     * @see java.lang.ThreadLocal#initialValue()
     */
    protected java.lang.Object initialValue() {
      // Start with no frames so the first trace printed on a thread is never shortened.
      return new StackFrame[0];
    }
  };

  // used for indentation of stack traces
  private static final int BLANKS_PER_INDENTATION = 4;

  private static final String BLANKS;

  static {
    // 100 blanks cover levels 0 to 25 at four blanks each; a deeper level makes getIndentation
    // throw StringIndexOutOfBoundsException.
    char[] blanks = new char[100]; // enough for indentation up to 25 layers
    Arrays.fill(blanks, ' ');
    BLANKS = new String(blanks);
  }


  private static StackFrame[] getLastStackFrames() {
    return (StackFrame[]) tls_lastStackFrames.get();
  }


  /**
   * Null is stored as an empty array, so comparisons never see null.
   */
  private static void setLastStackFrames(StackFrame[] stackFrames) {
    if (stackFrames != null) {
      tls_lastStackFrames.set(stackFrames);
    }
    else {
      tls_lastStackFrames.set(new StackFrame[0]);
    }
  }


  private static String getIndentation(int level) {
    // Level 2 gives 8 blanks.
    return BLANKS.substring(0, level * BLANKS_PER_INDENTATION);
  }


  /**
   * Prints a stack trace for the given Throwable without headline to standard error.
   */
  public static void printStackTrace(Throwable t) {
    // Clearing the per-thread reference makes every top-level printout complete; only nested
    // exceptions printed within the same call are shortened against their parent.
    setLastStackFrames(null);
    printStackTrace(t, 0);
  }


  /**
   * Prints a stack trace for the given Throwable without headline to the given PrintStream.
   */
  public static void printStackTrace(PrintStream printStream, Throwable t) {
    setLastStackFrames(null);
    printStackTrace(printStream, t, 0);
  }


  /**
   * Prints a stack trace for the given Throwable without headline to the given PrintWriter.
   */
  public static void printStackTrace(PrintWriter printWriter, Throwable t) {
    setLastStackFrames(null);
    printStackTrace(printWriter, t, 0);
  }


  private static void printStackTrace(Throwable throwable, int level) {
    printStackTrace(System.err, throwable, level);
  }


  private static void printStackTrace(PrintStream printStream, Throwable throwable, int level) {
    // The wrapper is flushed but not closed, so the caller's stream, e.g. System.err, stays open.
    PrintWriter printWriter = new PrintWriter(printStream);
    printStackTrace(printWriter, throwable, level);
    printWriter.flush();
  }


  private static void printStackTrace(PrintWriter printWriter, Throwable throwable, int level) {
    if (throwable == null) {
      return;
    }

    StackTrace stackTrace = new StackTrace(throwable);

    printWriter.print(getIndentation(level));
    printWriter.print(stackTrace.getClassname());
    if (stackTrace.getMessage() != null) {
      printWriter.print(": ");
      printWriter.print(stackTrace.getMessage());
    }
    printWriter.println();

    final String indent2 = getIndentation(level + 1);
    StackFrame[] stackFrames = stackTrace.getStackFrames();
    StackFrame[] lastStackFrames = getLastStackFrames();

    // compare the last stack frames of the current and the last processed stack trace
    // check if there are common stack frames -> print only distinct stack frames
    boolean completePrintout = true;

    for (int j = 0; j < stackFrames.length; j++) {
      StackFrame stackFrame = stackFrames[j];

      printWriter.print(indent2);
      printWriter.println(stackFrame.toString());

      // The frame at j is printed before this check, so the first shared frame still shows and the
      // count covers only the frames after it.
      if (compareStackFrames(stackFrames, lastStackFrames, j)) {
        printWriter.print(indent2);
        printWriter.println("... " + (stackFrames.length - j - 1) + " more");
        completePrintout = false;
        break;
      }
    }

    // do not set as last stack frames if only the last stack frames of the stack trace were printed
    // but all the others were omitted
    if (completePrintout) {
      setLastStackFrames(stackFrames);
    }

    // Nested exceptions are printed one level deeper and compared with this trace's frames, so
    // their common tail collapses to "... n more".
    if (throwable instanceof INestedException) {
      Throwable[] throwables = ((INestedException) throwable).getCauses();
      for (int i = 0; i < throwables.length; i++) {
        printNestedException(printWriter, level + 1, "+++ Nested exception part " + (i + 1) + "/" + throwables.length, throwables[i]);
      }
      return;
    }

    if (throwable instanceof InvocationTargetException) {
      printNestedException(printWriter, level + 1, "+++ Nested exception", ((InvocationTargetException) throwable)
          .getTargetException());
      return;
    }
  }


  private static void printNestedException(PrintWriter printWriter, int level, String headline, Throwable throwable) {
    if (throwable != null) {
      printWriter.println();
      printWriter.print(getIndentation(level));
      printWriter.println(headline);
      printStackTrace(printWriter, throwable, level);
    }
  }


  /**
   * Compares the entries of the given StackFrame arrays from the given index. Returns true if the StackFrame entries of
   * the index to the end of the array are equal to the corresponding trailing entries of the last StackFrame array,
   * returns false if the first unequal entry was found.
   * 
   * @param stackFrames
   *          the current StackFrame array
   * @param lastStackFrames
   *          the last StackFrame array
   * @param j
   *          the index in the current StackFrame array starting from which the equality shall be tested
   * @return true or false
   */
  private static boolean compareStackFrames(StackFrame[] stackFrames, StackFrame[] lastStackFrames, int j) {
    // Example: 5 current frames, 7 last frames, j = 3: current frames 3 and 4 are compared with
    // last frames 5 and 6 (lastOffset 2).
    int toCompare = stackFrames.length - j;
    if (lastStackFrames.length < toCompare) {
      return false;
    }

    int lastOffset = lastStackFrames.length - stackFrames.length;

    for (int i = j; i < stackFrames.length; i++) {
      StackFrame stackFrame = stackFrames[i];
      if (!stackFrame.equals(lastStackFrames[lastOffset + i])) {
        return false;
      }
    }

    return true;
  }

  private Throwable _throwable;

  private StackFrame[] _stackframes;


  /**
   * Creates a new StackTrace instance.
   * 
   * @param t
   *          the Throwable the StackTrace instance should hold
   * @exception NullPointerException
   *              if t is null
   */
  public StackTrace(Throwable t) {
    if (t == null) {
      throw new NullPointerException();
    }
    _throwable = t;
  }


  /**
   * Returns the classname of the Throwable.
   */
  public String getClassname() {
    return this._throwable.getClass().getName();
  }


  /**
   * Returns the message of the Throwable.
   */
  public String getMessage() {
    return this._throwable.getMessage();
  }


  /**
   * Returns an array with StackFrame objects for all frames in the stack trace.
   */
  public StackFrame[] getStackFrames() {
    // Parsed once on first call and then cached for this instance.
    if (_stackframes == null) {
      _stackframes = parseStackFrames();
    }
    return _stackframes;
  }


  private StackFrame[] parseStackFrames() {
    StringWriter stringWriter = new StringWriter(4096);
    PrintWriter printWriter = new PrintWriter(stringWriter);

    if (_throwable instanceof INestedException) {
      ((INestedException) _throwable).printOriginalStackTrace(printWriter);
    } else {
      _throwable.printStackTrace(printWriter);
    }


    String completeTrace = stringWriter.toString();

    // Frames are found by the line separator that PrintWriter.println writes, which comes from
    // this same property.
    String eol = System.getProperty("line.separator", "\n");
    String firstFrameMark = eol + "\tat ";
    // skip the first end of line
    int stackFrameStart = completeTrace.indexOf(firstFrameMark) + eol.length();
    // The loop stops at the first line not starting with a tab, such as "Caused by:", so frames of
    // causes are not included.
    int indexOf;
    ArrayList stackFrames = new ArrayList();

    // check char == '\t' to confirm that the line is a stack frame line
    while (((indexOf = completeTrace.indexOf(eol, stackFrameStart)) > 0) && completeTrace.charAt(stackFrameStart) == '\t') {

      // Skip the tab so each frame text starts with "at ".
      stackFrameStart++;
      String cl = completeTrace.substring(stackFrameStart, indexOf);
      stackFrames.add(new StackFrame(cl));

      // skip the end of line
      stackFrameStart = indexOf + eol.length();
    }

    return (StackFrame[]) stackFrames.toArray(new StackFrame[stackFrames.size()]);
  }

}
