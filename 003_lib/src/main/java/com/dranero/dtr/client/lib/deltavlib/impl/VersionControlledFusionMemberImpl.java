package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IMergePreview;
import com.dranero.dtr.client.lib.deltavlib.IPrincipal;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.HashmapPropCache;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCache;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.properties.QualifiedName;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;

import java.util.Date;
import java.util.Iterator;

/**
 * Proxy for the IVersionControlledResource and/or IFusionMember
 */
public class VersionControlledFusionMemberImpl extends BaseResource implements IVersionControlledResource {

    // this is inner object to proxy IVersionControlledResource
    private VersionControlledImpl fusionMemberVCR = null;

    /**
     * The inner resource is built on the same connection and path, and most IResource calls are
     * forwarded to it.
     */
    public VersionControlledFusionMemberImpl(IConnectionIdentifier connIdentifier, String path) throws InvalidPathException {
        super(connIdentifier, path);
        // create inner object for the same path
        fusionMemberVCR = new VersionControlledImpl(connIdentifier, path);
    }


    /**
     * The argument must be a FusionMemberImpl. Any other IFusionMember implementation fails with
     * ClassCastException before the inner object is built.
     */
    public VersionControlledFusionMemberImpl(IFusionMember outerFusionMember) throws VcmFailure {
        super( (FusionMemberImpl) outerFusionMember);
        // create inner object from the same fusion member
        fusionMemberVCR =  new VersionControlledImpl((FusionMemberImpl) outerFusionMember);
    }

    public int getAutoVersion() throws VcmFailure {
        // Operations that are not supported for a fusion member throw the unchecked
        // UnsupportedOperationException. This also applies to the methods below that do the same.
        // Callers that catch only VcmFailure will not catch it.
        throw new UnsupportedOperationException();
    }


    public void setAutoVersion(int autoversion) throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public String getVersionHistoryPath() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public String getVersionHistoryEncodedPath() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public String getVersionHistoryDecodedPath() throws VcmFailure {
        throw new UnsupportedOperationException();
    }


    /**
     * The history is obtained from the fusion that owns this member, through the inner resource's
     * fusion-member view, rather than from a property of this resource.
     */
    public IVersionHistory getVersionHistory() throws VcmFailure {
        // delegate call on inner resource
        return  fusionMemberVCR.getAsFusionMember().getFusion().getVersionHistory(fusionMemberVCR.getAsFusionMember());
    }


    public IMergePreview mergePreview(IResource mergeSource) throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public String[] merge(IResource mergeSource, int checkoutMergeOrCombineFlags) throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    
    
    /**
     * Checkout is not available through this proxy, in either form.
     */
    public ICheckedOutResource checkout(IActivity[] activities, int checkoutFlag) throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public ICheckedOutResource checkout(IActivity[] activities, IVersion versionToCheckout, int checkoutFlag) throws VcmFailure {
        throw new UnsupportedOperationException();
    }


    
    public boolean isCheckedIn() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    
    public boolean isCheckedOut() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public ICheckedOutResource getAsCheckedOut() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public ICheckedInResource getAsCheckedIn() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public IVersion getActiveVersion() throws VcmFailure {
        
        // A version that is checked in takes precedence. The checked-out version is looked up only
        // when no checked-in version is found, and the result is null when neither exists.
        IVersion foundVersion = (IVersion) fusionMemberVCR.getResource(
                DAV.CHECKED_IN,
                ResourceMetaClass.MC_VERSION
        );

        if (foundVersion == null) {
            foundVersion = (IVersion) fusionMemberVCR.getResource(
                    DAV.CHECKED_OUT,
                    ResourceMetaClass.MC_VERSION
            );
        }
        
        return foundVersion;
    }


    public Boolean isCheckedOutByOthers() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    public IPrincipal[] getOtherCheckouters() throws VcmFailure {
        throw new UnsupportedOperationException();
    }


