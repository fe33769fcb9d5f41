/*
 * Table action that opens a comparison for the selected collision when it wraps a checkin
 * collision. It hands the colliding version's folder item, as a one-element selection, to
 * CompareWithActiveVersionAction, with configuration lookups returning their defaults. It never
 * changes the collision's resolved state, and other collision kinds are ignored.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.ui.actions.CompareWithActiveVersionAction;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class CheckinCompareWithActiveVersionAction extends SingleSelectionTableAction {

    public CheckinCompareWithActiveVersionAction(AutomergeDialog dialog) {
        super(dialog);
    }

    public String getText() {
        return "Compare With Active Version";
    }

    public void run() {
        CompareWithActiveVersionAction cmpAction = new CompareWithActiveVersionAction() {
            // Every property lookup returns its default, so the comparison does not depend on
            // configured settings.
            protected String getConfigProperty(String id, String defaultValue) {
                return defaultValue;
            }
        };
        Collision col = getSelectedCollision();
        if(col.getOriginalCollision() instanceof IVfsCheckinCollision) {
            IVfsCheckinCollision cic = (IVfsCheckinCollision)col.getOriginalCollision();
            IVfsFolderItem activeVersion = cic.getFolderItemForCollidingVersion();
            
            // The compare action receives the colliding version as a one-element structured
            // selection.
            IStructuredSelection selection = new StructuredSelection(activeVersion);
            runAction(cmpAction, selection);
        }
    }
}
