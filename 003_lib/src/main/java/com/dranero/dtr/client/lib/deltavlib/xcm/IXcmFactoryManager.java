package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;

/**
 * Base interface for all factory managers. Allows to get factories for all resources.
 * In this interface methods to get XCM-specific resource factories are defined.
 * The full list of this type of resources:
 * <ul>
 *  <li>Fusion</li>
 *  <li>FusionMember</li>
 *  <li>PropagationList</li>
 *  <li>PropagationListCollection</li>
 *  <li>PropagationListFolder</li>
 *  <li>Workspace</li>
 *  <li>VersionSetGroup</li> 
 *  <li>VersionSetGroupElement</li>
 * </ul>
 */
public interface IXcmFactoryManager extends IResourceFactoryManager {
	/**
	 * Returns a factory for creating IXcm objects in a transient style. Transient
	 * objects exist only in the application's address space.
	 * 
	 * @return an IXcmFactory that creates "transient" objects that are not
	 * persistent.
	 */
	public IXcmResourceFactory getXcmProxyFactory();

	/**
	 * Returns a factory for creating IXcm objects in a "non-transient style" and
	 * in a locator style. Locator style objects do not have the same lifetime as
	 * their persistent state -- they merely reflect the shape of this persistent
	 * state. This means, that within a transaction they are valid only
	 * as long as the persistent state has not changed.
	 * The benefit of the locator style objects is that they are shared by the
	 * transaction (that is, during a transaction they are exactly the same)
	 * and they have a low memory consumption. Their lifetime is short and when
	 * leaving the
	 * transaction, their lifetime is ended. After the transaction, so the
	 * application is able to call <code>openNonTransaction()</code>,
	 * locator style objects are no longer valid and should be discarded.
	 * 
	 * @return an IXcmFactory that creates "locator" objects that are not
	 * persistent.
	 */
	public IXcmResourceFactory getXcmLocatorFactory();

	/**
	 * Returns a factory for creating IXcm objects of type
	 * <code>IPersistentResource</code> or
	 * <code>IVersionControlledPersistentResource</code>. The resources should be
	 * in a persistent style, that is, it represents a long-term entry point for e
	 * A-Res to communicate with a remote resource.
	 * 
	 * @return an IXcmFactory that creates resources that are "persistent".
	 */
	public IXcmPersistentResourceFactory getXcmPersistenceFactory();

	/**
	 * Returns an factory for creating IXcmReports. IXcmReports offer search
	 * functionality.
	 * 
	 * @return report factory for Xcm
	 */
	public IXcmReportFactory getReportFactory();
}
