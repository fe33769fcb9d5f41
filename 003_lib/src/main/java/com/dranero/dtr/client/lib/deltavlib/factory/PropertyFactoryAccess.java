package com.dranero.dtr.client.lib.deltavlib.factory;

import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;

/**
 * Access point to the property factory for code outside the DeltaV implementation package.
 */
public class PropertyFactoryAccess
{
    private PropertyFactoryAccess()
    {
    }

    /**
     * Returns the one property factory of the library.
     */
    public static IPropertyFactory getFactory()
    {
        return PropertyFactoryImpl.getInstance();
    }
}
