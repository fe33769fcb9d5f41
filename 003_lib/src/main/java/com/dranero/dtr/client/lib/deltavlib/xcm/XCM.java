/*
 * Defines the XCM property names as shared constants. Each constant is a PropertyNameDef built
 * from the XCM namespace prefix and a fixed local name. All of them are created once, through the
 * private helper, when the class is first initialized, and callers refer to them instead of
 * repeating string literals. The Java constant name and the local name are independent, so several
 * constants read differently from their strings, and the string is what counts. The namespace URI
 * is exposed next to the prefix but is not passed into the definitions.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

/** This class contains mapping from XML namespaces to the corresponding Java property names and other
 * XCM-specific values like namespace prefixes.
 * 
 *  The list shall contain the properties used in the interfaces.
 */
public class XCM {

  /**
   * Taken from the protocol-level XCM class so that this library and the protocol layer share one
   * namespace value.
   */
  public static final String NAMESPACE_URI = com.dranero.dtr.client.lib.protocol.XCM.NAMESPACE;
  /**
   * Must stay declared above every definition below. Static fields initialize in source order, so
   * a definition placed earlier could be built with a null prefix unless XCM_PREFIX is a
   * compile-time constant.
   */
  public static final String NAMESPACE_PREFIX = NSPrefixToUriMap.XCM_PREFIX;
    
  /**
   * Each call builds a new PropertyNameDef from the XCM prefix and the given local name. The
   * constants below call it once each during class initialization, so every constant holds one
   * shared instance.
   */
  private static PropertyNameDef createPropertyNameDef(String name) {
    return new PropertyNameDef(NAMESPACE_PREFIX, name);
  }

