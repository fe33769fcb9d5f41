/*
 * Represents one version history as an in-memory graph of its version nodes, loaded lazily and
 * cached. The main map is keyed by encoded version path with any trailing slash removed, and a
 * second map by version id is built from it on demand. When the map is null,
 * checkVersionGraphInitialized asks VersionTreeLoader to build the graph for this object, and
 * setVersions fills it in three passes. releaseVersionSet discards every cached field so the next
 * query reloads. refreshVersionSet instead reloads in place, reusing existing node objects, adding
 * new ones and dropping nodes the loader no longer returns.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IEnhancedVersion;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements IVersionHistory interface of DeltaV library<br>
 * Also implements {@link IVersionGraph} which is used internally
 */
class VersionHistoryImpl extends BaseResource implements IVersionHistory, IVersionGraph
{
  private final static Location LOC = Location.getLocation( VersionHistoryImpl.class );

  /**
   * Chooses whether loading asks for enhanced versions; getEnhancedVersionSet forces it back to
   * true and discards a graph loaded without them.
   */
  private boolean isEnhancedVersionTree = true;

  /**
   * Encoded path of the root, kept so getRootVersion can find the root node again when rootVersion
   * is null.
   */
  private String rootVersionHref;
  private IVersion rootVersion;

  //whether this expired or not
  private boolean expired;
  
  /**
   * Key is version-href (without trailing slash), value is corresponding node.
   */
  private Map versionGraph;

  /**
   * Maps versionId to corresponding node
   */
  private Map versionIdMap;  

  private void checkVersionGraphInitialized()
  throws VcmFailure
  {
    if( versionGraph == null )
    {
      loadVersionGraphForVersionHistory();
    }
  } 

  private void loadVersionGraphForVersionHistory()
  throws VcmFailure
  {
    VersionTreeLoader.initializeVersionGraph( this, isEnhancedVersionTree );
  }

  /**
   * The root is a node with no predecessors; if several qualify, the last one processed replaces
   * the earlier ones.
   */
  private void setRoot( IVersionGraphNode root )
  {
    rootVersion = root.getVersion();
    rootVersionHref = rootVersion.getEncodedPath();
  }

  protected IPropertyNameIterator getInitialPropertyNames()
  {
    return getInitialPropertyNames( IVersionHistory.class );
  }

  public VersionHistoryImpl(IConnectionIdentifier connectionID, String path)
    throws InvalidPathException
  {
    super(connectionID, path);
  }

  void setIsEnhancedVersionTree( boolean isEnhancedVerTree )
  {
    isEnhancedVersionTree = isEnhancedVerTree;
  }

  public void releaseVersionSet()
  {
    rootVersion = null;
    rootVersionHref = null;
    versionGraph = null;
    versionIdMap = null;
  }

  /**
   * It is guaranteed that if versionGraph initialized, root is non-null.
   */
  public IVersion getRootVersion()
  throws VcmFailure
  {
    // rootVersion is null before loading or after release; loading may set it through setRoot,
    // otherwise the root is looked up by its stored href.
    if( rootVersion == null )
    {
      checkVersionGraphInitialized();
      rootVersion = findNodeByVersionPath( rootVersionHref ).getVersion();
    }
    return rootVersion;
  }

  /**
   * @return never null
   */
  public IVersion[] getVersionSet()
  throws VcmFailure
  {
    checkVersionGraphInitialized();

    // Order follows HashMap iteration, so the array is not sorted by predecessor or creation.
    Iterator verIt = versionGraph.values().iterator();
    IVersion[] versions = new IVersion[versionGraph.size()];
    int i=0;
    while ( verIt.hasNext() )
    {
      IVersionGraphNode versionNode = ( IVersionGraphNode ) verIt.next();
      versions[i] = versionNode.getVersion();
      i++;
    }        

    return versions;
  }

  public IEnhancedVersion[] getEnhancedVersionSet() throws VcmFailure
  {
    // A graph loaded in plain mode has no enhanced versions, so the mode is switched and the cache
    // dropped to force a reload that carries them.
    if( isEnhancedVersionTree == false )
    {
      setIsEnhancedVersionTree( true );
      releaseVersionSet();
    }
    checkVersionGraphInitialized();    

    Iterator verIt = versionGraph.values().iterator();
    IEnhancedVersion[] versions = new IEnhancedVersion[versionGraph.size()];
    int i=0;
    while ( verIt.hasNext() )
    {
      IVersionGraphNode versionNode = ( IVersionGraphNode ) verIt.next();
      // Every node must hold an enhanced version; a missing one aborts with VcmFailure rather than
      // leaving a null slot in the array.
      if( versionNode.hasEnhancedVersion() == false )
      {
        LOC.errorT( "expected enhanced version in the version-graph" );
        throw new VcmFailure( "client internal error" );
      }
      versions[i] = versionNode.getEnhancedVersion();
      i++;
    }        

    return versions;
  }

