/*
 * Supplies the Eclipse Properties view with read-only values for one activity. A static list of
 * ten descriptors under the category "DTR Info" is built once when the class loads and shared by
 * every instance. getPropertyDescriptors hands out a new array copy of that list, and the view
 * then asks getPropertyValue for each id. Values are read from the wrapped IVfsActivity on every
 * call, so a changed activity shows new values the next time the view asks.
 */
package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class OpenActivityPropertySheet extends VfsObjectPropertySheet {
    /**
     * The activity whose values are shown; when it is null, getPropertyValue answers null for
     * every id without touching the id.
     */
    private IVfsActivity m_activity;
    private static final Location LOCATION = Location
                                                .getLocation(OpenActivityPropertySheet.class);
    /**
     * Text appended to the state value when a closed activity carries a non-blank propagation
     * request id.
     */
    private static final String PROP_VALUE_PROPAGATION_STATE = "RELEASED_FOR_PROPAGATION";
    /**
     * Name of the activity property read by the state branch; only whether its value is non-blank
     * matters there, not what the value says.
     */
    protected static final String PROP_NAME_PROPAGATION_STATE = "XCM:propagation-request-id";
    /**
     * Ids shared between the descriptors and getPropertyValue; each descriptor built below pairs
     * one of these ids with the matching display label declared after them.
     */
    private static final String P_ID_ACTUALNAME = "actualname";
    private static final String P_ID_AUTHOR = "author";
    private static final String P_ID_CREATIONDATE = "creationdate";
    private static final String P_ID_DESCRIPTION = "description";
    private static final String P_ID_NAME = "name";
    private static final String P_ID_XCMOID = "oid";
    private static final String P_ID_RESOURCETYPE = "resourcetype";
    private static final String P_ID_STATE = "state";
    private static final String P_ID_URL = "url";
    private static final String P_ID_WORKSPACE = "workspace";
    private static final String P_ACTUALNAME = "Actual Name";
    private static final String P_AUTHOR = "Author";
    private static final String P_CREATIONDATE = "Creation Date";
    private static final String P_DESCRIPTION = "Description";
    private static final String P_NAME = "Display Name";
    private static final String P_XCMOID = "Object ID";
    private static final String P_RESOURCETYPE = "Resource Type";
    private static final String P_STATE = "State";
    private static final String P_URL = "URL";
    private static final String P_WORKSPACE = "Creation Workspace";
    /**
     * Filled only by the static initializer below and not changed by anything else in this class;
     * all instances read the same list.
     */
    private static ArrayList descriptors;
    public OpenActivityPropertySheet(IVfsActivity item) {
        m_activity = item;
    }

    /**
     * toArray copies into a new array on each call, so changes a caller makes to the array do not
     * reach the shared list, though the descriptor objects themselves are shared.
     */
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return (IPropertyDescriptor[]) descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
    }

    /**
     * Compares id with each known id in turn and returns the first match; with an activity
     * present, id must not be null because equals is called on it. Unknown ids yield null.
     */
    public Object getPropertyValue(Object id) {
        if (m_activity != null)
            try {
                if (id.equals(P_ID_ACTUALNAME))
                    return m_activity.getName();
                if (id.equals(P_ID_AUTHOR))
                    return m_activity.getAuthor();
                // Dates are turned into text by Util.getGMTString before they reach the view.
                if (id.equals(P_ID_CREATIONDATE))
                    return Util.getGMTString(m_activity.getCreationDate());
                if (id.equals(P_ID_DESCRIPTION))
                    return m_activity.getDescription();
                if (id.equals(P_ID_NAME))
                    return m_activity.getDisplayName();
                if (id.equals(P_ID_XCMOID))
                    return m_activity.getObjectID();
                // Constant text, not read from the activity.
                if (id.equals(P_ID_RESOURCETYPE))
                    return "ACTIVITY";
                // Starts from the text of the activity's state, and only a closed activity is
                // checked for a propagation request id. If the state text is S and the property
                // value is non-blank, the result is "S, RELEASED_FOR_PROPAGATION"; a null, empty
                // or all-space value leaves S unchanged.
                if (id.equals(P_ID_STATE)) {
                    String state = m_activity.getState().toString();
                    if (!m_activity.isOpen()) {
                        String value = m_activity.getProperty(PROP_NAME_PROPAGATION_STATE).getValue();
                        if (value != null && value.trim().length() > 0)
                            state = (new StringBuffer()).append(state).append(", ").append(PROP_VALUE_PROPAGATION_STATE).toString();
                    }
                    return state;
                }
                if (id.equals(P_ID_URL))
                    return m_activity.getUrl();
                // Prefers the browse path of the activity's workspace; a closed activity with no
                // workspace object falls back to its workspace URL in brackets, so URL u shows as
                // "[ u ]".
                if (id.equals(P_ID_WORKSPACE))
                    if (m_activity.isOpen())
                        return m_activity.getWorkspace().getBrowsePath();
                    else if (m_activity.getWorkspace() != null)
                        return m_activity.getWorkspace().getBrowsePath();
                    else
                        return (new StringBuffer()).append("[ ").append(m_activity.getWorkspaceUrl()).append(" ]").toString();
            } catch (VfsException x) {
                LogUtil.logCaughtException(LOCATION, x);
                return "?";
            }
        // Reached for a null activity and for any id that none of the branches above knows.
        return null;
    }

    static  {
        // Every descriptor is marked always-incompatible, which keeps the Eclipse Properties view
        // from showing it when several elements are selected at once, and each is filed under "DTR
        // Info".
        descriptors = new ArrayList();
        PropertyDescriptor property = new PropertyDescriptor(P_ID_ACTUALNAME, P_ACTUALNAME);
        property.setAlwaysIncompatible(true);
        // Actual name, creation date, description, object ID and URL also carry
        // VfsObjectPropertySheet.FILTER as filter flags, so the view can filter them out; the
        // other five have no filter flags.
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_AUTHOR, P_AUTHOR);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_CREATIONDATE, P_CREATIONDATE);
        property.setAlwaysIncompatible(true);
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_DESCRIPTION, P_DESCRIPTION);
        property.setAlwaysIncompatible(true);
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
    }
}
