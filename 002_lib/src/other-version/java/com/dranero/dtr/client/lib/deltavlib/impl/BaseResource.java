/*
 * Provides the shared behaviour of a WebDAV/DeltaV resource: it maps DAV and XCM properties onto
 * getters and setters through the inherited property cache, and sends DELETE, MOVE, PROPFIND,
 * PROPPATCH and VERSION-CONTROL requests through executeRequest. Most setters send the change to
 * the server first and update the local cached value only after that call returns. A bit field
 * records whether the object is initialized and what resource type it has. The type bits are set
 * in onSetDAVResourceType, and testResourceTypeFlag fills them on demand by reading the
 * resource-type property. The canonical path is built lazily from the XCM path and workspace
 * properties, kept in a field, and reset by rename.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ResourceTypeProperty;
import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.properties.QualifiedName;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.DeleteRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.MoveRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindOption;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionControlRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.util.Date;
import java.util.Iterator;

/**
 * Subclasses supply the typed views (file, collection, version-controlled); everything else here
 * works on the encoded path and the property cache inherited from AbstractResource.
 */
abstract public class BaseResource extends AbstractResource implements IResource {
    
    /**
     * Used only for the warning logged when a resource-type property cannot be mapped to a known
     * type.
     */
    private static final Location LOC
            = Location.getLocation(BaseResource.class);

    //internal use
    protected static final int FLAG_INITIALIZED = 0x01;
    /**
     * Each flag is a distinct bit, so several can be combined; for example a working collection
     * carries 0x40 | 0x02 = 0x42.
     */
    protected static final int FLAG_IS_COLLECTION = 0x02;
    protected static final int FLAG_IS_FILE = 0x04;
    protected static final int FLAG_IS_PRINCIPAL = 0x08;
    protected static final int FLAG_IS_WORKING_RESOURCE = 0x40;
    protected static final int FLAG_IS_RESOURCETYPE_INITIALIZED = 0x80;
    /**
     * FLAG_INITIALIZED is switched on and off by setInitialized, while the type bits are only ever
     * OR-ed in within this class and never cleared.
     */
    private int flags;
    /**
     * A null value means "not yet computed"; getCanonicalPath fills it and rename resets it so
     * that the next call recomputes it.
     */
    private String canonicalPath;

    /**
     * If the type is not known yet, reading the resource-type property is relied on to run
     * onSetDAVResourceType, which sets the type bits together with
     * FLAG_IS_RESOURCETYPE_INITIALIZED, so that the server is asked at most once for the type.
     */
    private boolean testResourceTypeFlag(int typeFlag) throws VcmFailure {
       if (!testFLAG(FLAG_IS_RESOURCETYPE_INITIALIZED)){
           getProperty(DAV.RESOURCETYPE.qualifiedName);
       }
       return testFLAG(typeFlag);
     }

    /**
     * Copies the flags but not canonicalPath, so the copy computes its own canonical path the
     * first time it is asked.
     */
    protected BaseResource(BaseResource resource) {
        super(resource);
        flags = resource.flags;
    }

    abstract public IFile getAsFile() throws VcmFailure;

    abstract public ICollection getAsCollection() throws VcmFailure;

    abstract public IVersionControlledResource getAsVersionControlled() throws VcmFailure;

    /**
     * Returns true if any of the given bits is set, so testFLAG(FLAG_IS_FILE | FLAG_IS_COLLECTION)
     * is true for either kind.
     */
    protected boolean testFLAG(int testFlag) {
        return (flags & testFlag) != 0;
    }

    public boolean isInitialized() {
        return (flags & FLAG_INITIALIZED) != 0;
    }

    /**
     * Only the local cache gets the octet-stream default; setContentType sends the caller's value
     * to the server unchanged before calling this.
     */
    protected void localSetContentType(String contentType) {
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        setPropertyStringValue(DAV.GETCONTENTTYPE.qualifiedName, contentType);
    }
    
    /**
     * Stored as a decimal string, which is the form getSize parses back.
     */
    protected void localSetContentLength(long length) {
        setPropertyStringValue(DAV.GETCONTENTLENGTH.qualifiedName, Long.toString(length));
    }

    public BaseResource(int conTemplID, String path) throws InvalidPathException {
        super(conTemplID, path);
    }

