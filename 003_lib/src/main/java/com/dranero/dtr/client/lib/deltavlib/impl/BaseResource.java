package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.MoveRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindOption;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionControlRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ERepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ResourceTypeProperty;
import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.properties.QualifiedName;
import com.dranero.dtr.client.lib.deltavlib.xcm.EDepth;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

import java.util.Date;
import java.util.Iterator;

/**
 * Base class for resources
 */
public abstract class BaseResource extends AbstractResource implements IResource {
    private static final Location LOC = Location.getLocation(BaseResource.class);

    /**
     * flag indicating the initialization of the resource
     */
    protected static final int FLAG_INITIALIZED = 0x01;

    /**
     * indicates if resource is of resourcetype 'collection'
     */
    protected static final int FLAG_IS_COLLECTION = 0x02;

    /**
     * indicates if resource is of resourcetype 'file'
     */
    protected static final int FLAG_IS_FILE = 0x04;

    /**
     * indicates if resource is of resourcetype 'principal'
     */
    protected static final int FLAG_IS_PRINCIPAL = 0x08;

    /**
     * indicates if resource is of resourcetype 'workingResource'
     */
    protected static final int FLAG_IS_WORKING_RESOURCE = 0x40;

    /**
     * indicates if resourcetype property is initialized
     */
    protected static final int FLAG_IS_RESOURCETYPE_INITIALIZED = 0x80;

    private int flags;

    // canonical path is derived from XCM_NS:path, DAV:workspace and absolute path
    private String canonicalPath;

    private boolean testResourceTypeFlag(int typeFlag) throws VcmFailure {
        // The type flags only mean something after DAV:resourcetype has been processed. Until
        // FLAG_IS_RESOURCETYPE_INITIALIZED is set, the property is fetched first; from then on the
        // answer comes from the flags alone.
        if (!testFLAG(FLAG_IS_RESOURCETYPE_INITIALIZED)) {
            getProperty(DAV.RESOURCETYPE);
        }

        return testFLAG(typeFlag);
    }

    /**
     * Copies the type and initialization flags; the canonical path is not copied and is rebuilt on
     * first use.
     */
    protected BaseResource(BaseResource resource) {
        super(resource);
        this.flags = resource.flags;
    }

    protected boolean testFLAG(final int testFlag) {
        return (flags & testFlag) != 0;
    }

    protected void localSetContentType(String contentType) {
        if (contentType == null) {
            // Only the local value gets this default; setContentType still sends the caller's
            // value to the server unchanged.
            contentType = "application/octet-stream";
        }

        setPropertyStringValue(DAV.GETCONTENTTYPE, contentType);
    }

    protected void localSetContentLength(final long length) {
        setPropertyStringValue(DAV.GETCONTENTLENGTH, Long.toString(length));
    }

    protected IConvertableCachedObj onSetNonPrimitiveCachedProperty(final PropertyElement property) {
        return null;
    }

    protected IConvertableCachedObj onSetDAVResourceType(final PropertyElement prop) {
        IConvertableCachedObj typeProp = ResourceTypeProperty.getResourceType(prop);

        if (typeProp != null) {
            if (typeProp == ResourceTypeProperty.TYPE_COLLECTION || typeProp == ResourceTypeProperty.TYPE_COLLECTION_PRINCIPAL) {
                flags |= FLAG_IS_COLLECTION | (typeProp == ResourceTypeProperty.TYPE_COLLECTION_PRINCIPAL ? FLAG_IS_PRINCIPAL : 0);
            } else if (typeProp == ResourceTypeProperty.TYPE_FILE) {
                flags |= FLAG_IS_FILE;
            } else if (typeProp == ResourceTypeProperty.TYPE_WORKING_RESOURCE) {
                // A working resource also counts as a file and a working collection as a
                // collection, so isFile and isCollection stay true for them.
                flags |= FLAG_IS_WORKING_RESOURCE | FLAG_IS_FILE;
            } else if (typeProp == ResourceTypeProperty.TYPE_WORKING_COLLECTION) {
                flags |= FLAG_IS_WORKING_RESOURCE | FLAG_IS_COLLECTION;
            } else if (typeProp == ResourceTypeProperty.TYPE_WORKSPACE) {
                // A workspace is treated as a collection, which gives its paths a trailing slash.
                flags |= FLAG_IS_COLLECTION;
            } else if (typeProp == ResourceTypeProperty.TYPE_PRINCIPAL || typeProp == ResourceTypeProperty.TYPE_COLLECTION_PRINCIPAL) {
                flags |= FLAG_IS_PRINCIPAL;
            }
        } else {
            if (LOC.beWarning()) {
                LOC.warningT("No resource type property singleton for reuse");
            }
            typeProp = null;
        }

        // Set even when no singleton was found, so the type is not fetched again and every type
        // test answers from the flags as they stand. Flags are only added here, never cleared.
        flags |= FLAG_IS_RESOURCETYPE_INITIALIZED;

        return typeProp;
    }

