package com.dranero.dtr.client.lib.deltavlib.properties;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide registry binding namespace prefixes to namespace URIs in both directions. All
 * members are static, and after class initialization every access locks on mapClass.
 */
public abstract class NSPrefixToUriMap {
    private static final Location LOC =
            Location.getLocation(com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap.class);

    public static final String DAV_PREFIX = "DAV";

    /**
     * Strips the trailing colon, so XCM_PREFIX is "XCM". The colon separates prefix from local
     * name and is not part of the prefix.
     */
    public static final String XCM_PREFIX = "XCM:".endsWith(":") ?
                                            "XCM:".substring(0, "XCM:".length() - 1) :
                                            "XCM:";

    /**
     * Map contains entries:<br>
     * keys - URIs, values - String[].<br>
     * The first string - prefix for the namespace,<br>
     * the second (optional) string - serves for a denotation<br>
     * that there are more than one prefix for the namespace.<br>
     * const String[] value = URI_TO_PREFIX_MAP.get(uri);<br>
     * if (value == null) -> there is no prefix for the namespace<br>
     * if (value.length() == 1) -> there is only one prefix<br>
     * if (value.length() == 2) -> there more than one prefixes.<br>
     * In this case you should use the 'PREFIX_TO_URI_MAP' map.<br>
     */
    private static final HashMap URI_TO_PREFIX_MAP = new HashMap();

    private static final HashMap PREFIX_TO_URI_MAP = new HashMap();

    /**
     * Runs before mapClass is assigned, so it may only call addPrefix2UriBinding directly. Any
     * method that synchronizes on mapClass would throw NullPointerException here.
     */
    static
    {
        try
        {
            addPrefix2UriBinding(DAV_PREFIX, "DAV:");
            addPrefix2UriBinding(XCM_PREFIX, XCM.NAMESPACE);
        }
        catch (NSPrefixBindingException e)
        {
            LogUtil.logException(LOC, e);
            // Failing here fails class initialization, so the whole class becomes unusable.
            throw new IllegalStateException(
                    "Failed to register DAV, XCM namespace prefixes." + e.toString());
        }
    }

    private NSPrefixToUriMap()
    {
    }

    /**
     * Callers hold the lock on mapClass or run in the static initializer. Rebinding the same
     * prefix to the same URI is accepted and changes nothing.
     */
    private static void addPrefix2UriBinding(String prefix, String uri) throws NSPrefixBindingException
    {
        if (prefix != null)
        {
            final String uriBoundToPrefix = (String)PREFIX_TO_URI_MAP.get(prefix);

            if (uriBoundToPrefix != null && !uri.equals(uriBoundToPrefix))
            {
                final String msg = prefix + " prefix already bound to namespace-uri " + uriBoundToPrefix;
                throw new NSPrefixBindingException(msg);
            }
        }

        String[] regEntry = (String[])URI_TO_PREFIX_MAP.get(uri);
        if (regEntry == null)
        {
            regEntry = new String[]{prefix};
        }
        else
        {
            boolean prefixCollision = false;

            // A two-slot entry came from getOrGeneratePrefixForUri. A null slot 1 means the
            // generated prefix is still the only one.
            if (regEntry.length > 1)
            {
                if (regEntry[1] == null)
                {
                    // The explicit prefix becomes the primary one and the generated prefix moves
                    // to slot 1. Both stay resolvable through PREFIX_TO_URI_MAP, e.g. {"_PFX1",
                    // null} becomes {"ns", "_PFX1"}.
                    regEntry[1] = regEntry[0];
                    regEntry[0] = prefix;
                }
                else
                {
                    // Once taken over, a URI accepts only its explicit prefix again.
                    prefixCollision = !regEntry[0].equals(prefix);
                }
            }
            else
            {
                prefixCollision = !regEntry[0].equals(prefix);
            }

            if (prefixCollision)
            {
                final String msg = prefix + " prefix already registered for namespace-uri " + uri;
                throw new NSPrefixBindingException(msg);
            }
        }

        URI_TO_PREFIX_MAP.put(uri, regEntry);
        PREFIX_TO_URI_MAP.put(prefix, uri);
    }

    /**
     * Callers never get the registry's own array, so they cannot alter the mapping. A
     * generated-only entry {"_PFX1", null} is returned as {"_PFX1"}, so no caller sees a null
     * slot.
     */
    private static String[] createExportablePrefixesCopy(String[] prefixesEntryValue)
    {
        String[] returnPrefixes;

        if (prefixesEntryValue.length == 2 && prefixesEntryValue[1] == null)
        {
            returnPrefixes = new String[1];
            returnPrefixes[0] = prefixesEntryValue[0];
        }
        else
        {
            returnPrefixes = (String[])prefixesEntryValue.clone();
        }

        return returnPrefixes;
    }

    /**
     * Guarded by the lock on mapClass and never reset, so generated prefixes run _PFX1, _PFX2 and
     * so on for the life of the class.
     */
    private static int generatePrefixCount = 0;

