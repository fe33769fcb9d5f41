package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Defines the characteristics to control caching of properties for a set of resources. 
 * <p>
 * <b>Note:</b> If properties were not requested recently, the property cache mechanism removes the values 
 * for efficiency reasons. The properties are hold as long as a resource is available in the local resource
 * cache.
 *
 */
public interface IPropertyCacheControl {

	/**
	 * Returns whether a property state of this property is initialized. 
	 * @param name the property name to be checked.
	 * @return the state of a property.
	 * 
	 * Return value is STATE_INITIALIZED if the value of a property is initialized and you can invoke
	 * the methods of {@link IPropertyValueManager} to retrieve this value. Return value is
	 * STATE_NOT_INITIALIZED or STATE_NOT_EXIST if the property is not already initialized and still 
	 * must be retrieved from the server.    
	 * If you know that the specified property for the resource does not exist, the method returns 
	 * STATE_NOT_EXIST .
	 * If you request a property which is not in the set of {@link IResource#getValidProperties()} the
	 * method returns STATE_NOT_CACHED.
	 */	
	public int getPropertyState(String name);
	
	/**
	 * Clears the value of this property. Thus, the property state will change to {@link #STATE_NOT_INITIALIZED}.  
	 * If you want to clear the property value and invoke a refresh operation of this value you must use the method 
	 * {@link #resetProperty(String)}. 
	 * @param name the property name to be cleared.
	 */
	public void clearProperty(String name);

	/**
	 * Sets the property names to be cached for this set of resources. This method clears the old cached properties and creates
	 * a new property set based on the names specified to this method.   
	 * @param names the property names to be cached for this set of resources.
	 */
	public void setPropertiesToCache(String[] names);
	
	/**
	 * Returns the cached property names from the last call of {@link #setPropertiesToCache(String[])} or
	 * {@link #addPropertyToCache(String)}.
	 * @return the cached property names from the last call of {@link #setPropertiesToCache(String[])}.
	 */
	public String[] getPropertiesToCache();
	
	/**
	 * The given name is added to the list of properties to be cached for this set of resources.
	 * @param name property name to add to the properties to be cached for this set of resources. 
	 */	
	void addPropertyToCache(String name);

	/**
	 * Clears immediately all property values for this set of resources and disables the cache mechanism. 
	 * You have to enable the cache again by calling one of the {@link #setPropertiesToCache(String[])} 
	 * or {@link #addPropertyToCache(String)} methods.
	 */
	public void clearAll();

	/**
	 * With this method you can reinitialize the given property name for all resources. 
	 * Thus, the resources from the resource manager with the given class or subclasses will be cloned and a new instance will be returned. 
	 * @param name property name to be reset. 
	 */
	public void resetProperty(String name);
	
	/**
	 * Reset all property values for the property cache and restart the cache mechanism user interface.
	 */
	public void resetAllProperties();
	
	/**
	 * State value "Already initialized".
	 */
	public static final int STATE_INITIALIZED = 1;
	
	/**
	 * State value "Property does not exist on server".
	 */
	public static final int STATE_NOT_EXIST = 2;
	
	/**
	 * State value "Not already initialized". 
	 */
	public static final int STATE_NOT_INITIALIZED = 3;
	
	/**
	 * State value "Property does not belong to the cached set of properties".
	 */
	public static final int STATE_NOT_CACHED = 4;
}
