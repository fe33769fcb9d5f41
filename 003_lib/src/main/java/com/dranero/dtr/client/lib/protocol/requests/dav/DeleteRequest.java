package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * DELETE (RFC 4918, section 9.6) of a resource; on a working resource it also ends the checkout.
 */
public class DeleteRequest extends RequestBase {

    public DeleteRequest(String path) {
        super("DELETE", path);
    }
}
