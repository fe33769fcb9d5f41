/*
 * Wraps another IResourceFactory and turns every create call into two steps: the wrapped factory
 * builds the object from the connection template id and path (plus, in the overloads that take
 * them, a PathEncodingFlag or a resource class), then refresh() is called on it before it is
 * returned. All overloads, including those for propagation lists and the class-typed
 * createResource, follow this same pattern, and none adds checks, caching or path handling of its
 * own. A VcmFailure from either step reaches the caller unchanged, and an object whose refresh
 * fails is never returned. The only state is the delegate, fixed at construction.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;

public class ResourceLocatorFactoryImpl implements IResourceFactory {

  /**
   * Factory that does the actual creation; every method here calls it first. It is set once in the
   * constructor, and a null value makes every create call fail with NullPointerException.
   */
  private IResourceFactory proxyFactory;
  
  /**
   * Package-private, so only code in this package can wrap a factory this way; the argument is
   * stored as given without a null check.
   */
  ResourceLocatorFactoryImpl(IResourceFactory proxyFactory) {
    this.proxyFactory = proxyFactory;
  }
  
  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createActivity(int, java.lang.String)
   */
  public IActivity createActivity(int conTemplID, String path) throws VcmFailure {
    // Both arguments go to the delegate unchanged, so whatever the template id and path mean is
    // decided there, not here.
    IActivity proxy = proxyFactory.createActivity(conTemplID, path);
    // Refreshing before the return means a caller only ever receives an activity that has been
    // through refresh(); if refresh throws, the object is dropped.
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCheckedOutResource(int, java.lang.String)
   */
  public ICheckedOutResource createCheckedOutResource(int conTemplID, String path)
      throws VcmFailure {
    // Same delegate-then-refresh sequence as the activity case; if the delegate returned null, the
    // refresh call would throw NullPointerException rather than null being returned.
    ICheckedOutResource proxy = proxyFactory.createCheckedOutResource(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCollection(int, java.lang.String)
   */
  public ICollection createCollection(int conTemplID, String path) throws VcmFailure {
    // Collections get the same refresh call, so each creation does the delegate's work plus one
    // refresh, even when the caller only needs the handle.
    ICollection proxy = proxyFactory.createCollection(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createFile(int, java.lang.String)
   */
  public IFile createFile(int conTemplID, String path) throws VcmFailure {
    // Files follow the same two steps; a VcmFailure from either step passes through untouched.
    IFile proxy = proxyFactory.createFile(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVCR(int, java.lang.String)
   */
  public IVersionControlledResource createVCR(int conTemplID, String path) throws VcmFailure {
    // Version-controlled resources are created and refreshed exactly like the other types; the
    // method keeps the delegate's short name createVCR.
    IVersionControlledResource proxy = proxyFactory.createVCR(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createConfiguration(int, java.lang.String)
   */
  public IConfiguration createConfiguration(int conTemplID, String path) throws VcmFailure {
    // Configuration variant; the template id and path are forwarded without validation.
    IConfiguration proxy = proxyFactory.createConfiguration(conTemplID, path);
    proxy.refresh();
    return proxy;
  }
  
  /**
   * The second argument keeps the name pathFromVcsUUID and, like the paths of the other methods,
   * is forwarded to the delegate as given.
   */
  public IVersion createVersion(int conTemplID, String pathFromVcsUUID) throws VcmFailure {
    IVersion proxy = proxyFactory.createVersion(conTemplID, pathFromVcsUUID);
    proxy.refresh();
    return proxy;
  }

  /**
   * Workspaces are also refreshed before being handed back; nothing distinguishes this path from
   * the others.
   */
  public IWorkspace createWorkspace(int conTemplID, String path) throws VcmFailure {
    IWorkspace proxy = proxyFactory.createWorkspace(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCheckedInResource(int, java.lang.String)
   */
  public ICheckedInResource createCheckedInResource(int conTemplID, String path) throws VcmFailure {
    // Checked-in resources follow the same create-then-refresh order, with no extra handling.
    ICheckedInResource proxy = proxyFactory.createCheckedInResource(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVersionHistory(int, java.lang.String)
   */
  public IVersionHistory createVersionHistory(int conTemplID, String path) throws VcmFailure {
    // Version histories are refreshed on creation just like versions and other resources.
    IVersionHistory proxy = proxyFactory.createVersionHistory(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createWorkingResource(int, java.lang.String)
   */
  public IWorkingResource createWorkingResource(int conTemplID, String path) throws VcmFailure {
    // Working resources are created by the delegate and refreshed before the caller sees them.
    IWorkingResource proxy = proxyFactory.createWorkingResource(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createActivityCollection(int, java.lang.String)
   */
  public IActivityCollection createActivityCollection(int conTemplID, String path) throws VcmFailure {
    // Activity collections follow the same pattern as plain collections.
    IActivityCollection proxy = proxyFactory.createActivityCollection(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPrincipalCollection(int, java.lang.String)
   */
  public IPrincipalCollection createPrincipalCollection(int conTemplID, String path) throws VcmFailure {
    // Principal collections are likewise refreshed on creation.
    IPrincipalCollection proxy = proxyFactory.createPrincipalCollection(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createResource(int, java.lang.String)
   */
  public IResource createResource(int conTemplID, String path) throws VcmFailure {
    // The generic resource variant returns the delegate's IResource after one refresh.
    IResource proxy = proxyFactory.createResource(conTemplID, path);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createActivity(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IActivity createActivity(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    // Overloads with a PathEncodingFlag pass the decoded path and the flag straight through; how
    // the flag affects encoding is decided by the delegate, and this class never encodes or
    // decodes paths itself.
    IActivity proxy = proxyFactory.createActivity(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createActivityCollection(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IActivityCollection createActivityCollection(int connectionTemplateID,
      String decodedPath, PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for activity collections, forwarding all three arguments and then refreshing.
    IActivityCollection proxy =
        proxyFactory.createActivityCollection(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCheckedInResource(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public ICheckedInResource createCheckedInResource(int connectionTemplateID,
      String decodedPath, PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for checked-in resources, same two steps.
    ICheckedInResource proxy =
        proxyFactory.createCheckedInResource(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCheckedOutResource(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public ICheckedOutResource createCheckedOutResource(int connectionTemplateID,
      String decodedPath, PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for checked-out resources; the flag does not change the refresh step.
    ICheckedOutResource proxy =
        proxyFactory.createCheckedOutResource(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCollection(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public ICollection createCollection(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for collections, identical to the two-argument form apart from the forwarded
    // flag.
    ICollection proxy =
        proxyFactory.createCollection(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createConfiguration(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IConfiguration createConfiguration(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    IConfiguration proxy =
        proxyFactory.createConfiguration(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createFile(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IFile createFile(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for files, forwarding the decoded path unchanged.
    IFile proxy = proxyFactory.createFile(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPrincipalCollection(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IPrincipalCollection createPrincipalCollection(int connectionTemplateID,
      String decodedPath, PathEncodingFlag encodingFlag) throws VcmFailure {
    IPrincipalCollection proxy =
        proxyFactory.createPrincipalCollection(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createResource(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IResource createResource(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for generic resources, returning the refreshed delegate result.
    IResource proxy = proxyFactory.createResource(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVCR(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IVersionControlledResource createVCR(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    IVersionControlledResource proxy =
        proxyFactory.createVCR(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVersion(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IVersion createVersion(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for versions; here the path parameter is named decodedPath rather than
    // pathFromVcsUUID.
    IVersion proxy = proxyFactory.createVersion(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVersionHistory(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IVersionHistory createVersionHistory(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    IVersionHistory proxy =
        proxyFactory.createVersionHistory(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createWorkingResource(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IWorkingResource createWorkingResource(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    IWorkingResource proxy =
        proxyFactory.createWorkingResource(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createWorkspace(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IWorkspace createWorkspace(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for workspaces, same pattern.
    IWorkspace proxy = proxyFactory.createWorkspace(connectionTemplateID, decodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPropagationList(int, java.lang.String)
   */
  public IPropagationList createPropagationList(int connectionTemplateID,
      String resourceDecodedPath) throws VcmFailure {
    // Propagation lists come from a different interface package but are still created by the same
    // delegate and refreshed the same way before returning.
    IPropagationList proxy =
        proxyFactory.createPropagationList(connectionTemplateID, resourceDecodedPath);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPropagationList(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag)
   */
  public IPropagationList createPropagationList(int connectionTemplateID,
      String resourceDecodedPath, PathEncodingFlag encodingFlag) throws VcmFailure {
    // Flag overload for propagation lists, forwarding the flag with the resource's decoded path.
    IPropagationList proxy =
        proxyFactory.createPropagationList(connectionTemplateID, resourceDecodedPath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createResource(int, java.lang.String, com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag, java.lang.Class)
   */
  public IResource createResource(int connectionTemplateID, String decodedPath,
      PathEncodingFlag encodingFlag, Class resourceType) throws VcmFailure {
    // The resource class is forwarded as a raw Class; the declared return type stays IResource, so
    // callers wanting the specific type must cast the result.
    IResource proxy =
        proxyFactory.createResource(connectionTemplateID, decodedPath, encodingFlag, resourceType);
    proxy.refresh();
    return proxy;
  }
}
