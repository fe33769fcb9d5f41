/*
 * Loads the members of a collection with one PROPFIND request and turns each returned entry into
 * an initialized resource of the meta class's type. The constructor builds the request against the
 * parent's encoded path. The base loader calls back into addPropertyNS, addPropertyToLoad and
 * getRequest to fill in and fetch that request. loadMembers then runs it and walks the returned
 * entries. The entry for the parent itself refreshes the parent rather than becoming an array
 * element.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * Loads all members of a collection and returns a list of initialized resources of the expected meta class.
 */
public class MemberLoader extends AbstractResourceLoader {
  
  /**
   * Collection whose members are loaded; it is never null, because the constructor rejects null.
   */
  private BaseResource                            parent;
  /**
   * The one request this loader fills with namespaces and property names and then hands to the
   * base class to execute.
   */
  private PropfindRequest                         pfind;
  /**
   * When set, members are asked for the property names the parent's cache is set up to cache,
   * instead of the default set.
   */
  boolean                                         loadParentCacheProps;

  public MemberLoader(BaseResource parent, ResourceMetaClass metaclass, boolean recursive) {
    super(metaclass);

    if (parent == null) {throw new NullPointerException();}
    this.parent = parent;
    // WebDAV Depth 1 returns the parent and its direct children; Depth infinity returns the whole
    // subtree, so recursive loads yield every descendant.
    pfind = new PropfindRequest(parent.getEncodedPath(), recursive ? Depth.DEPTH_INFINITY
        : Depth.DEPTH_1);
  }

  public void setLoadParentCachedProperties(boolean useParent) {
    loadParentCacheProps = useParent;
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResourceLoader#getPropertiesToLoad()
   */
  protected IPropertyNameIterator getPropertiesToLoad() {
    // Taking the parent's cache property list gives each member a cache filled with the same
    // property names as the parent.
    if (loadParentCacheProps) {
      String[] propertiesToLoad = parent.getPropertyCache().getCacheControl().getPropertiesToCache();
      return new PropertyNameIterator(propertiesToLoad);
    }

    return super.getPropertiesToLoad();
  }

  public IResource[] loadMembers(IConnectionIdentifier connectionID) throws VcmFailure {

    execute(connectionID);

    // The array gets one slot fewer than size() because the parent's own entry is not stored in
    // it. Example: 4 entries give 3 members. The clamp keeps an empty result from producing a
    // negative length.
    int memberCount = this.size() - 1; // ignore self
    if (memberCount < 0) {
      memberCount = 0;
    }
    // Array.newInstance creates an array whose runtime type is the meta class's resource type, so
    // callers can cast it to that specific array type.
    IResource[] resources = (IResource[])Array.newInstance(resourceMetaClass.resourceType(),
        memberCount);

    if (resources.length == 0 && !hasMoreResources()) {return resources;}

    /*
     * instantiate one resource of the provided type for each 'response/resource' except the one
     * that refers to the parent; the parent is initialized from the loaded properties instead.
     * If the depth is infinity, each descendant gets its own element of the resource array.
     */

    int idx = 0;
    String parentPath = parent.getEncodedPath();
    // The loader itself serves as the property provider, so the parent is initialized from the
    // entry currently being read.
    IProtocolPropertyProvider provider = this;
    String decodedParentPath = Encoder.decodePath(parentPath);
    while (hasMoreResources()) {
      ResourceElement eResource = getNextResource();
      String path = eResource.getPath();

      // Both paths are decoded before comparing, so an encoded and a plain spelling of the parent
      // path are still recognized as the same resource.
      if (PathUtil.equalWebDAVpaths(decodedParentPath, Encoder.decodePath(path))) {
        parent.initialize(provider);
      } else {
        BaseResource resourceBase = resourceMetaClass.newInstance(connectionID, path);
        // Properties are read right after getNextResource and before the loop advances again, so
        // they belong to this entry.
        Iterator    propIt = getProperties();
        resourceBase.initializePropertyCache(propIt);
        resources[idx++] = resourceBase;
      }
    }
    return resources;
  }

  /**
   * Callback from the base loader; it adds a namespace declaration to the PROPFIND body.
   */
  protected void addPropertyNS(String nsPrefix, String nsUri) {
    pfind.addNamespace(nsPrefix, nsUri);
  }

  protected void addPropertyToLoad(String qualifiedName) {
    pfind.addPropertyGet(qualifiedName);
  }

  /**
   * Gives the base class the filled request to execute.
   */
  protected IRequest getRequest() {
    return pfind;
  }

}
