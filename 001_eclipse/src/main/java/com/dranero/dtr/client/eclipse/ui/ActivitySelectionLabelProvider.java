/*
 * Labels the activity-selection tree by giving activities a state-specific icon and their display
 * name as text. An activity element that wraps a recorded folder item is labeled as that item
 * through the inherited workspace label logic. Every other element is passed to the superclass
 * unchanged.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders.VfsWorkspaceWFullPathLabelProvider;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.swt.graphics.Image;

public class ActivitySelectionLabelProvider
       extends VfsWorkspaceWFullPathLabelProvider {

    /**
     * Prefix of the image-registry key; the activity state's toString is appended to it.
     */
    private static final String CAT_ACTIVITY    = "ACTIVITY_";

    private static final Location LOCATION = Location.getLocation(ActivitySelectionLabelProvider.class);

    public Image getImage(Object element) {
        if (element instanceof IVfsActivity) {
            try {
                StringBuffer nameBuff = new StringBuffer(CAT_ACTIVITY);

                nameBuff.append(((IVfsActivity) element).getState().toString());

                ObjectOffsets offsets = new ObjectOffsets();
                // The offset is 5 when stretchImage() is true and 0 otherwise, and the same flag
                // is passed to the registry lookup.
                offsets.add(nameBuff.toString(), stretchImage() ? 5 : 0);

                return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(offsets, stretchImage());
            } catch (VfsException x) {
                LogUtil.logCaughtException(LOCATION, x);
                // If reading the state fails, the activity gets no image.
                return null;
            }
        }
        else if (element instanceof IVfsActivityElement) {
            // Elements without a recorded folder item fall through to the superclass with the
            // element itself.
            IVfsActivityRecordedFolderItem recorded =
                    ((IVfsActivityElement) element).getAsActivityRecordedFolderItem();
            if (recorded != null) {
                return super.getImage(recorded);
            }
        }

        return super.getImage(element);
    }

    public String getText(Object element) {
        if (element instanceof IVfsActivity) {
            IVfsActivity activity = (IVfsActivity) element;
            try {
                // If reading the display name fails, the exception is logged and null is returned
                // as the label.
                return activity.getDisplayName();
            } catch (VfsException x) {
                LogUtil.logCaughtException(LOCATION, x);
                return null;
            }
        }
        else if (element instanceof IVfsActivityElement) {
            // Mirrors getImage: the recorded folder item, when present, supplies the text instead
            // of the wrapping element.
            IVfsActivityRecordedFolderItem recorded =
                    ((IVfsActivityElement) element).getAsActivityRecordedFolderItem();
            if (recorded != null) {
                return super.getText(recorded);
            }
       }

       return super.getText(element);
    }
}
