package com.dranero.dtr.client.lib.protocol.templates;

/**
 * No connection template has the given ID.
 */
public class InvalidTemplateIDException extends Exception {

    public InvalidTemplateIDException(String message) {
        super(message);
    }
}
