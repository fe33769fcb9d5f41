package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollectionSynchronizerOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollectionSynchronizer;
import com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback;
import com.dranero.dtr.client.lib.deltavlib.xcm.ResourceCollector;
import com.dranero.dtr.client.lib.deltavlib.xcm.SelectResourcesOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.SyncableResource;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseStream;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.IResourceListener;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ListCollectionReport;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Iterator;

public class CollectionSynchronizer implements ICollectionSynchronizer {

	/** Synchronizer options */
	private CollectionSynchronizerOptions m_synchronizerOptions;

	/** DAV:resourcetype Property for ordinary files. */
	final private static PropertyElement FILE_RESOURCETYPE = new PropertyElement(DAV.RESOURCETYPE.localName, "DAV:");
	/**
	 * This is built exactly like FILE_RESOURCETYPE and differs only by the DAV:collection child
	 * added in the static block. Callers compare these by reference, so each must stay a single
	 * shared instance.
	 */
	final private static PropertyElement COLLECTION_RESOURCETYPE = new PropertyElement(DAV.RESOURCETYPE.localName, "DAV:");

	// Initialize DAV:resourcetype values for files and collections.
	static {
		FILE_RESOURCETYPE.setStatusCode(200);
		COLLECTION_RESOURCETYPE.setStatusCode(200);
		((Element) COLLECTION_RESOURCETYPE).addChild(new Element("collection", "DAV:"));
	}

	/**
	 * Status code of resources to which the report does not apply.
	 */
	public final static int NOT_APPLICABLE = 444;

	/**
	 * Status code returned by the server to indicate that the report is done.
	 */
	public final static int FINISHED = 246;

	/**
	 * Constructs a <tt>CollectionSynchronizer</tt> with given synchronizer
	 * options.
	 */
	public CollectionSynchronizer(CollectionSynchronizerOptions synchronizerOptions) {
		m_synchronizerOptions = synchronizerOptions;
	}

	/** Constructs a <tt>CollectionSynchronizer</tt> with default options. */
	public CollectionSynchronizer() {
		// With no options, ensureFinished is never requested on any report.
		m_synchronizerOptions = null;
	}

	/**
	 * Parses the Expires header of the response or, if it is missing, the
	 * Date header; throws an exception when no Date can be parsed.
	 * 
	 * @param response
	 * @throws VcmFailure
	 */
	final private static Date readServerTimeStamp(IResponse response) throws VcmFailure {
		Date serverTimeStamp;
		// Expires is preferred over Date when both are present.
		String sDate = response.getHeaderValue("Expires");
		if (sDate == null) {
			sDate = response.getHeaderValue("Date");
			if (sDate == null) {
				throw new VcmFailure("internal error: missing Date header in server response");
			}
		}
		serverTimeStamp = Converter.parseHTTPDate(sDate);
		if (null == serverTimeStamp) {
			throw new VcmFailure("internal error: invalid Date header format in server response");
		}
		return serverTimeStamp;
	}

	private static class MemberListener implements IResourceListener, DeltavCommand.InterruptCallbackHandler {
		/*
		 * atm returned by the request
		 */
		private Date serverTimeStamp;

		/*
		 * reported failure
		 */
		private VcmFailure caughtExc;

		/*
		 * client callback
		 */
		private ISynchronizeResourceCallback delegate;

		/*
		 * the parser used to read the property value from the response
		 */
		private RawPropertyParser parser;

		/*
		 * the connection id of the request, used to create the resources
		 */
		private int connectionId;

		MemberListener(int connectionId, ISynchronizeResourceCallback callback) {
			this.delegate = callback;
			// One parser per listener, reused for every resource of the same report.
			this.parser = RawPropertyParser.createParser();
			this.connectionId = connectionId;
		}

		/* (non-Javadoc)
		 * @see com.dranero.dtr.client.lib.deltavlib.impl.DeltavCommand.InterruptCallbackHandler#addCallback(com.dranero.dtr.client.lib.deltavlib.impl.DeltavCommand.InterruptRequestCallback)
		 */
		private DeltavCommand.InterruptRequestCallback cb;
		public void addCallback(DeltavCommand.InterruptRequestCallback cb) {
			this.cb = cb;
		}

