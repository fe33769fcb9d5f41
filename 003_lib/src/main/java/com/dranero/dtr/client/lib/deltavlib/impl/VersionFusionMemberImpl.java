/*
 * VersionFusionMemberImpl presents a fusion member as an IVersion by wrapping a VersionImpl built
 * over a FusionMemberImpl and forwarding most resource, label, path and property calls to that
 * delegate. A few answers are fixed constants, and the history, checkout, fork and activity
 * operations throw UnsupportedOperationException. The sequence number does not come from the
 * member: it comes from a second version object for the enclosing fusion, either passed in or
 * created lazily on first use. This resource and its delegate share one property cache. The cache
 * is pushed into the delegate's propCache field whenever it is created or initialized here, so
 * values set through either object are visible through both.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.HashmapPropCache;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCache;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.properties.QualifiedName;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;

import java.util.Date;
import java.util.Iterator;

/**
 * Constructors and the property-cache methods cast to FusionMemberImpl, FusionImpl or VersionImpl,
 * so passing any other IFusionMember implementation fails with ClassCastException.
 */
public class VersionFusionMemberImpl extends BaseResource implements IVersion {
	/**
	 * Assigned by every constructor, always as a VersionImpl, which is what makes the later casts
	 * to VersionImpl hold; nearly every method forwards to it.
	 */
	private IVersion fusionMemberVersion = null;
	/**
	 * Version of the enclosing fusion, used only by getSequenceNumber; only the two-argument
	 * constructor sets it, otherwise it stays null until first needed.
	 */
	private IVersion fusionVersion = null;

	/**
	 * Creates an instance with the parameters given set.
	 * 
	 * @param connectionIdentifier
	 *            used for creating this object
	 * @param encodedPath
	 *            the path to the remote resource this object will refer to
	 * @throws InvalidPathException
	 *             if the provided path is <code>null</code>
	 */
	public VersionFusionMemberImpl(final IConnectionIdentifier connectionIdentifier, final String encodedPath)
			throws InvalidPathException {
		super(connectionIdentifier, encodedPath);
		// The base resource and the delegate are separate objects built from the same connection
		// and encoded path; they only share property state through the cache wiring further down.
		fusionMemberVersion = new VersionImpl(new FusionMemberImpl(connectionIdentifier, encodedPath));
	}

	
	
	/**
	 * Creates an instance with the parameters given set.
	 * 
	 * @param fm - fusion member
	 * @param vs - version fusion
	 * @throws InvalidPathException
	 *             if the provided path is <code>null</code>
	 */
	public VersionFusionMemberImpl(final IFusionMember fm, final IVersion vs)	throws InvalidPathException {
		super((FusionMemberImpl)fm);
		fusionMemberVersion = new VersionImpl ((FusionMemberImpl)fm);
		// A supplied fusion version is used as is, so getSequenceNumber never derives one from the
		// member in this case.
		fusionVersion = vs;
	}

	

	/**
	 * Leaves fusionVersion null, so the first getSequenceNumber call has to resolve the fusion
	 * through the member.
	 */
	public VersionFusionMemberImpl(final IFusionMember fm) throws VcmFailure,
			InvalidPathException {
		super((FusionMemberImpl) fm);
		fusionMemberVersion = new VersionImpl((FusionMemberImpl) fm);
	}

	/**
	 * Returns the delegate's getName, so the version name and the resource name are the same
	 * string.
	 */
	public String getVersionName() throws VcmFailure {
		return fusionMemberVersion.getName();
	}

	/**
	 * @see IVersion#setLabel(String, boolean)
	 */
	public void setLabel(final String label, final boolean recursive)
			throws VcmFailure {
		fusionMemberVersion.setLabel(label, recursive);
	}

	/**
	 * @see IVersion#addLabel(String, boolean)
	 */
	public void addLabel(final String label, final boolean recursive)
			throws VcmFailure {
		fusionMemberVersion.addLabel(label, recursive);
	}

	/**
	 * @see IVersion#removeLabel(String, boolean)
	 */
	public void removeLabel(final String label, final boolean recursive)
			throws VcmFailure {
		fusionMemberVersion.removeLabel(label, recursive);
	}

	/**
	 * @see IVersion#getLabelNameSet()
	 */
	public String[] getLabelNameSet() throws VcmFailure {
		return fusionMemberVersion.getLabelNameSet();
	}

