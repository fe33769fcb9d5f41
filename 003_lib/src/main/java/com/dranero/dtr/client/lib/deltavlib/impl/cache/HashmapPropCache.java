/*
 * Caches a resource's properties in memory, keyed by qualified property name, and loads them from
 * the server on demand through the handler's selective loader. The class is itself the map: each
 * value is a converted cached object, or a sentinel for "listed but not loaded", "server reported
 * non-200" or "null value". A second map holds, per property, the resources that the property
 * refers to, either as raw ResourceElement arrays from an expand response or as built IResource
 * arrays. Reads check the resource status, mark missing names undefined, run refresh to reload
 * every listed key, and read again. Every write to a value either drops the matching resource
 * entry or revalidates it, so that entry never outlives a changed href.
 */
package com.dranero.dtr.client.lib.deltavlib.impl.cache;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.DefaultPropertyManagerAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.impl.BaseResource;
import com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException;
import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFlyweight;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceMetaClass;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HashmapPropCache extends HashMap implements IPropertyCache,
    IPropertyCacheControl
{
	private static final Location LOC = 
		Location.getLocation(com.dranero.dtr.client.lib.deltavlib.impl.cache.HashmapPropCache.class);
	
	/**
	 * Marks a property that is listed for caching but has no loaded value yet; refresh reloads
	 * every such key. It is compared by identity, so only this instance counts.
	 */
	private static final Object UNDEF_VALUE = new Object(); 
	/**
	 * Marks a property whose server response had a status other than 200; readers turn it into
	 * null or skip it.
	 */
	private static final Object NOT_FOUND = new Object(); 
	
  /**
   * Maps the same keys as the main map to either ResourceElement[] (expanded data from the server)
   * or IResource[] (built from that data or set directly).
   */
  private java.util.HashMap resourceHashMap = new java.util.HashMap();

  private HashmapPropCache()
  {
  }

  /**
   * Lists every name from the iterator as undefined, so the first read of any of them triggers a
   * refresh.
   */
  private HashmapPropCache(IPropertyNameIterator initialProperties)
  {
    while (initialProperties.hasNext())
      setPropertyUndefined(new PropertyNameDef(initialProperties.next()));
  }

  private void createPropertyInCache(PropertyElement property, IPropertyCacheHandler handler)
  {
    Object val = null;
    
    // A non-200 property keeps a NOT_FOUND marker and loses any cached resources, so later reads
    // return null without reloading it.
    if(property.getStatusCode() != 200)
    {
    	val = NOT_FOUND; 
    	resourceHashMap.remove(getPropertyKey(property));
    }
    else
    {
      val = handler.convertToCachedObject(property);
  		// A null conversion result is stored as NULL_PROPERTY_VALUE, because a null map value
  		// would read as "not listed" and cause another load.
  		if (val == null)
  			val = IPropertyCacheHandler.NULL_PROPERTY_VALUE;
  		updateResourceHashMap(property, handler);
    }
    put(getPropertyKey(property), val);
  }

  private void setPropertyUndefined(PropertyNameDef propertyNameDef)
  {
    put(getPropertyKey(propertyNameDef), UNDEF_VALUE);
    resourceHashMap.remove(getPropertyKey(propertyNameDef));
  }
  
  /**
   * Interns String keys and values so equal names and values share one instance across caches;
   * non-String objects, including the sentinels, are stored unchanged.
   */
  public Object put(Object key, Object value)
  {
  	if(key instanceof String)
  		key = ((String)key).intern();
  	if(value instanceof String)
  		value = ((String)value).intern();
  	return super.put(key, value);
  }

  /**
   *
   * @param propertyNameDefs details IPropertyCache:getPropertyObjects
   * @param propObjects details IPropertyCache:getPropertyObjects
   * @param handler details IPropertyCache:getPropertyObjects
   * @return details IPropertyCache:getPropertyObjects
   */
  private boolean findCachedProperties(PropertyNameDef[] propertyNameDefs, IProperty[] propObjects, 
  	                                                IPropertyCacheHandler handler)
  {
    // Copies the found values into propObjects from index 0 with no gaps, skipping NOT_FOUND
    // entries; it returns true only when no name was absent or undefined. Absent names are
    // reported to the handler and marked undefined, so the next refresh loads them.
    Object value = null;
    // determine if some properties are missing
    boolean needsRefresh = false;
    int resultIdx = 0;

    for (int i = 0; i < propertyNameDefs.length; i++)
    {
      // Reads with qualifiedName directly, the same key that getPropertyKey(PropertyNameDef)
      // builds.
      value = get(propertyNameDefs[i].qualifiedName);
      if (value == null)
      {
        handler.uncachedPropertyAccess(propertyNameDefs[i]);
        needsRefresh = true;
        setPropertyUndefined(propertyNameDefs[i]);
      }
      else if (value == UNDEF_VALUE)
        needsRefresh = true;
      else if (value != NOT_FOUND)
      {
        // resultIdx moves only for loaded values, so with names a, b, c where b is NOT_FOUND,
        // slots 0 and 1 hold a and c and slot 2 stays unchanged.
        propObjects[resultIdx++] = handler.convertFromCachedObject(propertyNameDefs[i], value);
      }
    }
    return !needsRefresh;
  }

  public static IPropertyCache createInstance(IPropertyNameIterator initialProperties)
  {
    return new HashmapPropCache(initialProperties);
  }

  /**
   * Fills a new cache from protocol elements; each element from the iterator must be a
   * PropertyElement, or the cast fails.
   */
  public static IPropertyCache createInstance(Iterator protocolPropertyIt,
                                              IPropertyCacheHandler handler)
  {
    HashmapPropCache cache = new HashmapPropCache();
    while (protocolPropertyIt.hasNext())
      cache.createPropertyInCache((PropertyElement) protocolPropertyIt.next(), handler);
    return cache;
  }


  /**
   * @param propertyNameDef details IPropertyCache:getPropertyValue
   * @param handler details IPropertyCache:getPropertyValue
   * @return details IPropertyCache:getPropertyValue
   * @throws VcmFailure cf. {@link com.dranero.dtr.client.lib.deltavlib.IResource#getPropertyValue(PropertyNameDef)}
   */
  public Object getPropertyValue(PropertyNameDef propertyNameDef, IPropertyCacheHandler handler)  throws VcmFailure
  {
    // Runs first, so a resource in an invalid state fails before any cache lookup or load.
    handler.checkResourceStatus();
    String key = getPropertyKey(propertyNameDef);
    Object val = get(key);
    // A name that is not listed yet is added as undefined, and the handler is told about the
    // uncached access, so the refresh below loads it together with all other listed keys.
    if (val == null)
    {
      handler.uncachedPropertyAccess(propertyNameDef);
      put(key, UNDEF_VALUE);
      val = UNDEF_VALUE;
      resourceHashMap.remove(key);
    }
     if (val == UNDEF_VALUE)
    {
      // Internal refresh keeps the resource map, so resource entries of other properties survive
      // this load.
      refresh(handler, true);
      val = get(key);
      // The key is still undefined only if refresh stored it again as undefined, which this method
      // treats as an internal error.
      if (val == UNDEF_VALUE)
      {
      	VcmFailure e = new VcmFailure("client internal error");
      	LogUtil.logException(LOC, e);
      	throw e;
      }
    }
    // NOT_FOUND reads as null, while NULL_PROPERTY_VALUE is returned as is, so callers can tell
    // "not available" from "null value".
    if(val == NOT_FOUND)
    	return null;
    return val;
  }

  /**
   * @param propertyNameDef details IPropertyCache:getResources
   * @param handler details IPropertyCache:getResources
   * @param connectionIdentifier details IPropertyCache:getResources
   * @param resourceMetaClass details IPropertyCache:getResources
   * @return details IPropertyCache:getResources
   * @throws VcmFailure cf. {@link com.dranero.dtr.client.lib.deltavlib.IResource#getResources(PropertyNameDef)}
   */
  public IResource[] getResources(PropertyNameDef propertyNameDef, IPropertyCacheHandler handler, 
  		                         IConnectionIdentifier connectionIdentifier, 
  		                         ResourceMetaClass resourceMetaClass) throws VcmFailure
  {
  	try
    {
  		// Looks at the resource map first: an IResource[] is returned directly, and a
  		// ResourceElement[] from an expand response is turned into resources once and then stored
  		// back as IResource[].
  		Object val = resourceHashMap.get(getPropertyKey(propertyNameDef));
  		if(val != null)
  		{
  			if(val instanceof IResource[])
  				return (IResource[])val;
  			if(val instanceof ResourceElement[])
  			{
  				ResourceElement[] resourceElements = (ResourceElement[])val;
  				// Creates the array with the meta class's resource type as its element type, so
  				// callers can cast it to that concrete array type.
  				IResource[] resources = (IResource[])Array.newInstance(resourceMetaClass.resourceType(), resourceElements.length);
  				BaseResource resource = null;
  				for (int i = 0; i < resourceElements.length; i++)
  		    {
          		resource = 
          		  resourceMetaClass.newInstance(connectionIdentifier, resourceElements[i].getPath());
          		// Each new resource gets the properties that came with it in the expand response,
          		// so reading them needs no extra request.
          		resource.initializePropertyCache(resourceElements[i].getProperties());
          		resources[i] = resource;
          	}
  				resourceHashMap.put(getPropertyKey(propertyNameDef), resources);
  				return resources;
  			}
  		}
  		
  		// With no resource entry, the href value is read (loading it if needed), converted by the
  		// handler, and the result is kept in the resource map for the next call.
  		val = getPropertyValue(propertyNameDef, handler);
  		IResource[] resources = null;
  		if(val != null)
  		{
  			IProperty property = handler.convertFromCachedObject(propertyNameDef, val);
  			resources = handler.convertPropertyToResources(property, connectionIdentifier, resourceMetaClass);
  			resourceHashMap.put(getPropertyKey(propertyNameDef), resources);
  			return resources;
  		}
  		return null;
      
    }
    catch (com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException e)
    {
      // InvalidPathException from creating a resource or converting hrefs is wrapped in a
      // VcmFailure that names the resource type.
      throw new VcmFailure("could not create resource; resource type [" +
                           resourceMetaClass.resourceType().toString() + "]", e);
    }
    
  }

  /**
   * cf. {@link com.dranero.dtr.client.lib.deltavlib.IResource#getResources(PropertyNameDef)}
   */
  public IResource[] getInitializedResources(PropertyNameDef propertyNameDef, IPropertyCacheHandler handler,
                                    IConnectionIdentifier connectionIdentifier,
                                    ResourceMetaClass resourceMetaClass,
                                    IResource parentResource)
                                    throws VcmFailure
  {
    IResource[] resources = null;
    // state 1: property value is cached
    if (getPropertyState(propertyNameDef) == 1)
    {
      // State 1 means a value is cached, so the resources are built from the cache, and the server
      // is asked only when they lack the properties this resource type caches by default.
      resources = getResources(propertyNameDef, handler, connectionIdentifier,
                               resourceMetaClass);
      if(resources != null)
      {
        IExpandPropertyReport expandPropertyReport = XcmReportFactory.getInstance().createExpandPropertyReport();
        expandPropertyReport.add(DefaultPropertyManagerAccess.getInstance().getResourceCachedProperties_(resourceMetaClass.resourceType()));
        // When any resource lacks those default properties, an expand report for this property is
        // executed on parentResource and the resources are read again from this cache.
        if (!expandPropertyReport.areInitialized(resources))
        {
        	XcmReportFactory.getInstance().createExpandPropertyReport().
            expand(propertyNameDef, expandPropertyReport).
            execute(parentResource);
          resources = getResources(propertyNameDef, handler, connectionIdentifier, resourceMetaClass);
        }
      }
    }
    else
    {
      // With no cached value (state 2, 3 or 4), the expand report asking for the type's default
      // cached properties runs on parentResource first, then the resources are read from this
      // cache.
      IExpandPropertyReport expandPropertyReport = XcmReportFactory.getInstance().createExpandPropertyReport();
      expandPropertyReport.expand(propertyNameDef, DefaultPropertyManagerAccess.getInstance().getResourceCachedProperties_(resourceMetaClass.resourceType()));
      expandPropertyReport.execute(parentResource);
      resources = getResources(propertyNameDef, handler, connectionIdentifier, resourceMetaClass);
    }
    return resources;
  }
  
  /**
   * Returns the raw entry, either IResource[] or ResourceElement[], or null; a name with no colon
   * is looked up under the DAV: prefix.
   */
  public Object getValueFromResourceHashMap(String qualifiedPropertyName)
  {
  	return resourceHashMap.get(getPropertyKey(qualifiedPropertyName));
  }

  /**
   * @param handler details IPropertyCache:refresh
   * @param internal if true, don't clear the cache of already obtained resources
   * @throws VcmFailure cf. {@link IPropertyCache#refresh(IPropertyCacheHandler, boolean)}
   */
  public void refresh(IPropertyCacheHandler handler, boolean internal) throws VcmFailure
  {
  	// An external refresh also drops every cached resource, while an internal one keeps them for
  	// updateResourceHashMap to revalidate.
  	if(!internal)
  		resourceHashMap.clear();
  	
  	// With no listed names there is nothing to request, so the loader is not asked at all.
  	if (isEmpty())  // nothing to refresh
    	return;
    
    Iterator propNames = keySet().iterator();
    ISelectivePropertyLoader loader = handler.getPropertyLoader();
    while (propNames.hasNext())
      loader.addPropertyToLoad((String)propNames.next());

    Iterator newProperties = loader.load();
    // The map is cleared only after the load returns, so a failing load leaves the old values in
    // place; keys the loader does not return are no longer listed afterwards.
    clear();
    PropertyElement nextProp = null;
    while (newProperties.hasNext())
    {
      nextProp = (PropertyElement)newProperties.next();
      storeProperty(nextProp, handler);
    }
  }
  public void clearProperty(String propertyName)
  {
    clearProperty(new PropertyNameDef(propertyName));
  }

  /**
   * Removes the name from both maps, so it is no longer listed and refresh stops loading it,
   * unlike resetProperty, which keeps it listed as undefined.
   */
  public void clearProperty(PropertyNameDef propertyNameDef)
  {
    remove(getPropertyKey(propertyNameDef));
    resourceHashMap.remove(getPropertyKey(propertyNameDef));
  }

  public Object checkPropertyValue(PropertyNameDef propertyNameDef)
  {
    Object val = get(getPropertyKey(propertyNameDef));
    // Gives only real loaded values and never loads, so the three sentinels all come back as null.
    if (    (val == UNDEF_VALUE)
         || (val == NOT_FOUND)
         || (val == IPropertyCacheHandler.NULL_PROPERTY_VALUE)    )
    {
      return null;
    }
    return val;
  }

  /**
   * Unlike createPropertyInCache, this keeps the resource entry for a non-200 property unless
   * updateResourceHashMap drops it.
   */
  public void storeProperty(PropertyElement property, IPropertyCacheHandler handler)
  {
  	Object val = null;
    if(property.getStatusCode() != 200)
    {
    	val = NOT_FOUND; 
    }
    else
    {
      val = handler.convertToCachedObject(property);
  		if (val == null)
  			val = IPropertyCacheHandler.NULL_PROPERTY_VALUE;
    }
    put(getPropertyKey(property), val);
    updateResourceHashMap(property, handler);
  }

  public void setDirectCachedResource(PropertyNameDef propertyNameDef, IResource resource)
  {
  	if(resource != null)
  	{
  		// setDirectCachedValue drops the resource entry, so it must run before the single-element
  		// array is put, or that array would be removed again.
  		setDirectCachedValue(propertyNameDef,
			      PropertyFactoryAccess.getFactory().createDavHrefProperty(propertyNameDef.namespacePrefix,
			                           propertyNameDef.localName, resource.getPath()));
  		// The array element type is the resource's runtime class, so a cast to that concrete array
  		// type by callers succeeds.
  		IResource[] resources = (IResource[])Array.newInstance(resource.getClass(), 1);
  		resources[0] = resource;
  		resourceHashMap.put(getPropertyKey(propertyNameDef), resources);
  	}
  	else
  	{
  		resourceHashMap.remove(getPropertyKey(propertyNameDef));
  	}
  }
  
  public void setDirectCachedResources(PropertyNameDef propertyNameDef, IResource[] resources)
  {
  	if(resources != null)
  	{
  		// The href set is built from the encoded paths in the given order, and the value is stored
  		// before the array for the same ordering reason as in setDirectCachedResource.
  		String[] hrefs = new String[resources.length];
  		for (int i = 0; i < resources.length; i++)
      {
        hrefs[i] = resources[i].getEncodedPath();
      }
  		setDirectCachedValue(propertyNameDef,
			      PropertyFactoryAccess.getFactory().createDavHrefSetProperty
      	                   (propertyNameDef.namespacePrefix, propertyNameDef.localName, hrefs));
  		resourceHashMap.put(getPropertyKey(propertyNameDef), resources);
  	}
  	else
  	{
  		resourceHashMap.remove(getPropertyKey(propertyNameDef));
  	}
  }
  
  private void updateResourceHashMap(PropertyElement property, IPropertyCacheHandler handler)
  {
  	// Expanded resources in the response replace any entry; without them, an existing entry is
  	// kept only if the new href value still names the same resources.
  	if(property.countExpandedResources() > 0)
  	{
  		ResourceElement[] resources = new ResourceElement[property.countExpandedResources()];
  		for (int i = 0; i < property.countExpandedResources(); i++)
      {
      	resources[i] = property.getExpandedResource(i);
      }
  		resourceHashMap.put(getPropertyKey(property), resources);
  	}
  	else
  	{
  		Object res = resourceHashMap.get(getPropertyKey(property));
  		if(res != null)
  		{
  			Object val = handler.convertToCachedObject(property);
  			IProperty p = handler.convertFromCachedObject
  	  	  				(new PropertyNameDef(property.getQualifiedName()), val);
  			// A single href keeps the entry only when exactly one resource is cached and its path
  			// equals the href, ignoring case, or equals the href plus "/"; for example, href
  			// "/a/b" matches path "/a/b/".
  			if(p instanceof PropertyFlyweight.SingleDavHrefProperty)
  			{
  				String href = ((PropertyFlyweight.SingleDavHrefProperty)p).getFirstChild().getValue();
  				int resCount = 0;
  				String resPath = null;
  				if(res instanceof IResource[])
  				{
  					IResource[] resources = (IResource[])res;
  					resCount = resources.length;
  					resPath = resCount > 0 ? resources[0].getEncodedPath() : null;
  				}
  				else if(res instanceof ResourceElement[])
  				{
  					ResourceElement[] resources = (ResourceElement[])res;
  					resCount = resources.length;
  					resPath = resCount > 0 ? resources[0].getPath() : null;
  				}
  				
  				if( resCount == 1 && 
  					(resPath.equalsIgnoreCase(href) || resPath.equalsIgnoreCase(href + "/")))
  				{
  					return;
  				}
  			}
  			else if(p instanceof PropertyFlyweight.DavHrefProperty)
  			{
  				PropertyFlyweight.DavHrefProperty hrefProperty = (PropertyFlyweight.DavHrefProperty)p; 
  				String[] hrefs = new String[hrefProperty.getChildCount()];
  				IElement child = null;
  				for (int i = 0; i < hrefProperty.getChildCount(); i++)
  	      {
  	      	if(i == 0)
  	      		child = hrefProperty.getFirstChild();
  	      	else
  	      		child = child.getNext();
  	      	// Walks the href children as a linked list from the first child; a missing child
  	      	// leaves null in that slot.
  	      	hrefs[i] = child != null ? child.getValue() : null;
  	      }
  				int resCount = 0;
  				String[] resPaths = null;
  				if(res instanceof IResource[])
  				{
  					IResource[] resources = (IResource[])res;
  					resCount = resources.length;
  					resPaths = new String[resCount];
  					for (int i = 0; i < resCount; i++)
            {
              resPaths[i] = resources[i].getEncodedPath();
            }
  				}
  				else if(res instanceof ResourceElement[])
  				{
  					ResourceElement[] resources = (ResourceElement[])res;
  					resCount = resources.length;
  					resPaths = new String[resCount];
  					for (int i = 0; i < resCount; i++)
            {
              resPaths[i] = resources[i].getPath();
            }
  				}
  				
  				// The entry is kept when the counts are equal and every href matches some cached
  				// path by the same case-insensitive, optional trailing slash test.
  				if(resCount == hrefs.length)
  				{
          	boolean foundAll = true;
          	for (int i = 0; i < hrefs.length; i++)
            {
          		boolean found = false;
          		for (int j = 0; j < resCount; j++)
            	{
          			if(resPaths[j].equalsIgnoreCase(hrefs[i]) || resPaths[j].equalsIgnoreCase(hrefs[i] + "/"))
          			{
          				found = true;
          				break;
          			}
            	}
          		if(!found)
          		{
          			foundAll = false;
          			break;
          		}
            }
          	if(foundAll)
          		return;
  				}
  			}
  			// Reached when the hrefs no longer match, or when the property is not an href type at
  			// all; either way the stale resources are dropped.
  			resourceHashMap.remove(getPropertyKey(property));
  		}
  	}
  }

  /**
   * @param propertyNameDefs cf. {@link com.dranero.dtr.client.lib.deltavlib.IResource#getPropertyObjects(PropertyNameDef[])}
   * @param handler IPropertyCache:getPropertyObjects
   * @return cf. {@link com.dranero.dtr.client.lib.deltavlib.IResource#getPropertyObjects(PropertyNameDef[])}
   * @throws VcmFailure cf. {@link com.dranero.dtr.client.lib.deltavlib.IResource#getPropertyObjects(PropertyNameDef[])}
   */
  public IProperty[] getPropertyObjects(PropertyNameDef[] propertyNameDefs,
                                                 IPropertyCacheHandler handler)
                                 throws VcmFailure
  {
    // The status check comes first, as in getPropertyValue, and an empty name array gives an empty
    // result.
    handler.checkResourceStatus();
    IProperty[] resultProp = new IProperty[propertyNameDefs.length];
    // determine if some properties are missing
    boolean needsRefresh = findCachedProperties(propertyNameDefs, resultProp, handler);
    // findCachedProperties returns true when nothing is missing, so this refresh runs only when
    // some value was absent or undefined.
    if (!needsRefresh)
      refresh(handler, true);

    // Fills the result again from index 0, now from the refreshed values.
    findCachedProperties(propertyNameDefs, resultProp, handler);
    // A null last slot means some names gave no value, mostly NOT_FOUND entries being skipped, so
    // the result is rebuilt and cut after its last non-null slot; three names with the middle one
    // NOT_FOUND give two entries.
    if (resultProp.length > 0 && resultProp[resultProp.length-1] == null )
    {
    	// clear entire result 
      Arrays.fill(resultProp, null);
      // refresh was probably called => refresh cache content is used
      findCachedProperties(propertyNameDefs, resultProp, handler);

    	// determine last index != null
      int resultEndPos = resultProp.length - 1; 
      // Scans back from the end; if every slot is null, resultEndPos ends at -1 and the result has
      // length 0.
      while(resultEndPos >= 0 && resultProp[resultEndPos] == null)
      	--resultEndPos;
      // shrink result to the found size
      IProperty[] shrunkResult = new IProperty[resultEndPos+1];
      System.arraycopy(resultProp, 0, shrunkResult, 0, shrunkResult.length);
      resultProp = shrunkResult;
    }

    return resultProp;
  }

  public int getSize()
  {
  	// Counts every listed name, including undefined and NOT_FOUND ones.
  	return size();
  }

  /**
   * @param propertyNameDef details IPropertyCache:setDirectCachedValue
   * @param val details IPropertyCache:setDirectCachedValue
   */
  public void setDirectCachedValue(PropertyNameDef propertyNameDef, Object val)
  {
    Object valToSet = val;
    // Null is stored as NULL_PROPERTY_VALUE so that the name stays listed and reads as loaded, not
    // as missing.
    if (val == null)
      valToSet = IPropertyCacheHandler.NULL_PROPERTY_VALUE;
    put(getPropertyKey(propertyNameDef), valToSet);
    resourceHashMap.remove(getPropertyKey(propertyNameDef));
  }

  public void addPropertyToCache(String propertyName)
  {
    addPropertyToCache(new PropertyNameDef(propertyName));
  }

  public void addPropertyToCache(PropertyNameDef propertyNameDef)
  {
    if (propertyNameDef == null)
      throw new NullPointerException();

    String key = getPropertyKey(propertyNameDef);
    // A name that is already loaded keeps its value because the previous value is put back; only a
    // new or undefined name stays undefined and loses any resource entry.
    Object prev = put(key, UNDEF_VALUE);
    if (prev == null || prev == UNDEF_VALUE)
      resourceHashMap.remove(key);
    else
      put(key, prev);
  }

  public void clearAll()
  {
    clear();
    resourceHashMap.clear();
  }

  public String[] getPropertiesToCache()
  {
    // Returns every listed name, whether loaded, undefined or NOT_FOUND.
    return (String[])keySet().toArray(new String[size()]);
  }

  /**
   * Gives 1 for a loaded value (NULL_PROPERTY_VALUE included), 2 for NOT_FOUND, 3 for undefined
   * and 4 for a name that is not listed.
   */
  public int getPropertyState(String propertyName)
  {
    Object val = get(getPropertyKey(propertyName));
    if(NOT_FOUND == val)
    	return 2;
    if(UNDEF_VALUE == val)
    	return 3;
    if( val == null)
    	return 4;
    return 1;
  }

  public int getPropertyState(PropertyNameDef propertyNameDef)
  {
    // The qualified name still goes through getPropertyKey(String), which keeps it unchanged as
    // long as it holds a colon.
    return getPropertyState(propertyNameDef.qualifiedName);
  }

  public IPropertyCacheControl getCacheControl()
  {
    return this;
  }

  public void setPropertiesToCache(String[] propertyNames)
  {
    // Checked with DataUtil before any name is converted, so null elements are dealt with there
    // and not in PropertyNameDef.
    DataUtil.checkArrayForNull(propertyNames);
    PropertyNameDef[] propertyNameDefs = new PropertyNameDef[propertyNames.length];
    for (int i=0; i<propertyNames.length; i++)
      propertyNameDefs[i] = new PropertyNameDef(propertyNames[i]);
    setPropertiesToCache(propertyNameDefs);
  }

  /*
   * NOTE: If a property is newly added to the set, it must be marked as
   * "not loaded" to indicate that its value is undefined. This is necessary
   * in order to stay consistent with the semantics of IResource.refresh().
   */
  public void setPropertiesToCache(PropertyNameDef[] propertyNameDefs)
  {
    DataUtil.checkArrayForNull(propertyNameDefs);
    String[] keys = new String[propertyNameDefs.length];
    for (int i=0; i<propertyNameDefs.length; i++)
    {
      keys[i] = getPropertyKey(propertyNameDefs[i]);
    }
    // Removing through the key set view drops the values too, so names not in the new list are no
    // longer cached; names that stay keep their loaded values.
    keySet().retainAll(Arrays.asList(keys));
    for (int i=0; i<keys.length; i++)
    {
      // Only newly listed names are marked undefined, which gives the "not loaded" state the note
      // above asks for.
      if (get(keys[i]) == null)
        put(keys[i], UNDEF_VALUE);
    }
  }

  public void resetProperty(String propertyName)
  {
    resetProperty(new PropertyNameDef(propertyName));
  }

  public void resetProperty(PropertyNameDef propertyNameDef)
  {
    setPropertyUndefined(propertyNameDef);
  }

  public void resetAllProperties()
  {
    Iterator propIt = entrySet().iterator();
    while (propIt.hasNext())
    {
      Map.Entry nextEntry = (Map.Entry)propIt.next();
      // Setting values through the entries marks every listed name undefined in one pass without
      // changing the key set; the resource map is emptied because no value is known any more.
      nextEntry.setValue(UNDEF_VALUE);
    }
    resourceHashMap.clear();
  }

  private String getPropertyKey(PropertyElement property)
  {
    String uri = property.getNamespaceURI();
    String prefix = NSPrefixToUriMap.getPrefixForUri(uri);

    // A URI with a known prefix gives "prefix:name"; with no prefix, the URI and name are joined
    // with no separator, so such keys differ from the prefixed form.
    return (prefix != null)
      ? prefix+":"+property.getName()
      : uri+property.getName();
  }


  private String getPropertyKey(String propertyName)
  {
    // A name with no colon gets the DAV: prefix, so "displayname" becomes "DAV:displayname", while
    // "x:displayname" is used as given.
    if (propertyName.indexOf(':') < 0)
     // we assume that we use the DAV namespace as default
      return "DAV:" + propertyName;
    else
      return propertyName;
  }

  private String getPropertyKey(PropertyNameDef propertyNameDef)
  {
    return propertyNameDef.qualifiedName;
  }
}
