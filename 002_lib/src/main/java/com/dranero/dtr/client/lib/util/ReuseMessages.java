/*
 * Looks up localized text by key in a single resource bundle for a given locale.
 */
package com.dranero.dtr.client.lib.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ReuseMessages
{
	private static final String BUNDLE_NAME = "com.dranero.dtr.client.lib.util.reusemessages";

	private ReuseMessages()
	{
	}
	
	public static String getString(String key, Locale locale)
	{
		try
		{
			return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing bundle or key yields the key wrapped in '!', so "title" becomes "!title!".
			return '!' + key + '!';
		}
	}
}
