package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * MKCOL (RFC 4918, section 9.3): creates a collection at the path. Answers 201, or 405 / 409 with
 * an error body.
 */
public class MkColRequest extends RequestBase {

    public MkColRequest(String path) {
        super("MKCOL", path);
    }
}
