package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Instances of this class specify the type of a version set group. An instance 
 * only represents the fact that it exists. The real implementation of the specified  
 * type is given by the client something like a deployment unit type has a specified
 * implementation.
 * 
 * @see IVersionSetGroup
 */
public class VersionSetGroupType {
  private String namespace;
  private String unqualifiedName;
	
  /**
   * Creates a new type with a specified name.
   * @param namespace the namespace
   * @param unqualifiedName the unqualified name of the new type 
   * @throws IllegalArgumentException if <code>namespace</code> or
   *        <code>unqualifiedName</code> is <code>null</code>.
   */
  
  public VersionSetGroupType(String namespace, String unqualifiedName) {
    // The fields are assigned before the null check, but the exception still stops construction.
    // No instance with a null part is ever created, which equals and hashCode rely on.
    this.namespace = namespace;
    this.unqualifiedName = unqualifiedName;

    if (namespace == null || unqualifiedName == null) {
    throw new IllegalArgumentException(
                       "VersionSetGroupType(): neither namespace nor unqualifiedName should be null.");
    }
  }

  /**
   * Get the namespace of the version set group type
   * 
   * @return namespace of the version set group type
   */

  public String getNamespace() {
    return namespace;
  }

  /**
   * Get the name of the version set group type.
   * @return name of the version set group type
   */  
  public String getName() {
    // The qualified name joins the two parts with a colon, e.g. "CMS:changerequest".
    return namespace + ":" + unqualifiedName;
  }

  /**
   * Get the unqualified name of the version set group type.
   * @return unqualifiedName of the version set group type
   */   
  public String getUnqualifiedName() {
    return unqualifiedName;
  }

  /**
   * The type value of a CMS changerequest version set group.
   */ 
  public static final VersionSetGroupType CMS_CHANGEREQUEST =
                                   new VersionSetGroupType("CMS", "changerequest");

  /**
   * The type value of a DTR propagation list version set group with meta information. 
   * The meta information describes the source and the target workspace.
   */ 
  public static final VersionSetGroupType DTR_PROPAGATIONLIST_METAINFO =
                                   new VersionSetGroupType("http://xml.sap.com/2002/12/dtr/xcm", "propagationlist-metainfo");
  
  /**
   * Compares this type with the specified object. If all
   * type attributes of this type are equal to the type attributes of 
   * the specified object, the two types are the same. Two different
   * type objects represents the same type when they have the same 
   * type attributes.
   *
   * @param obj the object with which to compare
   * @return <code>true</code> if the attributes of the specified
   *         object are the same as the attributes of this object;
   *         <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    // The instanceof test already rejects null. Subclass instances with equal parts also compare
    // equal.
    if ((obj == null) || (!(obj instanceof VersionSetGroupType))) {
      return false;
    }
    VersionSetGroupType vsgt = (VersionSetGroupType) obj;
    return (vsgt.getNamespace().equals(namespace) &&
            vsgt.getUnqualifiedName().equals(unqualifiedName));
  }
  
  /**
   * Returns a hash code for this type. The hash code
   * is generated from the type attibute values.
   *
   * @return a hash code for this type
   */
  public int hashCode() {
    // Built from both parts, so it stays consistent with equals. Swapping namespace and name gives
    // the same hash, but equals still tells the two apart.
    return namespace.hashCode() + unqualifiedName.hashCode();
  }
}
