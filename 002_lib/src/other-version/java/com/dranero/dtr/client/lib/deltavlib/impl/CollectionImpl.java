/*
 * Implements a WebDAV/DeltaV collection resource. It covers looking up members by name, creating
 * files and sub-collections, copying or moving resources into the collection, baseline control,
 * listing and searching members, and writing a name-server configuration property on the root
 * collection. Most operations build a protocol request from this collection's encoded path and run
 * it through executeRequest on the collection's connection template. Creation instead goes to the
 * persistence factory with a decoded path. validatePath keeps every collection path ending in a
 * slash. Name-server configurations are joined into one property string, using a delimiter chosen
 * so that it appears in none of the fields.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.IBaseline;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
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
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.impl.util.MemberTree;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.search.Constraint;
import com.dranero.dtr.client.lib.deltavlib.search.SearchContext;
import com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dasl.SearchRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.BaselineControlRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.CopyRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.MoveRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.io.InputStream;
import java.util.Iterator;

class CollectionImpl extends FileImpl implements ICollection {

	static private final Location LOC = Location.getLocation(CollectionImpl.class);
	
	@Override
	protected IPropertyNameIterator getInitialPropertyNames() {
		// The ICollection Class is loaded by name on first use and cached in iCollectionClass.
		// When the cache holds no names, a fresh iterator over an empty array is returned instead
		// of null.
		IPropertyNameIterator propNameIt = PROPERTY_MANAGER.getResourceCachedProperties(iCollectionClass == null 
			? (iCollectionClass = loadClass("com.dranero.dtr.client.lib.deltavlib.ICollection"))
				: iCollectionClass);

		if (propNameIt == null){
			String[] propNames = {};
			PropertyNameIterator p = new PropertyNameIterator(propNames);
			return p;
		}
		return propNameIt;
	}

	public CollectionImpl(int conTemplID, String path) throws InvalidPathException {
		super(conTemplID, path);
	}

	public CollectionImpl(BaseResource base){
		super(base);
	}

	public IResource find(String name) throws VcmFailure {
		if (name == null)
			throw new NullPointerException("null name");
		// The raw name is encoded and joined to this collection's encoded path. The result goes to
		// the locator factory marked ENCODED, so callers must pass the name unencoded.
		String[] componentPath = new String[] { getEncodedPath(),
				Encoder.encodePath(name) };
		String encodedPath = PathUtil.composePath(componentPath);
		IResourceFactory factory = getResourceFactoryManager()
				.getLocatorFactory();
		return factory.createFile(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
	}

	public IFile createFile(String newFileName, InputStream dataContent,
			String contentType, long length) throws VcmFailure {
		if (newFileName == null)
			throw new NullPointerException("file name is null");

		IPersistentResourceFactory persistence = getResourceFactoryManager()
				.getPersistenceFactory();
		String parentPath = getDecodedPath();
		// The name is joined to the decoded path, unlike find, which works on encoded paths. For
		// example, both "/ws/dir/" and "/ws/dir" with "a.txt" give "/ws/dir/a.txt".
		String newFilePath = parentPath.endsWith("/") ? parentPath
				+ newFileName : parentPath + "/" + newFileName;
		return persistence.createFile(getConnectionTemplID(), newFilePath,
				dataContent, contentType, length);
	}

	public ICollection createSubCollection(String newCollectionName)
			throws VcmFailure {
		if (newCollectionName == null)
			throw new NullPointerException("collection name is null");

		IPersistentResourceFactory persistence = getResourceFactoryManager()
				.getPersistenceFactory();
		String parentPath = getDecodedPath();
		// Uses the same slash-aware join as createFile, but the persistence factory is asked for a
		// collection and no content is sent.
		String newCollectionPath = parentPath.endsWith("/") ? parentPath
				+ newCollectionName : parentPath + "/" + newCollectionName;
		return persistence.createCollection(getConnectionTemplID(),
				newCollectionPath);
	}

	public void copy(IResource source) throws VcmFailure {
		if (source == null)
			throw new NullPointerException();

		// The target is this collection plus the source's own name, so the copy keeps that name.
		// Infinite depth copies a whole subtree when the source is a collection.
		String sourcePath = source.getEncodedPath();
		String targetPath = PathUtil
				.composePath(new String[] { getEncodedPath(),
						Encoder.encodePath(source.getName()) });

		CopyRequest copy = new CopyRequest(sourcePath, targetPath,
				Depth.DEPTH_INFINITY);
		// With overwrite off, a WebDAV COPY fails rather than replacing a resource that already
		// exists at the target.
		copy.setOverwrite(false);
		executeRequest(copy);
	}

	public void copy(IResource source, PropertyBehavior propertyCopy,
			boolean overwrite) throws VcmFailure {

		if (source == null || propertyCopy == null)
			throw new NullPointerException();

		String sourcePath = source.getEncodedPath();
		String targetPath = PathUtil
				.composePath(new String[] { getEncodedPath(),
						Encoder.encodePath(source.getName()) });

		CopyRequest copy = new CopyRequest(sourcePath, targetPath,
				Depth.DEPTH_INFINITY);
		// Maps library behaviors to protocol behaviors. OMIT maps to OMIT, KEEP_ALIVE_ALL to
		// KEEP_ALIVE with no listed names, and DEFAULT to NONE. Any other value maps to KEEP_ALIVE
		// plus the property names it carries, and a null name array adds none.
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
			if (keepAliveProps != null)
				copy.addKeepAliveProperty(keepAliveProps);
		}
		copy.setPropertyBehavior(behavior);
		copy.setOverwrite(overwrite);
		executeRequest(copy);
	}

	public void move(IResource source) throws VcmFailure {
		if (source == null)
			throw new NullPointerException();

		String sourcePath = source.getEncodedPath();
		String targetPath = PathUtil.composePath(new String[] { getEncodedPath(),
				Encoder.encodePath(source.getName()) });

		// The target is built as in copy. No depth is given, and overwrite is off, so an existing
		// target is not replaced.
		MoveRequest copy = new MoveRequest(sourcePath, targetPath);
		copy.setOverwrite(false);
		executeRequest(copy);
	}

	public void move(IResource source, PropertyBehavior propertyMove,
			boolean overwrite) throws VcmFailure {
		if (source == null || propertyMove == null)
			throw new NullPointerException();

		String sourcePath = source.getEncodedPath();
		String targetPath = PathUtil
				.composePath(new String[] { getEncodedPath(),
						Encoder.encodePath(source.getName()) });

		MoveRequest copy = new MoveRequest(sourcePath, targetPath);
		// Uses the same behavior mapping as the three-argument copy, applied to the move request.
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
			if (keepAliveProps != null)
				copy.addKeepAliveProperty(keepAliveProps);
		}
		copy.setPropertyBehavior(behavior);
		copy.setOverwrite(overwrite);
		executeRequest(copy);

	}

	public void putUnderBaselineControl() throws VcmFailure {
		BaselineControlRequest baseReq = new BaselineControlRequest(
				getEncodedPath());
		executeRequest(baseReq);
		// Refreshing after the request brings cached state in line with the resource's new
		// baseline-controlled status on the server.
		refresh();
	}

	public void putUnderBaselineControl(IBaseline baseline) throws VcmFailure {
		// The baseline must be non-null, because its encoded path is read to name the baseline the
		// collection is placed under.
		BaselineControlRequest baseReq = new BaselineControlRequest(
				getEncodedPath(), baseline.getEncodedPath());
		executeRequest(baseReq);
		refresh();
	}

	public long getSize() {
		// A collection has no content length, so -1 is reported.
		return -1;
	}

	public IMemberIterator getAllMembersHiearchy() throws VcmFailure {
		// Members are loaded together with their parents' cached properties as one flat array.
		// MemberTree then arranges them by path, and only the top level is returned as an
		// iterator.
		MemberLoader loader = new MemberLoader(this,
				ResourceMetaClass.MC_FILE, true);
		loader.setLoadParentCachedProperties(true);
		IResource[] members = loader.loadMembers(getConnectionTemplID());
		return (new MemberTree(members)).getTopLevelMembers();
	}

	public IResource[] search(Constraint criterion, boolean recursive)
			throws VcmFailure {
		// A recursive search covers the whole subtree. Otherwise only direct members are searched.
		// This collection's path serves as both scope and request path.
		Depth depth = recursive ? Depth.DEPTH_INFINITY : Depth.DEPTH_1;
		SearchRequest search = new SearchRequest(getEncodedPath(),
				getEncodedPath(),
				depth);
		search.addWhereClause(criterion.queryElement());
		SearchResourceLoader loader = new SearchResourceLoader(search);
		return loader.loadResources(getConnectionTemplID());
	}

	public IResource[] search(Constraint criterion, SearchContext searchContext)
			throws VcmFailure {
		// Of the search context, only isRecursive is read here. The request is otherwise built
		// exactly as in the boolean overload.
		Depth depth = searchContext.isRecursive ? Depth.DEPTH_INFINITY
				: Depth.DEPTH_1;
		SearchRequest search = new SearchRequest(getEncodedPath(),
				getEncodedPath(),
				depth);
		search.addWhereClause(criterion.queryElement());
		SearchResourceLoader loader = new SearchResourceLoader(search);
		return loader.loadResources(getConnectionTemplID());
	}

	public boolean isWorkspace() throws VcmFailure {
		// Without a workspace href the collection cannot be a workspace. With one, it is a
		// workspace only if its own path matches that href under WebDAV path comparison.
		if (getWorkspaceHref() == null) {
			return false;
		}
		return PathUtil.equalWebDAVpaths(getEncodedPath(), getWorkspaceHref());
	}

	public IWorkspace getAsWorkspace() throws VcmFailure {
		// Returns a workspace wrapper around this collection, or null when isWorkspace is false.
		return isWorkspace() ? new WorkspaceImpl(this) : null;
	}

	public String[] listMemberNames() throws VcmFailure {
		// A depth-1 PROPFIND returns this collection and its direct members. Names are still taken
		// from each member's path.
		PropfindRequest pfind = new PropfindRequest(getEncodedPath(),
				Depth.DEPTH_1);
		pfind.addPropertyGet(DAV.DISPLAYNAME.qualifiedName, "DAV:");
		executeRequest(pfind);

		// countResources returns resource path count (including the parent
		// collection itself)
		int memberCount = pfind.countResources() - 1;
		// For example, 4 resources in the response give 3 slots. An empty collection gives 1
		// resource and an empty array. With no resource iterator, the presized array is returned
		// unfilled.
		String[] names = new String[memberCount];
		Iterator resources = pfind.getResources();
		if (resources == null) {
			return names;
		}
		String thisPath = getEncodedPath();
		String nextPath = null;
		int i = 0;
		while (resources.hasNext()) {
			ResourceElement nextResource = (ResourceElement) resources.next();
			nextPath = nextResource.getPath();
			// This skips the entry for the collection itself, whatever its position in the
			// response.
			if (!PathUtil.equalWebDAVpaths(thisPath, nextPath)) {
				if (i < memberCount) {
					// we consider the last part of the nextPath as name and not the displayname property value
					names[i++] = PathUtil.getNameFromPath(nextPath);
				} else {
					// A member beyond the expected count means more non-self entries than
					// countResources implied, so the call fails rather than overrunning the array.
					String[] args = new String[] { thisPath, nextPath };
					String msg = "List collection member names failed due to "
						+ "resource path clash. parentPath:{0} nextMemberPath:{1}";
					LOC.errorT(msg, args);
					throw new VcmFailure("client internal error");
				}
			}
		}

		// Fewer non-self entries than expected would leave null slots, so this case also fails.
		if (i != memberCount) {
			String msg = "List collection member names failed. Invalid member count.";
			LOC.errorT(msg);
			throw new VcmFailure("client internal error");
		}
		return names;
	}

	public ICollection getAsCollection() throws VcmFailure {
		return this;
	}

	public IFile getAsFile() {
		return null;
	}

	public boolean isFile() {
		return false;
	}

	public IVersionControlledResource getAsVersionControlled()
			throws VcmFailure {
		// Only versioned collections get a version-controlled view. The path already passed
		// validation when this object was built, so the checked exception is turned into an
		// unchecked one.
		if (isVersioned()) {
			try {
				return new VersionControlledImpl(this);
			} catch (InvalidPathException e) {
				throw new IllegalStateException(e.toString());
			}
		} else {
			return null;
		}
	}

	/**
	 * Static helper that sends MKCOL for a caller-supplied path on any template. It needs no
	 * instance and applies no path validation of its own.
	 */
	public static void mkCollection(int conTemplID, String resourcePath)
			throws VcmFailure {
		MkColRequest mkcol = new MkColRequest(resourcePath);
		DeltavCommand.execute(conTemplID, mkcol);
	}

	protected boolean usePathTrailSlash() {
		return true;
	}

	/**
	 * The trailing slash is added after the superclass validation. For example, "/ws/dir" becomes
	 * "/ws/dir/" and "/ws/dir/" is left unchanged. A subclass returning false from
	 * usePathTrailSlash keeps the path as validated.
	 */
	protected String validatePath(String urlPath) throws InvalidPathException {
		String validPath = super.validatePath(urlPath);
		// make sure terminating slash at the end of path is always present
		if (usePathTrailSlash() && !validPath.endsWith("/")) {
			StringBuffer buf = new StringBuffer(urlPath.length() + 1);
			buf.append(validPath);
			buf.append('/');
			return buf.toString();
		}
		return validPath;
	}

	public void setNameServerConfigurations(INameServerConfig[] configs) throws VcmFailure {
		
		// A null or empty array, a non-root collection, or a failure to build the string each stop
		// the call before anything is written. Only a complete property is then sent through
		// setProperties.
		if (configs == null || configs.length == 0) {
			throw new VcmFailure("Invalid parameter value for Name-Server-Config property");
		}
		
		if (!isRootCollection()) {
			throw new VcmFailure("Name-Server-Config property can only be set on the Root Collection");
		}
		
		String propertyString = getNameServerConfigPropertyStringValue(configs);
		
		if (propertyString == null) {
			throw new VcmFailure("Unable to construct Name-Server-Config property String value");
		}
		
		IMutableProperty property = PropertyFactoryAccess.getFactory().createProperty(XCM.NAMESPACE_PREFIX, XCM.NAME_SERVER_CONFIG.localName);
		property.setValue(propertyString);
		
		setProperties(new IProperty[] { property });
	}
	
	public boolean isRootCollection() {
	
		// The collection counts as root only when its decoded path equals the template's base
		// path, ignoring case. A missing base path, "/", or an invalid template gives null here,
		// so the result is false.
		String contextRootPath = getContextRootPath(getConnectionTemplID());
		if (contextRootPath != null && getDecodedPath().equalsIgnoreCase(contextRootPath)) {
			return true;
		}
		
		return false;
	}
	
	private String getNameServerConfigPropertyStringValue(INameServerConfig[] configs) throws VcmFailure {
		
		// The value starts with the delimiter, then each config adds URL, user, password, trust
		// store and key store, each followed by the delimiter. For example, with "!" as delimiter,
		// one config gives "!u!a!p!t!k!".
		String delimiter = findDelimiter(configs);
		if (delimiter == null) {
			throw new VcmFailure("Unable to find Delimiter for property");
		}
		
		StringBuffer propertyStringValue = new StringBuffer(delimiter);
		for (int i = 0; i < configs.length; i++) {
			INameServerConfig nextConfig = configs[i];
			propertyStringValue.append(getConfigStringValue(delimiter, nextConfig));
		}
		
		return propertyStringValue.toString();
	}
	
	private String getConfigStringValue(String delimiter, INameServerConfig config) {
		
		StringBuffer propertyStringValue = new StringBuffer();
		// A null field is appended as the text "null" by StringBuffer, so it never breaks the
		// field count.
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
	
	private String findDelimiter(INameServerConfig[] configs) {
		
		// Candidates are tried in this fixed order. The first one that occurs nowhere in the
		// joined fields wins.
		String[] delimiterArray = 
		{ "\n", "!", "\u00c2\u00a7", "$", "%", "&", "{", "}", "[", "]", "=", "?", "~", "\u00c2\u00b0", "@", "<", ">", "*", ";"};
		
		// All fields of all configs are concatenated without separators. This is sufficient
		// because a candidate is accepted only if it is absent from every field.
		StringBuffer configsAsStringBuffer = new StringBuffer();
		for (int i = 0; i < configs.length; i++) {
			INameServerConfig nextConfig = configs[i];
			configsAsStringBuffer.append(nextConfig.getURL());
			configsAsStringBuffer.append(nextConfig.getUser());
			configsAsStringBuffer.append(nextConfig.getPassword());
			configsAsStringBuffer.append(nextConfig.getTrustStore());
			configsAsStringBuffer.append(nextConfig.getKeyStore());
		}
		
		String configsAsString = configsAsStringBuffer.toString();
		for (int i = 0; i < delimiterArray.length; i++) {
			String nextDelimiter = delimiterArray[i];
			// Each candidate is tested as a substring, so multi-character candidates work as well.
			if (configsAsString.indexOf(nextDelimiter) == -1) {
				//nextDelimiter not found in configsString
				return nextDelimiter;
			}
		}
		
		// Null means every candidate occurs somewhere. The caller turns this into a VcmFailure.
		return null;
	}
	
	private static String getContextRootPath(int connectionTemplID) {
		try {
			// An invalid template ID is treated like a missing base path, so it returns null
			// instead of propagating the exception.
			IConnectionTemplate template = ConnectionPool.getTemplateProvider().getConnectionTemplate(connectionTemplID);
			String basePath = template.getBasePath();
			if (basePath != null && !"/".equals(basePath)) {
				return basePath;
			}
			return null;
		} catch (InvalidTemplateIDException e) {
			//ignore
			return null;
		}
	}

	//private inner class for search loader
	private static class  SearchResourceLoader extends AbstractResourceLoader 
	{

		/**
		 * SearchResourceLoader feeds the namespaces and select properties chosen by
		 * AbstractResourceLoader into this SEARCH request and hands the same request back to be
		 * executed. Resources found are built with the file meta class.
		 */
		private SearchRequest search;

		public SearchResourceLoader(SearchRequest search)
		{
			if (search == null)
				throw new NullPointerException();

			this.search = search;
		}

		protected void addPropertyNS(String nsPrefix, String nsUri) 
		{
			search.addNamespace(nsPrefix,nsUri);
		}

		protected void addPropertyToLoad(String qualifiedName) 
		{
			search.addSelectProperty(qualifiedName);
		}

		protected IRequest getRequest() 
		{
			return search;
		}

		protected ResourceMetaClass getResourceMetaClass() 
		{
			return ResourceMetaClass.MC_FILE;
		}
	}

	public INameServerConfig createNameServerConfiguration(String URL, String user, String password, String trustStore, String keyStore) {

		// Only builds a value object. Nothing is written to the server until the result is passed
		// to setNameServerConfigurations.
		return new NameServerConfigImpl(URL, user, password, trustStore, keyStore);

	}
	
	static Class iCollectionClass;
	/**
	 * Turns a missing class into the unchecked NoClassDefFoundError, so the lazy lookup in
	 * getInitialPropertyNames needs no checked handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
