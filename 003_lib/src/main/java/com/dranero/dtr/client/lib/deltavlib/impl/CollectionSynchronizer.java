/*
 * Runs list-collection reports against a DeltaV server and turns each returned resource element
 * into a version-controlled resource handed to a callback. The public sync and find methods build
 * a SelectResourcesOption, usually filled with the default cached property names, and pass it to
 * their option-taking variants. Those variants root a ListCollectionReport at a parent path, add
 * one item per synced resource with a timestamp or sequence number, apply depth and property
 * selection, and execute the report. The MemberListener reads server time and sequence number from
 * the response headers and sorts each element by status code into callback events. A failure it
 * stores during execution is rethrown afterwards by executeReport. The optional synchronizer
 * options only decide whether each report is asked to ensure it finishes.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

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
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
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
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Iterator;

/**
 * Reference implementtion of ICollectionSynchronizer.
 */
public class CollectionSynchronizer implements ICollectionSynchronizer {
 
  
  /**
   * Null when built with the no-argument constructor; it is only read to decide whether each
   * report calls ensureFinished.
   */
  private CollectionSynchronizerOptions m_synchronizerOptions;
  
  /**
   * Shared DAV:resourcetype values: the file one has no children and the collection one holds a
   * DAV:collection child, both with status 200. getDavResourceProperty returns these exact
   * instances, so MemberListener can tell files from collections by identity.
   */
  private static final PropertyElement FILE_RESOURCETYPE;
  private static final PropertyElement COLLECTION_RESOURCETYPE;

  static {
    FILE_RESOURCETYPE = new PropertyElement(DAV.RESOURCETYPE.localName, "DAV:");
    COLLECTION_RESOURCETYPE = new PropertyElement(DAV.RESOURCETYPE.localName, "DAV:");
    FILE_RESOURCETYPE.setStatusCode(200);
    COLLECTION_RESOURCETYPE.setStatusCode(200);
    COLLECTION_RESOURCETYPE.addChild(new Element("collection", "DAV:"));
  }

  //Non-standard status codes used to mark conditions in sync-collection reports.
  /** Non-standard HTTP status code denoting that sync operation is not
   *  applicable to the sync target. */
  public static final int NOT_APPLICABLE = 444;

  /** Non-standard HTTP status code denoting that the request has completed. */
  public static final int FINISHED = 246;

  
  /**
   * The Expires header is preferred over Date; if neither is present, or the chosen value does not
   * parse as an HTTP date, a VcmFailure is thrown.
   */
  private static Date readServerTimeStamp(IResponse response) throws VcmFailure {
    String rawHeaderValue = response.getHeaderValue("Expires");
    if (rawHeaderValue == null) {
      rawHeaderValue = response.getHeaderValue("Date");
      if (rawHeaderValue == null) {
        throw new VcmFailure("internal error: missing Date header in server response");
      }
    }
    Date serverTimeStamp = Converter.parseHTTPDate(rawHeaderValue);
    if (serverTimeStamp == null) {
      throw new VcmFailure("internal error: invalid Date header format in server response");
    }
    return serverTimeStamp;
  }


  /**
   * A missing Sequence-Number header yields 0, which MemberListener treats as having no sequence
   * number because it forwards only values above 0; a non-numeric header makes Integer.valueOf
   * throw NumberFormatException rather than VcmFailure.
   */
  private static int readISN(IResponse response) throws VcmFailure {
    String valueOfISN = response.getHeaderValue("Sequence-Number");

    if (valueOfISN == null) {
      return 0;
    }
    return Integer.valueOf(valueOfISN);
  }

  /**
   * Names of the properties cached for IVersionControlledResource, used as the default property
   * selection by every sync and find method.
   */
  private static IPropertyNameIterator vcrDefaultProperties() {
    return DefaultCachedPropertyManager.getInstance().getResourceCachedProperties(
        IVersionControlledResource.class);
  }

