/*
 * Builds one shared cached-property manager and, while the class initializes, tells it which
 * property names to cache for each of fourteen resource interfaces. Static fields initialize in
 * textual order. The singleton is created first. Then each property-set constant constructs a
 * PropSetEntry, whose constructor hands an interface Class and an array of qualified DAV and XCM
 * property names to that singleton. Each interface Class is looked up by name through loadClass
 * and stored in a package-private static field. The constants themselves are never read again.
 * Because calling a static method triggers initialization, getInstance returns only after every
 * registration has run.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

/**
 * CachedPropertyManager
 */
public class DefaultCachedPropertyManager extends AbstractCachedPropertyManager {

  /**
   * The instance
   */
  private static final DefaultCachedPropertyManager INSTANCE = new DefaultCachedPropertyManager();

  /**
   * No instance creation allowed
   */
  private DefaultCachedPropertyManager() {
  };

  /**
   * Retrieves the instance
   * @return The instance
   */
  public static DefaultCachedPropertyManager getInstance() {
    // Calling this static method first forces class initialization. The JVM runs it once and under
    // its own lock, so every thread gets the same object and sees it only after all fourteen
    // PropSetEntry constructors have registered their lists. If loading any named interface failed
    // during that initialization, the error surfaces here instead. Later calls then fail with
    // NoClassDefFoundError, so one missing interface makes the whole manager unavailable, not just
    // one property set.
    return INSTANCE;
  }

