package com.dranero.dtr.client.lib.protocol.templates;

/**
 * A connection template cannot be used, read or written.
 */
public class TemplateException extends Exception {

    public TemplateException(String message) {
        super(message);
    }
}
