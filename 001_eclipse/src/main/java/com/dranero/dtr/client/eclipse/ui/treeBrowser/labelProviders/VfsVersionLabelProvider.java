/*
 * Gives icons and labels for version nodes and is set up per view through the Eclipse
 * executable-extension mechanism. setInitializationData reads the view id and a sort-menu flag
 * from the configuration element. getText then reads a per-view preference to decide whether to
 * put the version's display name in front of it. Icons stack a file or folder base, a versioned
 * overlay and an optional creation or deletion mark into ObjectOffsets for the plugin image
 * registry.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for VFS version interface type.
 */
public class VfsVersionLabelProvider extends AbstractLabelProvider
		implements
			IExecutableExtension {
	/**
	 * Location object for tracing and logging.
	 */
	private static final Location LOCATION = Location.getLocation(VfsVersionLabelProvider.class);

	/**
	 * Id of view class.
	 * (Could be passed to this LabelProvider as configuration extension.)
	 */
	private String m_viewId = null;

	/**
	 * Overlay key added to every version icon on top of the file or folder base.
	 */
	private static final String ITEM_VERSION = "VERSIONED";

	/**
	 * Turns on sorting of VFS files/folders in the view by name or by versionable name.
	 */
	private boolean m_withSortPossiblity;

	/**
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
	 *      java.lang.String, java.lang.Object)
	 */
	public void setInitializationData(final IConfigurationElement config,
			final String propertyName, final Object data) throws CoreException {
		// Settings are read only when data is a configuration element. Otherwise the view id stays
		// null and sorting stays off, so getText never reads the preference store.
		if (data instanceof IConfigurationElement) {
			m_viewId = ((IConfigurationElement) data).getAttribute("id");
			// Sorting is enabled only by a showSortMenu attribute equal to "true", ignoring case.
			// A missing attribute gives null, which equalsIgnoreCase treats as no match.
			m_withSortPossiblity = (new Boolean(Boolean.TRUE.toString()
					.equalsIgnoreCase(((IConfigurationElement) data)
							.getAttribute("showSortMenu")))).booleanValue();
		}
	}

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
	 */
	public Image getImage(final Object element) {
		final ObjectOffsets objectOffsets = getImageObjectOffsets(element);
		if (objectOffsets != null) {
			return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(objectOffsets,
					stretchImage());
		} else {
			return null;
		}
	}

	/**
	 * Package-private. It returns null for non-version elements, and also when reading the version
	 * throws, after logging the failure. In both cases getImage then returns null.
	 */
	ObjectOffsets getImageObjectOffsets(final Object element) {
		if (element instanceof IVfsVersion) {
			final IVfsVersion version = (IVfsVersion) element;

			try {
				final ObjectOffsets objectOffsets = new ObjectOffsets();

				// Set main category image
				if (version.isFile()) {
					objectOffsets.add("FILE", stretchImage() ? 5 : 0);
				} else {
					objectOffsets.add("FOLDER", stretchImage() ? 5 : 0);
				}
				// Set sub indicator image
				objectOffsets.add(ITEM_VERSION, stretchImage() ? 10 : 0);

				// Set second sub indicator image
				final int branchSeqNr = version.getBranchSequenceNumber();
				// Branch sequence number 1 marks the version as a creation and skips the deletion
				// check. For any other number, the deletion mark is added only if the version is
				// deleted.
				if (branchSeqNr == 1) {
					objectOffsets.add("CREATION", stretchImage() ? 0 : 0);
				} else {
					if (version.isDeleted()) {
						objectOffsets.add("DELETION", stretchImage() ? 0 : 0);
					}
				}
				return objectOffsets;
			} catch (final VfsException e) {
				Logbook.getErrorChapter().println(e.getMessage());
				LogUtil.logCaughtException(LOCATION, e);
			}
		}

		return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
	 */
	public String getText(final Object element) {
		if (element instanceof IVfsVersion) {
			boolean isSortByVersionableName = false;
			// The preference key is the view id plus "_sortElementByName", so id "v" reads
			// "v_sortElementByName". It is read only when the sort menu is enabled and a view id
			// is known.
			if (m_withSortPossiblity && m_viewId != null) {
				isSortByVersionableName = getPreferenceStore().getBoolean(
						m_viewId + "_sortElementByName");
			}
			String name = element.toString();
			if (isSortByVersionableName) {
				// When the preference is set, a version whose toString is "t" and whose display
				// name is "d" shows as "d   [t]"; otherwise it shows as "t".
				name = ((IVfsVersion) element).getDisplayName() + "   [" + name + "]";
			}

			return name;
		}

		// Elements that are not versions get no text.
		return null;
	}
}
