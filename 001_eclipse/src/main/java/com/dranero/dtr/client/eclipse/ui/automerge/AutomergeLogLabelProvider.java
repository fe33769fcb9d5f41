/*
 * Supplies the two columns of the Auto-Merge log table for AutomergeLogEngine.AutomergeMessage
 * rows: column 0 shows an icon chosen by the message type, and column 1 shows the message text.
 * Any other column or element type yields no image and an empty string.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.AutomergeLogType;
import com.dranero.dtr.client.eclipse.ui.util.ImageSingletone;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Provides Label Provider for Automerge Logger
 */
public class AutomergeLogLabelProvider implements ITableLabelProvider {

	/**
	 * Constructor for AutomergeLogLabelProvider.
	 */
	public AutomergeLogLabelProvider() {
		super();
	}

	/**
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof AutomergeLogEngine.AutomergeMessage) {
			AutomergeLogEngine.AutomergeMessage msg = (AutomergeLogEngine.AutomergeMessage) element;
			// Types are compared by reference against the four AutomergeLogType constants; a type
			// matching none of them falls through to the null below, so the row gets no icon.
			if (msg.fType == AutomergeLogType.PLAIN)
				return fPlainImage.getImage();
			else if (msg.fType == AutomergeLogType.INFO)
				return fInfoImage.getImage();
			else if (msg.fType == AutomergeLogType.WARNING)
				return fWarningImage.getImage();
			else if (msg.fType == AutomergeLogType.ERROR)
				return fErrorImage.getImage();
		}
		return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 1 && element instanceof AutomergeLogEngine.AutomergeMessage) {
			return ((AutomergeLogEngine.AutomergeMessage) element).fMessage;
		} else
			return "";
	}

	/**
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
		//does nothing, icons are static.
	}

	/**
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	public void dispose() {
		//does nothing, icons are static.
	}

	/**
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(Object, String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// Returning false tells the viewer that no property change alters a label, so
		// property-based updates never force a relabel.
		return false;
	}

	/**
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
		//does nothing, icons are static.
	}

	/**
	 * There is one holder per log type, and each provider instance creates its own from a path
	 * under loggerIcons.
	 */
	private ImageSingletone fPlainImage = new ImageSingletone("loggerIcons/plain.gif");
	private ImageSingletone fInfoImage = new ImageSingletone("loggerIcons/info.gif");
	private ImageSingletone fWarningImage = new ImageSingletone("loggerIcons/warning.gif");
	private ImageSingletone fErrorImage = new ImageSingletone("loggerIcons/error.gif");
}