    protected IResourceFactoryManager resourceFactoryManager() {
        return ResFactoryMgrImpl.getInstance();
    }

    protected void setInitialized(final boolean state) {
        if (state) {
            flags |= FLAG_INITIALIZED;

            // to reflect url encoding/decoding
            try {
                // Passing the encoded path back through validatePath and setPath makes the stored
                // path reflect URL encoding and decoding. An InvalidPathException is ignored and
                // leaves the path unchanged.
                setPath(validatePath(getEncodedPath()));
            } catch (InvalidPathException e) {
                // should be valid by previous constructor
            }
        } else {
            flags &= ~FLAG_INITIALIZED;
        }
    }

    /**
     * Return the first context of this resource
     * 
     * @return the first context of this resource
     */
    protected String getRepositoryWebRootContext() {
        // Example: "/dtr/ws/a" gives "/dtr/", including the slash; "/dtr" has no second slash and
        // is returned as is. The search starts at index 1 to skip the leading slash.
        String path = getEncodedPath();
        int pos = path.indexOf('/', 1);

        if (pos < 0) {
            return path;
        }

        return path.substring(0, pos + 1);
    }

    /**
     * Adds the property to the cache and tells whether it was cached before.
     */
    protected boolean testAndAddCachedProperty(final PropertyNameDef propertyNameDef) {
        IPropertyCacheControl cacheControl = getPropertyCacheControl();
        // state 4: property not in cache
        boolean isCached = 4 != cacheControl.getPropertyState(propertyNameDef);
        cacheControl.addPropertyToCache(propertyNameDef);
        return isCached;
    }

    protected String constructCanonicalPath() throws VcmFailure {
        String pathResult = null;
        IPropertyCacheControl cacheControl;
        // XCM:path and DAV:workspace are added to the cache so that the reads below fetch them.
        // The flags remember whether each was present before, so the finally block removes only
        // what was added here.
        boolean notCachedXcmPath = !testAndAddCachedProperty(XCM.PATH);
        boolean notCachedDavWorkspace = !testAndAddCachedProperty(DAV.WORKSPACE);
        // state 4: property not in cache
        boolean notCachedResourceType = 4 == getPropertyCacheControl().getPropertyState(DAV.RESOURCETYPE);

        try {
            String xcmDecodedPath = getPropertyStringValue(XCM.PATH);

            // fallback to decoded path if xcm path isn't available
            if (xcmDecodedPath == null) {
                return getDecodedPath();
            }

            String workspacePath = getWorkspacePath();

            if (workspacePath == null) {
                // without a workspace the decoded path is used
                return getDecodedPath();
            }

            StringBuffer pathBuf = new StringBuffer();
            boolean isCollection = isCollection();

            if (isCollection && PathUtil.equalWebDAVpaths(getDecodedPath(), workspacePath)) {
                // the resource is the workspace itself: resolve the xcm path
                // against the repository web root context
                PathUtil.appendPathElement(pathBuf, getRepositoryWebRootContext());
                PathUtil.appendPathElement(pathBuf, xcmDecodedPath);
            } else {
                PathUtil.appendPathElement(pathBuf, workspacePath);
                PathUtil.appendPathElement(pathBuf, xcmDecodedPath);
            }

            // if a collection -> append / to the path
            if (isCollection) {
                pathBuf.append('/');
            }

            pathResult = pathBuf.toString();

        } finally {
            // Runs on every exit, including the early returns for a missing XCM path or workspace
            // and a thrown VcmFailure, so the temporary cache entries never outlive the call.
            cacheControl = getPropertyCacheControl();

            if (notCachedXcmPath) {
                cacheControl.clearProperty(XCM.PATH);
            }

            if (notCachedDavWorkspace) {
                cacheControl.clearProperty(DAV.WORKSPACE);
            }

            if (notCachedResourceType) {
                cacheControl.clearProperty(DAV.RESOURCETYPE);
            }
        }

        return pathResult;
    }

