package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	// bundle name
	private static final String BUNDLE_NAME = "com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands.dnd"; //$NON-NLS-1$

	// resource bundle
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	
	// constructor is private
	private Messages() {
		super();
	}

	
	/**
	 * Returns a string from the resources.
	 * 
	 * @param key - Key for the string.
	 * @return The spesific string.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in '!', for example "!abc!". The text then
			// shows up in the UI instead of an exception.
			return '!' + key + '!';
		}
	}
}
