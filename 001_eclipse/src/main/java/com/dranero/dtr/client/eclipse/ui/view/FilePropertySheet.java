/*
 * Extends the folder property sheet with four file-only rows: content type, branch sequence
 * numbers, size, and who else has the file checked out. The descriptor array is the folder's list
 * followed by these four rows. It is built on the first request and cached in a static field
 * shared by all instances. Each value is first looked up through FolderPropertySheet, and only a
 * null result there lets the file ids be tried. The folder's m_isLocalOnly flag is used to skip
 * server data for files that exist only locally, and a VfsException is logged and shown as "?".
 */
package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property sheet for files
 */
public class FilePropertySheet extends FolderPropertySheet
{
    /**
     * Logging location for VfsExceptions caught while reading file values.
     */
    private static final Location LOCATION =
        Location.getLocation(FilePropertySheet.class);

    // the corresponding vfs object
    private IVfsFile m_file;

    // the property descriptors for this object
    private static IPropertyDescriptor[] fileDescriptors;

    // some basic property names (just to keep the code readable)
    private static final String P_ID_CONTENTTYPE =
        "contenttype";
    private static final String P_ID_SEQUENCENUMBER =
        "sequenceno";
    private static final String P_ID_CONTENTLENGTH =
        "contentlength";
    private static final String P_ID_FOREIGN_CHECKOUT_BY =
        "foreignco";

    private static final String P_CONTENTTYPE =
        "Content Type";
    private static final String P_SEQUENCENUMBER =
        "Branch Sequence No.";
    private static final String P_CONTENTLENGTH =
        "Size (byte)";
    private static final String P_FOREIGN_CHECKOUT_BY =
        "Checked-out by Others";

    // initializes a new property sheet for a given object
    public FilePropertySheet(IVfsFile file)
    {
        super(file);
        // The folder class keeps its own reference private, so the file is stored again here for
        // the file-specific getters.
        m_file = file;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyDescriptors()
     */
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        // Built once and cached; every later call, from any instance, returns that same array.
        if(fileDescriptors == null)
            initFileDescriptors();
        return fileDescriptors;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
     */
    public Object getPropertyValue(Object id)
    {
        if(m_file != null)
        {
            // Folder ids are answered first. A folder id that yields null, such as the last
            // modifier of a local-only file, falls through, matches none of the ids below and ends
            // as null.
            Object value = super.getPropertyValue(id);
            if(value != null)
                return value;
            try
            {
                if (id.equals (P_ID_CONTENTTYPE))
                {
                    // For a local-only file no MIME type is requested, and the method ends by
                    // returning null.
                    if(!super.m_isLocalOnly)
                        return m_file.getMimeType ();
                }
                else if (id.equals (P_ID_SEQUENCENUMBER))
                {
                    if(!super.m_isLocalOnly)
                    {
                        IVfsVersion syncedVersion = m_file.getSyncedVersion ();
                        // A missing synced version counts as 0. Example: no synced version and an
                        // active version with sequence number 3 gives "0 / 3", while no active
                        // version gives "0 / ?".
                        final int syncedSequenceNo = syncedVersion == null ? 0 : syncedVersion.getBranchSequenceNumber();
                        // getActiveVersion is called twice, once to test it for null and once to
                        // read its number.
                        if (m_file.getActiveVersion () != null)
                            return syncedSequenceNo + " / " +
                                m_file.getActiveVersion ().getBranchSequenceNumber ();
                        else
                            return syncedSequenceNo + " / " + "?";
                    }
                    else
                        return "0 / 0";
                }
                else if (id.equals (P_ID_CONTENTLENGTH))
                {
                    // The length is returned as text; for example, 2048 becomes "2048".
                    return Long.toString (m_file.getLength ());
                }
                else if (id.equals (P_ID_FOREIGN_CHECKOUT_BY))
                {
                    // When nobody else has the file checked out, nothing is returned here and the
                    // row ends up null.
                    if(m_file.isCheckedOutByOthers ())
                    {
                        String str = "";
                        String []names = m_file.getOtherCheckouters ();
                        // Names are joined with ", ": ["a", "b"] gives "a, b", a single name gives
                        // just that name, and an empty array gives "".
                        for(int i=0; i<names.length; i++)
                        {
                            if(i != 0)
                                str = str + ", ";
                            str += names[i];
                        }
                        return str;
                    }
                }
            }
            catch (VfsException x)
            {
                // The exception is logged and "?" is shown instead of it propagating to the
                // caller.
                LogUtil.logCaughtException(LOCATION, x);
                return "?";
            }
        }
        return null;
    }

    private void initFileDescriptors() {
        // The folder sheet supplies nine descriptors, so the four file descriptors land at indexes
        // 9 to 12, thirteen in all.
        IPropertyDescriptor[] folderDescriptors = super.getPropertyDescriptors();
        int superLength = folderDescriptors.length;
        IPropertyDescriptor[] additionalDescriptors = getFileDescriptors();
        fileDescriptors = new IPropertyDescriptor[superLength + additionalDescriptors.length];
        System.arraycopy(folderDescriptors, 0, fileDescriptors, 0, superLength);
        System.arraycopy(additionalDescriptors, 0, fileDescriptors, superLength, additionalDescriptors.length);
    }


    // returns the vector of property descriptors for this object
    private static IPropertyDescriptor[] getFileDescriptors()
    {
        ArrayList additions = new ArrayList();

        PropertyDescriptor property =
            new PropertyDescriptor (P_ID_CONTENTTYPE, P_CONTENTTYPE);
        property.setAlwaysIncompatible(true);
        // Only the content type carries the shared filter flags; all four rows are
        // always-incompatible, so none of them is shown for a multiple selection.
        property.setFilterFlags(VfsObjectPropertySheet.FILTER);
        property.setCategory("DTR Info");
        additions.add(property);

        property = new PropertyDescriptor (P_ID_SEQUENCENUMBER, P_SEQUENCENUMBER);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        additions.add(property);

        property = new PropertyDescriptor (P_ID_CONTENTLENGTH, P_CONTENTLENGTH);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        additions.add(property);

        property = new PropertyDescriptor (P_ID_FOREIGN_CHECKOUT_BY, P_FOREIGN_CHECKOUT_BY);
        property.setAlwaysIncompatible(true);
        property.setCategory("DTR Info");
        additions.add(property);

        return (IPropertyDescriptor[])additions.toArray(new IPropertyDescriptor[additions.size()]);

    }


}
