package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.UpdateRequest;

/**
 * A UpdateResponseLoader adds the properties to load to an UPDATE request.
 */
public class UpdateResponseLoader extends AbstractResourceLoader {

  /**
   * The UPDATE request.
   */
  private UpdateRequest updateReq;

  /**
   * Constructor.
   * 
   * @param updRequest - The UPDATE request to which the loader should add the necessary property.
   */
  public UpdateResponseLoader(UpdateRequest updRequest) {
    // Loads properties for the MC_VCR meta class.
    super(ResourceMetaClass.MC_VCR);
    // Rejects null at once, so the methods below can dereference updateReq freely and getRequest
    // never returns null.
    if (updRequest == null) {
      throw new NullPointerException();
    }
    this.updateReq = updRequest;
  }

  /**
   * Adds a namespace to the UPDATE request.
   * 
   * @param namespacePrefix - The prefix that will be used in the UPDATE request in 
   *           xmlns:&lt;namespacePrefix>="&lt;namespaceName>"
   * @param namespaceName - The namespace.
   */
  protected void addPropertyNS(String namespacePrefix, String namespaceName) {
    // Changes the caller's request in place. Namespaces and properties added here go out with that
    // same UPDATE request.
    this.updateReq.addNamespace(namespacePrefix, namespaceName);
  }

  /**
   * Adds a property to the UPDATE request that shall be retrieved by the loader.
   * 
   * @param qualifiedPropName - The name of the property as it has to be used in the UPDATE request, e.g. "D:iscollection".
   */
  protected void addPropertyToLoad(String qualifiedPropName) {
    // The name must use a prefix declared through addPropertyNS, e.g. "D:iscollection".
    this.updateReq.addPropertyGet(qualifiedPropName);
  }

  /**
   * Gets the request which is used by this loader.
   * 
   * @return The UPDATE request. Should not return <code>null</code>.
   */
  protected IRequest getRequest() {
    return this.updateReq;
  }

}
