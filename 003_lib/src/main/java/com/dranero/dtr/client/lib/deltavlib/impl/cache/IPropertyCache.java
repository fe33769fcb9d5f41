package com.dranero.dtr.client.lib.deltavlib.impl.cache;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceMetaClass;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

/**
 * Property cache of a single resource. It loads values from the backend on demand and also holds
 * the resources that href-valued properties resolve to.
 */
public interface IPropertyCache
{
  /**
   * Number of property names in the cache set, whether their values are loaded or not.
   */
  public int getSize();

  /** Returns the handle for managing properties that are to be cached.
   * @return the handle to cache property controling
   */
  public IPropertyCacheControl getCacheControl();

  /** Sets a property to (directly) a cached value. An already uncached property is also set (directly)
   *
   * @param propertyNameDef the property to set
   * @param val the value to cache
   */
  public void setDirectCachedValue(PropertyNameDef propertyNameDef, Object val);
  
  /**
   * cf. setDirectCachedValue(PropertyNameDef, Object)<br>
   * additionally fills resourceHashMap to avoid subsequently queries for set resource in server
   * @param resource
   * @param propertyNameDef
   */
  public void setDirectCachedResource(PropertyNameDef propertyNameDef, IResource resource);
  
  /**
   * cf. setDirectCachedResource(PropertyNameDef, IResource)
   * @param resources
   * @param propertyNameDef
   */
  public void setDirectCachedResources(PropertyNameDef propertyNameDef, IResource[] resources);

  /** Returns the cached property value if the property is contained in the cache and the
   * property value is contained in the cache's data structure (e.g. is not a property not fit for
   * the cache). Otherwise, null is returned. If cached, neither fetches the property from the
   * backend nor updates any cache data structure.
   * @param propertyNameDef name and namespace of the property to get
   * @return the cached value or null if the property was not cached
   * @see com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCacheHandler#NULL_PROPERTY_VALUE
   */
  public Object checkPropertyValue(final PropertyNameDef propertyNameDef);

  // all about properties
  /** Stores/cached a property value.
   *
   * @param property the value of the property to cache
   * @param handler the handler for reading properties from and storing them in the cache
   */
  public void storeProperty(PropertyElement property, IPropertyCacheHandler handler);

  /** Returns the property value. If not (yet) cached, fetches it from the backend and stored it in
   * the cache.
   *
   * @param propertyNameDef name and namespace of the property to get
   * @param handler the handler for storing properties in the cache
   * @return the value of the property. May be null if property could not be fetched
   * @throws VcmFailure if the cached property value cannot be converted to a regular result
   */
  public Object getPropertyValue(PropertyNameDef propertyNameDef,
                                 IPropertyCacheHandler handler) throws VcmFailure;

  /** Returns the cached property (highref set) value as resources. If not (yet) cached, fetches it from
   * the backend and stored it in the cache. If property cannot be fetched, null is returned
   *
   * @param propertyNameDef name and namespace of the property to get
   * @param handler the handler for storing properties in the cache
   * @param connectionIdentifier
   * @param resourceMetaClass
   * @return the value of the property as resources.
   * @throws VcmFailure if the cached property value cannot be converted to a regular result
   */
  public IResource[] getResources(PropertyNameDef propertyNameDef,
                                    final IPropertyCacheHandler handler,
                                     IConnectionIdentifier connectionIdentifier, ResourceMetaClass resourceMetaClass)
                                 throws VcmFailure;

  /**
   * Like getResources, but also makes sure the returned resources have the properties cached for
   * their resource type, expanding them on parentResource when they do not. Returns null if the
   * property has no resources.
   */
  public IResource[] getInitializedResources(PropertyNameDef propertyNameDef, final IPropertyCacheHandler handler,
                                    IConnectionIdentifier connectionIdentifier,
                                    ResourceMetaClass resourceMetaClass,
                                    IResource parentResource) throws VcmFailure;
  
  /**
   * Returns the raw resource entry for the property without loading anything. This may be null, an
   * IResource[] or a ResourceElement[].
   */
  public Object getValueFromResourceHashMap(String qualifiedPropertyName);

  // clear cache stuff
  /** Refreshes the cache; i.e. all cached properties are fetched from the backend.
   *
   * @param handler the handler for storing properties in the cache
   * @param internal if true, don't clear the cache of already obtained resources
   * @throws VcmFailure if cache cannot be refreshed
   */
  public void refresh(IPropertyCacheHandler handler, boolean internal) throws VcmFailure;

  /** Returns the properties requested in property name as property objects.
   * @param propertyNameDef details
   * {@link com.dranero.dtr.client.lib.deltavlib.IResource#getPropertyObjects(PropertyNameDef[])}
   * @param handler the handler for storing properties in the cache
   * @return details
   * {@link com.dranero.dtr.client.lib.deltavlib.IResource#getPropertyObjects(PropertyNameDef[])}
   * @throws VcmFailure if the cache cannot be refreshed
   */
  public IProperty[] getPropertyObjects(PropertyNameDef[] propertyNameDef,
                                                 IPropertyCacheHandler handler)
                                        throws VcmFailure;
}
