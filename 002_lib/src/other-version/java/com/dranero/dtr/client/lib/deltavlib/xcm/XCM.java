/*
 * Constants naming XCM properties, each a PropertyNameDef that pairs the XCM namespace prefix with
 * a fixed local name. Every constant is built once, when the class is loaded, by
 * createPropertyNameDef, so all of them share the same prefix. The Java constant names are aliases
 * only: code that looks up a property uses the local-name string passed here, and several of those
 * strings differ in spelling or word order from their constant names.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

/**
 * This class provides constants for all XCM property names.
 */
public class XCM {

    /**
     * XCM Namespace
     */
    public static final String NAMESPACE_URI = com.dranero.dtr.client.lib.protocol.XCM.NAMESPACE;

    /**
     * Static fields are initialized in textual order, so this must stay above every constant that
     * calls createPropertyNameDef, which reads it.
     */
    public static final String NAMESPACE_PREFIX = NSPrefixToUriMap.XCM_PREFIX;

    /**
     * Builds a new PropertyNameDef for each call; because each constant calls it once during class
     * loading, each constant holds its own instance, and changing the prefix here changes every
     * name at once.
     */
    private static PropertyNameDef createPropertyNameDef(String localName) {
        return new PropertyNameDef(NAMESPACE_PREFIX, localName);
    }

    /**
     * Most local names are lower-case words joined by hyphens and are passed verbatim; they must
     * match the property names exactly as written.
     */
    public static final PropertyNameDef ACTIVITY_CONTENT_SET = createPropertyNameDef("activity-content-set");

    public static final PropertyNameDef CLOSED_ACTIVITY = createPropertyNameDef("closed-activity");

    public static final PropertyNameDef PATH = createPropertyNameDef("path");

    public static final PropertyNameDef OID = createPropertyNameDef("oid");

    /**
     * WORKSPACE_VERSION and WORKSPACE_VERSION_OWNER further down are separate local names, not a
     * value and a sub-field of one property.
     */
    public static final PropertyNameDef WORKSPACE_VERSION = createPropertyNameDef("workspace-version");

    public static final PropertyNameDef VCR = createPropertyNameDef("vcr");

    /**
     * "inactive-vcr" is its own property name, distinct from "vcr" above; neither is derived from
     * the other.
     */
    public static final PropertyNameDef INACTIVE_VCR = createPropertyNameDef("inactive-vcr");

    public static final PropertyNameDef ORIGINAL_VERSION = createPropertyNameDef("original-version");

    public static final PropertyNameDef COLLIDING_VERSION = createPropertyNameDef("colliding-version");

    /**
     * The collision-type, collision-state and collision-set names, and "collision" below, are four
     * separate properties sharing a word.
     */
    public static final PropertyNameDef COLLISION_TYPE = createPropertyNameDef("collision-type");

    public static final PropertyNameDef COLLISION_STATE = createPropertyNameDef("collision-state");

    public static final PropertyNameDef COLLISION_SET = createPropertyNameDef("collision-set");

    public static final PropertyNameDef WORKSPACE_SET = createPropertyNameDef("workspace-set");

    public static final PropertyNameDef INTEGRATED_ACTIVITY = createPropertyNameDef("integrated-activity");

    public static final PropertyNameDef INTEGRATED_VSET = createPropertyNameDef("integrated-vset");

    /**
     * "isn", "resolving-isn" and "last-isn" are separate local names; each must be referenced by
     * its own constant.
     */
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
     * The only camelCase local name here; it must keep this exact spelling and must not be
     * rewritten in the hyphenated style the other names use.
     */
    public static final PropertyNameDef ISVIRTUAL = createPropertyNameDef("isVirtual");

    public static final PropertyNameDef DELETED = createPropertyNameDef("deleted");

    public static final PropertyNameDef CREATOR_WORKSPACE = createPropertyNameDef("creator-workspace");

