/*
 * Holds a single manager instance that owns one object of each resource factory kind. All
 * factories are created together with the manager, and each getter returns the same object on
 * every call, so callers share those factories. The locator factory wraps the proxy factory.
 * ResourceByRefFactoryImpl looks the proxy factory up through getInstance, which ties these
 * classes to one shared proxy factory.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExternalResourceFactory;

/**
 * @exclude
 */
public class ResFactoryMgrImpl implements IResourceFactoryManager
{

	// static attributes ===========================================================================

	private static final IResourceFactoryManager instance = new ResFactoryMgrImpl();

	// attributes ==================================================================================

	private final IResourceFactory pxyFy = new ResourceProxyFactoryImpl();
	/**
	 * Field initializers run in declaration order, so pxyFy is already set here. Moving this line
	 * above pxyFy would hand null to the locator factory.
	 */
	private final IResourceFactory locateFy = new ResourceLocatorFactoryImpl(pxyFy);
	private final IPersistentResourceFactory persistFy = new PersistentResourceFactoryImpl();
	private final IAssociatedResourceFactory assocFy = new AssociatedResourceFactoryImpl();
	private final IAssociatedResourceFactory assocPxyFy = new ResourceByRefFactoryImpl();
	private final ExternalResourceFactory externalResourceFactory = new ExternalResourceFactory();

	// constructors ================================================================================

	protected ResFactoryMgrImpl()
	{
	}

	// static methods ==============================================================================

	public static IResourceFactoryManager getInstance()
	{
		// instance is created when the class is initialized, so every call returns the same
		// manager.
		return instance;
	}

	// methods =====================================================================================

	public IResourceFactory getProxyFactory()
	{
		return pxyFy;
	}

	public IResourceFactory getLocatorFactory()
	{
		return locateFy;
	}

	public IPersistentResourceFactory getPersistenceFactory()
	{
		return persistFy;
	}

	public IAssociatedResourceFactory getAssocFactory()
	{
		return assocFy;
	}

	public IAssociatedResourceFactory getAssocProxyFactory()
	{
		return assocPxyFy;
	}

	public IExternalResourceFactory getExternalResourceFactory()
	{
		return externalResourceFactory;
	}
}
