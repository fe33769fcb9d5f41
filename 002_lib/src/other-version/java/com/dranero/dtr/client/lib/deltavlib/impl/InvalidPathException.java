package com.dranero.dtr.client.lib.deltavlib.impl;

/**
 * An exception that is thrown to indecate that the path specified is illegal.
 */
public class InvalidPathException extends Exception {

    /**
     * Constructs a InvalidPathException with the specific detali message.
     *
     * @param description a description of this exception
     */
    public InvalidPathException( String description ) {
        // This is a checked exception. FileImpl rethrows it as IllegalStateException where only
        // VcmFailure may escape.
        super( description );
    }
}
