/*
 * Serves as the base for client-side handles on repository resources, each addressed by a URL path
 * over a DeltaV/WebDAV connection. Each instance holds a validated encoded path, a connection
 * identifier and a property cache that is created lazily. It also acts as that cache's handler:
 * the cache calls back into convertToCachedObject, convertFromCachedObject, getPropertyLoader and
 * uncachedPropertyAccess to turn protocol property elements into compact cached values and back
 * again. Property writes go out as PROPPATCH requests through performCheckedProppath, which raises
 * a VcmFailure for the first failed property in a multi-status reply. Subclasses decide whether
 * paths carry a trailing slash and which properties are cached up front, and they implement the
 * typed resource operations declared abstract at the end.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.templates.TemplateException;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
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
import com.dranero.dtr.client.lib.deltavlib.connection.DvConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionPrincipal;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.HashmapPropCache;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCache;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCacheHandler;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.ISelectivePropertyLoader;
import com.dranero.dtr.client.lib.deltavlib.impl.util.CacheableDate;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.ICachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixBindingException;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyFormatException;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.properties.QualifiedName;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.Iterator;

public abstract class AbstractResource implements IPropertyCacheHandler, IResource {

  private static final Location LOC = Location.getLocation(AbstractResource.class);
   
  /**
   * Builds an identifier from the template id alone, with no principal and no pool, so
   * writeWebLocator later falls back to the global template provider. setPath calls the subclass's
   * usePathTrailSlash while construction is still under way, so that override must not depend on
   * subclass fields.
   */
  protected AbstractResource(int conTemplID, String resourcePath) throws InvalidPathException {
    connectionID = new ConnectionIdentifier(conTemplID,null,null);
    setPath(resourcePath);
  }

  protected AbstractResource(IConnectionIdentifier connID, String resourcePath) throws InvalidPathException {
    connectionID = connID;
    setPath(resourcePath);
  }
  
  /**
   * Creates a second view of the same resource that shares the connection identifier and the very
   * same cache object. Reads and writes through either view therefore see each other's cached
   * values. The path is normalized only in one direction: with a trailing-slash subclass,
   * "/ws/dir" becomes "/ws/dir/". Otherwise the source path is kept as it is, even if it ends in a
   * slash. decodedPath stays null and is rebuilt on first use.
   */
  protected AbstractResource(AbstractResource resrc) {
    this.connectionID = resrc.connectionID;
    this.encodedPath = usePathTrailSlash() ? ensureTrailSlash(resrc.encodedPath) : resrc.encodedPath;
    
    this.propCache = resrc.propCache;
    
  }
  
  /**
   * Discards any existing cache and builds a new one from the given elements, with this object as
   * handler. The resource then counts as initialized.
   */
  public void initializePropertyCache(Iterator propertyElementIt) {
    propCache = HashmapPropCache.createInstance(propertyElementIt, this);
    setInitialized(true);
  }
    
  /**
   * Touches only the local cache. No request goes to the server.
   */
  public void localSetProperty(PropertyElement prop) {
    getPropertyCache().storeProperty(prop, this);
  }

  /**
   * Stores the value as given, without passing it through convertToCachedObject. It must be one of
   * the shapes convertFromCachedObject accepts, or a later getProperty ends in
   * IllegalStateException.
   */
  public void localSetProperty(PropertyNameDef propertyNameDef, Object valObj) {
    getPropertyCache().setDirectCachedValue(propertyNameDef, valObj);  
  }

  protected void localSetResource(PropertyNameDef propertyNameDef,
      IResource resource) {
    getPropertyCache().setDirectCachedResource(propertyNameDef, resource);
  }

  protected void localSetResources(PropertyNameDef propertyNameDef,
      IResource[] resrcs) {
    getPropertyCache().setDirectCachedResources(propertyNameDef, resrcs);
    
  }
    
  /**
   * Trims the path and rejects null, a path without a leading slash, and any empty segment ("//").
   * It then applies the subclass's trailing-slash policy. Example: " /a/b " becomes "/a/b/" with
   * the policy and "/a/b" without it. Without the policy, the root "/" is stripped to an empty
   * string.
   */
  protected String validatePath(final String validatedPath) throws InvalidPathException {
    final String  urlPath = validatedPath != null ? validatedPath.trim() : null;
    
    if (urlPath == null)
      throw new InvalidPathException(null, "resource path must not be [NULL]");
    
    if (!urlPath.startsWith("/"))
      throw new InvalidPathException(urlPath, "resource path must start with [/]");
    
    if (urlPath.indexOf("//") >= 0)
      throw new InvalidPathException(urlPath, "resource path must not contain [//]");
    
      
    if (usePathTrailSlash()) {
      if (!urlPath.endsWith("/")) {
      final StringBuffer  buf = new StringBuffer(urlPath.length()+1);
        buf.append(urlPath).append('/');
        return buf.toString();
      } else 
        return urlPath;
    } else { // strip trail slash
      if (urlPath.endsWith("/")) 
        return urlPath.substring(0, urlPath.length()-1);
      else
        return urlPath;
    }
  }

  /**
   * Decides whether validatePath, the copy constructor and therefore every stored encoded path end
   * in "/".
   */
  abstract protected boolean usePathTrailSlash();
  
  // return the singleton
  protected IResourceFactoryManager getResourceFactoryManager() {
    return ResFactoryMgrImpl.getInstance();
  }

  /**
   * decodedPath is reset so that getDecodedPath, getName and getPath recompute from the new
   * encoded path instead of returning the old one.
   */
  protected final void setPath(final String path) throws InvalidPathException {
    this.encodedPath = validatePath(path);
    this.decodedPath = null;
  }
  
  /**
   * Every request from this class and its subclasses is sent through DeltavCommand with this
   * resource's connection identifier.
   */
  protected IResponse executeRequest(final IRequest request) throws VcmFailure {
    return DeltavCommand.execute(connectionID,request);
  }

  /**
   * A 207 reply carries one status per property, so the per-property results are read from the
   * request's first resource element. Any property whose status is not 200 is logged and turned
   * into a VcmFailure that carries that status. The error condition is preferred, and the extended
   * condition is used when it is null. Replies other than 207 are returned unchecked to the
   * caller.
   */
  protected IResponse performCheckedProppath(final ProppatchRequest proppatch) throws VcmFailure {
    IResponse  rspns = executeRequest(proppatch);
    
    if (rspns.getStatus() == 207) { // multi-status
      ResourceElement batchResults = proppatch.getResource(0);      
      
      if (batchResults != null) {     
        Iterator props =batchResults.getProperties();
        
        if (props != null) {
          // Stops at the first property that is not 200. Example: if properties A(200) and B(403)
          // come back, A passes and B throws with 403.
          for (PropertyElement nextProp=null; props.hasNext();) {
            nextProp = (PropertyElement) props.next();
            
            if (nextProp.getStatusCode() != 200) {
              if (LOC.beError()) {
                final String fmt = "Failed proppatch property: {0} ({1}, {2})";
                String args[] = {nextProp.getQualifiedName(), nextProp.getErrorCondition(), nextProp.getStatusDescription()};
                LOC.errorT(fmt, args );
              }
              
              String respDesc = nextProp.getErrorCondition();
              throw new VcmFailure(nextProp.getStatusDescription(),nextProp.getStatusCode(), respDesc != null ? respDesc : nextProp.getExtendedCondition());
            }
          }
        }                  
      }      
    }
    
    return rspns;
  }

  /**
   * Applies the same checks as validatePath but throws IllegalArgumentException instead, and it
   * always adds the slash. Example: "/x" becomes "/x/", while "x" or "/a//b" is rejected.
   */
  protected static String ensureTrailSlash(String sourcePath) {
    String resultPath = sourcePath != null ? sourcePath.trim() : null;
    
    if (resultPath == null || !resultPath.startsWith("/") || resultPath.indexOf("//") >= 0)
      throw new IllegalArgumentException("Invalid resource path:" + resultPath);
    
    if (!resultPath.endsWith("/")) {
      final StringBuffer buf = new StringBuffer(resultPath.length()+1);
      buf.append(resultPath).append('/');
      return buf.toString();
    } else
      return resultPath;
  }
  
  /**
   * Removes all the named properties in one PROPPATCH. A namespace declaration is added only for
   * names that carry a prefix. A null array fails with NullPointerException when its length is
   * read, unlike localRemoveProperties, which accepts null.
   */
  protected void remoteRemoveProperties(PropertyNameDef[] propertyNameDefs)
  throws VcmFailure {
    
  // remove the property on the repository
        ProppatchRequest ppatch = new ProppatchRequest(getEncodedPath());
      
        for (int i=0; i<propertyNameDefs.length; ++i) {        
          String nsPrefix = propertyNameDefs[i].namespacePrefix;
          
          if (nsPrefix != null) {
            String  nsUri = PropertyUtil.getNamespaceURI(propertyNameDefs[i].qualifiedName);
            ppatch.addNamespace(nsPrefix,nsUri);
          }
          
          ppatch.addPropertyRemove(propertyNameDefs[i].qualifiedName);
        }
    
      // The cache is cleared only after this check passes. If the server rejects any property, the
      // exception leaves every cached entry untouched.
      performCheckedProppath(ppatch);  
      

      IPropertyCacheControl cacheControl = getPropertyCacheControl();
      
      for (int i = 0; i < propertyNameDefs.length; i++) {   
        cacheControl.clearProperty(propertyNameDefs[i]);            
      }      

  }

  /**
   * Clears cache entries only; the server is not contacted. A null array is ignored.
   */
  protected void localRemoveProperties(PropertyNameDef[] propertyNameDefs) {
    if (propertyNameDefs != null) {
      IPropertyCacheControl cacheControl = getPropertyCacheControl();
      for (int i = 0; i < propertyNameDefs.length; i++) {
        cacheControl.clearProperty(propertyNameDefs[i]);
      }
    }
    
  }
  
  /**
   * Sets all the given properties in one PROPPATCH and leaves the local cache as it is;
   * localSetProperties updates the cache. A property with children is serialized as an XML
   * element. Its prefixes are resolved while the element is serialized, and each known prefix is
   * declared on the request. Simple properties must have a prefix bound in NSPrefixToUriMap, or
   * the method throws before anything is sent.
   */
  protected void remoteSetProperties(final IProperty[] properties) throws VcmFailure {
    final ProppatchRequest  ppatch = new ProppatchRequest(getEncodedPath());
        
      StringBuffer buf = new StringBuffer();
      DataUtil.INSPrefixResolver nsListener = null;
      
      for (int i=0; i<properties.length; ++i) {
        final IProperty  nextProperty = properties[i];
        // getQualifiedName appends to the shared buffer, so the buffer must be emptied for each
        // property.
        buf.setLength(0);
        
        String  qualifiedPropName = nextProperty.getQualifiedName(buf).toString();
        
        // having children implies it is a DOM based XML property         
        if (nextProperty.getChildCount() > 0) {
          if (nsListener == null) {
            // Created only once, on the first XML property, and reused for the rest. It captures
            // the final ppatch so that each prefix it resolves is declared on this same request.
            nsListener = new DataUtil.INSPrefixResolver() {
                      
              public String onNamespacePrefix(String prefix) {
                String  uri = NSPrefixToUriMap.getUriForPrefix(prefix);
                
                // A null return tells the serializer that the prefix is unbound, which surfaces as
                // the NSPrefixBindingException below.
                if (uri != null) {
                  ppatch.addNamespace(prefix, uri); // add namespace to request
                  return uri; // return uri for property serialization
                } else
                  return null; // namespace unknown in prefix by user
              }          
            };
          }
          
          try {
          final Element  element = DataUtil.apiToProtocolProperty(nextProperty, buf, nsListener);
            ppatch.addPropertySet(element);            
          } catch (NSPrefixBindingException e) {
            final String msg = "A namespace prefix not bound in property "+qualifiedPropName;
            throw new VcmFailure(msg, e);
          }
        } else {
          // The prefix must be bound; an unbound prefix stops the whole batch before any request
          // goes out.
          String nsUri = NSPrefixToUriMap.getUriForPrefix(nextProperty.getNamespace());
          
          if (nsUri == null) {
            final String msg = 
              "Namespace prefix "+nextProperty.getNamespace()+" not bound in property"
              +"  "+qualifiedPropName;
            throw new VcmFailure(msg);
          } else
            ppatch.addNamespace(nextProperty.getNamespace(), nsUri);
          
          ppatch.addPropertySet(qualifiedPropName, nextProperty.getValue());
        }
      }
  
      // Throws on the first failed property; callers should update the cache only after this
      // returns.
      performCheckedProppath(ppatch);      
  }

  /**
   * Converts each property to its protocol form and stores it in the cache; the buffer is shared
   * across the loop. An empty array does nothing.
   */
  protected void localSetProperties(IProperty[] properties)
  throws VcmFailure {
    StringBuffer buf = new StringBuffer();
    
    for (int i = 0; i < properties.length; i++) {               
      localSetProperty(DataUtil.apiToProtocolProperty(properties[i], buf));                    
    }   
  }
  
  /**
   * The namespace declaration uses the URI derived from the qualified name. The binding check
   * below looks up the prefix map instead. When that lookup fails, the request built so far is
   * dropped and never sent.
   */
  protected void remoteSetProperty(PropertyNameDef propertyNameDef, String value)
      throws VcmFailure {
      
        final ProppatchRequest  ppatch = new ProppatchRequest(getEncodedPath());
        
        ppatch.addNamespace( propertyNameDef.namespacePrefix, PropertyUtil.getNamespaceURI(propertyNameDef.qualifiedName) );
        
        String nsUri = NSPrefixToUriMap.getUriForPrefix(propertyNameDef.namespacePrefix);
        
        if (nsUri == null) {
          final String msg = 
            "Namespace prefix "+propertyNameDef.namespacePrefix+" not bound in property"
            +"  "+propertyNameDef.qualifiedName;
          throw new VcmFailure(msg);
        } 
                  
        ppatch.addPropertySet(propertyNameDef.qualifiedName, value);
    
        // A rejected property raises VcmFailure. The cache is not updated here in either case.
        performCheckedProppath(ppatch);
       
  }

  
  /**
   * Adds each element to the existing cache, creating the cache first if needed, instead of
   * replacing it as initializePropertyCache does. It then marks the resource initialized. A null
   * provider is rejected explicitly.
   */
  public void initialize(IProtocolPropertyProvider resourceElement) {
    if (resourceElement == null)
      throw new NullPointerException();
    
    Iterator  props = resourceElement.getProperties();
    PropertyElement nextProp = null;
    
    while (props.hasNext()) {    
      nextProp = (PropertyElement) props.next();
      
      localSetProperty(nextProp);
    }
        
    setInitialized(true);
  }

  abstract public boolean isInitialized();
  abstract protected void setInitialized(boolean initialized);
  
  /**
   * Only cache state 1 means the value is present. Every other state counts as not yet loaded.
   */
  protected boolean isPropertyInitialized(PropertyNameDef propertyNameDef) {
    
    int stateInCache = getPropertyCacheControl().getPropertyState(propertyNameDef);    
    return (stateInCache == 1); // property is set in cache
  }

  /**
   * A null value is stored as the NULL_PROPERTY_VALUE marker. This keeps a known-empty property
   * distinct from the null that the getters treat as absent.
   */
  protected void setPropertyValue(PropertyNameDef propertyNameDef, IConvertableCachedObj cachedObj) {    
    getPropertyCache().setDirectCachedValue(
      propertyNameDef, 
      cachedObj == null ? NULL_PROPERTY_VALUE : cachedObj);      
  }
  
  protected void setPropertyStringValue(PropertyNameDef propertyNameDef, String val) {    
    getPropertyCache().setDirectCachedValue(
      propertyNameDef, 
      val == null ? NULL_PROPERTY_VALUE : val);
  }

  protected void setPropertyHrefValue(PropertyNameDef propertyNameDef, String href) {
    
    // A non-null href is wrapped in a single-href element, which convertFromCachedObject and
    // getPropertyHrefValue recognise.
    Object  hrefObj = href == null ?
      NULL_PROPERTY_VALUE : new PropertyFlyweight.SingleDavHrefElement(href);
    
    
    getPropertyCache().setDirectCachedValue(propertyNameDef, hrefObj);
  }

  /**
   * The array is cloned, so later changes to the caller's array do not reach the cache.
   */
  protected void setPropertyHrefSetValue(PropertyNameDef propertyNameDef, String[] hrefValues) {

    getPropertyCache().setDirectCachedValue(
      propertyNameDef, 
      hrefValues == null ? NULL_PROPERTY_VALUE : hrefValues.clone());
  }

  /**
   * Maps the marker and null to null and returns strings as they are. Any other cached shape is
   * returned through its toString.
   */
  protected String getPropertyStringValue(PropertyNameDef propertyNameDef) throws VcmFailure {
    Object val = getPropertyCache().getPropertyValue(propertyNameDef, this);    
    
    if (val == NULL_PROPERTY_VALUE)
      return null;    
    else if (val instanceof String) 
      return (String)val;
    else
      return val == null ? null : val.toString();
  }
  
  public IConnectionIdentifier getConnectionIdentifier() {
    return connectionID;    
  }

  public int getConnectionTemplID() {
    return connectionID.getConnectionTemplateId();
  }
  
  public IConnectionPrincipal getConnectionPrincipal() {
    return connectionID.getConnectionPrincipal();
  }

  public DvConnectionPool getConnectionPool() {
    return connectionID.getConnectionPool();
  }
  
  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.IResource#getName()
   */
  public String getName() {
  
    // The name is taken from the decoded path, so escape sequences in the URL do not appear in it.
    return PathUtil.getNameFromPath(getDecodedPath());
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.IResource#getPath()
   */
  public String getPath() {
    
    return getDecodedPath();
  }
  
  /**
   * Decodes the path once and keeps the result. When decoding changes nothing, the encoded string
   * instance is reused, so only one copy is kept. Example: "/ab" yields the same object, while
   * "/a%20b" yields a new "/a b".
   */
  public String getDecodedPath() {
    if (decodedPath == null) {
      decodedPath = Encoder.decodePath(encodedPath);
      
      if (decodedPath.equals(encodedPath)) // prevent duplicate string usage
        decodedPath = encodedPath;        
    }
    
    return decodedPath;
  }

  public String getEncodedPath() {    
    return encodedPath;
  }

  /* (non-Javadoc)
   * @see com.dranero.dtr.client.lib.deltavlib.IResource#getResourceURL()
   */
  public String getResourceURL() {
    
    try {
      final StringBuffer url = writeWebLocator(new StringBuffer());
      
      return url.append(encodedPath).toString();
    } catch (InvalidTemplateIDException ex) {
      throw new IllegalStateException(ex.getMessage());
    }
     
  }

  public void refresh() throws VcmFailure {
    this.refresh(false);
  }
  
  
  /**
   * Reloads the properties through the cache, with this object as handler, and then marks the
   * resource initialized. The no-argument refresh passes false for internal.
   */
  public void refresh(boolean internal) throws VcmFailure {    
    getPropertyCache().refresh(this,internal);    
    setInitialized(true);
  }

  /**
   * A null from the cache means the property is not available and is returned as null. Every other
   * value, including the empty marker, is converted to an IProperty.
   */
  public IProperty getProperty(PropertyNameDef propertyNameDef) throws VcmFailure {
      
    IPropertyCache  cache = getPropertyCache(); 
    Object  val = cache.getPropertyValue(propertyNameDef, this);
    
    if (val != null)
      return convertFromCachedObject(propertyNameDef, val);
    else
      return null;
  }

  public IProperty getProperty(String propertyName) throws VcmFailure {
    return getProperty(new PropertyNameDef(propertyName));
  }
  
  /**
   * Collects property names into a single Depth-0 PROPFIND on one URI. The cache uses it as its
   * loader: names are added, load sends the request, and a successful load starts the next batch
   * from scratch.
   */
  protected static class PropFinder implements ISelectivePropertyLoader {
    PropFinder(int conTemplateID, String requestUri) {
      
      this.requestUri = requestUri;
      
      connectionID = new ConnectionIdentifier(conTemplateID,null,null);
    }
    
    PropFinder(IConnectionIdentifier connectionID, String requestUri) {
      
      this.requestUri = requestUri;
      
      this.connectionID = connectionID;
    }
    
    /**
     * The request path is restored after clear() so the same request object can be reused for the
     * same resource.
     */
    public void clearProperties()  {
           
      if (pfind != null) {
        final String  path = pfind.getPath();
        
        pfind.clear();
        pfind.setPath(path);
      }
    }
    
    /**
     * The request is created on the first name, and each further name is appended to it until load
     * or clearProperties.
     */
    public void addPropertyToLoad(final String propertyName)  {
      if (pfind == null)
        pfind = new PropfindRequest(requestUri,Depth.DEPTH_0);
      
      pfind.addPropertyGet(propertyName, PropertyUtil.getNamespaceURI(propertyName));
    }
    
    /**
     * Without a response entity, it throws with the HTTP status in the message. When the
     * multi-status has no resource element, it returns null instead of an iterator.
     */
    public Iterator load() throws VcmFailure {
      
      if (pfind == null)
        pfind = new PropfindRequest(requestUri,Depth.DEPTH_0);
      
      IResponse  response = null;
      
      response = DeltavCommand.execute(connectionID,pfind);
        
      MultiStatusEntity mrspn = (MultiStatusEntity) pfind.getResponseEntity();
        
      if (mrspn == null) 
        throw new VcmFailure("Unexpected empty result: "+response.getStatus()+" "+response.getStatusDescription());      
            
      ResourceElement resource = mrspn.getResource(0);
      
      // Reset only after a successful exchange. If execute throws, the queued names remain for a
      // retry.
      pfind = null;
      
      return resource != null ? resource.getProperties() : null;                
    }
    
    private PropfindRequest  pfind;
    private String requestUri;
    private IConnectionIdentifier connectionID;
    
  }
  
  /**
   * When the cache finds nothing, it returns an empty array whose runtime type is
   * resourceMetaClass.resourceType(). Example: IFile.class gives an IFile[0], so callers can cast
   * the result to the specific array type. ensureInitialization selects the cache call that also
   * initializes the returned resources.
   */
  protected IResource[] getResources(PropertyNameDef propertyNameDef, ResourceMetaClass resourceMetaClass, boolean ensureInitialization)
  throws VcmFailure {
    IResource[] resources = null;
    
    if (ensureInitialization)
      resources = getPropertyCache().getInitializedResources(propertyNameDef, this, connectionID, resourceMetaClass, this);
    else
      resources = getPropertyCache().getResources(propertyNameDef, this, connectionID, resourceMetaClass);
    
    return resources != null ? resources : (IResource[]) Array.newInstance(resourceMetaClass.resourceType(),0);
  }
   
  protected IResource[] getResources(PropertyNameDef propertyNameDef, ResourceMetaClass resourceMetaClass)
  throws VcmFailure {
    return getResources(propertyNameDef, resourceMetaClass, false);
  }
  
  /**
   * Returns the first resource, or null when the array is empty.
   */
  protected IResource getResource(PropertyNameDef propertyNameDef, ResourceMetaClass resourceMetaClass, boolean ensureInitialization)
  throws VcmFailure {
    IResource[] resources = getResources(propertyNameDef, resourceMetaClass, ensureInitialization);
    
    return resources != null && resources.length > 0 ? resources[0] : null;
  }

  protected IResource getResource(PropertyNameDef propertyNameDef, ResourceMetaClass resourceMetaClass)
  throws VcmFailure  {
   return getResource(propertyNameDef, resourceMetaClass, false);            
  }

  protected StringBuffer writeWebLocator(StringBuffer locatorBuf) throws InvalidTemplateIDException  {
    IConnectionTemplate conTemplate = null;
    
    if (connectionID.getConnectionPool() == null)
      conTemplate = ConnectionPool.getTemplateProvider().getConnectionTemplate(getConnectionTemplID());
    else
      conTemplate = connectionID.getConnectionPool().getConnectionTemplate(connectionID.getConnectionTemplateId());
    
    locatorBuf.setLength(0);
    
    locatorBuf.append(conTemplate.getProtocol()).append("://").append(conTemplate.getHost()).append(':').append(conTemplate.getPort());
    
    return locatorBuf; 
  }
  
  
  
  /**
   * Created on first use from the subclass's initial property names. A cache taken over through
   * the copy constructor or initializePropertyCache is used as it is.
   */
  protected IPropertyCache getPropertyCache() {
    if (propCache == null)
      propCache = HashmapPropCache.createInstance(getInitialPropertyNames());
    
    return propCache;
  }

  public IPropertyCacheControl getPropertyCacheControl() {
    return getPropertyCache().getCacheControl();
  }


  abstract protected IPropertyNameIterator getInitialPropertyNames();

  /**
   * Helper for subclasses that have no property list of their own. A resource type with no
   * registered names gets the empty iterator.
   */
  protected IPropertyNameIterator getInitialPropertyNames(Class resourceType) {
    String[]  propNames = PROPERTY_MANAGER.getResourceCachedProperties_(resourceType);
    
    if (propNames == null)
      return PropertyNameIterator.EMPTY_ITERATOR;
    else
      return new PropertyNameIterator(propNames);
  }

  /**
   * Reverses convertToCachedObject, mapping each cached shape to an IProperty. The marker is
   * checked by identity first and becomes an empty property. Example: {"/a","/b"} becomes a DAV
   * href-set property with two hrefs. An unknown type is logged and raised as
   * IllegalStateException.
   */
  public final IProperty convertFromCachedObject(PropertyNameDef propertyNameDef, Object val) {
    final String namespace = propertyNameDef.namespacePrefix;
    final String name = propertyNameDef.localName;
    
    if (NULL_PROPERTY_VALUE == val)
      return PROPERTY_FACTORY.createEmptyProperty(namespace, name);
    else if (val instanceof String)
      return PROPERTY_FACTORY.createStringProperty(namespace, name, (String)val); 
    else if (val instanceof PropertyFlyweight.SingleDavHrefElement)
      return new PropertyFlyweight.SingleDavHrefProperty(namespace, name, (PropertyFlyweight.SingleDavHrefElement)val);
    else if (val instanceof String[])
      return PROPERTY_FACTORY.createDavHrefSetProperty(namespace, name, (String[])val);
    else if (val instanceof IProperty)
      return (IProperty)val;
    else if (val instanceof IConvertableCachedObj) 
     return ((IConvertableCachedObj)val).toProperty(namespace, name);
    
    LOC.errorT("Invalid object type in property cache");
    
    throw new IllegalStateException();
    
  }

  /**
   * Builds one resource per href. A single-href property yields an array of one, and a
   * DavHrefProperty yields one resource per child. Any other property yields an empty array typed
   * by resourceMetaClass.
   */
  public final IResource[] convertPropertyToResources(IProperty property,
      IConnectionIdentifier connectionIdentifier,
      ResourceMetaClass resourceMetaClass) throws InvalidPathException {
    
    if (property instanceof PropertyFlyweight.SingleDavHrefProperty) {
      final String href = ((PropertyFlyweight.SingleDavHrefProperty)property).getFirstChild().getValue();
      
      final IResource[] resources = (IResource[]) Array.newInstance(resourceMetaClass.resourceType(),1);
      
      resources[0] = resourceMetaClass.newInstance(connectionIdentifier, href);
      
      return resources;
    } else if (property instanceof PropertyFlyweight.DavHrefProperty) {
      final PropertyFlyweight.DavHrefProperty hrefProp = (PropertyFlyweight.DavHrefProperty)property;
      final IResource[] resources = (IResource[]) Array.newInstance(resourceMetaClass.resourceType(), hrefProp.getChildCount());
      
      IElement  element = null;
      
      // Walks the child chain: the first child, then each getNext, for getChildCount steps.
      for (int i = 0; i < hrefProp.getChildCount(); i++) {
        if (i == 0)
          element = hrefProp.getFirstChild();
        else
          element = element.getNext();
        
        resources[i] = resourceMetaClass.newInstance(connectionIdentifier, element.getValue());        
      }
      
      return resources;
    } else
      return (IResource[]) Array.newInstance(resourceMetaClass.resourceType(),0);
  }

  /**
   * A new loader is made on each call, bound to the encoded path current at that moment.
   */
  public ISelectivePropertyLoader getPropertyLoader() {
    return new AbstractResource.PropFinder(connectionID, getEncodedPath());
  }

  protected abstract IConvertableCachedObj onSetDAVResourceType(PropertyElement prop);
  protected abstract IConvertableCachedObj onSetNonPrimitiveCachedProperty(PropertyElement prop);
  
  /**
   * Chooses a compact cached form. Plain text becomes a String. Without text, DAV:resourcetype
   * goes to the subclass hook. DAV:auto-update with exactly one expanded resource becomes a single
   * href element; with any other count, it returns null. Other properties with one expanded
   * resource become a single href element, with several they become a String[] of paths, and with
   * none they become the NULL marker.
   */
  public final Object convertToCachedObject(final PropertyElement prop) {
    Element child = prop.firstChild();
    String val = null;
    
    if (child == null) {    
      val = prop.getValue();
    
      if (val == null) {
        // The namespace is compared against the literal "DAV:" URI, not a prefix.
        if (DAV.RESOURCETYPE.localName.equals(prop.getName()) && "DAV:".equals(prop.getNamespaceURI())) {
          Object cached = onSetDAVResourceType(prop);
          return cached != null ? cached : DataUtil.protocolToApiProperty(prop);
        } else if (DAV.AUTO_UPDATE.localName.equals(prop.getName()) && "DAV:".equals(prop.getNamespaceURI())) {
          if (prop.countExpandedResources() == 1) {
            final String href = ((ResourceElement)prop.getExpandedResources().next()).getPath();
            return new PropertyFlyweight.SingleDavHrefElement(href);
          }          
        } else if (prop.countExpandedResources() > 0) { // show direct property
          if (prop.countExpandedResources() == 1) {
            final ResourceElement expandedResource = prop.getExpandedResource(0);
            
            return new PropertyFlyweight.SingleDavHrefElement(expandedResource.getPath());
          } else {
            String  [] hrefs = new String[prop.countExpandedResources()];
            
            for (int i=0; i<hrefs.length; ++i) {
              hrefs[i] = prop.getExpandedResource(i).getPath();              
            }
            
            return hrefs;
          }
        } else
          return NULL_PROPERTY_VALUE;
      }
      
      return val;
    } else {
      final String hrefName = DAV.HREF.localName;
      
      if (hrefName.equals(child.getName())) {
        final int chidrenNum = prop.countChildren();
        
        if (chidrenNum > 1) {
          final String[]  hrefVals = new String[chidrenNum];
          
          hrefVals[0] = child.getValue();
          
          // Stops at the first child that is not an href; the values gathered so far are
          // discarded, and the whole property goes to the hook.
          for (int i = 1; i < chidrenNum; i++) {
            child=child.next();
            
            if (!hrefName.equals(child.getName())) {
              Object cached = onSetNonPrimitiveCachedProperty(prop);
              return cached != null ? cached : DataUtil.protocolToApiProperty(prop);
            }
              
            hrefVals[i] = child.getValue();
          }
          
          return hrefVals;
        } else
          return new PropertyFlyweight.SingleDavHrefElement(child.getValue());
      } else if (DAV.RESOURCETYPE.localName.equals(prop.getName()) && "DAV:".equals(prop.getNamespaceURI())) {
        Object cached = onSetDAVResourceType(prop);
        return cached != null ? cached : DataUtil.protocolToApiProperty(prop);
      } else {
        Object cached = onSetNonPrimitiveCachedProperty(prop);
        return cached != null ? cached : DataUtil.protocolToApiProperty(prop);
      }
    }          
  }
  
  /**
   * Logs a performance warning when a property misses the cache. At debug level, a throwaway
   * exception supplies a stack trace so the log shows who made the access. At warning level, only
   * the property name is logged.
   */
  public void uncachedPropertyAccess(PropertyNameDef propertyNameDef) {
    if (LOC.beDebug()) {
      final String msg = "performance! - accessing uncached property: "+propertyNameDef.qualifiedName;
      final Exception logException = new Exception(msg); // use a logException to print a property information
      
      StringWriter pw = new StringWriter();
      logException.printStackTrace(new PrintWriter(pw));
      
      StringBuffer buf = pw.getBuffer();
      
      LOC.warningT(buf.toString());
    } else if (LOC.beWarning()) {
      final String fmt = "performance! - accessing uncached property: {0}";
      LOC.warningT(fmt, new String[]{propertyNameDef.qualifiedName});
    }
  }
  
  /**
   * Records the status under which the server returned this resource; checkResourceStatus reports
   * it later.
   */
  protected void setResourceStatus(int statusCode, String statusDescription, String errorCondition) {
    this.statusCode = statusCode;
    this.statusDescription = statusDescription;
    this.errorCondition = errorCondition;    
  }
  
  /**
   * The defaults are 200 and "OK", so a resource never given a status passes this check.
   */
  public void checkResourceStatus() throws VcmFailure {
      if (statusCode != 200) {
        throw new VcmFailure(statusDescription, statusCode, errorCondition);
      }
  }
  
  protected IProperty[] getPropertyObjects(PropertyNameDef[] propertyNameDefs)
  throws VcmFailure {
    return getPropertyCache().getPropertyObjects(propertyNameDefs,this);
    
  }

  protected Object getPropertyValueObj(PropertyNameDef propertyNameDef) throws VcmFailure {
    return getPropertyCache().getPropertyValue(propertyNameDef,this);          
  }

  /**
   * The empty marker becomes a shared empty array. A cached String[] is returned as the same
   * array, so callers must not change it. A single href becomes a one-element array, and null
   * stays null. Any other shape is logged and raised as a VcmFailure.
   */
  protected String[] getPropertyHrefSetValue(PropertyNameDef propertyNameDef)
  throws VcmFailure {
    
    final Object val = getPropertyCache().getPropertyValue(propertyNameDef,this);          
    
    if (NULL_PROPERTY_VALUE == val)
      // surely an empty array
      return EmptyArray.STRING_ARRAY;
    else if (val instanceof String[])
      return (String[])val;
    else if (val instanceof PropertyFlyweight.SingleDavHrefElement) // convert to array
      return new String[]{((PropertyFlyweight.SingleDavHrefElement)val).value};
    else if (null == val)
      return null;
    else {
      LOC.errorT("queried property is not DAV:href type");
      throw new VcmFailure("client internal error");
    }
  }

  /**
   * Accepts both the cached single-href element and a stored single-href property. Null and the
   * marker give null, and any other shape, such as an href array, raises a VcmFailure.
   */
  protected String getPropertyHrefValue(PropertyNameDef propertyNameDef)
  throws VcmFailure {
    
    final Object val = getPropertyCache().getPropertyValue(propertyNameDef,this);          
    
    if (val == null || val == NULL_PROPERTY_VALUE)
      return null;
    else if (val instanceof PropertyFlyweight.SingleDavHrefElement)
      return ((PropertyFlyweight.SingleDavHrefElement)val).value;
    else
      if (val instanceof PropertyFlyweight.SingleDavHrefProperty)
        return ((PropertyFlyweight.SingleDavHrefProperty)val).getFirstChild().getValue();
    else {
      LOC.errorT("queried property is not DAV:href type");
      throw new VcmFailure("client internal error");
    }
  }
  
  /**
   * A parsed date is cloned, so callers cannot change the cached value. A String left by an
   * earlier failed parse is parsed again and written back, so later reads skip the parsing.
   * Unparsable text, or any other non-empty shape, raises a VcmFailure. Null and the marker give
   * null.
   */
  protected Date getPropertyDateValue(PropertyNameDef propertyNameDef)
  throws VcmFailure {

    IPropertyCache  cache = getPropertyCache();
    Object  val =  cache.getPropertyValue(propertyNameDef,this);
    
    if (val instanceof CacheableDate)
      return (Date) ((CacheableDate)val).getDateObject().clone();
    else if (val instanceof String) { // when parsing to CacheableDate failed earlier
      try {
        CacheableDate  cachedDate = new CacheableDate((String)val);
        
        cache.setDirectCachedValue(propertyNameDef, cachedDate);
        
        return (Date) cachedDate.getDateObject().clone();
      } catch (PropertyFormatException dateEx) {
        LOC.errorT("Error in parsing HTTP date property value");
        throw new VcmFailure("internal error", dateEx);
      }        
    } else if (val != NULL_PROPERTY_VALUE && val != null) {
      LOC.errorT("Error in parsing HTTP date property value");
      throw new VcmFailure("internal error");
    } else
      return null;
  }
  
  /**
   * Null string values give null. Any other string goes through Converter, and text it cannot read
   * raises a VcmFailure.
   */
  protected Boolean getPropertyBooleanValue(PropertyNameDef propertyNameDef)
  throws VcmFailure {
    final String  strVal = getPropertyStringValue(propertyNameDef);
    
    if (strVal != null)
      try {
        return Converter.stringToBoolean(strVal) ? Boolean.TRUE : Boolean.FALSE;
      } catch (PropertyFormatException e) {
        LOC.errorT("queried property is not boolean type {0}", new Object[]{e});
        throw new VcmFailure("client internal error",e);
      }
    return null;
    
  }

  /**
   * Joins with exactly one slash at the seam. Example: "/a/" + "/b" and "/a" + "b" both give
   * "/a/b". Only one leading slash is dropped, so "/a/" + "//b" gives "/a//b". Null arguments fail
   * with NullPointerException.
   */
  protected String joinPath(String path1, String path2) {
    String delimiter = "/";

    if (path1.endsWith("/") && path2.startsWith("/")) {
      return path1 + path2.substring(1);
    } else if (( path1.endsWith("/") && ! path2.startsWith("/") ) ||
               (!path1.endsWith("/") && path2.startsWith("/")) ) {
      return path1 + path2;
    } else {
      return path1 + "/" + path2;
    }
  }

  /**
   * Base answer for a resource that is not checked out; subclasses that can be checked out
   * override this and getAsCheckedOutResource.
   */
  public boolean isCheckedOutResource() throws VcmFailure {
    return false;
  }

  public ICheckedOutResource getAsCheckedOutResource() throws VcmFailure {
    return null;
  }

  /**
   * Base answer for a resource that is not created; subclasses override this and
   * getAsCreatedResource.
   */
  public boolean isCreatedResource() throws VcmFailure {
    return false;
  }

  public ICreatedResource getAsCreatedResource() throws VcmFailure {
    return null;
  }

  public abstract IResourceLockManager getLockManager();

  public abstract String getXCMPath() throws VcmFailure;

  public abstract String getXCMObjectId() throws VcmFailure;

  public abstract IProperty[] getPropertySet(PropertyNameDef[] propertyNameDefs) throws VcmFailure;

  public abstract IProperty[] getPropertySet(String[] propertyNames) throws VcmFailure;

  public abstract QualifiedName[] getQPropertyNames() throws VcmFailure;

  public abstract String[] getPropertyNames() throws VcmFailure;

  public abstract void removeProperties(PropertyNameDef[] propertyNameDefs) throws VcmFailure;

  public abstract void removeProperties(String[] propertyNames) throws VcmFailure;

  public abstract void setProperties(IProperty[] properties) throws VcmFailure;

  public abstract IVersionControlledResource getAsVersionControlled() throws VcmFailure;

  public abstract IFusionMember getAsFusionMember() throws VcmFailure;

  public abstract IFile getAsFile() throws VcmFailure;

  public abstract IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure;

  public abstract IVersionSetGroup getAsVersionSetGroup() throws VcmFailure;

  public abstract IFusion getAsFusion() throws VcmFailure;

  public abstract ICollection getAsCollection() throws VcmFailure;

  public abstract IWorkspace getWorkspace() throws VcmFailure;

  public abstract IConfiguration getVersionControlledConfiguration() throws VcmFailure;

  public abstract boolean isMemberOfConfiguration() throws VcmFailure;

  public abstract boolean isFile() throws VcmFailure;

  public abstract void putUnderVersionControl() throws VcmFailure;

  public abstract boolean isVersioned() throws VcmFailure;

  public abstract boolean isFusionMember() throws VcmFailure;

  public abstract boolean isVersionSetGroupElement() throws VcmFailure;

  public abstract boolean isVersionSetGroup() throws VcmFailure;

  public abstract boolean isFusion() throws VcmFailure;

  public abstract boolean isCollection() throws VcmFailure;

  public abstract Date lastModified() throws VcmFailure;

  public abstract void setContentType(String contentType) throws VcmFailure;

  public abstract String getEntityTag() throws VcmFailure;

  public abstract String getContentType() throws VcmFailure;

  public abstract long getSize() throws VcmFailure;

  public abstract Date created() throws VcmFailure;

  public abstract void setAuthor(String author) throws VcmFailure;

  public abstract String getAuthor() throws VcmFailure;

  public abstract void setComment(String comment) throws VcmFailure;

  public abstract String getComment() throws VcmFailure;

  public abstract void rename(String name) throws VcmFailure;

  public abstract void revert() throws VcmFailure;

  public abstract void remove() throws VcmFailure;

  public abstract void setDisplayName(String displayName) throws VcmFailure;

  public abstract String getDisplayName() throws VcmFailure;

  public abstract String getPersistentURL();

  public abstract String getCanonicalName() throws VcmFailure;

  public abstract String getCanonicalPath() throws VcmFailure;

  protected IConnectionIdentifier  connectionID = null; 
  /**
   * Always holds the output of validatePath or of the copy constructor's normalization.
   */
  private String encodedPath;
  /**
   * A lazily built copy of encodedPath; null means it is not computed yet.
   */
  private String decodedPath;
  /**
   * May be shared between this object and copies made through the copy constructor.
   */
  protected IPropertyCache propCache;
  /**
   * The status defaults to success until setResourceStatus records a server result.
   */
  private int  statusCode = 200;
  private String  statusDescription = "OK";
  private String  errorCondition = null;
  
  /**
   * Shared by all instances: the manager supplies the cached property names for each resource
   * type, and the factory builds property objects.
   */
  protected static final ICachedPropertyManager PROPERTY_MANAGER = DefaultCachedPropertyManager.getInstance();
  protected static final IPropertyFactory PROPERTY_FACTORY = PropertyFactoryImpl.getInstance();
}
