package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixBindingException;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * List of all XCM properties which are used by the VirtualFileSystem library.
 */
public final class VfsXcmProperty {
    
    private static final Location LOCATION = Location.getLocation(VfsXcmProperty.class);
    
    /* Boolean property values: "true" or "false" */
    public static final String VALUE_TRUE  = "true";
    public static final String VALUE_FALSE = "false";
    
    public static final VfsXcmProperty OBJECT_ID                 = new VfsXcmProperty("oid");
    public static final VfsXcmProperty RESOURCE_ID               = new VfsXcmProperty("resourceid");
    
    public static final VfsXcmProperty WORKPSPACE_HISTORY        = new VfsXcmProperty("workspace-history");
    
    public static final VfsXcmProperty WORKPSPACE_SET            = new VfsXcmProperty("workspace-set");
    
    public static final VfsXcmProperty LAST_ISN                  = new VfsXcmProperty("last-isn");
    
    public static final VfsXcmProperty SEQUENCE_NUMBER           = new VfsXcmProperty("sequence-number");
    
    public static final VfsXcmProperty FORCE_INTEGRATE_VERSION   = new VfsXcmProperty("force-integrate-version");
    
    public static final VfsXcmProperty KEEP_WORKSPACE_VERSION    = new VfsXcmProperty("keep-workspace-version");
    
    public static final VfsXcmProperty CHANGE_MODEL_PROPERTY_NAME = new VfsXcmProperty("change-management-model");
    /**
     * These are distinct String instances, so compare against them with equals, never with ==.
     */
    public static final String CHANGE_MODEL_XCM = new String("XCM");
    public static final String CHANGE_MODEL_UCM = new String("UCM");
    
    public static final VfsXcmProperty WORKSPACE_ENABLED         = new VfsXcmProperty("workspace-enabled");
    
    public static final VfsXcmProperty PATH                      = new VfsXcmProperty("path");
    
    public static final VfsXcmProperty DELETED                   = new VfsXcmProperty("deleted");
    
    public static final VfsXcmProperty ACTIVITY_CONTENT_SET      = new VfsXcmProperty("activity-content-set");
    
    public static final VfsXcmProperty CLOSED_ACTIVITY           = new VfsXcmProperty("closed-activity");
    public static final VfsXcmProperty VERSION_SET_STATE         = new VfsXcmProperty("version-set-state");
    public static final VfsXcmProperty ACTIVITY_SET              = new VfsXcmProperty("activity-set");
    
    public static final VfsXcmProperty HAS_FOREIGN_CHECKOUT      = new VfsXcmProperty("has-foreign-checkout");
    
    public static final VfsXcmProperty EXCLUSIVE_CHECKOUT        = new VfsXcmProperty("exclusive-checkout");
    public static final VfsXcmProperty IS_EXCLUSIVE_CHECKOUT     = new VfsXcmProperty("is-exclusive-checkout");
    
    public static final VfsXcmProperty CONTENT_MD5               = new VfsXcmProperty("content-MD5");
    
    public static final VfsXcmProperty TOUCHED_PROPERTY          = new VfsXcmProperty("touched-property");
    
    public static final VfsXcmProperty BINDING_SET               = new VfsXcmProperty("binding-set");
    //local up-to-date set
    public static final String BINDING_SET_UP_TO_DATE_VALUE      = "up-to-date";
    
    public static final VfsXcmProperty RESOURCE_TYPE             = new VfsXcmProperty("resource-type");
    
    public static final VfsXcmProperty SERVER_VERSION            = new VfsXcmProperty("release-string");
    
    public static final VfsXcmProperty SOURCE_VSET               = new VfsXcmProperty("source-vset");
    
    public static final VfsXcmProperty PROPAGATION_REQUEST_ID    = new VfsXcmProperty("propagation-request-id");
    
    public static final VfsXcmProperty USER_MANAGEMENT_NAME      = new VfsXcmProperty("user-management-name");
    public static final VfsXcmProperty FUSION                    = new VfsXcmProperty("fusion");
    public static final VfsXcmProperty IS_FUSION                 = new VfsXcmProperty("is-fusion");
    
