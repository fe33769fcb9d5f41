/*
 * Supplies a locale from one shared instance by asking LocaleProviderImpl through reflection, then
 * falling back to the JVM default and then to English.
 */
package com.dranero.dtr.client.lib.util;

import java.lang.reflect.Method;
import java.util.Locale;

public class LocaleProvider {

	private static final LocaleProvider INSTANCE = new LocaleProvider();
	private LocaleProvider() {
	}
	
	public static LocaleProvider getInstance() {
		return INSTANCE;
	}
	
	public Locale getLocale() {
		
		Locale locale = null;
				
		// check if UM is available, then return the users preferred locale
		try {		
        	// Any Exception from the lookup or the call, such as the class being absent, leaves
        	// locale null for the fallbacks below.
        	Class<?> c = Class.forName("com.dranero.dtr.client.lib.util.LocaleProviderImpl");
        	Method m = c.getMethod("getLocale", (Class[])null);
        	locale = (Locale) m.invoke(null, (Object[])null); 
		}
		catch (Exception e) {
			
		}    
		 
		if (locale == null)
	    	locale = Locale.getDefault();
		
	    if (locale == null)
	    	locale = Locale.ENGLISH;

	    return locale;
	}
}