	/**
	 * @see IVersion#getCanonicalPath()
	 */
	public String getCanonicalPath() throws VcmFailure {
		return fusionMemberVersion.getCanonicalPath();
	}

	/**
	 * @see IVersion#getCanonicalName()
	 */
	public String getCanonicalName() throws VcmFailure {
		return fusionMemberVersion.getCanonicalName();
	}

	/**
	 * @see IVersion#getPredecessorSet()
	 */
	public IVersion[] getPredecessorSet() throws VcmFailure {
		// This and the following history, checkout, fork, activity, discard and relation
		// operations throw UnsupportedOperationException, which is unchecked, so callers that only
		// catch VcmFailure will not intercept it.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getSuccessorSet()
	 */
	public IVersion[] getSuccessorSet() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getCheckoutSet()
	 */
	public ICheckedOutResource[] getCheckoutSet() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getCheckinFork()
	 */
	public int getCheckinFork() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#setCheckinFork(int)
	 */
	public void setCheckinFork(final int forkType) throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getCheckoutFork()
	 */
	public int getCheckoutFork() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#setCheckoutFork(int)
	 */
	public void setCheckoutFork(final int forkType) throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getActivitySet()
	 */
	public IActivity[] getActivitySet() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getVersionHistory()
	 */
	public IVersionHistory getVersionHistory() throws VcmFailure {
		// Resolves the history in two steps: from the delegate's fusion member to its fusion, then
		// asking that fusion for the history of this particular member.
		return fusionMemberVersion.getAsFusionMember().getFusion().getVersionHistory(fusionMemberVersion.getAsFusionMember());
	}

	/**
	 * @see IVersion#getVersionHistoryWithRefresh()
	 */
	public IVersionHistory getVersionHistoryWithRefresh() throws VcmFailure {
		// Unsupported even though getVersionHistory works, so a refresh has to go through
		// refresh() and then getVersionHistory().
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getVersionHistoryPath()
	 */
	public String getVersionHistoryPath() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getVersionHistoryDecodedPath()
	 */
	public String getVersionHistoryDecodedPath() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getVersionHistoryEncodedPath()
	 */
	public String getVersionHistoryEncodedPath() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#checkout(IActivity[], int)
	 */
	public IWorkingResource checkout(final IActivity[] activities,
			final int type) throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getVersionSelector(IWorkspace)
	 */
	public IVersionControlledResource getVersionSelector(
			final IWorkspace workspace) throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#discard(IVersion, IActivity, IWorkspace)
	 */
	public void discard(final IVersion predecessorVersion,
			final IActivity activityContext, final IWorkspace versionSelector)
			throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#undoDiscard(IVersion, IActivity)
	 */
	public void undoDiscard(final IVersion predecessorVersion,
			final IActivity activityContext) throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getPredecessorRelationSet()
	 */
	public VersionRelation[] getPredecessorRelationSet() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getSuccessorRelationSet()
	 */
	public VersionRelation[] getSuccessorRelationSet() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IVersion#getSequenceNumber()
	 */
	public String getSequenceNumber() throws VcmFailure {
		
		// Lazily builds a version over the member's fusion (cast to FusionImpl) and keeps it, so
		// later calls reuse the same object. The number returned is therefore the fusion's, not
		// the member's own.
		if(fusionVersion== null){
			fusionVersion= new VersionImpl((FusionImpl) fusionMemberVersion.getAsFusionMember().getFusion());
		}
		
		return fusionVersion.getSequenceNumber();
	}

	/**
	 * @see IVersion#getCreatorWorkspacePath()
	 */
	public String getCreatorWorkspacePath() throws VcmFailure {
		// The creator workspace paths, like most getters below, come straight from the delegate.
		return fusionMemberVersion.getCreatorWorkspacePath();
	}

	/**
	 * @see IVersion#getCreatorWorkspaceEncodedPath()
	 */
	public String getCreatorWorkspaceEncodedPath() throws VcmFailure {

		return fusionMemberVersion.getCreatorWorkspaceEncodedPath();
	}

	/**
	 * @see IVersion#getCreatorWorkspaceDecodedPath()
	 */
	public String getCreatorWorkspaceDecodedPath() throws VcmFailure {

		return fusionMemberVersion.getCreatorWorkspaceDecodedPath();
	}

	/**
	 * @see IVersion#isVirtual()
	 */
	public boolean isVirtual() throws VcmFailure {
		return fusionMemberVersion.isVirtual();
	}

	/**
	 * @see IVersion#markedAsDeleted()
	 */
	public boolean markedAsDeleted() throws VcmFailure {
		return fusionMemberVersion.markedAsDeleted();
	}

	/**
	 * The XCM paths and identifiers are those of the delegate's version.
	 */
	public String getXCMPath() throws VcmFailure {
		return fusionMemberVersion.getXCMPath();
	}

	public String getXCMDecodedPath() throws VcmFailure {
		return fusionMemberVersion.getXCMDecodedPath();
	}

	public String getXCMEncodedPath() throws VcmFailure {
		return fusionMemberVersion.getXCMEncodedPath();
	}

	public String getVersionId() throws VcmFailure {
		return fusionMemberVersion.getVersionId();
	}
	
	/**
	 * @see IVersionControlledResource#getConnectionTemplID()
	 */
	public int getConnectionTemplID() {
		return fusionMemberVersion.getConnectionTemplID();
	}

	/**
	 * @see IResource#getConnectionIdentifier()
	 */
	public IConnectionIdentifier getConnectionIdentifier() {
		// Taken from the delegate rather than the base class, so it reflects the connection the
		// wrapped FusionMemberImpl was built with.
		return fusionMemberVersion.getConnectionIdentifier();
	}

	/**
	 * toString, equals and hashCode all rely on this delegated path.
	 */
	public String getPath() {
		return fusionMemberVersion.getPath();
	}

	public String getEncodedPath() {
		return fusionMemberVersion.getEncodedPath();
	}

	public String getDecodedPath() {
		return fusionMemberVersion.getDecodedPath();
	}

	public String getPersistentURL() {
		return fusionMemberVersion.getPersistentURL();
	}
	
	/**
	 * @see IResource#getName()
	 */
	public String getName() {
		return fusionMemberVersion.getName();
	}

	/**
	 * Only the delegate is refreshed; nothing on the base class is called here, although the
	 * shared property cache is reached through the delegate.
	 */
	public void refresh() throws VcmFailure {
		fusionMemberVersion.refresh();
	}

	/**
	 * @see IResource#isInitialized()
	 */
	public boolean isInitialized() {
		return fusionMemberVersion.isInitialized();
	}

	/**
	 * @see IResource#setDisplayName(String)
	 */
	public void setDisplayName(final String displayName) throws VcmFailure {
		fusionMemberVersion.setDisplayName(displayName);
	}

	/**
	 * @see IResource#getDisplayName()
	 */
	public String getDisplayName() throws VcmFailure {
		return fusionMemberVersion.getDisplayName();
	}

	/**
	 * @see IResource#remove()
	 */
	public void remove() throws VcmFailure {
		// remove and rename act on the member's remote resource through the delegate.
		fusionMemberVersion.remove();
	}

	/**
	 * @see IResource#rename(String)
	 */
	public void rename(final String newName) throws VcmFailure {
		fusionMemberVersion.rename(newName);
	}

	/**
	 * @see IResource#getComment()
	 */
	public String getComment() throws VcmFailure {
		return fusionMemberVersion.getComment();
	}

	/**
	 * @see IResource#setComment(String)
	 */
	public void setComment(final String comment) throws VcmFailure {
		fusionMemberVersion.setComment(comment);
	}

	/**
	 * @see IResource#getAuthor()
	 */
	public String getAuthor() throws VcmFailure {
		return fusionMemberVersion.getAuthor();
	}

	/**
	 * @see IResource#setAuthor(String)
	 */
	public void setAuthor(String author) throws VcmFailure {
		fusionMemberVersion.setAuthor(author);
	}

	/**
	 * @see IResource#created()
	 */
	public Date created() throws VcmFailure {
		return fusionMemberVersion.created();
	}

	/**
	 * @see IResource#getSize()
	 */
	public long getSize() throws VcmFailure {
		return fusionMemberVersion.getSize();
	}

	/**
	 * @see IResource#getContentType()
	 */
	public String getContentType() throws VcmFailure {
		return fusionMemberVersion.getContentType();
	}

	/**
	 * @see IResource#getEntityTag()
	 */
	public String getEntityTag() throws VcmFailure {
		return fusionMemberVersion.getEntityTag();
	}

	/**
	 * @see IResource#setContentType(String)
	 */
	public void setContentType(final String type) throws VcmFailure {
		fusionMemberVersion.setContentType(type);
	}

	/**
	 * @see IResource#lastModified()
	 */
	public Date lastModified() throws VcmFailure {
		return fusionMemberVersion.lastModified();
	}

	public boolean isCollection() throws VcmFailure {
		return fusionMemberVersion.isCollection();
	}

	/**
	 * These answers are constants and do not consult the delegate.
	 */
	public boolean isFusion() throws VcmFailure {
		// If I am created by a fusion member I can't be a fusion.
		return false;
	}

	public boolean isFusionMember() throws VcmFailure {
		// I am always created from a fusion member.
		return true;
	}

	/**
	 * Always true, because a fusion member wrapped here is treated as a version without asking the
	 * server.
	 */
	public boolean isVersioned() throws VcmFailure {
		return true;
	}

	/**
	 * Unsupported because the object already represents a version.
	 */
	public void putUnderVersionControl() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	public boolean isFile() throws VcmFailure {
		return fusionMemberVersion.isFile();
	}

	public boolean isMemberOfConfiguration() throws VcmFailure {
		return fusionMemberVersion.isMemberOfConfiguration();
	}

	public IConfiguration getVersionControlledConfiguration()
			throws VcmFailure {
		return fusionMemberVersion.getVersionControlledConfiguration();
	}

	public IWorkspace getWorkspace() throws VcmFailure {
		return fusionMemberVersion.getWorkspace();
	}

	public ICollection getAsCollection() throws VcmFailure {
		return fusionMemberVersion.getAsCollection();
	}

	/**
	 * Returns null rather than throwing, which matches isFusion answering false.
	 */
	public IFusion getAsFusion() throws VcmFailure {
		return null;
	}

	public IFile getAsFile() throws VcmFailure {
		return fusionMemberVersion.getAsFile();
	}

	/**
	 * Builds a new FusionMemberImpl from the delegate on each call, so two calls give distinct
	 * objects for the same path.
	 */
	public IFusionMember getAsFusionMember() throws VcmFailure {
		return new FusionMemberImpl((VersionImpl)fusionMemberVersion);
	}

	public IVersionControlledResource getAsVersionControlled()
			throws VcmFailure {
		// Also creates a new wrapper on each call, around the fusion member obtained from the
		// delegate.
		return new VersionControlledFusionMemberImpl(fusionMemberVersion
				.getAsFusionMember());
	}

	/**
	 * Property reads and writes go to the delegate; because its propCache is the same object as
	 * this resource's cache, cached values match on both sides.
	 */
	public void setProperties(final IProperty[] properties)
			throws VcmFailure {
		fusionMemberVersion.setProperties(properties);
	}

	public void removeProperties(final String[] propertyNames)
			throws VcmFailure {
		fusionMemberVersion.removeProperties(propertyNames);
	}

	public void removeProperties(final PropertyNameDef[] propertyNameDefs)
			throws VcmFailure {
		fusionMemberVersion.removeProperties(propertyNameDefs);
	}

	public String[] getPropertyNames() throws VcmFailure {
		return fusionMemberVersion.getPropertyNames();
	}

	public QualifiedName[] getQPropertyNames() throws VcmFailure {
		return fusionMemberVersion.getQPropertyNames();
	}

	public IProperty[] getPropertySet(final String[] propertyNames)
			throws VcmFailure {
		return fusionMemberVersion.getPropertySet(propertyNames);
	}

	public IProperty[] getPropertySet(final PropertyNameDef[] propertyNameDefs)
			throws VcmFailure {
		return fusionMemberVersion.getPropertySet(propertyNameDefs);
	}

	public IProperty getProperty(final String propertyName) throws VcmFailure {
		return fusionMemberVersion.getProperty(propertyName);
	}

	public IProperty getProperty(final PropertyNameDef propertyNameDef)
			throws VcmFailure {
		return fusionMemberVersion.getProperty(propertyNameDef);
	}

	public String getXCMObjectId() throws VcmFailure {
		return fusionMemberVersion.getXCMObjectId();
	}

	public IPropertyCacheControl getPropertyCacheControl() {
		return fusionMemberVersion.getPropertyCacheControl();
	}

	public IResourceLockManager getLockManager() {
		return fusionMemberVersion.getLockManager();
	}

	/**
	 * Version-set-group checks are fixed to false and null here, while the element checks below
	 * are forwarded to the delegate.
	 */
	public boolean isVersionSetGroup() throws VcmFailure {
		return false;
	}

	public boolean isVersionSetGroupElement() throws VcmFailure {
		return fusionMemberVersion.isVersionSetGroupElement();
	}

	public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
		return null;
	}

	public IVersionSetGroupElement getAsVersionSetGroupElement()
			throws VcmFailure {
		return fusionMemberVersion.getAsVersionSetGroupElement();
	}

	/**
	 * Unsupported, like the other state-changing version operations.
	 */
	public void revert() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		// Formats the decoded path followed by the class in brackets, e.g. "/ws/a.txt[class
		// com.dranero.dtr.client.lib.deltavlib.impl.VersionFusionMemberImpl]".
		return getDecodedPath() + "[" + getClass() + "]";
	}