    public String[] getOtherCheckoutersDisplayNames() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    
    public IVersionControlledResource createNewFromVersionHistory(IWorkspace destinationWS, IVersion createFromThisOne) throws VcmFailure {
        throw new UnsupportedOperationException();        
    }




    public void localUpdate(final IVersion newVersion, final boolean firstVersion, final IActivity assignedActivity) throws VcmFailure {
        throw new UnsupportedOperationException();
    }


    public void localExlusiveCheckoutUpdate(final String activityDecodedPath) {
        throw new UnsupportedOperationException();
    }

    public String getExclusiveCheckoutActivityLockPath() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public int getConnectionTemplID() {
        return fusionMemberVCR.getConnectionTemplID();
    }

    /**
     * {@inheritDoc}
     */
    public IConnectionIdentifier getConnectionIdentifier() {
        return fusionMemberVCR.getConnectionIdentifier();
    }

    /**
     * Get canonicalPath of the resource.
     *
     * @return canonicalPath
     * @throws VcmFailure
     */
    public String getCanonicalPath() throws VcmFailure {
        return fusionMemberVCR.getCanonicalPath();
    }

    /**
     * {@inheritDoc}
     */
    public String getCanonicalName() throws VcmFailure {
        return fusionMemberVCR.getCanonicalName();
    }

    /**
     * {@inheritDoc}
     * @see  IResource
     */
    public String getPath() {
        return fusionMemberVCR.getPath();
    }

    /**
     * {@inheritDoc}
     * @see  IResource
     */
    public String getEncodedPath() {
        return fusionMemberVCR.getEncodedPath();
    }

    /**
     * {@inheritDoc}
     * @see  IResource
     */
    public String getDecodedPath() {
        return fusionMemberVCR.getDecodedPath();
    }

    /**
     * {@inheritDoc}
     */
    public String getPersistentURL() {
        return fusionMemberVCR.getPersistentURL();
    }

    /**
     * Get name of this resource.
     *
     * @return name
     */
    public String getName() {
        return fusionMemberVCR.getName();
    }


    /**
     * Reload properties only.
     *
     * @throws VcmFailure
     */
    public void refresh() throws VcmFailure {
        fusionMemberVCR.refresh();
    }

    /**
     * Whether the property cache of this resource is initialized.
     */
    public boolean isInitialized() {
        return fusionMemberVCR.isInitialized();
    }

    /**
     * Get displayname of the resource.
     *
     * @return displayName
     * @throws VcmFailure
     */
    public String getDisplayName() throws VcmFailure {
        return fusionMemberVCR.getDisplayName();
    }

    /**
     * Set displayname of the resource.
     *
     * @param displayName
     * @throws VcmFailure
     */
    public void setDisplayName(String displayName) throws VcmFailure {
        fusionMemberVCR.setDisplayName(displayName);
    }

    /**
     * Remove this resource.
     *
     * @throws VcmFailure
     */
    public void remove() throws VcmFailure {
        fusionMemberVCR.remove();
    }

    /**
     * Rename this resource.
     *
     * @param name
     * @throws VcmFailure
     */
    public void rename(final String name) throws VcmFailure {
        fusionMemberVCR.rename(name);
    }


    /**
     * Get comment.
     *
     * @return comment
     * @throws VcmFailure
     */
    public String getComment() throws VcmFailure {
        return fusionMemberVCR.getComment();
    }

    /**
     * Set comment.
     *
     * @param comment
     * @throws VcmFailure
     */
    public void setComment(String comment) throws VcmFailure {
        fusionMemberVCR.setComment(comment);
    }

    /**
     * Get author.
     *
     * @return author
     * @throws VcmFailure
     */
    public String getAuthor() throws VcmFailure {
        return fusionMemberVCR.getAuthor();
    }


    public void setAuthor(String author) throws VcmFailure {
        fusionMemberVCR.setAuthor(author);
    }


    /**
     * Get creation date of the resource.
     *
     * @return creation date
     */
    public Date created() throws VcmFailure {
        return fusionMemberVCR.created();
    }