  /**
   * The listener cannot throw VcmFailure from notifyResponse, so it keeps the failure and it is
   * rethrown here once the interruptible execution returns; otherwise the server time read from
   * the headers is the result.
   */
  private static Date executeReport(IConnectionIdentifier connectionID, ListCollectionReport report, MemberListener listener) throws VcmFailure {
    DeltavCommand.executeInterruptable(connectionID, report, listener);
    if (listener.getCaughtException() != null) {
      throw listener.getCaughtException();
    }
    return listener.getServerTimeStamp();
  }
  
  /**
   * Creates a versionControlledResource.
   * @param connectionID
   * @param resource contains valid resource element with optional stuff parsed
   * @throws InvalidResourceException 
   */
  static IVersionControlledResource createVcr(IConnectionIdentifier connectionID, ResourceElement resource,
      RawPropertyParser parser) throws InvalidResourceException {
    // A non-null XCM:fusion value selects the fusion member wrapper; every other element becomes a
    // plain VersionControlledImpl. Construction failures are rewrapped as InvalidResourceException
    // so the listener reports them as invalid.
    IVersionControlledResource vcr = null;
    try {

      if (resource.getProperty("XCM:fusion") != null && resource.getProperty("XCM:fusion").getValue() != null) {
        vcr = new VersionControlledFusionMemberImpl(new FusionMemberImpl(connectionID, resource.getPath()));
      } else {
        vcr = new VersionControlledImpl(
          connectionID, resource.getPath());
      }
      
    } catch (VcmFailure e) {
      throw new InvalidResourceException(e.getMessage());
    }
    final int statusCode = resource.getStatusCode();
    // A 404 without properties, meaning not found, or a not-applicable element returns the bare
    // resource before any property copy or resourcetype derivation, so it stays uninitialized.
    if ((statusCode == 404 && resource.countProperties() == 0)   || statusCode == NOT_APPLICABLE) {
      return vcr;
    }
    Iterator propIt = resource.getProperties();
    {
      // countProperties bounds the iterator; each raw property is normalized by the parser before
      // it is stored locally, on whichever of the two implementation classes was chosen above.
      for (int i = 0; i < resource.countProperties(); i++) {
        PropertyElement nextProperty = (PropertyElement) propIt.next();
        PropertyElement normalizedProperty = parser
            .parseValue(nextProperty);
        if (vcr instanceof VersionControlledImpl) {
          ((VersionControlledImpl) vcr).localSetProperty(normalizedProperty);  
        } else {
          ((VersionControlledFusionMemberImpl) vcr).localSetProperty(normalizedProperty);
        }        
      }
    }

    // The resourcetype depends on the cached state of DAV:getcontentlength, so it is derived only
    // after the loop has stored the element's properties; if that state is neither value,
    // InvalidResourceException is thrown.
    final PropertyElement resourceType = CollectionSynchronizer
        .getDavResourceProperty(vcr);
    if (vcr instanceof VersionControlledImpl) {
      ((VersionControlledImpl) vcr).localSetProperty(resourceType);
      // Only an element that carried at least one property marks the resource initialized.
      if (resource.countProperties() > 0) {
        ((VersionControlledImpl) vcr).setInitialized(true);
      }
    } else {
      ((VersionControlledFusionMemberImpl) vcr).localSetProperty(resourceType);
      if (resource.countProperties() > 0) {
        ((VersionControlledFusionMemberImpl) vcr).setInitialized(true);
      }
    }
    return vcr;
  }
  
  /**
   * State 1 yields the shared file value and state 2 the shared collection value; any other state
   * throws.
   */
  private static PropertyElement getDavResourceProperty(IResource resource) throws InvalidResourceException {
    // the cached state of DAV:getcontentlength tells files from collections
    int stateInCache = resource.getPropertyCacheControl().getPropertyState(DAV.GETCONTENTLENGTH);
    boolean isFile;
    if (1 == stateInCache) {
      isFile = true;
    } else if (2 == stateInCache) {
      isFile = false;
    } else {
      throw new InvalidResourceException("DAV:getcontentlength property required");
    }
    return isFile ? FILE_RESOURCETYPE : COLLECTION_RESOURCETYPE;
  }
  