	/**
	 * Equality is by path only, so any IResource implementation with a matching path counts as
	 * equal to this object.
	 */
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		else if (!(obj instanceof IResource)) {
			return false;
		}

		// A trailing slash is ensured on both paths and the comparison ignores case. For example,
		// "/ws/File" and "/ws/file/" both become "/ws/file/" when case is ignored, so they are
		// equal.
		final String path = PathUtil.assureTrailingSlash(((IResource) obj)
				.getPath());
		final String thisPath = PathUtil.assureTrailingSlash(getPath());
		return thisPath.equalsIgnoreCase(path);
	}

	/**
	 * Uses getPath() with the same case and trailing-slash normalisation as equals.
	 */
	public int hashCode() {
		return PathUtil.hashCodeIgnoringCase(getPath());
	}
	
	
	
	

	/**
	 * Writes straight into the delegate without going through the server-facing setProperties
	 * path; the shared cache makes the values visible here as well.
	 */
	protected void localSetProperties(final IProperty[] properties)
			throws VcmFailure {
		((VersionImpl) fusionMemberVersion).localSetProperties(properties);
	}
	
    /**
     * Single-property variant of the above, also applied only to the delegate.
     */
    public void localSetProperty(PropertyElement prop)
    {
        ((VersionImpl) fusionMemberVersion).localSetProperty(prop);
       
    }
    
    /**
     * The names cached for IVersion by the property manager seed the cache. If there are none
     * (null), an empty iterator is used, so the cache starts with no preset names.
     */
    protected IPropertyNameIterator getInitialPropertyNames()
    {
        String cachedProperties[] = AbstractResource.PROPERTY_MANAGER
                .getResourceCachedProperties_(IVersion.class);
        if(cachedProperties == null)
            return new PropertyNameIterator(new String[0]);
        else
            return new PropertyNameIterator(cachedProperties);
    }
    
    
    /**
     * The superclass runs first so that getPropertyCache hands the delegate whatever cache the
     * superclass has just set up, keeping both objects on one cache.
     */
    public void initializePropertyCache(Iterator cachedProperties)
    {
        super.initializePropertyCache(cachedProperties);
        ((VersionImpl) fusionMemberVersion).propCache = getPropertyCache();
    }
    
    protected final IPropertyCache getPropertyCache()
    {
        // Created at most once; when it is created, the same instance is assigned to the delegate
        // so the two never hold separate caches. The method is final so that subclasses cannot
        // break this sharing.
        if(propCache == null)
        {
            propCache = HashmapPropCache.createInstance(getInitialPropertyNames());
            ((VersionImpl) fusionMemberVersion).propCache = propCache;
        }
        return propCache;
    }
    
    /**
     * The resource type is applied to the delegate first, and the result returned is the one from
     * this resource's own superclass handling, so both objects record the type.
     */
    protected IConvertableCachedObj onSetDAVResourceType(PropertyElement prop)
    {
        ((VersionImpl) fusionMemberVersion).onSetDAVResourceType(prop);
        return super.onSetDAVResourceType(prop);
    }
    
}