    /**
     * When the computed path equals the decoded path, the field is switched to that equal decoded
     * string; the value returned stays the same either way.
     */
    public final String getCanonicalPath() throws VcmFailure {
        if (canonicalPath == null) {
            canonicalPath = constructCanonicalPath();
        }
        final String decodedPath = getDecodedPath();
        if (canonicalPath.equals(decodedPath)) {
            canonicalPath = decodedPath;
        }
        return canonicalPath;
    }

    public final String getCanonicalName() throws VcmFailure {
        return PathUtil.getNameFromPath( getCanonicalPath() );
    }
    

    /**
     * May cause a server round trip the first time, through testResourceTypeFlag.
     */
    public boolean isCollection() throws VcmFailure {
        return testResourceTypeFlag(FLAG_IS_COLLECTION);
    }

    public boolean isFile() throws VcmFailure {
        return testResourceTypeFlag(FLAG_IS_FILE);
    }

    public String getDisplayName() throws VcmFailure {
        return getPropertyStringValue(DAV.DISPLAYNAME.qualifiedName);
    }

    /**
     * A null name is rejected before any request is sent, so the server and the cache both stay
     * unchanged.
     */
    public void setDisplayName(final String name) throws VcmFailure {
        if (name == null) {
            throw new NullPointerException();
        }
        setProperty(DAV.DISPLAYNAME.qualifiedName, name);
    }

    /**
     * Returns -1 when the content-length property is absent; a value that is not a number is
     * reported as a VcmFailure rather than a NumberFormatException.
     */
    public long getSize() throws VcmFailure {
        final String lengthStr = getPropertyStringValue(DAV.GETCONTENTLENGTH.qualifiedName);
        if (lengthStr != null) {
            try {
                return Long.parseLong(lengthStr);
            } catch (NumberFormatException e) {
                throw new VcmFailure("client internal error", e);
            }
        } else {
            return -1;
        }
    }

    public String getContentType() throws VcmFailure {
        return getPropertyStringValue(DAV.GETCONTENTTYPE.qualifiedName);
    }

    /**
     * If the remote update throws, the local cache is not touched, so the two never disagree
     * because of a failed request.
     */
    public void setContentType(final String contentType) throws VcmFailure {
        remoteSetProperty(DAV.GETCONTENTTYPE.qualifiedName, contentType);
        localSetContentType(contentType);
    }

    public String getPersistentURL() {
        return getResourceURL();
    }

    /**
     * Only issues the DELETE; the object's path, flags and cached properties are left as they
     * were.
     */
    public void remove() throws VcmFailure {
        DeleteRequest delete = new DeleteRequest(getEncodedPath());
        executeRequest(delete);
    }

    public String getComment() throws VcmFailure {
        return getPropertyStringValue(DAV.COMMENT.qualifiedName);
    }

    /**
     * Unlike setDisplayName and setAuthor, a null comment is passed on, because setProperty checks
     * only the property name.
     */
    public void setComment(final String comment) throws VcmFailure {
        setProperty(DAV.COMMENT.qualifiedName, comment);
    }

    public String getAuthor() throws VcmFailure {
        return getPropertyStringValue(DAV.CREATOR_DISPLAYNAME.qualifiedName);
    }

    public void setAuthor(final String author) throws VcmFailure {
        if (author == null) {
            throw new NullPointerException("null author");
        }
         setProperty(DAV.CREATOR_DISPLAYNAME.qualifiedName, author);
    }

    /**
     * The target is the parent of the encoded current path joined directly with newName, so
     * newName must already be in encoded form. Overwrite is off, so an existing resource at the
     * target makes the MOVE fail instead of replacing it. Only after the server succeeds are the
     * local path and the canonical path updated.
     */
    public void rename(final String newName) throws VcmFailure {
        final String currentPath = getEncodedPath();
        final String destPath = PathUtil.getParentPath(currentPath) + newName;
        MoveRequest move = new MoveRequest(currentPath, destPath);
        move.setOverwrite(false);
        executeRequest(move);
        try {
            setPath(destPath);
            canonicalPath = null;
        } catch (InvalidPathException ipe) {
            //this shouldn't happen
            throw new VcmFailure("internal client error.", ipe);
        }
        // A cached display name is replaced by newName; otherwise the local value is set to null.
        if (isPropertyInitialized(DAV.DISPLAYNAME.qualifiedName)) {
            setPropertyStringValue(DAV.DISPLAYNAME.qualifiedName, newName);
        } else {
            setPropertyStringValue(DAV.DISPLAYNAME.qualifiedName, null);
        }
    }