    /**
     * Returns a prefix for the urlpart of the qualified name
     * or <tt>null</tt> if the prefix was not found.
     *
     * @param namespaceUri
     * @return a namespace prefix
     */
    public static String getPrefixForUri(String namespaceUri)
    {
        String[] prefixes = null;

        synchronized (mapClass)
        {
            prefixes = (String[])URI_TO_PREFIX_MAP.get(namespaceUri);
        }

        // When a URI has both an explicit and a generated prefix, the explicit one is returned.
        return prefixes != null ? prefixes[0] : null;
    }

    public static String getOrGeneratePrefixForUri(String namespaceUri)
    {
        synchronized (mapClass)
        {
            String generatedPrefix;

            String[] regEntry = (String[])URI_TO_PREFIX_MAP.get(namespaceUri);
            if (regEntry == null)
            {
                do
                {
                    generatedPrefix = "_PFX" + (++generatePrefixCount);
                }
                while (PREFIX_TO_URI_MAP.containsKey(generatedPrefix));

                // The null second slot marks the prefix as generated. A later explicit binding can
                // then replace it instead of failing as a collision.
                regEntry = new String[]{generatedPrefix, null};
                URI_TO_PREFIX_MAP.put(namespaceUri, regEntry);
                PREFIX_TO_URI_MAP.put(generatedPrefix, namespaceUri);
            }
            else
            {
                generatedPrefix = regEntry[0];
            }

            return generatedPrefix;
        }
    }

    /**
     * Returns all prefices for the specified namespace URI.
     *
     * @param namespaceUri
     * @return an array of known prefices for the specified namespace URI
     *        or <tt>null</tt> if no prefix is bound to the namespace URI.
     */
    public static String[] getAllPrefixesForUri(String namespaceUri)
    {
        synchronized (mapClass)
        {
            final String[] prefixes = (String[])URI_TO_PREFIX_MAP.get(namespaceUri);

            if (prefixes != null)
            {
                return createExportablePrefixesCopy(prefixes);
            }

            return null;
        }
    }

    /**
     * Returns the namespace URI for the given prefix or <tt>null</tt> if
     * the given <tt>namespacePrefix</tt> is not bound to any namespace URI.
     *
     * @param namespacePrefix
     * @return a namespace URI for the given prefix
     *        or null if the prefix is not bound
     */
    public static String getUriForPrefix(String namespacePrefix)
    {
        synchronized (mapClass)
        {
            final String uri = (String)PREFIX_TO_URI_MAP.get(namespacePrefix);
            return uri;
        }
    }

    /**
     * Attempts to bind the given namespace prefix to the specified namespace.
     *
     * @param namespacePrefix namespace prefix. Should be without ':' character
     * @param namespaceUri namespace URI
     * @exception NullPointerException if the <tt>namespacePrefix</tt> or the <tt>namespaceUri</tt> is null.
     * @exception NSPrefixBindingException if binding cannot be done
     */
    public static void bindPrefixToNamespace(String namespacePrefix, String namespaceUri)
            throws NSPrefixBindingException
    {
        if (namespaceUri == null || namespacePrefix == null)
        {
            throw new NullPointerException("null namespace prefix or uri");
        }

        // Names are split at the first colon, so a prefix containing one could never be matched.
        if (namespacePrefix.indexOf(':') >= 0)
        {
            final String errMsg = namespacePrefix + " is invalid prefix value";
            throw new NSPrefixBindingException(errMsg);
        }

        // The DAV and XCM URIs keep only their built-in prefixes. getUriForPrefix takes the lock
        // itself, so this check runs before the synchronized block.
        final String davUri = getUriForPrefix(DAV_PREFIX);
        final String xcmUri = getUriForPrefix(XCM_PREFIX);

        if (namespaceUri.equals(davUri) || namespaceUri.equals(xcmUri))
        {
            String errMsg = "Multiple prefix for namespace '" + namespaceUri + "' not allowed";

            throw new NSPrefixBindingException(errMsg);
        }

        synchronized (mapClass)
        {
            addPrefix2UriBinding(namespacePrefix, namespaceUri);
        }
    }

    public static NSPrefixToUriBinding[] getBindings()
    {
        synchronized (mapClass)
        {
            final Set uri2pfxEntries = URI_TO_PREFIX_MAP.entrySet();
            // The set size is fixed while the lock is held, so every slot gets filled. Order
            // follows the HashMap and is unspecified.
            final NSPrefixToUriBinding[] bindings = new NSPrefixToUriBinding[uri2pfxEntries.size()];

            Iterator it = uri2pfxEntries.iterator();

            int i = 0;
            while (it.hasNext())
            {
                final Map.Entry nextEntry = (Map.Entry)it.next();

                String[] prefixes = (String[])nextEntry.getValue();
                prefixes = createExportablePrefixesCopy(prefixes);

                bindings[i] = new NSPrefixToUriBinding(
                        prefixes,
                        ((String)nextEntry.getKey()));

                ++i;
            }

            return bindings;
        }
    }

    /**
     * Declared after the static initializer and therefore assigned after it. The lock is the class
     * object itself.
     */
    static final Class mapClass = classForName("com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap");

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);

        }
        catch (ClassNotFoundException e)
        {
            // Wraps the checked exception so it can be thrown from a static field initializer.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
