package com.dranero.dtr.client.lib.vfs;

/**
 * Exception to be thrown in cases where the state of an object does not allow the requested operation 
 * such as requesting a local resource for a not yet committed new folder.
 * 
 */
public class VfsInvalidStateException extends VfsRuntimeException {

    /**
     * Creates an InvalidStateException with message parameter.<br> 
     * @param message The message provide from the creator of the InvalidStateException.
     * 
     */
    public VfsInvalidStateException(String message) {
        // The message is passed on as is. No cause or localized text is set here.
        super(message);
    }
}