    public Date created() throws VcmFailure {
        return getPropertyDateValue(DAV.CREATIONDATE.qualifiedName);
    }

    public Date lastModified() throws VcmFailure {
        return getPropertyDateValue(DAV.GETLASTMODIFIED.qualifiedName);
    }

    /**
     * Tries cached values first and goes to the server only when they give no answer. A checked-in
     * or checked-out href is trusted only when its cache state is 1; a version-history href is
     * trusted when that property is initialized.
     */
    public boolean isVersioned() throws VcmFailure {
        IPropertyCacheControl cacheControl = getPropertyCacheControl();
        String ciHref = null, coHref = null, vhHref = null;

        int checkedInState = cacheControl.getPropertyState(DAV.CHECKED_IN.qualifiedName);
        if (checkedInState == 1) {
            ciHref = getPropertyHrefValue(DAV.CHECKED_IN.qualifiedName);
            if (ciHref != null) {
                return true;
            }
        }


        int checkedOutState = cacheControl.getPropertyState(DAV.CHECKED_OUT.qualifiedName);
        if (checkedOutState == 1) {
            coHref = getPropertyHrefValue(DAV.CHECKED_OUT.qualifiedName);
            if (coHref != null) {
                return true;
            }
        }

        if (isPropertyInitialized(DAV.VERSION_HISTORY.qualifiedName)) {
            vhHref = getPropertyHrefValue(DAV.VERSION_HISTORY.qualifiedName);
            if (vhHref != null) {
                return true;
            }
        }

        // When the checked-in state is 2 the method answers false without a round trip; in every
        // other state both properties are registered and fetched.
        if (checkedInState != 2) {
            //request the properties
            cacheControl.addPropertyToCache(DAV.CHECKED_IN.qualifiedName);
            cacheControl.addPropertyToCache(DAV.CHECKED_OUT.qualifiedName);
            //the round trip
            ciHref = getPropertyHrefValue(DAV.CHECKED_IN.qualifiedName);
            coHref = getPropertyHrefValue(DAV.CHECKED_OUT.qualifiedName);
            //if necessarily, remove the properties from the cache

            if (checkedOutState == 4) {
                cacheControl.clearProperty(DAV.CHECKED_OUT.qualifiedName);

            }
            if (checkedInState == 4) {
                cacheControl.clearProperty(DAV.CHECKED_IN.qualifiedName);
            }

            // A resource counts as versioned if it has either a checked-in or a checked-out href.
            return ciHref != null || coHref != null;
        }

        return false;
    }

    public String getEntityTag() throws VcmFailure {
        return getPropertyStringValue(DAV.GETETAG.qualifiedName);
    }

    /**
     * Reads the version-controlled-configuration href; any non-null href counts as membership.
     */
    public boolean isMemberOfConfiguration() throws VcmFailure {
        return getVcConfigurationHref() != null;
    }

    protected String getVcConfigurationHref() throws VcmFailure {
        return getPropertyHrefValue(DAV.VERSION_CONTROLLED_CONFIGURATION.qualifiedName);
    }

    protected String getWorkspaceHref() throws VcmFailure {
        return getPropertyHrefValue(DAV.WORKSPACE.qualifiedName);
    }

    /**
     * The href is read once for the membership test and again to build the proxy, which is given
     * it as an already encoded path.
     */
    public IConfiguration getVersionControlledConfiguration()
            throws VcmFailure {
        if(isMemberOfConfiguration()) {
			IResourceFactory proxyFactory = getResourceFactoryManager().getProxyFactory();
            return proxyFactory.createConfiguration(getConnectionTemplID(),
                    getVcConfigurationHref(), PathEncodingFlag.ENCODED);
		} else {
			return null;
		}
		
    }
    
    /**
     * Returns null when the resource reports no workspace; otherwise a proxy workspace is built
     * from the encoded href.
     */
    public IWorkspace getWorkspace() throws VcmFailure {
        final String workspaceHref = getWorkspaceHref();
        if(workspaceHref != null) {
      		IResourceFactory factory = getResourceFactoryManager().getProxyFactory();	  
            return factory.createWorkspace(getConnectionTemplID(), workspaceHref, PathEncodingFlag.ENCODED);
		} else {
			return null;
		}
    }