  public IVersion getLatestVersion( IActivity activity )
  {
    throw new UnsupportedOperationException( "not imlemented" );
  }

  /**
   * 
   * @return null if version-history does not contain any version labeled with given label
   * @throws NullPointerException if parameter is null
   */
  public IVersion getVersion( String label )
  throws VcmFailure
  {
    if( label == null )
    {
      throw new NullPointerException();
    }

    checkVersionGraphInitialized();    

    // Linear scan in map iteration order; the first node carrying the label is returned, so if
    // several carry it, which one wins is not fixed.
    Collection versions = versionGraph.values();
    IVersionGraphNode nextVer;
    for ( Iterator verIt = versions.iterator(); verIt.hasNext(); )
    {
      nextVer =  ( IVersionGraphNode ) verIt.next();
      if( nextVer.hasLabel( label ) )
      {
        return nextVer.getVersion();
      }
    }

    return null;
  }

  /**
   * @return null (if the give path is valid, but does not backup a version)
   * @throws NullPointerException
   */
  public IVersion getVersionByPath( String versionPath )
  throws VcmFailure
  {
    if( versionPath == null )
    {
      throw new NullPointerException( "null version path" );
    }

    checkVersionGraphInitialized();

    String encodedPath;
    // The path is brought into key form, encoded and without a trailing slash, so "/a/b/" and
    // "/a/b" hit the same entry.
    encodedPath = Encoder.encodePath( versionPath );
    IVersionGraphNode node = ( IVersionGraphNode ) versionGraph.get( removeTrailingSlash( encodedPath ) );
    return( ( node != null ) ? node.getVersion() : null );
  }

  public IVersion getActiveVersionInWorkspace( IWorkspace workspace )
  throws VcmFailure
  {
    checkVersionGraphInitialized();
    // Finds the workspace resource at the root version's XCM path and reads its DAV checked-in
    // property as a version.
    AbstractResource vcr = ( AbstractResource ) workspace.find( rootVersion.getXCMPath() );
    return ( IVersion ) vcr.getResource( DAV.CHECKED_IN, ResourceMetaClass.MC_VERSION );
  }

  /////////////////////// Implementation of IVersionGraph

  /**
   * @param path is pure path of a version (without trailing slash), never null
   * @return null if there is no node is version-graph for given version path
   * @throws NullPointerException if path is null
   * @throws IllegalStateException if version-graph was not loaded before call of method
   */
  public IVersionGraphNode findNodeByVersionPath( String path )
  {
    if( path == null )
    {
      throw new NullPointerException();
    }
    
    if( versionGraph == null )
    {
      throw new IllegalStateException( "version history not loaded" );
    }    

    // Unlike getVersionByPath, the path is not encoded here; callers pass an already encoded path.
    return( ( IVersionGraphNode ) versionGraph.get( removeTrailingSlash( path ) ) );
  }

  public IVersionGraphNode findNodeByVersionId( String versionId )
  {
    // Assumes the graph is already loaded, since it reads versionGraph without checking it.
    if( versionIdMap == null )
    {
      versionIdMap = new HashMap();
      Iterator entryIt = versionGraph.entrySet().iterator();
      for ( Iterator iter = entryIt; iter.hasNext(); )
      {
        Map.Entry nextEntry = ( Map.Entry ) iter.next();
        IVersionGraphNode node = ( IVersionGraphNode ) nextEntry.getValue();
        
        try
        {
          // If two nodes report the same version id, the one iterated later replaces the earlier
          // one in the index.
          versionIdMap.put( node.getVersion().getVersionId(), node );
        }
        catch( VcmFailure e )
        {
          // A checked VcmFailure while reading an id becomes an unchecked IllegalStateException.
          throw new IllegalStateException( "resourceId must be loaded" );//This should not happen
        }
      }      
    }

    return( ( IVersionGraphNode ) versionIdMap.get( versionId ) );
  }

  /**
   * Method sets versions and constructs version-graph.
   * It is assumed, that all versions belong to same version-history.
   */
  public void setVersions( IVersionGraphNode[] versions )
  {
    if( versions == null )
    {
      throw new NullPointerException();
    }

    // An existing map is cleared rather than replaced, so nodes of a previous set are dropped from
    // it.
    if( versionGraph == null )
    {
      versionGraph = new HashMap( versions.length );
    }
    else
    {
      versionGraph.clear();
    }

    for (int i = 0; i < versions.length; i++)
    {
      if( versions[i] == null )
      {
        // Entries placed before a null element stay in the map when this exception is thrown.
        throw new NullPointerException();
      }
      versionGraph.put( removeTrailingSlash( versions[i].getVersion().getEncodedPath() ),
                        versions[i] );
    }

    // Second pass, run only after every node is keyed: links each node to this graph and picks the
    // root.
    for (int i = 0; i < versions.length; i++)
    {
      versions[i].setVersionGraph( this );
      if( versions[i].hasPredecessors() == false )
      {
        setRoot( versions[i] );
      };
    }

    // Third pass, run after all nodes are keyed and linked to this graph.
    for (int i = 0; i < versions.length; i++)
    {
      versions[i].notifyIncomingNodes();
    }    
  }

