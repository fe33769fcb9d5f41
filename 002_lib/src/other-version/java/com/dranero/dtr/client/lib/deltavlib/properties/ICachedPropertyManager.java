package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Defines the characteristics of property caching for a defined set of resource types. Of course, the 
 * {@link ICachedPropertyManager} can cache properties for every set of resources, even if the resource types are
 * identical. With regard to this set of resources having the same resource type these properties must only be handled 
 * ones, because for all resources of this resource type the same properties will be cached or not. 
 * <p>
 * The concept of resource types relies on class abstraction. For example, an instance of
 * <code>IVersionableResource</code> represents all versionable resources which have some common features. These
 * resources must not be identical. With regard to property caching, a resource type in this sense is independent
 * from resource features.   
 *
 */
public interface ICachedPropertyManager {
		
	/**
	 * Sets the property names to be cached for this set of resources.
	 * @param resourceType resource type for the set of resources to be defined.
	 * @param names the property names to be cached for this resource type.
	 */
	public void setResourceCachedProperties(Class resourceType, String[] names);
	
	/**
	 * Gets the property names to be cached for this set of resources as an iterator of property names. If the set of
	 * resources was not defined yet by calling {@link #setResourceCachedProperties(Class, String[])} this
	 * method returns <code>null</code>.
	 *  
	 * @param resourceType the resource type of the set of resources to be defined.
	 * @return the property names to be cached for this resource type as an iterator of property names. 
	 */
	public IPropertyNameIterator getResourceCachedProperties(Class resourceType);

	/**
	 * Returns the registered resource types for property caching.
	 * 
	 * @return the registered resource types for property caching. 
	 */
	public Class[] getRegisteredResourceTypes();
}