    /**
     * Sends a depth-0 PROPFIND that asks for names only. The array is sized from countProperties,
     * and an empty array is returned when the response holds no resource element.
     */
    public QualifiedName[] getQPropertyNames() throws VcmFailure {
        final PropfindRequest pfind = new PropfindRequest(getEncodedPath(), Depth.DEPTH_0);
        pfind.setOption(PropfindOption.PROPERTY_NAMES);
        executeRequest(pfind);
        final ResourceElement resource = pfind.getResource(0);
        if (resource != null) {
            final QualifiedName[] names = new QualifiedName[resource.countProperties()];
            final Iterator props = resource.getProperties();
            int i = 0;
            while (props.hasNext()) {
                PropertyElement p = (PropertyElement) props.next();
                names[i] = new QualifiedName(p.getNamespaceURI(), p.getName());
                i++;
            }
            return names;
        } else {
            return new QualifiedName[0];
        }
    }

    /**
     * Builds "prefix:name" strings, but skips any property whose namespace URI has no known
     * prefix. For example, 5 properties with 2 unknown namespaces end with i = 3, and the array is
     * copied down to length 3.
     */
    public String[] getPropertyNames() throws VcmFailure {
        final PropfindRequest pfind = new PropfindRequest(getEncodedPath(), Depth.DEPTH_0);
        pfind.setOption(PropfindOption.PROPERTY_NAMES);
        executeRequest(pfind);
        final ResourceElement resource = pfind.getResource(0);
        if (resource != null) {
            final String[] names = new String[resource.countProperties()];
            final Iterator props = resource.getProperties();
            int i = 0;
            // One buffer is reused for every name and emptied after each toString.
            final StringBuffer buf = new StringBuffer();
            while (props.hasNext()) {
                PropertyElement p = (PropertyElement) props.next();
                String prefix = NSPrefixToUriMap.getPrefixForUri(p.getNamespaceURI());
                if (prefix != null) {
                    names[i++] = buf.append(prefix).append(':').append(p.getName()).toString();
                    buf.setLength(0);
                }
            }
            if (names.length != i) {
                String[] cutNames = new String[i];
                System.arraycopy(names, 0, cutNames, 0, cutNames.length);
                return cutNames;
            } else {
                return names;
            }
        } else {
            return new String[0];
        }
    }

    

    /**
     * Sends a PROPPATCH that sets the property to one DAV href child for each resource's encoded
     * path. A null array sends the property with no children and stores null hrefs locally.
     */
    protected void setHrefProperty(final String propertyName, IResource[] resources) throws VcmFailure {
        if (propertyName == null) {
            throw new NullPointerException("null property to set");
        }
        final ProppatchRequest ppatchReq = new ProppatchRequest(getEncodedPath());
        String nsPrefix = PropertyUtil.getNamespacePrefix(propertyName);
        String nsUri = PropertyUtil.getNamespaceURI(propertyName);
        
	    if (null != nsPrefix){
            ppatchReq.addNamespace(nsPrefix, nsUri);
        }
        
        ppatchReq.addNamespace(PropertyUtil.getNamespacePrefix(propertyName),
                PropertyUtil.getNamespaceURI(propertyName));
        // The href children are written in the DAV: namespace, so that namespace is declared on
        // every request.
        ppatchReq.addNamespace("DAV", "DAV:");

        final PropertyElement protocolProperty = new PropertyElement(propertyName, nsUri);
        if (resources != null) {
            for (int i = 0; i < resources.length; ++i) {
                protocolProperty.addChild(new Element(DAV.HREF.localName, "DAV:", resources[i].getEncodedPath()));
            }
        }
        ppatchReq.addPropertySet(protocolProperty);
        // The local href set is written only after the checked PROPPATCH returns.
        performCheckedProppath(ppatchReq);
        String[] hrefs = null;
        if (resources != null) {
            hrefs = DataUtil.getAsHrefs(resources);
        }
        setPropertyHrefSetValue(propertyName, hrefs);
    }

    /**
     * Null elements are rejected before anything is sent; the server is updated first, then the
     * cache.
     */
    public void setProperties(final IProperty[] propertyNames) throws VcmFailure {
        DataUtil.checkArrayForNull(propertyNames);
        remoteSetProperties(propertyNames);
        localSetProperties(propertyNames);
    }

    protected void setProperty(final String propertyName, final String value) throws VcmFailure {
        if (propertyName == null) {
            throw new NullPointerException("null property name");
        }
        remoteSetProperty(propertyName, value);
        setPropertyStringValue(propertyName, value);

    }

