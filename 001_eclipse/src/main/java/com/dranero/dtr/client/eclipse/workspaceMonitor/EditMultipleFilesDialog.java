/*
 * Multiple-selection dialog that adds an "Exclusive Checkout" check box to the standard dialog
 * area. Both constructors pass their arguments straight to MultipleSelectionMessageDialog. The
 * box's state is tracked in fExclusive and read through isExclusive after open returns, as
 * validateEdit does when it passes the exclusive flag to its check-out.
 */
package com.dranero.dtr.client.eclipse.workspaceMonitor;

import com.dranero.dtr.client.eclipse.ui.MultipleSelectionMessageDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EditMultipleFilesDialog
  extends MultipleSelectionMessageDialog {
  /**
   * False until the user ticks the box and changed only by the selection listener, so a dialog
   * that is never opened, or left unticked, reports false.
   */
  private boolean fExclusive;
  private Button fEditType;

  /**
   * @param parentShell
   * @param dialogTitle
   * @param dialogMessage
   * @param dialogImageType
   * @param folderItems
   * @param checkedItems
   */
  public EditMultipleFilesDialog(
    Shell parentShell,
    String dialogTitle,
    String dialogMessage,
    int dialogImageType,
    IVfsFolderItem[] folderItems,
    IVfsFolderItem[] checkedItems) {
    super(
      parentShell,
      dialogTitle,
      dialogMessage,
      dialogImageType,
      folderItems,
      checkedItems);
  }

  /**
   * @param parentShell
   * @param dialogTitle
   * @param dialogMessage
   * @param dialogImageType
   * @param activities
   */
  public EditMultipleFilesDialog(
    Shell parentShell,
    String dialogTitle,
    String dialogMessage,
    int dialogImageType,
    IVfsActivity[] activities) {
    super(
      parentShell,
      dialogTitle,
      dialogMessage,
      dialogImageType,
      activities);
  }

  protected Control createDialogArea(Composite parent) {
    // The superclass builds the message and selection area first; the check box is added as the
    // last child of the composite it returns, which must be a Composite for this cast.
    Composite dialog = (Composite) super.createDialogArea(parent);
    fEditType = new Button(dialog, SWT.CHECK);
    fEditType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    fEditType.setText("Exclusive Checkout");
    fEditType.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent event) {
      }
      // The state is copied on every toggle so it stays readable after the dialog closes and its
      // widgets are disposed.
      public void widgetSelected(SelectionEvent event) {
        fExclusive = fEditType.getSelection();
      }
    });
    return dialog;
  }

  public boolean isExclusive() {
    return fExclusive;
  }
}
