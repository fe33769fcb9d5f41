package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * UNLOCK (RFC 4918, section 9.11): removes the lock identified by the token (Lock-Token header).
 */
public class UnlockRequest extends RequestBase {

    public UnlockRequest(String path, String lockToken) {
        super("UNLOCK", path);
        setHeader("Lock-Token", lockToken.startsWith("<") ? lockToken : "<" + lockToken + ">");
    }
}
