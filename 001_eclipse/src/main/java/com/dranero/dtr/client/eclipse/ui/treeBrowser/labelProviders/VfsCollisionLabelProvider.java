/*
 * Gives icons and labels for nodes of an integration-collision tree: the collisions themselves,
 * plain string entries and versions. Icons are put together through ObjectOffsets and fetched from
 * the plugin image registry. Labels use the collision's active version, the string itself, or a
 * version wrapper's description. Element types not handled get null for both.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;
import com.dranero.dtr.client.eclipse.vfs.VersionWrapper;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;

import org.eclipse.swt.graphics.Image;

/**
 * Label provider for VFS integration collision.
 */
public class VfsCollisionLabelProvider extends AbstractLabelProvider {
	private static final Location LOCATION = Location.getLocation(VfsCollisionLabelProvider.class);

	private static final String CAT_COLLISION = "COLLISION_";
	private static final String CAT_INTEGRATED_FILE = "FILE";
	private static final String ITEM_VERSION = "VERSIONED";

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
	 */
	public Image getImage(final Object element) {
		final ObjectOffsets objectOffsets = new ObjectOffsets();

		if (element instanceof IVfsIntegrateCollision) {
			final IVfsIntegrateCollision collision = (IVfsIntegrateCollision) element;
			// The icon key comes from the upper-cased name of the collision state, so a state
			// named abc gives "COLLISION_ABC".
			final String category = CAT_COLLISION + collision.getCollisionState().getName().toUpperCase();
			objectOffsets.add(category, stretchImage() ? 5 : 0);
		} else if (element instanceof String) {
			// String entries share the plain file icon; versions add the versioned overlay on top
			// of that same file icon.
			objectOffsets.add(CAT_INTEGRATED_FILE, stretchImage() ? 5 : 0);
		} else if (element instanceof IVfsVersion) {
			objectOffsets.add(CAT_INTEGRATED_FILE, stretchImage() ? 5 : 0);
			objectOffsets.add(ITEM_VERSION, stretchImage() ? 10 : 0);
		} else {
			return null;
		}

		return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(objectOffsets,
				stretchImage());
	}

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
	 */
	public String getText(final Object element) {
		if (element instanceof IVfsIntegrateCollision) {
			final IVfsIntegrateCollision collision = (IVfsIntegrateCollision) element;

			try {
				final IVfsVersion version = collision.getActiveVersion();

				// Name clashes append a conflict marker after five spaces; every other collision
				// type shows only the version's toString.
				if (collision.getCollisionType() == VfsCollisionType.NAME_CLASH) {
					return version.toString() + "     < NAME CONFLICT >";
				}

				return version.toString();
			} catch (final Exception unknownProblem) {
				Logbook.getErrorChapter().println(unknownProblem.getMessage());
				LogUtil.logException(LOCATION, unknownProblem);
				return "?";
			}
		} else if (element instanceof String) {
			return (String) element;
		} else if (element instanceof VersionWrapper) {
			return ((VersionWrapper) element).getDescription();
		}

		// Reached for elements that are not collisions, strings or version wrappers.
		return null;
	}
}
