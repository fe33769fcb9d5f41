/*
 * A preference page for choosing external diff and merge commands. createContents loads the stored
 * settings into checkboxes, text fields and page fields, and performOk writes them back through
 * fManager. The static nested AdvancedSettingsDialog reads and edits the page's merge command and
 * parameter template through its page reference. It returns them only when closed with OK. Each
 * checkbox enables or disables every other control in its group, including nested ones.
 */
package com.dranero.dtr.client.eclipse.preference.ui;

import com.dranero.dtr.client.eclipse.ui.conflict.ParameterHandler;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DiffMergePreferencePage extends DtrPreferencePage {

	Group myMergeGroup;
	Group myDiffGroup;
	Button myInternalDiffSwitch;

	Button myInternalMergeSwitch;

	private Text fExtDiffCmd;

	/**
	 * Held as a plain string rather than a widget; this page never assigns it, so performOk writes
	 * diff parameters only if something else set it.
	 */
	private String fExtDiffParam;

	private Text fExtMergeCmd;

	private String fExtMergeParam;

	private String fExtMergeParamType;

	private Label myInfoLabel;

	protected Control createContents(Composite parent) {

    // Must run before fillInfoLablel below, which reads fExtMergeParam to pick the info text.
    fExtMergeParamType = fManager.getExternalMergeParametersType();
		fExtMergeParam = fManager.getExternalMergeParameters();

		Composite out = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		out.setLayout(gridLayout);

		// external DIFF command
		myDiffGroup = createGroup(out, Messages
				.getString("DtrPreferencePage.ExtDiffCMDGroup.label"), 3);

		myInternalDiffSwitch = new Button(myDiffGroup, SWT.CHECK);
		myInternalDiffSwitch.setText(Messages
				.getString("DtrPreferencePage.Use_external_Diff.label"));
		// Checked means the external diff command is in use; the rest of the group is enabled to
		// match by the calls near the end of this method.
		myInternalDiffSwitch.setSelection(fManager.isUseExternalDiff());
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		layoutData.horizontalSpan = 3;
		myInternalDiffSwitch.setLayoutData(layoutData);

		createLabel(myDiffGroup, Messages
				.getString("DtrPreferencePage.ExtDiffCMD.command"));

		fExtDiffCmd = createTextField(myDiffGroup,
				fManager.getExternalDiffCommand(), SWT.NONE);

		createButton(myDiffGroup, getShell(), Messages
				.getString("DtrPreferencePage.ExtDiffCMD.browse"), fExtDiffCmd);

		// external MERGE command
		myMergeGroup = createGroup(out, Messages
				.getString("DtrPreferencePage.ExtMergeCMDGroup.label"), 3);

		myInternalMergeSwitch = new Button(myMergeGroup, SWT.CHECK);
		myInternalMergeSwitch.setText(Messages
				.getString("DtrPreferencePage.Use_external_Merge.label"));
		myInternalMergeSwitch.setSelection(fManager.isUseExternalMerge());
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		layoutData.horizontalSpan = 3;
		myInternalMergeSwitch.setLayoutData(layoutData);

		createLabel(myMergeGroup, Messages
				.getString("DtrPreferencePage.ExtMergeCMD.command"));
		fExtMergeCmd = createTextField(myMergeGroup, fManager
				.getExternalMergeCommand(), SWT.NONE);

		createButton(myMergeGroup, getShell(), Messages.getString("DtrPreferencePage.ExtMergeCMD.browse"), //$NON-NLS-1$
				fExtMergeCmd);

		// Spans all three columns of the merge group and splits into two: the grayed info label on
		// the left, the Advanced button pushed right by GRAB_HORIZONTAL with ALIGN_END.
		Composite advanced = new Composite(myMergeGroup, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		advanced.setLayout(layout);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		advanced.setLayoutData(layoutData);
		
		myInfoLabel = new Label(advanced, SWT.NONE);
		myInfoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		myInfoLabel.setEnabled(false);

		fillInfoLablel();

		final Button adv = new Button(advanced, SWT.PUSH);
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL);
		adv.setLayoutData(layoutData);
		adv.setText(Messages
				.getString("DtrPreferencePage.Advanced_button.label"));

		adv.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				openAdvancedSettingsDialog();
			}

		});

		// add on/off group listeners
		myInternalDiffSwitch.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				changeGroupChildrenState(myDiffGroup, myInternalDiffSwitch
						.getSelection());
			}

		});

		myInternalMergeSwitch.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				changeGroupChildrenState(myMergeGroup, myInternalMergeSwitch
						.getSelection());
			}

		});

		// Selection listeners fire only on user clicks, so these calls apply the loaded checkbox
		// states once at startup.
		changeGroupChildrenState(myDiffGroup, myInternalDiffSwitch
				.getSelection());
		changeGroupChildrenState(myMergeGroup, myInternalMergeSwitch
				.getSelection());

		return out;

	}

	/**
	 * Command texts and checkbox states are always saved; parameters and parameter type only when
	 * non-null, so a null leaves the stored value alone. Returning true lets the page close.
	 */
	public boolean performOk() {
		fManager.setExternalDiffCommand(fExtDiffCmd.getText());
		if (fExtDiffParam != null) {
			fManager.setExternalDiffParameters(fExtDiffParam);
		}

		fManager.setExternalMergeCommand(fExtMergeCmd.getText());
		if (fExtMergeParam != null) {
			fManager.setExternalMergeParameters(fExtMergeParam);
		}
		if (fExtMergeParamType != null) {
			fManager.setExternalMergeParametersType(fExtMergeParamType); 
		}

		fManager.setUseExternalDiff(myInternalDiffSwitch.getSelection());
		fManager.setUseExternalMerge(myInternalMergeSwitch.getSelection());

		return true;
	}

	/**
	 * Only the group's descendants change, never the group, and both checkboxes are skipped, so
	 * the user can always switch a group back on. Nested composites, such as the advanced row, are
	 * walked recursively, so their label and button follow too.
	 */
	final void changeGroupChildrenState(Composite group, boolean state) {
		Control[] childrens = group.getChildren();
		for (int i = 0; i < childrens.length; i++) {
			if ((childrens[i] != myInternalDiffSwitch)
					&& (childrens[i] != myInternalMergeSwitch)) {
				childrens[i].setEnabled(state);
			}
			if (childrens[i] instanceof Composite) {
				if (((Composite) childrens[i]).getChildren().length > 0) {
					changeGroupChildrenState((Composite) childrens[i], state);
				}
			}
		}
	}

	protected void openAdvancedSettingsDialog() {
		// Passing this page gives the static dialog access to the current merge command,
		// parameters and type, and to the widget helpers.
		AdvancedSettingsDialog dialog = new AdvancedSettingsDialog(this, getShell());
		// On cancel the page fields keep their values; on OK the dialog's command replaces the
		// text field's, and the template and type replace the pending ones saved by performOk.
		if (dialog.open() == Dialog.OK) {
			fExtMergeCmd.setText(dialog.getExtCommand());
			fExtMergeParam = dialog.getParamTemplate();
			fExtMergeParamType = dialog.getParamType();
		}
		fillInfoLablel();
	}

	/**
	 * An empty template shows the default-parameters message; any other text shows the
	 * manually-configured message.
	 */
	private void fillInfoLablel() {
		if (fExtMergeParam.equals("")) { //$NON-NLS-1$
			myInfoLabel.setText(Messages.getString("DtrPreferencePage.Default_parameters.message")); //$NON-NLS-1$
		} else {
			myInfoLabel.setText(Messages.getString("DtrPreferencePage.Parameters_configured_manually.message")); //$NON-NLS-1$
		}
		// Message lengths differ, so the advanced row is laid out again to size the label to its
		// new text.
		myInfoLabel.getParent().layout(true);
	}

	private static class AdvancedSettingsDialog extends Dialog {
		private Text myParam;

		private Text myCommand;

		private String myParamTemplate;

		private String myParamType;

		private String myExtCommand;

		private final DiffMergePreferencePage page;

		public AdvancedSettingsDialog(DiffMergePreferencePage page, Shell shell) {
			super(shell);
			this.page = page;
		}

		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(Messages.getString("DtrPreferencePage.Advanced.external_Merge_settings.title")); //$NON-NLS-1$
		}

		/**
		 * A three-column grid: label, text field, browse button per row, with the help group
		 * spanning all three below.
		 */
		protected Control createDialogArea(Composite parent) {
			Composite parentComposite = new Composite((Composite) super
					.createDialogArea(parent), SWT.NONE);
			GridLayout layout = new GridLayout(3, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			parentComposite.setLayout(layout);

			page.createLabel(parentComposite, Messages.getString("DtrPreferencePage.ExtMergeCMD.command")); //$NON-NLS-1$

			myCommand = page.createTextField(parentComposite,
					page.fExtMergeCmd.getText(), SWT.NONE);

			page.createButton(parentComposite, getShell(), Messages.getString("DtrPreferencePage.ExtMergeCMD.browse"), //$NON-NLS-1$
					myCommand);

			page.createLabel(parentComposite, Messages.getString("DtrPreferencePage.ExtMergeCMD.param")); //$NON-NLS-1$
			// Multi-line so a longer parameter template can be edited; it starts from the page's
			// pending template, not the stored one.
			myParam = page.createTextField(parentComposite, page.fExtMergeParam,
					SWT.MULTI);
			// The template can only be edited when ParameterHandler reports parameters available
			// for the current type.
			myParam.setEnabled(ParameterHandler
					.isParameterAvailable(page.fExtMergeParamType));

			Group help = page.createGroup(parentComposite, Messages.getString("DtrPreferencePage.Advanced.Parameter_help.label"), 1); //$NON-NLS-1$
			page.createLabel(help, Messages.getString("DtrPreferencePage.Advanced.Parameter_help.first")); //$NON-NLS-1$
			page.createLabel(help, Messages.getString("DtrPreferencePage.Advanced.Parameter_help.second")); //$NON-NLS-1$
			page.createLabel(help, Messages.getString("DtrPreferencePage.Advanced.Parameter_help.third")); //$NON-NLS-1$
			page.createLabel(help, Messages.getString("DtrPreferencePage.Advanced.Parameter_help.fourth")); //$NON-NLS-1$
			GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.horizontalSpan = 3;
			help.setLayoutData(layoutData);

			return parentComposite;
		}

		/**
		 * Values are copied before super.okPressed, which closes the dialog and disposes the text
		 * widgets, so reading them afterwards would fail. The type is copied unchanged from the
		 * page, since this dialog offers no way to edit it.
		 */
		protected void okPressed() {
			myParamTemplate = myParam.getText();
			myExtCommand = myCommand.getText();
			myParamType = page.fExtMergeParamType;
			super.okPressed();
		}

		/**
		 * Returns an empty string rather than null when OK was never pressed.
		 */
		public String getExtCommand() {
			if (myExtCommand == null) {
				return ""; //$NON-NLS-1$
			}
			return myExtCommand;

		}

		public String getParamType() {
			if (myParamType == null) {
				return ""; //$NON-NLS-1$
			}
			return myParamType;

		}

		/**
		 * Unlike the other getters this can return null, which happens when OK was never pressed.
		 */
		public String getParamTemplate() {
			return myParamTemplate;
		}
	}

}
