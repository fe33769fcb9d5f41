/*
 * Aims the generic loading steps of AbstractResourceLoader at a single UpdateRequest. Namespace
 * declarations and the names of properties to load are added to that request, and the same request
 * is handed back as the one to run. Loaded resources are always typed with the MC_VCR metaclass.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.UpdateRequest;

/**
 * UPDATE specific resource loader
 */
public class UpdateResponseLoader extends AbstractResourceLoader {
  private UpdateRequest updateReq;

  /**
   * The request is required and fixed at construction. A null argument fails here with
   * NullPointerException instead of at the first property call.
   */
  public UpdateResponseLoader(UpdateRequest updateRequest) {
    if (updateRequest == null)
      throw new NullPointerException();
    updateReq = updateRequest;
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResourceLoader#addPropertyNS(java.lang.String, java.lang.String)
   */
  @Override
  protected void addPropertyNS(String nsPrefix, String nsUri) {
    // Each prefix/URI pair goes straight onto the request, so the qualified names added later can
    // use that prefix.
    updateReq.addNamespace(nsPrefix, nsUri);
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResourceLoader#addPropertyToLoad(java.lang.String)
   */
  @Override
  protected void addPropertyToLoad(String qualifiedName) {
    updateReq.addPropertyGet(qualifiedName);
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResourceLoader#getRequest()
   */
  @Override
  protected IRequest getRequest() {
    return updateReq;
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResourceLoader#getResourceMetaClass()
   */
  @Override
  protected ResourceMetaClass getResourceMetaClass() {
    return ResourceMetaClass.MC_VCR;
  }

}
