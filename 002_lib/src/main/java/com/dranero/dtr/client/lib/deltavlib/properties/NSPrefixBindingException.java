package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Thrown when the binding of NS prefixes to URIs failed.
 *
 */
public class NSPrefixBindingException extends Exception {
	
	/**
	 * errMsg becomes the message returned by getMessage().
	 */
	public NSPrefixBindingException(String errMsg) {
		super(errMsg);
	}

}
