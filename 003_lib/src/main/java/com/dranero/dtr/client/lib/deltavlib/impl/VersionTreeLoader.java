package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionTreeReport;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IFusionVersionHistoryForFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

/**
 * @invariants none. 
 * 
 * 
 */
public class VersionTreeLoader extends AbstractResourceLoader
{
  private VersionTreeReport report = null;
  /**
   * Fixed at construction. It decides between expand and plain get for every property added later.
   */
  private boolean enhanced = false;
  
  /**
   * Uses the report built in the constructor.
   */
  protected void addPropertyNS(String prefix, String nsUri)
  {
    report.addNamespace(prefix, nsUri);

  }

  protected void addPropertyToLoad(String qualifiedName)
  {
    if (enhanced)
      report.addPropertyExpand(qualifiedName, PropertyUtil.getNamespaceURI(qualifiedName), null);
    else
      report.addPropertyGet(qualifiedName);
  }

  protected IRequest getRequest()
  {
    return report;
  }
  
  public VersionTreeLoader(String encodedPath, boolean enhanced)
  {
    super(ResourceMetaClass.MC_VERSION);
    // A null path is rejected before the report is built.
    if (encodedPath==null)
      throw new NullPointerException();
    report = new VersionTreeReport(encodedPath);
    this.enhanced = enhanced;
  }  
  
  /**
   * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResourceLoader#execute(com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier)
   */
  public void execute(IConnectionIdentifier connectionID) throws VcmFailure
  {
    // The enhanced setup runs at execute time, after callers have added their properties and
    // before the base class sends the request.
    if (enhanced)
      VersionImpl.setupEnhancedVersionTreeReport(report);
    super.execute(connectionID);
  }
  
  /**
   * Initializes a version graph, by loading the versions of its history from the server. For each version, there is
   * a {@link IVersionGraphNode}.
   * @param graphToInit the version graph, which has to be initialized
   * @param enhanced load all available properties for the version?
   * @throws VcmFailure
   */
  public static void initializeVersionGraph(IVersionGraph graphToInit, boolean enhanced) throws VcmFailure {
    if (graphToInit == null)
      throw new NullPointerException();
    
    IVersionHistory history = graphToInit.getHistory();
    IConnectionIdentifier connectionID = history.getConnectionIdentifier();
    
    final VersionTreeLoader loader = new VersionTreeLoader(history.getEncodedPath(), enhanced);
    loader.execute(connectionID);
    
    // Sized from the loader's result count. getNextResource is called exactly that many times, and
    // the results are kept in the order they arrive.
    IVersionGraphNode[] versions = new IVersionGraphNode[loader.size()];
    ResourceElement res = null; // the loaded resource 
    VersionImpl ver = null;       // the initialized version
    for (int i = 0 ; i < versions.length ; i++)
    {
      res = loader.getNextResource();
      ver = new VersionImpl(connectionID, res.getPath());
      // Each version is initialized from the loader right after advancing to its resource, before
      // the next advance.
      ver.enhancedInitialize(loader.getAsProvider());
      versions[i] = ver;
    }
    graphToInit.setVersions(versions);
  }

  /**
   * Initializes all versions loaded into the version graph node array.    
   * @param graphToInit the version graph, which has to be initialized
   * @throws VcmFailure
   */
  public static void initializeEnhancedVersionGraph(IVersionGraph graphToInit) throws VcmFailure {
    if (graphToInit == null)
      throw new NullPointerException();
    
    IVersionHistory history = graphToInit.getHistory();
    IConnectionIdentifier connectionID = history.getConnectionIdentifier();
    
    // Always an enhanced load, whatever the caller would otherwise pass.
    final VersionTreeLoader loader = new VersionTreeLoader(history.getEncodedPath(), true);
    loader.execute(connectionID);
    
    IVersionGraphNode[] versions = new IVersionGraphNode[loader.size()];
    ResourceElement res = null; // the loaded resource 
    VersionImpl ver = null;       // the initialized version
    for (int i = 0 ; i < versions.length ; i++)
    {
      res = loader.getNextResource();
      ver = new VersionImpl(connectionID, res.getPath());
      ver.enhancedInitialize(loader.getAsProvider());
      versions[i] = ver;
    }
    graphToInit.setVersions(versions);
  }
  
  /**
   * creates a version node, where the user can invoke a {@link VersionTreeLoader#createVersionGraph update}
   * @param connectionID the connection info
   * @param encodedVersionPath the encoded path of the version 
   * @return a version graph node
   * @throws InvalidPathException
   */
  public static IVersionGraphNode createVersionGraphNode(IConnectionIdentifier connectionID, String encodedVersionPath)
    throws InvalidPathException {
    // No request is made. The node is loaded later, for example through createVersionGraph.
    return new VersionImpl(connectionID, encodedVersionPath);
  }
  
  /**
   * Queries all loadable properties for this fusion member. The result
   * is the fusion version history, which contains the loaded versions.
   * @return the fusion version history
   * @post The version history, which is returned has loaded all loadable properties.
   * <p> From this version history you can get all versions for this fusion member without
   * making any request to the server.   
   * @throws VcmFailure
   */
  public static IFusionVersionHistoryForFusionMember createHistoryFromFusionMember(IConnectionIdentifier connectionID, IFusionMember m) throws VcmFailure {
    // The cast holds only for fusion members, because createHistory builds the fusion history type
    // only when isFusionMember() is true. Otherwise it throws ClassCastException.
    return (IFusionVersionHistoryForFusionMember) createHistory(connectionID, m);
   }

