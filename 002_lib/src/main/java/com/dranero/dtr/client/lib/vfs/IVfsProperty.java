package com.dranero.dtr.client.lib.vfs;

/**
 * Generic file property object. Supports
 * inner properties and namespaces.
 */
public interface IVfsProperty extends Comparable {

    /**
     * Gets the namespace of this property.
     *
     * @return the namespace or null
     */
    String getNamespace();

    /**
     * Gets the name of this property.
     *
     * @return the name of this property
     */
    String getName();

    /**
     * Gets the value of this property. If this property has 
     * children the the value might be null.
     *
     * @return the value of this property
     * @see {@link #getChildren()}, {@link #hasChildren()}
     */
    String getValue();
    
    /**
     * Checks whether this property has children.
     *
     * @return whether this property has children
     */
    boolean hasChildren();
    
    /**
     * Gets the child {@link IVfsProperty} objects, if children are available.
     * @return the children or an empty array if no children available
     */
    IVfsProperty[] getChildren();

}
