/*
 * Supplies the Eclipse Properties view with read-only values for a folder-like item, which may be
 * a workspace, a workspace folder or another generic folder. The constructor works out once, from
 * the item's location state, three flags: local only, server only and mounted. getPropertyValue
 * uses those flags to choose how the local path is shown. A static list of eight descriptors,
 * shared by all instances, tells the view which ids to ask for, and each value is read from the
 * item at call time.
 */
package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class RootFolderPropertySheet extends VfsObjectPropertySheet {
    /**
     * Held as Object; only an IVfsGenericFolder produces property values, and any other item
     * yields null for every id.
     */
    private Object m_item;
    /**
     * Set by the constructor; all three flags stay false when the item is not an IVfsFolderItem.
     */
    protected boolean m_isLocalOnly;
    protected boolean m_isServerOnly;
    protected boolean m_isMounted;
    private static final Location LOCATION = Location
                                                .getLocation(RootFolderPropertySheet.class);
    private static final String P_ID_CREATIONDATE = "creationdate";
    private static final String P_ID_CREATOR = "creator";
    private static final String P_ID_NAME = "name";
    private static final String P_ID_XCMOID = "oid";
    private static final String P_ID_LOCALPATH = "localpath";
    private static final String P_ID_REMOTEPATH = "remotepath";
    private static final String P_ID_RESOURCETYPE = "resourcetype";
    private static final String P_ID_URL = "url";
    private static final String P_CREATIONDATE = "Creation Date";
    private static final String P_CREATOR = "Creator";
    private static final String P_NAME = "Name";
    private static final String P_XCMOID = "Object ID";
    private static final String P_LOCALPATH = "Path (local)";
    private static final String P_REMOTEPATH = "Path (remote)";
    private static final String P_RESOURCETYPE = "Resource Type";
    private static final String P_URL = "URL";
    private static ArrayList descriptors;
    public RootFolderPropertySheet(Object item) {
        m_isLocalOnly = false;
        m_isServerOnly = false;
        m_isMounted = false;
        m_item = item;
        // Each flag compares the item's location state with one constant. m_isMounted holds for
        // every state other than NOT_MOUNTED, so a LOCAL_ONLY or SERVER_ONLY item also counts as
        // mounted.
        if (item instanceof IVfsFolderItem) {
            m_isLocalOnly = ((IVfsFolderItem) item).getLocationState().equals(VfsFolderItemLocationState.LOCAL_ONLY);
            m_isServerOnly = ((IVfsFolderItem) item).getLocationState().equals(VfsFolderItemLocationState.SERVER_ONLY);
            m_isMounted = !((IVfsFolderItem) item).getLocationState().equals(VfsFolderItemLocationState.NOT_MOUNTED);
        }
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        return (IPropertyDescriptor[]) descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
    }

    /**
     * When the item is a generic folder, id must not be null because equals is called on it;
     * unknown ids and non-folder items return null.
     */
    public Object getPropertyValue(Object id) {
        if (m_item != null && (m_item instanceof IVfsGenericFolder)) {
            IVfsGenericFolder folderItem = (IVfsGenericFolder) m_item;
            // A VfsException from any getter is logged and shown as "?" in place of the value.
            try {
                // Creation date and creator exist only on workspace folders and workspaces. For
                // other folder kinds neither inner test matches and none of the later checks
                // matches this id either, so the method returns null.
                if (id.equals(P_ID_CREATIONDATE)) {
                    if (folderItem instanceof IVfsWorkspaceFolder)
                        return Util.getGMTString(((IVfsWorkspaceFolder) folderItem).getCreationDate());
                    if (folderItem instanceof IVfsWorkspace)
                        return Util.getGMTString(((IVfsWorkspace) folderItem).getCreationDate());
                } else
                if (id.equals(P_ID_CREATOR)) {
                    if (folderItem instanceof IVfsWorkspaceFolder)
                        return ((IVfsWorkspaceFolder) folderItem).getCreatorName();
                    if (folderItem instanceof IVfsWorkspace)
                        return ((IVfsWorkspace) folderItem).getCreatorName();
                } else
                if (id.equals(P_ID_NAME))
                    return folderItem.getName();
                if (id.equals(P_ID_XCMOID))
                    return folderItem.getObjectID();
                // An item not flagged as server-only returns its local path as is. A SERVER_ONLY
                // item also had m_isMounted set by the constructor, so it returns the local path
                // in brackets, e.g. "[ p ]" for path p.
                if (id.equals(P_ID_LOCALPATH)) {
                    if (!m_isServerOnly)
                        return folderItem.getLocalPath();
                    if (m_isMounted)
                        return (new StringBuffer()).append("[ ").append(folderItem.getLocalPath()).append(" ]").toString();
                } else
                if (id.equals(P_ID_REMOTEPATH))
                    return folderItem.getBrowsePath();
                // The text of the folder's category, so the value varies with the folder kind
                // rather than being a fixed word.
                if (id.equals(P_ID_RESOURCETYPE))
                    return folderItem.getCategory().toString();
                if (id.equals(P_ID_URL))
                    return folderItem.getUrl();
            } catch (VfsException x) {
                LogUtil.logCaughtException(LOCATION, x);
                return "?";
            }
        }
        return null;
    }

    static  {
        // Every descriptor is marked always-incompatible, hiding it in the Eclipse Properties view
        // when several elements are selected, and each is grouped under "DTR Info".
        descriptors = new ArrayList();
        PropertyDescriptor property = new PropertyDescriptor(P_ID_CREATIONDATE, P_CREATIONDATE);
        property.setAlwaysIncompatible(true);
        // Creation date, creator, object ID and URL also carry VfsObjectPropertySheet.FILTER as
        // filter flags, so the view can filter them out; name, both paths and resource type have
        // none.
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_CREATOR, P_CREATOR);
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
        property = new PropertyDescriptor(P_ID_LOCALPATH, P_LOCALPATH);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_REMOTEPATH, P_REMOTEPATH);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_RESOURCETYPE, P_RESOURCETYPE);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        descriptors.add(property);
        property = new PropertyDescriptor(P_ID_URL, P_URL);
        property.setAlwaysIncompatible(true);
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        descriptors.add(property);
    }
}