  /**
   * Queries the version graph-history for this VCR. The result
   * is the version history, which contains the loaded versions.
   * @return the version history
   * @post The version history, which is returned has loaded all loadable properties.
   * <p> From this version history you can get all versions for this vcr without
   * making any request to the server.   
   * @throws VcmFailure
   */
  public static IVersionHistory createHistoryFromVCR(IConnectionIdentifier connectionID, IVersionControlledResource vcr) throws VcmFailure {
    return createHistory(connectionID, vcr);
  }
  
  private static IVersionHistory createHistory(IConnectionIdentifier connectionID, IResource resource) throws VcmFailure {
    if (resource == null) {
      throw new NullPointerException();
    }
    
    // Always enhanced, so every version comes back fully initialized.
    final VersionTreeLoader resourceLoader = new VersionTreeLoader(resource.getEncodedPath(), true);
    //DAV.VERSION_HISTORY as convenience
    resourceLoader.addPropertyToLoad(DAV.VERSION_HISTORY.qualifiedName);
    // the DAV namespace is needed, because we need the version history-prop (DAV:version-history)
    resourceLoader.addPropertyNS("DAV", "DAV:");
    resourceLoader.execute(connectionID);
    
    IVersionGraphNode[] versions = new IVersionGraphNode[resourceLoader.size()];
    IVersionHistory resultHistory = null;  
    ResourceElement res = null; // the loaded version for this resource
    String encodedVHPath = null; // the version history path
    VersionImpl ver = null;       // the initialized version representing a single version for this resource
    for (int i = 0 ; i < versions.length ; i++)
    {
      res = resourceLoader.getNextResource();
      ver = new VersionImpl(connectionID, res.getPath());
      ver.enhancedInitialize(resourceLoader.getAsProvider());
      versions[i] = ver;
      // The history path is taken from the first version only. All returned versions are assumed
      // to share one history.
      if (encodedVHPath == null)
        encodedVHPath = ver.getVersionHistoryEncodedPath();
    }
    // With zero versions no history is built, and the call ends in the VcmFailure below.
    if (versions.length > 0)
    {
      VersionHistoryImpl vhr = null;
      // Fusion members get the fusion history type that createHistoryFromFusionMember casts to.
      if (resource.isFusionMember())
        vhr = new FusionVersionHistoryForFusionMember(connectionID, encodedVHPath, resource.getAsFusionMember());
      else
        vhr = new VersionHistoryImpl(connectionID, encodedVHPath);
      vhr.setVersions(versions);
      resultHistory = vhr;
    }
    if (resultHistory == null)
      throw new VcmFailure("client internal error");
    return resultHistory;
  }

  /**
   * Queries the entire version graph for this version. The result
   * is a version graph of initialized versions.
   * @param versionNode the IVersionGraphNode representing one version of a version history 
   * @post resource that has been called this method is initialized and replaced in the returned graph.
   * <p> From this version graph you can get the versions without
   * making any request to the server.   
   * @return the version graph for this version
   * @throws VcmFailure
   */
  public static IVersionGraph createVersionGraph(IVersionGraphNode versionNode) throws VcmFailure {
    if (versionNode == null) {
      throw new NullPointerException();
    }
    IVersion verResource = versionNode.getVersion(); 
    IConnectionIdentifier connectionID = verResource.getConnectionIdentifier();
    final VersionTreeLoader resourceLoader = new VersionTreeLoader(verResource.getEncodedPath(), true);
    //DAV.VERSION_HISTORY as convenience
    resourceLoader.addPropertyToLoad(DAV.VERSION_HISTORY.qualifiedName);
    // the DAV namespace is needed, because we need the version history-prop (DAV:version-history)
    resourceLoader.addPropertyNS("DAV", "DAV:");
    resourceLoader.execute(connectionID);
    
    IVersionGraphNode[] versions = new IVersionGraphNode[resourceLoader.size()];
    String encodedVerHistoryPath = null;
    ResourceElement res = null; // the loaded version for this resource
    for (int i = 0 ; i < versions.length ; i++)
    {
      res = resourceLoader.getNextResource();
      // The caller's own node is updated in place and placed in the graph, instead of a new
      // instance for that version.
      if (PathUtil.equalWebDAVpaths(res.getPath(), verResource.getEncodedPath())) {
        // fill the resource element
        versionNode.update(resourceLoader.getAsProvider());
        versions[i] = versionNode;
      }
      else {
        VersionImpl ver = new VersionImpl(connectionID, res.getPath());
        ver.enhancedInitialize(resourceLoader.getAsProvider());
        versions[i] = ver;
      }
      // Only an entry whose XCM resource type is exactly VERSION supplies the history path. The
      // first such entry wins.
      if (encodedVerHistoryPath == null) {
        // get the version history path out of the resource elements
        String xcmResourceType = versions[i].getVersion().getProperty(XCM.RESOURCE_TYPE.qualifiedName).getValue(); 
        if ("VERSION".equals(xcmResourceType))
          encodedVerHistoryPath = versions[i].getVersion().getVersionHistoryEncodedPath();
      }
    }
    // happens, if there're no versions
    if (encodedVerHistoryPath == null) {
      // Fallback when no entry supplied the path, for example an empty result.
      encodedVerHistoryPath = verResource.getVersionHistoryEncodedPath();
    }
    // Unlike createHistory, an empty result still yields a graph, holding an empty array.
    IVersionGraph graph = new VersionHistoryImpl(connectionID, encodedVerHistoryPath);
    graph.setVersions(versions);
    return graph;
  }

  protected IPropertyNameIterator getPropertiesToLoad()
  {
    // Only VersionImpl's non-expandable properties are requested by default.
    return VersionImpl.getNonExpandableProperties();
  }
}
