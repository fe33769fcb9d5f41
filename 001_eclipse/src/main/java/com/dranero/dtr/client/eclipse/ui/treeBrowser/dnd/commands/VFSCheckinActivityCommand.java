/*
 * Checks in an activity that is dragged and dropped. The drop is accepted only for exactly one
 * element that is an activity which is open, not empty and not invalid. performAction shows a
 * describe dialog for each activity element and runs a CheckinAction for it only after the user
 * confirms; non-activity elements are ignored. Drop feedback is always shown as a move.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.commands;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.DescribeActivityDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.CheckinAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;

public class VFSCheckinActivityCommand extends VFSDNDCommand {
    private static final Location LOCATION = Location.getLocation(VFSCheckinActivityCommand.class);
    
    public VFSCheckinActivityCommand() {
        super(null);
    }

    protected void performAction(Object[] elements, Object destination) {
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof IVfsActivity) {
                DescribeActivityDialog dialogDesc = new DescribeActivityDialog(getShell(),
                        (IVfsActivity) elements[i], true, true, false);
                // Any result other than OK skips that activity without checking it in.
                if (dialogDesc.open() != Window.OK) {
                    continue;
                }
				VfsActionManager.getInstance().doSynchronously(
                    new CheckinAction((IVfsActivity) elements[i]));
            }
        }
    }

    protected boolean checkSourceElements(Object[] elements, Object destination) {
        // The loop therefore sees only one element, so dropping two activities together is always
        // refused.
        if (elements.length == 1) {
            for (int i = 0; i < elements.length; i++) {
                if (!(elements[i] instanceof IVfsActivity)) {
                    continue;
                }
                IVfsActivity activity = (IVfsActivity) elements[i];
                try {
                    if (activity.isOpen() && !activity.isEmpty() && !activity.isInvalid()) {
                        return true;
                    }
                } catch (VfsException e) {
                    // A VfsException while reading the activity's state is logged, and that
                    // element counts as not acceptable.
                    LogUtil.logException(LOCATION, e);
                }
            }
        }
        return false;
    }

    protected String getErrorMessage() {
        return "Following elements couldn't be checked-in:";
    }
    /**
	 * Sets the response type which will be shown to the user ("copy", "move"
	 * or "link") in the UI.
	 * 
	 * @param event
	 *            The DropTargetEvent for which we need to set the drag
	 *            visualization.
	 */
	public void setDNDResponse(DropTargetEvent event) {
		// This replaces whatever operation the event carried, regardless of modifier keys.
		event.detail = DND.DROP_MOVE;
	}
}