    /**
     * Cache entries are cleared only after the remote removal returns, so a failed request leaves
     * the cached values in place.
     */
    public void removeProperties(final String[] propertyNames) throws VcmFailure {
        DataUtil.checkArrayForNull(propertyNames);
        remoteRemoveProperties(propertyNames);
        final IPropertyCacheControl cacheControl = getPropertyCacheControl();
        for (int i = 0; i < propertyNames.length; ++i) {
            cacheControl.clearProperty(propertyNames[i]);
        }
    }

    /**
     * Rejects null names, then hands the names to getPropertyObjects.
     */
    public IProperty[] getPropertySet(final String[] propertyNames) throws VcmFailure {
        DataUtil.checkArrayForNull(propertyNames);
        return getPropertyObjects(propertyNames);
    }

    /**
     * Sends only the VERSION-CONTROL request. Cached checked-in and checked-out values are not
     * touched, so they keep their old values until they are fetched again.
     */
    public void putUnderVersionControl() throws VcmFailure {
        VersionControlRequest vcrRequest = new VersionControlRequest(getEncodedPath());
        executeRequest(vcrRequest);
    }

    //HashCode and equals computation is not redefined!!
    public String getXCMObjectId() throws VcmFailure {
        // Reads the XCM object id property as a plain string.
        return getPropertyStringValue(XCM.OID.qualifiedName);
    }

    /**
     * Every resource gets the same ResFactoryMgrImpl instance.
     */
    protected IResourceFactoryManager resourceFactoryManager() {
        return ResFactoryMgrImpl.getInstance();

    }

    /**
     * Setting the flag also revalidates the encoded path and stores the result. If validation
     * throws, the old path is kept, but the object is still marked initialized.
     */
    protected void setInitialized(boolean state) {
        if (state) {
            flags |= FLAG_INITIALIZED;
            try {
                setPath(validatePath(getEncodedPath()));
            } catch (InvalidPathException ife) {
              //ignored
            }
        } else {
            flags &= ~FLAG_INITIALIZED;
        }
    }

    /**
     * Returns the first path segment with its slashes. For "/repo/ws/dir/", indexOf('/', 1) is 5
     * and the result is "/repo/". Starting the search at 1 skips the leading slash, and a path
     * with no second slash, such as "/repo", is returned whole.
     */
    protected String getRepositoryWebRootContext() {
        final String path = getEncodedPath();
        int pos = path.indexOf('/', 1);
        if (pos < 0) {
            return path;
        }
        return path.substring(0, pos + 1);
    }

    /**
     * Locking is not offered by this class; every call throws.
     */
    public IResourceLockManager getLockManager() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Shows the decoded path followed by the runtime class.
     */
    public String toString() {
        return getDecodedPath() + "[" + getClass() + "]" ;
    }

    /**
     * Hook for non-primitive cached properties; this class creates no cached object for them.
     */
    protected IConvertableCachedObj onSetNonPrimitiveCachedProperty(final PropertyElement property) {
        return null;
    }

    /**
     * Maps the shared resource-type singleton onto type bits. A workspace counts as a collection,
     * and working resources also get the file or collection bit.
     */
    protected IConvertableCachedObj onSetDAVResourceType(final PropertyElement prop) {
        IConvertableCachedObj typeProp = ResourceTypeProperty.getResourceType(prop);
        if (typeProp != null) {
            if (typeProp == ResourceTypeProperty.TYPE_COLLECTION ||
                    typeProp == ResourceTypeProperty.TYPE_COLLECTION_PRINCIPAL) {
                flags |= FLAG_IS_COLLECTION | (typeProp == ResourceTypeProperty.TYPE_COLLECTION_PRINCIPAL ? FLAG_IS_PRINCIPAL : 0);
            } else {
                if (typeProp == ResourceTypeProperty.TYPE_FILE) {
                    flags |= FLAG_IS_FILE;
                } else if (typeProp == ResourceTypeProperty.TYPE_WORKING_RESOURCE) {
                    flags |= FLAG_IS_WORKING_RESOURCE | FLAG_IS_FILE;
                } else if (typeProp == ResourceTypeProperty.TYPE_WORKING_COLLECTION) {
                    flags |= FLAG_IS_WORKING_RESOURCE | FLAG_IS_COLLECTION;
                } else if (typeProp == ResourceTypeProperty.TYPE_WORKSPACE) {
                    flags |= FLAG_IS_COLLECTION;
                } else if (typeProp == ResourceTypeProperty.TYPE_PRINCIPAL
                        || typeProp == ResourceTypeProperty.TYPE_COLLECTION_PRINCIPAL) {
                    flags |= FLAG_IS_PRINCIPAL;
                }
            }
        } else {
            // An unrecognised type logs a warning and returns null. The initialized bit is still
            // set below, so later type checks return false without asking the server again.
            if (LOC.beWarning()) {
                LOC.warningT("No resource type property singleton for reuse");
            }
            typeProp = null;
        }
        // Set on every path through this method, which is what stops testResourceTypeFlag from
        // fetching the type more than once.
        flags |= FLAG_IS_RESOURCETYPE_INITIALIZED;
        return typeProp;
    }


