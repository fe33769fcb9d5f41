/*
 * Loads the members of a collection with one PROPFIND on the parent's encoded path, at depth 1 or,
 * when recursive, at infinite depth. addPropertyNS and addPropertyToLoad feed namespaces and
 * property names into that single request, and getRequest hands it to the loader machinery that
 * runs it. loadMembers reads the response entries one at a time. Each entry other than the parent
 * becomes a new resource of the given meta class with its property cache filled from that entry.
 * The parent's own entry is used to initialize the parent object instead.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * Load the members of a collection.
 * 
 */

public class MemberLoader extends AbstractResourceLoader
{
  private BaseResource        parent;
  private PropfindRequest     pfind;
  private ResourceMetaClass   metaclass;
  /**
   * When true, the PROPFIND asks for the properties the parent's cache control lists for caching
   * rather than the default set. It stays false unless setLoadParentCachedProperties is called.
   */
  boolean                     loadParentCacheProps;

  public MemberLoader(BaseResource parent, ResourceMetaClass metaclass, boolean recursive)
  {
    if ((parent == null) || (metaclass == null))
      throw new NullPointerException();
    this.parent = parent;
    this.metaclass = metaclass;
    pfind = new PropfindRequest(parent.getEncodedPath(), (recursive)?
        Depth.DEPTH_INFINITY:Depth.DEPTH_1);
  }

  public void setLoadParentCachedProperties(boolean useParent)
  {
    loadParentCacheProps = useParent;
  }

  protected IPropertyNameIterator getPropertiesToLoad()
  {
    if (loadParentCacheProps)
    {
      String[] propertiesToLoad = parent.getPropertyCache().getCacheControl()
          .getPropertiesToCache();
      return new PropertyNameIterator(propertiesToLoad);
    }
    return super.getPropertiesToLoad();
  }

  /**
   * The conTemplID is used to create the resource objects.
   */
  public IResource[] loadMembers(int conTemplID) throws VcmFailure
  {
    execute(conTemplID);
    // the response also contains the parent itself
    int nbMembers = size() - 1;
    if (nbMembers < 0)
      nbMembers = 0;
    // The array is created with the meta class's resource type, so callers can cast it to a more
    // specific array such as IPrincipal[].
    IResource[] result = (IResource[]) Array.newInstance(getResourceMetaClass()
        .resourceType(), nbMembers);
    // Returns the empty typed array at once when there is nothing left to read.
    if (result.length == 0 && !hasMoreResources())
      return result;
    String parentPath = parent.getEncodedPath();
    IProtocolPropertyProvider provider = this;
    int memberPos = 0;
    String decodedParentPath = Encoder.decodePath(parentPath);
    while (hasMoreResources())
    {
      ResourceElement resourceEntity = getNextResource();
      String currentPath = resourceEntity.getPath();
      // Both paths are decoded before comparing, so the same path written with different
      // percent-encoding still matches the parent.
      if (PathUtil.equalWebDAVpaths(decodedParentPath, Encoder.decodePath(currentPath)))
      {
        // The response contains the resource itself.
        // Initialize the parent object properly!
        parent.initialize(provider);
        continue;
      }
      try
      {
        // Each member is created for the same connection template and initialized from the
        // properties of the entry just read, before the next entry is fetched.
        BaseResource member = getResourceMetaClass().newInstance(conTemplID, currentPath);
        // be certain that we do init the member at the right location of the list
        Iterator propIt = getResourceProperties();
        member.initializePropertyCache(propIt);
        result[memberPos++] = member;
      }
      catch (InvalidPathException ex)
      {
        // An href that the meta class rejects as a path fails the whole load.
        throw new VcmFailure("Received invalid href from server"); 
      }
    }
    return result;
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

}
