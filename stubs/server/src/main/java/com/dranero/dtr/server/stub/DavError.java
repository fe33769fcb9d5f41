/*
 * Part of the repository server stand-in (stubs/server), a small working replacement for the
 * version-control server the client library talks to. A failed request: HTTP status plus the
 * DAV:error condition (local name of the precondition element) and free text.
 */
package com.dranero.dtr.server.stub;

/** A request that fails; answered with the status and a DAV:error body when a condition is set. */
final class DavError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int status;
    final String condition;

    DavError(int status, String condition, String text) {
        super(text);
        this.status = status;
        this.condition = condition;
    }

    DavError(int status, String text) {
        this(status, null, text);
    }
}
