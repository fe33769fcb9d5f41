package com.dranero.dtr.client.lib.deltavlib.xcm;

/** 
 * <p> 
 * This class describes the options being passed to the select resources method. 
 * </p>
 */
public class SelectResourcesOption {

    /**
     * Selects files without collections
     */
    public static final int DEPTH_0 = 0;

    /**
     * Selects files and collections of the same collection level. 
     * The children of a sub-level will be selected either. 
     */
    public static final int DEPTH_1 = 1;

    /**
     * Selects all files and collections under the given scope 
     */
    public static final int DEPTH_INFINITY = 2;


    /**
     * What is the depth of the search
     */
    private int depth = DEPTH_0; // default

    /**
     * Return the property values as strings in parsable XML format, if true.
     * default is false
     */
    private boolean propertiesOnly = false;

    /**
     * Include resources which already have been marked as deleted, if any.
     * - if depth is not "0" and true so deep (if the resources has existed before).
     * - if depth is not "0" and false do not include deleted children
     * default is true
     */
    private boolean showDeleted = true;

    /**
     * Which properties should be returned
     */
    private String[] properties;

    /**
     * Get the property names, which should be returned
     * @return array of property names. If array length is zero, all values will be shown
     */
    public String[] getProperties() {
        // This is null until selectProperties or setProperties is called. The stored array is
        // returned as is, not copied.
        return properties;
    }

    /**
     * Check the flag, whether deleted resources should be returned by selectResources
     * @return true if deleted resources will be present in result
     *         false if no deleted resources will be present in result
     */
    public boolean isShowDeleted() {
        // Defaults to true, so deleted resources are included unless this is switched off.
        return showDeleted;
    }

    /**
     * Check the flag, whether a selectResources property call should return only parseable values
     * @return true call returns only values
     *         false call returns values and standard values with attributes.
     */
    public boolean isPropertiesOnly() {
        return propertiesOnly;
    }

    /**
     * Set the property names, which should be returned
     * @param strings array of property names. If array is null, all values will be shown
     */
    public void selectProperties(final String[] strings) {
        // Same field as setProperties. The caller's array is kept by reference, so later changes
        // to it are seen here.
        properties = strings;
    }

    /**
     * <P>
     * Set the flag, whether the selectResources call should include deleted resources, if these
     * where present in the server.
     * @param b set the flag
     */
    public void setShowDeleted(final boolean b) {
        showDeleted = b;
    }

    /**
     * <P>
     * Set the flag, whether the selectResources property call should return only parseable values,
     * or all possible values with attributes and element names
     * @param b set the flag
     */
    public void setPropertiesOnly(final boolean b) {
        propertiesOnly = b;
    }

    /**
     * @return depth the depth of the search, can be DEPTH_0, DEPTH_1, DEPTH_INFINITY
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @param depthVal the depth to set, can be
     * <pre>DEPTH_0
     * DEPTH_1,
     * DEPTH_INFINITY
     * </pre>
     * @throws IllegalArgumentException if the value is invalid
     */
    public void setDepth(int depthVal) {
		// Accepts only the literals 0, 1 and 2, matching DEPTH_0, DEPTH_1 and DEPTH_INFINITY. If
		// those constants change, this check must change with them. For example, setDepth(3)
		// throws and the previous depth stays in place.
		if(0 == depthVal || 1 == depthVal || 2 == depthVal) {        
			depth = depthVal;
		} else {
			throw new IllegalArgumentException("invalid depth settings: "+ depthVal);
		}
    }

    /**
     * Selects a set of properties that will be returned with the select result.
     * @param strings a set of properties
     */
    public void setProperties(final String[] strings) {
        properties = strings;
    }
    
}
