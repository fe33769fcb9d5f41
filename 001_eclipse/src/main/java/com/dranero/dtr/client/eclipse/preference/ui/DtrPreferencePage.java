/*
 * Builds the plugin's preference page of check boxes and radio buttons for workspace monitoring,
 * saving dirty editors before check-in, label decorators and server session tracing.
 * createContents builds each group and loads its controls from the preference manager or the
 * plugin preference store. performOk writes every control back to the same place it was read from.
 * The monitor sub-options are enabled only while the general switch is checked. Restore Defaults
 * and Apply are removed in init, so clicking OK is the only way this page saves changes.
 */
package com.dranero.dtr.client.eclipse.preference.ui;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.lib.vfs.config.Configuration;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Each Button field is created in createContents and read in performOk, so performOk depends on
 * createContents having run first.
 */
public class DtrPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
  private Button fGeneralMonitorSwitch;
  private Button fAddMonitorSwitch;
  private Button fMoveMonitorSwitch;
  private Button fDeleteMonitorSwitch;
  private Button fEditMonitorSwitch;

  private Button fPromptSaveDirtyEditor;
  private Button fAutoSaveDirtyEditor;

  private Button fShowLocalIconIfCheckedOutForCreateDecoratorSwitch;
  private Button fShowRemoteIconIfCheckedOutForDeleteDecoratorSwitch;
  private Button fShowUpToDateIconDecoratorSwitch;
  private Button fUseApplicationFileIconsDecoratorSwitch;

  private Button fSingleActivityTrace;

  @Override
  protected Control createContents(Composite parent) {
    // Zero margins on the outer composite let the groups line up with the page edges rather than
    // being inset a second time.
    final Composite out = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    out.setLayout(gridLayout);
    final Group monitorGroup = createGroup(out, com.dranero.dtr.client.eclipse.preference.ui.Messages
        .getString("DtrPreferencePage.Workspace_Monitor_group.label"), 2);
    // The general switch uses a 2-pixel indent while each sub-option uses 2 * 10 = 20 pixels, so
    // the sub-options look nested under it.
    fGeneralMonitorSwitch = createCheckBox(monitorGroup, com.dranero.dtr.client.eclipse.preference.ui.Messages
        .getString("DtrPreferencePage.Workspace_Monitor_GeneralSwitch.label"), 2, 2);
    fAddMonitorSwitch = createCheckBox(monitorGroup, com.dranero.dtr.client.eclipse.preference.ui.Messages
        .getString("DtrPreferencePage.Workspace_Monitor_AddSwitch.label"), 2 * 10, 2);
    fEditMonitorSwitch = createCheckBox(monitorGroup, com.dranero.dtr.client.eclipse.preference.ui.Messages
        .getString("DtrPreferencePage.Workspace_Monitor_EditSwitch.label"), 2 * 10, 2);
    fMoveMonitorSwitch = createCheckBox(monitorGroup, com.dranero.dtr.client.eclipse.preference.ui.Messages
        .getString("DtrPreferencePage.Workspace_Monitor_MoveSwitch.label"), 2 * 10, 2);
    // Unlike the other switches, this one spans only one of the group's two columns, which leaves
    // the second cell of its row for the Show Excluded button added next.
    fDeleteMonitorSwitch = createCheckBox(monitorGroup,
        Messages.getString("DtrPreferencePage.Workspace_Monitor_DeleteSwitch.label"), 2 * 10, 1);
    final Button showExcluded = new Button(monitorGroup, SWT.PUSH);
    showExcluded.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END));
    showExcluded.setText(Messages.getString("DtrPreferencePage.ShowExcludedFiles.label"));
    showExcluded.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A new dialog is built on every click, so its table is filled again from the workspace
        // each time it opens.
        ExcludedResourcesDialog dialog = new ExcludedResourcesDialog(getShell(), Messages
            .getString("DtrPreferencePage.ShowExcludedFiles.title"), null);
        dialog.open();
      }
    });
    fGeneralMonitorSwitch.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        updateSubOptinsState();
      }
    });
    // The stored values must be applied before the updateSubOptinsState call below, so that the
    // sub-options start enabled or disabled to match the stored general switch.
    fGeneralMonitorSwitch.setSelection(fManager.isWorkspaceMonitorGeneral());
    fAddMonitorSwitch.setSelection(fManager.isWorkspaceMonitorAdd());
    fDeleteMonitorSwitch.setSelection(fManager.isWorkspaceMonitorDelete());
    fMoveMonitorSwitch.setSelection(fManager.isWorkspaceMonitorMove());
    fEditMonitorSwitch.setSelection(fManager.isWorkspaceMonitorEdit());
    updateSubOptinsState();

    // Two columns with span 1 for each radio button put Prompt and Auto-save side by side; because
    // they share one parent, SWT lets only one of them be selected.
    final Group dirtyEditorGroup = createGroup(out, "Save dirty editors before check-in", 2);
    fPromptSaveDirtyEditor = createRadioButton(dirtyEditorGroup, "Prompt", 1, 1);
    fAutoSaveDirtyEditor = createRadioButton(dirtyEditorGroup, "Auto-save", 1, 1);
    // Only the auto-save flag is stored: Prompt is shown as its negation, so a false or missing
    // value selects Prompt.
    boolean autoSave = getDtrPreferenceStore().getBoolean("autoSave_beforeCheckin");
    fPromptSaveDirtyEditor.setSelection(!autoSave);
    fAutoSaveDirtyEditor.setSelection(autoSave);

    final Group decoratorGroup = createGroup(out, Messages.getString("DtrPreferencePage.Decorator_group.label"), 1);
    fShowLocalIconIfCheckedOutForCreateDecoratorSwitch = createCheckBox(decoratorGroup,
        Messages.getString("DtrPreferencePage.Decorators.Show_local_icon_if_checked_out.label"), 1, 1);
    fShowLocalIconIfCheckedOutForCreateDecoratorSwitch.setSelection(fManager
        .isShowLocalIconIfCheckedOutForCreateDecorator());
    fShowRemoteIconIfCheckedOutForDeleteDecoratorSwitch = createCheckBox(decoratorGroup,
        Messages.getString("DtrPreferencePage.Decorators.Show_remote_icon_if_checked_out.label"), 1, 1);
    fShowRemoteIconIfCheckedOutForDeleteDecoratorSwitch.setSelection(fManager
        .isShowRemoteIconIfCheckedOutForDeleteDecorator());
    fShowUpToDateIconDecoratorSwitch = createCheckBox(decoratorGroup,
        Messages.getString("DtrPreferencePage.Decorators.Show_uptodate_icon.label"), 1, 1);
    fShowUpToDateIconDecoratorSwitch.setSelection(fManager.isShowUpToDateIconDecorator());
    fUseApplicationFileIconsDecoratorSwitch = createCheckBox(decoratorGroup,
        Messages.getString("DtrPreferencePage.Decorators.Use_application_file_icons.label"), 1, 1);
    fUseApplicationFileIconsDecoratorSwitch.setSelection(fManager.isUseApplicationFileIconsDecorator());

    final Group grSingleActivityTrace = createGroup(out, "Session Trace", 1);
    createLabel(grSingleActivityTrace,
        "If this preference is enabled DTR servers will write trace messages for each\n"
            + "request sent by this workbench.");
    fSingleActivityTrace = createCheckBox(grSingleActivityTrace, "Enable Session Trace on DTR servers", 1, 1);
    // The trace flag is read from the plugin preference store, but performOk also pushes it into
    // the client Configuration.
    fSingleActivityTrace.setSelection(getDtrPreferenceStore().getBoolean("dtrSingleActivityTraceSwitchedOn"));
    {
      final Composite noteArea = new Composite(grSingleActivityTrace, SWT.NONE);
      // Two columns without equal widths keep the bold "Note:" label and its text on one row, and
      // zero margin width lines the note up with the check box above.
      gridLayout = new GridLayout(2, false);
      gridLayout.marginWidth = 0;
      noteArea.setLayout(gridLayout);
      noteArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      final Label lbNote = createLabel(noteArea, "Note:");
      lbNote.setFont(JFaceResources.getFont(JFaceResources.BANNER_FONT));
      createLabel(noteArea, "This setting will be disabled when the workbench closes.");
    }
    return out;
  }

  /**
   * Disabling keeps the sub-option values; they are still saved in performOk even while greyed
   * out. For example, unchecking the general switch with Add checked still stores Add as true.
   */
  final void updateSubOptinsState() {
    boolean enabled = fGeneralMonitorSwitch.getSelection();
    fAddMonitorSwitch.setEnabled(enabled);
    fDeleteMonitorSwitch.setEnabled(enabled);
    fEditMonitorSwitch.setEnabled(enabled);
    fMoveMonitorSwitch.setEnabled(enabled);
  }

  /**
   * The indent is in pixels and the span is in grid columns of the parent group; createRadioButton
   * lays out its button the same way.
   */
  private Button createCheckBox(Composite parent, String text, int indent, int horizontalSpan) {
    Button out = new Button(parent, SWT.CHECK);
    out.setText(text);
    GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
    layoutData.horizontalIndent = indent;
    layoutData.horizontalSpan = horizontalSpan;
    out.setLayoutData(layoutData);
    return out;
  }

  private Button createRadioButton(Composite parent, String text, int indent, int horizontalSpan) {
    Button out = new Button(parent, SWT.RADIO);
    out.setText(text);
    GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL);
    layoutData.horizontalIndent = indent;
    layoutData.horizontalSpan = horizontalSpan;
    out.setLayoutData(layoutData);
    return out;
  }

  /**
   * The FileDialog is opened on the given shell; a cancelled dialog returns null, which leaves the
   * text field unchanged.
   */
  Button createButton(Composite parent, final Shell shell, String text, final Text textField) {
    Button out = new Button(parent, SWT.PUSH);
    out.setText(text);

    GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
    gridData.widthHint = LayoutHelper.getButtonWidthHint(out);
    out.setLayoutData(gridData);
    out.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog d = new FileDialog(shell);
        d.setText(Messages.getString("DtrPreferencePage.Choose_file_dialog.label")); //$NON-NLS-1$
        String file = d.open();
        if (file != null) {
          textField.setText(file);
        }
      }
    });
    return out;
  }

  Text createTextField(Composite parent, String text, int span) {
    Text out = new Text(parent, SWT.SINGLE | SWT.BORDER);
    out.setText(text);

    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = 250;
    // A span of zero or less keeps GridData's default span of one column.
    if (span > 0) {
      data.horizontalSpan = span;
    }
    out.setLayoutData(data);

    return out;
  }

  Group createGroup(Composite parent, String text, int columns) {
    Group group = new Group(parent, SWT.NONE);
    group.setText(text);

    GridLayout layout = new GridLayout();
    layout.numColumns = columns;
    group.setLayout(layout);
    // FILL_HORIZONTAL stretches each group across the page, and columns sets how many grid cells a
    // row of its children holds.
    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));

    return group;
  }

  Label createLabel(Composite parent, String text) {
    final Label l = new Label(parent, SWT.NONE);
    l.setText(text);
    l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
    return l;
  }

  public void init(IWorkbench workbench) {
    // Without Default and Apply buttons, changes on this page are saved only through performOk.
    noDefaultAndApplyButton();
  }

  @Override
  public boolean performOk() {
    fManager.setWorkspaceMonitorAdd(fAddMonitorSwitch.getSelection());
    fManager.setWorkspaceMonitorDelete(fDeleteMonitorSwitch.getSelection());
    fManager.setWorkspaceMonitorGeneral(fGeneralMonitorSwitch.getSelection());
    fManager.setWorkspaceMonitorMove(fMoveMonitorSwitch.getSelection());
    fManager.setWorkspaceMonitorEdit(fEditMonitorSwitch.getSelection());

    // The auto-save selection alone is stored, because the Prompt radio button is always its
    // opposite.
    getDtrPreferenceStore().setValue("autoSave_beforeCheckin", fAutoSaveDirtyEditor.getSelection());

    fManager.setShowLocalIconIfCheckedOutForCreateDecorator(fShowLocalIconIfCheckedOutForCreateDecoratorSwitch
        .getSelection());
    fManager.setShowRemoteIconIfCheckedOutForDeleteDecorator(fShowRemoteIconIfCheckedOutForDeleteDecoratorSwitch
        .getSelection());
    fManager.setShowUpToDateIconDecorator(fShowUpToDateIconDecoratorSwitch.getSelection());
    fManager.setUseApplicationFileIconsDecorator(fUseApplicationFileIconsDecoratorSwitch.getSelection());
    final boolean singleActivityTraceSwitchedOn = fSingleActivityTrace.getSelection();
    getDtrPreferenceStore().setValue("dtrSingleActivityTraceSwitchedOn", singleActivityTraceSwitchedOn);
    // Besides being stored, the trace flag goes straight into the Configuration object, so it
    // takes effect without a restart.
    Configuration.getConfiguration().setSingleActivityTrace(singleActivityTraceSwitchedOn);
    return true;
  }

  IPreferenceStore getDtrPreferenceStore() {
    return BluebirdPlugin.getDefault().getPreferenceStore();
  }

  /**
   * This field is set when the page is constructed, before createContents or performOk can use it.
   */
  DtrPreferenceManager fManager = BluebirdPlugin.getDefault().getPreferenceManager();

}
