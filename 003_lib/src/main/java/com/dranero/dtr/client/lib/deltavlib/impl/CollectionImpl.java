/*
 * CollectionImpl represents a server collection (a folder) and builds on FileImpl. Each operation
 * builds a child or target path from this collection's path, then either sends a protocol request
 * through executeRequest (COPY, MOVE, PROPFIND, SEARCH, BASELINE-CONTROL, revert) or asks a
 * resource factory for a new child. Children created through find or the create methods pass
 * through setLocalResources, which copies this collection's fusion and cached activity-set values
 * onto them. Name-server configurations are serialized into one delimited property string, and
 * they can only be written on the context root collection. validatePath makes every collection
 * path end with a slash.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dasl.SearchRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.BaselineControlRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.CopyRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.MoveRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.RevertRequest;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IBaseline;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IMemberIterator;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.PropertyBehavior;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.impl.util.MemberTree;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.search.Constraint;
import com.dranero.dtr.client.lib.deltavlib.search.SearchContext;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMoveCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

import java.io.InputStream;
import java.util.Iterator;

/**
 * A collection always reports size -1, is never a file, and returns itself from getAsCollection;
 * member listing, searching and copy or move into it all use this collection's encoded path as the
 * parent.
 */
public class CollectionImpl extends FileImpl implements ICollection {

	/**
	 * The only logging here is an error trace when listMemberNames finds a member count that does
	 * not match the PROPFIND result.
	 */
	private static final Location LOC = Location.getLocation(CollectionImpl.class);

	/**
	 * Looks up the property names cached for the ICollection type; when none are registered it
	 * returns an empty iterator, so callers always get a non-null iterator.
	 */
	protected IPropertyNameIterator getInitialPropertyNames() {
		String[] propNames = AbstractResource.PROPERTY_MANAGER.getResourceCachedProperties_(ICollection.class);
		if (propNames == null) { return new PropertyNameIterator(new String[0]); }
		return new PropertyNameIterator(propNames);
	}

	/**
	 * Constructor declaration
	 * 
	 * 
	 * @param connectionID
	 * @param path
	 * @throws InvalidPathException
	 */
	public CollectionImpl(IConnectionIdentifier connectionID, String path) throws InvalidPathException {
		super(connectionID, path);
	}

