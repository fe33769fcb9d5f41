package com.dranero.dtr.client.eclipse.ui.actions.conflict;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Abstract class for all Checkin Collision Actions.
 */
public abstract class AbstractConflictAction extends VfsObjectSelectionAction {

	private static final Location LOCATION = Location.getLocation(AbstractConflictAction.class);

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#allowedMultipleSelection()
	 */
	protected boolean allowedMultipleSelection() {
		return true;
	}

	/**
	 * Returns should the action be enabled under given selection.
	 * @param selection IStructuredSelection
	 * @return is enabled
	 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction
	 */
	protected boolean isEnabled(IStructuredSelection selection) {
		//the conflict resolve actions must be enabled only if the collision can be retrieved.
		Iterator collisionIterator;
		// Every selected element must yield a collision, and a single miss disables the action. An
		// empty selection leaves it enabled.
		for (collisionIterator = selection.iterator(); collisionIterator.hasNext();)
			if (getCheckinCollision(collisionIterator.next()) == null) {
				return false;
			}
		return true;
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#runWithinWorkerThread()
	 */
	protected boolean runWithinWorkerThread() {
		// Kept off the worker thread because the subclasses open dialogs and use getShell() inside
		// proceedAction.
		return false;
	}

	/**
	 * Executes the action on the selection.
	 * @param selection IStructuredSelection
	 * @param action IAction
	 * @param workerThreadMonitor IVfsProgressMonitor
	 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction
	 */
	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {

		try {
			proceedAction(selection, action);
		} catch (VfsException vfse) {
			// A VfsException is shown to the user and logged here, not rethrown, so the subclasses
			// may simply let it propagate.
			showErrorMessage("Error occured during conflict resolution : " + vfse.getMessage()); //$NON-NLS-1$
			LOCATION.errorT("Caught: " + vfse.getMessage());
		}
	}

	/**
	 * Returns collision object from the selection. In most situations the object fetched as IVfsActivityRecordedFolderItem.
	 * If the selection is an IFile, the object is fetched directly from the resource.
	 * @param sel Object
	 * @return IVfsCheckinCollision
	 */
	protected IVfsCheckinCollision getCheckinCollision(Object sel) {

		try {

			if (sel instanceof IVfsActivityRecordedFolderItem) {
				IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) sel;
				return item.getCheckinCollision();
			} else if (sel instanceof IFile) {
				DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider((IFile) sel);
				IVfsFile vfsFile = teamProvider.getFolderItem((IFile) sel).asFile();
				return vfsFile.getCheckinCollision();
			}

			// Any other element type yields null, which disables the action in isEnabled.
			return null;
		} catch (VfsException vfse) {
			// Lookup failures are shown, logged and then treated like a missing collision. Because
			// isEnabled calls this method, a failure can pop up an error while the action's
			// enablement is being computed.
			showErrorMessage(vfse.getMessage());
			LOCATION.errorT("Caught: " + vfse.getMessage());
			return null;
		}
	}

	/**
	 * Method which should be overriden by the subclasses in order to proceed the specific action.
	 * @param selection IStructuredSelection
	 * @param action IAction
	 * @throws VfsException
	 */
	protected abstract void proceedAction(IStructuredSelection selection, IAction action) throws VfsException;

}
