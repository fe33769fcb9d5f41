package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * This class represents the binding of the prefixes (as used by a document to qualify
 * property/element names) to a namespace URI.
 *  
 */
public class NSPrefixToUriBinding {
    public final String prefix;
    public final String[] prefixes; // prefixes[0] equals prefix
    public final String uri;

    NSPrefixToUriBinding(String prefix, String uri) {
        if (prefix == null || uri == null)
            throw new NullPointerException();
        this.prefix = prefix;
        this.prefixes = new String[]{prefix};
        this.uri = uri;        
    }
    
    /**
     * Binds several prefixes to the URI; the first prefix is used as the primary one.
     */
    NSPrefixToUriBinding(String[] prefixes, String uri) {
    	// An empty array throws ArrayIndexOutOfBoundsException at prefixes[0]. The array is stored
    	// as passed, so later changes by the caller show through prefixes.
    	if (prefixes == null || uri == null)
            throw new NullPointerException();
        this.prefix = prefixes[0];
        this.prefixes = prefixes;
        this.uri = uri;        
    }
    
 }
