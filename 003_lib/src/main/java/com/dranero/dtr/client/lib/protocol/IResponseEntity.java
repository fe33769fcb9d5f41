package com.dranero.dtr.client.lib.protocol;

/**
 * The interpreted body of a response.
 */
public interface IResponseEntity {

    /**
     * The simple class name of the entity ("MultiStatusEntity", "ErrorEntity", ...), a constant
     * string that callers may compare by identity.
     */
    public String getEntityType();

    /** The content type of the body, or null if the response named none. */
    public String getContentType();

    /** The length of the body in bytes, -1 if unknown. */
    public long getContentLength();
}
