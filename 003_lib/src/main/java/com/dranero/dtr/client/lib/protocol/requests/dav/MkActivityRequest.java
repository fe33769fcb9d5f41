package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * MKACTIVITY (RFC 3253): creates an activity at the path.
 */
public class MkActivityRequest extends RequestBase {

    public MkActivityRequest(String path) {
        super("MKACTIVITY", path);
    }
}
