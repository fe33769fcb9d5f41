package com.dranero.dtr.client.eclipse.ui.actions.conflict;

import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.text.MessageFormat;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * This action variant is applied when some of the activity collisions needs to be resolved by accepting
 * the colliding (local) version. The remote changes, which are represented by the active version, are thereby lost.
 */
public class AcceptCollidingVersionAction extends AbstractConflictAction {

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.actions.conflict.AbstractConflictAction#proceedAction(IStructuredSelection, IAction)
	 */
	protected void proceedAction(final IStructuredSelection selection, IAction action) throws VfsException {
		// This holder carries a VfsException out of the Runnable so it can be rethrown to execute.
		// Unlike accepting the active version, no confirmation is asked.
		final VfsException[] thrownException = new VfsException[1];
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

			public void run() {
				try {
					Iterator collisionIterator;
					// The first failure stops the loop. Collisions already accepted stay resolved.
					for (collisionIterator = selection.iterator(); collisionIterator.hasNext();) {
						Object element = collisionIterator.next();
						IVfsCheckinCollision col = getCheckinCollision(element);
						if (col == null) {
							continue;
						}
						col.acceptCollidingVersion();

						// Here the item is read after acceptCollidingVersion, and only for
						// logging.
						IVfsFolderItem item = col.getFolderItemForCollidingVersion();

						Logbook.getInfoChapter().println(
							MessageFormat.format(
								"Your (local) version accepted. Conflict resolved successully. {0} ({1})",
								new Object[] { item.getDisplayName(), item.getLocalPath() }));

					}
				} catch (VfsException vfse) {
					thrownException[0] = vfse;
				}
			}
		});

		if (thrownException[0] != null) {
			throw thrownException[0];
		}
	}
}
