package com.dranero.dtr.client.lib.deltavlib.impl.cache;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;

/**
 * Cache of property values. Values that are not loaded yet are loaded on demand
 * through an <tt>IPropertyCacheHandler</tt>.
 */
public interface IPropertyCache {
	
	  /**
	   * Returns the number of entries in the cache. In HashmapPropCache every key counts, whether
	   * its value is loaded, undefined, not found or NULL_PROPERTY_VALUE, so the size says nothing
	   * about how many values are loaded.
	   */
	  public int getSize();
	
	
	/**
	 * Returns the control interface of this cache.
	 */
	public IPropertyCacheControl getCacheControl();
	
	/**
     * Sets a property value directly in the cache without checking whether the property
     * is managed by the cache.
     *
     * @param propertyName partially qualified name of the property like "PropertyX" without prefix (namespace will be "DAV:" then), 
     * or "prefix:PropertyX" with prefix
     * @param val the property value
     */
    public  void setDirectCachedValue(String propertyName, Object val);

    /**
     * Checks the cache whether a valid property value for the specified name (of the property) is available.
     *
     * @param	propertyName
     * @return	a non-<tt>null</tt> value if a valid one is currently available,
     * else <tt>null</tt> is returned.
     */
    public  Object checkPropertyValue(String propertyName);
	
	/**
	 * Reloads the properties known to the cache.
	 * @throws VcmFailure if loading fails
	 */
	public void refresh(IPropertyCacheHandler handler) throws VcmFailure;
	
	/**
	 * Returns the objects representing the requested properties.
	 * Properties that are not loaded yet are loaded on demand.
	 */
	public IProperty[] getPropertyObjects(String[] properyNames,  IPropertyCacheHandler handler) throws VcmFailure;
	
	/**
	 * Returns the value of the special property.
	 * The value is loaded on demand if it is not loaded yet.
	 * <br>
	 * Return <tt>null</tt> if the property is marked as not existing.<br>
	 */
	public Object getPropertyValue(String propertyName, IPropertyCacheHandler handler) throws VcmFailure;

	/**
	 * Put a property into the data model.
	 * @param property the property entry that will be stored into the cache
	 * @param handler the concrete implementation of the cache handler
	 */
	public void storeProperty(PropertyElement property, IPropertyCacheHandler handler);
}