    /**
     * Get size of resource.
     *
     * @return size
     * @throws VcmFailure
     */
    public long getSize() throws VcmFailure {
        return fusionMemberVCR.getSize();
    }

    /**
     * Get the value of the getcontenttype property of this resource
     * @return parameter corresponding to this property of the given resource
     * @throws VcmFailure
     */
    public String getContentType() throws VcmFailure {
        return fusionMemberVCR.getContentType();
    }

    /**
     * Get entityTag.
     *
     * @return entityTag
     * @throws VcmFailure
     */
    public String getEntityTag() throws VcmFailure {
        return fusionMemberVCR.getEntityTag();
    }

    /**
     * Set contenttype.
     *
     * @param contentType
     * @throws VcmFailure
     */
    public void setContentType(String contentType) throws VcmFailure {
        fusionMemberVCR.setContentType(contentType);
    }

    /**
     * Get last modified date of the resource.
     *
     * @return last modified date
     * @throws VcmFailure
     */
    public Date lastModified() throws VcmFailure {
        return fusionMemberVCR.lastModified();
    }

    /**
     * Is this resource a collection.
     *
     * @return true when this resource is a collection
     * @throws VcmFailure
     */
    public boolean isCollection() throws VcmFailure {
        return fusionMemberVCR.isCollection();
    }

    /**
     * Is this resource a fusion.
     *
     * @return true when this resource is a fusion
     * @throws VcmFailure
     */
    public boolean isFusion() throws VcmFailure {
        // These answers are constant for this proxy and are not read from the server. It is never
        // a fusion, always a fusion member and always versioned.
        return false;
    }

    /**
     * Is this resource a fusion member.
     *
     * @return true when this resource is a fusionmember
     * @throws VcmFailure
     */
    public boolean isFusionMember() throws VcmFailure {
        return true;
    }

    /**
     * Returns true if resource is version controlled.
     *
     * @return boolean true if resource is versioned.
     */
    public boolean isVersioned() throws VcmFailure {
        return true;
    }

    public void putUnderVersionControl() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    /**
     * Is this resource a file.
     *
     * @return true when this resource is a file
     * @throws VcmFailure
     */
    public boolean isFile() throws VcmFailure {
        return fusionMemberVCR.isFile();
    }

    /**
     * Whether the resource is the member of a predefined configuration.
     *
     * @return boolean value
     */
    public boolean isMemberOfConfiguration() throws VcmFailure {
        return fusionMemberVCR.isMemberOfConfiguration();
    }

    /**
     * Get versioncontrolled configuration.
     *
     * @return Configuration object
     * @throws VcmFailure
     */
    public IConfiguration getVersionControlledConfiguration() throws VcmFailure {
        return fusionMemberVCR.getVersionControlledConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    public IWorkspace getWorkspace() throws VcmFailure {
        return fusionMemberVCR.getWorkspace();
    }

    /**
     * Return this resource as ICollection.
     *
     * @return collection
     * @throws VcmFailure
     */
    public ICollection getAsCollection() throws VcmFailure {
        return fusionMemberVCR.getAsCollection();
    }

    /**
     * A fusion member is never a fusion.
     *
     * @return always null
     * @throws VcmFailure
     */
    public IFusion getAsFusion() throws VcmFailure {
        // Returns null rather than throwing, matching isFusion() returning false.
        return null;
    }

    /**
     * Return this resource as File.
     *
     * @return File
     * @throws VcmFailure
     */
    public IFile getAsFile() throws VcmFailure {
        return fusionMemberVCR.getAsFile();
    }

    /**
     * Return this resource as FusionMember.
     *
     * @return FusionMember
     * @throws VcmFailure
     */
    public IFusionMember getAsFusionMember() throws VcmFailure {
        // The conversion is delegated, so the returned object is the inner resource's
        // fusion-member view and not this proxy.
        return fusionMemberVCR.getAsFusionMember();
    }


    /**
     * Return this resource as versioncontrolled.
     *
     * @return IVersionControlledResource
     * @throws VcmFailure
     */
    public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
        // The proxy itself is returned, not the inner resource, so callers keep the overridden
        // behaviour such as getActiveVersion and getVersionHistory.
        return this;
    }


