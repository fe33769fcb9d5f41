package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ForkPolicyProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;

/**
 * Implements IWorkingResource. An instance that is not a working resource
 * is treated as a created resource. See also {@link #markAsWorkingResource()}.
 */
class WorkingResourceImpl
    extends ActivityContentMemberImpl
    implements IWorkingResource, ICreatedResource
{
    /** The path of the checked out version, if it has been set. */
    private String m_checkedOutVersionPath = null;
    /** is a working resource ?*/
    private boolean m_isWorkingResource = false;

    /**
     * Access to the generic resource constructors.
     */
    WorkingResourceImpl(IConnectionIdentifier connectionID, String encodedPath) throws InvalidPathException
    {
        super(connectionID, encodedPath);
    }

    /**
     * Constructor for wrapping a cached resource.
     *
     * @param resource the resource to be wrapped.
     */
    WorkingResourceImpl(ActivityContentMemberImpl resource)
    {
        super(resource);
    }

    /**
     * Constructor for wrapping a cached resource.
     *
     * @param resource the resource to be wrapped.
     */
    WorkingResourceImpl(FusionMemberImpl resource)
    {
        super(resource);
    }

    /**
     * Returns the initial property names for {@link IWorkingResource}.
     * @return A unique set of property names.
     */
    protected IPropertyNameIterator getInitialPropertyNames()
    {
        return getInitialPropertyNames(IWorkingResource.class);
    }


    /**
     * Called after a cached property has been set. Converts the DAV checkout-fork
     * and checkin-fork properties into a cached fork policy object.
     * @param property  - the property that is to be converted.
     * @return the converted property, or null for any other property.
     */
    public IConvertableCachedObj onSetNonPrimitiveCachedProperty(PropertyElement property)
    {
        String name = property.getName();
        String ns = property.getNamespaceURI();
        // Both the local name and the DAV: namespace must match. A property with the same local
        // name in another namespace is not converted, and null is returned.
        if ((DAV.CHECKOUT_FORK.localName.equals(name) ||
            DAV.CHECKIN_FORK.localName.equals(name)) &&
            "DAV:".equals(ns)
            )
            return ForkPolicyProperty.getCachedForkPolicy(property);

        return null;
    }


	/**
	 * Returns the version resource this working resource is checked out of.
	 * @return The version or null.
	 */
    public IVersion getCheckedOut() throws VcmFailure
    {
        return (IVersion)getResource(DAV.CHECKED_OUT, ResourceMetaClass.MC_VERSION);
    }


    public String getXCMPath() throws VcmFailure
    {
        return getPropertyStringValue(XCM.PATH);
    }

    public String getXCMDecodedPath() throws VcmFailure
    {
        return getPropertyStringValue(XCM.PATH);
    }

    public String getXCMEncodedPath() throws VcmFailure
    {
        String path = getPropertyStringValue(XCM.PATH);
        // A missing xcm:path stays null instead of being encoded.
        return path!=null ? Encoder.encodePath(path) : null;
    }

	/**
	 * Returns the predecessor version set of this resource.
	 */
    public IVersion[] getPredecessorSet() throws VcmFailure
    {
        return (IVersion[]) getResources(DAV.PREDECESSOR_SET, ResourceMetaClass.MC_VERSION, true);
    }

	/**
	 * Returns the fork type for a checkin operation.
	 * If the property is not set, 1 is returned.
	 * @return The fork policy as an int enum of {@link ForkPolicyProperty}.
	 */
    public int getCheckinFork() throws VcmFailure
    {
        IProperty fork = getProperty(DAV.CHECKIN_FORK.qualifiedName);
        // A missing property or one without a child element yields the default 1. Otherwise the
        // first child's element name is the policy name.
        if (fork!=null && fork.getFirstChild()!=null) {
            String forkPolicyName = fork.getFirstChild().getName();
            return ForkPolicyProperty.getForkPolicyIntEnumByName(forkPolicyName);
        }
        return 1;
    }

	/**
	 * Sets the forking policy for checkin.
	 * @param forkType The forking policy as an int enum of {@link ForkPolicyProperty}
	 * @throws VcmFailure if the fork type is invalid.
	 */
    public void setCheckinFork(int forkType) throws VcmFailure
    {
        String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum(forkType);
        // Unknown int values are rejected before any property is built, so nothing is written.
        if (forkTypeName == null)
        	throw new VcmFailure("Invalid checkin fork type");
        IMutableProperty forkTypeProp = AbstractResource.PROPERTY_FACTORY.createProperty(DAV.CHECKIN_FORK.namespacePrefix,
                                                                        DAV.CHECKIN_FORK.localName);
        forkTypeProp.setValue(forkTypeName);
        setProperties(new IProperty[] { forkTypeProp });
    }

	/**
	 * Returns the fork type for a checkout operation.
	 * If the property is not set, 1 is returned.
	 * @return The fork policy as an int enum of {@link ForkPolicyProperty}.
	 */
    public int getCheckoutFork() throws VcmFailure
    {
        IProperty fork = getProperty(DAV.CHECKOUT_FORK.qualifiedName);
        // Same rule as getCheckinFork(): no property or no child element gives 1.
        if (fork!=null && fork.getFirstChild()!=null) {
            String forkPolicyName = fork.getFirstChild().getName();
            return ForkPolicyProperty.getForkPolicyIntEnumByName(forkPolicyName);
        }
        return 1;
    }

    /**
     * Returns the set of versions that this resource is merged with.
     * @return An array with versions, maybe empty.
     */
    public IVersion[] getMergeSet() throws VcmFailure
    {
        return (IVersion[]) getResources(DAV.MERGE_SET, ResourceMetaClass.MC_VERSION, true);
    }

    /**
     * Returns the set of versions that this resource is merged with automatically.
     * @return An array with versions, maybe empty.
     */
    public IVersion[] getAutoMergeSet() throws VcmFailure
    {
        return (IVersion[]) getResources(DAV.AUTO_MERGE_SET, ResourceMetaClass.MC_VERSION, true);
    }

    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException Always.
     */
    public void confirmMerge()
    {
        throw new UnsupportedOperationException("not imlemented");
    }

    /**
     * Returns the activities that this working resource is included in.
     * @return An array with activities (maybe empty).
     */
    public IActivity[] getActivitySet() throws VcmFailure
    {
        return (IActivity[]) getResources(DAV.ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY, true);
    }

    /**
     * Sets the new value for the unreserved property of this working resource.
     * @param unreserved The new value of the unreserved property.
     */
    public void setUnreserved(boolean unreserved) throws VcmFailure
    {
        setProperty(DAV.UNRESERVED, Converter.booleanToString(unreserved));
    }

    /**
     * Returns the value of the unreserved property of this working resource.
     * @return The value of the unreserved property of this working resource.
     */
    public boolean getUnreserved() throws VcmFailure
    {
        Boolean bool = getPropertyBooleanValue(DAV.UNRESERVED);
        // An absent or unparsable property counts as false.
        return bool!=null ? bool.booleanValue() : false;
    }

	/**
	 * Executes a checkin.
	 *
	 * @param flags bit 1 keeps the resource checked out, bit 2 allows forks.
	 * @throws VcmFailure if the checkin request fails.
	 */
    public void checkin(int flags) throws VcmFailure
    {
        CheckinRequest ci = new CheckinRequest(getEncodedPath());
        // Flags are bit masks. For example, flags 3 allows forks and keeps the resource checked
        // out, flags 2 only allows forks, and 0 sets neither.
        ci.setAllowForks((flags & 2) != 0);
        ci.setKeepCheckedOut((flags & 1) != 0);
        executeRequest(ci);
    }

	/**
	 * Like <code>this.remove()</code>
	 *
	 * @throws VcmFailure
	 */
    public void uncheckout() throws VcmFailure
    {
        // Undoing the checkout deletes the working resource itself.
        remove();
    }

    public IVersionControlledResource getUpdatedResource() throws VcmFailure
    {
        return (IVersionControlledResource)getResource(DAV.AUTO_UPDATE, ResourceMetaClass.MC_VCR);
    }

    public void setPredecessorSet(IVersion[] newPredSet) throws VcmFailure
    {
        setHrefProperty(DAV.PREDECESSOR_SET, newPredSet);
    }

    public boolean isWorkingResource() throws VcmFailure
    {
        // Only a true result is cached. A false answer is asked of the superclass again on every
        // call, so a later change is still seen. Once markAsWorkingResource() has run, this always
        // returns true.
        if (m_isWorkingResource)
            return true;
        m_isWorkingResource = super.isWorkingResource();
        return m_isWorkingResource;
    }

    /**
     * Marks this resource as a working resource, so that {@link #isWorkingResource()}
     * returns true without further checks.
     */
    void markAsWorkingResource()
    {
        m_isWorkingResource = true;
    }

    public IWorkingResource getAsWorkingResource() throws VcmFailure
    {
        return isWorkingResource() ? this : null;
    }

    public boolean isFile() throws VcmFailure
    {
        // Anything that is not a collection counts as a file. This includes a resource whose
        // resource type could not be loaded.
        return !isCollection();
    }

    public IFile getAsFile() throws VcmFailure
    {
        return isFile() ? this : null;
    }

    public boolean isCollection() throws VcmFailure
    {
        // loads the resource type so that the collection flag is set
        getProperty(DAV.RESOURCETYPE.qualifiedName);
        return testFLAG(2);
    }

    /**
     * Returns the predecessor version relation set of this resource.
     */
    public VersionRelation[] getPredecessorRelationSet() throws VcmFailure
    {
        // expand the version relation set into a resource array
        IExpandPropertyReport expandPropertyReport = XcmReportFactory.getInstance().createExpandPropertyReport();
        expandPropertyReport.add(VersionRelationImpl.getExpandPropertyReportForRelationSet());
        // The report must run before getResources(). The relation set read below is the one this
        // report filled into the cache.
        expandPropertyReport.checkedExecute(this);

        // retrieve the plain VCRs from the "cache"
        IVersionRelation[] versionRelationResources = (IVersionRelation[])getResources(XCM.INCOMING_RELATION_SET , ResourceMetaClass.MC_VERSIONRELATION);
        VersionRelation[] versionRelations = new VersionRelation[versionRelationResources.length];
        for (int i=0; i<versionRelationResources.length; ++i)
        {
            // Assumes every cached relation resource is a VersionRelationImpl; any other type
            // throws ClassCastException.
            versionRelations[i] = ((VersionRelationImpl)versionRelationResources[i]).getAsVersionRelation();
        }

        return versionRelations;
    }

    /**
     * Returns whether the node is marked for deletion or not.
     * @return Whether the node is marked for deletion or not.
     * @throws VcmFailure In case of communication problems.
     */
    public boolean markedForDeletion() throws VcmFailure
    {
        Boolean bool = getPropertyBooleanValue(XCM.DELETED);
        return bool!=null ? bool.booleanValue() : false;
    }

    public void setExclusiveCheckout(boolean isExclusive) throws VcmFailure {
        setProperty(XCM.IS_EXCLUSIVE_CHECKOUT, Converter.booleanToString(isExclusive));
    }

    public boolean hasExclusiveCheckout() throws VcmFailure {
        Boolean bool = getPropertyBooleanValue(XCM.IS_EXCLUSIVE_CHECKOUT);
        return bool!=null ? bool.booleanValue() : false;
    }

    public IVersion getAsOpenVersion() throws VcmFailure
    {
        // The returned version wraps this resource rather than a separate version resource.
        return new VersionImpl(this);
    }

    public String getUpdatedResourceDecodedPath() throws VcmFailure 
    {
        String path = getPropertyHrefValue(DAV.AUTO_UPDATE);
        if (path != null) {
            // The trailing slash is added before decoding, so the decoded path ends with a slash
            // when usePathTrailSlash() is set.
            path = usePathTrailSlash() ? AbstractResource.ensureTrailSlash(path) : path;
            return Encoder.decodePath(path);
        }
        return null;
    }

    public String getCheckedOutVersionPath() throws VcmFailure {
        // A path given through setCheckedOutVersionPath() wins and avoids loading the checked-out
        // version. Without one, a missing DAV:checked-out resource is an error rather than null.
        if (m_checkedOutVersionPath != null) {
            return m_checkedOutVersionPath;
        }

        IVersion checkedOutVersion = getCheckedOut();
        if (checkedOutVersion != null)
            return checkedOutVersion.getPath();

        throw new VcmFailure("could not retrieve checkedOutVersion for working resource ["+getDecodedPath()+"]");
    }

    void setCheckedOutVersionPath(String versionPath) {
        m_checkedOutVersionPath = versionPath;
    }

    public boolean isCheckedOutResource() throws VcmFailure {
        // For this class, being checked out means the same as being a working resource.
        return this.isWorkingResource();
    }

    public ICheckedOutResource getAsCheckedOutResource() throws VcmFailure {
        return isCheckedOutResource() ? this : null;
    }

    /**
     * Created and checked-out resources are complements. Exactly one of isCreatedResource() and
     * isCheckedOutResource() is true for a given isWorkingResource() result.
     */
    public boolean isCreatedResource() throws VcmFailure {
        return !this.isWorkingResource();
    }

    public ICreatedResource getAsCreatedResource() throws VcmFailure {
        return isCreatedResource() ? this : null;
    }

}
