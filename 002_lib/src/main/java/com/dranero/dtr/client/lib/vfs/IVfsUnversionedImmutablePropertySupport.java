package com.dranero.dtr.client.lib.vfs;

/**
 * Both methods throw VfsException, unlike the matching methods of IVfsMergeVersion.
 */
public interface IVfsUnversionedImmutablePropertySupport {

    /**
     * Set a property of the file item.
     * @see IVfsProperty
     *
     * @param propertyLocalName the property to be changed.
     * @param value the new value
     */
    void setProperty(String propertyLocalName, String value) throws VfsException;

    /**
     * Delete a property of the file item.
     *
     * @param propertyName the property to be deleted.
     */
    void removeProperty(String propertyName) throws VfsException;
    
}