  /**
   * Loads a class
   * 
   * @param clazz The fully qualified class name
   * @return The class found by name
   */
  static Class loadClass(String clazz) {
    // Each property-set initializer reaches this with a fully qualified interface name, such as
    // "com.dranero.dtr.client.lib.deltavlib.IActivity" for the activity set. It stores the result
    // in the matching static Class field. At that moment the field is still null, because the
    // Class fields are declared after the property-set constants and the ternary reads their
    // default value. So each interface is loaded once, during initialization. Keep those fields
    // without an explicit initializer: one such as "= null" would run after the property sets and
    // wipe the stored Class.
    try {
      // The single-argument Class.forName resolves the name through the class loader that defined
      // this class, and initializes the named class if needed, so every listed interface must be
      // visible to that loader. Names from other packages, such as the xcm and impl interfaces,
      // resolve as long as the full name is spelled exactly. A misspelled name shows up only when
      // this class is first initialized, not at compile time.
      return Class.forName(clazz);
    } catch (ClassNotFoundException e) {
      // ClassNotFoundException is checked and cannot escape a static field initializer, so it is
      // turned into an Error, which can. The new error takes only the message of the caught
      // exception. Since it is thrown during class initialization and is already an Error, the JVM
      // passes it on as is rather than wrapping it, and marks the class as failed for the rest of
      // the run.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * 
   * A Property set entry; creating one registers the cached properties
   * of the resource type with the instance.
   * 
   */
  private static class PropSetEntry {
    /**
     * Instances keep no state; the constant fields that hold them exist only so that construction,
     * and with it registration, happens as part of static initialization. resourceType is the
     * interface Class the names apply to, and propertyNames lists qualified names taken from DAV
     * and XCM constants. The version-controlled resource, file and collection lists are identical,
     * as are the principal and principal collection lists. Each array is still built and passed
     * separately, so editing one list does not change the others.
     */
    PropSetEntry(Class resourceType, String[] propertyNames) {
      // Works only because INSTANCE is declared, and so assigned, above every property-set
      // constant. Moving a constant above it would make this call see a null INSTANCE and fail
      // with a NullPointerException during class initialization. The textual order of the fourteen
      // constants sets the order of these calls, from the activity set through the propagation
      // list set.
      INSTANCE.setResourceCachedProperties(resourceType, propertyNames);
    }
  }

  /**
   * Activity property set
   */
  private static final PropSetEntry ACTIVITY_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.activityClass == null ? (activityClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IActivity")) : DefaultCachedPropertyManager.activityClass,
      new String[] {
          XCM.VERSION_SET_STATE.qualifiedName,
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          DAV.WORKSPACE.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.COMMENT.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName });

  /**
   * Workspace property set
   */
  private static final PropSetEntry WORKSPACE_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.workspaceClass == null ? (workspaceClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IWorkspace")) : DefaultCachedPropertyManager.workspaceClass,
      new String[] {
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName,
          DAV.CHECKED_IN.qualifiedName,
          DAV.GETETAG.qualifiedName,
          DAV.WORKSPACE.qualifiedName });

  /**
   * Version property set
   */
  private static final PropSetEntry VERSION_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.versionClass == null ? (versionClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IVersion")) : DefaultCachedPropertyManager.versionClass,
      new String[] {
          DAV.DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTLENGTH.qualifiedName,
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          XCM.SEQUENCE_NUMBER.qualifiedName,
          XCM.ISVIRTUAL.qualifiedName,
          XCM.DELETED.qualifiedName,
          XCM.CREATOR_WORKSPACE.qualifiedName,
          DAV.CHECKIN_FORK.qualifiedName,
          DAV.CHECKOUT_FORK.qualifiedName,
          DAV.LABEL_NAME_SET.qualifiedName,
          DAV.VERSION_NAME.qualifiedName,
          DAV.PREDECESSOR_SET.qualifiedName,
          DAV.SUCCESSOR_SET.qualifiedName,
          DAV.ACTIVITY_SET.qualifiedName,
          XCM.RESOURCEID.qualifiedName,
          XCM.RESOURCE_TYPE.qualifiedName });

  /**
   * Version history property set
   */
  private static final PropSetEntry HISTORY_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.versionHistoryClass == null ? (versionHistoryClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IVersionHistory")) : DefaultCachedPropertyManager.versionHistoryClass,
      new String[] {
          XCM.OID.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName,
          DAV.CHECKED_IN.qualifiedName,
          DAV.GETETAG.qualifiedName,
          DAV.GETCONTENTLENGTH.qualifiedName,
          DAV.ROOT_VERSION.qualifiedName });

  /**
   * Version controlled Resource property set
   */
  private static final PropSetEntry VCR_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.versionControlledResourceClass == null ? (versionControlledResourceClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource")) : DefaultCachedPropertyManager.versionControlledResourceClass,
      new String[] {
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.WORKSPACE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName,
          DAV.CHECKED_IN.qualifiedName,
          DAV.GETETAG.qualifiedName,
          DAV.GETCONTENTLENGTH.qualifiedName,
          XCM.DELETED.qualifiedName,
          XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
          XCM.EXCLUSIVE_CHECKOUT.qualifiedName });

  /**
   * File property set
   */
  private static final PropSetEntry FILE_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.fileClass == null ? (fileClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IFile")) : DefaultCachedPropertyManager.fileClass,
      new String[] {
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.WORKSPACE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName,
          DAV.CHECKED_IN.qualifiedName,
          DAV.GETETAG.qualifiedName,
          DAV.GETCONTENTLENGTH.qualifiedName,
          XCM.DELETED.qualifiedName,
          XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
          XCM.EXCLUSIVE_CHECKOUT.qualifiedName });

  /**
   * Collection property set
   */
  private static final PropSetEntry COLLECTION_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.collectionClass == null ? (collectionClass = loadClass("com.dranero.dtr.client.lib.deltavlib.ICollection")) : DefaultCachedPropertyManager.collectionClass,
      new String[] {
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.WORKSPACE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName,
          DAV.CHECKED_IN.qualifiedName,
          DAV.GETETAG.qualifiedName,
          DAV.GETCONTENTLENGTH.qualifiedName,
          XCM.DELETED.qualifiedName,
          XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
          XCM.EXCLUSIVE_CHECKOUT.qualifiedName });

  /**
   * Working Resource property set
   */
  private static final PropSetEntry WORKING_RESOURCE_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.workingResourceClass == null ? (workingResourceClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IWorkingResource")) : DefaultCachedPropertyManager.workingResourceClass,
      new String[] {
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          XCM.DELETED.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.WORKSPACE.qualifiedName,
          DAV.GETETAG.qualifiedName,
          DAV.GETCONTENTLENGTH.qualifiedName,
          DAV.PREDECESSOR_SET.qualifiedName,
          DAV.AUTO_UPDATE.qualifiedName,
          DAV.CHECKED_OUT.qualifiedName });

  /**
   * Principal property set
   */
  private static final PropSetEntry PRINCIPAL_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.principalClass == null ? (principalClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IPrincipal")) : DefaultCachedPropertyManager.principalClass,
      new String[] {
          DAV.RESOURCETYPE.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.PRINCIPAL_URL.qualifiedName,
          DAV.ALTERNATE_URI_SET.qualifiedName,
          DAV.GROUP_MEMBER_SHIP.qualifiedName });

  /**
   * Principal Collection property set
   */
  private static final PropSetEntry PRINCIPAL_COLLECTION_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.principalCollectionClass == null ? (principalCollectionClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection")) : DefaultCachedPropertyManager.principalCollectionClass,
      new String[] {
          DAV.RESOURCETYPE.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.PRINCIPAL_URL.qualifiedName,
          DAV.ALTERNATE_URI_SET.qualifiedName,
          DAV.GROUP_MEMBER_SHIP.qualifiedName });

  /**
   * Activity Content Member property set
   */
  private static final PropSetEntry ACTIVITY_CONTENT_MEMBER_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.activityContentMemberClass == null ? (activityContentMemberClass = loadClass("com.dranero.dtr.client.lib.deltavlib.impl.IActivityContentMember")) : DefaultCachedPropertyManager.activityContentMemberClass,
      new String[] {
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          XCM.DELETED.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.WORKSPACE.qualifiedName,
          DAV.GETETAG.qualifiedName,
          DAV.GETCONTENTLENGTH.qualifiedName,
          DAV.PREDECESSOR_SET.qualifiedName,
          DAV.AUTO_UPDATE.qualifiedName,
          DAV.CHECKED_OUT.qualifiedName });