    protected String getWorkspacePath() throws VcmFailure {
        String workspaceHref = getWorkspaceHref();

        return (workspaceHref == null ? null : Encoder.decodePath(workspaceHref));
    }

    public abstract IFile getAsFile() throws VcmFailure;

    public abstract ICollection getAsCollection() throws VcmFailure;

    public abstract IFusion getAsFusion() throws VcmFailure;

    public abstract IFusionMember getAsFusionMember() throws VcmFailure;

    public abstract IVersionControlledResource getAsVersionControlled() throws VcmFailure;

    /**
     * @return true if this resource is already initialized from server
     */
    public boolean isInitialized() {
        return (flags & FLAG_INITIALIZED) != 0;
    }

    public BaseResource(int conTemplID, String path) throws InvalidPathException {
        super(conTemplID, path);
    }

    public BaseResource(IConnectionIdentifier connectionId, String path) throws InvalidPathException {
        super(connectionId, path);
    }

    /**
     * Get the canonical path of the resource, that is the workspace path appended with the XCM path. If the XCM path or
     * the workspace is not available, the decoded path is used. The path is constructed once and reset by a rename.
     * 
     * @return the canonical path
     */
    public String getCanonicalPath() throws VcmFailure {
        // Built once and kept until rename resets it to null.
        if (canonicalPath == null) {
            canonicalPath = constructCanonicalPath();
        }

        // share the decoded path instance if both paths are equal
        String decodedPath = getDecodedPath();

        if (canonicalPath.equals(decodedPath)) {
            canonicalPath = decodedPath;
        }

        return canonicalPath;
    }

    /**
     * Name of the last element of the canonical path.
     * 
     * @return canonical name
     */
    public String getCanonicalName() throws VcmFailure {
        return PathUtil.getNameFromPath(getCanonicalPath());
    }

    /**
     * Indicates whether this resource is at runtime a collection.
     * 
     * @return true if the resource is a collection
     */
    public boolean isCollection() throws VcmFailure {
        return testResourceTypeFlag(FLAG_IS_COLLECTION);
    }

    public boolean isFusion() throws VcmFailure {
        // Cached state 1 reads the cached property and state 2 means false. In any other state the
        // property is requested only when the repository reports fusion functionality, so
        // repositories without it never get that request.
        if (getPropertyCacheControl().getPropertyState(XCM.IS_FUSION) == 1) {
            IProperty isFusion = getProperty(XCM.IS_FUSION);

            // Only the value "T", in any case, counts as true; a missing property or value gives
            // false.
            return isFusion != null && isFusion.getValue() != null && isFusion.getValue().equalsIgnoreCase("T");
        } else if (getPropertyCacheControl().getPropertyState(XCM.IS_FUSION) == 2) {
            return false;
        } else {
            if (RepositoryOptionsAccess.getInstance().getFunctionality(getConnectionIdentifier(), ERepositoryFunctionality.FUSION) != null) {
                IProperty isFusion = getProperty(XCM.IS_FUSION);

                return isFusion != null && isFusion.getValue() != null && isFusion.getValue().equalsIgnoreCase("T");
            } else {
                return false;
            }
        }
    }

    public boolean isVersionSetGroup() throws VcmFailure {
        IProperty type = getProperty(XCM.RESOURCE_TYPE);

        if (type != null) {
            // Compared case-sensitively; a property with a null value gives false.
            return "VERSIONSET_GROUP".equals(type.getValue());
        }

        return false;
    }

