/*
 * Represents a principal that is also a collection of principals. Group memberships, alternate
 * URIs and the principal URL are read through the inherited href property helpers. Listing uses
 * MemberLoader with the principal meta class, either one level deep or recursively. The recursive
 * variants load each member with the properties this principal's cache control lists.
 * getAllMembersHiearchy then arranges that flat result into a tree through MemberTree.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IMemberIterator;
import com.dranero.dtr.client.lib.deltavlib.IPrincipal;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.MemberTree;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

/**
 * Implementation for the {@link com.dranero.dtr.client.lib.deltavlib.IPrincipal}
 * interface.
 * 
 */
class PrincipalImpl extends CollectionImpl implements IPrincipal,
    IPrincipalCollection
{

  protected IPropertyNameIterator getInitialPropertyNames()
  {
    // The IPrincipal class is looked up by name on first use and kept in iPrincipalClass, and
    // later calls reuse it. When no cached property names are registered for it, an empty iterator
    // is returned so callers need not test for null.
    IPropertyNameIterator propNameIt = AbstractResource.PROPERTY_MANAGER
        .getResourceCachedProperties((iPrincipalClass == null) ?
            (iPrincipalClass = classForName("com.dranero.dtr.client.lib.deltavlib.IPrincipal")) :
              iPrincipalClass);
    
    // If there are no cache properties, let's at least
    // provided an empty PropertyNameIterator.
    if (propNameIt == null)
      return new PropertyNameIterator(new String[]{});
    return propNameIt;
  }

  protected boolean usePathTrailSlash()
  {
    // flag 2: use a trailing slash in the path
    return testFLAG(2);
  }  

  PrincipalImpl(int conTemplID, String href) throws InvalidPathException
  {
    super(conTemplID, href);
  }

  public IPrincipal[] listPrincipals() throws VcmFailure
  {
    MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_PRINCIPAL,
        false);
    // The cast holds because the loader creates its result array with the principal meta class's
    // resource type.
    return (IPrincipal[]) loader.loadMembers(getConnectionTemplID());
  }

  public String[] getGroupMemberShips() throws VcmFailure
  {
    try
    {
      String[] uris = getPropertyHrefSetValue(DAV.GROUP_MEMBER_SHIP.qualifiedName);
      // The array is cloned so callers cannot change the value held for the property. A missing
      // property gives null.
      return (uris != null) ? (String[]) uris.clone() : null;
    }
    catch (Throwable ex) { throw rethrow(ex); }
  }

  public String[] getAlternateURISet() throws VcmFailure
  {
    try
    {
      String[] uris = getPropertyHrefSetValue(DAV.ALTERNATE_URI_SET.qualifiedName);
      return (uris != null) ? (String[]) uris.clone() : null;
    }
    catch (Throwable ex) { throw rethrow(ex); }
  }

  public String getPrincipalURL() throws VcmFailure
  {
    return getPropertyHrefValue(DAV.PRINCIPAL_URL.qualifiedName);
  }

  public IPrincipalCollection getAsPrincipalCollection() throws VcmFailure
  {
    // Returns this object only when it is a collection, otherwise null.
    return super.isCollection()? this : null;
  }

  public ICollection getAsCollection() throws VcmFailure
  {
    if (super.isCollection())
    {
      try
      {
        // Resets the path from its own encoded form. If that is rejected, the old path is kept.
        setPath(getEncodedPath());
      }
      catch (InvalidPathException ex)
      {
        // ignored, the path stays unchanged
      }
      return this;
    }
    return null;
  }

  //IPrincipalCollection
  public IMemberIterator getAllMembersHiearchy() throws VcmFailure
  {
    MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_PRINCIPAL,
        true);
    loader.setLoadParentCachedProperties(true);
    IResource[] members = loader.loadMembers(getConnectionTemplID());
    // The flat array from the infinite-depth load is turned into a tree, and only its top level is
    // returned for iteration.
    return new MemberTree(members).getTopLevelMembers();
  }

  public IPrincipal[] listAllPrincipals() throws VcmFailure
  {
    MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_PRINCIPAL,
        true);
    loader.setLoadParentCachedProperties(true);
    return (IPrincipal[]) loader.loadMembers(getConnectionTemplID());
  }

  /**
   * Lazily resolved IPrincipal class.
   */
  private static Class iPrincipalClass;

  static Class classForName(String className)
  {
    try
    {
      // A missing class becomes NoClassDefFoundError, an Error, so callers need not handle a
      // checked exception.
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Rethrows the given throwable unchanged without wrapping it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased at run time, so the original throwable, checked or not, leaves
    // unchanged. Callers' throws clauses need not name it. The RuntimeException return type only
    // lets callers write throw rethrow(ex).
    throw (T) thrown;
  }

}
