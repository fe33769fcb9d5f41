package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Class provides an asking message dialog with checkboxes for the Auto-Merge options,
 * which are stored in the preferences when the first button is pressed.
 *
 */
public class AutomergeNonUIDialog extends MessageDialog {

	/**
	 * Constructor for AutomergeNonUIDialog.
	 * @param parentShell
	 * @param dialogTitle
	 * @param dialogTitleImage
	 * @param dialogMessage
	 * @param dialogImageType
	 * @param dialogButtonLabels
	 * @param defaultIndex
	 */
	public AutomergeNonUIDialog(
		Shell parentShell,
		String dialogTitle,
		Image dialogTitleImage,
		String dialogMessage,
		int dialogImageType,
		String[] dialogButtonLabels,
		int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
	}

	/**
	 * Creates specific custom area for checkboxes
	 */
	protected Control createCustomArea(Composite parent) {
		// The checkboxes start from the stored preferences, so they show the last saved choice.
		Composite out = new Composite(parent, SWT.NONE);
		out.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));
		out.setLayout(new GridLayout());

		fMarkAsResolved = new Button(out, SWT.CHECK);
		fMarkAsResolved.setText("Mark conflict as resolved after Auto-Merge");
		fMarkAsResolved.setSelection(fManager.isAutomergeMarkAsResolved());
		fMarkAsResolved.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		fForceAutomerge = new Button(out, SWT.CHECK);
		fForceAutomerge.setText("Force Auto-Merge intersecting changes (needs manual post-pocessing)");
		fForceAutomerge.setSelection(fManager.isAutomergeForce());
		fForceAutomerge.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		return out;
	}

	protected void buttonPressed(int buttonId) {
		// Only button index 0 saves the checkboxes, so the caller must put the confirming label
		// first. Any other button leaves the preferences unchanged.
		if (buttonId == 0) { //YES
			fManager.setAutomergeForce(fForceAutomerge.getSelection());
			fManager.setAutomergeMarkAsResolved(fMarkAsResolved.getSelection());
		}
		// super records the return code and closes the dialog, so the checkbox states must be read
		// before this call, while the widgets still exist.
		super.buttonPressed(buttonId);
	}

	/**
	 * "Mark as resolved" checkbox control.
	 */
	private Button fMarkAsResolved;
	/**
	 * "Force automergew" checkbox control.
	 */
	private Button fForceAutomerge;
	/**
	 * Preferences store.
	 */
	private DtrPreferenceManager fManager = BluebirdPlugin.getDefault().getPreferenceManager();
}
