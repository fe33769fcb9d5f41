package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

/**
 * A merge version is a new version created to resolve a collision. This version serves as unified successor
 * of the active version and the colliding version within a workspace and can then be edited like
 * any other version.
 *
 */
public interface IVfsMergeVersion extends IVfsVersion {

    /**
     * Names accepted by setProperty. isPropertyModifiable checks a single name.
     */
    String[] getModifiablePropertyNames();
    
    /**
     * Indicates whether the property with the given name can be changed with
     * a call to <code>setProperty</code>.
     *
     * @param  property the name of the property to check
     * @return true if the property can be changed (i.e. a namespace and name can
     * be given to the <code>setProperty</code> method)
     */
    boolean isPropertyModifiable(String property);
    
    /**
     * Set a property of the versions' file item.
     * @see IVfsProperty
     *
     * @param property the property to be changed. A property is denoted by a string
     *                 and contains of NAMESPACE + NAME (without delimeter).
     * @param value the new value
     */
    void setProperty(String property, String value);
    
    /**
     * Add a property to the file item.
     * @see IVfsProperty
     *
     * @param name the property to be added.
     * @param value the value of the property
     */
    void addProperty(String name, String value);
    
    /**
     * Delete a property of the file item.
     *
     * @param property the property to be deleted.
     */
    void removeProperty(String property);
    
    /**
     * Local file of this merge version in the file service abstraction.
     */
    IVirtualFile getLocalFile();
}
