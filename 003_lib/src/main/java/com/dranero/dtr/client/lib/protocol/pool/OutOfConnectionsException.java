package com.dranero.dtr.client.lib.protocol.pool;

/**
 * No connection became free in time.
 */
public class OutOfConnectionsException extends Exception {

    public OutOfConnectionsException(String message) {
        super(message);
    }
}
