/*
 * Reads properties through a PROPFIND built by the caller, or through findHrefProperty reads one
 * href-valued property of a single resource. As a loader it only plugs a given request and meta
 * class into the loader base: namespaces and property names go into that request, and getRequest
 * hands it back. findHrefProperty sends a depth-0 request for one property. It returns the values
 * of that property's children, or null when the property is missing, has a non-200 status, or
 * holds something other than href.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;

import java.net.HttpURLConnection;

/**
 * Find a reference resources belonging to one of resource objects (Activity).
 * 
 */

public class PropFindLoader extends AbstractResourceLoader
{

  private PropfindRequest pfind;
  private ResourceMetaClass metaclass;

  PropFindLoader(PropfindRequest pfind, ResourceMetaClass metaclass)
  {
    if (pfind == null || metaclass == null)
      throw new NullPointerException();
    this.pfind = pfind;
    this.metaclass = metaclass;
  }

  protected void addPropertyNS(String prefix, String nsURI)
  {
    pfind.addNamespace(prefix, nsURI);
  }

  protected void addPropertyToLoad(String nsQualifiedName)
  {
    pfind.addPropertyGet(nsQualifiedName);
  }

  protected IRequest getRequest()
  {
    return pfind;
  }

  protected ResourceMetaClass getResourceMetaClass()
  {
    return metaclass;
  }

  protected static void setupRequestPropertyAndNS(PropfindRequest pfind, String refPropertyName)
  {
    // A prefix is registered with the request only when the name contains a colon. An unprefixed
    // name is requested as it stands.
    int pos = refPropertyName.indexOf(':');
    if (pos >= 0)
      pfind.addNamespace(refPropertyName.substring(0, pos), refPropertyName
          .substring(0, pos + 1));
    pfind.addPropertyGet(refPropertyName);
  }

  public static String[] findHrefProperty(int conTemplID, String resourcePath,
      String refPropertyName) throws VcmFailure
  {
    if (refPropertyName == null || resourcePath == null)
      throw new NullPointerException();

    PropfindRequest pfind = new PropfindRequest(resourcePath);
    pfind.setDepth(Depth.DEPTH_0);
    setupRequestPropertyAndNS(pfind, refPropertyName);
    DeltavCommand.execute(conTemplID, pfind);

    // Depth 0 returns only the resource itself, so the first entry is the one that was asked for.
    ResourceElement resourceEntity = pfind.getResource(0);
    PropertyElement foundProp = resourceEntity.getProperty(refPropertyName);
    // A property the server reports with any status other than 200 counts as not found.
    if ((foundProp == null) || (foundProp.getStatusCode() != HttpURLConnection.HTTP_OK))
      return null;
    Element sub = foundProp.firstChild();
    // Only the first child is checked. A property with no child at all still goes on to
    // getChildValues.
    if ((sub != null) && !"href".equals(sub.getName()))
    {
      return null;
    }
    return foundProp.getChildValues();
  }
}
