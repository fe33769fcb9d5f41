package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.HashmapPropCache;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCache;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCacheHandler;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.ISelectivePropertyLoader;
import com.dranero.dtr.client.lib.deltavlib.impl.util.CacheableDate;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.ICachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixBindingException;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyFormatException;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;

/**
 * The class represents base implementation common to all DeltaV-enabled
 * resources. The class implements <code>IPropertyCacheHandler</code> interface.
 * 
 * <p>
 * The class allows the derived classes to specify their initial set of
 * properties which must be loaded whenever a resource needs to be refreshed
 * from the server or when some property needs to be read while the client cache
 * for that resource is empty.
 * 
 * <p>
 * Note that all Deltav objects are considered <i>non-thread safe</i>. They
 * cache resource properties on the client while properties which are not
 * present in the cache but needed by client code are automatically fetched
 * from the server (<code>PROPFIND</code> request generation). No
 * synchronization is performed.
 */
abstract class AbstractResource implements IPropertyCacheHandler{
    private final static Location LOC = Location.getLocation(AbstractResource.class);

    private int connectionTemplID = -1;
    private String encodedPath;
    private String decodedPath;
    private IPropertyCache propCache;

    protected static final ICachedPropertyManager PROPERTY_MANAGER = DefaultCachedPropertyManager.getInstance();

    protected static final IPropertyFactory PROPERTY_FACTORY = PropertyFactoryImpl.getInstance(); 

    /**
     * Returns true if the resource has been initialized and its properties were
     * fetched from the server.
     * 
     * @return True if resource initialized, otherwise false.
     */
    abstract protected boolean isInitialized();

    /**
     * Returns properties which needs to be fetched by the resource on
     * initialization and cache refresh requests. This method is called by the
     * infrastructure only when the property cache needs to be created.
     * 
     * @return Iterator of property names.
     */
    abstract protected IPropertyNameIterator getInitialPropertyNames();

    /**
     * Returns true if the resource requires trailing slash in its path.
     * 
     * @return True if resource path uses trailing slash, otherwise false.
     */
    abstract protected boolean usePathTrailSlash();

    /**
     * Allows setting <code>isInitialized</code> flag by base class methods.
     */
    abstract protected void setInitialized(boolean isInitialized);

    /**
     * Creates this resource object and sets its path.
     * 
     * @param conTemplID The ID of connection template, which be used to
     * access this resource.
     * @param resourcePath The full path to the resource.
     */
    protected AbstractResource(int conTemplID, String resourcePath) throws InvalidPathException{
        this.connectionTemplID = conTemplID;
        // validatePath calls the subclass's usePathTrailSlash before the subclass constructor body
        // has run, so that override must not depend on subclass fields.
        setPath(resourcePath);
    }


    /**
     * Creates this resource object as a copy of the passed resource.
     * The connection template, the encoded path and the property cache
     * of the passed resource are shared with this object.
     */
    protected AbstractResource(AbstractResource resource) {
        this.connectionTemplID = resource.connectionTemplID;
        // The subclass's usePathTrailSlash override runs here before the subclass constructor
        // body, so it must not depend on subclass fields. The path is normalised again because the
        // source may use the other slash convention; decodedPath stays null and is rebuilt on
        // first use.
        this.encodedPath = usePathTrailSlash() ? 
            ensureTrailSlash(resource.encodedPath) : resource.encodedPath;
        // The cache object is shared, not copied: properties stored, cleared or refreshed through
        // either resource are seen by both. If the source had no cache yet, each resource creates
        // its own later.
        this.propCache = resource.propCache;
    }

    /**
     * Initializes the resource by creating the property cache from the passed
     * property elements.
     */
    protected void initializePropertyCache(Iterator propertyElementIt) {
        // The cache built from the passed elements, with this object as converter, replaces any
        // existing one; a copy that shared the old cache keeps the old one.
        this.propCache = HashmapPropCache.createInstance(propertyElementIt, this);
        setInitialized(true);
    }

    /**
     * Caches property in property cache
     * 
     * @param prop The property element to store in the cache.
     */
    protected final void localSetProperty(PropertyElement prop) {
        // Both branches store the same way; the else path only creates the cache from the initial
        // property names first.
        if(this.propCache != null){
            //i.e property cache initialized
            this.propCache.storeProperty(prop, this);
        }
        else{
            //getPropertyCache creates the cache first
            getPropertyCache().storeProperty(prop, this);
        }
    }

