/*
 * Represents a principal resource on top of CollectionImpl, answering both as a single principal
 * and as a collection of principals. Member listings go through MemberLoader with the principal
 * meta class, either one level or the whole subtree with parent cached properties loaded, which
 * getAllMembersHiearchy then arranges into a MemberTree. Access-control accessors read DAV href
 * properties, and the isPrincipalCollection flag makes paths keep a trailing slash.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IMemberIterator;
import com.dranero.dtr.client.lib.deltavlib.IPrincipal;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.MemberTree;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

class PrincipalImpl extends CollectionImpl implements IPrincipal, IPrincipalCollection {
	
  // initialy assume the resource is not a PrincipalCollection
  private boolean isPrincipalCollection = false;
  
  PrincipalImpl(IConnectionIdentifier connectionID, String path) throws InvalidPathException {
    super(connectionID, path);
  }
  
  /**
   * The field initializer runs only after super() returns, so path setup inside the parent
   * constructor still sees the flag as false; setting the flag and then calling setPath again sets
   * the path while the flag holds its real value.
   */
  PrincipalImpl(IConnectionIdentifier connectionID, String path, boolean isPrincipalCollection) throws InvalidPathException {
    super(connectionID, path);
    this.isPrincipalCollection = isPrincipalCollection;
    setPath(path);
  }
  
  /**
   * Returns an iterator over the initial set of property names to be loaded
   */
  protected IPropertyNameIterator getInitialPropertyNames() {
    return getInitialPropertyNames(IPrincipal.class);
  }

  /**
   * Principal collections always take a trailing slash; other principals defer to the inherited
   * flag test.
   */
  protected boolean usePathTrailSlash() {
    if (isPrincipalCollection)
      return true;
    return testFLAG(2);
  };
  
  public IPrincipal[] listPrincipals() throws VcmFailure {
    // Passes false, where listAllPrincipals passes true and also loads parent cached properties;
    // the cast succeeds only if loadMembers returns an array whose runtime type is IPrincipal[].
    MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_PRINCIPAL, false);
    return (IPrincipal[] ) loader.loadMembers(getConnectionIdentifier());
  }

  //Extensions for Access Control

  public String[] getGroupMemberShips() throws VcmFailure {
    String[] uris = this.getPropertyHrefSetValue(DAV.GROUP_MEMBER_SHIP);
    // The array is cloned so callers cannot change the one the property getter returned; a missing
    // property stays null.
    return uris == null ? null : uris.clone();
  }

  public String[] getAlternateURISet() throws VcmFailure {
    String[] uris = this.getPropertyHrefSetValue(DAV.ALTERNATE_URI_SET);
    return uris == null ? null : uris.clone();
  }

  public String getPrincipalURL() throws VcmFailure {
    return this.getPropertyHrefValue(DAV.PRINCIPAL_URL);
  }

  //real implementations of methods from parent interfaces

  public IPrincipalCollection getAsPrincipalCollection() throws VcmFailure {
    return super.isCollection() ? (IPrincipalCollection) this : null;
  }

  public ICollection getAsCollection() throws VcmFailure {
    if (super.isCollection()) {
      // The path is reset from its encoded form before the object is handed out as a collection;
      // an InvalidPathException here is ignored.
      try { setPath(getEncodedPath()); } catch(InvalidPathException cantHappen) { }
      return this;
    }
    return null;
  }

  public IFusion getAsFusion() throws VcmFailure {
    return null;
  }

  public IFusionMember getAsFusionMember() throws VcmFailure {
    return null;
  }

  public com.dranero.dtr.client.lib.deltavlib.IMemberIterator getAllMembersHiearchy() throws VcmFailure {
    MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_PRINCIPAL, true);
    loader.setLoadParentCachedProperties(true);
    IResource[] members = loader.loadMembers(getConnectionIdentifier());
    // The loader returns a flat array of the whole subtree; MemberTree builds a hierarchy from it
    // and the iterator covers only its top-level members.
    return (new MemberTree(members)).getTopLevelMembers();
  }

  public IPrincipal[] listAllPrincipals() throws VcmFailure {
    MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_PRINCIPAL, true);
    loader.setLoadParentCachedProperties(true);
    return (IPrincipal[]) loader.loadMembers(getConnectionIdentifier());
  }
}
