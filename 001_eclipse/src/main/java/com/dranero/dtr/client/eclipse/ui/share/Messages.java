package com.dranero.dtr.client.eclipse.ui.share;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access to resource bundle.
 */
public class Messages {

	// BEGIN Constants

	/**
	 * Name of the corresponding resource bundle file ("xx.properties")
	 */
	private static final String BUNDLE_NAME = "com.dranero.dtr.client.eclipse.ui.share.share";

	// END Constants

	// BEGIN Fields

	/**
	 * The resource bundle
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	// END Fields

	// BEGIN Methods

	/**
	 * prevent instantiation
	 */
	private Messages() {
	}

	/**
	 * Returns the value for the supplied key. If the key is not known, the
	 * key enclosed in '!' is returned.
	 * 
	 * @param key
	 *            the key, for which the value is read
	 * @return the value for the supplied key
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields visible marked text instead of an exception. For example, key
			// "a.b" gives "!a.b!".
			return '!' + key + '!';
		}// catch
	}// getString

	// END Methods

}// Messages
