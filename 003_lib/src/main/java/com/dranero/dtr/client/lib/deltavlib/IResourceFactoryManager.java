package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.IExternalResourceFactory;

/**
 * Provide access to different types of resource factories.
 * 
 */
public interface IResourceFactoryManager
{
	/**
	 * Get the default resource factory. This factory returns proxy objects.
	 *
	 */
	public IResourceFactory getProxyFactory();
    
	/**
	 * Gets the factory creating resource objects that only reference
	 * the given path (a locator factory).
	 */
	public IResourceFactory getLocatorFactory();
    /**
	 * Get the resource factory responsible for resource persistency.
	 */
	public IPersistentResourceFactory getPersistenceFactory();
    /**
	 * Gets the factory creating associated resource objects.
	 */
	public IAssociatedResourceFactory getAssocFactory();
    /**
	 * Gets the factory creating associated resource proxy objects.
	 */
	public IAssociatedResourceFactory getAssocProxyFactory();
    /**
	 * @return Factory for creating of external resources
	 */
	public IExternalResourceFactory getExternalResourceFactory();
}