     /**
      * Decodes the workspace href into the decoded form used when building the canonical path;
      * returns null when there is no workspace.
      */
     protected String getWorkspacePath() throws VcmFailure {
        final String workspaceHref = getWorkspaceHref();
        return workspaceHref == null ? null : Encoder.decodePath(workspaceHref); 
    }

    /**
     * Returns true unless the property's state was 4. It always registers the property with the
     * cache, so the caller must remember the result to undo the registration later.
     */
    protected boolean testAndAddCachedProperty(final String propertyName){
        final IPropertyCacheControl cacheControl = getPropertyCacheControl();
        final boolean isCached = 4 != cacheControl.getPropertyState(propertyName);
        cacheControl.addPropertyToCache(propertyName);
        return isCached;
    }
    
    /**
     * Registers all three inputs with the cache before any is read, and the finally block removes
     * those that were in state 4 beforehand. If there is no XCM path or no workspace, the decoded
     * path is returned unchanged.
     */
    protected String constructCanonicalPath() throws VcmFailure {
        //prefetch the properties needed for constucting the canonical path/
        boolean notCachedXcmPath       = !testAndAddCachedProperty(XCM.PATH.qualifiedName);
        boolean notCachedDavWorkspace  = !testAndAddCachedProperty(DAV.WORKSPACE.qualifiedName);
        boolean notCachedResourceType  = !testAndAddCachedProperty(DAV.RESOURCETYPE.qualifiedName);
        try {
            final String xcmDecodedPath = getPropertyStringValue(XCM.PATH.qualifiedName);
            if (xcmDecodedPath == null) {
                return getDecodedPath();
            } else {
                final String workspacePath = getWorkspacePath();
                if (workspacePath == null) {
                    return getDecodedPath();
                } else {
                    final StringBuffer pathBuf = new StringBuffer();
                    final boolean isCollection = isCollection();
                    // A collection whose path is the workspace itself is anchored at the
                    // repository web-root context; every other resource is anchored at its
                    // workspace path, followed by the XCM path.
                    if (isCollection && PathUtil.equalWebDAVpaths(getDecodedPath(), workspacePath)) {
                        PathUtil.appendPathElement(pathBuf, getRepositoryWebRootContext());
                        PathUtil.appendPathElement(pathBuf, xcmDecodedPath);
                    } else {
                        PathUtil.appendPathElement(pathBuf, workspacePath);
                        PathUtil.appendPathElement(pathBuf, xcmDecodedPath);
                    }
                    // Collections end with a slash.
                    if (isCollection) {
                        pathBuf.append('/');
                    }
                    return pathBuf.toString();
                }
            }
        } finally {
            final IPropertyCacheControl cacheControl = getPropertyCacheControl();
            if(notCachedXcmPath) {      
                cacheControl.clearProperty(XCM.PATH.qualifiedName);
            }
            if(notCachedDavWorkspace) {
                cacheControl.clearProperty(DAV.WORKSPACE.qualifiedName);
            }
            if(notCachedResourceType) {
                cacheControl.clearProperty(DAV.RESOURCETYPE.qualifiedName);
            }
        }
    }
    
    
    /**
     * Unlike isCollection, this never triggers a fetch: it returns false while the type is still
     * unknown.
     */
    protected boolean usePathTrailSlash() {
        if (!testFLAG(FLAG_IS_RESOURCETYPE_INITIALIZED)) {
            return false;
        }
        return testFLAG(FLAG_IS_COLLECTION);
    }

}