  /**
   * Option depth 2 means infinite depth, and any value outside 0 to 2 throws
   * IllegalStateException. With no property list the report still gets DAV:getcontentlength
   * through selectProperties.
   */
  private static void setupReportOptions(ListCollectionReport report, SelectResourcesOption options) {
    Depth d = null;
    switch (options.getDepth()) {
      case 0:
        d = Depth.DEPTH_0;
        break;
      case 1:
        d = Depth.DEPTH_1;
        break;
      case 2:
        d = Depth.DEPTH_INFINITY;
        break;
      default:
        throw new IllegalStateException();
    }
    report.setDepth(d);
    
    if (options.getProperties() != null) {
      selectProperties(new PropertyNameIterator(options.getProperties()), 
          report);
    } else {
      selectProperties(PropertyNameIterator.EMPTY_ITERATOR, 
          report);
    } 
    
    if (options.isShowDeleted()) {
      report.showDeletedResources();
    }
    
    if (options.isPropertiesOnly()) {
      report.showPropertiesOnly();
    }
    
    if (options.isHideFoldersSet()) {
      report.hideFolders();
    }
  }

  /**
   * The template comes from the connection's own pool, or from the global template provider when
   * the pool is null. A base path of null or "/" returns null so callers compute a common parent
   * instead; any other base path becomes the report root.
   */
  private static String getContextRootPath(IConnectionIdentifier
      connectionID) throws VcmFailure {
    IConnectionTemplate template;
    try {
      if (connectionID.getConnectionPool() == null) {
        template = ConnectionPool.getTemplateProvider().
            getConnectionTemplate(connectionID.getConnectionTemplateId());
      } else {
        template = connectionID.getConnectionPool().
          getConnectionTemplate(connectionID.getConnectionTemplateId());
      }
      String basePath = template.getBasePath();
      if (basePath == null || "/".equals(basePath)) {
        return null;
      } else {
        return basePath;
      }
    } catch (InvalidTemplateIDException e) {
      // An unknown template id is rewrapped as VcmFailure.
      throw new VcmFailure("Invalid connection ID", e);
    }
  }

  
  /**
   * A configured context root always wins over the parent computed from the paths.
   */
  public static String findCommonParentPath(IConnectionIdentifier connectionID,
      String[] paths) throws VcmFailure {
    String p = getContextRootPath(connectionID);
    return p != null ? p : new CommonParentPathFinder(paths).getCommonParentPath();
  }

  /**
   * The connection of resources[0] is used for all resources, so the array must be non-empty;
   * syncSelected checks this before calling.
   */
  public static String findCommonParentHref(SyncableResource[] resources) throws VcmFailure {
    String p = getContextRootPath(resources[0].getResource().getConnectionIdentifier());
    return p != null ? p : new CommonParentPathFinder(resources).getCommonParentPath();
  }

  /**
   * Wraps the template id in a ConnectionIdentifier whose other two arguments are null.
   */
  public IResourceResultSet findSelectedResources(int conTemplID, String[] selectedPaths, SelectResourcesOption options)
    throws VcmFailure {
    return findSelectedResources(new ConnectionIdentifier(conTemplID, null, null), 
        selectedPaths, options);
  }

  public IResource findResourceByPath(int connectionTemplateId, String resourcePath,
      boolean showDeleted) throws VcmFailure {
    return findResourceByPath(new ConnectionIdentifier(connectionTemplateId, null, null),
        resourcePath, showDeleted);
  }

  /**
   * Default selection: infinite depth, deleted resources included, full content rather than
   * properties only, and the default cached property names copied into an array.
   */
  public Date syncSelected(SyncableResource[] resources,
      ISynchronizeResourceCallback callback) throws VcmFailure {
    SelectResourcesOption options = new SelectResourcesOption();
    options.setPropertiesOnly(false);
    options.setDepth(2);
    options.setShowDeleted(true);
    IPropertyNameIterator propIt = vcrDefaultProperties();
    String[] propNames = new String[propIt.size()];
    for (int i = 0; i < propNames.length; i++) {
      propNames[i] = propIt.next(); 
    }
    options.setProperties(propNames);
    return syncSelected(resources, callback, options);
  }

