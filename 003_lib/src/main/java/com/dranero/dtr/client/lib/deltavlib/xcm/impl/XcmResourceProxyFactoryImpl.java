/*
 * Creates XCM resource objects from a connection and a path; the class comment notes that they are
 * not refreshed. Each public creator leads to one identifier-and-flag method per resource kind.
 * Int template IDs are wrapped in a ConnectionIdentifier whose other two arguments are null.
 * Flagless forms either pass PathEncodingFlag.DECODED or, for version set groups and their
 * elements, encode unconditionally. The final method rejects a null path, encodes it unless the
 * flag is ENCODED, and constructs the matching implementation. The nested propagation-list
 * collection adds creation and listing of propagation lists under its own path.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IPropagationListCollection;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.CollectionImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.FusionImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.FusionMemberImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException;
import com.dranero.dtr.client.lib.deltavlib.impl.MemberLoader;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceMetaClass;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceProxyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmWorkspace;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

/**
 * Implementation of IXcmResourceFactory for XCM.
 * 
 * Does not refresh created resources.
 * 
 */
public class XcmResourceProxyFactoryImpl extends ResourceProxyFactoryImpl implements IXcmResourceFactory
{

  /**
   * Collection whose members are propagation lists; it is private, so instances come only from
   * createPropagationListCollection below.
   */
  private static class PropagationListCollectionImpl extends CollectionImpl implements IPropagationListCollection {
    
    /**
     * Receives the path already passed through the factory's encoding step; the superclass
     * constructor may reject it with InvalidPathException.
     */
    PropagationListCollectionImpl(IConnectionIdentifier connectionID, String resourcePath)  throws InvalidPathException {
      super( connectionID, resourcePath );
    }
    
    public IPropagationList create(String name) throws VcmFailure {
      // A null name fails with NullPointerException before the persistence factory is looked up.
      if (name == null)
        throw new NullPointerException("null propagationList name");
      // Creation goes through the XCM persistence factory obtained from XCMFactoryManager, not
      // through this proxy factory.
      IXcmPersistentResourceFactory persistence = XCMFactoryManager.getXCMInstance().getXcmPersistenceFactory();
      // The child path is this collection's encoded path joined with name by PathUtil.composePath;
      // name is added as given, without an Encoder call here.
      String path = PathUtil.composePath(new String[]{getEncodedPath(),name});
      return persistence.createPropagationList(getConnectionIdentifier(),path);
    }
    public IPropagationList[] listPropagationLists() throws VcmFailure {
      // Members are loaded for the IPropagationList meta class, relative to this collection and on
      // its connection identifier.
      MemberLoader loader = new MemberLoader(this,ResourceMetaClass.getMetaClass(IPropagationList.class),false);
      loader.setLoadParentCachedProperties(false); //no caching
      // The cast to IPropagationList[] requires loadMembers to return an array of that runtime
      // type; any other array type would raise ClassCastException here.
      return (IPropagationList[])loader.loadMembers(getConnectionIdentifier());
    }
  }
  
  public XcmResourceProxyFactoryImpl()
  {
    // The class has no fields of its own, so construction only sets up ResourceProxyFactoryImpl.
    super();
  }

  
  // creating collections aggregating members
  
  public IXcmWorkspace createXcmWorkspace( int connectionTemplateID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    return createXcmWorkspace(new ConnectionIdentifier( connectionTemplateID, null, null ),
                              resourceDecodedPath);
  }

