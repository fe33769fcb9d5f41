package com.dranero.dtr.client.lib.deltavlib.impl.cache;

import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;

/**
 * Converts properties between their protocol form and the form stored in the cache,
 * and provides the loader for the cache.
 */
public interface IPropertyCacheHandler {

	/**
	 * Marker stored in the cache for properties whose value is <tt>null</tt>.
	 */
	public static final Object NULL_PROPERTY_VALUE  = new Object();
	
	/**
	 * Supplies the loader for a refresh. HashmapPropCache asks for it on every refresh, adds every
	 * cached name to it, calls load once and rebuilds its entries from the returned elements.
	 */
	public ISelectivePropertyLoader getPropertyLoader(); 
	
	  /**
     * Converts a property to the value that is stored in the cache.
     * 
     * @param property The property that should be processed
     * @return	the value to cache; <tt>null</tt> is stored as <tt>NULL_PROPERTY_VALUE</tt>
     */
    public Object convertToCachedObject(PropertyElement property);

    
    /**
     * Converts a value stored in the cache to a property object.
     * @param namespaceURI namespace of the property
     * @param baseName local name of the property
     * @param cachedPropValue stored object, never <tt>null</tt>
     * @return the property object
     */
    public IProperty convertFromCachedObject(String namespaceURI, String baseName, Object cachedPropValue);
    
   
    /**
     * This hook informs this interface that a direct property cache access was performed without knowing if
     * the requested property will be cached or not.
     * @param propertyName
     */
    public void uncachedPropertyAccess(String propertyName);
}
