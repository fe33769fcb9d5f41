/*
 * Resolves each check-in collision in the selection by accepting its active (remote) version, but
 * only after the user confirms a warning dialog. The dialog's title and message come from
 * getConfigProperty, with the constants as fallbacks. Collisions are looked up through the base
 * class's getCheckinCollision and accepted one by one under a busy cursor, and each success is
 * logged. A VfsException stops the loop and is rethrown, so AbstractConflictAction.execute reports
 * it.
 */
package com.dranero.dtr.client.eclipse.ui.actions.conflict;

import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.text.MessageFormat;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * This action variant is applied when some of the activity collisions needs to be resolved by accepting
 * the active (remote) version. The local changes, which are represented by the colliding version, are thereby lost.
 */
public class AcceptActiveVersionAction extends AbstractConflictAction {

	/**
	 * Key for dialogTitle attribute.
	 */
	private static final String DIALOG_TITLE_ATTRIBUTE = "dialogTitle";
	/**
	 * Key for dialogMessage attribute.
	 */
	private static final String DIALOG_MESSAGE_ATTRIBUTE = "dialogMessage";

	/**
	 * Default title displayed in the dialog.
	 */
	private static final String DEFAULT_DIALOG_TITLE = "Accept Active (Remote) Version(s)";

	/**
	 * Default message displayed within the dialog.
	 */
	private static final String DEFAULT_DIALOG_MESSAGE = "This action will result in the loss of your local changes. \n"
		+ " Are you sure to accept the Active (Remote) version(s) ?";

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.actions.conflict.AbstractConflictAction#proceedAction(IStructuredSelection, IAction)
	 */
	protected void proceedAction(final IStructuredSelection selection, IAction action) throws VfsException {

		String dialogTitle =
			getConfigProperty(DIALOG_TITLE_ATTRIBUTE, AcceptActiveVersionAction.DEFAULT_DIALOG_TITLE);

		String dialogMessage =
			getConfigProperty(DIALOG_MESSAGE_ATTRIBUTE, AcceptActiveVersionAction.DEFAULT_DIALOG_MESSAGE);

		MessageDialog dialogDiv =
			new MessageDialog(getShell(), dialogTitle, null, dialogMessage, MessageDialog.WARNING, new String[] {
						IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);

		// open returns the index of the pressed button, so Yes at index 0 matches Window.OK; any
		// other result leaves all collisions untouched.
		if (dialogDiv.open() == Window.OK) {

			// Runnable.run cannot throw the checked VfsException, so the runnable stores it in
			// this one-slot array and it is rethrown after showWhile returns.
			final VfsException[] thrownException = new VfsException[1];
			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

				public void run() {
					try {
						Iterator collisionIterator;
						for (collisionIterator = selection.iterator(); collisionIterator.hasNext();) {
							Object element = collisionIterator.next();
							IVfsCheckinCollision checkinCollision = getCheckinCollision(element);
							// Null means the element has no retrievable collision, or the lookup
							// failed and already showed an error; such elements are skipped.
							if (checkinCollision == null) {
								continue;
							}
							IVfsFolderItem item = checkinCollision.getFolderItemForCollidingVersion();
							checkinCollision.acceptActiveVersion();
							Logbook.getInfoChapter().println(
								MessageFormat.format(
									"{0} ({1})- Active (Remote) version is accepted. Conflict resolved successfully",
									new Object[] { item.getDisplayName(), item.getLocalPath() }));
						}
					} catch (VfsException vfse) {
						// Collisions accepted before the failure stay resolved; later ones are not
						// processed.
						thrownException[0] = vfse;
					}
				}

			});

			if (thrownException[0] != null) {
				throw thrownException[0];
			}
		}
	}
}
