/*
 * Reverts the activity's unchanged elements, which are looked up from the activity instead of
 * being passed in.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.List;

public class VfsRevertUnchangedOperation extends VfsRevertOperation {

    private static final Location LOCATION = Location.getLocation(VfsRevertUnchangedOperation.class);

    public VfsRevertUnchangedOperation(IVfsActivity activity) {
        // Needs a non-null activity, since perform and getFolderItems both call it directly.
        super(null, activity);
    }

    public void perform() throws VfsException {
        // Fetched again on each perform, so the current unchanged set is reverted even if
        // getFolderItems cached an earlier one; lookup failures propagate here.
        m_folderItems = m_activity.getUnchangedActivityElements();
        super.perform();
    }

    public List getFolderItems() {
        // Fetched once and then kept; a failed lookup is logged and stored as an empty, non-null
        // array, so later calls do not retry it.
        if (m_folderItems == null) {
            try {
                m_folderItems = m_activity.getUnchangedActivityElements();
            } catch (VfsException e) {
                LogUtil.logException(LOCATION, e);
                m_folderItems = new IVfsActivityRecordedFolderItem[0];
            }

        }
        return super.getFolderItems();
    }

}