		/** Returns the atm from the request. */
		Date getServerTimeStamp() {
			return serverTimeStamp;
		}

		public void notifyResponse(IResponse response) {
			try {
				serverTimeStamp = readServerTimeStamp(response);
				delegate.currentServerTime(serverTimeStamp);
			} catch (VcmFailure ex) {
				caughtExc = ex;
			}
		}

		VcmFailure getCaughtException() {
			return caughtExc;
		}

		public boolean notifyResource(ResourceElement resource, IResponseStream content) throws IOException {
			// A 403 is handed straight back as the callback's answer, bypassing the interrupt
			// handling below.
			if (resource.getStatusCode() == 403) {
				return delegate.forbidden(Encoder.decodePath(resource.getPath()));
			}

			// FINISHED only marks the end of the report. It returns normally so the run is not
			// treated as interrupted.
			if (resource.getStatusCode() == CollectionSynchronizer.FINISHED) {
				// This status code just signals that the report is done.
				// Hence not interrupting the process here.
				delegate.requestCompleted();
				return false;
			}

			boolean itmp = false;
			IVersionControlledResource vcr = null;
			try {
				vcr = CollectionSynchronizer.createVcr(connectionId, resource, parser);
				// A 404 that still carries properties is a deleted resource. One without
				// properties was never found.
				if (resource.getStatusCode() == 404) {
					if (resource.countProperties() > 0)
						itmp = delegate.deleted(vcr);
					else
						itmp = delegate.notFound(vcr);
				} else if (resource.getStatusCode() == 301)
					itmp = delegate.moved(vcr);
				else if (resource.getStatusCode() == CollectionSynchronizer.NOT_APPLICABLE)
					itmp = delegate.notApplicable(vcr);
				else if (resource.getStatusCode() == 200) {
					// Identity comparison is intended: getDavResourceProperty only ever returns
					// one of the two shared static instances, so == is enough to tell a file from
					// a collection.
					if (FILE_RESOURCETYPE == CollectionSynchronizer.getDavResourceProperty(vcr))
						itmp = delegate.receivedFile(vcr, content);
					else
						itmp = delegate.receivedCollection(vcr);
				} else {
					// resource with an unknown status-code is ignored!
					itmp = false;
				}
			} catch (InvalidResourceException e) {
				itmp = delegate.invalid(resource.getPath());
			}
			
			// A true answer from any callback aborts the whole report. The registered interrupt
			// callback is used when present, otherwise the content stream is released. The
			// InterruptedIOException then stops parsing.
			if (itmp) {
				if( cb != null )
					cb.interrupt();
				else
					content.release();
				throw new InterruptedIOException("Sync Interrupted");
			}

			
			return false;
		}
	}

	private static class InvalidResourceException extends IOException {
		public InvalidResourceException() {
			super();
		}

		public InvalidResourceException(String s) {
			super(s);
		}
	}

	static IVersionControlledResource createVcr(int connectionId, ResourceElement resource, RawPropertyParser parser) throws InvalidResourceException {
		VersionControlledImpl vcr = null;
		try {
			vcr = new VersionControlledImpl(connectionId, resource.getPath());
		} catch (InvalidPathException e) {
			throw new InvalidResourceException(e.getMessage());
		}
		int statusCode = resource.getStatusCode();
		// Operator precedence makes this (404 with no properties) or NOT_APPLICABLE. Such
		// resources are returned bare, with no properties and no DAV:resourcetype, because
		// getDavResourceProperty would throw for them.
		if (statusCode == 404 && resource.countProperties() == 0 || statusCode == CollectionSynchronizer.NOT_APPLICABLE) {
			return vcr;
		}
		Iterator propIt=resource.getProperties();
		for (int i=0; i<resource.countProperties(); i++) {
			PropertyElement nextProperty = (PropertyElement) propIt.next();
			PropertyElement normalizedProperty = parser.parseValue(nextProperty);
			vcr.localSetProperty(normalizedProperty);
		}
		// DAV:resourcetype is never requested from the server (see selectProperties). It is
		// derived here from the cached DAV:getcontentlength state. A missing length throws
		// InvalidResourceException, which notifyResource turns into delegate.invalid.
		PropertyElement resourceType = getDavResourceProperty(vcr);
		vcr.localSetProperty(resourceType);
		// A resource without reported properties is left uninitialized.
		if (resource.countProperties() > 0) {
			vcr.setInitialized(true);
		}
		return vcr;
	}