    /**
     * The PRED and SUCC abbreviations exist only in the Java names; the local names spell out
     * predecessor and successor in full.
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

    /**
     * EXCLUSIVE_CHECKOUT and IS_EXCLUSIVE_CHECKOUT are two different property names, and swapping
     * the constants would address the other property.
     */
    public static final PropertyNameDef EXCLUSIVE_CHECKOUT = createPropertyNameDef("exclusive-checkout");

    public static final PropertyNameDef IS_EXCLUSIVE_CHECKOUT = createPropertyNameDef("is-exclusive-checkout");

    public static final PropertyNameDef KEEP_WORKSPACE_VERSION = createPropertyNameDef("keep-workspace-version");
    
    /**
     * FORCE_INTEGRATE_VERSION ("force-integrate-version") and FORCE_INTEGRATE ("force-integrate")
     * are distinct names despite the shared start.
     */
    public static final PropertyNameDef FORCE_INTEGRATE_VERSION = createPropertyNameDef("force-integrate-version");

    public static final PropertyNameDef WORKSPACE_ENABLED = createPropertyNameDef("workspace-enabled");

    public static final PropertyNameDef WORKSPACE_ROOT_SET = createPropertyNameDef("workspace-root-set");

    public static final PropertyNameDef LAST_ISN = createPropertyNameDef("last-isn");

    public static final PropertyNameDef MOVED_OUT_VERSIONS = createPropertyNameDef("moved-out-versions");

    public static final PropertyNameDef INTEGRATION_SET = createPropertyNameDef("integration-set");

    public static final PropertyNameDef VISIBLE_WORKSPACE = createPropertyNameDef("visible-workspace");

    public static final PropertyNameDef VERSION_SET_STATE = createPropertyNameDef("version-set-state");

    public static final PropertyNameDef VERSION_SET = createPropertyNameDef("version-set");

    /**
     * The local name repeats "set", giving "vset-set", which is separate from "version-set" above.
     */
    public static final PropertyNameDef VSET_SET = createPropertyNameDef("vset-set");

    public static final PropertyNameDef VSET_ELEMENT_COUNT = createPropertyNameDef("vset-element-count");

    /**
     * The local name differs from the constant name in word order and plural form
     * ("nonimported-versions-count"); lookups through this constant use the string, not the Java
     * name.
     */
    public static final PropertyNameDef VSET_NON_IMPORTED_VERSION_COUNT = createPropertyNameDef("nonimported-versions-count");

    /**
     * Unlike its constant name, the local name has no vset prefix.
     */
    public static final PropertyNameDef VSET_PROPAGATION_REQ_ID = createPropertyNameDef("propagation-request-id");

    public static final PropertyNameDef OUTGOING_RELATION_SET = createPropertyNameDef("outgoing-relation-set");

    public static final PropertyNameDef INCOMING_RELATION_SET = createPropertyNameDef("incoming-relation-set");

    public static final PropertyNameDef ACTIVATING_INTEGRATION_SET = createPropertyNameDef("activating-integration-set");

    /**
     * Written as one word with no hyphen, unlike "resource-type".
     */
    public static final PropertyNameDef RESOURCEID = createPropertyNameDef("resourceid");

    public static final PropertyNameDef RELATION_SOURCE = createPropertyNameDef("relation-source");

    public static final PropertyNameDef RELATION_TARGET = createPropertyNameDef("relation-target");

    public static final PropertyNameDef ACTIVITY_SET = createPropertyNameDef("activity-set");

    public static final PropertyNameDef INTEGRATION_OPTIONS = createPropertyNameDef("integration-options");

    public static final PropertyNameDef FORCE_INTEGRATE = createPropertyNameDef("force-integrate");

    /**
     * New names belong below NAMESPACE_PREFIX and go through createPropertyNameDef so they get the
     * shared prefix.
     */
    public static final PropertyNameDef NAME_SERVER_CONFIG = createPropertyNameDef("name-server-config");
}
