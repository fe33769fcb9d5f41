/*
 * Holds an ordered list of property specifications, each a namespace and a name. Factories exposed
 * as constants hand out new empty instances. getProperties copies the list into an array, and
 * PropertySpecification joins namespace and name into a qualified name.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsPropertiesSpecification;
import com.dranero.dtr.client.lib.vfs.IVfsPropertySpecification;

import java.util.LinkedList;
import java.util.List;

public class VfsPropertiesSpecification implements IVfsPropertiesSpecification {

    public static final IVfsPropertiesSpecificationFactory PROPERTIES_SPECIFICATION_FACTORY = new VfsPropertiesSpecificationFactory();

    private static class VfsPropertiesSpecificationFactory implements IVfsPropertiesSpecificationFactory {
        public IVfsPropertiesSpecification getPropertiesSpecification() {
            return new VfsPropertiesSpecification();
        }
    }

    private List properties;

    public VfsPropertiesSpecification() {
        // A linked list keeps insertion order and allows duplicates, and removeProperty drops only
        // the first equal entry.
        properties = new LinkedList();
    }

    public void addProperty(IVfsPropertySpecification property) {
        properties.add(property);
    }

    public void removeProperty(IVfsPropertySpecification property) {
        properties.remove(property);
    }

    public IVfsPropertySpecification[] getProperties() {
        // Fills the array from the last index down to zero, keeping list order; with three entries
        // it sets ret[2], ret[1], then ret[0], and an empty list gives an empty array.
        int i = properties.size();
        IVfsPropertySpecification[] ret = new IVfsPropertySpecification[i];
        while (i > 0) {
            --i;
            ret[i] = (IVfsPropertySpecification)properties.get(i);
        }
        return ret;
    }

    public static class PropertySpecification implements IVfsPropertySpecification {
        public static final IVfsPropertySpecificationFactory PROPERTY_SPECIFICATION_FACTORY = new VfsPropertySpecificationFactory();

        private static class VfsPropertySpecificationFactory implements IVfsPropertySpecificationFactory {
            public IVfsPropertySpecification getPropertySpecification() {
                return new PropertySpecification();
            }
        }

        private String namespace;
        private String name;

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getNamespace() {
            return namespace;
        }

        public void setPropertyName(String name) {
            this.name = name;
        }

        public String getPropertyName() {
            return name;
        }

        public String getQualifiedPropertyName() {
            // Without a namespace the bare name is returned; namespace "ns" with name "size" gives
            // "ns:size", and a null name with a namespace gives "ns:null".
            return namespace == null ? name : new StringBuffer().append(namespace).append(":").append(name).toString();
        }

    }

}
