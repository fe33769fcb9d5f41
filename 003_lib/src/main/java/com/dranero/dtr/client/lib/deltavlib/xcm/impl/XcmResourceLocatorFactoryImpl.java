/*
 * Builds XCM resources by delegating to another IXcmResourceFactory and calling refresh on each
 * result before returning it. Every int template-ID overload wraps the ID in a
 * ConnectionIdentifier, with the other two arguments null, and calls this class's own identifier
 * overload. Because of that, refresh runs once per call and the delegate's int overloads are never
 * called from here. Path and encoding flag reach the delegate unchanged, so null checks and path
 * encoding are left to the delegate. If the delegate throws, refresh is not reached and the
 * exception goes to the caller.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IPropagationListCollection;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceLocatorFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmWorkspace;

/**
 * Implementation of IXcmResourceFactory for XCM.
 * 
 * Refreshes fetched resources.
 *
 */
public class XcmResourceLocatorFactoryImpl extends ResourceLocatorFactoryImpl implements IXcmResourceFactory
{
  /**
   * The XCM proxy factory.
   */
  IXcmResourceFactory xcmProxyFactory;


  /**
   * Constructor.
   * 
   * @param proxyFactory A proxy factory
   */
  public XcmResourceLocatorFactoryImpl(IXcmResourceFactory proxyFactory)
  {
    // The factory is handed to the superclass and is also stored at its XCM type in
    // xcmProxyFactory, which every XCM creation method below calls.
    super(proxyFactory);
    xcmProxyFactory = proxyFactory;
  }


  // creating XCM resources
  
  public IXcmWorkspace createXcmWorkspace( IConnectionIdentifier connectionID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    // The delegate returns an object that refresh is then called on, so callers of this class
    // receive it already refreshed; without the next line this method would return exactly what
    // the delegate does.
    IXcmWorkspace proxy = xcmProxyFactory.createXcmWorkspace(connectionID, resourceDecodedPath);
    proxy.refresh();
    return proxy;
  }

  public IXcmWorkspace createXcmWorkspace( int connectionTemplateID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    // Goes through the identifier overload of this class rather than the delegate, so the refresh
    // still happens.
    return createXcmWorkspace(new ConnectionIdentifier( connectionTemplateID, null, null ),
                              resourceDecodedPath);
  }

  public IXcmWorkspace createXcmWorkspace( IConnectionIdentifier connectionID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
    // The encoding flag is forwarded, so the delegate decides whether resourcePath is encoded
    // before the workspace is built.
    IXcmWorkspace proxy = xcmProxyFactory.createXcmWorkspace(connectionID, resourcePath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  public IXcmWorkspace createXcmWorkspace( int connectionTemplateID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
    return createXcmWorkspace(new ConnectionIdentifier( connectionTemplateID, null, null ),
                              resourcePath, encodingFlag);
  }
  

  public IVersionSetGroup createVersionSetGroup( IConnectionIdentifier connectionID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    // Version set groups have no flag variant here; the path goes to the delegate as given, and
    // refresh is called on the result.
    IVersionSetGroup proxy = xcmProxyFactory.createVersionSetGroup(connectionID, resourceDecodedPath);
    proxy.refresh();
    return proxy;
  }

  public IVersionSetGroup createVersionSetGroup( int connectionTemplateID, String resourceDecodedPath ) 
  throws VcmFailure 
  {
    // Template-ID form of the version set group; it routes through the refreshing identifier
    // overload above.
    return createVersionSetGroup(new ConnectionIdentifier( connectionTemplateID, null, null ),
                              resourceDecodedPath);
  }


  public IVersionSetGroupElement createVersionSetGroupElement( IConnectionIdentifier connectionID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    // Same build-then-refresh sequence as the other identifier overloads, applied to a version set
    // group element.
    IVersionSetGroupElement proxy = xcmProxyFactory.createVersionSetGroupElement(connectionID, resourceDecodedPath);
    proxy.refresh();
    return proxy;
  }

  public IVersionSetGroupElement createVersionSetGroupElement( int connectionTemplateID, String resourceDecodedPath ) 
    throws VcmFailure 
  {
    return createVersionSetGroupElement(new ConnectionIdentifier( connectionTemplateID, null, null ),
                              resourceDecodedPath);
  }

  public IFusion createFusion( IConnectionIdentifier connectionID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
    // Fusions exist only with an encoding flag, so the flag is passed straight to the delegate
    // before refresh.
    IFusion proxy = xcmProxyFactory.createFusion(connectionID, resourcePath, encodingFlag);
    proxy.refresh();
    return proxy;
  }
  
  public IFusion createFusion( int connectionTemplateID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
    return createFusion(new ConnectionIdentifier( connectionTemplateID, null, null ),
                              resourcePath, encodingFlag);
  }     

  public IFusionMember createFusionMember( IConnectionIdentifier connectionID, String resourcePath, PathEncodingFlag encodingFlag ) 
      throws VcmFailure 
  {
    // Fusion members follow the fusion pattern: the delegate builds the object, then refresh is
    // called before returning.
    IFusionMember proxy = xcmProxyFactory.createFusionMember(connectionID, resourcePath, encodingFlag);
    proxy.refresh();
    return proxy;
  }

  public IFusionMember createFusionMember( int connectionTemplateID, String resourcePath, PathEncodingFlag encodingFlag ) 
    throws VcmFailure 
  {
    return createFusionMember(new ConnectionIdentifier( connectionTemplateID, null, null ),
                        resourcePath, encodingFlag);
  }
  
  public IPropagationListCollection createPropagationListCollection( int conTemplID, String path)
		  throws VcmFailure 
  {
	  // This two-argument template-ID form reaches the flagless identifier overload below, which
	  // calls the delegate's flagless creator.
	  return createPropagationListCollection( new ConnectionIdentifier( conTemplID, null, null ),path);
  }
    
  public IPropagationListCollection createPropagationListCollection( int conTemplID, String path, PathEncodingFlag encodingFlag)
		  																											throws VcmFailure 
	{
		// Keeps the caller's encoding flag while converting the template ID, then uses the
		// refreshing identifier overload.
		return createPropagationListCollection( new ConnectionIdentifier( conTemplID, null, null ),path,encodingFlag);
	}
  
  public IPropagationListCollection createPropagationListCollection(IConnectionIdentifier connectionID, String resourceDecodedPath)
    throws VcmFailure 
  {
    // Flagless form: the delegate chooses how the path is interpreted, and the result is refreshed
    // before return.
    IPropagationListCollection proxy = xcmProxyFactory.createPropagationListCollection(connectionID, resourceDecodedPath);
    proxy.refresh();
    return proxy;
  }
  
  public IPropagationListCollection createPropagationListCollection(IConnectionIdentifier connectionID, String resourcePath, PathEncodingFlag encodingFlag )
	  																										throws VcmFailure 
	{
	  // Flagged form; like every creator here, refresh is the last step, so a delegate failure
	  // skips it.
	  IPropagationListCollection proxy = xcmProxyFactory.createPropagationListCollection(connectionID, resourcePath, encodingFlag);
	  proxy.refresh();
	  return proxy;
	}


  
   
}
