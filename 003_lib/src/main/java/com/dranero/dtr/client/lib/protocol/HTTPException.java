package com.dranero.dtr.client.lib.protocol;

/**
 * Signals a violation of the HTTP protocol: a malformed status line or header, a response
 * the layer cannot interpret, or a request that cannot be sent. Transport failures are
 * reported as IOException instead.
 */
public class HTTPException extends Exception {

    public HTTPException(String message) {
        super(message);
    }
}
