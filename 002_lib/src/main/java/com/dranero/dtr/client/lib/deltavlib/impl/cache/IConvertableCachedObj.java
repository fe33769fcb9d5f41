package com.dranero.dtr.client.lib.deltavlib.impl.cache;

import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;

/**
 * Implements this interface for all objects the needs another object (IProperty) than
 * the human-/IDE-readable representation of the very object (toString).
 * Please keep interface method names unchanged! 
 */
public interface IConvertableCachedObj
{
   /**
    * Returns the IProperty for this cached object under the given namespace and property name.
    */
   public IProperty toProperty(String _namespaceUri, String _propertyName);
}