    /**
     * Performs validation of the passed path. Returns the passed path with
     * trailing slash if the resource uses it, otherwise without it.
     * 
     * @param validatedPath
     *            Path to resource.
     * @return Validated path.
     * @throws InvalidPathException
     *             The exception is thrown if the passed path is null, does not
     *             start with '/' or contains "//".
     */
    protected String validatePath(String validatedPath) throws InvalidPathException {
        // Input is trimmed first. Null, a path not starting with '/' or one containing "//" is
        // rejected, so at most one trailing slash can exist. For example "/a/b" becomes "/a/b/"
        // for trailing-slash resources, and "/a/b/" becomes "/a/b" otherwise.
        String urlPath = validatedPath != null ? validatedPath.trim() : null;
        if (urlPath != null && urlPath.startsWith("/") && urlPath.indexOf("//") < 0)
        {
            if (this.usePathTrailSlash())
            {
                if (!urlPath.endsWith("/"))
                    {
                        StringBuffer buf = new StringBuffer(urlPath.length() + 1);
                        buf.append(urlPath).append('/');
                        return buf.toString();
                    }
                return urlPath;
            }
            // A path of just "/" becomes the empty string here.
            if (urlPath.endsWith("/"))
                return urlPath.substring(0, urlPath.length() - 1);
            return urlPath;
        }
        throw new InvalidPathException("Invalid resource path: " + urlPath);
    }

    /**
     * Returns resource factory manager for this resource.
     * 
     * @return Resource factory manager.
     */
    protected IResourceFactoryManager getResourceFactoryManager() {
        return (ResFactoryMgrImpl.getInstance());
    }

    /**
     * Sets the resource path. The path is for use by methods of derived classes
     * which create the request entities.
     * 
     * @param path
     *            Path to the resource.
     * 
     * @exception InvalidPathException
     *                Exception is thrown if the path is invalid.
     */
    protected final void setPath(String path) throws InvalidPathException {
        this.encodedPath = validatePath(path);
        // Clearing the decoded form makes getDecodedPath rebuild it from the new path.
        this.decodedPath = null;
    }

    /**
     * Executes protocol request and returns response object.
     * 
     * @param request
     *            Protocol request to execute.
     * @return Response object with status, headers and response body stream (if
     *         applicable).
     */
    protected IResponse executeRequest(IRequest request) throws VcmFailure {	
        return DeltavCommand.execute(this.connectionTemplID, request);
    }


    /**
     * The method throws an exception if proppatch reponse status code indicates
     * a failure.
     * @param proppatch proppatch request to issue to the DAV-enabled server
     * @return Response of the executed request
     */
    protected IResponse performCheckedProppath(ProppatchRequest proppatch) throws VcmFailure {
        IResponse response = executeRequest(proppatch);
        // Only a 207 multistatus is checked per property; any other status is returned to the
        // caller unchecked here.
        if (response.getStatus() == 207)
        {
            // Only the first resource of the multistatus is examined.
            ResourceElement resource = proppatch.getResource(0);
            if (resource != null)
            {
                // The first property with a status other than 200 aborts with VcmFailure; later
                // properties are not checked.
                for(Iterator props = resource.getProperties(); props != null && props.hasNext();){
                    PropertyElement nextProp = (PropertyElement)props.next();
                    if(nextProp.getStatusCode() != 200){
                        if(LOC.beError()){
                            String[] args = {nextProp.getQualifiedName(),
                                        nextProp.getErrorCondition(),
                                        nextProp.getStatusDescription()};
                            String msg = "Failed proppatch property: {0} ({1}, {2})";
                            LOC.errorT(msg, args);
                        }

                        // The error condition is preferred; the extended condition is used only
                        // when it is null.
                        String respDesc = nextProp.getErrorCondition();
                        throw new VcmFailure(nextProp.getStatusDescription(),
                                            nextProp.getStatusCode(),
                                            respDesc == null ? nextProp.getExtendedCondition() : respDesc);
                    }
                }
            }
        }
        return response;
    }