    /**
     * Set properties of this resource. A IProperty instance is passed to
     * this resource and the corresponding property is set.
     *
     * @param properties
     * @throws VcmFailure
     */
    public void setProperties(IProperty[] properties) throws VcmFailure {
        fusionMemberVCR.setProperties(properties);
    }

    public void removeProperties(String[] property) throws VcmFailure {
        fusionMemberVCR.removeProperties(property);
    }

    /**
     * Remove properties.
     *
     * @param property - PropertyNameDef array of propertyNameDef components
     * @throws VcmFailure
     */
    public void removeProperties(PropertyNameDef[] property) throws VcmFailure {
        fusionMemberVCR.removeProperties(property);
    }

    /**
     * Get property names (just the names).
     *
     * @return property names
     * @throws VcmFailure
     */
    public String[] getPropertyNames() throws VcmFailure {
        return fusionMemberVCR.getPropertyNames();
    }

    /**
     * Get property names (just the names).
     *
     * @return property names
     * @throws VcmFailure
     */
    public QualifiedName[] getQPropertyNames() throws VcmFailure {
        return fusionMemberVCR.getQPropertyNames();
    }

    /**
     * Get selected properties.
     *
     * @param petitionedProperties - String array of properties
     * @return array with requested properties
     * @throws VcmFailure - if a VcmFailure occurs
     */
    public IProperty[] getPropertySet(String[] petitionedProperties) throws VcmFailure {
        return fusionMemberVCR.getPropertySet(petitionedProperties);
    }

    /**
     * Get selected properties.
     * @param propertyNameDefs - PropertyNameDef array of properties
     * @return array with requested properties
     * @throws VcmFailure
     */
    public IProperty[] getPropertySet(PropertyNameDef[] propertyNameDefs) throws VcmFailure {
        return fusionMemberVCR.getPropertySet(propertyNameDefs);

    }

    /**
     * Get property with propertyname "propertyname".
     *
     * @param propertyName - PropertyName of property
     * @return the property with name "name"
     * @throws VcmFailure
     */
    public IProperty getProperty(String propertyName) throws VcmFailure {
        return fusionMemberVCR.getProperty(propertyName);
    }

    /**
     * Get property described by the given name definition.
     *
     * @param propertyNameDef - name definition of property
     * @return the desired property
     * @throws VcmFailure
     */
    public IProperty getProperty(PropertyNameDef propertyNameDef) throws VcmFailure {
        return fusionMemberVCR.getProperty(propertyNameDef);
    }

    /**
     * {@inheritDoc}
     */
    public String getXCMObjectId() throws VcmFailure {
        return fusionMemberVCR.getXCMObjectId();
    }

    /**
     * Get xcm path.
     *
     * @return xcm path
     * @throws VcmFailure
     */
    public String getXCMPath() throws VcmFailure {
        return fusionMemberVCR.getXCMPath();
    }

    /**
     * {@inheritDoc}
     */
    public IPropertyCacheControl getPropertyCacheControl() {
        return fusionMemberVCR.getPropertyCacheControl();
    }


    /**
     * {@inheritDoc}
     * Same as com.dranero.dtr.client.lib.deltavlib.IResource.getLockManager()
     */
    public IResourceLockManager getLockManager() {
        return fusionMemberVCR.getLockManager();
    }

    /**
     * Returns true if and only if the <code>IResource</code> is a <code>IVersionSetGroup</code>.
     *
     * @return true if and only if the <code>IResource</code> is a <code>IVersionSetGroup</code>
     */
    public boolean isVersionSetGroup() throws VcmFailure {
        // Version-set-group checks are constant false, and the matching getAs methods return null.
        return false;
    }

    /**
     * Returns true if and only if the <code>IResource</code> is a <code>IVersionSetGroupElement</code>.
     *
     * @return true if and only if the <code>IResource</code> is a <code>IVersionSetGroupElement</code>
     */
    public boolean isVersionSetGroupElement() throws VcmFailure {
        return false;
    }

