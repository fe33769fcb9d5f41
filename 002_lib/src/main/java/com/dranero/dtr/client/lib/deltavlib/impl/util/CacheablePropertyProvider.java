/*
 * Builds property objects that also act as cached objects. The static factory makes a private
 * Property subclass, attaches the child element only when one is given, sets the value, and
 * returns it typed as a convertible cached object.
 */
package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;

/**
 * 
 * Core lib internal class, provides functions for type-safe caching.
 *
 */
abstract class CacheablePropertyProvider extends PropertyFactoryImpl {

    protected CacheablePropertyProvider() {}

    public static IConvertableCachedObj createCacheableObject(String namespace, 
							      String name, 
							      IMutableElement childElement,
							      String value) {
	CacheablePropertyObj property = new CacheablePropertyObj(namespace, name);
	if (childElement != null) {
	    property.addNextChild(childElement);
	}
	property.setValue(value);
	return property;
    }

    private static class CacheablePropertyObj extends Property implements IConvertableCachedObj {
	
	CacheablePropertyObj(String namespace, String name) {
	    super(namespace, name);
	}

	/**
	 * Returns this same instance, so the result keeps the namespace and name given at creation,
	 * whatever arguments are passed.
	 */
	public IProperty toProperty(String newNS, String newName) {
	    return this;
	}
	
    }
}
