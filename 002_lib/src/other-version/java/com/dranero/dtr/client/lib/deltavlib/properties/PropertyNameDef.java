package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * An instances of this class let create packages of property name.
 */
public class PropertyNameDef {
    public final String localName;
    public final String namespacePrefix;
    public final String qualifiedName;

    /**
     * Create a Property name (localName) like <namespace>:<localName>.
     *
     * @param namespace the namespace name.
     * @param localName the local property name.
     */
    public PropertyNameDef(String namespace, String localName) {
        // Nulls are rejected because concatenation would otherwise put "null" into the qualified
        // name.
        if ((namespace == null) || (localName == null)) {
            throw new NullPointerException();
        }

        this.localName = localName;
        this.namespacePrefix = namespace;
        // Built once from the stored parts, e.g. ("DAV", "getetag") gives "DAV:getetag". The
        // fields are final, so it never goes stale.
        this.qualifiedName = namespace + ':' + localName;
    }

    /**
     * @return the property local name
     */
    public String getName() {
        return this.localName;
    }

    /**
     * @return the property namespace name
     */
    public String getNameSpace() {
        return this.namespacePrefix;
    }

    /**
     * @return the property qualified name
     */
    public String getQualifiedName() {
        return this.qualifiedName;
    }
}
