package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Helpers that split and compare names of the form prefix:localName. Only the first colon counts,
 * and an unprefixed name is treated as being in the DAV namespace.
 */
public class PropertyUtil {
    /**
     * Compare two property names which could be namespace qualified or not.
     *
     * @param actualPropName the property name as provided by i.e. resource method
     * @param expectedPropName the name as expected by i.e. query
     * @return true if the two property names equals otherwise false
     */
    public static boolean isEqualPropertyName(String actualPropName, String expectedPropName) {
        if (actualPropName == null || expectedPropName == null) {
            return false;
        }

        // nsIndexExpected holds the colon position of actualPropName, and nsIndexActual that of
        // expectedPropName.
        int nsIndexExpected = actualPropName.indexOf(':');
        int nsIndexActual = expectedPropName.indexOf(':');;

        if (nsIndexExpected < 0) {
            // this propertyName (actual prop. name) has no ns prefix
            if (nsIndexActual != -1 && !expectedPropName.startsWith("DAV:")) {
                // this is not 'DAV' namespace
                return false;
            }
            // Compares the text after the colon with the whole unprefixed name. E.g. "DAV:getetag"
            // has its colon at 3, so 11 - 3 - 1 = 7 must equal "getetag".length(). With no colon
            // on either side this reduces to plain equality.
            return expectedPropName.length() - nsIndexActual - 1 == actualPropName.length()
                && expectedPropName.regionMatches(nsIndexActual + 1, actualPropName, 0, actualPropName.length());
        }
        // this property name (actual prop. name) has a ns prefix
        if (nsIndexActual < 0) {
            if (nsIndexExpected != -1 && !actualPropName.startsWith("DAV:")) {
                // this is not 'DAV' namespace
                return false;
            }
            return actualPropName.length() - nsIndexExpected - 1 == expectedPropName.length()
                && actualPropName.regionMatches(nsIndexExpected + 1, expectedPropName, 0, expectedPropName.length());
        }
        // Both names are prefixed, and prefixes are not resolved through NSPrefixToUriMap, so
        // "D:x" and "DAV:x" differ.
        return actualPropName.equals(expectedPropName);
    }

    /**
     * Search a propertyName within an Array.
     *
     * @return the position of the array element (property name),
     *         or -1 if this object is not in the array.
     */
    public static int searchProperty(String[] properties, String propertyName) {
        // Returns the first matching index. A null element never matches.
        for (int i = 0; i < properties.length; i++) {
            if (isEqualPropertyName(propertyName, properties[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Search a propertyBaseName within an Array.
     *
     * @return the position of the array element (property name),
     *         or -1 if this object is not in the array.
     */
    public static int searchProperty(String[] properties, String propertyBaseName, String namespaceUri) {
        for (int i = 0; i < properties.length; i++) {
            // Here a null element throws NullPointerException.
            if (isEqualPropertyName(properties[i], propertyBaseName, namespaceUri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mutable holder filled by getAsQualifiedName. It is not the immutable QualifiedName class of
     * this package.
     */
    public static class QualifiedName {
        public String namespaceUri;
        public String name;
    }

    /**
     * namespaceUri is matched as text at the start of qualifiedName, so it includes the colon.
     * E.g. "DAV:getetag" matches ("getetag", "DAV:") since 11 == 7 + 4.
     */
    public static boolean isEqualPropertyName(String qualifiedName, String propertyBaseName, String namespaceUri) {
        int nsIndexQualifiedName = qualifiedName.indexOf(':');

        if (nsIndexQualifiedName < 0) {
            // this qualifiedName (actual prop. name) has no ns prefix
            return ("DAV:".equals(namespaceUri) || null == namespaceUri) ? qualifiedName.equals(propertyBaseName) : false;
        }
        if (null != namespaceUri) {
            // this property name (actual prop. name) has a ns prefix
            return qualifiedName.length() == propertyBaseName.length() + namespaceUri.length()
                && qualifiedName.endsWith(propertyBaseName)
                && qualifiedName.startsWith(namespaceUri);
        } else {
            // With a null namespaceUri, only DAV-prefixed names match.
            return qualifiedName.startsWith("DAV:")
                && qualifiedName.length() == propertyBaseName.length() + nsIndexQualifiedName + 1
                && qualifiedName.endsWith(propertyBaseName);
        }
    }

    public static String getNamespaceURI(String propertyName) {
        int idx = propertyName.indexOf(':');
        if (idx < 0) {
            return null;
        }
        String pfx = propertyName.substring(0, idx);
        String uri = NSPrefixToUriMap.getUriForPrefix(pfx);

        if (uri != null) {
            return uri;
        }
        // For an unbound prefix, the prefix with its colon is returned, e.g. "foo:bar" gives
        // "foo:".
        return propertyName.substring(0, idx + 1);
    }

    /**
     * @return the namespace prefix for propertyName
     */
    public static String getNamespacePrefix(String propertyName) {
        int idx = propertyName.indexOf(':');
        if (idx < 0) {
            return null;
        }
        return propertyName.substring(0, idx);
    }

    public static String getLocalName(String propertyName) {
        int idx = propertyName.indexOf(':');
        if (idx < 0) {
            return propertyName;
        }
        return propertyName.substring(++idx);
    }

    /**
     * Splits the property name into the given qualified name object.
     */
    public static void getAsQualifiedName(QualifiedName returnValue, String qualifiedName) {
        int idx = qualifiedName.indexOf(':');
        if (idx < 0) {
            returnValue.namespaceUri = null;
            returnValue.name = qualifiedName;
        } else {
            // Keeps the colon and does not resolve the prefix, e.g. "DAV:x" gives "DAV:" and "x".
            returnValue.namespaceUri = qualifiedName.substring(0, idx + 1);
            returnValue.name = qualifiedName.substring(idx + 1, qualifiedName.length());
        }
    }
}
