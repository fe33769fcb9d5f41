package com.dranero.dtr.client.eclipse.ui.share;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Lets the user choose which resources of the shared project are added into an activity. All
 * resources start checked; a folder is checked while any of its members is.
 */
public class SelectResourcesPage extends WizardPage {

	private IProject m_project;

	private ContainerCheckedTreeViewer m_viewer;

	public SelectResourcesPage(IProject project) {
		super("SelectResourcesPage", //$NON-NLS-1$
				"Add Resources", //$NON-NLS-1$
				DAVConnectionExpert.TITLE_IMAGE_CONNECTION_WIZARD.getImageDescriptor());
		setMessage("Select the resources of the project to add into an activity."); //$NON-NLS-1$
		m_project = project;
	}// SelectResourcesPage

	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		panel.setLayout(gridLayout);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));

		m_viewer = new ContainerCheckedTreeViewer(panel, SWT.BORDER);
		m_viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		m_viewer.setContentProvider(new WorkbenchContentProvider());
		m_viewer.setLabelProvider(new WorkbenchLabelProvider());
		m_viewer.setInput(m_project);
		// All items are created first, so that every resource can be checked and is returned by
		// getSelectedResources, also below folders the user never opened.
		m_viewer.expandAll();
		Object[] members = ((WorkbenchContentProvider) m_viewer.getContentProvider()).getElements(m_project);
		for (int i = 0; i < members.length; i++) {
			m_viewer.setSubtreeChecked(members[i], true);
		}
		m_viewer.collapseAll();
		// The wizard's next page and its Finish button depend on the selection.
		m_viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (isCurrentPage()) {
					getWizard().getContainer().updateButtons();
				}
			}
		});
		setControl(panel);
	}// createControl

	/**
	 * The checked resources, parents before their members. Null before the page's controls are
	 * created (the wizard dialog creates them for every page when it opens).
	 */
	public IResource[] getSelectedResources() {
		if (m_viewer == null) {
			return null;
		}
		Object[] checked = m_viewer.getCheckedElements();
		List resources = new ArrayList();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i] instanceof IResource) {
				resources.add(checked[i]);
			}
		}
		return (IResource[]) resources.toArray(new IResource[resources.size()]);
	}// getSelectedResources
}// SelectResourcesPage