  /**
   * Baseline property set
   */
  private static final PropSetEntry BASELINE_CONTENT_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.baselineClass == null ? (baselineClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IBaseline")) : DefaultCachedPropertyManager.baselineClass,
      new String[] {
          DAV.BASELINE_COLLECTION.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTTYPE.qualifiedName,
          DAV.RESOURCETYPE.qualifiedName,
          DAV.WORKSPACE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName,
          DAV.GETCONTENTLENGTH.qualifiedName,
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          XCM.SEQUENCE_NUMBER.qualifiedName,
          XCM.ISVIRTUAL.qualifiedName,
          XCM.DELETED.qualifiedName,
          XCM.CREATOR_WORKSPACE.qualifiedName,
          DAV.PREDECESSOR_SET.qualifiedName,
          DAV.SUCCESSOR_SET.qualifiedName,
          DAV.ACTIVITY_SET.qualifiedName });

  /**
   * Integration property set
   */
  private static final PropSetEntry INTEGRATION_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.integrationClass == null ? (integrationClass = loadClass("com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration")) : DefaultCachedPropertyManager.integrationClass,
      new String[] {
          DAV.WORKSPACE.qualifiedName,
          XCM.ISN.qualifiedName,
          XCM.ACTIVITY.qualifiedName,
          XCM.SOURCE_VSET.qualifiedName });

  /**
   * Propagation List property set
   */
  private static final PropSetEntry PROPAGATION_LIST_PROP_SET = new PropSetEntry(
      DefaultCachedPropertyManager.propagationListClass == null ? (propagationListClass = loadClass("com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList")) : DefaultCachedPropertyManager.propagationListClass,
      new String[] {
          XCM.VERSION_SET_STATE.qualifiedName,
          XCM.OID.qualifiedName,
          XCM.PATH.qualifiedName,
          DAV.WORKSPACE.qualifiedName,
          DAV.DISPLAYNAME.qualifiedName,
          DAV.CREATIONDATE.qualifiedName,
          DAV.GETLASTMODIFIED.qualifiedName,
          DAV.COMMENT.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName,
          XCM.RESOURCE_TYPE.qualifiedName,
          XCM.VSET_ELEMENT_COUNT.qualifiedName,
          XCM.VSET_NON_IMPORTED_VERSION_COUNT.qualifiedName,
          XCM.VSET_PROPAGATION_REQ_ID.qualifiedName });

  /**
   * Activity Interface
   */
  static Class activityClass;

  /**
   * Workspace Interface
   */
  static Class workspaceClass;

  /**
   * Version Interface
   */
  static Class versionClass;

  /**
   * Version History Interface
   */
  static Class versionHistoryClass;

  /**
   * Version Controlled Resource Interface
   */
  static Class versionControlledResourceClass;

  /**
   * File Interface
   */
  static Class fileClass;

  /**
   * Collection Interface
   */
  static Class collectionClass;

  /**
   * Working Resource Interface
   */
  static Class workingResourceClass;

  /**
   * Principal Interface
   */
  static Class principalClass;

  /**
   * Principal Collection Interface
   */
  static Class principalCollectionClass;

  /**
   * Activity Content Member Interface
   */
  static Class activityContentMemberClass;

  /**
   * Baseline Interface
   */
  static Class baselineClass;

  /**
   * Integration Interface
   */
  static Class integrationClass;

  /**
   * Propagation List Interface
   */
  static Class propagationListClass;

}
