package com.dranero.dtr.client.lib.util;

import com.sap.security.api.UMFactory;

import java.util.Locale;

/**
 * This class is a part of LocaleProvider to let it run even in absence of
 * UMFactory (only the part that by using UMFactory returns user's preferred locale is moved here).
 * In order to avoid NoClassDef exceptions, this class should not be used directly,
 * instead it's methods must be called through reflections API (open LocaleProvider for more information).
 */
public class LocaleProviderImpl {
	public static Locale getLocale() {
		Locale locale = null;
		// Returns null until user management is initialized; LocaleProvider then falls back to the
		// default locale.
		if (UMFactory.isInitialized())   {
			locale = UMFactory.getAuthenticator().getLoggedInUser().getLocale();			
		}
		return locale;		
	}
}
