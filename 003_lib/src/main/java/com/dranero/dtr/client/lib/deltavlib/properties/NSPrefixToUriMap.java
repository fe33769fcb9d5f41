package com.dranero.dtr.client.lib.deltavlib.properties;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A static two-way registry between namespace URIs and prefixes. Public methods lock on the class.
 * The private constructor means the class is never instantiated.
 */
public abstract class NSPrefixToUriMap {
  private final static Location LOC = Location.getLocation(NSPrefixToUriMap.class);

  public final static String DAV_PREFIX = "DAV";
  /**
   * Strips the trailing colon, so the prefix is "XCM".
   */
  public final static String XCM_PREFIX = "XCM:".endsWith(":") ?       //$NON-NLS-1$
                                       "XCM:".substring(0, "XCM:".length() - 1) : "XCM:";  

  /**
   * Each value is a String[] whose slot 0 is the base prefix. Arrays of length 2 come only from
   * generated prefixes. Slot 1 stays null until a real prefix is bound, and then holds the
   * generated one.
   */
  private final static HashMap URI_TO_PREFIX_MAP = new HashMap();
  private final static HashMap PREFIX_TO_URI_MAP = new HashMap();

  /**
   * Only changed under the class lock.
   */
  private static int generatePrefixCount = 0;

  static {
    // register initial prefixes
    try{
      // This runs without the lock. The JVM keeps other threads out until class initialization
      // completes. If it fails, the class cannot be loaded.
      addPrefix2UriBinding(DAV_PREFIX, DAV.NAMESPACE_URI);
      // register XCM namespace with prefix 'XCM'
      addPrefix2UriBinding(XCM_PREFIX, XCM.NAMESPACE);
    } catch (NSPrefixBindingException nspbe){
      LogUtil.logException(LOC, nspbe);
      throw new IllegalStateException("Failed to register DAV, XCM namespace prefixes."+nspbe.toString()); //$NON-NLS-1$
    }
  }

  /**
   * Checks if URI has different prefix, then adds URI and prefix to maps.
   * When different URI has already registered same prefix,
   * then throws <code>NSPrefixBindingException</code>.
   *
   * @param prefix
   * @param uri
   *
   * @throws NSPrefixBindingException
   */
  private static void addPrefix2UriBinding(String prefix, String uri) throws NSPrefixBindingException {
    // this will throw a Bindingexception if 'prefix' is already set for
    // a different URI
    if (prefix != null) {
      // Binding the same prefix to the same URI again passes this check.
      String anotherUri = (String)PREFIX_TO_URI_MAP.get(prefix);
      if (anotherUri != null) {
        if (!uri.equals(anotherUri)) {
          throw new NSPrefixBindingException(prefix+" prefix already bound to namespace-uri "+anotherUri);        //$NON-NLS-1$
        }
      }
    }
    
    // lookup the uri in the prefix map
    // - pfxEntry is the String[] entry that is stored under that
    // - uri in the URI_TO_PREFIX_MAP; it has at most 2 entries
    // - (a generated prefix may be pushed to the second slot)
    // - if there are already registered prefixes, then check that the
    // - base prefix does not collide with passed prefix.
    String[] pfxEntry = (String[])URI_TO_PREFIX_MAP.get(uri);
    if (pfxEntry == null) {
      pfxEntry = new String[] {prefix};
    } else {
      boolean pfxCollisions = false;
      if (pfxEntry.length > 1) {
        // free second slot: move the generated prefix there and
        // store the passed prefix as base prefix
        if (pfxEntry[1] == null) {
          // For example, {"_PFX1", null} becomes {"myPfx", "_PFX1"}. "_PFX1" remains in
          // PREFIX_TO_URI_MAP, so lookups by it still resolve.
          pfxEntry[1] = pfxEntry[0];
          pfxEntry[0] = prefix;
        } else {
          // Once both slots are filled, only the existing base prefix is accepted again.
          pfxCollisions = !pfxEntry[0].equals(prefix);
        }
      } else if (!pfxEntry[0].equals(prefix)) {
        // A single-slot entry accepts only its own prefix, so re-registering an identical pair
        // changes nothing.
        pfxCollisions = true;
      }

      if (pfxCollisions) {
        throw new NSPrefixBindingException(prefix+" prefix already registered for namespace-uri "+uri);//$NON-NLS-1$
      }
    }
    URI_TO_PREFIX_MAP.put(uri, pfxEntry);
    PREFIX_TO_URI_MAP.put(prefix, uri);
  }

  /**
   * Creates a copy of passed-in array of prefixes. An array of length two
   * whose second element is <code>null</code> is shrunk to its first element.
   * 
   * @param prefixesEntryValue
   * @return a copy of input with element 2 shrinked to one item if applicatble
   */
  private static String[] createExportablePrefixesCopy(String[] prefixesEntryValue) {

    String[] returnPrefixes = null;

    // A free second slot is dropped, so callers never see a null element. For example, {"_PFX1",
    // null} becomes {"_PFX1"}.
    if (prefixesEntryValue.length == 2 && prefixesEntryValue[1] == null) {
      // shrink the array to one base prefix
      returnPrefixes = new String[1];
      returnPrefixes[0] = prefixesEntryValue[0];
    } else {
      // clone the (1 item or 2 items) array
      returnPrefixes = prefixesEntryValue.clone();
    }
    return returnPrefixes;
  }

  /**
   * Hidden constructor.
   */
  private NSPrefixToUriMap() {
  }