    /**
     * Ensures that trailing slash is present at the end of the passed path. The
     * passed path must be non-null and start with '/' slash.
     * @param sourcePath Source path to check and correct
     * @return Path with one trailing slash at the end.
     */
    protected static String ensureTrailSlash(String sourcePath) {
        // Same checks as validatePath, but failures surface as the unchecked
        // IllegalArgumentException.
        String resultPath = sourcePath != null ? sourcePath.trim() : null;
        if (resultPath != null && resultPath.startsWith("/") && resultPath.indexOf("//") < 0)
        {
            if (!resultPath.endsWith("/"))
            {
                StringBuffer buf = new StringBuffer(resultPath.length() + 1);
                buf.append(resultPath).append('/');
                return buf.toString();
            }
            return resultPath;
        }
        throw new IllegalArgumentException("Invalid resource path:" + resultPath);
    }

    //===============================================================================
    // AbstractResource & IPropertyCacheHandler implementation
    //===============================================================================

    /**
     * Removes the properties on the server and clears them in the property cache.
     * @param propertyNames An array of property names to remove
     */
    protected void remoteRemoveProperties(String[] propertyNames) throws VcmFailure{
        ProppatchRequest ppatch = new ProppatchRequest(getEncodedPath());
        for(int i = 0; i < propertyNames.length; i++){
            // A name without a prefix is sent with no namespace declaration.
            String nsPrefix = PropertyUtil.getNamespacePrefix(propertyNames[i]);
            if(nsPrefix != null){
                String nsUri = PropertyUtil.getNamespaceURI(propertyNames[i]);
                ppatch.addNamespace(nsPrefix, nsUri);
            }
            ppatch.addPropertyRemove(propertyNames[i]);
        }
        // The cache is cleared only after the PROPPATCH succeeded; if it throws, cached values
        // stay as they were.
        performCheckedProppath(ppatch);

        IPropertyCacheControl cacheControl = this.getPropertyCacheControl();
        for(int i = 0; i < propertyNames.length; i++){
            cacheControl.clearProperty(propertyNames[i]);
        }
    }

    /**
     * Clears only the client cache; the server is untouched. The cache is created first if absent.
     */
    protected void localRemoveProperties(String[] propertyNames){
        IPropertyCacheControl cacheControl = this.getPropertyCacheControl();
        for(int i = 0; i < propertyNames.length; i++){
            cacheControl.clearProperty(propertyNames[i]);
        }
    }

    /**
     * Writes a set of properties to the server.
     * 
     * @param properties
     *            An IProperty[] array of properties to write to the server
     */
    protected void remoteSetProperties(IProperty[] properties) throws VcmFailure{
        ProppatchRequest ppatch = new ProppatchRequest(getEncodedPath());
        StringBuffer buf = new StringBuffer();
        DataUtil.INSPrefixResolver nsListener = null;
        for(int i = 0; i < properties.length; i++){
            IProperty nextProperty = properties[i];
            // The buffer is reused for every property, so it is emptied before each name is
            // written into it.
            buf.setLength(0);
            String qualifiedPropName = nextProperty.getQualifiedName(buf).toString();
            if(nextProperty.getChildCount() > 0){
                // The resolver is created once, on the first property with children, and reused;
                // each prefix it resolves is declared on this PROPPATCH. Unregistered prefixes
                // resolve to null.
                if(nsListener == null){
                    final String unregPrefix = null; 
                    nsListener = new DataUtil.INSPrefixResolver(){
                        public String onNamespacePrefix(String prefix){
                            String uri = NSPrefixToUriMap.getUriForPrefix(prefix);
                            if(uri != null){
                                ppatch.addNamespace(prefix, uri);
                                return uri;
                            }
                            return unregPrefix;
                        }
                    };
                }
                try{
                    Element element = DataUtil.apiToProtocolProperty(nextProperty, buf, nsListener);
                    ppatch.addPropertySet(element);
                }catch(NSPrefixBindingException e){
                    String msg = new StringBuffer("A namespace prefix not bound in property ").
                                append(qualifiedPropName).toString();
                    throw new VcmFailure(msg, e);
                }
            }
            else{
                //no sub-properties. May be only a simple property. Make a simple 
                //set() invocation
                String nsUri = NSPrefixToUriMap.getUriForPrefix(nextProperty.getNamespace());
                // An unregistered namespace prefix aborts before any request is sent, since all
                // properties go in one PROPPATCH at the end.
                if(nsUri == null){
                    String msg = new StringBuffer("Namespace prefix ").
                                append(nextProperty.getNamespace()).
                                append(" not bound in property  ").
                                append(qualifiedPropName).toString();
                    throw new VcmFailure(msg);
                }
                ppatch.addNamespace(nextProperty.getNamespace(), nsUri);
                ppatch.addPropertySet(qualifiedPropName, nextProperty.getValue());
            }
        }
        // The property cache is not updated with the written values, here or in remoteSetProperty.
        performCheckedProppath(ppatch);
    }

