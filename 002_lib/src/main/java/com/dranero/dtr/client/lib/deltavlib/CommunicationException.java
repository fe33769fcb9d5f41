/*
 * VcmFailure for connection-level problems, such as failing to get a pooled connection, built
 * either with a fixed kind of -1 or with a chained cause.
 */
package com.dranero.dtr.client.lib.deltavlib;

public class CommunicationException extends VcmFailure {
    
    public CommunicationException(final String description) {
        super(description,
              -1);
    }
    
    public CommunicationException(final String description, final Throwable cause) {
        super(description,
              cause);
    }
          
          
}
