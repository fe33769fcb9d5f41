package com.dranero.dtr.client.lib.deltavlib;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class defines a checked exception to report failures during a VC operation.
 * Such failures can occur:
 * <ol>
 *   <li>on server,</li>
 *   <li>on client,</li>
 *   <li>or on subsequent processing steps.</li>
 * </ol>
 * For failures occurred on server side,
 * this exception contains a condition string indicating the VC-lib element
 * whose pre- or postcondition was violated. This exception is used to store the condition
 * element coming from the server (if it detects a VC operation failure) as well as
 * to wrap an exception coming from the connection layer.<br><br>
 *
 * <code>
 * <i>catch</i> (<i>VcmFailure</i> e){ <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;if ( <i>PreConditionNames</i>.<b>String</b>( <i>PreConditionNames</i>
 *                                                                      .<b>BASELINE_IS_NOT_VERSIONED</b>
 *                                                                      )
 *                                                                      .equals(e.<b>getCondition()</b>)){<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;//display explanatory message<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<i>UserIO</i>.<b>dialog</b>(&quot;Selected Baseline \&quot;<b>+baselineName+</b>\&quot; is not <br>&quot; +<br>
 * &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&quot;within version control. Please select <br>&quot; + <br>
 * &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&quot;another baseline!&quot;);  <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<i>UserIO</i>.<b>dialog</b>(e.<b>getMessage()</b>); <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<i>UserIO</i>.<b>dialog</b>(e.<b>getStatusCode()</b> + &quot;:&quot; + <i>Status</i>
 *                                                                  .<b>toWord</b>(e.<b>getStatusCode()</b>)); <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<b>return</b>;<br>
 * }<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;<b>throw</b> e;<br>
 * }
 * </code>
 */
public class VcmFailure extends Exception {

    /**
     * Returns the stack trace of this exception without its first line and without the trace
     * of its cause.
     */
    private String topOfStack() {
        // This skips everything up to the first newline, which is the "name: message" header, and
        // keeps the frame lines.
        class StackOutputStream extends java.io.OutputStream {
            boolean firstLine = true;
            StringBuffer secondLine = new StringBuffer();
            void putChar(char ch) {
                if (firstLine) {
                    if (ch == '\n') {
                        firstLine = false;
                    }
                } else {
                    secondLine.append(ch);
                }
            }
            public void write(byte b[], int off, int len) {
                for (int i=off; i<off+len; ++i) {
                    // Each byte becomes one char, so the text matches only for single-byte
                    // characters.
                    putChar((char)b[i]);
                }
            }
            public void write(int b) {
                putChar((char)b);
            }
        }
        StackOutputStream outputStream = new StackOutputStream();
        // Calling super bypasses the overrides below, which would print the cause instead of this
        // exception's frames.
        super.printStackTrace(new java.io.PrintStream(outputStream));
        String frames = outputStream.secondLine.toString();
        int causeStart = frames.indexOf("Caused by: ");
        return causeStart < 0 ? frames : frames.substring(0, causeStart);
    }

    /**
     * Constructs a VcmFailure with the specified detail message.
     * @param description       the detail message.
     */
    public VcmFailure(String description) {
        // -1 means "no status code".
        this(description, -1);
    }


    /**
     * Constructs a VcmFailure with the specified detail message and status code.
     * @param description       the detail message.
     * @param statusCode        the status code.
     */
    public VcmFailure(String description, int statusCode) {
        super(description);
        this.statusCode = statusCode;
    }

    /**
     * Constructs a VcmFailure with the specified detail message and cause.
     *
     * @param description   The detail message.
     * @param cause         The cause.
     */
    public VcmFailure(String description, Throwable cause) {
        // The cause is kept in a field of this class, and getCause is overridden to return it.
        super(description);
        this.cause = cause;
    }


    /**
     * Constructs a VcmFailure with the specified detail message and cause,
     * taking over the status code and condition of the cause.
     *
     * @param description   The detail message.
     * @param cause         The cause.
     */
    public VcmFailure(String description, VcmFailure cause) {
        // The cast selects the (String, Throwable) constructor instead of recursing into this one.
        // A null cause throws NullPointerException on the next line.
        this(description, (Throwable) cause);
        this.statusCode = cause.getStatusCode();
        this.conditionElement = cause.getCondition();
    }

    /**
     * Constructs a VcmFailure with the specified detail message, status code, and
     * condition element.
     * @param description       the detail message.
     * @param statusCode        the status code.
     * @param conditionElement  a condition element representing either a
     *  pre-condition or post-condition.
     */
    public VcmFailure(String description, int statusCode, String conditionElement) {
        super(description);
        this.statusCode = statusCode;
        this.conditionElement = conditionElement;
    }

    /**
     * If this exception contains a pre-or post-condition,
     * a suitable ConditionName element is returned.
     * This string must be parsed by the client application code so as
     * to determine the pre- respectively post-condition which failed,
     * triggering this exception.<br><br>
     * For exceptions generated due to connectivity or other client-side problems,
     * this element is null.
     *
     * @return The pre- or postcondition-element, if contained in this VcmFailure. <br>
     *         Otherwise <code>null</code> is returned.
     */
    public String getCondition() {
        return this.conditionElement;
    }



    /**
     * Returns the status code.
     * @return the status code. <code>-1</code> if
     * no status code has been set.
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * This returns null for instances built without a cause.
     */
    public Throwable getCause() {
        return this.cause;
    }


    /**
     * With a cause, this prints the header, this exception's own frames, and then the cause's
     * trace.
     */
    public void printStackTrace() {
        if (this.cause != null) {
            System.err.println(getClass().getName() + ": " + getMessage());
            System.err.println(topOfStack());
            this.cause.printStackTrace();
            System.err.flush();
        } else {
            super.printStackTrace();
        }
    }

    public void printStackTrace(java.io.PrintStream s) {
        // Unlike the no-argument variant, this prints only the header and the cause's trace, not
        // this exception's own frames.
        if (this.cause != null) {
            s.println(getClass().getName() + ": " + getMessage());
            this.cause.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }

    public void printStackTrace(java.io.PrintWriter s) {
        if (this.cause != null) {
            s.println(getClass().getName() + ": " + getMessage());
            this.cause.printStackTrace(s);
        } else {
            super.printStackTrace(s);
        }
    }

    /**
     * The message is composed as "description [(pre||post)-condition failed: C] [cause: M]", with
     * absent parts left out. It is "" if all parts are absent.
     */
    public String getMessage() {
        StringBuffer msgBuf = new StringBuffer();

        if (super.getMessage() != null) {
            msgBuf.append(super.getMessage());
        }

        if (this.conditionElement != null) {
            msgBuf.append(" [(pre||post)-condition failed: ");
            msgBuf.append(this.conditionElement).append("]");
        }

        if (this.cause != null) {
            if (msgBuf.length() > 0) {
                // A cause without a message shows as "[cause: null]".
                msgBuf.append(" [cause: ").append(this.cause.getMessage()).append("]");
            } else {
                msgBuf.append(this.cause.getMessage());
            }
        }

        return msgBuf.toString();
    }




    /**
     * This stays -1 unless a constructor sets a status code or takes one over from a VcmFailure
     * cause.
     */
    private int statusCode = -1;
    private Throwable cause;
    private String conditionElement;
}
