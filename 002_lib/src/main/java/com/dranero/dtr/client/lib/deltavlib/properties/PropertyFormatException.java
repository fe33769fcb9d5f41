package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * This class contains all information about a properties exception.
 */
public class PropertyFormatException extends Exception
{
    /**
     * Constructor.
     */
    public PropertyFormatException()
    {
        super();
    }

    /**
     * Constructor.
     */
    public PropertyFormatException(String msg)
    {
        // The message is kept by Exception and returned by getMessage().
        super(msg);
    }
}