    /**
     * Locally sets a set of properties in the property cache. Does not cause changes
     * in properties on the back-end
     * 
     * @param propertyNames
     *            An IProperty[] array of properties to set into the client cache
     */
    protected void localSetProperties(IProperty[] propertyNames) throws VcmFailure{
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < propertyNames.length; i++){
            // Only the client cache changes; no request is sent. The buffer is shared across
            // conversions.
            localSetProperty(DataUtil.apiToProtocolProperty(propertyNames[i], buf));
        }
    }
    /**
     * Writes the specified property to the server.
     * 
     * @param propertyName
     *            A namespace qualified property name
     * @param value
     *            A Java string representation of the property value
     */
    protected void remoteSetProperty(String propertyName, String value) throws VcmFailure{
        ProppatchRequest ppatch = new ProppatchRequest(getEncodedPath());
        String prefix = PropertyUtil.getNamespacePrefix(propertyName);
        if(prefix != null){
            ppatch.addNamespace(prefix, PropertyUtil.getNamespaceURI(propertyName));
            // The declared URI comes from the name itself, but the prefix must also be registered
            // in NSPrefixToUriMap or the call fails before the request is sent. Names without a
            // prefix skip both steps.
            String nsUri = NSPrefixToUriMap.getUriForPrefix(prefix);
            if(nsUri == null){
                String msg = new StringBuffer("Namespace prefix ").
                            append(prefix).
                            append(" not bound in property  ").
                            append(propertyName).toString();
                throw new VcmFailure(msg);
            }
        }
        ppatch.addPropertySet(propertyName, value);
        performCheckedProppath(ppatch);
    }

    /**
     * Stores the properties of the passed provider in the property cache and
     * marks the resource as initialized.
     * 
     * @param provider the source provider of property object's representations
     */
    public void initialize(IProtocolPropertyProvider provider){
        // A null provider fails at once rather than on the iterator.
        if(provider == null){
            throw new NullPointerException();
        }
        Iterator props = provider.getProperties();
        PropertyElement nextProp = null;
        while(props.hasNext()){
            nextProp = (PropertyElement) props.next();
            localSetProperty(nextProp);
        }
        // Marked initialized even when the provider yields no properties.
        this.setInitialized(true);
    }


    /**
     * Checks if property is cached.
     * 
     * @return True if the property is cached, otherwise false.
     */
    protected boolean isPropertyInitialized(String propertyName) {
        int stateInCache = getPropertyCacheControl().getPropertyState(propertyName);
        // State 1 means the value is in the cache; calling this creates the cache if none exists.
        return stateInCache == 1;
    }

    /**
     * Sets property value and its state to the property cache.
     * 
     * @param propertyName
     *            The name of property to set
     * @param cachedObj
     *            A cacheable object, which value should be set
     */
    protected void setPropertyValue(String propertyName, IConvertableCachedObj cachedObj) {
        // null is stored as NULL_PROPERTY_VALUE so the cache can tell a property known to be empty
        // from one never loaded; the setters below follow the same rule.
        getPropertyCache().setDirectCachedValue(propertyName,
                                                cachedObj == null ? IPropertyCacheHandler.NULL_PROPERTY_VALUE
                                                        : cachedObj);
    }

    /**
     * Sets property string value and its state to the property cache.
     * 
     * @param name
     *            Name of the property to set.
     * @param val
     *            Value of the property in a HTTP property value format.
     */
    protected void setPropertyStringValue(String name, String val) {
        getPropertyCache().setDirectCachedValue(name,
                                                val == null ? IPropertyCacheHandler.NULL_PROPERTY_VALUE : val);
    }

    /**
     * Sets property href value and its state to the property cache.
     * 
     * @param propertyName
     *            Name of the property to set.
     * @param href
     *            Href value specified to set.
     */
    protected void setPropertyHrefValue(String propertyName, String href) {
        Object hrefObj = href == null ? IPropertyCacheHandler.NULL_PROPERTY_VALUE
                : (new PropertyFlyweight.SingleDavHrefElement(href));
        getPropertyCache().setDirectCachedValue(propertyName, hrefObj);
    }

    /**
     * Sets property href set value and its state to the property cache.
     * 
     * @param propertyName
     *            Name of the property.
     * @param hrefValues
     *            Values of the set to set.
     */
    protected void setPropertyHrefSetValue(String propertyName,
                                           String[] hrefValues) {
        // The array is cloned so later changes by the caller do not reach the cache.
        getPropertyCache().setDirectCachedValue(propertyName,
                                                hrefValues != null ? hrefValues.clone()
                                                : IPropertyCacheHandler.NULL_PROPERTY_VALUE);
    }

    /**
     * Returns string value of property from cache or loads it from server.
     * 
     * @param propertyName
     *            Name of the property.
     * @return Value of the property or null if there is no such property.
     * @throws VcmFailure
     */
    protected String getPropertyStringValue(String propertyName) throws VcmFailure {
        /*
         * non-string values are returned using their string representation
         */
        Object value = getPropertyCache().getPropertyValue(propertyName, this);

        // The sentinel (property known, empty value) and null (not available) both map to null;
        // other cached types are returned via toString.
        if (value == IPropertyCacheHandler.NULL_PROPERTY_VALUE)
            return null;
        else if (value instanceof String) {
            return (String) value;
        } else {
            return value == null ? null : value.toString();
        }
    }

    /**
     * Gets the ID of the connection template, which is used to access this resource.
     * 
     * @return Connection template ID.
     */
    public int getConnectionTemplID() {
        return connectionTemplID;
    }

    /**
     * Returns name of resource.
     * 
     * @return Name of the resource.
     */
    public String getName() {
        return PathUtil.getNameFromPath(getDecodedPath());
    }

    /**
     * Returns decoded path to resource.
     * 
     * @return Decoded path to resource.
     */
    public String getPath() {
        return getDecodedPath();
    }

    /**
     * Returns decoded path to resource.
     * 
     * @return Decoded path to resource.
     */
    public String getDecodedPath() {
        // Decoded lazily and kept until setPath resets it.
        if (this.decodedPath == null) {
            this.decodedPath = Encoder.decodePath(this.encodedPath);
            // When decoding changes nothing, the encoded instance is reused so only one string is
            // held.
            if (this.decodedPath.equals(this.encodedPath)) {
                this.decodedPath = this.encodedPath;
            }
        }
        return this.decodedPath;
    }

    /**
     * Returns encoded path to resource.
     * 
     * @return Encoded path to resource.
     */
    public String getEncodedPath() {
        return this.encodedPath;
    }

    public String getResourceURL() {
        try {
            StringBuffer url = writeWebLocator(new StringBuffer());
            return url.append(encodedPath).toString();
        } catch (InvalidTemplateIDException ex) {
            // the connection template of this resource is not defined
            throw new IllegalStateException(ex.getMessage());
        }

    }

    public void refresh() throws VcmFailure {
        // Reloads through the cache with this object as handler, then marks the resource
        // initialized.
        getPropertyCache().refresh(this);
        setInitialized(true);
    }

    /**
     * Returns the property, loading it from the server if it is not cached.
     * Returns null if the property is not available.
     */
    public IProperty getProperty(String name) throws VcmFailure {
        IPropertyCache cache = getPropertyCache();
        Object val = cache.getPropertyValue(name, this);
        // null means the property is not available; NULL_PROPERTY_VALUE still yields an empty
        // property.
        if (val != null) {
            return convertFromCachedObject(PropertyUtil.getNamespacePrefix(name),
                    PropertyUtil.getLocalName(name), val);
        }
        return null;
    }

    protected StringBuffer writeWebLocator(StringBuffer locatorBuf) throws InvalidTemplateIDException {
        IConnectionTemplate conTemplate = ConnectionPool
                .getTemplateProvider()
                .getConnectionTemplate(this.getConnectionTemplID());
        // Any content of the passed buffer is discarded; the result always starts with the
        // protocol.
        locatorBuf.setLength(0);
        locatorBuf.append(conTemplate.getProtocol()).append("://").append(
                conTemplate.getHost()).append(':').append(conTemplate.getPort());
        return locatorBuf;
    }

    protected final IPropertyCache getPropertyCache() {
        if (this.propCache == null) {
            // Created lazily with the subclass's initial property names, so any property read,
            // store or cache-control call on a fresh resource creates it here.
            this.propCache = HashmapPropCache.createInstance(getInitialPropertyNames());
        }
        return this.propCache;
    }

    public IPropertyCacheControl getPropertyCacheControl() {
        return getPropertyCache().getCacheControl();
    }

    /**
     * Converts the internal cache value to client-available form.
     * 
     * @param namespace
     *            Namespace of the property.
     * @param localName
     *            Local name of the property.
     * @param val
     *            Internal presentaton of property value in resource cache
     * @return Client-available representation of the passed propery value
     * @throws IllegalStateException
     *             If the cached object is of an unknown type
     */
    public final IProperty convertFromCachedObject(String namespace,
                                                   String localName, Object val) {
        // The identity check comes first: the sentinel marks a property known to exist with no
        // value, which becomes an empty property.
        if (IPropertyCacheHandler.NULL_PROPERTY_VALUE == val) {
            return PROPERTY_FACTORY.createEmptyProperty(namespace, localName);
        }
        else if (val instanceof String) {
            return PROPERTY_FACTORY.createStringProperty(namespace, localName, (String) val);
        } else if (val instanceof PropertyFlyweight.SingleDavHrefElement) {
            return new PropertyFlyweight.SingleDavHrefProperty(namespace, localName,
                    (PropertyFlyweight.SingleDavHrefElement)val);
        } else if (val instanceof String[]) {
            return PROPERTY_FACTORY.createDavHrefSetProperty(namespace, localName, (String[])val);
        } else if (val instanceof IProperty) {
            // IProperty is tested before IConvertableCachedObj, so an object implementing both is
            // returned as is, without toProperty.
            return (IProperty) val;
        } else if (val instanceof IConvertableCachedObj) {
            return ((IConvertableCachedObj) val).toProperty(namespace,
                    localName);
        } else {
            LOC.errorT("Invalid object type in property cache");
            throw new IllegalStateException();
        }
    }

    /**
     * Creates an instance of a property loader object, suitable to use
     * against the URI, which the resource represents
     */
    public ISelectivePropertyLoader getPropertyLoader() {
        // Each call returns a new loader bound to the current encoded path; a later setPath does
        // not affect it.
        return new PropFinder(this.getConnectionTemplID(), (this.getEncodedPath()));
    }

    /**
     * Callback invoked when a new DAV:resourcetype is set
     * 
     * @param property
     *            The property object that is to be set for dav:resourctype in
     *            the property cache
     * @return the cached object to substitute the property itself in the cache
     */
    abstract protected IConvertableCachedObj onSetDAVResourceType(PropertyElement property);

    /**
     * Non-primitive (containing child)/ non-dav:resouce type object callback.
     * The purpose is to allow derived classes to create pseudo-fields as more
     * efficient properties than those of <code>IProperty</code> base.
     * 
     * @param property
     *            A property to check/convert
     * @return A converted cacheable object or null if property itself should
     *         work instead of pseudo-field.
     */
    abstract protected IConvertableCachedObj onSetNonPrimitiveCachedProperty(PropertyElement property);

    /**
     * Converts a protocol property element to the object stored in the
     * property cache.
     * 
     * @param property
     *            A property to convert
     * @return The object to store in the property cache
     */
    public final Object convertToCachedObject(PropertyElement property) {
        Element child = property.firstChild();
        if (child == null) {
            String val = property.getValue();
            if (val == null) {
                // Matching needs both the local name and the "DAV:" namespace URI; any other
                // valueless, childless property becomes NULL_PROPERTY_VALUE below.
                if (DAV.RESOURCETYPE.localName.equals(property.getName())
                        && "DAV:".equals(property.getNamespaceURI())) {
                    Object cached = this.onSetDAVResourceType(property);
                    return cached != null ? cached : DataUtil.protocolToApiProperty(property);
                }

                if (DAV.AUTO_UPDATE.localName.equals(property.getName())
                        && "DAV:".equals(property.getNamespaceURI())) {
                    if (property.countExpandedResources() == 1) {
                        String Href = ((ResourceElement) property.getExpandedResources().next()).getPath();
                        return new PropertyFlyweight.SingleDavHrefElement(Href);
                    }
                } else {
                    return IPropertyCacheHandler.NULL_PROPERTY_VALUE;
                }
            }
            // Reached with a non-null text value, or for DAV:auto-update without exactly one
            // expanded resource, in which case val is null and null is returned.
            return val;
        } else {
            String hrefName = DAV.HREF.localName;
            // Only the local name of the first child is compared, not its namespace. Several href
            // children become a String[], e.g. three hrefs give an array of length 3; a single one
            // becomes a SingleDavHrefElement.
            if (hrefName.equals(child.getName())) {
                int chidrenNum = property.countChildren();
                if (chidrenNum > 1) {
                    String[] hrefVals = new String[chidrenNum];
                    hrefVals[0] = child.getValue();
                    for (int i = 1; i < chidrenNum; i++) {
                        child = child.next();
                        // One non-href child anywhere after the first makes the whole property
                        // non-primitive; the partly filled array is dropped.
                        if (!hrefName.equals(child.getName())) {
                            Object cached = this.onSetNonPrimitiveCachedProperty(property);
                            return cached != null ? cached : DataUtil.protocolToApiProperty(property);
                        }
                        hrefVals[i] = child.getValue();
                    }
                    return hrefVals;
                }
                return new PropertyFlyweight.SingleDavHrefElement(child.getValue());
            }
        }

        //DAV:resourcetype is converted by its own callback
        if (DAV.RESOURCETYPE.localName.equals(property.getName())
                    && "DAV:".equals(property.getNamespaceURI())) {
            // Reached when the first child is not an href. A null from either callback means the
            // generic API property conversion is cached instead.
            Object cached = this.onSetDAVResourceType(property);
            return cached != null ? cached : DataUtil.protocolToApiProperty(property);
        }
        //other property - the API-bound non-primitive property
        Object cached = this.onSetNonPrimitiveCachedProperty(property);
        return cached != null ? cached : DataUtil.protocolToApiProperty(property);
    }

    /**
     * Default implementation of event callback for HTTP property values not
     * cached but accessed.
     * 
     * @param propertyName
     *            Name of the property
     */
    public void uncachedPropertyAccess(String propertyName){
        if(LOC.beDebug()){
            String msg = new StringBuffer("performance! - accessing uncached property: ").append(propertyName).toString();
            // The exception only captures the caller's stack; overriding toString makes the first
            // printed line the bare message instead of the class name. Both branches log at
            // warning level, the stack trace only when debug is enabled.
            Exception logException = new Exception(msg){
                public String toString(){
                    return this.getMessage();
                }
            };
            StringWriter writer = new StringWriter();
            logException.printStackTrace(new PrintWriter(writer));
            StringBuffer stackTraceBuf = writer.getBuffer();
            LOC.warningT(stackTraceBuf.toString());
        }else if(LOC.beWarning()){
            String msg = "performance! - accessing uncached property: {0}";
            LOC.warningT(msg, new String[]{propertyName});
        }
    }
    
    /**
     * Returns property objects for the passed names from the property cache,
     * loading missing ones from the server.
     * 
     * @param propertyNames Array of fully qualified property names.
     * 
     */
    protected IProperty[] getPropertyObjects(String[] propertyNames)throws VcmFailure{
        return getPropertyCache().getPropertyObjects(propertyNames, this);
    } 
    
    /**
     * Returns the object stored in the property cache for the property.
     * @param propertyName Fully qualified property name.
     * @return Object associated with the property.
     */
    protected Object getPropertyValueObj(String propertyName) throws VcmFailure{
        return getPropertyCache().getPropertyValue(propertyName, this);
    }
    
    /**
     * Retrieves property of set of hrefs.
     * 
     * @param propertyName
     *            Name of the property including namespace.
     * @return Value of property.
     */
    protected String[] getPropertyHrefSetValue(
                        String propertyName) throws VcmFailure {
        Object value = getPropertyCache().getPropertyValue(propertyName, this);
        // An existing but empty property gives an empty array, while null from the cache gives
        // null.
        if (NULL_PROPERTY_VALUE == value) {
            return EmptyArray.STRING_ARRAY;
        } else if (value instanceof String[]) {
            // The cached array itself is returned, not a copy; callers must not modify it or the
            // cache changes with it.
            return (String[]) value;
        } else if (value instanceof PropertyFlyweight.SingleDavHrefElement) {
            return new String[] { ((PropertyFlyweight.SingleDavHrefElement) value).value };
        } else {
            if (null == value) {
                return null;
            } else {
                LOC.errorT("queried property is not DAV:href type");
                throw new VcmFailure("client internal error");
            }
        }

    }

    /**
     * Returns the value of property, which should be of href type.
     * 
     * @param propertyName
     *            Name of the property with namespace.
     * @return Value of the property as a URI reference.
     * @throws VcmFailure
     *             Reports an internal client error.
     */
    protected String getPropertyHrefValue(String propertyName)
            throws VcmFailure {
        Object value = getPropertyCache()
                .getPropertyValue(propertyName, this);
        // A String[] holding several hrefs is not accepted here and raises VcmFailure.
        if (value == null || value == NULL_PROPERTY_VALUE) {
            return null;
        } else if (value instanceof PropertyFlyweight.SingleDavHrefElement) {
            return ((PropertyFlyweight.SingleDavHrefElement) value).value;
        } else {
            LOC.errorT("queried property is not DAV:href type");
            throw new VcmFailure("client internal error");
        }

    }

    protected Date getPropertyDateValue(String propertyName) throws VcmFailure {
        Object value;
        IPropertyCache cache = getPropertyCache();
        value = cache.getPropertyValue(propertyName, this);

        // Dates are kept parsed in the cache; the clone keeps callers from changing the cached
        // Date.
        if (value instanceof CacheableDate) {
            return (Date) (((CacheableDate)value).getDateObject()).clone();
        } else if (value instanceof String) {
            try{
                CacheableDate cachedDate = new CacheableDate((String)value);

                // The string is replaced by its parsed form so later reads skip parsing. If
                // parsing fails, the string stays cached and each read fails again.
                cache.setDirectCachedValue(propertyName,
                        cachedDate);
                
                return (Date) cachedDate.getDateObject().clone();
            }
            catch(PropertyFormatException e){
                LOC.errorT("Error in parsing HTTP date property value");
                throw new VcmFailure("internal error", e);
            }
        } else if (NULL_PROPERTY_VALUE == value || value == null) {

            return null;
        } else {
            LOC.errorT("Error in parsing HTTP date property value");
            throw new VcmFailure("internal error");
        }

    }

    protected Boolean getPropertyBooleanValue(String propertyName) throws VcmFailure {
        String strVal = getPropertyStringValue(propertyName);
        try {
            // A missing or empty property yields null rather than false.
            return (strVal != null ? Boolean.valueOf(Converter.stringToBoolean(strVal)) : null);
        } catch (PropertyFormatException e) {
            LOC.errorT("queried property is not boolean type {0}",
                    new Object[]{e});
            throw new VcmFailure("client internal error", e);
        }
    }


    //==============================================================================
    // IPropertyLoader suitable to use with URI
    //==============================================================================
    /**
     * The class supports fetching of properties from a particular resource
     */
    protected static class PropFinder implements ISelectivePropertyLoader {
        private PropfindRequest pfind;
        private String requestUri;
        private int conTemplID;

        PropFinder(int conTemplateID, String requestUri) {
            this.requestUri = requestUri;
            this.conTemplID = conTemplateID;
        }

        /**
         * Clears the names of the properties to load, keeping the request path.
         */
        public void clearProperties() {
            if (this.pfind != null) {
                String path = this.pfind.getPath();

                this.pfind.clear();
                // restore the path after clearing the request
                this.pfind.setPath(path);
            }
        }

        /**
         * Adds a property to selective load request
         */
        public void addPropertyToLoad(String propertyName) {
            if (this.pfind == null) {
                // Depth 0 restricts the PROPFIND to this resource, not its members.
                this.pfind = new PropfindRequest(this.requestUri, Depth.DEPTH_0);
            }
            this.pfind.addPropertyGet(propertyName, PropertyUtil.getNamespaceURI(propertyName));
        }

        /**
         * Executes the request against the internal set of properties to fetch
         * and clears the set upon completion. Returns the properties of the
         * resource or null if the response contains no resource.
         */
        public Iterator load() throws VcmFailure {
            // With no properties added, the request is sent without any property names.
            if (this.pfind == null) {
                this.pfind = new PropfindRequest(this.requestUri, Depth.DEPTH_0);
            }
            IResponse response = DeltavCommand.execute(this.conTemplID, this.pfind);

            MultiStatusEntity responseEntity = (MultiStatusEntity) this.pfind.getResponseEntity();
            // no multistatus entity in the response
            if (responseEntity == null) {
                throw new VcmFailure("Unexpected empty result: " + response.getStatus() + " " + response.getStatusDescription());
            }
            // Only the first resource of the multistatus is used.
            ResourceElement resource = responseEntity.getResource(0);
            // Reset only after a successful execution, so the next addPropertyToLoad starts a new
            // request; if execute throws, the accumulated names remain.
            this.pfind = null;
            if (resource != null) { return resource.getProperties(); }
            return null;
        }
    }    
}
