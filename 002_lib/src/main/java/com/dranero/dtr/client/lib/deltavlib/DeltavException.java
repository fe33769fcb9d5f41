/*
 * VcmFailure that carries a numeric failure kind chosen by the caller and, optionally, a context
 * string, both passed straight to the superclass constructor.
 */
package com.dranero.dtr.client.lib.deltavlib;

public class DeltavException extends VcmFailure {

    public DeltavException(final String description, final int failureKind) {
        super(description, 
                failureKind);
    }
    
    public DeltavException(final String description, final int failureKind, final String failureContext) {
        super(description, 
                failureKind, 
                failureContext);
    }

}
