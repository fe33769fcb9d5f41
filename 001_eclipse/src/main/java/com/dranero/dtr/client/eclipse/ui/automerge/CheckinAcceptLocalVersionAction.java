/*
 * Table action that accepts your local version for the selected collision. It is enabled only for
 * non-binary collisions that the base class also allows. For a checkin collision, it runs the
 * colliding-version accept action on the colliding version's folder item, then asks the file again
 * for its checkin collision. If none remains, the collision is marked resolved; the row is
 * refreshed and an info message is logged either way.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.automerge.AutomergeLogType;
import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.ui.actions.conflict.AcceptCollidingVersionAction;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class CheckinAcceptLocalVersionAction extends SingleSelectionTableAction {

    public CheckinAcceptLocalVersionAction(AutomergeDialog dialog) {
        super(dialog);
    }

	/**
	 * Binary collisions always disable the action; otherwise the base class decides.
	 */
	public boolean isEnabled() {
		Collision col = getSelectedCollision();
		if(col.isBinary())
			return false;
		return super.isEnabled();
	}

	public String getText() {
        return "Accept Your (Local) Version";
    }

    public void run() {
        AcceptCollidingVersionAction act = new AcceptCollidingVersionAction() {
            // Configured settings are bypassed, so each property lookup returns its default.
            protected String getConfigProperty(String id, String defaultValue) {
                return defaultValue;
            }
        };
        Collision col = getSelectedCollision();
        // Collisions other than checkin collisions are skipped silently.
        if(col.getOriginalCollision() instanceof IVfsCheckinCollision) {
            IVfsCheckinCollision cic = (IVfsCheckinCollision)col.getOriginalCollision();
            IVfsFolderItem cicVersion = cic.getFolderItemForCollidingVersion();

            IStructuredSelection selection = new StructuredSelection(cic.getFolderItemForCollidingVersion());
            runAction(act, selection);
            try {
            	// Only a null result marks the collision resolved. A VfsException is logged and
            	// leaves it unresolved, while the refresh and the log message still follow.
            	cic = cicVersion.asFile().getCheckinCollision();
            	if(cic == null)
            		col.setResolved(true);
            } catch (VfsException ve) {
            	LogUtil.logException(LOCATION, ve);
            }
            getDialog().refreshCollision(col);
            getDialog().log("Your (Local) Version was accepted. Conflict marked as resolved.", AutomergeLogType.INFO);
        }
    }
	private static final Location LOCATION =
		Location
		.getLocation(
		CheckinAcceptLocalVersionAction.class);
}
