/*
 * Gathers the WebDAV and versioning protocol names in one place: the DAV namespace URI and prefix,
 * plus one shared PropertyNameDef constant per DAV property or element. Each constant is built
 * once at class load by the private factory, which pairs the prefix with a local name. Callers
 * compare against these objects instead of repeating literal strings. Converter, for example,
 * checks an element's name against HREF's localName when it reads href-based properties.
 */
package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Bundles constant values for WebDAV and the versioning protocol.
 * 
 *  
 */
public class DAV {

    /**
     * This is the namespace URI and is distinct from the prefix below. The factory uses only the
     * prefix, so every name definition here carries "DAV", not "DAV:".
     */
    public static final String NAMESPACE_URI = "DAV:";
    /**
     * Every PropertyNameDef created here is given this prefix. Converter compares a property's
     * namespace with the same text "DAV", not with the URI.
     */
    public static final String NAMESPACE_PREFIX = "DAV";

    /**
     * Creates a property name definition in the DAV namespace.
     */
    private static PropertyNameDef createPropertyNameDef(String localName) {
        // NAMESPACE_PREFIX is a compile-time constant, so it is already set when the field
        // initializers below call this method during class loading. A non-constant prefix declared
        // after them would still be null at that moment.
        return new PropertyNameDef(NAMESPACE_PREFIX, localName);
    }

    /**
     * This and the five names after it are core WebDAV live properties, each holding a plain text
     * value rather than child elements.
     */
    public static final PropertyNameDef DISPLAYNAME = createPropertyNameDef("displayname");

    public static final PropertyNameDef CREATIONDATE = createPropertyNameDef("creationdate");

    public static final PropertyNameDef GETLASTMODIFIED = createPropertyNameDef("getlastmodified");

    public static final PropertyNameDef GETCONTENTTYPE = createPropertyNameDef("getcontenttype");

    public static final PropertyNameDef GETCONTENTLENGTH = createPropertyNameDef("getcontentlength");

    public static final PropertyNameDef GETETAG = createPropertyNameDef("getetag");

    /**
     * In DeltaV this property holds a single DAV:href, which Converter.propertyToHREF returns as a
     * string, or null when the property has no child.
     */
    public static final PropertyNameDef CHECKED_IN = createPropertyNameDef("checked-in");

    public static final PropertyNameDef CHECKED_OUT = createPropertyNameDef("checked-out");

    /**
     * This property lists zero or more DAV:href children; Converter.propertyToHREFSet returns them
     * in order, one array entry per child, or an empty array when there are none.
     */
    public static final PropertyNameDef CHECKOUT_SET = createPropertyNameDef("checkout-set");

    public static final PropertyNameDef VERSION_HISTORY = createPropertyNameDef("version-history");

    public static final PropertyNameDef WORKSPACE = createPropertyNameDef("workspace");

    public static final PropertyNameDef RESOURCETYPE = createPropertyNameDef("resourcetype");

    public static final PropertyNameDef AUTO_UPDATE = createPropertyNameDef("auto-update");

    public static final PropertyNameDef UNRESERVED = createPropertyNameDef("unreserved");

    public static final PropertyNameDef CHECKOUT_FORK = createPropertyNameDef("checkout-fork");

    public static final PropertyNameDef CHECKIN_FORK = createPropertyNameDef("checkin-fork");

    public static final PropertyNameDef CURRENT_WORKSPACE_SET = createPropertyNameDef("current-workspace-set");

    public static final PropertyNameDef ACTIVITY_VERSION_SET = createPropertyNameDef("activity-version-set");

    public static final PropertyNameDef ACTIVITY_CHECKOUT_SET = createPropertyNameDef("activity-checkout-set");

    public static final PropertyNameDef SUBACTIVITY_SET = createPropertyNameDef("subactivity-set");

    public static final PropertyNameDef PREDECESSOR_SET = createPropertyNameDef("predecessor-set");

    public static final PropertyNameDef SUCCESSOR_SET = createPropertyNameDef("successor-set");

    public static final PropertyNameDef WORKING_COLLECTION = createPropertyNameDef("working-collection");

    /**
     * HREF names a child element, not a property. Both Converter href readers accept a property
     * only when its children carry this local name.
     */
    public static final PropertyNameDef HREF = createPropertyNameDef("href");

    public static final PropertyNameDef COMMENT = createPropertyNameDef("comment");

    public static final PropertyNameDef CREATOR_DISPLAYNAME = createPropertyNameDef("creator-displayname");

    public static final PropertyNameDef VERSION_CONTROLLED_CONFIGURATION = createPropertyNameDef("version-controlled-configuration");

    public static final PropertyNameDef AUTO_VERSION = createPropertyNameDef("auto-version");

    public static final PropertyNameDef WORKSPACE_CHECKOUT_SET = createPropertyNameDef("workspace-checkout-set");

    public static final PropertyNameDef CURRENT_ACTIVITY_SET = createPropertyNameDef("current-activity-set");

    public static final PropertyNameDef BASELINE_CONTROLLED_COLLECTION_SET = createPropertyNameDef("baseline-controlled-collection-set");

    public static final PropertyNameDef ROOT_VERSION = createPropertyNameDef("root-version");

    public static final PropertyNameDef VERSION_SET = createPropertyNameDef("version-set");

    public static final PropertyNameDef VERSION_NAME = createPropertyNameDef("version-name");

    public static final PropertyNameDef ACTIVITY_SET = createPropertyNameDef("activity-set");

    public static final PropertyNameDef LABEL_NAME_SET = createPropertyNameDef("label-name-set");

    /**
     * label-name is the element repeated inside label-name-set.
     */
    public static final PropertyNameDef LABEL_NAME = createPropertyNameDef("label-name");

    public static final PropertyNameDef PRINCIPAL_URL = createPropertyNameDef("principal-URL");

    public static final PropertyNameDef ALTERNATE_URI_SET = createPropertyNameDef("alternate-URI-set");

    public static final PropertyNameDef GROUP_MEMBER_SHIP = createPropertyNameDef("group-membership");

    public static final PropertyNameDef BASELINE_COLLECTION = createPropertyNameDef("baseline-collection");

    public static final PropertyNameDef SUBBASELINE_SET = createPropertyNameDef("subbaseline-set");

    public static final PropertyNameDef RESOURCEID = createPropertyNameDef("resourceid");

    /**
     * This property holds supported-report elements, not hrefs, so passing it to
     * Converter.propertyToHREFSet ends in a PropertyFormatException at the first child.
     */
    public static final PropertyNameDef SUPPORTED_REPORT_SET = createPropertyNameDef("supported-report-set");

}