	/**
	 * @param base
	 */
	public CollectionImpl(BaseResource base) {
		super(base);
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#find(java.lang.String)
	 */
	public IResource find(String name) throws VcmFailure {
		// A leading "./" is stripped once, so "./docs/a.txt" becomes "docs/a.txt"; the name is
		// then encoded and appended to the encoded path of this collection.
		if (name == null) { throw new NullPointerException("null name"); }
		if (name.startsWith("./")) {
			name = name.substring(2);
		}
		String encodedPath = PathUtil.composePath(new String[] { this.getEncodedPath(), Encoder.encodePath(name) });
		// The locator factory only builds a resource object for the composed path; the ENCODED
		// flag tells it the path needs no further encoding.
		IResourceFactory factory = this.getResourceFactoryManager().getLocatorFactory();
		IFile file = factory.createFile(this.getConnectionIdentifier(), encodedPath, PathEncodingFlag.ENCODED);
		setLocalResources(file);
		return file;
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#createFile(java.lang.String,
	 *  java.io.InputStream, java.lang.String, long)
	 */
	public IFile createFile(String newFileName, InputStream dataContent, String contentType, long length) throws VcmFailure {
		if (newFileName == null) { throw new NullPointerException("file name is null"); }
		IPersistentResourceFactory persistence = this.getResourceFactoryManager().getPersistenceFactory();
		String parentPath = this.getDecodedPath();
		// The decoded path is used and a slash is added only when needed, so both "/ws" and "/ws/"
		// with "a.txt" give "/ws/a.txt".
		String newFilePath = parentPath.endsWith("/") ? parentPath + newFileName : parentPath + "/" + newFileName;
		IFile file = persistence.createFile(this.getConnectionIdentifier(), newFilePath, dataContent, contentType, length);
		setLocalResources(file);
		return file;
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#createSubCollection(String)
	 */
	public ICollection createSubCollection(String newCollectionName) throws VcmFailure {
		if (newCollectionName == null) { throw new NullPointerException("collection name is null"); }
		IPersistentResourceFactory persistence = this.getResourceFactoryManager().getPersistenceFactory();
		String parentPath = this.getDecodedPath();
		// Same path rule as createFile; the persistence factory receives the decoded child path
		// and the connection of this collection.
		String newCollectionPath = parentPath.endsWith("/") ? parentPath + newCollectionName : parentPath + "/" + newCollectionName;
		ICollection collection = persistence.createCollection(this.getConnectionIdentifier(), newCollectionPath);
		setLocalResources(collection);
		return collection;
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#createFusion(String)
	 */
	public IFusion createFusion(String newFusionName) throws VcmFailure {
		if (newFusionName == null) { throw new NullPointerException("collection name is null"); }
		String parentPath = this.getDecodedPath();
		// The fusion comes from the XCM persistence factory rather than the resource factory
		// manager, but it gets the same local fusion and activity-set values as other new
		// children.
		String newFusionPath = parentPath.endsWith("/") ? parentPath + newFusionName : parentPath + "/" + newFusionName;
		IFusion fusion = XCMFactoryManager.getXCMInstance().getXcmPersistenceFactory().createFusion(this.getConnectionIdentifier(), newFusionPath);
		setLocalResources(fusion);
		return fusion;
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#copy(com.dranero.dtr.client.lib
	 *  .deltavlib.IResource)
	 */
	public void copy(IResource source) throws VcmFailure {
		if (source == null) { throw new NullPointerException(); }
		String sourcepath = source.getEncodedPath();
		// The target keeps the last name of the source under this collection, so copying "/a/b/x"
		// into "/c" targets "/c/x"; infinite depth copies the whole subtree.
		String targetpath = PathUtil.composePath(new String[] { this.getEncodedPath(), Encoder.encodePath(source.getName()) });
		CopyRequest copy = new CopyRequest(sourcepath, targetpath, Depth.DEPTH_INFINITY);
		// Overwrite is switched off, so this single-argument copy does not replace an existing
		// target.
		copy.setOverwrite(false);
		this.executeRequest(copy);
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#copy(com.dranero.dtr.client.lib
	 *  .deltavlib.IResource, com.dranero.dtr.client.lib.deltavlib.PropertyBehavior,
	 *  boolean)
	 */
	public void copy(IResource source, PropertyBehavior propertyCopy, boolean overwrite) throws VcmFailure {
		if (source == null || propertyCopy == null) { throw new NullPointerException(); }
		String sourcepath = source.getEncodedPath();
		String targetpath = PathUtil.composePath(new String[] { this.getEncodedPath(), Encoder.encodePath(source.getName()) });
		CopyRequest copy = new CopyRequest(sourcepath, targetpath, Depth.DEPTH_INFINITY);
		// Maps the library behavior to the protocol behavior: OMIT to OMIT, KEEP_ALIVE_ALL to
		// KEEP_ALIVE without names, DEFAULT to NONE; any other behavior becomes KEEP_ALIVE
		// restricted to the property names it carries.
		com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior behavior = null;
		if (propertyCopy == PropertyBehavior.OMIT) {
			behavior = com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior.OMIT;
		} else if (propertyCopy == PropertyBehavior.KEEP_ALIVE_ALL) {
			behavior = com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior.KEEP_ALIVE;
		} else if (propertyCopy == PropertyBehavior.DEFAULT) {
			behavior = com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior.NONE;
		} else {
			behavior = com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior.KEEP_ALIVE;
			String[] keepAliveProps = propertyCopy.getPropertyNames();
			// A behavior without names still sends KEEP_ALIVE, just with no listed properties.
			if (keepAliveProps != null) {
				copy.addKeepAliveProperty(keepAliveProps);
			}
		}
		copy.setPropertyBehavior(behavior);
		copy.setOverwrite(overwrite);
		this.executeRequest(copy);
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#move(com.dranero.dtr.client.lib
	 *  .deltavlib.IResource)
	 */
	public void move(IResource source) throws VcmFailure {
		String targetpath = PathUtil.composePath(new String[] { this.getEncodedPath(), Encoder.encodePath(source.getName()) });
		// Unlike the three-argument move, this one runs a command from CommandFactory on this
		// collection's connection instead of sending a MoveRequest directly; the target name is
		// built the same way as for copy.
		IMoveCommand moveCommand = CommandFactory.createMoveCommand(source.getEncodedPath(), targetpath);
		moveCommand.checkedExecute(this.connectionID);
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#move(com.dranero.dtr.client.lib
	 *  .deltavlib.IResource, com.dranero.dtr.client.lib.deltavlib.PropertyBehavior,
	 *  boolean)
	 */
	public void move(IResource source, PropertyBehavior propertyMove, boolean overwrite) throws VcmFailure {
		if (source == null || propertyMove == null) { throw new NullPointerException(); }
		String sourcepath = source.getEncodedPath();
		String targetpath = PathUtil.composePath(new String[] { this.getEncodedPath(), Encoder.encodePath(source.getName()) });
		// Although named copy, this variable holds a MoveRequest; the property behavior mapping
		// below matches the copy overload case by case.
		MoveRequest copy = new MoveRequest(sourcepath, targetpath);
		com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior behavior = null;
		if (propertyMove == PropertyBehavior.OMIT) {
			behavior = com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior.OMIT;
		} else if (propertyMove == PropertyBehavior.KEEP_ALIVE_ALL) {
			behavior = com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior.KEEP_ALIVE;
		} else if (propertyMove == PropertyBehavior.DEFAULT) {
			behavior = com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior.NONE;
		} else {
			behavior = com.dranero.dtr.client.lib.protocol.requests.dav.PropertyBehavior.KEEP_ALIVE;
			String[] keepAliveProps = propertyMove.getPropertyNames();
			if (keepAliveProps != null) {
				copy.addKeepAliveProperty(keepAliveProps);
			}
		}
		copy.setPropertyBehavior(behavior);
		// The caller's overwrite flag is passed through unchanged here, whereas the
		// single-argument copy always disables it.
		copy.setOverwrite(overwrite);
		this.executeRequest(copy);
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#putUnderBaselineControl()
	 */
	public void putUnderBaselineControl() throws VcmFailure {
		// The request is sent for this collection's own encoded path with no baseline given.
		BaselineControlRequest baseReq = new BaselineControlRequest(this.getEncodedPath());
		this.executeRequest(baseReq);
		// The properties of this object are refreshed after the request, so cached values show the
		// state after baseline control.
		this.refresh(true);
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#putUnderBaselineControl(com.dranero.dtr.client.lib
	 *  .deltavlib.IBaseline)
	 */
	public void putUnderBaselineControl(IBaseline baseline) throws VcmFailure {
		// The baseline's encoded path is passed along so the request names that baseline for this
		// collection.
		BaselineControlRequest baseReq = new BaselineControlRequest(this.getEncodedPath(), baseline.getEncodedPath());
		this.executeRequest(baseReq);
		this.refresh(true);
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.IFile#getSize()
	 */
	public long getSize() {
		// Collections have no content length here, so -1 is returned instead of a size.
		return -1;
	}

	/**
	 * @throws VcmFailure
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#getAllMembersHiearchy()
	 */
	public IMemberIterator getAllMembersHiearchy() throws VcmFailure {
		// The public variant loads members of the MC_FILE meta class and also loads the cached
		// properties of the parent.
		return this.getAllMembersHiearchy(ResourceMetaClass.MC_FILE, true);
	}

	/**
	 * @throws VcmFailure
	 */
	protected IMemberIterator getAllMembersHiearchy(ResourceMetaClass resourceMetaClass, boolean loadParentCachedProperties) throws VcmFailure {
		// The loader returns a flat array of members; MemberTree then rebuilds the parent and
		// child structure and the iterator covers only its top-level entries.
		MemberLoader loader = new MemberLoader(this, resourceMetaClass, true);
		loader.setLoadParentCachedProperties(loadParentCachedProperties);
		IResource[] members = loader.loadMembers(getConnectionIdentifier());
		return new MemberTree(members).getTopLevelMembers();
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#search(com.dranero.dtr.client.lib
	 *  .deltavlib.search.Constraint, boolean)
	 */
	public IResource[] search(Constraint criterion, boolean recursive) throws VcmFailure {
		// Recursive search uses infinite depth, otherwise depth 1 limits it to direct members;
		// both path arguments of the request are this collection.
		Depth depth = recursive ? Depth.DEPTH_INFINITY : Depth.DEPTH_1;
		SearchRequest search = new SearchRequest(getEncodedPath(), getEncodedPath(), depth);
		search.addWhereClause(criterion.queryElement());
		// SearchResourceLoader adds the properties to select to the SEARCH request and turns the
		// response into resources.
		SearchResourceLoader loader = new SearchResourceLoader(search);
		return loader.loadResources(getConnectionIdentifier());
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#search(com.dranero.dtr.client.lib
	 *  .deltavlib.search.Constraint, SearchContext)
	 */
	public IResource[] search(Constraint criterion, SearchContext searchContext) throws VcmFailure {
		// Only the isRecursive field of the context is read here; the rest of the search is built
		// the same way as in the boolean overload.
		Depth depth = searchContext.isRecursive ? Depth.DEPTH_INFINITY : Depth.DEPTH_1;
		SearchRequest search = new SearchRequest(getEncodedPath(), getEncodedPath(), depth);
		search.addWhereClause(criterion.queryElement());
		SearchResourceLoader loader = new SearchResourceLoader(search);
		return loader.loadResources(getConnectionIdentifier());
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#isWorkspace()
	 */
	public boolean isWorkspace() throws VcmFailure {
		// A collection counts as a workspace only when it has a workspace href and that href names
		// this same path under WebDAV path comparison.
		if (this.getWorkspaceHref() == null) { return false; }
		return PathUtil.equalWebDAVpaths(this.getEncodedPath(), this.getWorkspaceHref());
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#getAsWorkspace()
	 */
	public IWorkspace getAsWorkspace() throws VcmFailure {
		if (this.isWorkspace()) {
			// The workspace view wraps this instance; for non-workspace collections the caller
			// gets null.
			return new WorkspaceImpl(this);
		} else {
			return null;
		}
	}

	/**
	 * Get the names of all members of the current collection resource.
	 * 
	 * @return member names list as String array
	 * @throws VcmFailure
	 */
	public String[] listMemberNames() throws VcmFailure {
		PropfindRequest pfind = new PropfindRequest(this.getEncodedPath(), Depth.DEPTH_1);
		// Asking for the display name alone keeps the PROPFIND response small; only the paths of
		// the returned resources are used.
		pfind.addPropertyGet(DAV.DISPLAYNAME.qualifiedName, "DAV:"); // request a single property only
		this.executeRequest(pfind);
		// A depth 1 PROPFIND returns the collection itself plus its direct members, so 4 returned
		// resources mean 3 members.
		int memberCount = pfind.countResources() - 1; // reduce member count for top
																	// resource
		String[] names = new String[memberCount];
		Iterator resources = pfind.getResources();
		if (resources == null) { return names; // empty collection
		}
		String thisPath = this.getEncodedPath(); // path we use as check parameter
		String nextPath = null; // next member path
		int i = 0;
		// iterate and collect names
		while (resources.hasNext()) {
			ResourceElement nextResource = (ResourceElement) resources.next();
			nextPath = nextResource.getPath();
			// The parent's own entry is matched with WebDAV path comparison rather than plain
			// string equality, so differences such as a trailing slash do not make it count as a
			// member.
			if (PathUtil.equalWebDAVpaths(thisPath, nextPath)) {
				// skip this parent folder resource
				continue;
			}
			// Guards the array bounds: if more non-parent entries arrive than slots were reserved,
			// the method logs both paths and fails instead of overflowing.
			if (i >= memberCount) {
				// should never happen - result > member count
				Object[] args = new Object[] { thisPath, nextPath };
				String msg = "List collection member names failed due to resource path clash. parentPath:{0} nextMemberPath:{1}";
				LOC.errorT(msg, args);
				throw new VcmFailure("client internal error");
			}
			// Each member path is decoded first and then reduced to its last segment, so an
			// encoded "/ws/my%20file" yields "my file".
			names[i++] = PathUtil.getNameFromPath(Encoder.decodePath(nextPath));
		}
		// check result
		if (i != memberCount) {
			LOC.errorT("List collection member names failed. Invalid member count.");
			throw new VcmFailure("client internal error");
		}
		return names;
	}

	public ICollection getAsCollection() throws VcmFailure {
		return this;
	}

	/**
	 * A collection never has a file view; getAsCollection returns this same object instead.
	 */
	public IFile getAsFile() {
		return null;
	}

	public boolean isFile() {
		return false;
	}

	public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
		// Unversioned collections give null; fusion members are wrapped through their
		// fusion-member view, and all others through VersionControlledImpl.
		if (isVersioned()) {
			try {
				if (this.isFusionMember()) {
					return new VersionControlledFusionMemberImpl(this.getAsFusionMember());
				} else {
					return new VersionControlledImpl(this);
				}
			} catch (InvalidPathException e) {
				// An invalid path while wrapping is turned into an unchecked
				// IllegalStateException, so callers only have to handle VcmFailure.
				throw new IllegalStateException(e.toString());
			}
		} else {
			return null;
		}
	}

	protected String validatePath(String urlPath) throws InvalidPathException {
		// The parent class validates first; a slash is then appended when it is missing, so
		// "/ws/docs" becomes "/ws/docs/".
		String validPath = super.validatePath(urlPath);
		if (this.usePathTrailSlash() && !validPath.endsWith("/")) {
			StringBuffer buf = new StringBuffer(urlPath.length() + 1);
			buf.append(validPath);
			buf.append('/');
			validPath = buf.toString();
		}
		return validPath;
	}

	/**
	 * Subclasses can return false here to keep paths without the trailing slash that validatePath
	 * would otherwise add.
	 */
	protected boolean usePathTrailSlash() {
		return true;
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#setNameServerConfigurations(
	 *  com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig[])
	 */
	public void setNameServerConfigurations(INameServerConfig[] configs) throws VcmFailure {
		// The checks run in order: a non-empty array first, then the root-collection rule, and
		// only then is the property string built and written.
		if (configs == null || configs.length == 0) { throw new VcmFailure("Invalid parameter value for Name-Server-Config property"); }
		if (!this.isRootCollection()) { throw new VcmFailure("Name-Server-Config property can only be set on the Root Collection"); }
		String propertyString = this.getNameServerConfigPropertyStringValue(configs);
		if (propertyString == null) {
			throw new VcmFailure("Unable to construct Name-Server-Config property String value");
		} else {
			// The value is written as one XCM name-server-config property through setProperties on
			// this collection.
			IMutableProperty property = PropertyFactoryAccess.getFactory().createProperty(XCM.NAMESPACE_PREFIX, XCM.NAME_SERVER_CONFIG.localName);
			property.setValue(propertyString);
			this.setProperties(new IProperty[] { property });
		}
	}

	/**
	 * Check if this Collection is the Context Root
	 * 
	 * @return true only if Collection is the Context Root; false otherwise
	 */
	public boolean isRootCollection() {
		// A null context root path, which covers a base path of "/" or an unknown template, means
		// no collection is the root.
		String contextRootPath = getContextRootPath(getConnectionIdentifier());
		if (contextRootPath != null) {
			// The comparison ignores case, so a base path "/dtr/" matches a decoded path "/DTR/".
			if (this.getDecodedPath().equalsIgnoreCase(contextRootPath)) { return true; }
		}
		return false;
	}

	/**
	 * Construct the String value for the Name-Server-Config property from given input
	 * configuration data. Returns the property string value.
	 * <p>
	 * Name-Server-Config is a multipart name-value type designed for maximum flexibility
	 * on what string values can be passed as individual configuration parameter values.
	 * <br/>
	 * It takes the following form : [delimiter]NS_URL[delimiter]user[delimiter]password
	 * [delimiter]truststore[delimiter]keystore[delimiter]{etc} [delimiter]NS_URL...
	 * <p>
	 * This method parses input collection until it finds a String value that can be used
	 * as an Appropriate delimiter in the Property String Value.
	 * 
	 * @param configs
	 * @return the Name-Server-Config property string value
	 * @throws VcmFailure
	 *            if unable to find a suitable delimiter value.
	 */
	private String getNameServerConfigPropertyStringValue(INameServerConfig[] configs) throws VcmFailure {
		// The result starts with the delimiter and each config adds five values, each followed by
		// the delimiter; with "!" and one config (u, n, p, t, k) it reads "!u!n!p!t!k!".
		String delimiter = this.findDelimiter(configs);
		if (delimiter == null) { throw new VcmFailure("Unable to find Delimiter for property"); }
		StringBuffer propertyStringValue = new StringBuffer(delimiter);
		for (int i = 0; i < configs.length; i++) {
			INameServerConfig nextConfig = configs[i];
			propertyStringValue.append(this.getConfigStringValue(delimiter, nextConfig));
		}
		return propertyStringValue.toString();
	}

	/**
	 * Extract the value of the represented INameServerConfig into a String value.
	 * <p>
	 * The format of the String Value for an individual name-server-config is as follows
	 * value1[DELIMITER]value2[DELIMITER]....
	 * 
	 * @return the string value of the represented Name-Server
	 */
	private String getConfigStringValue(String delimiter, INameServerConfig config) {
		// The fixed order is URL, user, password, trust store, key store, and readers of the
		// property depend on it; a null value is appended by StringBuffer as the text "null".
		StringBuffer propertyStringValue = new StringBuffer();
		propertyStringValue.append(config.getURL());
		propertyStringValue.append(delimiter);
		propertyStringValue.append(config.getUser());
		propertyStringValue.append(delimiter);
		propertyStringValue.append(config.getPassword());
		propertyStringValue.append(delimiter);
		propertyStringValue.append(config.getTrustStore());
		propertyStringValue.append(delimiter);
		propertyStringValue.append(config.getKeyStore());
		propertyStringValue.append(delimiter);
		return propertyStringValue.toString();
	}

	/**
	 * Find an appropriate String value to act as an delimiter between configuration
	 * parameter values. Iterates over the input Configurations array to find suitable
	 * delimiter. The delimiter must not be present in any passed parameter values.
	 * 
	 * @param configs
	 * @return the String delimiter or Null if no suitable value could be found.
	 */
	private String findDelimiter(INameServerConfig[] configs) {
		// Candidates are tried in array order, starting with the newline, and the first that
		// appears nowhere in the joined config values is chosen; if every candidate occurs, null
		// makes the caller fail.
		String[] delimiterArray = { "\n", "!", "\u00c2\u00a7", "$", "%", "&", "{", "}", "[", "]", "=", "?", "~", "\u00c2\u00b0", "@", "<", ">", "*", ";" };
		StringBuffer configsAsString = new StringBuffer();
		INameServerConfig nextConfig = null;
		// All five values of every config are joined into one string, so one delimiter has to work
		// for the whole property.
		for (int i = 0; i < configs.length; i++) {
			nextConfig = configs[i];
			configsAsString.append(nextConfig.getURL());
			configsAsString.append(nextConfig.getUser());
			configsAsString.append(nextConfig.getPassword());
			configsAsString.append(nextConfig.getTrustStore());
			configsAsString.append(nextConfig.getKeyStore());
		}
		String nextDelimiter = null;
		for (int i = 0; i < delimiterArray.length; i++) {
			nextDelimiter = delimiterArray[i];
			// If a value contains a newline, the newline is rejected and "!" is tried next, unless
			// it also occurs in the values.
			if (configsAsString.toString().indexOf(nextDelimiter) == -1) { return nextDelimiter; }
		}
		return null;
	}

	/**
	 * Uses the connection pool's template when the identifier has a pool, otherwise the global
	 * template provider; both are looked up by the same template id.
	 */
	private static String getContextRootPath(IConnectionIdentifier connectionID) {
		try {
			IConnectionTemplate template;
			if (connectionID.getConnectionPool() == null) {
				template = ConnectionPool.getTemplateProvider().getConnectionTemplate(connectionID.getConnectionTemplateId());
			} else {
				template = connectionID.getConnectionPool().getConnectionTemplate(connectionID.getConnectionTemplateId());
			}
			String basePath = template.getBasePath();
			// A missing base path or "/" means no separate context root, so null is returned and
			// isRootCollection gives false.
			if (basePath == null || "/".equals(basePath)) { return null; }
			return basePath;
		} catch (InvalidTemplateIDException e) {
			return null;
		}
	}

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#createNameServerConfiguration(
	 *  java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 *  java.lang.String)
	 */
	public INameServerConfig createNameServerConfiguration(String URL, String user, String password, String trustStore, String keyStore) {
		// Only a value object is built here; nothing is sent until it is passed to
		// setNameServerConfigurations.
		return new NameServerConfigImpl(URL, user, password, trustStore, keyStore);
	}

	/**
	 * Call super and return result.
	 * 
	 * @throws VcmFailure
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#listMembers()
	 */
	public IResource[] listMembers() throws VcmFailure {
		return super.listMembers();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#revertHierarchy()
	 */
	public void revertHierarchy() throws VcmFailure {
		// Infinite depth asks for a revert of this collection and everything below it in one
		// request.
		RevertRequest revert = new RevertRequest(this.getEncodedPath(), Depth.DEPTH_INFINITY);
		this.executeRequest(revert);
	}

	/**
	 * @throws UnsupportedOperationException
	 *            always; converting a collection to a fusion resource is not supported.
	 * @see com.dranero.dtr.client.lib.deltavlib.ICollection#convertToFusion()
	 */
	public IFusion convertToFusion() throws VcmFailure {
		throw new UnsupportedOperationException();
	}

	/**
	 * Adapts the generic resource loader to a SEARCH request: namespaces and property names that
	 * the loader adds go into the search's namespace list and select part, and getRequest returns
	 * that same request.
	 */
	private static class SearchResourceLoader extends AbstractResourceLoader {

		private SearchRequest search;

		// custom constructor to create the pathLoader with a search request element
		public SearchResourceLoader(SearchRequest search) {
			// Results are loaded with the MC_FILE meta class; a null request is rejected right
			// away.
			super(ResourceMetaClass.MC_FILE);
			if (search == null) { throw new NullPointerException(); }
			this.search = search;
		}

		// implement abstract methods to satisfy a specific concrete
		// LoadElement
		// implementation for search
		protected void addPropertyNS(String nsPrefix, String nsUri) {
			search.addNamespace(nsPrefix, nsUri);
		}

		protected void addPropertyToLoad(String qualifiedName) {
			search.addSelectProperty(qualifiedName);
		}

		protected IRequest getRequest() {
			return search;
		}
	}

	/**
	 * Set the local resources Fusion and Activity Set properties before returning newly
	 * created(cloned) resource.
	 * 
	 * @param target
	 * @throws VcmFailure
	 */
	private void setLocalResources(IResource target) throws VcmFailure {
		// set Fusion property
		if (isFusion()) {
			((AbstractResource) target).localSetResource(XCM.FUSION, this.getAsFusion());
		} else if (isFusionMember()) {
			((AbstractResource) target).localSetResource(XCM.FUSION, this.getAsFusionMember().getFusion());
		}
		// set Default Activity Set property
		if (this.getPropertyCacheControl().getPropertyState(DAV.ACTIVITY_SET) == 1) {
			// Runs only when the property cache of this collection reports state 1 for the DAV
			// activity set; those activities are then set locally on the new child, which must be
			// an AbstractResource for the cast to work.
			IActivity[] activities = (IActivity[]) getResources(DAV.ACTIVITY_SET,	ResourceMetaClass.MC_ACTIVITY);
			((AbstractResource) target).localSetResources(DAV.ACTIVITY_SET,	activities);
		}
		// set XCM Activity Set property
		if (this.getPropertyCacheControl().getPropertyState(XCM.ACTIVITY_SET) == 1) {
			// The XCM activity set is handled the same way and independently, so a child can
			// receive both sets, either one, or neither.
			IActivity[] activities = (IActivity[]) this.getResources(XCM.ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY);
			((AbstractResource) target).localSetResources(XCM.ACTIVITY_SET,	activities);
		}
	}
}
