package com.dranero.dtr.client.lib.deltavlib.impl.cache;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Property cache that is itself the map. Keys are qualified names such as "DAV:getetag" or
 * "prefix:name". Values are the converted property, NULL_PROPERTY_VALUE, UNDEF_VALUE or NOT_FOUND.
 * Names given without a colon are always looked up under "DAV:".
 */
public class HashmapPropCache extends HashMap
      implements IPropertyCache, IPropertyCacheControl
{
   private static final Location   LOC = Location.getLocation(HashmapPropCache.class);

   /**
    * Identity markers compared with ==. UNDEF_VALUE means the name is known but not loaded yet,
    * and NOT_FOUND means the server answered with a status other than 200. A null from get means
    * the name is not in the cache at all.
    */
   private static final Object     UNDEF_VALUE = new Object();
   private static final Object     NOT_FOUND   = new Object();

   private HashmapPropCache()
   {
   }

   
   /**
    * Create this property cache with an initial set of properties will be put in the cache.
    * These properties are marked as undefined, ie. they have to loaded from the server on the first access.
    */
   private HashmapPropCache(IPropertyNameIterator initialPropeties)
   {
      // Every initial name starts undefined, so the first access triggers one refresh that loads
      // all of them together.
      while (initialPropeties.hasNext()) {
         setPropertyUndefined(initialPropeties.next());
      }
   }
   
   
   /**
    * Converts a PropertyElement to a cached value and stores it in the cache.
    */
   private void createPropertyInCache(PropertyElement property, IPropertyCacheHandler handler)
   {
      // calc the  propertyIdentifier
      String        uri        = ((Element) property).getNamespaceURI();
      // A known prefix gives a key like "prefix:name". For a URI without a prefix, the URI is
      // prepended to the local name with no separator.
      String        prefix     = NSPrefixToUriMap.getPrefixForUri(uri);
      String        key        = (prefix != null)
                                   ? new StringBuffer().append(prefix).append(":").append(((Element) property).getName()).toString()
                                   : new StringBuffer().append(uri).append(((Element) property).getName()).toString();

      // A non-200 status is cached as NOT_FOUND instead of being thrown, and a null conversion is
      // cached as NULL_PROPERTY_VALUE, so get returns null only for names the cache does not know.
      Object        val        = null;
      // Store the not-found value if the status is not OK (200)
      if ( property.getStatusCode() != 200 ) {
         // The property NOT FOUND does not throw an exception. This property should be handled like other values in this process.
         val = NOT_FOUND;
      }
      else {
         
         val = handler.convertToCachedObject(property);
         if (val == null) {
            val = IPropertyCacheHandler.NULL_PROPERTY_VALUE;
         }
      }
      put(key, val);               
   }

   
   /**
    * Mark the property as undefined.
    * @param propertyName the name of the property in a XML namespace
    *        qualified format: e.g. "myprefix:NamexWithoutNamespace" or "NameWithNamespace"
    */
   private void setPropertyUndefined(String propertyName)
   {
      String        key = propertyName;
      // A name without a colon, e.g. "getetag", is stored as "DAV:getetag".
      if (propertyName.indexOf(':') < 0) {
         // no namespace in name
         // add the default DAV: namespace
         key =  (new StringBuffer().append("DAV:").append(propertyName)).toString();
      }
      
      put(key, UNDEF_VALUE);
   }   

   // $JL-EQUALS$
   public Object put(Object key, Object value)
   {
      // Every insertion passes here, including ones made through the plain Map interface. Equal
      // String keys and values are replaced by their interned instance, so caches share one copy
      // of each.
      if (key instanceof String) {
         key   = ((String) key).intern();
      }
      if (value instanceof String) {
         value = ((String) value).intern();
      }
      return super.put(key, value);
   }

   
   /**
    * Helper Method: Find the properties specified in propertyNames in the cache and store it in the property array
    * that is provided by the calling method to this method.
    * @return True if no access to the server is necessary to get the complete information. False if any property is marked
    * as not defined in the cache or is not known to the cache yet.
    */
   private boolean findCachedProperties(String[] propertyNames, IProperty[] propObjects, IPropertyCacheHandler handler)
   {
      Object               value = null;
      String               namespace = null;
      String               baseName  = null;
      String               qualifiedName  = null;
      
      boolean              needsRefresh = false;
      // Only found values advance resultIdx. Results are therefore packed at the front in request
      // order, and undefined, missing or NOT_FOUND names leave trailing null slots.
      int                  resultIdx         = 0;
   
      for (int i = 0; i < propertyNames.length; i++) {
         qualifiedName = propertyNames[i];
         
         namespace     = PropertyUtil.getNamespacePrefix  (qualifiedName);
         baseName      = PropertyUtil.getLocalName        (qualifiedName);
         
         if (namespace == null) {
            // no namespace in name
            // add the default DAV: namespace
            qualifiedName =  (new StringBuffer().append("DAV:").append(baseName)).toString();
         }
         
         value = get(qualifiedName);
         
         if ( null == value ) {
            // direct cached property access where the property is either not defined in the managed property set in the constructor of
            // this instance (ie. addProperty must be called first!) ore the property isn't accessable through the cache control interface.
            handler.uncachedPropertyAccess(qualifiedName);
            // An unknown name is registered as undefined so that the following refresh asks the
            // loader for it too.
            needsRefresh = true;
            setPropertyUndefined(qualifiedName);
         }
         else if ( value == UNDEF_VALUE ) {
            needsRefresh = true;
         }
         else if (value == NOT_FOUND) {
         }
         else {
            // namespace is the bare prefix, or null for a name without one, and is passed on
            // unchanged.
            propObjects[resultIdx++] = handler.convertFromCachedObject(namespace, baseName, value);
         }
      }
      // True only when no requested name was missing or undefined; NOT_FOUND names count as
      // answered.
      return !needsRefresh;
   }
   
   /**
    * Factory method for creating a cache instance
    * @param initialProperties An iterator that returns all properties that should stored
    * in the cache at startup time.
    * These properties are marked as undefined, ie. they have to loaded from the server on the first access.
    */
   public static IPropertyCache createInstance(IPropertyNameIterator initialProperties)
   {
      return new HashmapPropCache(initialProperties);
   }

   /**
    * Factory method that creates a new cache containing exactly the properties provided by the iterator.<br/>
    * Use this method in order to construct the cache from a PROPFIND response.
    */
   public static IPropertyCache createInstance(Iterator protocolPropertyIt, IPropertyCacheHandler handler)
   {
      // The cache is filled directly from the response, so no entry starts undefined.
      HashmapPropCache cache = new HashmapPropCache();
      
      while (protocolPropertyIt.hasNext()) {
         // Each element must be a PropertyElement, otherwise the cast throws ClassCastException.
         cache.createPropertyInCache((PropertyElement) protocolPropertyIt.next(), handler);
      }
      
      return cache;
   }
   
   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCache#getPropertyValue(java.lang.String, com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCacheHandler)
    */
   public Object getPropertyValue(String propertyName, IPropertyCacheHandler handler) throws VcmFailure
   {
      String  qualifiedName = propertyName;
      if (propertyName.indexOf(':') < 0) {
         // no namespace in name
         // add the default DAV: namespace
         qualifiedName =  (new StringBuffer().append("DAV:").append(propertyName)).toString();
      }
      
      Object   val   = get(qualifiedName);
      // The handler hook receives the name as passed, without the added "DAV:" prefix.
      if ( null == val ) {
         // direct cached property access where the property is either not defined in the managed property set in the constructor of
         // this instance (ie. addProperty must be called first!) ore the property isn't accessable through the cache control interface.
         handler.uncachedPropertyAccess(propertyName);         
         put(qualifiedName, UNDEF_VALUE);
         val         = UNDEF_VALUE;
      }      
      if ( UNDEF_VALUE == val) { // property is not loaded yet
         // refresh reloads every name in the cache, not only this one.
         refresh(handler);
         val = get(qualifiedName);
         // Still undefined after a refresh is an internal error. A name the loader did not return
         // is removed by refresh, so get then yields null and null is returned.
         if (val == UNDEF_VALUE) {
            VcmFailure   exp = new VcmFailure("client internal error");
            LogUtil.logException(LOC, exp);
            throw exp;
         }
      }
      if (val == NOT_FOUND) {
         return null;
      }
      // NULL_PROPERTY_VALUE is returned as is; only NOT_FOUND and names dropped by refresh map to
      // null.
      return val;
   }


   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCache#refresh(com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCacheHandler)
    */
   public void refresh(IPropertyCacheHandler handler) throws VcmFailure
   {
      // An empty cache has no names to ask for, so no load is made.
      if (isEmpty()) {
         // nothing to load
         return;
      }
   
      // Load only the properties that are already known to the cache
      Iterator                   propNames = keySet().iterator();
      ISelectivePropertyLoader   loader    = handler.getPropertyLoader();
      while (propNames.hasNext()) {
         loader.addPropertyToLoad((String) propNames.next());
      }

      Iterator                   newProperties  = loader.load();
      // The map is cleared only after load returns, so a VcmFailure from load leaves the old
      // entries in place. After clearing, names the loader did not return are gone from the cache.
      clear();
      PropertyElement            nextProp = null;
      while (newProperties.hasNext()) {
         nextProp = (PropertyElement) newProperties.next();
         storeProperty(nextProp, handler);
      }
   }

   /**
    * Removes the property from the cache.
    */
   public void clearProperty(String propertyName) {
      // After removal the name counts as not in the cache (state 4), and the next getPropertyValue
      // reports it to the handler and loads it.
      if (propertyName.indexOf(':') < 0) {
         // no namespace in name
         // add the default DAV: namespace
         remove( (new StringBuffer().append("DAV:").append(propertyName)).toString() );
      }
      else {
         remove(propertyName);
      }      
   }
   

   
   /**
    * This method returns a valid property value that is currently stored in the cache.<br/>
    * "valid" means: This value is not null and has the state defined (in contrast to not defined/not found).
    * This method is very useful in client code that is interested whether a property is already loaded
    * or client code that want to verify whether a property is loaded when using intelligent algorithm
    * (the result gives information about further network overhead if the property is not loaded...).
    * 
    * For accessing a property from the cache use the <link>#getPropertyValue</link> or similar methods with
    * the optimal contract for retrieving properties!
    * 
    * @param propertyName
    * @return the valid value in the cache for the property.
    */
   public Object checkPropertyValue(String propertyName) {
      Object   val;
      String   key = null;
      if (propertyName.indexOf(':') < 0) {
         // no namespace in name
         // add the default DAV: namespace
         key =  (new StringBuffer().append("DAV:").append(propertyName)).toString();
      }
      else {
         key = propertyName;
      }
                  
      val   = get(key);     
      // Unlike getPropertyValue, a null-valued property yields null here too, and nothing is ever
      // loaded.
      if (UNDEF_VALUE == val ||
          NOT_FOUND   == val ||
          IPropertyCacheHandler.NULL_PROPERTY_VALUE == val) {
         return null;
      }
      return val;
   }

   /**
    * Converts a PropertyElement to a cached value and stores it in the cache.
    */
   public void storeProperty(PropertyElement property, IPropertyCacheHandler handler)
   {
      // calc the  propertyIdentifier
      String        uri        = ((Element) property).getNamespaceURI();
      String        prefix     = NSPrefixToUriMap.getPrefixForUri(uri);
      String        key        = (prefix != null)
                                   ? new StringBuffer().append(prefix).append(":").append(((Element) property).getName()).toString()
                                   : new StringBuffer().append(uri).append(((Element) property).getName()).toString();

      Object        val        = null;
      // Store the not-found value if the status is not OK (200)
      if ( property.getStatusCode() != 200 ) {
         // The property NOT FOUND does not throw an exception. This property should be handled like other values in this process.
         val = NOT_FOUND;
      }
      else {
         
         val = handler.convertToCachedObject(property);

         if (val == null) {
            val = IPropertyCacheHandler.NULL_PROPERTY_VALUE;
         }
      }
      put(key, val);         
   }


   /**
    * Get the property objects from the cache. If a property is marked as undefined, a automatic
    * refresh is tiggered in order to update the cache entry for the property (or for additionally properties
    * that are loaded on demand by the loader!)
    */
   public IProperty[] getPropertyObjects(String[] properyNames, IPropertyCacheHandler handler) throws VcmFailure
   {
      // create the result array (and null all entries)
      IProperty[] resultProp = new IProperty[properyNames.length];
      // Holds the result of findCachedProperties, which is true when every name was served from
      // the cache; refresh runs only when it is false.
      boolean     needsRefresh;
      
      // true if all properties could be taken from the cache
      needsRefresh = findCachedProperties(properyNames, resultProp, handler);
      
      if ( !needsRefresh ) {
         // Refresh the property cache if needed
         refresh(handler);
      }
      
      // This pass runs even without a refresh and refills from index 0. A name the loader did not
      // return is absent again, so it is reported to the handler and re-marked undefined.
      findCachedProperties(properyNames, resultProp, handler);
         
      // A null last slot means fewer properties than names were found. For example, names a, b, c
      // with b NOT_FOUND give [A, C, null], which is shrunk to [A, C]. The length check keeps an
      // empty request from indexing -1.
      if (resultProp.length > 0 && resultProp[resultProp.length-1] == null) {
         // What can we do if another thread changed the cach value from undefined to defined
         // between the last two access calls. Try it once again.
         Arrays.fill(resultProp, null);
          
         findCachedProperties(properyNames, resultProp, handler);
         
         int      resultEndPos;
         // Empty loop body: it stops at the last non-null slot, or at -1 when all slots are null,
         // which gives an empty array.
         for (resultEndPos = resultProp.length-1; resultEndPos >= 0 && null == resultProp[resultEndPos]; resultEndPos--);
         IProperty[] shrunkResult = new IProperty[resultEndPos+1];
         System.arraycopy(resultProp, 0, shrunkResult, 0, shrunkResult.length);
         resultProp = shrunkResult;
      }

      // Finally return the resultproperty array
      return resultProp;
   }

   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCache#getSize()
    */
   public int getSize() {
      return size();
   }


   /**
    * Stores the value directly in the cache; a null value is stored as NULL_PROPERTY_VALUE.
    */
   public void setDirectCachedValue(String propertyName, Object val) {
      // A null value becomes NULL_PROPERTY_VALUE, so the entry reads as defined (state 1) instead
      // of unknown.
      Object   valToSet = (val == null) ? IPropertyCacheHandler.NULL_PROPERTY_VALUE : val;
      
      String   qualifiedName = propertyName;
      if (propertyName.indexOf(':') < 0) {
         // no namespace in name
         // add the default DAV: namespace
         qualifiedName =  (new StringBuffer().append("DAV:").append(propertyName)).toString();
      }
      put(qualifiedName, valToSet);
   }

    
   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl#addPropertyToCache(java.lang.String)
    */
   public void addPropertyToCache(String propertyName)
   {
      // do no change the cache lines already existing in the cache (do NOT overwrite the old value)
      if (propertyName == null) {
         throw new NullPointerException();
      }
   
      Object propValue     = null;
      String qualifiedName = propertyName;
      
      if (propertyName.indexOf(':') < 0) {
         // no namespace in name
         // add the default DAV: namespace
         qualifiedName =  (new StringBuffer().append("DAV:").append(propertyName)).toString();
      }
      
      // put returns the previous entry. A loaded value, NOT_FOUND or NULL_PROPERTY_VALUE is put
      // back, so only unknown or undefined names end up undefined.
      propValue       = put(qualifiedName, UNDEF_VALUE);
      // roll back the undef value if the entry already existed in the cache
      if (null != propValue && UNDEF_VALUE != propValue) {
         // property already exists in the cache. no need to replace this entry
         put(qualifiedName, propValue);
      }
   }


   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl#clearAll()
    */
   public void clearAll()
   {
         clear();
   }


   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl#getPropertiesToCache()
    */
   public String[] getPropertiesToCache()
   {
       // Keys stored by this class are always Strings; a non-String key added through the Map
       // interface would make toArray throw ArrayStoreException.
       return (String[]) ((keySet().toArray(new String[ size() ])));
   }


   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl#getPropertyState(java.lang.String)
    */
   public int getPropertyState(String propertyName)
   {
      Object   val  = null;
      if (propertyName.indexOf(':') < 0) {
         // no namespace in name
         // add the default DAV: namespace
         val = get( (new StringBuffer().append("DAV:").append(propertyName)).toString() );
      }
      else {
         val = get(propertyName);
      }
      
      // State codes: 1 defined (including NULL_PROPERTY_VALUE), 2 not found, 3 undefined, 4 not in
      // the cache.
      if ( NOT_FOUND == val ) {
         return   2; // not existing
      }
      if ( UNDEF_VALUE == val ) {
         return   3; // undefined
      }
         
      if (val == null) {
          return   4; // not in the cache
      }
      return   1; // defined
   }


   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.impl.cache.IPropertyCache#getCacheControl()
    */
   public IPropertyCacheControl getCacheControl()
   {
      return this;
   }


   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl#setPropertiesToCache(java.lang.String[])
    */
   public void setPropertiesToCache(String[] propertyNames)
   {
      try {
         // Checks
         DataUtil.checkArrayForNull(propertyNames);
         
         // handle propertynames as namespace qualified names. Here we add the default namespace if necessary.
         String [] qualifiedNames = propertyNames;
         for (int i=0; i < propertyNames.length; i++) {
            if (propertyNames[i].indexOf(':') < 0) {
               // no namespace in name
               // add the default DAV: namespace
               if ( propertyNames[i] == qualifiedNames[i] ) {
                  // copy the array lazily so the caller's array is not modified
                  qualifiedNames = (String []) qualifiedNames.clone();
               }
               // For example, "getetag" becomes "DAV:getetag".
               qualifiedNames[i] = (new StringBuffer().append("DAV:").append(propertyNames[i])).toString();
            }
         }
         
         // Remove all items that are not cached anymore after this method call
         keySet().retainAll( Arrays.asList(qualifiedNames) );
          
         // mark all properties that are not contained in the map as undefined
         for (int i = 0; i < qualifiedNames.length; i++) {
            // Retained names keep their current value, loaded ones included; only names new to the
            // cache start undefined.
            if ( get(qualifiedNames[i]) == null ) {
               put(qualifiedNames[i], UNDEF_VALUE);
            }
         }
      }
      catch (Throwable thrown) {
         // Any Throwable, checked or not, leaves unchanged and unwrapped.
         throw rethrow(thrown);
      }
   }
      

   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl#resetProperty(java.lang.String)
    */
   public void resetProperty(String propertyName)
   {
      // A name without a colon is reset under "DAV:", and a name not yet cached is added as
      // undefined.
      setPropertyUndefined(propertyName);
   }

   
   /* (non-Javadoc)
    * @see com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl#resetAllProperties()
    */
   public void resetAllProperties()
   {
      Map.Entry   nextEntry;
      for (Iterator   propIt = entrySet().iterator(); propIt.hasNext(); ) {
         nextEntry   = (Map.Entry) propIt.next();
         // Keys are kept and only values are replaced, so the next access reloads every cached
         // name in one refresh.
         nextEntry.setValue(UNDEF_VALUE);
      }
   }

   // rethrows the given throwable unchanged, also checked ones, without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // The cast is erased and unchecked. T is inferred as RuntimeException at the call site, so
      // the caller needs no throws clause, and the return type lets it write throw rethrow(...).
      throw (T) thrown;
   }

}