    public boolean isVersionSetGroupElement() throws VcmFailure {
        IProperty type = getProperty(XCM.RESOURCE_TYPE);

        if (type != null) {
            return "VERSIONSET_GROUP_ELEMENT".equals(type.getValue());
        }

        return false;
    }

    public boolean isFusionMember() throws VcmFailure {
        if (getPropertyCacheControl().getPropertyState(XCM.FUSION) == 1) {
            IProperty fusion = getProperty(XCM.FUSION);

            // A fusion member is recognised by a value on the XCM fusion property itself or on its
            // first child element.
            return fusion != null && ((fusion.getFirstChild() != null && fusion.getFirstChild().getValue() != null) || fusion.getValue() != null);
        } else if (getPropertyCacheControl().getPropertyState(XCM.FUSION) == 2) {
            return false;
        } else {
            if (RepositoryOptionsAccess.getInstance().getFunctionality(getConnectionIdentifier(), ERepositoryFunctionality.FUSION) != null) {
                IProperty fusion = getProperty(XCM.FUSION);

                return fusion != null && ((fusion.getFirstChild() != null && fusion.getFirstChild().getValue() != null) || fusion.getValue() != null);
            } else {
                return false;
            }
        }
    }

    /**
     * Indicates whether this resource is at runtime a file.
     * 
     * @return true if the resource is a file
     */
    public boolean isFile() throws VcmFailure {
        return testResourceTypeFlag(FLAG_IS_FILE);
    }

    /**
     * Get the user defined short name of this resource.
     * 
     * @return displayname
     */
    public String getDisplayName() throws VcmFailure {
        return getPropertyStringValue(DAV.DISPLAYNAME);
    }

    public void setDisplayName(final String name) throws VcmFailure {
        if (name == null) {
            // Null is rejected before any request is sent.
            throw new NullPointerException();
        }

        setProperty(DAV.DISPLAYNAME, name);
    }

    /**
     * Get the size of the resource from the DAV:getcontentlength property.
     * 
     * @return resource size, or -1 if unknown
     */
    public long getSize() throws VcmFailure {
        // No DAV:getcontentlength gives -1; a value that is not a number is reported as a
        // VcmFailure, not as -1.
        String lengthStr = getPropertyStringValue(DAV.GETCONTENTLENGTH);

        if (lengthStr != null) {
            try {
                return Long.parseLong(lengthStr);
            } catch (NumberFormatException e) {
                throw new VcmFailure("client internal error", e);
            }
        }

        return -1;
    }

    /**
     * Get the mime type of the resource as provided by the server.
     * 
     * @return the mime type
     */
    public String getContentType() throws VcmFailure {
        return getPropertyStringValue(DAV.GETCONTENTTYPE);
    }

    /**
     * Set the mime type of this resource on the backend server and locally.
     * 
     * @param contentType
     *            The mime type
     */
    public void setContentType(final String contentType) throws VcmFailure {
        // Server first: if the remote update throws, the local value is not touched.
        remoteSetProperty(DAV.GETCONTENTTYPE, contentType);
        localSetContentType(contentType);
    }

    /**
     * Gets the URL of this resource in the repository.
     * 
     * @return the resource URL
     */
    public String getPersistentURL() {
        return getResourceURL();
    }

    /**
     * Remove this resource on the backend system.
     */
    public void remove() throws VcmFailure {
        CommandFactory.createDeleteCommand(this).checkedExecute(getConnectionIdentifier());
    }

    /**
     * Reverts this resource with depth 0.
     */
    public void revert() throws VcmFailure {
        // Depth 0 reverts only this resource, not the members of a collection.
        CommandFactory.createRevertCommand(this, EDepth.DEPTH_0).checkedExecute(getConnectionIdentifier());
    }

    /**
     * Get the comment property for this resource.
     */
    public String getComment() throws VcmFailure {
        return getPropertyStringValue(DAV.COMMENT);
    }

