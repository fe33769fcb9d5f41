/*
 * Holds a property name as its prefix, its local name and the combined prefix:local qualified
 * name. All three are computed once in the constructor and exposed both as public final fields and
 * through getters, and toString returns the qualified name.
 */
package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Definition of a property name consisting of the namespace prefix, the local
 * name and the qualified name. Encapsulates calculating the qualified name.
 */
public class PropertyNameDef {
  public final String localName;
  public final String namespacePrefix;
  public final String qualifiedName;

  public PropertyNameDef(String namespacePrefix, String localName) {
    // Both parts are required, and either one being null throws NullPointerException before any
    // field is set.
    if ((namespacePrefix == null) || (localName == null)) {
      throw new NullPointerException();
    }
    this.localName = localName;
    this.namespacePrefix = namespacePrefix;
    this.qualifiedName = namespacePrefix + ':' + localName;
  }
  
  public PropertyNameDef(String qualifiedName) {
    if (qualifiedName == null) {
      throw new NullPointerException();
    }
    
    // PropertyUtil splits the given string into local name and prefix, and the qualified name is
    // rebuilt from those parts rather than copied from the argument.
    this.localName = PropertyUtil.getLocalName(qualifiedName);
    this.namespacePrefix = PropertyUtil.getNamespacePrefix(qualifiedName);
    if (namespacePrefix != null) {
      this.qualifiedName = this.namespacePrefix + ':' + this.localName;
    } else {
      // When no prefix is returned, namespacePrefix stays null, yet the qualified name falls back
      // to the DAV prefix: displayname gives DAV:displayname, and getNameSpace returns null.
      this.qualifiedName = NSPrefixToUriMap.DAV_PREFIX + ':' + this.localName; 
    }
  }
  
  public String getName() {
    return localName;
  }
  
  public String getNameSpace() {
    return namespacePrefix;
  }

  public String getQualifiedName() {
    return qualifiedName;
  }
  
  public String toString() {
    return qualifiedName;
  }

}
