/*
 * Holds the process-wide set of resource factories behind one eagerly created instance with a
 * private constructor. Each getter returns the same factory object on every call. The locator
 * factory is built around the proxy factory, so the two share it.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;

public class ResFactoryMgrImpl implements IResourceFactoryManager {

	
	// static
	private static final IResourceFactoryManager instance = new ResFactoryMgrImpl();
    
	// fields:
	private final IResourceFactory pxyFy = new ResourceProxyFactoryImpl();
	/**
	 * Field initializers run in order, so pxyFy already exists when it is passed in here.
	 */
	private final IResourceFactory locateFy = new ResourceLocatorFactoryImpl(pxyFy);
	private final IPersistentResourceFactory persistFy = new PersistentResourceFactoryImpl();
	private final IAssociatedResourceFactory assocFy = new AssociatedResourceFactoryImpl();
	private final IAssociatedResourceFactory assocPxyFy = new ResourceByRefFactoryImpl();
	
	// pvt ctor
	private ResFactoryMgrImpl() {}
	

	public static IResourceFactoryManager getInstance() {
		return instance;
	}

	
	public IResourceFactory getProxyFactory() {
		return pxyFy;
	}

	
	public IResourceFactory getLocatorFactory() {
		return locateFy;
	}

	
	public IPersistentResourceFactory getPersistenceFactory() {
		return persistFy;
	}

	
	public IAssociatedResourceFactory getAssocFactory() {
		return assocFy;
	}

	
	public IAssociatedResourceFactory getAssocProxyFactory() {
		return assocPxyFy;
	}

}
