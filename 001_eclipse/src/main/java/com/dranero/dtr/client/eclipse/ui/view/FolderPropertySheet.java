/*
 * Supplies the Eclipse property view with nine read-only rows for a folder item, among them name,
 * object ID, local and remote paths, resource type and state. It also serves as the base class
 * that FilePropertySheet extends. A static initializer builds the descriptor list once, and each
 * request copies it into a new array. The constructor reads the item's location state once and
 * stores three flags. getPropertyValue uses those flags to decide whether a path or server value
 * is shown plainly, shown in brackets, or left empty; a VfsException while reading is logged and
 * shown as "?".
 */
package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property sheet for folders
 */
public class FolderPropertySheet extends VfsObjectPropertySheet
{
    /**
     * Logging location for VfsExceptions caught in getPropertyValue.
     */
    private static final Location LOCATION =
        Location.getLocation(FolderPropertySheet.class);

    // the corresponding vfs object
    private IVfsActivityRecordedFolderItem m_folder;

    // object location
    protected boolean m_isLocalOnly;
    /**
     * These flags, together with m_isLocalOnly above, are protected so subclasses can read them
     * (FilePropertySheet uses m_isLocalOnly); all three are set once, in the constructor.
     */
    protected boolean m_isServerOnly;
    protected boolean m_isMounted;

    // some basic property names (just to keep the code readable)
    private static final String P_ID_LASTMODIFIED =
        "creationdate";
    private static final String P_ID_LASTMODIFIER =
        "creator";
    private static final String P_ID_NAME =
        "name";
    private static final String P_ID_XCMOID =
        "oid";
    private static final String P_ID_LOCALPATH =
        "localpath";
    private static final String P_ID_REMOTEPATH =
        "remotepath";
    private static final String P_ID_RESOURCETYPE =
        "resourcetype";
    private static final String P_ID_STATE =
        "state";
    private static final String P_ID_URL =
        "url";

    private static final String P_LASTMODIFIED =
        "Last Modified";
    private static final String P_LASTMODIFIER =
        "Last Modifier";
    private static final String P_NAME =
        "Name";
    private static final String P_XCMOID =
        "Object ID";
    private static final String P_LOCALPATH =
        "Path (local)";
    private static final String P_REMOTEPATH =
        "Path (remote)";
    private static final String P_RESOURCETYPE =
        "Resource Type";
    private static final String P_STATE =
        "State";
    private static final String P_URL =
        "URL";

    // the property descriptors for this object
    private static ArrayList descriptors = new ArrayList();

    /**
     * Runs once at class load; every instance shares these descriptor objects in this order, and
     * FilePropertySheet copies them into its own array.
     */
    static
    {

        PropertyDescriptor property = new PropertyDescriptor (P_ID_LASTMODIFIED, P_LASTMODIFIED);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_LASTMODIFIER, P_LASTMODIFIER);
        property.setAlwaysIncompatible(true);
        // Last modifier, object ID and URL carry the shared filter flags; every descriptor is
        // always-incompatible, so none of them appears when several objects are selected.
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_NAME, P_NAME);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_XCMOID, P_XCMOID);
        property.setAlwaysIncompatible(true);
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_LOCALPATH, P_LOCALPATH);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_REMOTEPATH, P_REMOTEPATH);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_RESOURCETYPE, P_RESOURCETYPE);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_STATE, P_STATE);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor (P_ID_URL, P_URL);
        property.setAlwaysIncompatible(true);
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);

    }

    // initializes a new property sheet for a given object
    public FolderPropertySheet(IVfsActivityRecordedFolderItem folder)
    {
        m_folder = folder;
        // The folder must be non-null, since its location state is read here. LOCAL_ONLY and
        // SERVER_ONLY each set one flag, and m_isMounted is true for every state except
        // NOT_MOUNTED. The state is read only once, so later changes aren't reflected until a new
        // sheet is built.
        m_isLocalOnly = m_folder.getLocationState ().equals (VfsFolderItemLocationState.LOCAL_ONLY);
        m_isServerOnly = m_folder.getLocationState ().equals (VfsFolderItemLocationState.SERVER_ONLY);
        m_isMounted = !m_folder.getLocationState ().equals (VfsFolderItemLocationState.NOT_MOUNTED);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyDescriptors()
     */
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        // Returns a new array on each call, so FilePropertySheet can copy it into its larger array
        // without touching this list.
        return (IPropertyDescriptor[])descriptors.toArray(
            new IPropertyDescriptor[descriptors.size()]);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
     */
    public Object getPropertyValue(Object id)
    {
        if(m_folder != null)
        {
            try
            {
                if (id.equals (P_ID_LASTMODIFIED))
                    return Util.getGMTString (m_folder.getLastModifiedDate());
                else if (id.equals (P_ID_LASTMODIFIER))
                {
                    // For a local-only item no author is requested, and the method ends with null.
                    if(!m_isLocalOnly)
                        return m_folder.getAuthor();
                }
                else if (id.equals (P_ID_NAME))
                    return m_folder.getName ();
                else if (id.equals (P_ID_XCMOID))
                    return m_folder.getObjectID ();
                else if (id.equals (P_ID_LOCALPATH))
                {
                    // There are three cases. An item that isn't server-only shows its local path,
                    // and a server-only item that is mounted shows the local path in brackets, as
                    // "[ path ]". A server-only item that isn't mounted gets null.
                    if(!m_isServerOnly)
                        return m_folder.getLocalPath ();
                    else if (m_isMounted)
                        return "[ " + m_folder.getLocalPath ()+" ]";
                }
                else if (id.equals (P_ID_REMOTEPATH))
                {
                    // A local-only item still shows its browse path, but inside brackets.
                    if(!m_isLocalOnly)
                        return m_folder.getBrowsePath ();
                    else
                        return "[ " + m_folder.getBrowsePath ()+" ]";
                }
                else if (id.equals (P_ID_RESOURCETYPE))
                    return m_folder.getCategory ().toString ();
                else if (id.equals (P_ID_STATE))
                {
                    // The row joins the two states: location text L with empty activity text gives
                    // just L, otherwise "L, A".
                    String locationState = m_folder.getLocationState ().toString ();
                    String activityState = m_folder.asActivityRecordedFolderItem().getActivityState ().toString ();
                    if (activityState.equals(""))
                        return locationState;
                    else
                        return locationState
                            + ", "
                            + activityState;
                }
                else if (id.equals (P_ID_URL))
                {
                    // The URL is requested only for items that are not local-only; local-only
                    // items get null.
                    if(!m_isLocalOnly)
                        return m_folder.getUrl ();
                }
            }
            catch (VfsException x)
            {
                // The exception is logged and "?" is shown instead of the exception propagating to
                // the caller.
                LogUtil.logCaughtException(LOCATION, x);
                return "?";
            }
        }
        // Reached for a null folder, an unknown id, or a known id whose condition above returned
        // nothing.
        return null;
    }

}