  public void refreshVersionSet()
  throws VcmFailure
  {
    // A graph that was never loaded is left alone; the next query loads it fresh.
    if( versionGraph == null )
    {
      return;
    }
    
    //reset preds and succes in cache
    Iterator verIt = versionGraph.values().iterator();
    IVersionGraphNode nextVer = null;
    while ( verIt.hasNext() )
    {
      nextVer = ( IVersionGraphNode ) verIt.next();
      nextVer.setVersionGraph( null );
    }

    VersionTreeLoader loader = new VersionTreeLoader( getEncodedPath(), isEnhancedVersionTree );
    loader.execute( getConnectionIdentifier() );
  
    ResourceElement nextVerResource;
    IProtocolPropertyProvider loadedVersionProvider;
    IVersionGraphNode existVersionNode = null;
    // For each loaded resource, the existing node with that path is reused or a new one is created
    // and inserted, then updated with the loaded properties and reattached.
    for( int i = 0; i < loader.size(); i++ )
    {
      nextVerResource = loader.getNextResource();
      loadedVersionProvider = loader.getAsProvider();

      existVersionNode = findNodeByVersionPath( nextVerResource.getPath() );
      if( existVersionNode == null )
      {
        try
        {
          existVersionNode = VersionTreeLoader.createVersionGraphNode( getConnectionIdentifier(),
                                                                       nextVerResource.getPath() );
          versionGraph.put( removeTrailingSlash( nextVerResource.getPath() ),
                            existVersionNode );
        }
        catch( InvalidPathException e )
        {
          LOC.errorT( "Invalid path in received version resource {0}", new Object[] {e} );
          // The exception propagates after logging; nodes not yet processed remain detached.
          throw e;
        }
      }
      existVersionNode.update( loadedVersionProvider );
      existVersionNode.setVersionGraph( this );
    }
    // The set of nodes may have changed, so the id index is discarded and rebuilt on its next use.
    versionIdMap = null;
    
    //drop nodes, which are skipped while loading
    verIt = versionGraph.values().iterator();
    while ( verIt.hasNext() )
    {
      // Second pass over the map: removes through the iterator the nodes still unmarked, then
      // picks the root and notifies each remaining node.
      nextVer = ( IVersionGraphNode ) verIt.next();
      if( nextVer.getVersionGraph() == null )
      {
        //remove node from version history graph
        verIt.remove();
        continue;
      }

      if( nextVer.hasPredecessors() == false )
      {
        setRoot( nextVer );
      };
      nextVer.notifyIncomingNodes();
    }
  }

  private String removeTrailingSlash( String path )
  {
    // Null passes through unchanged; only one trailing slash is cut, so "a//" becomes "a/".
    if( path == null )
    {
      return path;
    }    
    
    if( path.endsWith( "/" ) )
    {
      return path.substring( 0, path.length() - 1 );
    }
    
    return path;
  }
  
  /**
   * A version history is none of the resource kinds below, so every type test returns false and
   * every conversion returns null.
   */
  public IFile getAsFile()
  {
    return null;
  }

  public ICollection getAsCollection()
  {
    return null;
  }

  public boolean isCollection()
  {
    return false;
  }

  public IFusion getAsFusion()
  {
    return null;
  }

  public boolean isFusion()
  {
    return false;
  }

  public IFusionMember getAsFusionMember()
  {
    return null;
  }

  public boolean isFusionMember()
  {
    return false;
  }

  public boolean isFile()
  {
    return false;
  }

  public IVersionControlledResource getAsVersionControlled()
  {
    return null;
  }

  /**
   * The flag is only ever set here and nothing in this class resets it.
   */
  public void setExpired()
  {
    expired = true;
  }

  public boolean isExpired()
  {
    return expired;
  }

  public IVersionHistory getHistory()
  {
    return this;
  }

  public IVersionSetGroup getAsVersionSetGroup()
  throws VcmFailure
  {
    return null;
  }

  public boolean isVersionSetGroup()
  throws VcmFailure
  {
    return false;
  }

  public IVersionSetGroupElement getAsVersionSetGroupElement()
  throws VcmFailure
  {
    return null;
  }

  public boolean isVersionSetGroupElement()
  throws VcmFailure
  {
    return false;
  }
}
