/*
 * A wizard page that lets the user pick one activity of a workspace and counts as complete only
 * while an activity is selected. A selection listener keeps the chosen activity in a field, and
 * DAVConnectionExpert reads it through getSelectedActivity. The workspace may be given to the
 * constructor or later through setWorkspace. Once the controls exist, setWorkspace reloads the
 * viewer, and createControl loads whatever workspace is stored at that time. A push button placed
 * inside the viewer's composite runs the viewer's own create-activity action.
 */
package com.dranero.dtr.client.eclipse.ui.share;

import com.dranero.dtr.client.eclipse.ui.ActivitySelectionViewer;
import com.dranero.dtr.client.eclipse.ui.ActivityViewerInput;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SelectActivityPage extends WizardPage {
	/**
	 * Null until createControl runs, so every use outside createControl must allow for that.
	 */
	ActivitySelectionViewer fActivityViewer;

	/**
	 * Set only by the selection listener; it is null when the selection is empty or its first
	 * element is not an IVfsActivity.
	 */
	private IVfsActivity fActivity;

	private IVfsWorkspace m_workspace = null;

	public SelectActivityPage(IVfsWorkspace workspace) {
		super(Messages.getString("SelectActivityPage.page.Name"), //$NON-NLS-1$
				Messages.getString("SelectActivityPage.page.title"), //$NON-NLS-1$
				DAVConnectionExpert.TITLE_IMAGE_CONNECTION_WIZARD
						.getImageDescriptor());
		setMessage(Messages.getString("SelectActivityPage.page.message")); //$NON-NLS-1$
		m_workspace = workspace;

		// Must start incomplete: the listener that can mark it complete is attached only in
		// createControl.
		setPageComplete(false); // initially, no activity is selected
	}// SelectActivityPage

	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		panel.setLayout(gridLayout);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));

		fActivityViewer = new ActivitySelectionViewer(panel, false, null, null);
		fActivityViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = fActivityViewer.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structSel = ((IStructuredSelection) selection);
					// Only the first element of a structured selection counts. A selection that is
					// not structured leaves the previous activity in place, but completeness is
					// still recomputed from it.
					if (!structSel.isEmpty()
							&& structSel.getFirstElement() instanceof IVfsActivity)
						fActivity = (IVfsActivity) structSel.getFirstElement();
					else
						fActivity = null;
				}// if
				setPageComplete(fActivity != null);
				// refresh the wizard buttons while this page is shown
				if (SelectActivityPage.super.isCurrentPage())
					getWizard().getContainer().updateButtons();
			}// selectionChanged
		});
		Control control = fActivityViewer.getControl();
		// The create button is added only when the viewer's control is a Composite; otherwise the
		// page offers no button for a new activity.
		if (control instanceof Composite) {
			Button buttonNew = new Button((Composite) control, SWT.PUSH);
			buttonNew.setText(fActivityViewer.getCreateActivityAction()
					.getText());
			GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			gridData.horizontalSpan = 2;
			gridData.widthHint = LayoutHelper.getButtonWidthHint(buttonNew);
			buttonNew.setLayoutData(gridData);
			buttonNew.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					fActivityViewer.getCreateActivityAction().run();
				}// widgetSelected
			});
		}
		setControl(panel);
		// The input is set after setControl. DAVConnectionExpert constructs this page with a null
		// workspace, so the input holds null until setWorkspace is called.
		fActivityViewer.setInput(new ActivityViewerInput(m_workspace, null));
	}// createControl

	public void setWorkspace(IVfsWorkspace workspace) {
		m_workspace = workspace;
		// Before createControl there is no viewer, so only the field is stored, and createControl
		// builds the input from it later.
		if (fActivityViewer != null) {
			ActivityViewerInput input = new ActivityViewerInput(workspace,
					null);
			fActivityViewer.setInput(input);
		}
	}// setWorkspace

	public IVfsWorkspace getWorkspace() {
		return m_workspace;
	}

	public IVfsActivity getSelectedActivity() {
		return fActivity;
	}// getSelectedActivity
}// SelectActivityPage
