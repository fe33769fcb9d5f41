/*
 * Provides one shared factory manager for XCM resources that hands out the same factory objects
 * under both XCM-specific and generic interface types. The proxy, locator, persistence and report
 * factories are built once and held for the manager's life. The associated-resource and
 * external-resource factories are not held; they are fetched from ResFactoryMgrImpl on every call.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.impl.ResFactoryMgrImpl;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmPersistentResourceFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmResourceLocatorFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmResourceProxyFactoryImpl;

public class XCMFactoryManager implements IXcmFactoryManager {
  
  /**
   * Created during class initialization, so both static getters return this one object.
   */
  private static final IXcmFactoryManager instance = new XCMFactoryManager();
  private final IXcmResourceFactory pxyFy = new XcmResourceProxyFactoryImpl();
  /**
   * The locator factory is handed the proxy factory. Field initializers run in source order, so
   * pxyFy must stay declared above this line or null would be passed.
   */
  private final IXcmResourceFactory locateFy = new XcmResourceLocatorFactoryImpl(pxyFy);
  private final IXcmPersistentResourceFactory persistFy = new XcmPersistentResourceFactoryImpl();
  private final IXcmReportFactory repFy = new XcmReportFactory();
  
  public static IXcmFactoryManager getXCMInstance() {
    return instance;
  }
  
  /**
   * Returns the same instance as getXCMInstance, typed as the generic manager interface.
   */
  public static IResourceFactoryManager getInstance() {
    return instance;
  }
  
  public IXcmResourceFactory getXcmProxyFactory() {
    return pxyFy;
  }
  
  public IXcmResourceFactory getXcmLocatorFactory() {
    return locateFy;
  }

  public IXcmPersistentResourceFactory getXcmPersistenceFactory() {
    return persistFy;
  }
  
  public IXcmReportFactory getReportFactory() {
    return repFy;
  }

  /**
   * The generic-typed getters return the very objects that the XCM-typed getters return.
   */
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
    return ResFactoryMgrImpl.getInstance().getAssocFactory();
  }

  public IAssociatedResourceFactory getAssocProxyFactory() {
      return ResFactoryMgrImpl.getInstance().getAssocProxyFactory();
  }

  public IExternalResourceFactory getExternalResourceFactory() {
      return ResFactoryMgrImpl.getInstance().getExternalResourceFactory();
  }
  
}