    /**
     * The namespace for all XCM properties
     */
    public static final String NAMESPACE_URI = Util.preventTrailingColon(XCM.NAMESPACE);
    /**
     * This prefix is not fixed. It is read from the prefix registry when this class initializes
     * and kept from then on. getCompletePropertyName and XCM_PATH_PROPERTY_NAME use it exactly as
     * returned, with no trailing colon stripped.
     */
    public static final String NAMESPACE_PREFIX = NSPrefixToUriMap.getPrefixForUri(XCM.NAMESPACE);
    
    /* Registers the prefix for the namespace.
     * 
     * If no prefix is mapped to the namespace yet, the prefix is bound to it.
     * If a different prefix is already mapped to the namespace, an error is logged.
     */
    static {
        // A failed or mismatching binding is only logged here. Class initialization still
        // completes, and NAMESPACE_PREFIX keeps the value it was given above.
        String namespacePrefix = NSPrefixToUriMap.getPrefixForUri(XCM.NAMESPACE); //try to bind the same prefix to the given namespace
        if (namespacePrefix == null) {
            try {                
                NSPrefixToUriMap.bindPrefixToNamespace(NAMESPACE_PREFIX, XCM.NAMESPACE);
            } catch (NSPrefixBindingException e) {
                LogUtil.traceCaughtException(LOCATION, e, Severity.ERROR);
                LogUtil.logException(
                    LOCATION,
                    new IllegalStateException("Register namespace prefix failed: prefix " +  NAMESPACE_PREFIX + " for namespace " + NAMESPACE_URI));
            }
        } else {
            //check if the existing prefix matches the expected prefix
            if (! Util.preventTrailingColon(namespacePrefix).equals(NAMESPACE_PREFIX)) {
                LogUtil.logException(
                    LOCATION, 
                    new IllegalStateException("Wrong namespace prefix was registered: prefix " 
                                            + namespacePrefix 
                                            + " for namespace " + NAMESPACE_URI));
            }
        }
    }
    
    private VfsXcmProperty(final String prop) {
        m_propertyNameSuffix = prop;
    }
  
    static String getNamespace() {
        return NAMESPACE_URI;
    }
    
    static String getNamespacePrefix() {
        return NAMESPACE_PREFIX;
    }
    
    /**
     * The prefix is the one captured at class initialization and is not looked up again, so a
     * binding made later does not change the result.
     */
    public String getCompletePropertyName() {
        return getNamespacePrefix() + ":" + getPropertyName();
    }
    
    String getPropertyName() {
        return m_propertyNameSuffix;
    }
    
    /**
     * The namespace to be used for custom VFS properties.
     */
    public static final String CUSTOM_NAMESPACE_URI_PATTERN = NAMESPACE_URI + "/custom/";
    
    /**
     * Gets the namespace URI for the given namespace prefix. If the prefix is not yet
     * registered, a custom namespace URI is generated and registered together with the prefix.
     * 
     * @param namespacePrefix used as the namespace prefix mapped to the namespace
     * @return returns the namespace mapped to the prefix.
     * @throws VfsException - thrown if registering the generated namespace fails.
     */
    static String registerAndGetXcmCustomNamespace(final String namespacePrefix) throws VfsException {
        // An existing binding is returned unchanged, even when it does not lie under
        // CUSTOM_NAMESPACE_URI_PATTERN. Only an unbound prefix gets a generated namespace; for
        // example "myns" becomes NAMESPACE_URI + "/custom/myns".
        String namespace = NSPrefixToUriMap.getUriForPrefix(namespacePrefix);
            
        if (namespace == null) {
            namespace = CUSTOM_NAMESPACE_URI_PATTERN + Util.preventLeadingSlash(namespacePrefix);
            
            try {
                NSPrefixToUriMap.bindPrefixToNamespace(namespacePrefix, namespace);
            } catch (NSPrefixBindingException e) {
                // A failed binding aborts the call, and the generated namespace is not returned.
                throw new VfsException("Registering generated custom namespace '" + namespace + "' failed", e);
            }
        }
        return namespace;
    }
    
    private String m_propertyNameSuffix = null;
    
    /**
     * Must stay below NAMESPACE_PREFIX and the static block. The prefix is not a compile-time
     * constant, so initializing this field earlier would build the name from null, giving
     * "null:path".
     */
    public static final String XCM_PATH_PROPERTY_NAME = PATH.getCompletePropertyName();

}
