package com.dranero.dtr.client.lib.deltavlib.factory;

import com.dranero.dtr.client.lib.deltavlib.impl.DefaultCachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.ICachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

/**
 * Access point to the default cached property manager, which tells per resource type the
 * properties that are loaded and cached with a resource. All calls are handed on to the one
 * DefaultCachedPropertyManager.
 */
public class DefaultPropertyManagerAccess implements ICachedPropertyManager
{
    private static final DefaultPropertyManagerAccess INSTANCE = new DefaultPropertyManagerAccess();

    private DefaultPropertyManagerAccess()
    {
    }

    public static DefaultPropertyManagerAccess getInstance()
    {
        return INSTANCE;
    }

    public IPropertyNameIterator getResourceCachedProperties(Class resourceClass)
    {
        return DefaultCachedPropertyManager.getInstance().getResourceCachedProperties(resourceClass);
    }

    public String[] getResourceCachedProperties_(Class resourceClass)
    {
        return DefaultCachedPropertyManager.getInstance().getResourceCachedProperties_(resourceClass);
    }

    public void setResourceCachedProperties(Class resourceClass, String[] prefixedPropertyNames)
    {
        DefaultCachedPropertyManager.getInstance().setResourceCachedProperties(resourceClass, prefixedPropertyNames);
    }

    public Class[] getRegisteredResourceTypes()
    {
        return DefaultCachedPropertyManager.getInstance().getRegisteredResourceTypes();
    }
}
