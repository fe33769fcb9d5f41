package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

import java.util.LinkedList;

/**
 * Collects options used in the calls for selecting resources. The default settings are: DEPTH_0, noProperties,
 * no/showDeleted, no/HideFolders, no name/pathPattern.
 */
public class SelectResourcesOption {

    /**
     * Attribute to collect data of the resource and direct children
     */
    public static final int DEPTH_1 = 1;
    /**
     * Attribute to collect data of the resource
     */
    public static final int DEPTH_0 = 0;
    /**
     * Attribute to collect complete sub-tree of a collection.
     */
    public static final int DEPTH_INFINITY = 2;

    /**
     * Defaults: depth 0, showDeleted true, propertiesOnly and hideFolders false, no patterns and
     * no property list.
     */
    private int depth = DEPTH_0;

    private boolean propertiesOnly = false;
    private boolean showDeleted = true;
    private boolean hideFolders = false;

    private String pathPattern = null;
    private String namePattern = null;

    private LinkedList properties = null;

    /**
     * Returns null when no property list was set. An empty array means a list was set but holds
     * nothing. Each call returns a new copy.
     */
    public String[] getProperties() {
        if (properties != null) {
            return (String[]) properties.toArray(new String[properties.size()]);
        } else {
            return null;
        }
    }

    public boolean isShowDeleted() {
        return showDeleted;
    }

    public boolean isPropertiesOnly() {
        return propertiesOnly;
    }

    /**
     * Same effect as setProperties(String[]).
     */
    public void selectProperties(String strings[]) {
        setProperties(strings);
    }

    public void setShowDeleted(boolean b) {
        this.showDeleted = b;
    }

    public void setPropertiesOnly(boolean b) {
        this.propertiesOnly = b;
    }

    /**
     * 
     * @return the depth
     */
    public int getDepth() {
        return this.depth;
    }

    /**
     * 
     * @param d the depth to set
     */
    public void setDepth(int d) {
        // Only the three DEPTH constants are accepted. Any other value, such as 3 or -1, throws
        // and leaves the current depth unchanged.
        if (SelectResourcesOption.DEPTH_0 == d || SelectResourcesOption.DEPTH_1 == d
                || SelectResourcesOption.DEPTH_INFINITY == d) {
            this.depth = d;
        } else {
            throw new IllegalArgumentException("invalid depth settings: " + d);
        }
    }

    public void setProperties(String[] props) {
        // A null argument keeps the previous list. A non-null one replaces it, so an empty array
        // gives an empty list rather than none.
        if (props != null) {
            this.properties = new LinkedList();
            for (int i = 0; i < props.length; i++) {
                this.properties.add(props[i]);
            }
        }
    }

    public void setProperties(PropertyNameDef[] props) {
        if (props != null) {
            this.properties = new LinkedList();
            for (int i = 0; i < props.length; i++) {
                // Each definition contributes its qualified name; a null element throws a
                // NullPointerException.
                this.properties.add(props[i].qualifiedName);
            }
        }
    }

    /**
     * Extends the a list of properties to be presented selected resources.
     * 
     * @param prop the property
     */
    public void addProperty(String prop) {
        // Creates the list on demand and appends, duplicates included. A later setProperties call
        // with a non-null array discards what was added here.
        if (this.properties == null) {
            this.properties = new LinkedList();
        }
        this.properties.add(prop);
    }

    /**
     * Extends the a list of properties to be presented selected resources.
     * 
     * @param prop the property
     */
    public void addProperty(PropertyNameDef prop) {
        this.addProperty(prop.qualifiedName);

    }

    /**
     * Specifies that only files will be presented even if sub-collections matching the pattern are present.
     */
    public void setHideFolders(boolean b) {
        this.hideFolders = b;
    }

    public boolean isHideFoldersSet() {
        return this.hideFolders;
    }

    /**
     * Sets a pattern for resource selection. Basic wildcards ("*" and "?") are allowed in the name pattern only. No
     * wildcards ("*" or "?") are allowed in the prefix of the path pattern. Wildcards and separators ("/") are allowed
     * in the remaining suffix of the path pattern. It is legal to leave out the whole path pattern, but not the name
     * pattern.
     * 
     * @param prefix path prefix of the pattern
     * @param remaining part of the pattern
     */
    public void setPattern(String prefix, String remaining) {
        // Both parts are stored as given, with no wildcard check, and null is accepted.
        this.pathPattern = prefix;
        this.namePattern = remaining;
    }

    /**
     * @return the pathPattern
     */
    public String getPathPattern() {
        return this.pathPattern;
    }

    /**
     * @return the namePattern
     */
    public String getNamePattern() {
        return this.namePattern;
    }
}