  /**
   * The string argument is the local property name; for example, ACTIVITY_CONTENT_SET pairs the
   * prefix with activity-content-set. Changing a string changes which property is addressed, while
   * renaming the constant changes only Java code.
   */
  public static final PropertyNameDef ACTIVITY_CONTENT_SET = createPropertyNameDef("activity-content-set");
  public static final PropertyNameDef CLOSED_ACTIVITY = createPropertyNameDef("closed-activity");
  public static final PropertyNameDef PATH = createPropertyNameDef("path");
  public static final PropertyNameDef OID = createPropertyNameDef("oid");
  public static final PropertyNameDef WORKSPACE_VERSION = createPropertyNameDef("workspace-version");
  public static final PropertyNameDef VCR = createPropertyNameDef("vcr");
  public static final PropertyNameDef INACTIVE_VCR = createPropertyNameDef("inactive-vcr");
  public static final PropertyNameDef ORIGINAL_VERSION = createPropertyNameDef("original-version");
  public static final PropertyNameDef COLLIDING_VERSION = createPropertyNameDef("colliding-version");
  public static final PropertyNameDef COLLISION_TYPE = createPropertyNameDef("collision-type");
  public static final PropertyNameDef COLLISION_STATE = createPropertyNameDef("collision-state");
  public static final PropertyNameDef COLLISION_SET = createPropertyNameDef("collision-set");
  public static final PropertyNameDef WORKSPACE_SET = createPropertyNameDef("workspace-set");
  public static final PropertyNameDef INTEGRATED_ACTIVITY = createPropertyNameDef("integrated-activity");
  public static final PropertyNameDef INTEGRATED_VSET = createPropertyNameDef("integrated-vset");
  public static final PropertyNameDef ISN = createPropertyNameDef("isn");
  public static final PropertyNameDef WORKSPACE_VERSION_OWNER = createPropertyNameDef("workspace-version-owner");
  public static final PropertyNameDef INTEGRATE_VERSION_OWNER = createPropertyNameDef("integrate-version-owner");
  public static final PropertyNameDef CREATION_DATE = createPropertyNameDef("creation-date");
  public static final PropertyNameDef RESOLVED_BY = createPropertyNameDef("resolved-by");
  public static final PropertyNameDef RESOLUTION_DATE = createPropertyNameDef("resolution-date");
  public static final PropertyNameDef RESOLVING_ISN = createPropertyNameDef("resolving-isn");
  public static final PropertyNameDef LOCKING_ACTIVITY = createPropertyNameDef("locking-activity");
  public static final PropertyNameDef RESOLVING_ACTIVITY = createPropertyNameDef("resolving-activity");
  public static final PropertyNameDef SEQUENCE_NUMBER = createPropertyNameDef("sequence-number");
  /**
   * The local name keeps its mixed case, isVirtual. XML names are case-sensitive, so it must not
   * be normalized to the hyphenated lower-case style used elsewhere.
   */
  public static final PropertyNameDef ISVIRTUAL = createPropertyNameDef("isVirtual");
  public static final PropertyNameDef DELETED = createPropertyNameDef("deleted");
  public static final PropertyNameDef CREATOR_WORKSPACE = createPropertyNameDef("creator-workspace");
  /**
   * The constant names abbreviate, but the local names spell out predecessor and successor in
   * full.
   */
  public static final PropertyNameDef PRED_RELATION_SET = createPropertyNameDef("predecessor-relation-set");
  public static final PropertyNameDef PRED_RELATION = createPropertyNameDef("predecessor-relation");
  public static final PropertyNameDef SUCC_RELATION_SET = createPropertyNameDef("successor-relation-set");
  public static final PropertyNameDef SUCC_RELATION = createPropertyNameDef("successor-relation");
  public static final PropertyNameDef RELATION_TYPE = createPropertyNameDef("relation-type");
  public static final PropertyNameDef RELATION_CREATION_DATE = createPropertyNameDef("relation-creation-date");
  public static final PropertyNameDef COLLISION = createPropertyNameDef("collision");
  public static final PropertyNameDef CREATOR = createPropertyNameDef("creator");
  public static final PropertyNameDef CREATING_ACTIVITY = createPropertyNameDef("creating-activity");
  public static final PropertyNameDef RESOURCE_TYPE = createPropertyNameDef("resource-type");
  public static final PropertyNameDef SOURCE_VSET = createPropertyNameDef("source-vset");
  public static final PropertyNameDef ACTIVE_VERSION = createPropertyNameDef("active-version");
  public static final PropertyNameDef ACTIVITY = createPropertyNameDef("activity");
  public static final PropertyNameDef HAS_FOREIGN_CHECKOUT = createPropertyNameDef("has-foreign-checkout");
  public static final PropertyNameDef FOREIGN_CHECKOUTERS = createPropertyNameDef("foreign-checkouters");
  public static final PropertyNameDef EXCLUSIVE_CHECKOUT = createPropertyNameDef("exclusive-checkout");
  public static final PropertyNameDef IS_EXCLUSIVE_CHECKOUT = createPropertyNameDef("is-exclusive-checkout");
  /**
   * KEEP_WORKSPACE_VERSION and FORCE_INTEGRATE_VERSION are distinct properties from
   * FORCE_INTEGRATE further down, whose local name is force-integrate.
   */
  public static final PropertyNameDef KEEP_WORKSPACE_VERSION = createPropertyNameDef("keep-workspace-version");
  public static final PropertyNameDef FORCE_INTEGRATE_VERSION = createPropertyNameDef("force-integrate-version");
  public static final PropertyNameDef WORKSPACE_ENABLED = createPropertyNameDef("workspace-enabled");
  public static final PropertyNameDef WORKSPACE_ROOT_SET = createPropertyNameDef("workspace-root-set");
  public static final PropertyNameDef LAST_ISN = createPropertyNameDef("last-isn");
  public static final PropertyNameDef MOVED_OUT_VERSIONS = createPropertyNameDef("moved-out-versions");
  public static final PropertyNameDef INTEGRATION_SET = createPropertyNameDef("integration-set");
  public static final PropertyNameDef VISIBLE_WORKSPACE = createPropertyNameDef("visible-workspace");
  public static final PropertyNameDef VERSION_SET_STATE = createPropertyNameDef("version-set-state");
  public static final PropertyNameDef VERSION_SET = createPropertyNameDef("version-set");
  public static final PropertyNameDef VSET_SET = createPropertyNameDef("vset-set");
  public static final PropertyNameDef VSET_ELEMENT_COUNT = createPropertyNameDef("vset-element-count");
  /**
   * The local name is nonimported-versions-count, which follows neither the constant name nor the
   * vset- prefix of its neighbours. Look properties up by the string, not by guessing from the
   * constant.
   */
  public static final PropertyNameDef VSET_NON_IMPORTED_VERSION_COUNT = createPropertyNameDef("nonimported-versions-count");
  public static final PropertyNameDef VSET_PROPAGATION_REQ_ID = createPropertyNameDef("propagation-request-id");
  public static final PropertyNameDef OUTGOING_RELATION_SET = createPropertyNameDef("outgoing-relation-set");
  public static final PropertyNameDef INCOMING_RELATION_SET = createPropertyNameDef("incoming-relation-set");
  public static final PropertyNameDef ACTIVATING_INTEGRATION_SET = createPropertyNameDef("activating-integration-set");
  public static final PropertyNameDef RESOURCEID = createPropertyNameDef("resourceid");
  public static final PropertyNameDef RELATION_SOURCE = createPropertyNameDef("relation-source");
  public static final PropertyNameDef RELATION_TARGET = createPropertyNameDef("relation-target");
  public static final PropertyNameDef ACTIVITY_SET = createPropertyNameDef("activity-set");
  public static final PropertyNameDef INTEGRATION_OPTIONS = createPropertyNameDef("integration-options");
  public static final PropertyNameDef FORCE_INTEGRATE = createPropertyNameDef("force-integrate");
  public static final PropertyNameDef NAME_SERVER_CONFIG = createPropertyNameDef("name-server-config");

