/*
 * Gives icons and labels for folder items in the VFS tree. Icons are left to DAVDecorator. Labels
 * use the item's file view when it has one, adding at most one status marker to the file name.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders;

import com.dranero.dtr.client.eclipse.ui.DAVDecorator;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import org.eclipse.swt.graphics.Image;

/**
 * Label provider for VFS folder interface type.
 */
public class VfsFolderLabelProvider extends AbstractLabelProvider {

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
	 */
	public Image getImage(final Object element) {
		if (element instanceof IVfsFolderItem) {
			final IVfsFolderItem file = (IVfsFolderItem) element;
			// The first argument is passed as null, and the stretch flag from stretchImage is
			// forwarded.
			return DAVDecorator.decorateFolderItem(null, file, stretchImage());
		}
		return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
	 */
	public String getText(final Object element) {
		if (element instanceof IVfsFolderItem) {
			final IVfsFile activeVersionOfFile = ((IVfsFolderItem) element).asFile();
			// When asFile gives null, the item's own name is used with no marker.
			if (activeVersionOfFile != null) {
				// At most one marker is shown, in priority order: name clash, then writable, then
				// inconsistent.
				if (activeVersionOfFile.hasLocalRemoteNameClash()) {
					// For example, a clashing file "a.txt" shows "a.txt   < NAME CLASH >" even
					// when it is also writable or inconsistent.
					return activeVersionOfFile.getName() + "   < NAME CLASH >";
				}
				if (activeVersionOfFile.wasManuallySetWritable()) {
					return activeVersionOfFile.getName() + "   < WRITABLE >";
				}
				if (activeVersionOfFile.isInconsistent()) {
					return activeVersionOfFile.getName() + "   < INCONSISTENT >";
				}
				return activeVersionOfFile.getName();
			} else {
				return ((IVfsFolderItem) element).getName();
			}
		}

		// Elements that are not folder items get no text.
		return null;
	}
}
