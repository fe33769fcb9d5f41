package com.dranero.dtr.client.lib.exceptions;

import java.io.PrintWriter;

/**
 * An exception may carry several causes. getCause reports only the first, and getCauses reports
 * all of them in their stored order.
 */
public interface INestedException {
    
    /**
     * Initializes the cause for this <code>Throwable</code> object.
     * 
     * @param cause the cause
     */
    public Throwable initCause(Throwable cause);

    /**
     * Gets the cause instance of this exception or <code>null</code> if the cause is nonexistent or
     * unknown.
     * 
     * @return the cause of this exception, <code>null</code> if the cause is nonexistent or unknown.
     */
    public Throwable getCause();

    /**
     * Gets the list of all causes instances of this exception.
     * 
     * @return The Causes of the exception in their stored order.
     */
    public Throwable[] getCauses();

    /**
     * Prints this <code>Throwable</code> object's original stack trace to the specified print writer.
     * 
     * @param printWriter the print writer to use for output
     */
    public void printOriginalStackTrace(PrintWriter printWriter);
}
