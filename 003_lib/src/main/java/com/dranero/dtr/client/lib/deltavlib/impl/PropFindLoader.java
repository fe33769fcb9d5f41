/*
 * Feeds the property and namespace hooks of AbstractResourceLoader into one PROPFIND request,
 * which getRequest then hands back for sending. The static findHrefProperty issues its own depth-0
 * PROPFIND for a single property on one path and returns the values it holds, or null when the
 * property is absent, its status is not 200, or its first child is not an href element.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 * PropFind based implementation of IResourceLoader.
 */

public class PropFindLoader extends AbstractResourceLoader {

  private PropfindRequest pfind;

  /**
   * A null request is rejected at construction so the hook methods can use the field without
   * checks.
   */
  PropFindLoader(PropfindRequest pfine, ResourceMetaClass metaclass) {
    super(metaclass);
    if (pfine == null)
      throw new NullPointerException();
    this.pfind = pfine;
  }

  protected void addPropertyNS(String nsPrefix, String nsUri) {
    this.pfind.addNamespace(nsPrefix, nsUri);
  }

  protected void addPropertyToLoad(String qualifiedName) {
    this.pfind.addPropertyGet(qualifiedName);
  }

  protected IRequest getRequest() {
    return this.pfind;
  }

  /**
   * Auxiliary method which allows to strip name space from given property and setup a required namespace reference.
   */
  protected static void setupRequestPropertyAndNS(PropfindRequest propFind, String refPropertyName) {
    // Only the text before the first colon is registered as a namespace prefix; a name without a
    // colon adds no namespace, and the full name is requested either way.
    int pos = refPropertyName.indexOf(':');
    if (pos >= 0)
      propFind.addNamespace(refPropertyName.substring(0, pos), refPropertyName.substring(0, pos + 1));
    propFind.addPropertyGet(refPropertyName);
  }

  public static String[] findHrefProperty(IConnectionIdentifier connectionID, String resourcePath, String refPropertyName) throws VcmFailure {
    // required Parameter
    if (refPropertyName == null || resourcePath == null)
      throw new NullPointerException();

    // Prepare PropFind Request
    PropfindRequest pfind = new PropfindRequest(resourcePath);
    // Depth 0 asks for the target alone, so getResource(0) below is the resource at resourcePath.
    pfind.setDepth(Depth.DEPTH_0);

    // add property description
    PropFindLoader.setupRequestPropertyAndNS(pfind, refPropertyName);

    // send request
    DeltavCommand.execute(connectionID, pfind);

    // extract the resource element
    ResourceElement resource = pfind.getResource(0);

    // extract property elemen
    PropertyElement foundProp = resource.getProperty(refPropertyName);

    // Process Result
    if (foundProp == null || foundProp.getStatusCode() != 200)
      return null;

    else { // property found
      Element child = foundProp.firstChild();
      // An empty property also returns its child values, as does one whose first child is an
      // element named href; any other first child yields null.
      if (child == null || "href".equals(child.getName()))
        return foundProp.getChildValues();
      else
        return null;
    }
  }
  
}
