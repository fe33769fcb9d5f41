/*
 * Wraps either a property read from a repository resource or one of its nested elements behind the
 * VFS property interface. Name, namespace, value and child lookups go to whichever of the two the
 * constructor set. The static getProperty looks up a single property by name; when the resource
 * has none, it builds a fresh property through the factory, splitting a "namespace:name" string at
 * its first colon. getProperties fetches several properties in one call and keys the wrappers by
 * qualified name in a sorted map. Each getChildren call builds new child wrappers that share the
 * parent's resource.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class VfsProperty implements IVfsProperty {

    /**
     * Each constructor sets exactly one of m_dvProperty and m_dvElement. The getters test
     * m_dvProperty first and otherwise use m_dvElement, so they assume one of the two is non-null.
     */
    IResource _dvResource;
    IProperty m_dvProperty;
    IElement m_dvElement;

    public IResource getDvResource()
    {
        return _dvResource;
    }

    VfsProperty(IResource dvResource, IProperty dvProperty)
    {
        _dvResource = dvResource;
        m_dvProperty = dvProperty;
    }

    /**
     * Used for child elements. It leaves m_dvProperty null, so every getter takes the element
     * branch.
     */
    VfsProperty(IResource dvResource, IElement dvProperty)
    {
        _dvResource = dvResource;
        m_dvElement = dvProperty;
    }

    /**
     * A shared empty array returned for leaf nodes, so no new array is allocated when there are no
     * children.
     */
    public static final IVfsProperty[] NO_PROPERTIES = new IVfsProperty[]{};

    public IVfsProperty[] getChildren()
    {
        if(!hasChildren())
            return NO_PROPERTIES;
        ArrayList children = new ArrayList();
        // Walks the sibling chain from the first child until getNext returns null. Each child is
        // wrapped as an element bound to the same resource.
        for(IElement child = m_dvProperty != null ? m_dvProperty.getFirstChild() : m_dvElement.getFirstChild(); child != null; child = child.getNext())
            children.add(new VfsProperty(_dvResource, child));

        return (IVfsProperty[])children.toArray(new IVfsProperty[children.size()]);
    }

    public String getName()
    {
        return m_dvProperty != null ? m_dvProperty.getName() : m_dvElement.getName();
    }

    public String getNamespace()
    {
        return m_dvProperty != null ? m_dvProperty.getNamespace() : m_dvElement.getNamespace();
    }

    public String getValue()
    {
        String value = m_dvProperty != null ? m_dvProperty.getValue() : m_dvElement.getValue();
        // A null value becomes an empty string, so callers of getValue never receive null.
        if(value == null)
            value = "";
        return value;
    }

    public boolean hasChildren()
    {
        return m_dvProperty != null ? m_dvProperty.getChildCount() > 0 : m_dvElement.getChildCount() > 0;
    }

    static IVfsProperty getProperty(IResource resource, String propertyName)
        throws VfsException
    {
        // A null resource yields null rather than an exception. A null or empty name is rejected
        // only when the resource is non-null.
        if(resource == null)
            return null;
        if(propertyName == null || propertyName.length() == 0)
            throw new IllegalArgumentException("propertyName must be non-null and contain 1+ characters.");
        try {
            IProperty dvProperty = resource.getProperty(propertyName);
            if(dvProperty == null) {
                String namespace;
                // Example: "DAV:getetag" gives indexOf 3 and nameStart 4, so the namespace is
                // "DAV" and the name is "getetag". "comment" gives indexOf -1 and nameStart 0, so
                // the default namespace "DAV" is used and the name stays whole.
                int nameStart = propertyName.indexOf(':') + 1;
                if(nameStart == 0) {
                    namespace = "DAV";
                } else {
                    namespace = propertyName.substring(0, nameStart - 1);
                    propertyName = propertyName.substring(nameStart);
                }
                // When the resource does not hold the property, a new property object from the
                // factory is wrapped, so callers still get a non-null wrapper.
                return new VfsProperty(resource, PropertyFactoryAccess.getFactory().createProperty(namespace, propertyName));
            } else {
                return new VfsProperty(resource, dvProperty);
            }
        } catch(VcmFailure vcmFailure) {
            throw new VfsException("Getting property failed.", vcmFailure);
        }
    }

    public static Map getProperties(IResource resource, String propertyNames[])
        throws VfsException
    {
        if(propertyNames == null)
            throw new IllegalArgumentException("propertyNames must be non-null.");
        // An empty request returns the shared immutable empty map without contacting the resource.
        // A null or empty result from a non-empty request is treated as failure.
        if(propertyNames.length == 0)
            return Collections.EMPTY_MAP;
        try {
            IProperty dvProperties[] = resource.getPropertySet(propertyNames);
            if(dvProperties == null || dvProperties.length == 0)
                throw new VfsException("Getting properties failed.");
            // A TreeMap orders entries by qualified name. Null entries in the result are skipped,
            // and for duplicate qualified names the last one wins.
            Map map = new TreeMap();
            for(int i = 0; i < dvProperties.length; i++) {
                IProperty dvProperty = dvProperties[i];
                if(dvProperty != null)
                    map.put(dvProperty.getQualifiedName(), new VfsProperty(resource, dvProperty));
            }

            return map;
        }
        catch(VcmFailure vcmFailure) {
            throw new VfsException("Getting properties failed.", vcmFailure);
        }
    }

    public String toString()
    {
        if(m_dvProperty != null)
            return m_dvProperty.getQualifiedName();
        if(m_dvElement != null)
            return m_dvElement.getQualifiedName();
        else
            return "<unknown property>";
    }

    /**
     * A null argument gives -2. Otherwise objects are ordered by their toString text, which is the
     * qualified name or the unknown-property placeholder.
     */
    public int compareTo(Object o)
    {
        if(o == null)
            return -2;
        else
            return toString().compareTo(o.toString());
    }
}