    /**
     * A fusion member is never a <code>IVersionSetGroup</code>.
     *
     * @return always null
     * @throws VcmFailure
     */
    public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
        return null;
    }


    /**
     * A fusion member is never a <code>IVersionSetGroupElement</code>.
     *
     * @return always null
     * @throws VcmFailure
     */
    public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure {
        return null;
    }


    public void revert() throws VcmFailure {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the inner resource is updated. Because the property cache is shared, the new value is
     * also seen through this proxy.
     */
    public void localSetProperty(final PropertyElement p) {
        fusionMemberVCR.localSetProperty(p);
    }

    /**
     * The flag lives on the inner resource, and isInitialized() reads it from there too.
     */
    public void setInitialized(boolean val) {
        fusionMemberVCR.setInitialized(val);
    }

    /**
     * @return a string representation of that object containing its decoded path, its classname
     */
    public String toString() {
        // The output is the decoded path followed by the class in brackets, for example
        // "/ws/a.txt[class ...VersionControlledFusionMemberImpl]".
        return new StringBuffer().append(this.getDecodedPath()).append("[").append(this.getClass()).append("]").toString();
    }



    /**
     * Two resources are equal when their paths match ignoring case, after a trailing slash is
     * added to both. So "/ws/a" equals "/WS/A/", and any IResource at that path counts, whatever
     * its class.
     */
    public boolean equals(Object that) {
        // return true if this and that refer to the same Object
        if (this == that) {
            return true;
        }

        // check for equality only if that is a resource
        if (!(that instanceof IResource)) {
            return false;
        }

        // The other side's getPath() is read without a null check, so the other resource must have
        // a non-null path.
        String thatPath = PathUtil.assureTrailingSlash(((IResource) that).getPath());
        String thisPath = PathUtil.assureTrailingSlash(this.getPath());

        return thisPath.equalsIgnoreCase(thatPath);
    }


    public int hashCode() {
        // The hash is taken from the path with a trailing slash added and case folded per
        // character, matching equals().
        return PathUtil.hashCodeIgnoringCase(this.getPath());

    }

    protected IPropertyNameIterator getInitialPropertyNames() {
        // The names to pre-cache are those registered for IVersionControlledResource, not for this
        // class.
        String[] propertyNames = PROPERTY_MANAGER.getResourceCachedProperties_(IVersionControlledResource.class);

        // When no names are registered, an empty iterator is returned instead of null, so cache
        // creation always gets an iterator.
        if (propertyNames == null) {
            return new PropertyNameIterator(new String[0]);
        }

        return new PropertyNameIterator(propertyNames);
    }


    /**
     * Initializes the property cache and shares it with the inner resource.
     *
     * @param pcache iterator over the property elements
     */

    public void initializePropertyCache( Iterator pcache) {
        // The superclass runs first, and the inner resource is then pointed at the resulting
        // cache. Property elements loaded here are then visible through every delegated getter.
        super.initializePropertyCache(pcache);

        // the inner resource uses the same property cache
        fusionMemberVCR.propCache = getPropertyCache();
    }


    /**
     * The cache is created lazily and handed to the inner resource in the same step, so the proxy
     * and the inner object always hold one shared instance. The method is final, so a subclass
     * cannot return a cache that skips this sharing.
     */
    protected final IPropertyCache getPropertyCache() {
        if (propCache == null) {
            propCache = HashmapPropCache.createInstance(getInitialPropertyNames());
            fusionMemberVCR.propCache = propCache;
        }
        return propCache;
    }


    /**
     * Passes the resource type to the inner resource as well.
     */
    protected IConvertableCachedObj onSetDAVResourceType(PropertyElement p){
        // The inner resource is updated first so that it sees the same resource type. The value
        // returned is the one computed by the superclass.
        fusionMemberVCR.onSetDAVResourceType(p);
        return super.onSetDAVResourceType(p);
    }


}