  /**
   * Same defaults as syncSelected; a null syncFrom gives an item with no timestamp.
   */
  public Date syncSinceTimestamp(ICollection parent, Date syncFrom,
      ISynchronizeResourceCallback callback) throws VcmFailure {
    SelectResourcesOption options = new SelectResourcesOption();
    options.setPropertiesOnly(false);
    options.setShowDeleted(true);
    options.setDepth(2);
    IPropertyNameIterator propIt = vcrDefaultProperties();
    String[] propNames = new String[propIt.size()];
    for (int i = 0; i < propNames.length; i++) {
      propNames[i] = propIt.next(); 
    }
    options.setProperties(propNames);
    return syncSinceTimestamp(parent, syncFrom, callback, options);        
  }

  /**
   * Passing a null timestamp makes the report item carry no timestamp, so the whole collection is
   * requested.
   */
  public Date syncAll(ICollection sourceCollection,
      ISynchronizeResourceCallback callback) throws VcmFailure {
    return syncSinceTimestamp(sourceCollection, null, callback);
  }


  /**
   * DAV:resourcetype is never requested because createVcr derives it locally, and
   * DAV:getcontentlength is always requested exactly once, since that derivation needs it.
   * Example: names DAV:resourcetype and DAV:displayname add displayname, then getcontentlength at
   * the end.
   */
  private static void selectProperties(IPropertyNameIterator propIt, ListCollectionReport report) {
    boolean isGetContentLengthSelected = false;
    for (int i = 0; i < propIt.size(); i++) {
      String qname = propIt.next();
      if (!DAV.RESOURCETYPE.qualifiedName.equals(qname)) {
        final String nsUri = PropertyUtil.getNamespaceURI(qname);
        report.addProperty(qname, nsUri);
        if (DAV.GETCONTENTLENGTH.qualifiedName.equals(qname)) {
          isGetContentLengthSelected = true;
        }
      }
    }
    if (!isGetContentLengthSelected) {
      report.addProperty(DAV.GETCONTENTLENGTH.qualifiedName, "DAV:");
    }
  }

  /**
   * Signals a resource element that cannot be turned into a resource;
   * the listener reports such resources as invalid and goes on.
   */
  private static class InvalidResourceException extends IOException {

    public InvalidResourceException() {
      super();
    }

    public InvalidResourceException(String s) {
      super(s);
    }
  }

  /**
   * Performs the findResourceByPath
   */
  public IResource findResourceByPath(IConnectionIdentifier connectionID,
      String resourcePath, final boolean showDeleted) throws VcmFailure {
    // Executes a depth-1, properties-only report rooted at the parent path that names just this
    // resource, then keeps the first match.
    if (resourcePath == null) {
      throw new NullPointerException("null resource path");
    }
    final String parentPath = PathUtil.getParentPath(resourcePath);
    final String href = Encoder.encodePath(resourcePath);
    // One-element array lets the anonymous listener hand its result back to this method.
    final IResource[] result = new IResource[1];
    IResourceListener listener = new IResourceListener() {
      /**
       *  Accepts only resources matching 'resourcePath' and ignores the others.
       */
      @SuppressWarnings("unchecked")
      public boolean notifyResource(ResourceElement xresource, IResponseStream stream)
          throws IOException {
        // found matching children
        if (PathUtil.equalWebDAVpaths(href, xresource.getPath())) {
          int status = xresource.getStatusCode();
          // Status 200, 301 or a 404 that still carries properties yields a resource; any other
          // status, or no matching element, leaves the result null.
          if (status == 200
              || status == 301
              || (status == 404 && xresource.countProperties() > 0)) {
            // InvalidResourceException is an IOException, so a bad element propagates out of the
            // listener and the report execution.
            result[0] = createVcr(connectionID, xresource, RawPropertyParser
                .createParser());
          }
        }
        return false;
      }

      public void notifyResponse(IResponse response) {
      }
    };
    ListCollectionReport report = new ListCollectionReport(Encoder
        .encodePath(parentPath), listener);
    if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
      report.ensureFinished();  
    }
    
