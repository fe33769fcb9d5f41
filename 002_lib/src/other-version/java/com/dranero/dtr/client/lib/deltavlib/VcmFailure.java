/*
 * Reports a failure with a description and optionally a status code, a failed condition string, or
 * a wrapped cause. getMessage joins these parts into one text, and when a cause is set every
 * printStackTrace variant prints a header line then the cause's trace in place of this exception's
 * frames.
 */
package com.dranero.dtr.client.lib.deltavlib;

import java.io.PrintStream;
import java.io.PrintWriter;

public class VcmFailure extends Exception {

    private Throwable cause;
    private int statusCode = -1;
    private String conditionElement;

    // Returns the second line of this exception's own stack trace (its top frame).
    private String topOfStack() {
        StackTopCapture outputStream = new StackTopCapture(this);
        // The inherited printer writes the header line first and the top frame second, which
        // StackTopCapture keeps.
        super.printStackTrace(new PrintStream(outputStream));
        return outputStream.secondLine.toString();
    }

    public VcmFailure(final String description) {
        // A status of -1 matches the field's default, meaning no status was given.
        this(description, -1);
    }

    public VcmFailure(final String description, int statusCode) {
        super(description);
        this.statusCode = statusCode;
    }

    public VcmFailure(String description, Throwable cause) {
        super(description);
        this.cause = cause;
    }

    public VcmFailure(String description, int statusCode, String conditionElement) {
        super(description);
        this.statusCode = statusCode;
        this.conditionElement = conditionElement;
    }

    public String getCondition() {
        return conditionElement;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the field, which only the cause constructor sets; other constructors leave it null.
     */
    public Throwable getCause() {
        return cause;
    }

    public void printStackTrace() {
        if (cause != null) {
            System.err.println(getClass().getName()+": "+getMessage());
            // Only this variant adds this exception's own top frame before the cause's trace.
            System.err.println(topOfStack());
            cause.printStackTrace();
            System.err.flush();
        } else
            super.printStackTrace();
    }

    public void printStackTrace(PrintStream s) {
        if (cause != null) {
            s.println(getClass().getName()+": "+getMessage());
            cause.printStackTrace(s);
        } else
            super.printStackTrace(s);
    }

    public void printStackTrace(PrintWriter s) {
        if (cause != null) {
            s.println(getClass().getName()+": "+getMessage());
            cause.printStackTrace(s);
        } else
            super.printStackTrace(s);
    }

    /**
     * Example: description "x", condition "c" and cause message "m" give "x [(pre||post)-condition
     * failed: c] [cause: m]"; with only a cause, just "m".
     */
    public String getMessage() {
        StringBuffer msgBuf = new StringBuffer();

        if (super.getMessage() != null)
            msgBuf.append(super.getMessage());

        if (conditionElement != null) {
            msgBuf.append(" [(pre||post)-condition failed: ");
            msgBuf.append(conditionElement).append("]");
        }

        if(cause!=null) {
            if (msgBuf.length() > 0) msgBuf.append(" [cause: ").append(cause.getMessage()).append("]");
            else msgBuf.append(cause.getMessage());
        }

        return msgBuf.toString();
    }

}
