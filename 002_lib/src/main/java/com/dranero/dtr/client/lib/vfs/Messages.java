/*
 * Looks up localized text by key in the vfs messages resource bundle for a given locale, loading
 * the bundle on each call.
 */
package com.dranero.dtr.client.lib.vfs;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.dranero.dtr.client.lib.vfs.messages"; //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key, Locale locale) {
		try {
			ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// If the bundle or the key is missing, the key comes back wrapped in exclamation marks
			// (key foo gives !foo!) instead of an exception being thrown.
			return '!' + key + '!';
		}
	}
}
