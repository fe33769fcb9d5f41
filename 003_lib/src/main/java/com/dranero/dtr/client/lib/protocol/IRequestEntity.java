package com.dranero.dtr.client.lib.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request.
 */
public interface IRequestEntity {

    /** The value of the Content-Type header, may be null. */
    public String getContentType();

    /** The length of the body in bytes, or -1 if it is unknown (then it is sent chunked). */
    public long getContentLength();

    /** Writes the body. */
    public void writeTo(OutputStream out) throws IOException;

    /** Whether writeTo may be called again, e.g. for a repeated or redirected request. */
    public boolean isRepeatable();
}
