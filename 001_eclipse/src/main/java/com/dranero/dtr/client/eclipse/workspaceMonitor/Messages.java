/*
 * Looks up user-visible strings in this package's workspaceMonitor resource bundle, loaded once
 * when the class is first used; a missing key yields the key between exclamation marks, e.g.
 * "title" gives "!title!".
 */
package com.dranero.dtr.client.eclipse.workspaceMonitor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  private static final String BUNDLE_NAME =
    "com.dranero.dtr.client.eclipse.workspaceMonitor.workspaceMonitor"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE =
    ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
	
}
