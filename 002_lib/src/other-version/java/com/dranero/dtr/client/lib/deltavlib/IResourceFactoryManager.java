package com.dranero.dtr.client.lib.deltavlib;

/**
 * Provides access to the different resource factories.
 */
public interface IResourceFactoryManager {

  /**
   * returns proxy factory instance
   *
   * @return proxy factory instance
   */
  public IResourceFactory getProxyFactory();

  /**
   * returns locator factory instance
   *
   * @return locator factory instance
   */
  public IResourceFactory getLocatorFactory();

  /**
   * returns persistent factory instance
   *
   * @return persistent factory instance
   */
  public IPersistentResourceFactory getPersistenceFactory();

  /**
   * returns associated resource factory instance
   *
   * @return associated resource factory instance
   */
  public IAssociatedResourceFactory getAssocFactory();

  /**
   * returns associated proxy factory
   *
   * @return associated proxy factory
   */
  public IAssociatedResourceFactory getAssocProxyFactory();

}
