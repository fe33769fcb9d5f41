/*
 * Wraps a remote collection that holds the segments of a blob. The constructor resolves the
 * collection and lists its members once through createResources, narrowing the cached properties
 * of IVersionSet to the three blob properties for that load, and then reads the segment count and
 * length from the collection. getSegments turns each listed member into a PropagatableBlobSegment
 * placed by its segment number, with a path relative to the connection's base path.
 * getWorkingPropagatablePath builds a working collection path from the base path and a blob id.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.ICachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationException;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class PropagatableBlob implements IPropagatableBlob {
    
  private String remotePath;
    
  // XCM properties
  private int segmentCount;
  private long blobLength;

  /**
   * Set only after creation and listing succeed, so a failed attempt is retried by the next call
   * and a successful one is not repeated.
   */
  private boolean resourcesCreated = false;
    
  private ICachedPropertyManager propertyManager = DefaultCachedPropertyManager.getInstance();
    
  private IConnectionIdentifier connectionIdentifier = null; 
  private ICollection propagatableBlobResource = null;
  private IResource[] segmentResources = null;
    

  private IPropagatableBlobSegment[] blobSegments = null;


  PropagatableBlob(IConnectionIdentifier connectionIdentifier, String workingPropagatableURL) throws VcmFailure {
    this.connectionIdentifier = connectionIdentifier;
    this.remotePath = workingPropagatableURL;

    // ensure that Collection and all segments are available
    createResources();

    // set Properties from XCM namespace
    this.segmentCount = getPropertyInt(propagatableBlobResource, XCM.PROP_BLOB_SEGMENTS_COUNT);
    // Both values come from the collection's properties; a missing property raises VcmFailure and
    // a non-numeric value NumberFormatException, so construction fails.
    this.blobLength = getPropertyLong(propagatableBlobResource, XCM.PROP_BLOB_SEGMENT_LENGTH);
  }
    
    
  public int getSegmentCount() {
    return segmentCount;
  }

  public long getBlobLength() {
    return blobLength;
  }
    
  public IPropagatableBlobSegment getSegment(String segmentID) throws PropagationException {
    // The segment path is the blob path, the remote separator and the segment id joined in that
    // order.
    return getPropagatableBlobSegment(remotePath + PathUtil.REMOTE_SEPARATOR +  segmentID);
  }

  public IPropagatableBlobSegment getPropagatableBlobSegment(String propagatbleBlobSegmentURL) throws PropagationException {
    return null;
  }
    
  public IPropagatableBlobSegment[] getSegments() throws VcmFailure{
    return getPropagatableBlobSegments();
  }

  private void setDefaultCachedProperties() {
    // to limit traffic during property retrieval limit cached properties during retrieval
    propertyManager.setResourceCachedProperties(IVersionSet.class, new String[]{XCM.PROP_BLOB_SEGMENTS_COUNT.qualifiedName, XCM.PROP_BLOB_SEGMENT_NUMBER.qualifiedName, XCM.PROP_BLOB_SEGMENT_LENGTH.qualifiedName});
  }

  private void resetDefaultCachedProperties() {
    propertyManager.setResourceCachedProperties(IVersionSet.class, propertyManager.getResourceCachedProperties_(IVersionSet.class));
  }

  private long getPropertyLong(IResource resource, PropertyNameDef propertyName) throws VcmFailure, NumberFormatException {
    // Parses with Long, so a length beyond int range still fits.
    return Long.parseLong(getProperty(resource, propertyName).getValue());
  }

  private int getPropertyInt(IResource resource, PropertyNameDef propertyName) throws VcmFailure, NumberFormatException {
    return Integer.parseInt(getProperty(resource, propertyName).getValue());
  }
    
  private IProperty getProperty(IResource resource, PropertyNameDef propertyName) throws VcmFailure {
    // retrieve RuntimeProperties
    IProperty property = resource.getProperty(propertyName.qualifiedName);
    if (property == null){
      // A missing property is reported as a VcmFailure naming it, instead of a null for callers to
      // check.
      throw new VcmFailure("Could not determine property "+propertyName.qualifiedName);
    }

    return property;
  }
    
  private void createResources() throws VcmFailure {
    if (!resourcesCreated){
      // get IResource proxyFactory
      IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();
      // create Collection for PropagatableBlob
      setDefaultCachedProperties();
      // The finally block restores the IVersionSet cached properties even when creating or listing
      // the collection throws, so the narrowed list applies only to this load.
      try {
        this.propagatableBlobResource = proxyFactory.createCollection(connectionIdentifier, remotePath);
        // retrieve segments contained in Collection
        this.segmentResources = this.propagatableBlobResource.listMembers();
      } finally {
        // reset Cached properties
        resetDefaultCachedProperties();
      }
      resourcesCreated = true;
    }
  }
    
  private IPropagatableBlobSegment[] getPropagatableBlobSegments() throws VcmFailure{
    createResources();

    //initialize BlobSegments array
    this.blobSegments = new IPropagatableBlobSegment[segmentResources.length];

    // process all segment Resources
    int segNo;
    for (int i = 0; i < blobSegments.length; i++) {
      segNo = getPropertyInt(segmentResources[i], XCM.PROP_BLOB_SEGMENT_NUMBER);
      // Each member goes into the slot given by its own segment number, so the array follows those
      // numbers, not listing order: members numbered 2, 0, 1 end in slots 0, 1, 2. Numbers outside
      // 0 to length-1 raise VcmFailure; two members with the same number write the same slot and
      // leave another null.
      if (segNo <0 || segNo >= blobSegments.length)	
	throw new VcmFailure("Segment Number "+segNo+"of segment "+ segmentResources[i].getPath() + " out of expected range [0.."+blobSegments.length +"]");

      blobSegments[segNo] = new PropagatableBlobSegment(getRelativePath(segmentResources[i]), segNo, getPropertyInt(segmentResources[i], XCM.PROP_BLOB_SEGMENT_LENGTH));
    }
    return blobSegments;
  }
    
  private String getRelativePath(IResource resource) throws VcmFailure{

    try {  
      String basePath = connectionIdentifier.getConnectionTemplate().getBasePath();
      String decodedPath = resource.getDecodedPath();
      // Keeps what follows the first occurrence of the base path in the decoded path: base /dtr/
      // and path /dtr/wp/b1/0 give wp/b1/0. Any exception while doing so is wrapped in VcmFailure.
      return decodedPath.substring(decodedPath.indexOf(basePath) + basePath.length());
    } catch (Exception e){
      throw new VcmFailure("Could not determine relative path of PropagatableBlobSegment "+resource.getPath(), e);
    }
  }

  public String getPath() {
    return remotePath;
  }

  public static String getWorkingPropagatablePath(IConnectionIdentifier connectionIdentifier, String blobId) throws VcmFailure {
    final String WORKING_PROPS = "wp/"; 
    try {
      // Plain concatenation of base path, wp/ and blob id, so base /dtr/ and id b1 give
      // /dtr/wp/b1; no separator is inserted between base and wp/.
      return connectionIdentifier.getConnectionTemplate().getBasePath() + WORKING_PROPS + blobId;  
    } catch (InvalidTemplateIDException e) {
      throw new VcmFailure("Could not determine BasePath of ConnectionIdentifier", e);
    }   
  }
}
