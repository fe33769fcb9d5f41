package com.dranero.dtr.client.lib.deltavlib.impl.cache;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceMetaClass;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

/**
 * Adapts the cache to one resource: it converts property values to and from their cache form,
 * loads properties from the backend and checks the resource state.
 */
public interface IPropertyCacheHandler
{
  /**
   * Stored when convertToCachedObject returns null. It tells "loaded with a null value" apart from
   * "not cached". Compare by identity.
   */
  public static final Object NULL_PROPERTY_VALUE = new Object();

  /**
   * Used by refresh: every cached name is added to this loader, and the properties it loads
   * replace the cache contents.
   */
  public ISelectivePropertyLoader getPropertyLoader();

  /** Transforms/converts a property value to a cache representation
   * @param propDataToCache protocol representation
   * @return internal cache representation of property value
   */
  public Object convertToCachedObject(PropertyElement propDataToCache);

  /**
   * May be given NULL_PROPERTY_VALUE, and from updateResourceHashMap also a null result of
   * convertToCachedObject.
   */
  public IProperty convertFromCachedObject(PropertyNameDef propertyNameDef,
                                           Object objToConvert);

  /**
   * converts a property to resources
   * NOTE: This method is used only when the 'resource property value' is not stored in the cache 
   * @param property a property for this cache
   * @param connectionIdentifier
   * @param resourceMetaClass
   * @return the resources the property value is representing
   * @throws InvalidPathException
   */
  public IResource[] convertPropertyToResources(IProperty property,
                                                IConnectionIdentifier connectionIdentifier,
                                                ResourceMetaClass resourceMetaClass)
                                                throws InvalidPathException;
  
  /** Notifies non-cached property access
   *
   * @param propertyNameDef non-cached property
   */
  public void uncachedPropertyAccess(PropertyNameDef propertyNameDef);

  /** Check whether resource is still in a valid state (i.e. existing)
   * and throws an appopiate exception.
   *
   * @throws VcmFailure if invalid state, else nothing
   */
  public void checkResourceStatus() throws VcmFailure;
}
