package com.dranero.dtr.client.lib.exceptions;

/**
 * Base interface for all Client Library exceptions
 */

public interface IClientLibraryException extends INestedException {

    /**
     * Return the Category of the exception.
     * 
     * @return Returns the Category.
     */
    public ExceptionCategory getCategory();
}
