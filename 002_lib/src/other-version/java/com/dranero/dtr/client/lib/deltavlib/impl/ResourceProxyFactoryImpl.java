/*
 * Turns a repository resource path into a typed proxy object. Each two-argument method takes the
 * path as not yet encoded and forwards to its three-argument twin with PathEncodingFlag.DECODED.
 * Each three-argument method that picks a fixed class rejects a null path, encodes the path with
 * Encoder.encodePath unless the flag is ENCODED, and constructs the matching implementation class.
 * It then rewraps any InvalidPathException from that constructor as a VcmFailure. The Class-based
 * createResource chooses the implementation through ResourceMetaClass instead. The nested
 * ActivityCollectionImpl adds creating and listing activities beneath a collection path.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**  
 * Default implementation of a resource proxy factory. Creates resource
 * proxies for encoded or decoded resource paths.
 */
public class ResourceProxyFactoryImpl implements IResourceFactory {

  /**
   * Package-private, so only code in this package can construct the factory; it holds no fields,
   * so one instance can serve any number of calls.
   */
  ResourceProxyFactoryImpl() {
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createActivity(int, String)
   */
  public IActivity createActivity(int conTemplID, String resourcePath)
      throws VcmFailure {
    // The two-argument overloads expect a plain, not yet encoded path. An already encoded path
    // passed here would go through Encoder.encodePath a second time, so callers holding encoded
    // paths must use the overload that takes PathEncodingFlag.ENCODED.
    return createActivity(conTemplID, resourcePath, PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCollection(int, String)
   */
  public ICollection createCollection(int conTemplID, String resourcePath)
      throws VcmFailure {
    return createCollection(conTemplID, resourcePath, PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCheckedOutResource(int, String)
   */
  public ICheckedOutResource createCheckedOutResource(int conTemplID,
                                                      String resourcePath)
      throws VcmFailure {
    // The class actually built is chosen by the three-argument overload, which yields a
    // WorkingResourceImpl for a checked-out resource.
    return createCheckedOutResource(conTemplID,
                                    resourcePath,
                                    PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVCR(int, String)
   */
  public IVersionControlledResource createVCR(int conTemplID,
                                              String resourcePath)
      throws VcmFailure {
    return createVCR(conTemplID, resourcePath, PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createConfiguration(int, String)
   */
  public IConfiguration createConfiguration(int conTemplID, String resourcePath)
      throws VcmFailure {
    return createConfiguration(conTemplID,
                               resourcePath,
                               PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createFile(int, String)
   */
  public IFile createFile(int conTemplID, String resourcePath)
      throws VcmFailure {
    return createFile(conTemplID, resourcePath, PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVersion(int, String)
   */
  public IVersion createVersion(int conTemplID, String resourcePath)
      throws VcmFailure {
    return createVersion(conTemplID, resourcePath, PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createWorkspace(int, String)
   */
  public IWorkspace createWorkspace(int conTemplID, String resourcePath)
      throws VcmFailure {
    return createWorkspace(conTemplID, resourcePath, PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVersionHistory(int, String)
   */
  public IVersionHistory createVersionHistory(int conTemplID, String resourcePath)
  throws VcmFailure {
    return createVersionHistory(conTemplID,
                                resourcePath,
                                PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createWorkingResource(int, String)
   */
  public IWorkingResource createWorkingResource(int conTemplID,
                                                String resourcePath)
      throws VcmFailure {
    // Resolves to WorkingResourceImpl, the same class that createCheckedOutResource produces for
    // the same path.
    return createWorkingResource(conTemplID,
                                 resourcePath,
                                 PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCheckedInResource(int, String)
   */
  public ICheckedInResource createCheckedInResource(int conTemplID,
                                                    String resourcePath)
      throws VcmFailure {
    // Resolves to VersionControlledImpl, as do createVCR and the two-argument createResource, so
    // all three return the same kind of proxy for a given path.
    return createCheckedInResource(conTemplID,
                                   resourcePath,
                                   PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createActivityCollection(int, String)
   */
  public IActivityCollection createActivityCollection(int conTemplID,
                                                      String resourcePath)
      throws VcmFailure {
    return createActivityCollection(conTemplID,
                                    resourcePath,
                                    PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPrincipalCollection(int, String)
   */
  public IPrincipalCollection createPrincipalCollection(int conTemplID,
                                                        String resourcePath)
      throws VcmFailure {
    return createPrincipalCollection(conTemplID,
                                     resourcePath,
                                     PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createResource(int, String)
   */
  public IResource createResource(int conTemplID, String resourcePath)
      throws VcmFailure {
    return createResource(conTemplID, resourcePath, PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createActivity(int, String, PathEncodingFlag)
   */
  public IActivity createActivity(int conTemplID, String resourcePath,
                                  PathEncodingFlag encodingFlag)
      throws VcmFailure {
    // A null path is rejected up front with NullPointerException rather than VcmFailure, so
    // callers that catch only VcmFailure will not intercept it. The same check opens every
    // three-argument overload that builds a fixed class.
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    // Only the exact ENCODED constant skips encoding. DECODED, and also a null flag, both send the
    // path through Encoder.encodePath, so the constructor below receives the encoded form either
    // way.
    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // The try block wraps only the constructor call; the encoding step above sits outside it.
      return new ActivityImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      // The InvalidPathException is translated into the VcmFailure declared by the interface,
      // keeping its message and passing the exception along as the cause.
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPropagationList(int, String, PathEncodingFlag)
   */
  public IPropagationList createPropagationList(
      int conTemplID,
      String resourcePath,
      PathEncodingFlag encodingFlag) throws VcmFailure {

    // Same null check, encoding rule and exception translation as createActivity; only the
    // constructed class, PropagationListImpl, differs.
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      return new PropagationListImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPropagationList(int, String)
   */
  public IPropagationList createPropagationList(int connectionTemplateID,
                                                String resourceDecodedPath)
      throws VcmFailure {
    // This decoded-path overload follows its three-argument form in the file but behaves like
    // every other two-argument method: the path is encoded before construction.
    return createPropagationList(connectionTemplateID,
                                 resourceDecodedPath,
                                 PathEncodingFlag.DECODED);
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createActivityCollection(int, String, PathEncodingFlag)
   */
  public IActivityCollection createActivityCollection(int conTemplID,
                                                      String resourcePath,
                                                      PathEncodingFlag encodingFlag)
      throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // ActivityCollectionImpl is the nested class below, so the returned object also supports
      // create and listActivities.
      return new ActivityCollectionImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCheckedInResource(int, String, PathEncodingFlag)
   */
  public ICheckedInResource createCheckedInResource(
      int conTemplID,
      String resourcePath,
      PathEncodingFlag encodingFlag) throws VcmFailure {

    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);

    try {
      // A checked-in resource is represented by VersionControlledImpl; no separate checked-in
      // class is constructed here.
      return new VersionControlledImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCheckedOutResource(int, String, PathEncodingFlag)
   */
  public ICheckedOutResource createCheckedOutResource(
      int conTemplID,
      String resourcePath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // Checked-out resources are built as WorkingResourceImpl, the same class that
      // createWorkingResource returns.
      return new WorkingResourceImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createCollection(int, String, PathEncodingFlag)
   */
  public ICollection createCollection(int conTemplID, String resourcePath,
                                      PathEncodingFlag encodingFlag)
      throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // CollectionImpl is also the superclass of ActivityCollectionImpl, whose constructor passes
      // straight through to this one.
      return new CollectionImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createConfiguration(int, String, PathEncodingFlag)
   */
  public IConfiguration createConfiguration(int conTemplID,
                                            String resourcePath,
                                            PathEncodingFlag encodingFlag)
      throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // The connection template ID is handed to the constructor unchanged, as in every factory
      // method; only the path is transformed.
      return new ConfigurationImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createFile(int, String, PathEncodingFlag)
   */
  public IFile createFile(int conTemplID, String resourcePath,
                          PathEncodingFlag encodingFlag)
      throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // Files get FileImpl; nothing in this method checks whether the path names a file rather
      // than a collection.
      return new FileImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createPrincipalCollection(int, String, PathEncodingFlag)
   */
  public IPrincipalCollection createPrincipalCollection(
      int conTemplID,
      String resourcePath,
      PathEncodingFlag encodingFlag) throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // The principal collection proxy is a PrincipalImpl.
      return new PrincipalImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createResource(int, String, PathEncodingFlag)
   */
  public IResource createResource(int conTemplID, String resourcePath,
                                  PathEncodingFlag encodingFlag)
      throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // Generic resources also become VersionControlledImpl here. The Class-based overload below
      // is the route to a different implementation for the same path.
      return new VersionControlledImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVCR(int, String, PathEncodingFlag)
   */
  public IVersionControlledResource createVCR(int conTemplID,
                                              String resourcePath,
                                              PathEncodingFlag encodingFlag)
      throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      return new VersionControlledImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVersion(int, String, PathEncodingFlag)
   */
  public IVersion createVersion(int conTemplID, String resourcePath,
                                PathEncodingFlag encodingFlag)
      throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      // VersionImpl is also the superclass of VersionCollectionImpl, but this method only ever
      // builds a plain VersionImpl.
      return new VersionImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createVersionHistory(int, String, PathEncodingFlag)
   */
  public IVersionHistory createVersionHistory(int conTemplID,
                                              String resourcePath, PathEncodingFlag encodingFlag)
  throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      return new VersionHistoryImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createWorkingResource(int, String, PathEncodingFlag)
   */
  public IWorkingResource createWorkingResource(int conTemplID,
                                                String resourcePath,
                                                PathEncodingFlag encodingFlag)
      throws VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      return new WorkingResourceImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createWorkspace(int, String, PathEncodingFlag)
   */
  public IWorkspace createWorkspace(int conTemplID, String resourcePath,
                                    PathEncodingFlag encodingFlag) throws
      VcmFailure {
    if (resourcePath == null)
      throw new NullPointerException("null resource path");

    String encodedResourcePath =
        PathEncodingFlag.ENCODED == encodingFlag
            ? resourcePath
            : Encoder.encodePath(resourcePath);
    try {
      return new WorkspaceImpl(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * @see com.dranero.dtr.client.lib.deltavlib.IResourceFactory#createResource(int, String, PathEncodingFlag, Class)
   */
  public IResource createResource(
      int conTemplID,
      String resourcePath,
      PathEncodingFlag encodingFlag,
      Class resourceType) throws VcmFailure {
    // Looks up the metaclass for the requested type. A type for which getMetaClass returns null is
    // reported as VcmFailure before any path handling is done.
    ResourceMetaClass mclass = ResourceMetaClass.getMetaClass(resourceType);
    if (mclass == null)
      throw new VcmFailure("Unknown resource type");
    try {
      // The test runs the other way round from the other overloads: only DECODED triggers
      // encoding. ENCODED and a null flag both pass the path through unchanged.
      String encodedResourcePath =
          encodingFlag == PathEncodingFlag.DECODED
              ? Encoder.encodePath(resourcePath)
              : resourcePath;
      // The metaclass constructs the proxy itself. Any InvalidPathException raised inside this try
      // block, whether from encoding or from construction, becomes a VcmFailure.
      return mclass.newInstance(conTemplID, encodedResourcePath);
    }
    catch (InvalidPathException e) {
      throw new VcmFailure(e.getMessage(), e);
    }
  }

  /**
   * Implementation of IActivityCollection.
   */
  private static class ActivityCollectionImpl extends CollectionImpl
      implements IActivityCollection {

    /**
     * Path handling is entirely that of CollectionImpl; this subclass only adds the
     * activity-specific operations.
     */
    ActivityCollectionImpl(int conTemplID, String resourcePath) throws
        InvalidPathException {
      super(conTemplID, resourcePath);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.IActivityCollection#create(String)
     */
    public IActivity create(String activityName) throws VcmFailure {
      // The name must be non-null because it becomes the last segment of the child path.
      if (activityName == null)
        throw new NullPointerException("null activity name");
      // The activity is created through the persistence factory obtained from the
      // ResFactoryMgrImpl singleton, not through this proxy factory.
      IPersistentResourceFactory persistence =
          ResFactoryMgrImpl.getInstance().getPersistenceFactory();
      // The parent part is taken in its encoded form, while activityName is joined to it as given,
      // with no Encoder step in this method.
      String parentPath = getEncodedPath();
      // PathUtil.composePath joins the two segments, parent first, to form the path of the new
      // activity.
      String childPath = PathUtil.composePath(new String[] {
                                              parentPath, activityName});
      // The new activity uses the same connection template ID as this collection.
      return persistence.createActivity(getConnectionTemplID(), childPath);
    }
    
    /** 
     * @see com.dranero.dtr.client.lib.deltavlib.IActivityCollection#listActivities()
     */
    public IActivity[] listActivities() throws VcmFailure {
      // Members are loaded with the activity metaclass, so the loader is asked for activity
      // proxies.
      MemberLoader loader =
          new MemberLoader(this, ResourceMetaClass.MC_ACTIVITY, false);
      // Set to false here, while VersionCollectionImpl.listVersionMembers sets the same option to
      // true.
      loader.setLoadParentCachedProperties(false);
      // The cast succeeds only if loadMembers returns an array whose runtime type is IActivity[]
      // or a subtype; an Object[] holding activities would throw ClassCastException.
      return (IActivity[])loader.loadMembers(getConnectionTemplID());
    }
  }
}
