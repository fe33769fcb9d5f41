package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixBindingException;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;

/**
 * List of XCM client properties which are used by the VirtualFileSystem library.
 */
public final class VfsXcmClientProperty {
    
    private static final Location LOCATION = Location.getLocation(VfsXcmClientProperty.class);
    
    public static final VfsXcmClientProperty MIN_CLIENT_VERSION = new VfsXcmClientProperty("minVersion");
    public static final VfsXcmClientProperty MAX_CLIENT_VERSION = new VfsXcmClientProperty("maxVersion");
    public static final VfsXcmClientProperty EXCLUDED_CLIENT_VERSIONS = new VfsXcmClientProperty("excludeList");
    public static final VfsXcmClientProperty INCLUDED_CLIENT_VERSIONS = new VfsXcmClientProperty("includeList");

    /**
     * Must stay below the four constants it reads. Static fields initialize in textual order, so
     * placing this array earlier would call a method on null and throw. NAMESPACE_PREFIX, declared
     * further down, is already usable here only because it is a compile-time constant. The last
     * entry also forces VfsXcmProperty to initialize first.
     */
    public static final String [] VERSION_PROPERTIES = {
        VfsXcmClientProperty.MIN_CLIENT_VERSION.getCompletePropertyName(),
        VfsXcmClientProperty.MAX_CLIENT_VERSION.getCompletePropertyName(),
        VfsXcmClientProperty.EXCLUDED_CLIENT_VERSIONS.getCompletePropertyName(),
        VfsXcmClientProperty.INCLUDED_CLIENT_VERSIONS.getCompletePropertyName(),
        VfsXcmProperty.SERVER_VERSION.getCompletePropertyName()
    };  
    
    /**
     * These are the possible property values for version restrictions. 
     * There are two special values for min and max, NO_MIN_VERSION and NO_MAX_VERSION.
     */
     
    /**
     * To specify that a the minVersion and/or maxVersion constraint is not used you
     * may specify one of the following static values. 
     */
    public static final String NO_MIN_VERSION = ""; //empty string specifies that no minVersion attribute is used
    public static final String NO_MAX_VERSION = "~"; //a high ASCII value, sorts after any server version



    public static final VfsXcmClientProperty CLIENT_PROPERTIES = new VfsXcmClientProperty("clientProperties");    
    //name of the activity property, which is part of the ClientProperties property
    public static final VfsXcmClientProperty DEFAULT_ACTIVITY   = new VfsXcmClientProperty("default-activity");

    public static final VfsXcmClientProperty WORKSPACE = new VfsXcmClientProperty("workspace");
    public static final VfsXcmClientProperty CLIENT_ID = new VfsXcmClientProperty("client-id");
    
    /**
     * The namespace for all XCM client properties
     */        
    //use the finally registered namespace if requested
    public static final String NAMESPACE_URI = EnvironmentVariables.USE_REGISTERED_XCM_NAMESPACES
                                             ? Util.assureTrailingSlash(VfsXcmProperty.NAMESPACE_URI) + "client"
                                             : "XCM_CLIENT";
    
    /**
     * This fixed prefix is used by getCompletePropertyName for every constant here, whatever
     * prefix the registry actually holds. It must stay a compile-time constant so that
     * VERSION_PROPERTIES, built above it, sees its value.
     */
    public static final String NAMESPACE_PREFIX = "XCM_CLIENT";
    
    /* Registers the fixed prefix for the namespace.
     * 
     * If no prefix is mapped to the namespace yet, the fixed prefix is bound to it.
     * If another prefix is already mapped to the namespace, an error is logged.
     * The prefix is set here explicitly so that it is not auto generated.
     */
    static {
        // This runs after NAMESPACE_URI is set above. A failed or mismatching binding is only
        // logged. Class initialization still completes, and property names keep the fixed prefix.
        String namespacePrefix = NSPrefixToUriMap.getPrefixForUri(NAMESPACE_URI); //try to bind the same prefix to the given namespace
        if (namespacePrefix == null) {
            try {                
                NSPrefixToUriMap.bindPrefixToNamespace(NAMESPACE_PREFIX, NAMESPACE_URI);
            } catch (NSPrefixBindingException e) {
                LogUtil.traceCaughtException(LOCATION, e, Severity.ERROR);
                LogUtil.logException(
                    LOCATION,
                    new IllegalStateException("Register namespace prefix failed: prefix " +  NAMESPACE_PREFIX + " for namespace " + NAMESPACE_URI));
            }
        } else {
            //check if the existing prefix matches the fixed prefix
            if (! Util.preventTrailingColon(namespacePrefix).equals(NAMESPACE_PREFIX)) {
                // Reached only when the registered prefix differs even after a trailing colon is
                // stripped, so "XCM_CLIENT:" counts as a match.
                LogUtil.logException(
                    LOCATION, 
                    new IllegalStateException("Wrong namespace prefix was registered: prefix " 
                                            + namespacePrefix 
                                            + " for namespace " + NAMESPACE_URI));
            }
        }
    }
    
    private VfsXcmClientProperty(final String prop) {
        m_propertyNameSuffix = prop;
    }
  
    static String getNamespace() {
        return NAMESPACE_URI;
    }
    
    static String getNamespacePrefix() {
        return NAMESPACE_PREFIX;
    }
    
    /**
     * Example: WORKSPACE gives "XCM_CLIENT:workspace".
     */
    public String getCompletePropertyName() {
        return getNamespacePrefix() + ":" + getPropertyName();
    }
    
    public String getPropertyName() {
        return m_propertyNameSuffix;
    }
    
    private String m_propertyNameSuffix = null;
}
