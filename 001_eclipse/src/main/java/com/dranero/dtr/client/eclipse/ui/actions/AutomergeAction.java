/*
 * Runs an auto-merge over a selection of either integrate collisions or activity-recorded folder
 * items that carry a check-in collision, and the first selected element decides which of the two
 * paths is taken. isEnabled filters the selection by element type, workspace, collision state,
 * mount state and excluded file extension. execute gathers every usable collision into a fresh
 * AutomergeEngine; for integrate collisions it first syncs the file and reuses or creates a merge
 * version. The configured ActionName then hands the engine to an interactive dialog or to a yes/no
 * confirmation that merges directly, and engine.finish() runs afterwards.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.automerge.AutomergeEngine;
import com.dranero.dtr.client.eclipse.automerge.AutomergeException;
import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.ui.automerge.AutomergeDialog;
import com.dranero.dtr.client.eclipse.ui.automerge.AutomergeNonUIDialog;
import com.dranero.dtr.client.eclipse.ui.conflict.IntegrateCollisionUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.SyncAction;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;

public class AutomergeAction extends VfsObjectSelectionAction {

	static private Location LOCATION = Location
			.getLocation(AutomergeAction.class);

	/**
	 * Key of the configuration property whose value, UI_VERSION or NON_UI_VERSION, picks how
	 * execute presents the gathered collisions.
	 */
	private final static String ACTION_NAME_ATTRIBUTE = "ActionName";

	private final static String UI_VERSION = "ShowUI";

	private final static String NON_UI_VERSION = "WithoutUI";

	/**
	 * Read only by runNonUIVersion, which takes the mark-as-resolved and force flags for the merge
	 * from it.
	 */
	private final DtrPreferenceManager fManager = BluebirdPlugin.getDefault()
			.getPreferenceManager();

	protected boolean allowedMultipleSelection() {
		return true;
	}

	/**
	 * Returns false at the first element that fails a check, so one unsuitable element disables
	 * the action for the whole selection.
	 */
	protected boolean isEnabled(IStructuredSelection selection) {
		// the first selected element decides which kind of collisions is
		// processed; integrate collisions must all belong to one workspace

		if (selection.getFirstElement() instanceof IVfsIntegrateCollision) {
			// only collisions on modifiable workspace should have menu enabled
			IVfsIntegrateCollision selectedCollision = (IVfsIntegrateCollision) selection
					.getFirstElement();
			if (!selectedCollision.getWorkspace().isModifiable())
				return false;
			if (!IntegrateCollisionUtil.belongsToOneWorkspace(selection))
				return false;

		} else if (selection.getFirstElement() instanceof IVfsActivityRecordedFolderItem) {
			if (!isCheckinCollisionSelectionValid(selection))
				return false;

		}

		// checking type of selected objects
		Iterator i = selection.iterator();
		while (i.hasNext()) {

			Object element = i.next();
			if (!(element instanceof IVfsIntegrateCollision)
					&& !(element instanceof IVfsActivityRecordedFolderItem))
				return false;

			if (element instanceof IVfsIntegrateCollision) {

				IVfsIntegrateCollision currentCollision = (IVfsIntegrateCollision) element;

				// An active version that reports itself deleted disables the action.
				if (currentCollision.getActiveVersion().isDeleted())
					return false;

				// each of collision object should be mapped to location
				if (currentCollision.getActiveVersionFolderItem() != null
						&& currentCollision.getActiveVersionFolderItem()
								.getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED) {
					return false;
				}

				// if the active version was not merged, discarded or resolved
				IVfsIntegrateCollision.VfsIntegrateCollisionInternalState collisionState = currentCollision
						.getInternalState();
				// Name clashes are rejected whatever their internal state, together with
				// collisions already given a merge or discard arrow or already resolved.
				if (collisionState
						.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.MERGE_ARROW_DRAWN)
						|| collisionState
								.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.DISCARD_ARROW_DRAWN)
						|| collisionState
								.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.RESOLVED)
						|| currentCollision.getCollisionType() == VfsCollisionType.NAME_CLASH) {

					return false;
				}
				IVfsFolderItem activeItem = currentCollision
						.getActiveVersionFolderItem();
				// A null folder item short-circuits to a null file, so a missing item and one that
				// yields no file both disable the action.
				IVfsFile file = activeItem == null ? null : activeItem.asFile();
				if (file == null)
					return false;
				// files with excluded extensions are not auto-merged
				String filename = file.getName();
				// The extension is the text after the last dot, for example "Foo.java" gives index
				// 3 and "java", "a.tar.gz" gives "gz", and "Makefile" gives -1 so it is never
				// excluded.
				int index = filename.lastIndexOf('.');
				if (index != -1) {
					String extension = filename.substring(index + 1);
					if (BluebirdPlugin.getDefault().getPreferenceManager()
							.isAutoMergeExcludedExtension(extension)) {
						return false;
					}

				}

			}

			if (element instanceof IVfsActivityRecordedFolderItem) {
				IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) element;

				try {
					// A recorded item with no check-in collision has nothing to merge.
					if (item.getCheckinCollision() == null) {
						return false;
					}
				} catch (VfsException e) {
					// A failed collision lookup is logged and treated as not mergeable rather than
					// thrown.
					LOCATION.errorT("Catched: " + e.getMessage());
					return false;
				}

				IVfsFile file = item.asFile();
				if (file == null)
					return false;
				// files with excluded extensions are not auto-merged
				String filename = file.getName();
				int index = filename.lastIndexOf('.');
				if (index != -1) {
					String extension = filename.substring(index + 1);
					if (BluebirdPlugin.getDefault().getPreferenceManager()
							.isAutoMergeExcludedExtension(extension)) {
						return false;
					}

				}

			}

		}// end while

		return true;
	}

	/**
	 * Valid only when every element is a recorded folder item, all share the workspace of the
	 * first one (by equals), and each has a check-in collision; a lookup error is logged and
	 * yields false, and an empty selection yields true.
	 */
	private boolean isCheckinCollisionSelectionValid(
			IStructuredSelection selection) {

		Iterator iter = selection.iterator();
		IVfsWorkspace workspace = null;

		while (iter.hasNext()) {
			Object element = iter.next();

			if (!(element instanceof IVfsActivityRecordedFolderItem))
				return false;
			IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) element;
			if (workspace == null) {
				workspace = item.getWorkspace();
			} else if (!workspace.equals(item.getWorkspace()))
				return false;

			try {
				if (item.getCheckinCollision() == null)
					return false;

			} catch (VfsException e) {
				LogUtil.logException(LOCATION, e);
				return false;
			}

		}
		return true;
	}

	/**
	 * Answers false, so execute opens its dialogs itself and wraps the slow repository calls in
	 * BusyIndicator.showWhile.
	 */
	protected boolean runWithinWorkerThread() {
		return false;
	}

	private void processIntegrateCollisions(
			final IStructuredSelection selection, final AutomergeEngine engine) {

		// A one-element array lets the anonymous Runnable hand its result back, because a captured
		// local must be final.
		final boolean[] activityNeeded = new boolean[1];

		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				activityNeeded[0] = IntegrateCollisionUtil
						.isActivityNeeded(selection);
			}
		});

		// ask for activity if needed
		IVfsActivity selectedActivity = null;
		if (activityNeeded[0]) {
			selectedActivity = IntegrateCollisionUtil
					.getMultipleSelectionActivityInOneWorkspace(selection,
							getShell());
			// A cancelled activity prompt returns before any collision is added, so execute finds
			// the engine empty and stops.
			if (selectedActivity == null) {
				return;
			}
		}

		// Final copy so the Runnable below can capture the activity, which stays null when none
		// was needed.
		final IVfsActivity act = selectedActivity;

		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {

				Iterator iter = selection.iterator();
				// loop through selection
				while (iter.hasNext()) {

					IVfsIntegrateCollision collision = (IVfsIntegrateCollision) iter
							.next();
					addCollisionToEngine(collision, engine, act);
				}
			}
		});
	}

	/**
	 * Syncs the corresponding file to the latest version when that action is enabled, then reuses
	 * the collision's merge version or creates one in the given activity. A sync failure is only
	 * logged, while a creation failure also shows a message; either one skips this collision and
	 * leaves the rest of the selection unaffected.
	 */
	private void addCollisionToEngine(final IVfsIntegrateCollision collision,
			final AutomergeEngine engine, IVfsActivity activity) {

		IVfsVersion activeVersion = collision.getActiveVersion();
		// before creating the merge version we should synchronize the
		// corresponding file
		try {

			IVfsFile file = activeVersion.getCorrespondingFile(collision
					.getWorkspace());
			if (isActionEnabled(file,
					VfsActionOnFolderItem.SYNC_TO_LATEST)) {
				VfsActionManager.getInstance().doSynchronously(
						new SyncAction(file));
			}

		} catch (VfsException e) {
			LogUtil.logException(LOCATION, e);
			return;
		}

		// create the merge version if it does not exist yet
		boolean mergeVersionCreated = false;

		IVfsVersion mergeVersion = collision.getMergeVersion();
		if (mergeVersion == null) {

			try {

				mergeVersion = collision.createMergeVersion(activity,
						collision.getWorkspace());

				// Passed into the Collision so the engine knows whether this merge version was
				// created here or already existed.
				mergeVersionCreated = true;
			} catch (VfsException e) {

				LOCATION.errorT("Catched: " + e.getMessage());
				LogUtil.logCaughtException(LOCATION, e);
				showMessage("Couldn't create merge version for resource: "
						+ activeVersion.getDisplayName(), 3);
				return;
			}

		}

		final boolean created = mergeVersionCreated;

		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				// add new Collision object

				engine.addCollision(new Collision(collision, created));
			}
		});
	}

	/**
	 * Each item gets its own busy indicator; if one item's collision can't be fetched, an error is
	 * shown for it and the loop goes on with the next.
	 */
	private void processCheckinCollisions(final IStructuredSelection selection,
			final AutomergeEngine engine) {

		Iterator iter = selection.iterator();
		// loop through selection
		while (iter.hasNext()) {

			final IVfsActivityRecordedFolderItem item = (IVfsActivityRecordedFolderItem) iter
					.next();

			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
				public void run() {

					IVfsCheckinCollision collision;
					try {
						collision = item.getCheckinCollision();
						engine.addCollision(new Collision(collision));
					} catch (VfsException e) {
						LOCATION.errorT("Caught: " + e.getMessage());
						showErrorMessage("Couldn't get checkin collision for resource: "
								+ item.getName());
					}

				}
			});// end showWhile
		}
	}

	protected void execute(IStructuredSelection selection, IAction action,
			IVfsProgressMonitor workerThreadMonitor) {
		// Read with a null default, so the configuration is expected to supply ActionName.
		String actionName = getConfigProperty(ACTION_NAME_ATTRIBUTE, null);

		final AutomergeEngine engine = new AutomergeEngine();

		if (selection.getFirstElement() instanceof IVfsIntegrateCollision) {
			// If the integrate collisions span more than one workspace nothing is gathered, and
			// the empty-engine check below ends the action.
			if (IntegrateCollisionUtil.belongsToOneWorkspace(selection)) {
				processIntegrateCollisions(selection, engine);
			}
		} else if (selection.getFirstElement() instanceof IVfsActivityRecordedFolderItem) {
			processCheckinCollisions(selection, engine);
		}

		// Returning here skips engine.finish(), which only runs once at least one collision was
		// added.
		if (engine.getCollisions().length == 0) {
			return;
		}

		// A value matching neither constant merges nothing, but finish still runs below.
		if (actionName.equals(UI_VERSION)) {
			final AutomergeDialog dialog = new AutomergeDialog(getShell(),
					"Auto-Merge", null);
			dialog.setInput(engine);
			dialog.open();
		} else if (actionName.equals(NON_UI_VERSION)) {
			runNonUIVersion(engine);

		}

		// Runs after the dialog has closed or the confirmation was answered, including when the
		// merge threw and was only logged.
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				engine.finish();

			}
		});
	}

	/**
	 * Lists every collision whose intersecting-difference count is above zero in the confirmation
	 * text, using the workspace-relative path of its valid source version. With counts 0 and 2,
	 * only the second is listed. A Yes answer runs the merge with the preference flags.
	 */
	private void runNonUIVersion(final AutomergeEngine engine) {

		Collision[] collisions = engine.getCollisions();
		List unresolvable = new ArrayList();
		for (int i = 0; i < collisions.length; i++) {
			if (collisions[i].getIntersectingDifferences() > 0) {
				unresolvable.add(collisions[i]);
			}
		}
		StringBuffer collisionsMessage = new StringBuffer();
		Iterator iter = unresolvable.iterator();
		while (iter.hasNext()) {
			Collision collision = (Collision) iter.next();

			collisionsMessage.append(" .../").append(
					collision.getOriginalCollision()
							.getValidSourceVersion()
							.getWorkspaceRelativePath());
			collisionsMessage.append("\n");
		}
		StringBuffer wholeMessage = new StringBuffer(
				"This action will perform Auto-Merge on selected conflict(s) and mark them as resolved.\n");

		// The intersecting-changes paragraph is added only when at least one path was listed.
		if (collisionsMessage.length() != 0) {
			wholeMessage
					.append(
							"\nConflict(s) on following file(s) has intersecting changes and has to be resolved manually:\n")
					.append(collisionsMessage);
		}

		wholeMessage.append("\n\n Do you want to continue?");

		MessageDialog dialog = new AutomergeNonUIDialog(getShell(),
				"Auto-Merge", null, wholeMessage
								.toString(), MessageDialog.WARNING,
				new String[] { IDialogConstants.YES_LABEL,
						IDialogConstants.NO_LABEL }, 0);

		// OK (0) is the index of the Yes button in the array above. Any other result skips the merge.
		if (dialog.open() == MessageDialog.OK) {
			// user wants to continue
			try {
				engine.runAutomerge(fManager.isAutomergeMarkAsResolved(),
						fManager.isAutomergeForce());
			} catch (AutomergeException e) {
				// A merge failure is logged without a message to the user.
				LogUtil.logException(LOCATION, e);
			}

		}

	}
}
