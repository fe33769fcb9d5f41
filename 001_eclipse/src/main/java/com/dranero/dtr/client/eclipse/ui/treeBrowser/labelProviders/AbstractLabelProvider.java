package com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Abstract parent class for all plugin's label providers.
 */
public abstract class AbstractLabelProvider extends LabelProvider {

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
	 */
	public abstract Image getImage(Object element);

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
	 */
	public abstract String getText(Object element);

	/**
	 * If the result is <i>true</i> images should be stretched to given size.
	 */
	protected boolean stretchImage() {
		// Subclasses use this to choose non-zero image offsets (5 or 10) when true and 0 when
		// false.
		return true;
	}

	protected IPreferenceStore getPreferenceStore() {
		return BluebirdPlugin.getDefault().getPreferenceStore();
	}
}
