/*
 * Reads localized strings from the vfs resource bundle, loaded once at class initialization. A
 * missing key returns the key wrapped in exclamation marks, for example !title!.
 */
package com.dranero.dtr.client.eclipse.vfs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.dranero.dtr.client.eclipse.vfs.vfs";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
		// nothing to do
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
