package com.dranero.dtr.client.lib.protocol;

/**
 * Constants of the WebDAV namespace. Library classes extend this interface with their own
 * constants.
 */
public interface DAV {

    /** The namespace URI of WebDAV and DeltaV elements. */
    public static final String NAMESPACE = "DAV:";

}