    /**
     * Set the provided comment using the DAV:comment property.
     * 
     * @param comment
     *            comment for resource
     */
    public void setComment(final String comment) throws VcmFailure {
        setProperty(DAV.COMMENT, comment);
    }

    /**
     * Get the creator display name of this resource.
     * 
     * @return author name
     */
    public String getAuthor() throws VcmFailure {
        return getPropertyStringValue(DAV.CREATOR_DISPLAYNAME);
    }

    /**
     * Sets the display name of the resource creator of this resource, using the DAV:creator-displayname property.
     * 
     * @param author
     *            display name of author
     */
    public void setAuthor(final String author) throws VcmFailure {
        if (author == null) {
            // Rejected before the server is contacted, so nothing is changed on null.
            throw new NullPointerException("null author");
        }

        setProperty(DAV.CREATOR_DISPLAYNAME, author);
    }

    /**
     * Renames this resource to the new name. The path of this resource is automatically updated.
     * <p>
     * This implementation uses a move request that does not overwrite an existing target. If the move succeeds it
     * changes the path of this resource.
     * </p>
     * 
     * @param newName
     *            the new name
     */
    public void rename(final String newName) throws VcmFailure {
        String currentPath = getEncodedPath();
        // The new name is appended to the parent of the encoded path as given, without any
        // encoding.
        String destPath = new StringBuffer().append(PathUtil.getParentPath(currentPath)).append(newName).toString();
        MoveRequest move = new MoveRequest(currentPath, destPath);

        // Without overwrite an existing target makes the move fail; if executeRequest throws, the
        // path below is not updated.
        move.setOverwrite(false);
        executeRequest(move);

        // update url after rename
        setPath(destPath);
        // The canonical path was built from the old path and is rebuilt on next use.
        canonicalPath = null;

        // A display name already loaded is replaced by the new name locally, without another
        // request.
        if (isPropertyInitialized(DAV.DISPLAYNAME)) {
            setPropertyStringValue(DAV.DISPLAYNAME, newName);
        } else {
            // reset property cache for displayname
            setPropertyStringValue(DAV.DISPLAYNAME, null);
        }
    }

    /**
     * Get the creation date of the resource.
     */
    public Date created() throws VcmFailure {
        return getPropertyDateValue(DAV.CREATIONDATE);
    }

    /**
     * Get the last modification date of the resource.
     */
    public Date lastModified() throws VcmFailure {
        return getPropertyDateValue(DAV.GETLASTMODIFIED);
    }