  /**
   * Returns main Prefix for passed namespace URI.
   *
   * @param namespaceUri
   *   namespace URI
   * @return
   *   base namespace prefix for passed <code>namespaceUri</code> </br>
   *   null if namespace does not have assigned any prefixes.
   */
  public static String getPrefixForUri (String namespaceUri) {
    String[] pfxEntry = null;

    synchronized(NSPrefixToUriMap.class) {
      pfxEntry = (String[])URI_TO_PREFIX_MAP.get(namespaceUri);
    }

    // Returns null only when the URI was never bound or generated.
    return (pfxEntry == null) ? null : pfxEntry[0];
  }

  /**
   * Checks existing mapping and if no mapping is found it generates a prefix 
   * and associates it with the input namespace. Generated prefix will have
   * pattern "_PFX" followed by a counter.
   *  
   * @param namespaceUri
   * @return
   */
  public static String getOrGeneratePrefixForUri(String namespaceUri) {
    synchronized(NSPrefixToUriMap.class) {
      // get the prefix from global map or generate a new one for URI
      String[] pfxEntry = (String[])URI_TO_PREFIX_MAP.get(namespaceUri);
      if (pfxEntry != null) {
        return pfxEntry[0];
      } else {
        // The pre-increment makes the first generated prefix "_PFX1".
        String prefix;
        do {
          prefix = "_PFX"+(++generatePrefixCount);         //$NON-NLS-1$
        } while (PREFIX_TO_URI_MAP.containsKey(prefix));
        // second slot stays free for a real prefix bound later
        pfxEntry = new String[] {prefix, null};
        URI_TO_PREFIX_MAP.put(namespaceUri, pfxEntry);
        PREFIX_TO_URI_MAP.put(prefix, namespaceUri);
        return prefix;
      }
    }
  }

  /**
   * Returns all assigned prefixes for passed namespace URI in one array
   * (base prefix first) or <code>null</code> if the namespace doesn't have any
   * assigned prefixes.
   *   
   * @param namespaceUri
   *   url of namespace
   * @return
   *   array with top level prefixes or <code>null</code>
   */
  public static String[] getAllPrefixesForUri(String namespaceUri) {
   synchronized(NSPrefixToUriMap.class) {
      String[] pfxEntry = (String[])URI_TO_PREFIX_MAP.get(namespaceUri);
      if (pfxEntry != null) {
        return createExportablePrefixesCopy(pfxEntry);
      }
      return null;
    }
  }

  /**
   * Returns namespace URI for passed prefix or <code>null</code>.
   *
   * @param namespacePrefix
   * @return
   */
  public static String getUriForPrefix (String namespacePrefix) {
    synchronized(NSPrefixToUriMap.class) {
      return (String)PREFIX_TO_URI_MAP.get(namespacePrefix);
    }
  }

  /**
   * Associates 'main' namespace prefix with passed namespace URI. The namespaces
   * <code>DAV:</code> and <code>XCM:</code> have only one prefix and this 
   * is not changeable.
   *
   * @param namespacePrefix
   *   prefix to bind to uri
   * @param namespaceUri
   *   uri to bound prefix to
   * 
   * @exception NullPointerException
   *   <code>namespacePrefix</code> or <code>namespaceUri</code> is null
   * @exception NSPrefixBindingException
   *   <code>namespacePrefix</code> contains ':', or prefix exists for other
   *   namespaceUri, or <code>namespaceUri</code> has got a main prefix.
   */
  public static void bindPrefixToNamespace(String namespacePrefix, String namespaceUri) throws NSPrefixBindingException {
    if (namespaceUri == null || namespacePrefix == null) {
      throw new NullPointerException("null namespace prefix or uri");//$NON-NLS-1$
    }
    
    // A prefix cannot contain ':' because prefixes are joined to local names with ':'.
    if (namespacePrefix.indexOf(':') >= 0) { 
      throw new NSPrefixBindingException(namespacePrefix + " is invalid prefix value");//$NON-NLS-1$
    }
    
    // don't allow another prefixes for 'standard' namespaces (DAV or XCM)
    String uriDAV = getUriForPrefix(DAV_PREFIX);
    String uriXCM = getUriForPrefix(XCM_PREFIX);
    if ((!namespaceUri.equals(uriDAV) && !namespaceUri.equals(uriXCM))) {
      synchronized(NSPrefixToUriMap.class) {
        addPrefix2UriBinding(namespacePrefix, namespaceUri);
        return;
      }
    }

    throw new NSPrefixBindingException("Multiple prefix for namespace '"+namespaceUri+"' not allowed");//$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Returns snapshot of all prefix2uri bindings.
   *
   * @return
   *   array with all prefixes to namespace URI bindings
   */
  public static NSPrefixToUriBinding[] getBindings () {
    synchronized (NSPrefixToUriMap.class) {
      Set uri2pfxEntries = URI_TO_PREFIX_MAP.entrySet();
      // There is one binding per URI, not per prefix. The array is sized and filled under the same
      // lock.
      NSPrefixToUriBinding[] bindings = new NSPrefixToUriBinding[uri2pfxEntries.size()];
      int index = 0;
      Iterator iter = uri2pfxEntries.iterator();
      while(iter.hasNext ()) {
        Map.Entry nextEntry = (Map.Entry)iter.next();
        // now create copy of the value
        String[] prefixes = (String[])nextEntry.getValue();
        prefixes = createExportablePrefixesCopy(prefixes);
        // create a binding instance using 'key (namespace URI)', and
        // the copied prefixes array.
        bindings[index] = new NSPrefixToUriBinding(prefixes, (String)nextEntry.getKey());
        index++;
      }
      
      return bindings;
    }
  }
}
