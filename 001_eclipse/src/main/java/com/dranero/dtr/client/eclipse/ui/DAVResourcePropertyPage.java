/*
 * Shows a property page listing the properties of the versioned folder item behind a workspace
 * resource, using a PropertyViewer. The selected element is adapted to an IResource, its team
 * provider maps it to a folder item, and the viewer is built inside a margin-free grid container.
 * A resource without a team provider gets an empty container.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page showing the properties of the folder item behind a resource.
 */
public class DAVResourcePropertyPage extends PropertyPage
{
	public DAVResourcePropertyPage()
	{
		super();
		// The page only displays values, so it has no Default or Apply buttons.
		noDefaultAndApplyButton();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent)
	{
		IResource resource = getSelectedResource();

		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);

		GridData d = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(d);

		PropertyViewer v = new PropertyViewer();

		DAVTeamProvider p = BluebirdPlugin.getDAVTeamProvider(resource);
		if (p != null)
		{
			IVfsFolderItem folderItem = p.getFolderItem(resource);

			v.setInput(folderItem);
			v.createControl(container);
		}

		return container;
	}

	/**
	 * Uses the element directly when it is a resource, otherwise asks it for an IResource adapter,
	 * which can return null.
	 */
	private IResource getSelectedResource()
	{
		IResource resource = null;
		IAdaptable element = getElement();
		if (element instanceof IResource)
		{
			resource = (IResource) element;
		} else
		{
			resource = element.getAdapter(IResource.class);
		}
		return resource;
	}

}
