package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VfsPropertiesSpecification;

    /** Property specification - a pair
        {@link IVfsPropertySpecification#getNamespace()} and
        {@link IVfsPropertySpecification#getPropertyName()} which is used to
        set or retrieve properties of VFS. */
public interface IVfsPropertySpecification
{
    /**
     * Factory contract behind FACTORY. Its method takes no arguments, so namespace and property
     * name are set afterwards through the setters.
     */
    public static interface IVfsPropertySpecificationFactory
    {
        public IVfsPropertySpecification getPropertySpecification();
    }

    /**
     * Taken from the nested PropertySpecification class of VfsPropertiesSpecification rather than
     * from a class of its own.
     */
    public static final IVfsPropertySpecificationFactory FACTORY =
        VfsPropertiesSpecification.PropertySpecification.PROPERTY_SPECIFICATION_FACTORY;

        /** Set namespace for property.
            @param namespace namespace for property.
         */
    public void setNamespace( String namespace );

        /** @return namespace for property. */
    public String getNamespace();

        /** Set name of property */
    public void setPropertyName( String propertyName );

        /** @return name of property */
    public String getPropertyName();

        /** @return qualified property name. */
    public String getQualifiedPropertyName();

}
