package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * UNCHECKOUT (RFC 3253): cancels the checkout of a checked-out resource.
 */
public class UncheckoutRequest extends RequestBase {

    public UncheckoutRequest(String path) {
        super("UNCHECKOUT", path);
    }
}
