package com.dranero.dtr.client.lib.deltavlib.factory;

import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.impl.ResFactoryMgrImpl;

/**
 * Access point to the resource factories (proxy, locator, persistence, associated and external
 * resource factory) for code outside the DeltaV implementation package.
 */
public class ResourceFactoryManager
{
    private ResourceFactoryManager()
    {
    }

    /**
     * Returns the one resource factory manager of the library.
     */
    public static IResourceFactoryManager getInstance()
    {
        return ResFactoryMgrImpl.getInstance();
    }
}
