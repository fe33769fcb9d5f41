/*
 * Looks up strings for the conflict UI in one resource bundle, loaded when the class initializes.
 */
package com.dranero.dtr.client.eclipse.ui.conflict;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class for accessing resource bundle.
 *
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.dranero.dtr.client.eclipse.ui.conflict.merge"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back wrapped in exclamation marks rather than throwing, e.g. key
            // "title" gives "!title!".
            return '!' + key + '!';
        }
    }

    public static ResourceBundle getResourceBundle() {
        return RESOURCE_BUNDLE;
    }
}
