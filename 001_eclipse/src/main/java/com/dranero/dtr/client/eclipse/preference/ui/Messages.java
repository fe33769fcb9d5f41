/*
 * Looks up user-facing strings in this package's ui resource bundle, which is loaded once when the
 * class is initialised.
 */
package com.dranero.dtr.client.eclipse.preference.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{

    private static final String BUNDLE_NAME = "com.dranero.dtr.client.eclipse.preference.ui.ui";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {}

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key is returned wrapped in exclamation marks, for example "title" becomes
            // "!title!", so the gap shows in the UI instead of an exception.
            return '!' + key + '!';
        }
    }
}
