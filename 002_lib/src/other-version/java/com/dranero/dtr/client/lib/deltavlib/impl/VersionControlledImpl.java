/*
 * Client-side proxy for a version-controlled resource that turns checkout, checkin, uncheckout,
 * merge, update and version-control operations into protocol requests, then keeps the locally
 * cached properties in step with the results. Whether the resource is checked in or checked out is
 * read only from the cached DAV:checked-in and DAV:checked-out href properties.
 * getActiveVersionHref prefers checked-in, and isCheckedOut, getCheckedIn and getCheckedOut read
 * the same pair, so state-changing requests rewrite those properties through setActiveVersionHref
 * or the property cache control. localUpdate and its private helpers copy already cached
 * properties from a checked-in version and activity without any server round trip. When a resource
 * is created in another workspace, missing parent collections are created parent-first with MKCOL
 * requests.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IMergePreview;
import com.dranero.dtr.client.lib.deltavlib.IPrincipal;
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
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.util.AutoversionProperty;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ForkPolicyProperty;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MergePreviewEntity;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.MergePreviewReport;
import com.dranero.dtr.client.lib.protocol.requests.dav.MergeRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.UncheckoutRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.UpdateRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionControlRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.util.Iterator;
import java.util.Stack;

class VersionControlledImpl extends FileImpl implements IVersionControlledResource, ICheckedOutResource, ICheckedInResource {
  /**
   * Logging location built from this class's Class object, which is loaded by name once through
   * loadClass and kept in versionControlledImplClass.
   */
  private static final Location LOC = Location.getLocation(VersionControlledImpl.versionControlledImplClass == null
      ? versionControlledImplClass = loadClass("com.dranero.dtr.client.lib.deltavlib.impl.VersionControlledImpl")
      : VersionControlledImpl.versionControlledImplClass);

  /**
   * Response header that names the working resource the server creates when checkout is applied to
   * a version.
   */
  private static final String HEADER_LOCATION     = "Location";

  /**
   * Class objects filled in lazily by the static initializer and by getInitPropertyNames; each
   * stays null until its first use.
   */
  static Class                versionControlledImplClass;
  static Class                versionControlledResourceClass;


  /**
   * Asks the property manager which properties are cached for IVersionControlledResource, so that
   * initialization loads them. A null answer becomes the shared empty iterator, so callers can
   * iterate without a null check.
   */
  protected IPropertyNameIterator getInitPropertyNames() {
    IPropertyNameIterator propNameIt = PROPERTY_MANAGER.getResourceCachedProperties(
        versionControlledResourceClass == null
        ? versionControlledResourceClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource")
        : versionControlledResourceClass);
    if (propNameIt == null) {
      return PropertyNameIterator.EMPTY_ITERATOR;
    }
    return propNameIt;
  }

  /**
   * Returns the HREF (encoded path) of the active version of a version-controlled resource. This is DAV:checked-in if set, otherwise DAV:checked-out.
   * @return the active version HREF, or <tt>null</tt> if neither property is set
   * @throws VcmFailure if a problem occurs in attempting to load the properties<br>
   */
	protected String getActiveVersionHref() throws VcmFailure {
    // Checked-in wins when both are cached. If checked-in holds an href and checked-out holds
    // another, the checked-in href is returned.
    String verHref = getPropertyHrefValue(DAV.CHECKED_IN.qualifiedName);
    if (verHref == null) {
      verHref = getPropertyHrefValue(DAV.CHECKED_OUT.qualifiedName);
    }
    return verHref;
  }

  /**
   * A null href removes both cached values. A non-null href writes only one of the two properties
   * and leaves the other untouched, so checkin clears DAV:checked-out itself afterwards.
   */
  protected final void setActiveVersionHref(String verHref, boolean isCheckin) {
    if (verHref == null) {
      IPropertyCacheControl cacheControl = getPropertyCacheControl();
      cacheControl.clearProperty(DAV.CHECKED_IN.qualifiedName);
      cacheControl.clearProperty(DAV.CHECKED_OUT.qualifiedName);
    }
    else {
      if (isCheckin) {
        setPropertyHrefValue(DAV.CHECKED_IN.qualifiedName, verHref);
      }
      else {
        setPropertyHrefValue(DAV.CHECKED_OUT.qualifiedName, verHref);
      }
    }
  }

  public VersionControlledImpl(int conTemplID, String path) throws InvalidPathException {
    super(conTemplID,path);
  }

  public VersionControlledImpl(FileImpl base) throws InvalidPathException, VcmFailure {
    super(base);
  }

  /**
   * Implements <tt>AbstractResource.onSetNonPrimitiveCachedProperty()</tt> to handle the conversion of property elements containing fork policy information.<br>
   * @param prop the property element whose contents are in scope
   * @return the converted property, if one was created<br>
   */
  public IConvertableCachedObj onSetNonPrimitiveCachedProperty(PropertyElement prop) {
    // Only the DAV checkout-fork and checkin-fork elements are turned into fork-policy cached
    // objects. Every other element returns null, meaning no conversion.
    if ("DAV:".equals(((Element)prop).getNamespaceURI())) {
      if (DAV.CHECKOUT_FORK.localName.equals(((Element)prop).getName())
          || DAV.CHECKIN_FORK.localName.equals(((Element)prop).getName())) {
        return ForkPolicyProperty.getCachedForkPolicy(prop);
      }
    }
    return null;
  }

  /**
   * Converts a version-controlled resource to a collection, if <tt>this</tt> is in fact a collection. Represent <tt>this</tt> as an instance of <tt>ICollection</tt>.<br>
   * @return <tt>this</tt> as an instance of <tt>ICollection</tt>, or <tt>null</tt> if <tt>this</tt> is not a collection
   * @throws VcmFailure if the resource type cannot be determined<br>
   */
  public ICollection getAsCollection() throws VcmFailure {
    // Each call wraps this resource in a new CollectionImpl instead of returning a shared
    // instance.
    if (isCollection()) {
      return new CollectionImpl(this);
    }
    return null;
  }

  /**
   * Implements <tt>IProxy.getVersionHistoryPath()</tt>.<br>
   * @see   #getVersionHistoryEncodedPath()
   */
  public String getVersionHistoryPath() throws VcmFailure {
    // Decodes the cached version-history href. Returns null when the property is absent, and gives
    // the same result as getVersionHistoryDecodedPath.
    String href = getPropertyHrefValue(DAV.VERSION_HISTORY.qualifiedName);
    return href != null ? Encoder.decodePath(href) : null;
  }

  /**
   * Implements <tt>IProxy.getVersionHistoryDecodedPath()</tt>.<br>
   */
  public String getVersionHistoryDecodedPath() throws VcmFailure {
    String href = getPropertyHrefValue(DAV.VERSION_HISTORY.qualifiedName);
    return href != null ? Encoder.decodePath(href) : null;
  }

  /**
   * Implements <tt>IProxy.getVersionHistoryEncodedPath()</tt>.<br>
   * @see   #getVersionHistoryPath()
   */
  public String getVersionHistoryEncodedPath() throws VcmFailure {
    // Raw href exactly as cached, without decoding.
    return getPropertyHrefValue(DAV.VERSION_HISTORY.qualifiedName);
  }

  public IVersionHistory getVersionHistory() throws VcmFailure {
    // Loads the history from the server, keyed by this resource's encoded path.
    return VersionTreeLoader.createHistoryFromVCR(getConnectionTemplID(), getEncodedPath());
  }

  public IVersion getActiveVersion() throws VcmFailure {
    // Whatever getActiveVersionHref returns, including null when neither property is set, is
    // handed to the proxy factory and marked as already encoded.
    IResourceFactory proxyFactory = getResourceFactoryManager().getProxyFactory();
	return proxyFactory.createVersion(getConnectionTemplID(), getActiveVersionHref(),
		PathEncodingFlag.ENCODED);
  }

  /**
   * Sets the DAV:predecessor-set of the version-controlled-resource<br>
   * @param predSet the versions to set as the new predecessors <br>
   */
  public void setPredecessorSet(IVersion[] predSet) throws VcmFailure {
    // Stores the given versions as the href values of DAV:predecessor-set.
    setHrefProperty(DAV.PREDECESSOR_SET.qualifiedName, predSet);
  }

  public int getAutoVersion() throws VcmFailure {
    // A missing auto-version property maps to 0, not to an error.
    IProperty autoversion = getProperty(DAV.AUTO_VERSION.qualifiedName);
    if (autoversion != null) {
      return AutoversionProperty.autoVersionToEnumInt(autoversion);
    }
    else {
      return 0;
    }
  }


  public void setAutoVersion(int autoVersionType) throws VcmFailure {
    // An unknown enum value yields no property and raises VcmFailure before anything is sent.
    IProperty autoVersionProp = AutoversionProperty.getAutoVersionFromEnumInt(autoVersionType);
    if (autoVersionProp != null) {
      setProperties( new IProperty[] { autoVersionProp });
    }
    else {
      throw new VcmFailure("Invalid auto-version type");
    }
  }

  // ---- IVersionControlledResource methods ----  //

  public String[] merge(IResource mergeSource, int flags) throws VcmFailure {
    // Flag bit 2 prohibits auto-merge and bit 1 prohibits auto-checkout, so flags 3 sets both.
    // When the source is an activity, the request also asks the server to check that activity in.
    if (mergeSource == null)
      throw new NullPointerException();
    MergeRequest merge = new MergeRequest(getEncodedPath(),mergeSource.getEncodedPath());
    if ( (flags & 2) != 0 )
      merge.prohibitAutoMerge(true);
    if ( (flags & 1) != 0 )
      merge.prohibitAutoCheckout(true);
    if (mergeSource instanceof IActivity)
      merge.checkinActivity(true);
    executeRequest(merge);
    // Copies the path of each resource in the multistatus response into an array sized by
    // countResources. A response with no resources gives an empty array, never null.
    MultiStatusEntity entity = (MultiStatusEntity)((RequestBase) merge).getResponseEntity();
    int size = entity.countResources();
    if (size > 0) {
      String[] targetHrefs = new String[size];
      Iterator resources = entity.getResources();
      int i = 0;
      while (resources.hasNext()) {
        ResourceElement nextRes = (ResourceElement)resources.next();
        targetHrefs[i] = nextRes.getPath();
        ++i;
      }
      return targetHrefs;
    }
    return new String[0];
  }

  public IMergePreview mergePreview(IResource mergeSource) throws VcmFailure {
    if (mergeSource == null)
      throw new NullPointerException();
    // Sends a merge-preview report without changing anything and wraps the response entity in a
    // MergeImpl bound to this connection template.
    MergePreviewReport mergePrev = new MergePreviewReport(getEncodedPath(), mergeSource.getEncodedPath());
    executeRequest(mergePrev);
    return new MergeImpl(getConnectionTemplID(), (MergePreviewEntity) ((RequestBase) mergePrev).getResponseEntity());
  }

  /**
   * Returns the resource that reflects a new version of a version-controlled-resource to which changesets may be committed (checked-in via a CHECKIN method)<br>
   * @return the checked-out resource (if one exists, null otherwise)<br>
   */
  public IVersion getCheckedOut() throws VcmFailure {
    // Because the active href prefers checked-in, this returns null for a checked-in resource even
    // though an active href exists.
    String verHref = getActiveVersionHref();
    if (!isCheckedOut() || verHref == null) {
      return null;
    }
    else {
      IResourceFactory proxyFactory = getResourceFactoryManager().getProxyFactory();
      return proxyFactory.createVersion(getConnectionTemplID(), verHref, PathEncodingFlag.ENCODED);
    }
  }

  /**
   * Implements <tt>IVersionControlledResource.getPredecessorSet()</tt>.<br>
   */
  public IVersion[] getPredecessorSet() throws VcmFailure {
    // These version-set lookups pass bare local property names to the associated-resource factory
    // rather than the qualified DAV names used elsewhere.
    return expandVersionProperty("predecessor-set");
  }

  /**
   * Implements <tt>IVersionControlledResource.getCheckinFork()</tt>.<br>
   * @see   #setCheckinFork(int)
   */
  public int getCheckinFork() throws VcmFailure {
    // The policy is taken from the element name of the property's first child. A missing property,
    // or one with no child, defaults to 1.
    IProperty fork = getProperty(DAV.CHECKIN_FORK.qualifiedName);
    if ( fork != null && fork.getFirstChild() != null) {
      String forkPolicyName = fork.getFirstChild().getName();
      return ForkPolicyProperty.getForkPolicyIntEnumByName(forkPolicyName);
    }
    else {
      return 1;
    }
  }

  /**
   * Implements <tt>IVersionControlledResource.setCheckinFork()</tt>.<br>
   * @see   #getCheckinFork()
   */
  public void setCheckinFork(int forkType) throws VcmFailure {
    // The enum value is checked before any property is built, so an invalid value sends nothing.
    String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum(forkType);
    if (forkTypeName == null) {
      throw new VcmFailure("Invalid checkin fork type");
    }
    IMutableProperty forkTypeProp = PROPERTY_FACTORY.createProperty(DAV.CHECKIN_FORK.namespacePrefix,
                                                                    DAV.CHECKIN_FORK.localName);
    forkTypeProp.setValue(forkTypeName);
    setProperties(new IProperty[] { forkTypeProp });
  }

  public void setCheckOutFork(int forkType) throws VcmFailure {
    // Mirror of setCheckinFork, writing DAV:checkout-fork instead.
    String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum(forkType);
    if (forkTypeName == null) {
      throw new VcmFailure("Invalid checkout fork type");
    }
    IMutableProperty forkTypeProp = PROPERTY_FACTORY.createProperty(DAV.CHECKOUT_FORK.namespacePrefix,
                                                                    DAV.CHECKOUT_FORK.localName);
    forkTypeProp.setValue(forkTypeName);
    setProperties(new IProperty[] { forkTypeProp });
  }

  public int getCheckoutFork() throws VcmFailure {
    // Same reading rule as getCheckinFork: first child's element name, otherwise 1.
    IProperty fork = getProperty(DAV.CHECKOUT_FORK.qualifiedName);
    if ( fork != null && fork.getFirstChild() != null) {
      String forkPolicyName = fork.getFirstChild().getName();
      return ForkPolicyProperty.getForkPolicyIntEnumByName(forkPolicyName);
    }
    else {
      return 1;
    }
  }

  /**
   * Resolved from the merge-set property through the associated-resource factory.
   */
  public IVersion[] getMergeSet() throws VcmFailure {
    return expandVersionProperty("merge-set");
  }

  /**
   * Resolved from the auto-merge-set property in the same way.
   */
  public IVersion[] getAutoMergeSet() throws VcmFailure {
    return expandVersionProperty("auto-merge-set");
  }

  public void confirmMerge() {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Returns the activities associated with a checked-in or checked-out resource.<br>
   * @return array of activities in <tt>this</tt>'s activity set
   * @throws VcmFailure for reasons such as problems communicating with the VCM server<br>
   */
  public IActivity[] getActivitySet() throws VcmFailure {
    // Each activity is built from the hrefs referenced by DAV:activity-set.
    IAssociatedResourceFactory factory = getResourceFactoryManager().getAssocFactory();
    return factory.createActivitiesFromReference(this, DAV.ACTIVITY_SET.qualifiedName);
  }

  public void setUnreserved(boolean unreserved) throws VcmFailure {
    // The flag is stored as its string form through Converter.
    setProperty(DAV.UNRESERVED.qualifiedName,
    	Converter.booleanToString(unreserved));
  }

  public boolean getUnreserved() throws VcmFailure {
    // An absent or unknown property reads as false.
    Boolean bool = getPropertyBooleanValue(DAV.UNRESERVED.qualifiedName);
    return bool != null ? bool.booleanValue() : false;
  }

  /**
   * Executes a check-in operation by sending a CHECKIN request. On success, this object is updated to reference the newly created version as DAV:checked-in.<br>
   * @param flags a bitmask: 2 allows forks, 1 keeps the resource checked out<br>
   * @throws VcmFailure if the request fails
   * @see   #getCheckinFork()
   * @see   #setCheckinFork(int)
   */
  public void checkin(int flags) throws VcmFailure {
    // The request is addressed to this resource's encoded path, and the flags are mapped onto the
    // request before it is sent.
    CheckinRequest ci = new CheckinRequest(getEncodedPath());
    ci.setAllowForks((flags & 2) != 0);
    ci.setKeepCheckedOut((flags & 1) != 0);
    executeRequest(ci);
    // The new version href from the response becomes the cached checked-in value, and checked-out
    // is then cleared so isCheckedOut reports false. This also happens when flag 1 asks the server
    // to keep the resource checked out.
    setActiveVersionHref(ci.getNewVersion(), true);
    getPropertyCacheControl().clearProperty(DAV.CHECKED_OUT.qualifiedName);
  }

  /**
   * Converts a checked-out resource to a checked-in resource. Sends an UNCHECKOUT request<br>
   * @throws VcmFailure if a communication error occurs or if this operation is not supported by the resource type
   * @see   #checkin(int)
   */
  public void uncheckout() throws VcmFailure {
    // After UNCHECKOUT, the current active href (checked-in if cached, otherwise checked-out) is
    // written back as the checked-in value.
    UncheckoutRequest uncheckoutRequest = new UncheckoutRequest(getEncodedPath());
    executeRequest(uncheckoutRequest);
    setActiveVersionHref(getActiveVersionHref(), true);
  }

  public ICheckedOutResource checkout(IActivity[] activities, int flags) throws VcmFailure {
	// Activity hrefs are gathered first. A null array means no activity set is added to the
	// request.
	String[] activityHrefs = null;
	if (activities != null) {
      activityHrefs = new String[activities.length];
      for (int i = 0; i < activityHrefs.length; ++i) {
        activityHrefs[i] = activities[i].getEncodedPath();
      }
	}
    CheckoutRequest co = new CheckoutRequest(getEncodedPath());
    if (activities != null) {
      co.addActivitySet(activityHrefs);
    }
    // Flag bits: 1 unreserved, 2 apply to version, 4 allow forks, 8 create a new activity, 0x10
    // exclusive. For example, flags 0x12 checks out exclusively and applies to the version.
    co.setAllowForks((flags & 4) != 0);
    co.setApplyToVersion((flags & 2) != 0);
    co.setCreateNewActivity((flags & 8) != 0);
    co.setCheckoutUnreserved((flags & 1) != 0);
    co.setCheckoutExclusive((flags & 0x10) != 0);
    IResponse response = executeRequest(co);
    String checkedOutVersionPath = co.getCheckedoutVersionURL();
    // When applied to a version, the server creates a separate working resource whose URL is read
    // from the Location header. That proxy receives the checked-out version URL and is returned in
    // place of this resource.
    if ((flags & 2) != 0) {
      String wrUrl = response.getHeaderValue(HEADER_LOCATION);
      IResourceFactory pxyFactory = getResourceFactoryManager().getProxyFactory();
      IWorkingResource workingResource = pxyFactory.createWorkingResource(getConnectionTemplID(), wrUrl,
          PathEncodingFlag.ENCODED);
      ((WorkingResourceImpl)workingResource).setCheckedOutVersionPath(checkedOutVersionPath);
	  ((WorkingResourceImpl)workingResource).markAsWorkingResource();
      return workingResource;
    }
    else {
      // Otherwise this resource is the checked-out one. If checked-in was never loaded, its own
      // path is cached as checked-out; if it was, the checked-in value is dropped. After that,
      // both cached values are removed.
      if (!isPropertyInitialized(DAV.CHECKED_IN.qualifiedName)){
      	setPropertyHrefValue(DAV.CHECKED_OUT.qualifiedName, getEncodedPath());
      }else{
      	getPropertyCacheControl().clearProperty(DAV.CHECKED_IN.qualifiedName);
      }
      setActiveVersionHref(null, true);
      return this;
    }
  }

  /**
   * @return true if this resource is a checked-out resource false if it is a
   * checked-in resource
   * @throw VcmFailure if a communication error occurs
   */
  public boolean isCheckedOut() throws VcmFailure {
    // Reports checked out only when checked-in is unloaded or has no href and a checked-out href
    // exists. A cached checked-in href always yields false.
    if (!isPropertyInitialized(DAV.CHECKED_IN.qualifiedName) || getPropertyHrefValue(DAV.CHECKED_IN.qualifiedName) == null){
      return getPropertyHrefValue(DAV.CHECKED_OUT.qualifiedName) != null;
    }else{
      return false;
    }
  }

  public boolean isCheckedIn() throws VcmFailure {
      // Any cached checked-in href counts, whatever the checked-out property holds.
      return (getPropertyHrefValue(DAV.CHECKED_IN.qualifiedName) != null);
  }

  public ICheckedOutResource getAsCheckedOut() throws VcmFailure {
    // Returns this resource itself, not a copy, when it is checked out.
    return isCheckedOut() ? this : null;
  }

  public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
    return this;
  }

  /**
   * @return the version in a version controlled resource
   */
  public IVersion getCheckedIn() throws VcmFailure {
    String verHref = getActiveVersionHref();
    // Returns null for a checked-out resource, and also when neither href is cached.
    if (isCheckedOut() || verHref == null) {
      return null;
    }
    else {
      IResourceFactory factory = getResourceFactoryManager().getProxyFactory();
      return factory.createVersion(getConnectionTemplID(), verHref, PathEncodingFlag.ENCODED);
    }
  }

  /**
   * Updates an existing version-controlled resource (<tt>this</tt>) to the given version by sending an UPDATE request and reinitializing from the response<br>
   * @param ver the version to update to<br>
   * @throws VcmFailure if the request fails or the response contains no resource<br>
   */
  public void update(IVersion ver) throws VcmFailure {
    // Sends UPDATE and reinitializes this proxy from the first resource in the response. A
    // response that carries no resource is reported as a failure.
    UpdateResponseLoader loader = new UpdateResponseLoader(new UpdateRequest(getEncodedPath(), ver.getEncodedPath()));
    loader.execute(getConnectionTemplID());
    if (loader.hasMoreResources()) {
      initialize(loader);
    }
    else {
      throw new VcmFailure("Failed to update resource from repository ");
    }
  }

  public ICheckedInResource getAsCheckedIn() throws VcmFailure {
    if (isCheckedIn()) {
      return this;
    }
    return null;
  }

  /**
   * Creates a new version-controlled resource in the destination workspace at the same workspace-relative path as <tt>this</tt>, linked to the specified version. Missing parent collections are created first.<br>
   * @param destination the target workspace<br>
   * @param selected the version that will be linked to the newly created resource<br>
   * @return the newly created <tt>VCR</tt><br>
   * @throws VcmFailure for problems in communications with the VCM
   */
  public IVersionControlledResource createNewFromVersionHistory(IWorkspace destination, IVersion selected) throws VcmFailure {
    if (destination == null || selected == null)
      throw new NullPointerException();
    // For example, workspace "/ws" and path "/ws/dir/f.txt" give "/dir/f.txt". If the path does
    // not start with the workspace href, "/other/dir/f.txt" is cut at its second slash, which also
    // gives "/dir/f.txt".
    String myWorkspacePath = getWorkspaceHref();
    String wsRelPath = getEncodedPath();
    // Strip the workspace part from the full path.
    if (wsRelPath.startsWith(myWorkspacePath))
      wsRelPath = wsRelPath.substring(myWorkspacePath.length());
    else {
      // Otherwise cut everything before the first slash after the leading one.
      int pos = wsRelPath.indexOf('/', 1);
      if (pos > 0)
        wsRelPath = wsRelPath.substring(pos, wsRelPath.length());
    }
    // Only a non-root parent needs collections created under the destination workspace.
    String parentPath = PathUtil.getParentPath(wsRelPath);
    if (!parentPath.equals("/"))
      makeCollectionPath(destination.getEncodedPath(), parentPath);
    StringBuffer newVcrPathBuf = new StringBuffer(destination.getEncodedPath());
    // Drops the destination's last character, a trailing slash, before appending the relative
    // path, so "/dest/" plus "/dir/f.txt" becomes "/dest/dir/f.txt".
    newVcrPathBuf.setLength(newVcrPathBuf.length() -1);
    newVcrPathBuf.append(wsRelPath);
    String newVcrPath = newVcrPathBuf.toString();
    VersionControlRequest vcrReq = new VersionControlRequest(newVcrPath, selected.getEncodedPath());
    // VERSION-CONTROL creates the new resource at that path, bound to the selected version.
    executeRequest(vcrReq);
    // Rewrites this resource's own active href as checked-out, then raises IllegalStateException
    // if this resource has no active version.
    setActiveVersionHref(getActiveVersionHref(), false);
    if (getActiveVersionHref() == null)
      throw new IllegalStateException();
    IResourceFactory proxyFactory = getResourceFactoryManager().getProxyFactory();
    // The returned proxy addresses the newly created path, not this resource.
    return proxyFactory.createVCR(getConnectionTemplID(), newVcrPath, PathEncodingFlag.ENCODED);
  }

  private IVersion[] expandVersionProperty(String propertyName) throws VcmFailure {
    // Shared lookup for the version-set getters through the associated-resource factory.
    IAssociatedResourceFactory factory = getResourceFactoryManager().getAssocFactory();
    return factory.createVersionsFromReference(this, propertyName);
  }

  /**
   * Creates every missing collection along targetPath under parentPath. An empty target, or just
   * "/", returns at once without sending anything.
   */
  private void makeCollectionPath(String parentPath, String targetPath) throws VcmFailure {
    String subPath = targetPath;
    String localParent = parentPath;
    if (parentPath.endsWith("/"))
      localParent = parentPath.substring(0, parentPath.length()-1);
    int endPos = targetPath.length()-1;
    if (targetPath.endsWith("/"))
      --endPos;
    if (endPos < 0)
      return;
    Stack elementsToCreate = new Stack();
    // Walks upward one segment at a time. For targetPath "/a/b/" it tries "/a/b" and then "/a",
    // and stops when the only slash left is the leading one.
    while ((endPos = subPath.lastIndexOf('/')) > 0) {
      subPath = subPath.substring(0,endPos);
      MkColRequest mkcol = new MkColRequest(new StringBuffer().append(localParent).append(subPath).toString());
      // Sent unchecked so that the status can be inspected here. 409 means a parent is still
      // missing, so the path is saved for later, while 405 means the collection already exists.
      IResponse response = DeltavCommand.uncheckedExecute(getConnectionTemplID(),mkcol);
      // Parent collection is missing; create this one after its parents.
      if (response.getStatus() == 409)
        elementsToCreate.push(((RequestBase) mkcol).getPath());
      // 405: collection already exists.
      else if (response.getStatus() != 405 && !DeltavCommand.isStatusSuccess(response.getStatus()))
        throw new VcmFailure(response.getStatusDescription(),response.getStatus());
    }
    // Paths were pushed deepest first, so popping creates the shallowest first. If both "/a/b" and
    // "/a" got 409, "/a" is created before "/a/b". Any failure stops the remaining creations.
    while (!elementsToCreate.empty()) {
      String collectionPath = (String)elementsToCreate.pop();
      MkColRequest mkcol = new MkColRequest(collectionPath);
      IResponse response = executeRequest(mkcol);
      if (!DeltavCommand.isStatusSuccess(response.getStatus()))
        throw new VcmFailure(response.getStatusDescription(),response.getStatus());
    }
  }

  // A version-controlled resource is never a working resource.
  public IWorkingResource getAsWorkingResource() throws VcmFailure {
    return null;
  }

  public boolean isWorkingResource() throws VcmFailure {
    return false;
  }

  public Boolean isCheckedOutByOthers() throws VcmFailure {
    // Null when the foreign-checkout property is not known, rather than false.
    return getPropertyBooleanValue(XCM.HAS_FOREIGN_CHECKOUT.qualifiedName);
  }

  public String[] getOtherCheckoutersDisplayNames() throws VcmFailure {
    // Expands the foreign checkouters but fetches only their display names. Returns null when the
    // expander loads nothing.
    PropertyExpander expander = new SelectivePropertyExpander(
        getEncodedPath(),
        XCM.FOREIGN_CHECKOUTERS.qualifiedName,
        new String[] { DAV.DISPLAYNAME.qualifiedName },
        ResourceMetaClass.MC_PRINCIPAL);
    IResource[] checkouters = expander.loadResources(this.getConnectionTemplID());
    if (checkouters != null) {
      String[] displaynames = new String[checkouters.length];
      for (int i = 0; i < displaynames.length; ++i)
        displaynames[i] = checkouters[i].getDisplayName();
      return displaynames;
    }
    else return null;
  }

  public IPrincipal[] getOtherCheckouters() throws VcmFailure {
    // Loads the full principal resources referenced by the foreign-checkouters property.
    PropertyExpander propExpander = new PropertyExpander(
        getEncodedPath(),
        XCM.FOREIGN_CHECKOUTERS.qualifiedName,
        ResourceMetaClass.MC_PRINCIPAL);
    return (IPrincipal [])propExpander.loadResources(getConnectionTemplID());
  }

  /**
   * Implements <tt>IVersionControlledResource.localUpdate()</tt>.<br>
   */
  public void localUpdate(IVersion checkedInVersion, boolean isFirstVersion,
                          IActivity checkedInActivity) throws VcmFailure {
    if (checkedInVersion == null || checkedInActivity == null)
      throw new NullPointerException();
    // A first or deleted version also takes the path, the activity's workspace, a creation date
    // equal to the version's last-modified date, and a false foreign-checkout flag.
    boolean isDeletedVersion = checkedInVersion.markedAsDeleted();
    if (isFirstVersion || isDeletedVersion) {
      syncProperty(checkedInVersion, XCM.PATH.qualifiedName, true);
      syncProperty(checkedInActivity, DAV.WORKSPACE.qualifiedName, false);

      IProperty wsProperty = tryGetPropertyFromCache(checkedInVersion, DAV.GETLASTMODIFIED.qualifiedName);
      if (wsProperty != null) {
        setPropertyStringValue(DAV.CREATIONDATE.qualifiedName, wsProperty.getValue());
      }

      setPropertyStringValue(XCM.HAS_FOREIGN_CHECKOUT.qualifiedName, Converter.booleanToString(false));
    }
    // The exclusive checkout is cached as not found after every local checkin update.
    setPropertyNotFound(XCM.EXCLUSIVE_CHECKOUT.qualifiedName);

    // These three are copied only if this resource has not already loaded them. If the source
    // lacks them, the local value is cleared.
    syncProperty(checkedInVersion, DAV.CREATOR_DISPLAYNAME.qualifiedName, false);
    syncProperty(checkedInVersion, DAV.RESOURCETYPE.qualifiedName, false);
    syncProperty(checkedInVersion, XCM.OID.qualifiedName, false);

    // The last-modified date comes from the activity. The remaining properties are copied from the
    // version and overwrite any value already loaded.
    syncProperty(checkedInActivity, DAV.GETLASTMODIFIED.qualifiedName, true);
    syncProperty(checkedInVersion, DAV.GETCONTENTLENGTH.qualifiedName, true);
    syncProperty(checkedInVersion, DAV.GETCONTENTTYPE.qualifiedName, true);
    syncProperty(checkedInVersion, DAV.DISPLAYNAME.qualifiedName, true);
    syncProperty(checkedInVersion, DAV.GETETAG.qualifiedName, true);
    syncProperty(checkedInVersion, XCM.DELETED.qualifiedName, true);
    // Finally the version is recorded locally as DAV:checked-in, so isCheckedIn becomes true with
    // no request.
    setCheckedInVersion(checkedInVersion);
  }

  public void localExlusiveCheckoutUpdate(String activityDecodedPath) {
    // A null path is cached as not found. Otherwise the decoded path is encoded and stored as the
    // href.
    if (activityDecodedPath == null) {
      setPropertyNotFound(XCM.EXCLUSIVE_CHECKOUT.qualifiedName);
    }
    else {
      setPropertyHrefValue(XCM.EXCLUSIVE_CHECKOUT.qualifiedName, Encoder.encodePath(activityDecodedPath));
    }
  }

  public String getExclusiveCheckoutActivityLockPath() throws VcmFailure {
    // Decoded form of the exclusive-checkout href, or null when none is cached.
    String activityHref = getPropertyHrefValue(XCM.EXCLUSIVE_CHECKOUT.qualifiedName);
    return activityHref == null ? null : Encoder.decodePath(activityHref);
  }

  private void setCheckedInVersion(IVersion activeVersion) {
    // Builds a DAV:checked-in element with one href child and status 200, then stores it only in
    // the local cache.
    PropertyElement propertyElement = new PropertyElement(DAV.CHECKED_IN.qualifiedName, "DAV:");
    Element href = new Element(DAV.HREF.qualifiedName, "DAV:", activeVersion.getEncodedPath());
    href.setValue(activeVersion.getEncodedPath());
    propertyElement.addChild(href);
    propertyElement.setStatusCode(200);
    localSetProperty(propertyElement);
  }

  private boolean syncProperty(IResource fromResource, String qualifiedName, boolean resetInitialized) {
    // Returns true only when the value was copied. If the source has not cached the property, the
    // local value is cleared even when resetInitialized is false. If it is already loaded and no
    // reset is asked for, it is kept.
    IProperty property = tryGetPropertyFromCache(fromResource, qualifiedName);
    if (property != null) {
      PropertyElement propertyElement =
          DataUtil.apiToProtocolProperty(property, null);
      if (!resetInitialized && isPropertyInitialized(qualifiedName)) {
        return false;
      }
      localSetProperty(propertyElement);
      return true;
    }
    getPropertyCacheControl().clearProperty(qualifiedName);
    return false;
  }

  private void setPropertyNotFound(String propertyName) {
    // A 404 status caches the property as known to be absent instead of leaving it unloaded.
    PropertyElement property =
        new PropertyElement(propertyName, PropertyUtil.getNamespaceURI(propertyName));
    property.setStatusCode(404);
    localSetProperty(property);
  }

  private static IProperty tryGetPropertyFromCache(IResource fromResource, String propertyName) {
    // State 1: the property is set in the cache
    if (1 == fromResource.getPropertyCacheControl().getPropertyState(propertyName)) {
      try {
        // Reading an already cached property is expected not to fail, so a VcmFailure here becomes
        // an IllegalStateException naming the property and the resource path.
        return fromResource.getProperty(propertyName);
      }
      catch (VcmFailure vcmFailure) {
        throw new IllegalStateException(propertyName + " property must have been initialized in resource: " +
            fromResource.getEncodedPath());
      }
    }
    // Any state other than cached gives null, which makes syncProperty clear the local value.
    return null;
  }

  static Class loadClass(String className) {
    // Turns ClassNotFoundException into NoClassDefFoundError, so static initializers can call this
    // without handling a checked exception.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
