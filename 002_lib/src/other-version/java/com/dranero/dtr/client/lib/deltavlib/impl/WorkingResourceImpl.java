/*
 * Implements a working resource on a DeltaV connection. Most getters read a property by its
 * qualified name and turn href values into proxy objects through the resource factory manager's
 * proxy factory or association factory. Setters write properties back through setProperty,
 * setProperties or setHrefProperty. Checkin and the predecessor relation report build protocol
 * requests and execute them, while uncheckout delegates to remove. Two instance fields hold local
 * state: a working-resource flag that stays true once it is set, and a checked-out version path
 * that only setCheckedOutVersionPath supplies.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ForkPolicyProperty;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.util.Iterator;

class WorkingResourceImpl
  extends ActivityContentMemberImpl
  implements IWorkingResource, ICreatedResource {

  /**
   * The class object is resolved through classForName on first use and kept in the static field
   * workingResourceImplClass.
   */
  private final static Location LOC 
    = Location.getLocation(WorkingResourceImpl.workingResourceImplClass==null ? (WorkingResourceImpl.workingResourceImplClass = classForName("com.dranero.dtr.client.lib.deltavlib.impl.WorkingResourceImpl")) : WorkingResourceImpl.workingResourceImplClass);

  /* protected */ WorkingResourceImpl(int conTemplID, String encodedPath) 
    throws InvalidPathException {
    super(conTemplID,encodedPath);
  }

  /* protected */ WorkingResourceImpl(ActivityContentMemberImpl resource) {
    super(resource);
  }

  /**
   * Never read from the server: getCheckedOutVersionPath returns this field as is, so it stays
   * null until setCheckedOutVersionPath is called.
   */
  private String m_checkedOutVersionPath = null; 
  /**
   * Once true it is never reset, so a positive answer from isWorkingResource or
   * markAsWorkingResource avoids further checks.
   */
  private boolean m_isWorkingResource = false; 
  
  // Returns the names of the properties that are cached.
  protected IPropertyNameIterator getInitialPropertyNames() {

    // The cached property names are keyed by the IWorkingResource interface class, which is
    // resolved once and kept in iWorkingResourceClass.
    IPropertyNameIterator propNameIt = 
      PROPERTY_MANAGER.getResourceCachedProperties( iWorkingResourceClass == null ? (iWorkingResourceClass = classForName("com.dranero.dtr.client.lib.deltavlib.IWorkingResource")) : iWorkingResourceClass);
    // A null from the registry becomes the empty iterator, so callers can iterate without a null
    // check.
    if (propNameIt == null)
      return PropertyNameIterator.EMPTY_ITERATOR;
    
    return propNameIt;
  }

  public IConvertableCachedObj onSetNonPrimitiveCachedProperty 
       (PropertyElement property) {
      
    String propertyName    = ((Element) property).getName();
    String namespaceURI    = ((Element) property).getNamespaceURI();
    // Only the checkout-fork and checkin-fork properties in the "DAV:" namespace get a converted
    // cached object. The same local name in another namespace, or any other property, yields null.
    if ((DAV.CHECKOUT_FORK.localName.equals(propertyName) ||
         DAV.CHECKIN_FORK.localName.equals(propertyName)) &&
         "DAV:".equals(namespaceURI) )
       return ForkPolicyProperty.getCachedForkPolicy(property);

     return null;
  }
  
  /**
   * @return Returns null if WR has no checked out version
   */
  public IVersion getCheckedOut() 
    throws VcmFailure {
    // The checked-out property holds an encoded href, so the version proxy is built with the
    // ENCODED flag on the same connection template.
    String verHref = getPropertyHrefValue(DAV.CHECKED_OUT.qualifiedName);
      
    if (verHref == null) 
      return null;

    IResourceFactory pxyFactory = getResourceFactoryManager().getProxyFactory();
    return pxyFactory.createVersion(getConnectionTemplID(), verHref, PathEncodingFlag.ENCODED);
  }
  
  public String getXCMPath() throws VcmFailure {
    return getPropertyStringValue(XCM.PATH.qualifiedName);      
  }
  
  public String getXCMDecodedPath() 
    throws VcmFailure {
    return getPropertyStringValue(XCM.PATH.qualifiedName);
  }
  
  public String /* EncodedPath */ getXCMEncodedPath() 
    throws VcmFailure {
    // A missing path stays null; otherwise the stored path is encoded before it is returned.
    String path = getPropertyStringValue(XCM.PATH.qualifiedName);
    return (path!=null ? Encoder.encodePath(path) : null);
  }
  
  public IVersion[] getPredecessorSet() 
    throws VcmFailure {
      IAssociatedResourceFactory factory = getResourceFactoryManager().getAssocFactory();
      // The association factory turns the href list in the predecessor-set property into version
      // objects.
      return factory.createVersionsFromReference(this, DAV.PREDECESSOR_SET.qualifiedName);
  }
  
  public int getCheckinFork() 
    throws VcmFailure {
    IProperty fork = getProperty(DAV.CHECKIN_FORK.qualifiedName);
    // The policy is named by the local name of the property's first child element, which is mapped
    // to its int constant.
    if (fork != null && fork.getFirstChild() != null) {
      String forkPolicyName = fork.getFirstChild().getName();
      return ForkPolicyProperty.getForkPolicyIntEnumByName(forkPolicyName);
    }
    
    // Falls back to 1 when the property is absent or has no child element.
    return 1;
  }
  
  /**
   * @throws VcmFailure Throws a VcmFailure if <code>forkType</code> is
   * not a known fork policy.
   */
  public void setCheckinFork(int forkType) throws VcmFailure {
    // An int that maps to no policy name gives null, which is rejected before any property is
    // written.
    String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum(forkType);

    if (forkTypeName == null)
      throw new VcmFailure("Invalid checkin fork type");

    // A single property is built from the checkin-fork prefix and local name and then written with
    // setProperties.
    IMutableProperty forkTypeProp = 
      PROPERTY_FACTORY.createProperty(DAV.CHECKIN_FORK.namespacePrefix, DAV.CHECKIN_FORK.localName);
    forkTypeProp.setValue(forkTypeName); 
    setProperties(new IProperty[] { forkTypeProp });
    
  }
  
  public int getCheckoutFork() throws VcmFailure {
    IProperty fork = getProperty(DAV.CHECKOUT_FORK.qualifiedName);
    
    if (fork != null && fork.getFirstChild() != null) {
      String forkPolicyName = fork.getFirstChild().getName();
      return ForkPolicyProperty.getForkPolicyIntEnumByName(forkPolicyName);
    }

    // Same fallback to 1 as getCheckinFork when the property or its child is missing.
    return 1;
  }
  
  public IVersion[] getMergeSet() throws VcmFailure {
     IAssociatedResourceFactory factory = getResourceFactoryManager().getAssocFactory();
     // The merge-set and auto-merge-set references are looked up by plain local names, not by
     // qualified constants.
     return factory.createVersionsFromReference(this, "merge-set");
  }
  
  public IVersion[] getAutoMergeSet() throws VcmFailure {
     IAssociatedResourceFactory factory = getResourceFactoryManager().getAssocFactory();
     return factory.createVersionsFromReference(this, "auto-merge-set");
  }
  
  public void confirmMerge() {
    throw new UnsupportedOperationException("not imlemented");
  }
  
  public IActivity[] getActivitySet() 
  throws VcmFailure {
    IAssociatedResourceFactory factory = getResourceFactoryManager().getAssocFactory();
    return factory.createActivitiesFromReference(this, "activity-set");
  }
  
  public void setUnreserved(boolean unreserved) 
  throws VcmFailure {
    // The boolean is stored as its string form through Converter.
    setProperty(DAV.UNRESERVED.qualifiedName, Converter.booleanToString(unreserved));
  }
  
  public boolean getUnreserved() 
  throws VcmFailure {
    Boolean bool = getPropertyBooleanValue(DAV.UNRESERVED.qualifiedName);
    // A missing property reads as false.
    return (bool != null ? bool.booleanValue() : false);
  }
  

  /**
   * The checkout is removed or set as checked-out
   * @param flags           Allow forks (0x2), keep-checkedout (0x1)
   */
  public void checkin(int flags) 
  throws VcmFailure {
    // The request targets the encoded path of this resource.
    CheckinRequest ci = new CheckinRequest(getEncodedPath());
    // Only bits 0x2 and 0x1 are used, and others are ignored. For example, flags 3 set both
    // options, while flags 2 allows forks but does not keep the resource checked out.
    ci.setAllowForks((flags & 2)!=0);
    ci.setKeepCheckedOut((flags & 1)!=0);
    executeRequest(ci);
  }
  
  /**
   * The checkout is removed
   */
  public void uncheckout() throws VcmFailure {
    // Undoing the checkout deletes the working resource itself.
    this.remove();
  }
  
  public IVersionControlledResource getUpdatedResource() 
    throws VcmFailure {
    // The auto-update property names the version-controlled resource this working resource
    // updates. When it is absent, the result is null.
    String vcrHref = getPropertyHrefValue(DAV.AUTO_UPDATE.qualifiedName);
    if(vcrHref!=null) {
      IResourceFactory pxyFactory = getResourceFactoryManager().getProxyFactory();
      return pxyFactory.createVCR(getConnectionTemplID(), vcrHref, PathEncodingFlag.ENCODED);
    }
    return null;
  } 
  
  public void setPredecessorSet(IVersion[] newPredSet) 
    throws VcmFailure {
    // Replaces the whole predecessor set with the hrefs of the given versions.
    setHrefProperty(DAV.PREDECESSOR_SET.qualifiedName, newPredSet); 
  }

  public boolean isWorkingResource() throws VcmFailure {

    // Skips the superclass check once a positive answer has been cached.
    if(m_isWorkingResource) 
       return true ;

    m_isWorkingResource = super.isWorkingResource() ;
    return m_isWorkingResource ; 

  }

  void markAsWorkingResource() {
    m_isWorkingResource = true ;
  }

  public IWorkingResource getAsWorkingResource() throws VcmFailure {
    return isWorkingResource() ? this : null ;
  }

  public boolean isFile() throws VcmFailure {
    // A file is anything that is not a collection, so this also triggers the resource-type read in
    // isCollection.
    return ! isCollection() ;
  } 



  public IFile getAsFile() throws VcmFailure {
    return isFile() ? this : null; 
  }

  public boolean isCollection() throws VcmFailure {
    // reading the resource type sets the collection flag
    getProperty(DAV.RESOURCETYPE.qualifiedName);
    // Flag 2 is tested only after the property read above, which is what sets it.
    return testFLAG(2);
  }
  
  public VersionRelation[] getPredecessorRelationSet() throws VcmFailure {
    
    ExpandPropertyReport report = new ExpandPropertyReport(getEncodedPath());
    ExpandPropertyDef  incomingRelSet = VersionRelationFactory.expandIncomingRelSet();
    
    // Asks the server to expand the incoming relation set of this resource in one report.
    report.addPropertyExpand(incomingRelSet, null);
		DeltavCommand.execute(getConnectionTemplID(), report);
    
    Iterator relationResourceIt = null;
    // Only the first resource in the response is inspected. If it or its expanded property is
    // missing, an empty array is returned.
    ResourceElement resourceElement = report.getResource(0);

    if (resourceElement != null) {
      PropertyElement expandedProp = resourceElement.getProperty(XCM.INCOMING_RELATION_SET.localName, XCM.NAMESPACE_URI);

      if (expandedProp != null) {
        return VersionRelationFactory.createIncommingRelationSet(getConnectionTemplID(), expandedProp);
      }

    }

    return new VersionRelation[0];
  }

  public boolean markedForDeletion() 
  throws VcmFailure {
    Boolean bool = getPropertyBooleanValue(XCM.DELETED.qualifiedName);
    return (bool != null ? bool.booleanValue() : false);
  } 

  public void setExclusiveCheckout(boolean isExclusive) 
  throws VcmFailure {
    setProperty(XCM.IS_EXCLUSIVE_CHECKOUT.qualifiedName, Converter.booleanToString(isExclusive));
  }

  public boolean hasExclusiveCheckout() 
  throws VcmFailure {
    Boolean bool = getPropertyBooleanValue(XCM.IS_EXCLUSIVE_CHECKOUT.qualifiedName);
    return (bool != null ? bool.booleanValue() : false);
  }

  public IVersion getAsOpenVersion() throws VcmFailure {

    // Each call wraps this resource in a new VersionImpl, and nothing is cached.
    return new VersionImpl(this);
  }

  public String getUpdatedResourceDecodedPath() throws VcmFailure {
    String path = getPropertyHrefValue(DAV.AUTO_UPDATE.qualifiedName);
   
    if(path != null) {
       // A trailing slash is added before decoding only when usePathTrailSlash says so.
       path  = usePathTrailSlash() ?  AbstractResource.ensureTrailSlash(path) : path ; 
       return Encoder.decodePath(path);
    }
    return null ;
  }

  public String getCheckedOutVersionPath() throws VcmFailure {
    return m_checkedOutVersionPath;
  }

  void setCheckedOutVersionPath(String versionPath) {
    m_checkedOutVersionPath = versionPath ;
  }


  static Class workingResourceImplClass;

  static Class iWorkingResourceClass;

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy class lookups
   * need no throws clause.
   */
  static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}
