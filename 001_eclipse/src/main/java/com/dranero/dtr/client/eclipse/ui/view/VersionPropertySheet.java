/*
 * Supplies the Eclipse Properties view with read-only values for a single version object. Ten
 * descriptors, built once in a static initializer and shared by all instances, name the
 * properties, and getPropertyDescriptors hands out a new array copy of them. getPropertyValue
 * reads each value from the wrapped IVfsVersion when asked, answering null for unknown ids.
 * Failures while reading are logged and shown as "?".
 */
package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class VersionPropertySheet extends VfsObjectPropertySheet {
    /**
     * May be null, in which case every id yields null.
     */
    private IVfsVersion version;
    private static final Location LOCATION = Location
                                                .getLocation(VersionPropertySheet.class);
    /**
     * The ids "creationdate" and "creator" are paired with the last-modified labels below;
     * getPropertyValue answers them with the version's last modified date and its author.
     */
    private static final String P_ID_LASTMODIFIED = "creationdate";
    private static final String P_ID_LASTMODIFIER = "creator";
    private static final String P_ID_NAME = "name";
    private static final String P_ID_XCMOID = "oid";
    protected static final String P_ID_RESOURCETYPE = "resourcetype";
    private static final String P_ID_SEQUENCENO = "sequencenumber";
    private static final String P_ID_STATE = "state";
    private static final String P_ID_URL = "url";
    private static final String P_ID_WORKSPACE = "creationworkspace";
    private static final String P_ID_WORKSPACE_ID = "creationworkspaceid";
    private static final String P_LASTMODIFIED = "Last Modified";
    private static final String P_LASTMODIFIER = "Last Modifier";
    private static final String P_NAME = "Name";
    private static final String P_XCMOID = "Object ID";
    private static final String P_RESOURCETYPE = "Resource Type";
    private static final String P_SEQUENCENO = "Branch Sequence No.";
    private static final String P_STATE = "State";
    private static final String P_URL = "URL";
    private static final String P_WORKSPACE = "Creation Workspace";
    private static final String P_WORKSPACE_ID = "Creation Workspace ID";
    /**
     * The same words appear as literals in the state branch of getPropertyValue.
     */
    private static final String T_OPEN = "OPEN";
    private static final String T_CLOSED = "CLOSED";
    private static final String T_VIRTUAL = "VIRTUAL";
    /**
     * Same text as the literal returned when no creation workspace object is available.
     */
    private static final String NOT_AVAILABLE = "<Not Available>";
    /**
     * Filled only by the static initializer and not changed elsewhere in this class; all instances
     * read it.
     */
    private static ArrayList descriptors;
    public VersionPropertySheet(IVfsVersion version) {
        this.version = version;
    }

    /**
     * toArray copies into a new array on each call, so changes to that array do not reach the
     * shared list.
     */
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return (IPropertyDescriptor[]) descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
    }

    /**
     * Compares id with each known id in turn; with a version present, id must not be null because
     * equals is called on it.
     */
    public Object getPropertyValue(Object id) {
        if (version != null)
            try {
                if (id.equals(P_ID_LASTMODIFIED))
                    return Util.getGMTString(version.getLastModifiedDate());
                if (id.equals(P_ID_LASTMODIFIER))
                    return version.getAuthor();
                if (id.equals(P_ID_NAME))
                    return version.getDisplayName();
                if (id.equals(P_ID_XCMOID))
                    return version.getObjectID();
                // Constant text, not read from the version.
                if (id.equals(P_ID_RESOURCETYPE))
                    return "VERSION";
                // The branch sequence number is boxed as an Integer because the method returns
                // Object.
                if (id.equals(P_ID_SEQUENCENO))
                    return new Integer(version.getBranchSequenceNumber());
                // Builds the state from two flags: "OPEN" or "CLOSED", then "VIRTUAL" appended
                // with no separator. A closed virtual version shows "CLOSEDVIRTUAL", and an open
                // one that is not virtual shows "OPEN".
                if (id.equals(P_ID_STATE)) {
                    String state;
                    if (version.isOpen())
                        state = "OPEN";
                    else
                        state = "CLOSED";
                    if (version.isVirtual())
                        state = state.concat("VIRTUAL");
                    return state;
                }
                if (id.equals(P_ID_URL))
                    return version.getUrl();
                // The workspace name comes straight from the version, while the workspace id below
                // needs the workspace object itself.
                if (id.equals(P_ID_WORKSPACE))
                    return version.getCreatorWorkspaceName();
                if (id.equals(P_ID_WORKSPACE_ID)) {
                    // A version with no creator workspace object gets "<Not Available>" instead of
                    // null, so that row still shows text.
                    IVfsWorkspace creationWorkspace = version.getCreatorWorkspace();
                    if (creationWorkspace != null)
                        return creationWorkspace.getObjectID();
                    else
                        return "<Not Available>";
                }
            } catch (VfsException x) {
                // Logged, then "?" is shown in place of the value.
                LogUtil.logCaughtException(LOCATION, x);
                return "?";
            }
        return null;
    }

    static  {
        // Every descriptor is always-incompatible, so the Eclipse Properties view drops it when
        // several elements are selected, and each sits in the "DTR Info" category.
        descriptors = new ArrayList();
        PropertyDescriptor property = new PropertyDescriptor(P_ID_LASTMODIFIED, P_LASTMODIFIED);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_LASTMODIFIER, P_LASTMODIFIER);
        property.setAlwaysIncompatible(true);
        // Only last modifier, object ID and URL carry VfsObjectPropertySheet.FILTER as filter
        // flags here, so the view can filter those out.
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_NAME, P_NAME);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_XCMOID, P_XCMOID);
        property.setAlwaysIncompatible(true);
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_RESOURCETYPE, P_RESOURCETYPE);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_SEQUENCENO, P_SEQUENCENO);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_STATE, P_STATE);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_URL, P_URL);
        property.setAlwaysIncompatible(true);
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_WORKSPACE, P_WORKSPACE);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_WORKSPACE_ID, P_WORKSPACE_ID);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
    }
}
