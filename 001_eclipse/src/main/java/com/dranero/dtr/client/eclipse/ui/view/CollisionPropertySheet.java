/*
 * Shows the properties of an integration conflict in the Eclipse property view. A static
 * initializer builds nine read-only descriptors once, when the class loads. getPropertyDescriptors
 * hands out a fresh array copy of that list. getPropertyValue maps each descriptor id to the
 * matching getter on the wrapped collision, except the resource type row, which always shows the
 * fixed label T_COLLISION.
 */
package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property sheet for collisions
 */
public class CollisionPropertySheet extends VfsObjectPropertySheet 
{
    // the corresponding collision
    private IVfsIntegrateCollision m_collision;

    // some basic property names (just to keep the code readable)
    private static final String P_ID_RESOURCETYPE =
        "resourcetype";
    private static final String P_ID_CREATIONDATE =
        "creationdate";
    private static final String P_ID_CREATOR =
        "creator";
    private static final String P_ID_TYPE =
        "type";
    private static final String P_ID_URL =
        "url";
    private static final String P_ID_VERSIONNAME =
        "versionname";
    private static final String P_ID_WORKSPACE =
        "creationworkspace";
    private static final String P_ID_ACTIVE_VERSION =
        "activeversion";
    private static final String P_ID_COLLIDING_VERSION =
        "collidingversion";
    private static final String P_ID_ISN =
        "isn";

    private static final String P_RESOURCETYPE =
        "Resource Type";
    private static final String P_CREATIONDATE =
        "Creation Date";
    private static final String P_CREATOR =
        "Creator";
    private static final String P_TYPE =
        "Conflict Type";
    private static final String P_URL =
        "URL";
    private static final String P_WORKSPACE =
        "Workspace";
    private static final String P_ACTIVE_VERSION =
        "Active Version";
    private static final String P_COLLIDING_VERSION =
        "Conflicting Version";
    private static final String P_ISN =
        "Integration Sequence No.";

    /**
     * Labels for the three recognised collision types; a collision of any other type gets no value
     * in the type row.
     */
    private static final String T_PRED_SUCC =
        "Predecessor-Successor Conflict";
    private static final String T_NAME_CLASH =
        "Name Conflict";
    private static final String T_CYCLIC_MERGE =
        "Cyclic-Merge Conflict";
    
    /**
     * Constant resource type returned for every collision, whatever the collision's own data.
     */
    private static final String T_COLLISION =
        "INTEGRATION CONFLICT";

    // the property descriptors for this object
    private static ArrayList descriptors = new ArrayList();
    /**
     * Runs once at class load, so all instances share the same descriptor objects, held in the
     * order they are added here.
     */
    static
    {
    
        PropertyDescriptor property =
            new PropertyDescriptor (P_ID_TYPE, P_TYPE);
        // Every descriptor is marked always-incompatible, which keeps Eclipse from showing it when
        // several objects are selected together.
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_URL, P_URL);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property =
            new PropertyDescriptor (P_ID_WORKSPACE, P_WORKSPACE);
        property.setAlwaysIncompatible(true);
        // Workspace, creation date and creator carry the shared filter flags, so the view's filter
        // setting can hide them; the other six rows have no filter flags.
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_ACTIVE_VERSION, P_ACTIVE_VERSION);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property =
            new PropertyDescriptor (P_ID_COLLIDING_VERSION, P_COLLIDING_VERSION);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property =
            new PropertyDescriptor (P_ID_CREATIONDATE, P_CREATIONDATE);
        property.setAlwaysIncompatible(true);
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_CREATOR, P_CREATOR);
        property.setAlwaysIncompatible(true);
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_ISN, P_ISN);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_RESOURCETYPE, P_RESOURCETYPE);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);

    }

    // initializes a new property sheet for a given object
    public CollisionPropertySheet (IVfsIntegrateCollision collision)
    {
        // The collision must be non-null, because getPropertyValue dereferences it for every id it
        // recognises except the resource type.
        m_collision = collision;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyDescriptors()
     */
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        // A new array is built on each call, so a caller can change the result without touching
        // the shared static list.
        return (IPropertyDescriptor[])descriptors.toArray(
            new IPropertyDescriptor[descriptors.size()]);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
     */
    public Object getPropertyValue(Object id)
    {
        // Ids are compared with equals, so the id itself must not be null.
        if (id.equals (P_ID_TYPE))
        {
            String type = null;
            // getCollisionType is called again for each comparison. Example: a NAME_CLASH
            // collision fails the first test, matches the second and yields "Name Conflict".
            if(m_collision.getCollisionType () == VfsCollisionType.PRED_SUCC)
                type = T_PRED_SUCC;
            else if(m_collision.getCollisionType () == VfsCollisionType.NAME_CLASH)
                type = T_NAME_CLASH;
            else if(m_collision.getCollisionType () == VfsCollisionType.CYCLIC_MERGE)
                type = T_CYCLIC_MERGE;
            // Stays null if the type matched none of the three constants, leaving the row empty.
            return type;
        }
        else if (id.equals (P_ID_URL))
            return m_collision.getPath();
         else if (id.equals (P_ID_WORKSPACE))
            return m_collision.getWorkspacePath ();
        else if (id.equals (P_ID_ACTIVE_VERSION))
            return m_collision.getActiveVersionDescription ();
        else if (id.equals (P_ID_COLLIDING_VERSION))
            return m_collision.getCollidingVersionDescription ();
        else if (id.equals (P_ID_CREATIONDATE))
            return Util.getGMTString (m_collision.getCreationDate ());
        else if (id.equals (P_ID_CREATOR))
            return m_collision.getCreator ();
        else if (id.equals (P_ID_ISN))
            return m_collision.getIntegrationSequenceNumber ();
        else if (id.equals (P_ID_RESOURCETYPE))
            return T_COLLISION;
        else
            return null;
    }

}
