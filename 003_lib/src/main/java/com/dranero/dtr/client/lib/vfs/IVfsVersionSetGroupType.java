package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.vfs.impl.VfsVersionSetGroupType;

       /**
    * Interface describes version set group type. Version set group type can
    * identifies version set group.
    * Each version set group type
    * contains namespace and type, which identify a version set group.
    */
public interface IVfsVersionSetGroupType
{
    /**
     * Factory contract behind FACTORY. Its method takes no arguments, so namespace and type are
     * filled in afterwards with setNamespace and setType.
     */
    public static interface IVfsVersionSetGroupTypeFactory
    {
        public IVfsVersionSetGroupType getVersionSetGroupType();
    }

    /**
     * Bound to VfsVersionSetGroupType.FACTORY. Namespace and type together identify a group type,
     * so the same type string in two namespaces names two different types.
     */
    public static final IVfsVersionSetGroupTypeFactory FACTORY =
        VfsVersionSetGroupType.FACTORY;

        /**
    * Specifies namespace for version set group type.
    * @param namespace namespace for version set group type. Namespace can be
    * used for grouping of types.
    */
    public void setNamespace( String namespace );

        /**
    * @return namespace for version set group type. Namespace can be
    * used for grouping of types.
    */
    public String getNamespace();

        /**
    * Specifies type of special version set group for given namespace.
    * @param vsGroupType the version set group type of version set group
    * for specified namespace. Type specifies some extra type of version set
    * group which has the specified namespace. Version set group is uniquely
    * identified by its namespace, its type and its name.
    */
    public void setType( String vsGroupType );

        /**
    * @return type of special version set group for given namespace.
    */
    public String getType();
}