  public static final PropertyNameDef MAX_REQUEST_CONTENT_LENGTH = createPropertyNameDef("max-request-content-length");
  public static final PropertyNameDef SUPPORTS_SEGMENTED_PROPAGATION = createPropertyNameDef("supports-segmented-propagation");
  /**
   * The local name is workspace-owner-repositoryid, with repositoryid run together as in
   * REPOSITORY_ID below.
   */
  public static final PropertyNameDef WORKSPACE_OWNERREP_ID = createPropertyNameDef("workspace-owner-repositoryid");
  public static final PropertyNameDef REPOSITORY_ID = createPropertyNameDef("repositoryid");
  public static final PropertyNameDef ORIGINATOR = createPropertyNameDef("originator");
  public static final PropertyNameDef LAST_MODIFIED_BY = createPropertyNameDef("lastmodifiedby");
  public static final PropertyNameDef AUTO_COLLISION_RESOLUTION = createPropertyNameDef("auto-collision-resolution");

  public static final PropertyNameDef DEPTH_INFINITY_DELETED_MEMBER_SET = createPropertyNameDef("depth-infinity-deleted-member-set");
  
  /**
   * The upper-case MD5 in the local name is significant, for the same case-sensitivity reason as
   * isVirtual.
   */
  public static final PropertyNameDef CONTENT_MD5 = createPropertyNameDef("content-MD5");
  public static final PropertyNameDef BASE_VERSION = createPropertyNameDef("base-version");
  
  public static final PropertyNameDef MATERIALIZED = createPropertyNameDef("materialized");
  public static final PropertyNameDef CREATION_HISTORY = createPropertyNameDef("creation-history");

  /**
   * Refers to the same object as REPOSITORY_ID, so identity comparisons match under either name.
   * It must stay below REPOSITORY_ID, because a qualified forward reference would read the field
   * before it is set and yield null.
   */
  public static final PropertyNameDef REPOSITORYID = XCM.REPOSITORY_ID; //just a synonym
  
  /**
   * The three segment constants differ in wording: propagatable-blob-segment-number, then
   * propagatable-segments-count without blob, then propagatable-blob-length without segment.
   */
  public static final PropertyNameDef PROP_BLOB_SEGMENT_NUMBER = createPropertyNameDef("propagatable-blob-segment-number");
  public static final PropertyNameDef PROP_BLOB_SEGMENTS_COUNT = createPropertyNameDef("propagatable-segments-count"); 
  public static final PropertyNameDef PROP_BLOB_SEGMENT_LENGTH = createPropertyNameDef("propagatable-blob-length");
  
  public static final PropertyNameDef ELEMENT_SET = createPropertyNameDef("element-set");
  public static final PropertyNameDef BASE_VERSIONSET = createPropertyNameDef("base-versionset");
  
  public static final PropertyNameDef GROUP_TYPE = createPropertyNameDef("group-type");
  public static final PropertyNameDef GROUP_STATE = createPropertyNameDef("group-state");
  /**
   * The group constants drop the group prefix in their local names; for example,
   * GROUP_EXTERNAL_STATE is external-state and GROUP_MAX_ISN is max-isn.
   */
  public static final PropertyNameDef GROUP_EXTERNAL_STATE = createPropertyNameDef("external-state");
  public static final PropertyNameDef GROUP_MAX_ISN = createPropertyNameDef("max-isn");
  public static final PropertyNameDef GROUP_MIN_ISN = createPropertyNameDef("min-isn");
  
  public static final PropertyNameDef VERSIONSET_GROUP = createPropertyNameDef("versionset-group");
  
  public static final PropertyNameDef ELEMENT = createPropertyNameDef("element");
  /**
   * ELEMENT_TYPE maps to the longer versionset-group-element-type, not element-type.
   */
  public static final PropertyNameDef ELEMENT_TYPE = createPropertyNameDef("versionset-group-element-type");
  
  public static final PropertyNameDef CHANGE_MODEL = createPropertyNameDef("change-model");
  public static final PropertyNameDef CBS_OWNER_BUILDSPACE = createPropertyNameDef("cbs-owner-buildspace");
  
  public static final PropertyNameDef IS_FUSION = createPropertyNameDef("is-fusion");
  public static final PropertyNameDef DEPTH_INFINITY_MEMBER_SET = createPropertyNameDef("depth-infinity-member-set");
  
  /**
   * FUSION and IS_FUSION are separate properties, fusion and is-fusion.
   */
  public static final PropertyNameDef FUSION = createPropertyNameDef("fusion");
  
  public static final PropertyNameDef OPERATION_TYPE = createPropertyNameDef("operation-type");
  
}