    report.showPropertiesOnly();
    if (showDeleted) {
      report.showDeletedResources();
    }
    report.addResource(Encoder.encodePath(resourcePath));
    report.setDepth(Depth.DEPTH_1);
    selectProperties(vcrDefaultProperties(), report);
    // This execution is not the interruptible one; the result is null when nothing matched.
    DeltavCommand.execute(connectionID, report);
    return result[0];
  }
  
  /**
   * Fill resource collector with selected resources by executing a DeltaV
   * REPORT with certain fields set.
   * 
   */
  public IResourceResultSet findSelectedResources(IConnectionIdentifier 
      connectionID, String[] selectedPaths, SelectResourcesOption options)
      throws VcmFailure { 
    // Rejects null entries; the common parent is computed from unencoded paths and encoded
    // afterwards.
    DataUtil.checkArrayForNull(selectedPaths);
    final String commonParentHref;
    
    commonParentHref = Encoder.encodePath(findCommonParentPath(
        connectionID, selectedPaths));
    ResourceCollector collector = new ResourceCollector();    
    // The ResourceCollector acts as the sync callback, so every classified element accumulates in
    // it and the collector is returned as the result set.
    ListCollectionReport report = new ListCollectionReport
    (commonParentHref, new MemberListener(connectionID, collector));
    
    
    if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
      report.ensureFinished();  
    }        

    boolean isPropertyOnlyValue = options.isPropertiesOnly();
    
    // The caller's options object is changed: default properties fill an empty list, and the three
    // properties below stay added after the call.
    if (options.getProperties() == null || options.getProperties().length == 0) {
      IPropertyNameIterator propIt = vcrDefaultProperties();
      String[] propNames = new String[propIt.size()];
      for (int i = 0; i < propNames.length; i++) {
        propNames[i] = propIt.next(); 
      }
      options.setProperties(propNames);  
    }
    
    // Checked-in, checked-out and fusion state are requested on every report, so createVcr can see
    // XCM:fusion.
    options.addProperty(DAV.CHECKED_IN);
    options.addProperty(DAV.CHECKED_OUT);
    options.addProperty(XCM.FUSION);
    
    setupReportOptions(report, options);
    // setupReportOptions has already read propertiesOnly, so this clears the flag only while the
    // report runs; the finally block restores the caller's value whether execution succeeds or
    // throws.
    options.setPropertiesOnly(false);
    for (int i = 0; i < selectedPaths.length; i++) {
       report.addResource(Encoder.encodePath(selectedPaths[i]));
    }
    try {
      DeltavCommand.execute(connectionID, report);
      return collector;  
    } finally {
      options.setPropertiesOnly(isPropertyOnlyValue);   
    }
    
       
  }
 
  /**
   * Constructor used to extend CollectionSynchronizer
   */
  public CollectionSynchronizer(CollectionSynchronizerOptions synchronizerOptions) {
    m_synchronizerOptions = synchronizerOptions;
  }
  
  /**
   * You can use that constructor for implementation if you don't want to alter
   * the behavior of CollectionSynchronizer
   */
  public CollectionSynchronizer() {
    m_synchronizerOptions = null;
  }
  
  /**
   * Bridges report events to an ISynchronizeResourceCallback, keeping the last server time,
   * sequence number and any header failure for the caller to read after execution.
   */
  private static class MemberListener
      implements IResourceListener, DeltavCommand.InterruptCallbackHandler {
    private RawPropertyParser parser;
    private ISynchronizeResourceCallback delegate;
    private IConnectionIdentifier connectionID;
    private Date serverTimeStamp;
    private int ISN;
    private VcmFailure caughtExc;
    /**
     * Set only by the interruptible execution path through addCallback; when null, interruption
     * releases the content stream instead.
     */
    private DeltavCommand.InterruptRequestCallback cb;

    MemberListener(IConnectionIdentifier connectionID,
        ISynchronizeResourceCallback callback) {
      this.delegate = callback;
      this.parser = RawPropertyParser.createParser();
      this.connectionID = connectionID;
    }
    
    public void addCallback(DeltavCommand.InterruptRequestCallback cb) {
      this.cb = cb;
    }

    /**
     * A header failure is stored rather than thrown and ends this method early, so a bad Date
     * skips reading the sequence number; only a positive sequence number reaches the delegate.
     */
    public void notifyResponse(IResponse response) {
      try {
        this.serverTimeStamp = readServerTimeStamp(response);
        delegate.currentServerTime(serverTimeStamp);
        ISN = readISN(response);
        if (ISN > 0) {
          delegate.currentISN(ISN);
        }
      } catch (VcmFailure e) {
        this.caughtExc = e;
      }
    }
    
    @SuppressWarnings("unchecked")
    public boolean notifyResource(ResourceElement resource, IResponseStream content) throws IOException {
      // A 403 returns the delegate's forbidden answer directly with the decoded path, without the
      // interruption handling below; the FINISHED code only signals completion.
      if (resource.getStatusCode() == 403) {
        return delegate.forbidden(Encoder.decodePath(resource.getPath()));
      }
      if (resource.getStatusCode() == FINISHED) {
        delegate.requestCompleted();
        return false;
      }

      
      boolean isInterrupted = false;
      IVersionControlledResource vcr = null;
      try {
        // The resource is built before status dispatch, so a construction failure for any status
        // is reported as invalid.
        vcr = createVcr(connectionID, resource, parser);
        // A 404 that carries properties is a deleted resource; without properties it is simply not
        // found.
        if (resource.getStatusCode() == 404) {
          if (resource.countProperties() > 0) {
            isInterrupted = delegate.deleted(vcr);
          } else {
            isInterrupted = delegate.notFound(vcr);
          }
        } else 
        if (resource.getStatusCode() == 301) {
          isInterrupted = delegate.moved(vcr);
        } else if (resource.getStatusCode() == NOT_APPLICABLE) {
          isInterrupted = delegate.notApplicable(vcr);
        } else if (resource.getStatusCode() == 200) {

          // Identity comparison works because getDavResourceProperty returns one of the two shared
          // instances.
          if (CollectionSynchronizer.FILE_RESOURCETYPE == CollectionSynchronizer.getDavResourceProperty(vcr)) {
            isInterrupted = delegate.receivedFile(vcr, content);
          } else { // collection
            isInterrupted = delegate.receivedCollection(vcr);
          }
        } else {
          // Any other status code is reported as invalid with the raw, still-encoded path.
          isInterrupted = delegate.invalid(resource.getPath());
        }
      } catch (InvalidResourceException e) {
        isInterrupted = delegate.invalid(resource.getPath());
      }
      
      // A true answer from any delegate method stops the report, either through the interrupt
      // callback or by releasing the stream, and then aborts reading by throwing
      // InterruptedIOException.
      if (isInterrupted) {
        if (cb != null) {
          cb.interrupt();      
        } else {
          content.release();
        }
        throw new InterruptedIOException("Sync Interrupted");
      }

      return false;
    }

    VcmFailure getCaughtException() {
      return caughtExc;
    }

    Date getServerTimeStamp() {
      return serverTimeStamp;
    }
    
    int getISN() {
      return ISN;
    }

  }
  
  /**
   * Same defaults as syncSelected, with a sequence number instead of a timestamp.
   */
  public int syncSinceISN(ICollection parent, int sourceISN,
      ISynchronizeResourceCallback callback) throws VcmFailure {
    SelectResourcesOption options = new SelectResourcesOption();
    options.setPropertiesOnly(false);
    options.setShowDeleted(true);
    options.setDepth(2);
    IPropertyNameIterator propIt = vcrDefaultProperties();
    String[] propNames = new String[propIt.size()];
    for (int i = 0; i < propNames.length; i++) {
      propNames[i] = propIt.next(); 
    }
    options.setProperties(propNames);
    return syncSinceISN(parent, sourceISN, callback, options);
  }

  
  /**
   * Performs a <code>sync-collection</code> report for the 
   * specified <code>sourceCollection</code>, selecting the resources
   * modified since the specified ISN.
   *
   * @param sourceCollection The collection at which the synchronization
   *  starts.
   * @param lastSynchISN ISN of the previous/last synchronization,
   *  pass -1 if performing a first synchronization.
   * @param callback callback to be fired when response is available.
   * @return the ISN reported by the server in the response.
   *
   * @throws NullPointerException if <code>callback == null</code>.
   * @throws VcmFailure The operation failed.
   */
  public int syncSinceISN(ICollection sourceCollection, int lastSynchISN,
      ISynchronizeResourceCallback callback, SelectResourcesOption options)
      throws VcmFailure {
    if (callback == null || callback == null) {
      throw new NullPointerException();
    }
    final MemberListener listener = new MemberListener(sourceCollection
        .getConnectionIdentifier(), callback);
    // The report is rooted at the parent of the collection and names the collection itself as its
    // only item.
    ListCollectionReport report = new ListCollectionReport(PathUtil
        .getParentPath(sourceCollection.getEncodedPath()), listener);
    
    if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
      report.ensureFinished();  
    }    
    ListCollectionReport.Item thisItem = null;
    // Only a positive sequence number is sent; 0 or -1 gives an item without one, which is a first
    // synchronization.
    if (lastSynchISN > 0) {
      thisItem = new ListCollectionReport.Item(sourceCollection.getEncodedPath(), lastSynchISN);
    } else {
      thisItem = new ListCollectionReport.Item(sourceCollection.getEncodedPath());
    }
    
    options.addProperty(DAV.CHECKED_IN);
    options.addProperty(DAV.CHECKED_OUT);
    options.addProperty(XCM.FUSION);
    // Path and name patterns from the options restrict which members of the item are reported.
    thisItem.addPattern(options.getPathPattern(), options.getNamePattern());

    report.addResource(thisItem);
    setupReportOptions(report, options);
    executeReport(sourceCollection.getConnectionIdentifier(), report, listener);
    // Returns the sequence number from the response headers, or 0 when the header was absent.
    return listener.getISN();
  }
  
  
  public Date syncAll(ICollection sourceCollection,
      ISynchronizeResourceCallback callback, SelectResourcesOption options)
      throws VcmFailure {
    return syncSinceTimestamp(sourceCollection, null, callback, options);
  }

  /**
   * Tracks the parent of the first path and walks it up until it holds each later parent.
   * Example: /a/b/x then /a/y gives parents /a/b/ and /a/, so /a/ is kept; /a/x then /b/y give /.
   */
  static class CommonParentPathFinder {
    private String firstParent;
    private String currentParent;
    private int count;

    /**
     * The first path sets both parents; each later path only moves currentParent upward.
     */
    private void nextPath(String path) {
      count++;
      if (firstParent == null) {
        firstParent = PathUtil.getParentPath(path);
        currentParent = firstParent;
      } else {
        final String nextParent = PathUtil.getParentPath(path);
        // Parents end in '/', so a prefix is a folder that holds nextParent.
        while (!nextParent.startsWith(currentParent) && PathUtil.getParentPath(currentParent) != null) {
          currentParent = PathUtil.getParentPath(currentParent);
        }
      }
    }

    String getCommonParentPath() {
      // A single path yields its parent, and no paths yield null.
      return currentParent;
    }

    /**
     * Uses encoded paths, so the result can serve as a report href directly.
     */
    CommonParentPathFinder(SyncableResource[] resources) {
      int len = resources.length;
      for (int i = 0; i < len; i++) {
        nextPath(resources[i].getResource().getEncodedPath());
      }
    }

    /**
     * Takes plain paths; findCommonParentPath's caller encodes the result afterwards.
     */
    CommonParentPathFinder(String[] paths) {
      for (int i = 0, len = paths.length; i < len; i++) {
        nextPath(paths[i]);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public Date syncSinceTimestamp(ICollection parent,
      Date lastSynchTimeStamp, ISynchronizeResourceCallback callback,
      SelectResourcesOption options) throws VcmFailure {
    if (callback == null || callback == null) {
      throw new NullPointerException();
    }
    final MemberListener listener = new MemberListener(parent
        .getConnectionIdentifier(), callback);
    ListCollectionReport report = new ListCollectionReport(PathUtil
        .getParentPath(parent.getEncodedPath()), listener);
    
    if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
      report.ensureFinished();  
    }
    ListCollectionReport.Item thisItem;
    // The timestamp is sent as milliseconds since the epoch; null gives an item without one, so
    // all members are reported.
    if (lastSynchTimeStamp != null) {
      thisItem = new ListCollectionReport.Item(parent.getEncodedPath(), lastSynchTimeStamp.getTime());  
    } else {
      thisItem = new ListCollectionReport.Item(parent.getEncodedPath());  
    }
    
    options.addProperty(DAV.CHECKED_IN);
    options.addProperty(DAV.CHECKED_OUT);
    options.addProperty(XCM.FUSION);
    thisItem.addPattern(options.getPathPattern(), options.getNamePattern());

    report.addResource(thisItem);
    setupReportOptions(report, options);
    // Returns the server time from the response headers, which callers can pass back as the next
    // lastSynchTimeStamp.
    return executeReport(parent.getConnectionIdentifier(), report, listener);
  }
  
  @SuppressWarnings("unchecked")
  public Date syncSelected(SyncableResource[] resources,
      ISynchronizeResourceCallback callback, SelectResourcesOption options)
      throws VcmFailure {
    if (callback == null) {
      throw new NullPointerException("null sync callback");
    }
    // Null entries and an empty array are rejected here, since findCommonParentHref reads
    // resources[0].
    DataUtil.checkArrayForNull(resources);
    if (resources.length == 0) {
      throw new IllegalArgumentException("empty resource array to sync");
    }
    // The report is rooted at the context root or the common parent of all resources, and it runs
    // on the first resource's connection.
    final String collectionHref = findCommonParentHref(resources);
    final IConnectionIdentifier connectionID =  resources[0].getResource().getConnectionIdentifier();
    final MemberListener listener = new MemberListener(
        connectionID, callback);
    ListCollectionReport report = new ListCollectionReport(collectionHref,
        listener);
    
    if (m_synchronizerOptions != null && m_synchronizerOptions.getEnsureFinished()) {
      report.ensureFinished();  
    }    
    ListCollectionReport.Item nextItem = null;
    for (int i = 0; i < resources.length; i++) {
      String resourceHref = resources[i].getResource().getEncodedPath();
      // A resource with a timestamp is sent with its milliseconds; otherwise its sequence number
      // is used, whatever its value.
      if (resources[i].getTimestamp() != null) {
        long tstmp = resources[i].getTimestamp().getTime(); 
        nextItem = new ListCollectionReport.Item(resourceHref, tstmp);    
      } else  {
        nextItem = new ListCollectionReport.Item(resourceHref, resources[i].getISN());
      }
      nextItem.addPattern(resources[i].getPathPattern(), resources[i].getNamePattern());
      report.addResource(nextItem);
    }
    
    // The extra properties go into the options before setupReportOptions copies the selection into
    // the report.
    options.addProperty(DAV.CHECKED_IN);
    options.addProperty(DAV.CHECKED_OUT);
    options.addProperty(XCM.FUSION);
    
    setupReportOptions(report, options);
    return executeReport(connectionID, report, listener);
  }

}
