package com.dranero.dtr.client.lib.vfs;

import java.util.Map;

/**
 * Read-only property access. A property key is the namespace followed directly by the name, with
 * no delimiter between them.
 */
public interface IVfsImmutablePropertySupport {

    /**
     * Returns an array of properties that describe this folder item. All
     * available properties are included, including the calculated ones.
     *
     * @return an array of IVfsProperty with namespace, name and value.
     */
    IVfsProperty[] getAllProperties() throws VfsException;

    /**
     * Returns a property.
     *
     * @param property the property to be retrieved. A property is denoted by
     *                 a string and contains of NAMESPACE + NAME (without delimeter).
     * @return the property
     */
    IVfsProperty getProperty(String property) throws VfsException;

    /**
     * Returns a map of requested properties.
     * To request properties of the folder item, each desired property
     * must be supplied in an array as an argument to this function.
     *
     * @param requestedProperties an array with property names
     * @return a Map with keys being the property names and values being the resolved property values
     */
    Map getProperties(String requestedProperties[]) throws VfsException;

    /**
     * Returns the URL of the folder item.
     */
    String getUrl() throws VfsException;

    /**
     * Returns the first level of child objects of this object directly below this object.
     *
     * @return the child objects
     */
    Object[] getChildrenObjects() throws VfsException;
}