	/**
	 * Returns the base path of the connection template if one is set,
	 * otherwise the common parent path of the given resource paths.
	 * 
	 * @param connectionTemplID
	 *          the connection template id
	 * @param resourcePaths
	 *          the array of resource paths
	 * @throws VcmFailure in case of errors during this process
	 */
	public static String findCommonParentPath(int connectionTemplID, String[] resourcePaths)
	throws VcmFailure {
		String contextRoot = getContextRootPath(connectionTemplID);

		if (contextRoot != null)
			return contextRoot;
		else return new CommonParentPathFinder(resourcePaths).getCommonParentPath();
	}
	
	private static String getContextRootPath(int connectionTemplID) throws VcmFailure{
		try {
			IConnectionTemplate template = ConnectionPool.getTemplateProvider().getConnectionTemplate(
				connectionTemplID);
				String basePath = template.getBasePath();
				// A base path of "/" counts as no base path, so the parent path is computed from
				// the resources instead.
				if (basePath != null && !"/".equals(basePath)) {
					return basePath;
				} else {
					return null;
				}
				
		} catch (InvalidTemplateIDException e) {
			throw new VcmFailure("Invalid connection ID", e);
		}
	}
	
	public static String findCommonParentHref(SyncableResource[] syncResources) throws VcmFailure {
		// Only the first resource's connection template is consulted. The array must be non-empty,
		// which syncSelected checks beforehand.
		String contextRoot = getContextRootPath(syncResources[0].getResource().getConnectionTemplID());
		if (contextRoot != null)
			return contextRoot;
		else return new CommonParentPathFinder(syncResources).getCommonParentPath();
	}

	static class CommonParentPathFinder {
		private String firstParent;
		private String currentParent;
		private int count;

		private void nextPath(String resourcePath) {
			count++;
			if (firstParent == null) {
				firstParent = PathUtil.getParentPath(resourcePath);
				currentParent = firstParent;
			} else {
				String nextParent = PathUtil.getParentPath(resourcePath);
				// Narrowing walks up folder by folder. Example: parents "/a/b" then "/a"
				// give "/a". Parents in unrelated folders, such as "/a" then "/b", give "/".
				String common = currentParent;
				while (!isAncestorOrSelf(common, nextParent)) {
					String up = PathUtil.getParentPath(common);
					if (up == null || up.equals(common)) {
						common = "/";
						break;
					}
					common = up;
				}
				currentParent = common;
			}
		}

		private static boolean isAncestorOrSelf(String ancestor, String path) {
			if (ancestor.equals(path) || "/".equals(ancestor)) {
				return true;
			}
			return path.startsWith(ancestor.endsWith("/") ? ancestor : ancestor + "/");
		}

		/**
		 * Returns the deepest folder containing all added parents. Example: "/a/x" and "/b/y"
		 * yield parents "/a" and "/b", which narrow to "/", so "/" is returned.
		 */
		String getCommonParentPath() {
			// if no or only one child has been added - it's OK to return its parent
			return currentParent;
		}

		CommonParentPathFinder(SyncableResource[] syncResources) {
			for (int i = 0; i < syncResources.length; i++) {
				nextPath(syncResources[i].getResource().getEncodedPath());
			}
		}

		CommonParentPathFinder(String[] resourcePaths) {
			for (int i = 0; i < resourcePaths.length; i++) {
				nextPath(resourcePaths[i]);
			}
		}
	}

