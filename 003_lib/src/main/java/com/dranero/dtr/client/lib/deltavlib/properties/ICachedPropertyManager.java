package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * The <code>ICachedPropertyManager</code> provides functions to manage cached
 * property settings per resource class.
 */
public interface ICachedPropertyManager {

  public IPropertyNameIterator getResourceCachedProperties(Class resourceClass);

  
  /**
   * Takes the same resource class argument as the iterator variant above, but returns plain
   * strings.
   */
  public String[] getResourceCachedProperties_(Class resourceClass);

  
  /**
   * Names are passed in prefixed "prefix:local" form, as the parameter name says.
   */
  public void setResourceCachedProperties(Class resourceClass, String[] prefixedPropertyNames);

  
  /**
   * Return resource types which have cached property settings.
   */
  public Class[] getRegisteredResourceTypes();

}
