/*
 * Extends the open-activity property sheet with two more rows for a closed activity: the checkin
 * date and the propagation request ID. Its descriptor array is the parent's list followed by these
 * two rows. The array is built on the first request and cached in a static field that every
 * instance shares. Each value is first looked up through the parent class, and only a null result
 * there lets the two extra ids be tried. A VfsException from the activity is logged and shown as
 * "?".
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

/**
 * Property sheet for closed activities
 */
public class ClosedActivityPropertySheet extends OpenActivityPropertySheet
{

    /**
     * Logging location used when a VfsException is caught while reading one of the extra values.
     */
    private static final Location LOCATION =
        Location.getLocation(ClosedActivityPropertySheet.class);

    // the corresponding vfs object
    private IVfsActivity m_activity;

    // the property descriptors for this object
    private static IPropertyDescriptor[] closedActivityDescriptors;

    // some basic property names (just to keep the code readable)
    private static final String P_ID_CHECKEDINDATE =
        "checkindate";
    private static final String P_ID_PROPAGREQUESTID =
        "propagationrequestid";

    private static final String P_CHECKEDINDATE =
        "Checkin Date";
    private static final String P_PROPAGREQUESTID =
        "Propagation Request ID";

    // initializes a new property sheet for a given object
    public ClosedActivityPropertySheet(IVfsActivity act)
    {
        super(act);
        // Kept here as well, so the two extra properties can be read directly from the activity
        // rather than through the parent class.
        m_activity = act;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyDescriptors()
     */
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        // The first call, from any instance, builds the combined array; every later call returns
        // that same cached array.
        if(closedActivityDescriptors == null)
            initClosedActivityDescriptors();
        return closedActivityDescriptors;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
     */
    public Object getPropertyValue(Object id)
    {
        if(m_activity != null)
        {
            // The parent is asked first, so any id it answers with a non-null value takes
            // precedence over the two ids below.
            Object value = super.getPropertyValue(id);
            if(value != null)
                return value;
            try
            {
                // Ids are compared with equals, so a null id would fail here rather than fall
                // through to null.
                if(id.equals (P_ID_CHECKEDINDATE))
                    return Util.getGMTString (m_activity.getCheckedInDate());
                else if(id.equals (P_ID_PROPAGREQUESTID))
                    return getRemotePropertyValue(m_activity, "XCM:propagation-request-id");
            }
            catch (VfsException x) {
                // The failure is logged and "?" is displayed instead of the exception propagating
                // to the caller.
                LogUtil.logCaughtException(LOCATION, x);
                return "?";
            }
        }
        // Reached when there is no activity or the id is neither of the two extra ones.
        return null;
    }

    private void initClosedActivityDescriptors()
    {
        IPropertyDescriptor[] activityDescriptors = super.getPropertyDescriptors();
        int superLength = activityDescriptors.length;
        IPropertyDescriptor[] additionalDescriptors = getClosedActivityDescriptors();
        // Example: if the parent supplies 6 descriptors, the new array holds 8, with the parent's
        // at indexes 0 to 5 and the checkin date and propagation request ID at 6 and 7.
        closedActivityDescriptors = new IPropertyDescriptor[superLength + additionalDescriptors.length];
        System.arraycopy(activityDescriptors, 0, closedActivityDescriptors, 0, superLength);
        System.arraycopy(additionalDescriptors, 0, closedActivityDescriptors, superLength, additionalDescriptors.length);
    }

    // returns the vector of property descriptors for this object
    private static IPropertyDescriptor[] getClosedActivityDescriptors()
    {
        ArrayList additions = new ArrayList();

        PropertyDescriptor property = new PropertyDescriptor (P_ID_CHECKEDINDATE, P_CHECKEDINDATE);
        // Always-incompatible tells the Eclipse property sheet not to show this row when several
        // objects are selected at once.
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        additions.add(property);

        property = new PropertyDescriptor (P_ID_PROPAGREQUESTID, P_PROPAGREQUESTID);
        property.setAlwaysIncompatible(true);
        // Only the propagation request ID carries the shared filter flags, so the view's filter
        // setting can hide it while the checkin date stays visible.
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        additions.add(property);

        return (IPropertyDescriptor[])additions.toArray(new IPropertyDescriptor[additions.size()]);

    }

}