	/**
	 * Sends a list-collection report for the given resources and their
	 * timestamps to their common parent collection and reports the results
	 * to the callback. Returns the server time stamp of the response.
	 */
	public Date syncSelected(SyncableResource[] selectResources,
		SelectResourcesOption selectOptions, ISynchronizeResourceCallback callback)
		throws VcmFailure
	{
		// check arguments
		if (null == callback) {
			throw new NullPointerException("null sync callback");
		}
		DataUtil.checkArrayForNull(selectResources);
		if (selectResources.length == 0) {
			throw new IllegalArgumentException("empty resource array to sync");
		}

		String collectionHref = findCommonParentHref(selectResources);

		// All resources are synced over the first resource's connection template.
		int connectionID = selectResources[0].getResource().getConnectionTemplID();
		MemberListener member = new MemberListener(connectionID, callback);
		ListCollectionReport report = new ListCollectionReport(collectionHref, member);

		// Finishing is only enforced when options were given and ask for it.
		if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
			report.ensureFinished();
		}
		for (int i = 0; i < selectResources.length; i++) {
			String resourceHref;
			// Each selected resource must carry a non-null timestamp.
			long tstmp = selectResources[i].getTimestamp().getTime();
			resourceHref = selectResources[i].getResource().getEncodedPath();
			report.addResource(resourceHref, tstmp);
		}
		setupReportOptions(report, selectOptions);
		return executeReport(connectionID, report, member);
	}

	/**
	 * Executes the given <b><code>report</code></b>, rethrows a failure caught
	 * by <b><code>member</code></b> and returns the server time stamp read
	 * from the response.
	 * 
	 * @param conTemplID
	 * @param report
	 * @param member
	 * @throws VcmFailure
	 */
	private static Date executeReport(int conTemplID, ListCollectionReport report, MemberListener member)
		throws VcmFailure
	{
		DeltavCommand.executeInterruptable(conTemplID, report, member);

		// notifyResponse cannot throw VcmFailure, so a header failure is stored in the listener
		// and rethrown here after the report has run.
		if (member.getCaughtException() != null) {
			throw member.getCaughtException();
		}
		return member.getServerTimeStamp();
	}

	/**
	 * Performs a list-collection report on the parent of <tt>sourceCollection</tt>,
	 * including deleted resources, for the collection and all its members
	 * changed since <tt>priorTimestamp</tt> (everything if it is <tt>null</tt>),
	 * and reports the results to the callback.
	 */
	public Date syncSinceTimestamp(ICollection sourceCollection, Date priorTimestamp, ISynchronizeResourceCallback callback)
		throws VcmFailure
	{
		if (null == callback || null == callback) {
			throw new NullPointerException();
		}

		MemberListener member = new MemberListener(sourceCollection.getConnectionTemplID(), callback);
		// The report is sent to the parent, and the collection itself is added as the resource. At
		// infinite depth this covers the collection and all of its members.
		ListCollectionReport report = new ListCollectionReport(PathUtil.getParentPath(sourceCollection.getEncodedPath()), member);

		if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
			report.ensureFinished();
		}

		selectProperties(vcrDefaultProperties(), report);

		/* recursive sync by default */
		report.setDepth(Depth.DEPTH_INFINITY);

		report.showDeletedResources();

		// A null timestamp adds the collection without a timestamp, so everything is reported.
		if (null != priorTimestamp) {
			report.addResource(sourceCollection.getEncodedPath(), priorTimestamp.getTime());
		}

		else {
			report.addResource(sourceCollection.getEncodedPath());
		}

		return executeReport(sourceCollection.getConnectionTemplID(), report, member);
	}

	/** Delegates the call to {@link #syncSinceTimestamp(ICollection, Date,
	 * ISynchronizeResourceCallback)} passing NULL timestamp for synching
	 * everything under the given <tt>sourceCollection</tt>. */
	public Date syncAll(ICollection sourceCollection, ISynchronizeResourceCallback callback)
		throws VcmFailure
	{
		return syncSinceTimestamp(sourceCollection, null, callback);
	}

	/** Default cached property names for version controlled resources (<tt>VersionControlledImpl</tt>/<tt>IVersionControlledResource</tt>). */
	private static IPropertyNameIterator vcrDefaultProperties() {
		return DefaultCachedPropertyManager.getInstance().getResourceCachedProperties(
			IVersionControlledResource.class);
	}

	/**
	 * Sets properties for the provided list_collection method, and ensures
	 * that property d:getcontentlength is one of selected properties
	 * 
	 * @param propertyIt
	 * @param report
	 */
	private static void selectProperties(IPropertyNameIterator propertyIt,
		ListCollectionReport report)
	{
		boolean containsCL = false;
		
		for (int i = 0; i < propertyIt.size(); i++) {
			String qname = propertyIt.next();
			// DAV:resourcetype is skipped because createVcr derives it locally.
			// DAV:getcontentlength is always added, because that derivation depends on it.
			if (!DAV.RESOURCETYPE.qualifiedName.equals(qname)) {
				String nsUri = PropertyUtil.getNamespaceURI(qname);
				report.addProperty(qname, nsUri);
				if (DAV.GETCONTENTLENGTH.qualifiedName.equals(qname))
					containsCL = true;
			}
		}
		if (!containsCL)
			report.addProperty(DAV.GETCONTENTLENGTH.qualifiedName, "DAV:");
	}

	/**
	 * Performs a list-collection report on the parent of <tt>parent</tt>,
	 * including deleted resources, for the collection and all its members
	 * changed since the given <tt>isn</tt> (everything if it is not positive),
	 * and reports the results to the callback.
	 */
	public Date syncSinceISN(ICollection parent, int isn, ISynchronizeResourceCallback callback) throws VcmFailure {
		if (null == callback || null == callback) {
			throw new NullPointerException();
		}
		MemberListener member = new MemberListener(parent.getConnectionTemplID(), callback);
		ListCollectionReport report = new ListCollectionReport(PathUtil.getParentPath(parent.getEncodedPath()), member);

		if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
			report.ensureFinished();
		}
		selectProperties(vcrDefaultProperties(), report);

		/* recursive sync by default */
		report.setDepth(Depth.DEPTH_INFINITY);

		report.showDeletedResources();

		// An isn of zero or less adds the collection without an isn, so everything is reported.
		if (isn > 0) report.addResource(parent.getEncodedPath(), isn);
		else report.addResource(parent.getEncodedPath());

		return executeReport(parent.getConnectionTemplID(), report, member);
	}

	/**
	 * Return the DAV:resourcetype Property for the current Resource.
	 */
	private static PropertyElement getDavResourceProperty(IResource resource) throws InvalidResourceException {
		boolean isFile;
		int stateInCache = resource.getPropertyCacheControl().getPropertyState(DAV.GETCONTENTLENGTH.qualifiedName);
		// state 1 of DAV:getcontentlength marks a file, state 2 a collection
		if (1 == stateInCache) {
			isFile = true;
		} else if (2 == stateInCache) {
			isFile = false;
		} else
			throw new InvalidResourceException("DAV:getcontentlength property required");
		return isFile ? FILE_RESOURCETYPE : COLLECTION_RESOURCETYPE;
	}

	/**
	 * Sets various {@link ListCollectionReport} options depending on
	 * <tt>selectOptions</tt>: depth, properties to select, removed resources
	 * handling (show/hide), properties only
	 * 
	 * @param report
	 * @param selectOptions
	 */
	private static void setupReportOptions(ListCollectionReport report, SelectResourcesOption selectOptions) {
		Depth depth = null;
		// Depth 0, 1 and 2 map to DAV depth 0, 1 and infinity. Any other value throws.
		switch (selectOptions.getDepth()) {
		case 0:
			depth = Depth.DEPTH_0;
			break;
		case 1:
			depth = Depth.DEPTH_1;
			break;
		case 2:
			depth = Depth.DEPTH_INFINITY;
			break;
		default:
			throw new IllegalStateException();
		}
		report.setDepth(depth);

		if (selectOptions.getProperties() != null) {
			selectProperties(new PropertyNameIterator(selectOptions.getProperties()), report);
		} else {
			// Even with no properties selected, selectProperties still requests
			// DAV:getcontentlength.
			selectProperties(PropertyNameIterator.EMPTY_ITERATOR, report);
		}
		if (selectOptions.isShowDeleted()) {
			report.showDeletedResources();
		}
		if (selectOptions.isPropertiesOnly()) {
			report.showPropertiesOnly();
		}
	}

	/**
	 * Finds the resource with the given path by a list-collection report on
	 * its parent collection.
	 * 
	 * @param connectionTemplateId
	 * @param resourcePath
	 * @param showDeleted
	 * @return {@link IResource} or null if resource not found
	 */
	public IResource findResourceByPath(
		int connectionTemplateId,
		String resourcePath,
		boolean showDeleted)
		throws VcmFailure
	{
		if (resourcePath == null) {
			throw new NullPointerException("null resource path");
		}
		String parentPath = PathUtil.getParentPath(resourcePath);
		final String href = Encoder.encodePath(resourcePath);
		// A one-element array lets the anonymous listener hand back its result. If several
		// responses match href, the last matching one wins.
		final IResource[] result = new IResource[1];
		IResourceListener listener = new IResourceListener() {
			public void notifyResponse(IResponse response) { /* ignore */
			}

			public boolean notifyResource(ResourceElement resource, IResponseStream content)
				throws IOException
			{
				if (PathUtil.equalWebDAVpaths(href, resource.getPath())) {
					int statusCode = resource.getStatusCode();
					if (statusCode == 200
						|| statusCode == 301
						|| (statusCode == 404 && resource.countProperties() > 0))
					{
						// An InvalidResourceException thrown here is an IOException and escapes
						// the listener, unlike in MemberListener, where it becomes a callback.
						result[0] = createVcr(connectionTemplateId, resource, RawPropertyParser.createParser());
					}
				}
				return false;
			}
		};
		ListCollectionReport report = new ListCollectionReport(Encoder.encodePath(parentPath), listener);
		if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
			report.ensureFinished();
		}
		report.showPropertiesOnly();
		if (showDeleted) {
			report.showDeletedResources();
		}
		report.addResource(href);
		report.setDepth(Depth.DEPTH_1);
		selectProperties(vcrDefaultProperties(), report);

		// This is the non-interruptable execute; the listener here never interrupts.
		DeltavCommand.execute(connectionTemplateId, report);
		return result[0];
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollectionSynchronizer#syncSelected(com.dranero.dtr.client.lib.deltavlib.xcm.SyncableResource[], com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback)
	 */
	public Date syncSelected(SyncableResource[] resources, ISynchronizeResourceCallback callback) throws VcmFailure {
		SelectResourcesOption selectOptions = new SelectResourcesOption();
		selectOptions.setPropertiesOnly(false);
		// Depth 2 means infinite depth in setupReportOptions.
		selectOptions.setDepth(2);
		selectOptions.setShowDeleted(true);
		IPropertyNameIterator propIt = vcrDefaultProperties();
		String[] propNames = new String[propIt.size()];
		for (int i=0; i<propNames.length; i++) {
			propNames[i]=propIt.next();
		}
		selectOptions.setProperties(propNames);
		
		return syncSelected(resources, selectOptions, callback);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollectionSynchronizer#findSelectedResources(int, java.lang.String[], com.dranero.dtr.client.lib.deltavlib.xcm.SelectResourcesOption)
	 */
	public IResourceResultSet findSelectedResources(
		int connId,
		String resourcePaths[],
		SelectResourcesOption selectOptions
	) throws VcmFailure {
		DataUtil.checkArrayForNull(resourcePaths);
		String commonParentPath = findCommonParentPath(connId, resourcePaths);
		String parentPath = Encoder.encodePath(commonParentPath);
		ResourceCollector result = new ResourceCollector();
		// The ResourceCollector receives every callback and is itself the returned result set.
		ListCollectionReport report = new ListCollectionReport(parentPath, new MemberListener(connId, result));

		if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
			report.ensureFinished();
		}
		// setupReportOptions reads the caller's options object, and this method alters it. The
		// properties-only flag is restored in the finally block even if the report fails. A
		// default property list set below stays on the caller's object.
		boolean oldPropertiesOnly = selectOptions.isPropertiesOnly();

		if (selectOptions.getProperties() == null || selectOptions.getProperties().length == 0) {
			IPropertyNameIterator propIt = vcrDefaultProperties();
			String[] propNames = new String[propIt.size()];
			for (int i=0; i<propNames.length; i++) {
				propNames[i]=propIt.next();
			}
			// Empty or missing properties are replaced with the default cached properties of
			// version controlled resources.
			selectOptions.setProperties(propNames);
		}
		setupReportOptions(report, selectOptions);
		selectOptions.setPropertiesOnly(false);
		for (int i = 0; i < resourcePaths.length; i++) {
			report.addResource(Encoder.encodePath(resourcePaths[i]));
		}

		try {
			DeltavCommand.execute(connId, report);
		} finally {
			selectOptions.setPropertiesOnly(oldPropertiesOnly);
		}
		return result;
	}
}
