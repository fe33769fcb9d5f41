/*
 * Supplies icons and labels for activity tree nodes, handling both bare activities and wrappers
 * that pair an activity with the workspace it is shown under. Icons are built by stacking image
 * keys into an ObjectOffsets and asking the plugin image registry for the combined image. Text
 * comes from the activity's display name, with optional markers. A VfsException while reading
 * activity data is written to the error logbook and the trace location, after which getImage gives
 * null and getText gives "?".
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.swt.graphics.Image;

/**
 * Label provider for multiple VFS activity interface type.
 */
public class VfsActivityLabelProvider extends AbstractLabelProvider {
	private static final Location LOCATION = Location.getLocation(VfsActivityLabelProvider.class);

	/**
	 * Prefix joined with the string form of the activity state to pick the base icon key, so a
	 * state whose toString is XYZ gives "ACTIVITY_XYZ".
	 */
	private static final String CAT_ACTIVITY = "ACTIVITY_";
	private static final String INTEGRATED_ACTIVITY = "INTEGRATED";
	protected static final String FOREIGN_USER = "FOREIGN_CO";

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
	 */
	public Image getImage(final Object element) {
		try {
			// A plain activity gets only its state icon, with no integrated or foreign overlay.
			if (element instanceof IVfsActivity) {
				final String image = CAT_ACTIVITY
						+ ((IVfsActivity) element).getState().toString();

				final ObjectOffsets offsets = new ObjectOffsets();
				offsets.add(image, stretchImage() ? 5 : 0);

				return BluebirdPlugin.getDefault().getPluginImageRegistry()
						.getImage(offsets, stretchImage());
			}

			if (element instanceof ClosedActivityWrapper) {
				final IVfsActivity activity = ((ClosedActivityWrapper) element).activity;
				final IVfsWorkspace workspace = ((ClosedActivityWrapper) element).workspace;
				final String image = CAT_ACTIVITY + activity.getState().toString();

				final ObjectOffsets offsets = new ObjectOffsets();
				offsets.add(image, stretchImage() ? 5 : 0);

				// An activity whose own workspace differs from the workspace held in the wrapper
				// gets the integrated overlay.
				if (!workspace.equals(activity.getWorkspace())) {
					offsets.add(INTEGRATED_ACTIVITY,
							stretchImage() ? 10 : 0);
				}

				// Foreign activities get one more overlay, added after the state icon and any
				// integrated mark.
				if (activity.isForeign()) {
					offsets.add(FOREIGN_USER,
							stretchImage() ? 0 : 0);
				}

				return BluebirdPlugin.getDefault().getPluginImageRegistry()
						.getImage(offsets, stretchImage());
			}
		} catch (final VfsException getActivityStateFailed) {
			Logbook.getErrorChapter().println(getActivityStateFailed.getMessage());
			LogUtil.logCaughtException(LOCATION, getActivityStateFailed);
		}

		// Reached for any element that is neither an activity nor a wrapper, and after a logged
		// failure.
		return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
	 */
	public String getText(final Object element) {
		try {
			if (element instanceof IVfsActivity) {
				String activityName = ((IVfsActivity) element).getDisplayName();
				// The default marker is appended only when the activity is flagged as default and
				// its workspace is non-null and is reported as using a default activity; otherwise
				// the plain display name is returned.
				if (((IVfsActivity) element).isDefaultActivity()) {
					final IVfsWorkspace workspace = ((IVfsActivity) element).getWorkspace();
					if (workspace != null
							&& WorkspacesWithDefaultActivity
									.usingDefaultActivity(workspace)) {
						activityName += "   < DEFAULT >";
					}
				}
				return activityName;
			}

			if (element instanceof ClosedActivityWrapper) {
				// With the base setting false, wrapped activities show only their display name. A
				// subclass returning true shows a foreign one as "[author]  name", with two spaces
				// after the bracket.
				if (showAuthorOfForeignActivity()) {
					final IVfsActivity activity = ((ClosedActivityWrapper) element).activity;
					String name = activity.getDisplayName();

					if (activity.isForeign()) {
						name = "[" + activity.getAuthor() + "]  " + name;
					}
					return name;
				}

				return ((ClosedActivityWrapper) element).activity.getDisplayName();
			}
		} catch (final VfsException unknownProblem) {
			Logbook.getErrorChapter().println(unknownProblem.getMessage());
			LogUtil.logCaughtException(LOCATION, unknownProblem);
			// The node still gets a label when its data cannot be read.
			return "?";
		}

		return null;
	}

	/**
	 * Hook for subclasses; returning true makes getText prefix foreign wrapped activities with
	 * their author.
	 */
	protected boolean showAuthorOfForeignActivity() {
		return false;
	}
}