    public boolean isVersioned() throws VcmFailure {
        IPropertyCacheControl cacheControl = getPropertyCacheControl();
        String ciHref = null;
        String coHref = null;
        String vhHref = null;
        int checkedInState = cacheControl.getPropertyState(DAV.CHECKED_IN);

        // Cached answers are tried first, in the order checked-in, checked-out, version-history. A
        // non-null href from any of them means versioned without a further server read.
        if (checkedInState == 1) {
            ciHref = getPropertyHrefValue(DAV.CHECKED_IN);

            if (ciHref != null) {
                return true;
            }
        }

        int checkedOutState = cacheControl.getPropertyState(DAV.CHECKED_OUT);

        if (checkedOutState == 1) {
            coHref = getPropertyHrefValue(DAV.CHECKED_OUT);

            if (coHref != null) {
                return true;
            }
        }

        if (isPropertyInitialized(DAV.VERSION_HISTORY)) {
            // value can be initialized as null
            vhHref = getPropertyHrefValue(DAV.VERSION_HISTORY);

            if (vhHref != null) {
                return true;
            }
        }

        // if all checks are negative -> retrieve and analyze DAV:checked-in / DAV:checked-out
        // (state 4: property not in cache)
        if (checkedInState == 4) {
            // Checked-in and checked-out are registered in the cache only when they were absent
            // (state 4), so the reads below fetch them from the server. They are cleared again
            // right after reading, so the cache keeps the set of properties it had before the
            // call.
            cacheControl.addPropertyToCache(DAV.CHECKED_IN);
        }

        if (checkedOutState == 4) {
            cacheControl.addPropertyToCache(DAV.CHECKED_OUT);
        }

        // States 3 and 4 are read again here; any other state keeps the href from the cached
        // checks above.
        if (checkedInState == 4 || checkedInState == 3) {
            ciHref = getPropertyHrefValue(DAV.CHECKED_IN);
        }

        if (checkedOutState == 4 || checkedOutState == 3) {
            coHref = getPropertyHrefValue(DAV.CHECKED_OUT);
        }

        if (checkedOutState == 4) {
            cacheControl.clearProperty(DAV.CHECKED_OUT);
        }

        if (checkedInState == 4) {
            cacheControl.clearProperty(DAV.CHECKED_IN);
        }

        // Only a checked-in state of 2 falls back to the fusion. A fusion member then reports the
        // versioning state of its fusion, which costs further property reads.
        if (ciHref == null && coHref == null) {
            if (checkedInState == 2) {
                // fusion workaround
                if (isFusionMember()) {
                    return getAsFusionMember().getFusion().isVersioned();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Get the entity tag of this resource from the DAV:getetag property.
     * 
     * @return the entity tag
     */
    public String getEntityTag() throws VcmFailure {
        return getPropertyStringValue(DAV.GETETAG);
    }

    // -------------------------------------------------------------------------
    // versioning methods
    // -------------------------------------------------------------------------

    /**
     * Returns true if the resource has a DAV:version-controlled-configuration href in its properties and therefore is
     * seen as member of a configuration.
     * 
     * @return true if resource is member of a configuration, else false
     */
    public boolean isMemberOfConfiguration() throws VcmFailure {
        // Membership is decided only by the presence of the version-controlled-configuration href.
        return getVcConfigurationHref() != null;
    }

    /**
     * Returns the version-controlled configuration of this resource.
     */
    public IConfiguration getVersionControlledConfiguration() throws VcmFailure {
        return (IConfiguration) getResource(DAV.VERSION_CONTROLLED_CONFIGURATION, ResourceMetaClass.MC_CONFIGURATION);
    }

    /**
     * Get the workspace for this resource, as given by the DAV:workspace property.
     * 
     * @return the workspace of this resource
     */
    public IWorkspace getWorkspace() throws VcmFailure {
        return (IWorkspace) getResource(DAV.WORKSPACE, ResourceMetaClass.MC_WORKSPACE);
    }

    // -------------------------------------------------------------------------
    // DAV property methods
    // -------------------------------------------------------------------------

    /**
     * Returns the names of all properties defined on this resource in the backend.
     * <p>
     * This implementation uses a propfind with the DAV:propname option.
     * </p>
     * 
     * @return an array of defined properties of this object
     */
    public QualifiedName[] getQPropertyNames() throws VcmFailure {
        PropfindRequest pfind = new PropfindRequest(getEncodedPath(), Depth.DEPTH_0);

        pfind.setOption(PropfindOption.PROPERTY_NAMES);
        executeRequest(pfind);

        ResourceElement resource = pfind.getResource(0);

        if (resource != null) {
            // The array is sized by countProperties and filled from the iterator, so both must
            // report the same properties. Depth 0 yields at most one resource; none gives an empty
            // array.
            QualifiedName[] names = new QualifiedName[resource.countProperties()];
            Iterator props = resource.getProperties();
            int i = 0;

            while (props.hasNext()) {
                PropertyElement p = (PropertyElement) props.next();
                names[i] = new QualifiedName(p.getNamespaceURI(), p.getName());
                i++;
            }

            return names;
        }

        return new QualifiedName[0];
    }

    /**
     * This method returns all defined property names by providing a qualified string name using a prefix based on the
     * property NS mapping. Properties whose namespace is not known to the mapping are left out.
     */
    public String[] getPropertyNames() throws VcmFailure {
        PropfindRequest pfind = new PropfindRequest(getEncodedPath(), Depth.DEPTH_0);

        pfind.setOption(PropfindOption.PROPERTY_NAMES);
        executeRequest(pfind);

        ResourceElement resource = pfind.getResource(0);

        if (resource != null) {
            String[] names = new String[resource.countProperties()];
            Iterator props = resource.getProperties();
            StringBuffer buf = new StringBuffer();
            int i = 0;

            while (props.hasNext()) {
                PropertyElement p = (PropertyElement) props.next();
                String prefix = NSPrefixToUriMap.getPrefixForUri(p.getNamespaceURI());

                // Names whose namespace has no known prefix are skipped, so i can end below the
                // array length.
                if (prefix != null) {
                    buf.setLength(0);
                    names[i++] = buf.append(prefix).append(':').append(p.getName()).toString();
                }
            }

            // cut names since non resolved properties where removed
            if (names.length != i) {
                String[] cutNames = new String[i];
                System.arraycopy(names, 0, cutNames, 0, cutNames.length);

                return cutNames;
            }

            return names;
        }

        return new String[0];
    }

    protected void setHrefProperty(final PropertyNameDef propertyNameDef, final IResource[] resources) throws VcmFailure {
        if (propertyNameDef == null) {
            throw new NullPointerException("null property to set");
        }

        ProppatchRequest ppatchReq = new ProppatchRequest(getEncodedPath());

        // Declares the property's namespace under its own prefix, and DAV: for the href children.
        ppatchReq.addNamespace(propertyNameDef.namespacePrefix, PropertyUtil.getNamespaceURI(propertyNameDef.qualifiedName));
        ppatchReq.addNamespace("DAV", "DAV:");

        PropertyElement protocolProperty = new PropertyElement(propertyNameDef.qualifiedName, PropertyUtil.getNamespaceURI(propertyNameDef.qualifiedName));

        // A null array sends the property with no href children.
        if (resources != null) {
            for (int i = 0; i < resources.length; i++) {
                protocolProperty.addChild(new Element(DAV.HREF.localName, "DAV:", resources[i].getEncodedPath()));
            }
        }

        ppatchReq.addPropertySet(protocolProperty);
        // The local value is set only after the proppatch; if it throws, the local object keeps
        // its old hrefs.
        performCheckedProppath(ppatchReq);

        // set the value in the local object

        String[] hrefs = null;

        // Locally both a null and an empty array are stored as null.
        if (resources != null && resources.length > 0) {
            hrefs = DataUtil.getAsHrefs(resources);
        }

        setPropertyHrefSetValue(propertyNameDef, hrefs);
    }

    /**
     * Set a set of property values on the backend and in the local object.
     * 
     * @param properties
     *            an array of the properties to set
     */
    public void setProperties(final IProperty[] properties) throws VcmFailure {
        DataUtil.checkArrayForNull(properties);

        // The backend is updated before the local object, so local values change only after the
        // remote call returned.
        remoteSetProperties(properties);
        localSetProperties(properties);
    }

    /**
     * Set a new property value for the property given, on the backend and in the local object.
     * 
     * @param propertyNameDef
     *            the name of the property to set
     * @param value
     *            the value of the property
     */
    protected void setProperty(final PropertyNameDef propertyNameDef, final String value) throws VcmFailure {
        if (propertyNameDef == null) {
            throw new NullPointerException("null property name");
        }

        // Remote before local, so a failed request leaves the local property value as it was.
        remoteSetProperty(propertyNameDef, value);
        setPropertyStringValue(propertyNameDef, value);
    }

    /**
     * Removes the given properties from this resource.
     * 
     * @param propertyNames
     *            a string array of names of the properties
     */
    public void removeProperties(final String[] propertyNames) throws VcmFailure {
        DataUtil.checkArrayForNull(propertyNames);

        PropertyNameDef[] propertyNameDefs = new PropertyNameDef[propertyNames.length];

        for (int i = 0; i < propertyNames.length; i++) {
            // Each name string is turned into a property definition before the single removal
            // call.
            propertyNameDefs[i] = new PropertyNameDef(propertyNames[i]);
        }

        removeProperties(propertyNameDefs);
    }

    /**
     * Removes the given properties from this resource.
     * 
     * @param propertyNameDefs
     *            an array of properties defs
     */
    public void removeProperties(final PropertyNameDef[] propertyNameDefs) throws VcmFailure {
        DataUtil.checkArrayForNull(propertyNameDefs);
        remoteRemoveProperties(propertyNameDefs);

        // remove local property caches
        IPropertyCacheControl cacheControl = getPropertyCacheControl();

        // Local cache entries are cleared only after the remote removal returned, so a failed
        // removal keeps them.
        for (int i = 0; i < propertyNameDefs.length; i++) {
            cacheControl.clearProperty(propertyNameDefs[i]);
        }
    }

    /**
     * Retrieves the given properties of this resource.
     * 
     * @param propertyNames
     *            all the property names that shall be retrieved
     * @return the property objects
     */
    public IProperty[] getPropertySet(final String[] propertyNames) throws VcmFailure {
        DataUtil.checkArrayForNull(propertyNames);

        PropertyNameDef[] propertyNameDefs = new PropertyNameDef[propertyNames.length];

        for (int i = 0; i < propertyNames.length; i++) {
            propertyNameDefs[i] = new PropertyNameDef(propertyNames[i]);
        }

        return getPropertySet(propertyNameDefs);
    }

    public IProperty[] getPropertySet(final PropertyNameDef[] propertyNameDefs) throws VcmFailure {
        DataUtil.checkArrayForNull(propertyNameDefs);

        return getPropertyObjects(propertyNameDefs);
    }

    // -------------------------------------------------------------------------
    // deltav methods
    // -------------------------------------------------------------------------
    public void putUnderVersionControl() throws VcmFailure {
        VersionControlRequest vcrRequest = new VersionControlRequest(getEncodedPath());

        // Sends the version control request for the encoded path; no local property is updated.
        executeRequest(vcrRequest);
    }

    // -------------------------------------------------------------------------
    // local XCM methods
    // -------------------------------------------------------------------------

    /**
     * Get the XCM object id for this resource.
     * 
     * @return the xcm object id of this resource
     */
    public String getXCMObjectId() throws VcmFailure {
        return getPropertyStringValue(XCM.OID);
    }

    /**
     * Get the XCM path for this resource.
     * 
     * @return the xcm path of this resource
     */
    public String getXCMPath() throws VcmFailure {
        String xcmPath;

        xcmPath = getPropertyStringValue(XCM.PATH);

        // Collections always get a trailing slash on the XCM path; a null path stays null.
        if (isCollection() && xcmPath != null && !xcmPath.endsWith("/")) {
            xcmPath = new StringBuffer().append(xcmPath).append("/").toString();
        }

        return xcmPath;
    }

    /**
     * Get a manager for the locks of this versioned object.
     * 
     * @return the targeted lock manager
     */
    public IResourceLockManager getLockManager() {
        throw new UnsupportedOperationException("not implemented");
    }

    public String toString() {
        return new StringBuffer().append(getDecodedPath()).append("[").append(this.getClass()).append("]").toString();
    }

    // -------------------------------------------------------------------------
    // DAV ACCESSOR METHODS
    // -------------------------------------------------------------------------

    /**
     * Returns the DAV:version-controlled-configuration href of this resource.
     */
    protected String getVcConfigurationHref() throws VcmFailure {
        return getPropertyHrefValue(DAV.VERSION_CONTROLLED_CONFIGURATION);
    }

    protected String getWorkspaceHref() throws VcmFailure {
        return getPropertyHrefValue(DAV.WORKSPACE);
    }

    /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResource#usePathTrailSlash()
    */
    protected boolean usePathTrailSlash() {
        // Until the resource type is known no trailing slash is used, even for a collection.
        if (testFLAG(FLAG_IS_RESOURCETYPE_INITIALIZED)) {
            return testFLAG(FLAG_IS_COLLECTION);
        }

        return false;
    }

    public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
        return XCMFactoryManager.getXCMInstance().getXcmProxyFactory().createVersionSetGroup(getConnectionIdentifier(), getDecodedPath());
    }

    public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure {
        return XCMFactoryManager.getXCMInstance().getXcmProxyFactory().createVersionSetGroupElement(getConnectionIdentifier(), getDecodedPath());
    }
}
