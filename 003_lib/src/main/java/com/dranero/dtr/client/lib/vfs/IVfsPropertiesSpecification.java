package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VfsPropertiesSpecification;

    /** Properties specification is a set of specified properties for versioned
        storage. Even if the versioned storage does not recognize some
        properties which are specified in the properties specification,
        properties specifications stay unchanged. */
public interface IVfsPropertiesSpecification
{
    /**
     * Factory contract behind FACTORY. getPropertiesSpecification takes no arguments, so
     * properties are added afterwards with addProperty.
     */
    public static interface IVfsPropertiesSpecificationFactory
    {
        public IVfsPropertiesSpecification getPropertiesSpecification();
    }

    /**
     * Taken from VfsPropertiesSpecification when this interface is initialized. Callers obtain
     * specifications through it without referring to the implementation class.
     */
    public static final IVfsPropertiesSpecificationFactory FACTORY =
        VfsPropertiesSpecification.PROPERTIES_SPECIFICATION_FACTORY;

        /** Add the property with specified qualified property name.
            @param propertySpecification property specification
            to be added.
         */
    public void addProperty(
        IVfsPropertySpecification propertySpecification
    )
        throws VfsException;

        /** Remove the property with specified qualified property name.
            @param propertySpecification property specification
            to be removed.
         */
    public void removeProperty(
        IVfsPropertySpecification propertySpecification
    )
        throws VfsException;

        /** @return array of all specified properties. */
    public IVfsPropertySpecification[] getProperties()
        throws VfsException;

}