  public IXcmWorkspace createXcmWorkspace( IConnectionIdentifier connectionID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    // The flagless form treats the path as decoded, so it is always passed through
    // Encoder.encodePath in the method below.
    return createXcmWorkspace(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
  }

  public IXcmWorkspace createXcmWorkspace( int connectionTemplateID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
    return createXcmWorkspace(new ConnectionIdentifier( connectionTemplateID, null, null ),
                              resourcePath, encodingFlag);
  }

  public IXcmWorkspace createXcmWorkspace( IConnectionIdentifier connectionID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
   // A null path is rejected before encoding, so Encoder.encodePath is never handed null from
   // here.
   if (resourcePath == null)
      throw new NullPointerException( "null resource path" );

    // Any flag other than ENCODED, including null, leads to Encoder.encodePath; only ENCODED
    // passes the path through unchanged. For example, DECODED gives an encoded path, while ENCODED
    // keeps exactly the string that was passed in.
    String encodedPath = (PathEncodingFlag.ENCODED != encodingFlag) ? Encoder.encodePath(resourcePath) : resourcePath;
    
    // The workspace receives only the encoded form; the original path string is not kept.
    return new XCMWorkspaceImpl( connectionID, encodedPath );
  }

  public IVersionSetGroup createVersionSetGroup( int connectionTemplateID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    // Template-ID form; the path is still treated as decoded by the overload below.
    return createVersionSetGroup(new ConnectionIdentifier( connectionTemplateID, null, null ),
                                 resourceDecodedPath);
  }
  
  public IVersionSetGroup createVersionSetGroup( IConnectionIdentifier connectionID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
   if (resourceDecodedPath == null)
      throw new NullPointerException( "null resource path" );

    // There is no flag for version set groups, so the path is always encoded; an already-encoded
    // path would go through Encoder.encodePath a second time.
    String encodedPath = Encoder.encodePath(resourceDecodedPath);
    
    return new VersionSetGroup( connectionID, encodedPath );
  }
  
  public IVersionSetGroupElement createVersionSetGroupElement( int connectionTemplateID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    return createVersionSetGroupElement(new ConnectionIdentifier( connectionTemplateID, null, null ),
                                        resourceDecodedPath);
  }                    
  
  public IVersionSetGroupElement createVersionSetGroupElement( IConnectionIdentifier connectionID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    // Same null rule as the other creators, checked before the unconditional encoding on the next
    // step.
    if (resourceDecodedPath == null)
      throw new NullPointerException( "null resource path" );

    // Like version set groups, elements have no flag, so encoding is unconditional here.
    String encodedPath = Encoder.encodePath(resourceDecodedPath);
    
    return new VersionSetGroupElement( connectionID, encodedPath );
  }  
  
  public IFusion createFusion( int connectionTemplateID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
    return createFusion(new ConnectionIdentifier( connectionTemplateID, null, null ),
                        resourcePath, encodingFlag);
  }                      

  public IFusion createFusion( IConnectionIdentifier connectionID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
   if (resourcePath == null)
      throw new NullPointerException( "null resource path" );

    // Same rule as for workspaces: only ENCODED skips Encoder.encodePath, so a null flag still
    // encodes.
    String encodedPath = (PathEncodingFlag.ENCODED != encodingFlag) ? Encoder.encodePath(resourcePath) : resourcePath;
    
    // FusionImpl is built directly and is not refreshed; the locator factory refreshes it when it
    // is used as the delegate.
    return new FusionImpl( connectionID, encodedPath );
  }  

  public IFusionMember createFusionMember( int connectionTemplateID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
    return createFusionMember(new ConnectionIdentifier( connectionTemplateID, null, null ),
                              resourcePath, encodingFlag);
  }                      

  public IFusionMember createFusionMember( IConnectionIdentifier connectionID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
   if (resourcePath == null)
      throw new NullPointerException( "null resource path" );

   // Fusion members apply the same flag test before FusionMemberImpl receives the encoded path.
   String encodedPath = (PathEncodingFlag.ENCODED != encodingFlag) ? Encoder.encodePath(resourcePath) : resourcePath;
    
   return new FusionMemberImpl( connectionID, encodedPath );
  }  

  public IPropagationListCollection createPropagationListCollection( int conTemplID, String decodedPath) throws VcmFailure {
  	 // Template-ID form taking a decoded path; it skips the identifier-only overload and supplies
  	 // DECODED directly.
  	 return createPropagationListCollection( new ConnectionIdentifier( conTemplID, null, null ), decodedPath, PathEncodingFlag.DECODED);
  }
    
  public IPropagationListCollection createPropagationListCollection( int conTemplID, String path, PathEncodingFlag encodingFlag) throws VcmFailure {
  	 return createPropagationListCollection( new ConnectionIdentifier( conTemplID, null, null ), path, encodingFlag);
  }

  public IPropagationListCollection createPropagationListCollection( IConnectionIdentifier connectionID, String resourceDecodedPath ) 
  throws VcmFailure 
  {
    // Flagless identifier form; DECODED makes the path go through encoding below.
    return createPropagationListCollection(connectionID, resourceDecodedPath, PathEncodingFlag.DECODED);
  }
  
  public IPropagationListCollection createPropagationListCollection( IConnectionIdentifier connectionID, String path, PathEncodingFlag encodingFlag ) 
  throws VcmFailure 
  {
   // A null path is rejected here, before the encoding step and before the collection constructor
   // can see it.
   if (path == null)
      throw new NullPointerException( "null resource path" );

    // With ENCODED the path is used as is; any other flag value, null included, encodes it first.
    String encodedPath = (PathEncodingFlag.ENCODED != encodingFlag) ? Encoder.encodePath(path) : path;
    
    // The private collection stores this encoded path, and its create and listPropagationLists
    // methods both work from it.
    return new PropagationListCollectionImpl( connectionID, encodedPath );
  }

}
