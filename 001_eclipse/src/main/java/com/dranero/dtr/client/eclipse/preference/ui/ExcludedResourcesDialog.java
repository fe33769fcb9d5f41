/*
 * Shows a read-only table of the resources excluded from workspace monitoring, with one row for
 * each resource and monitor type. Rows are created by ExcludedResourcesContentProvider from the
 * workspace root, and ExcludedResourcesLabelProvider fills the cells. The dialog has a single OK
 * button and makes no changes to what it lists. The preference page opens it from its Show
 * Excluded button.
 */
package com.dranero.dtr.client.eclipse.preference.ui;

import com.dranero.dtr.client.eclipse.ui.util.ResizableTitleDialog;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * User Interface class which is intended to be used to display all excluded resources from the workspace.
 * It uses a {@link ExcludedResourcesLabelProvider} and a {@link ExcludedResourcesContentProvider} to fill itself with
 * content.
 * 
 */
public class ExcludedResourcesDialog extends ResizableTitleDialog {

  public ExcludedResourcesDialog(Shell parent, String title, Image titleImage) {
    super(parent, title, titleImage);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite out = new Composite(parent, SWT.NONE);
    out.setLayoutData(new GridData(GridData.FILL_BOTH));
    out.setLayout(new GridLayout());
    // SINGLE with FULL_SELECTION lets the user highlight one whole row at a time, and the scroll
    // bars handle long resource paths and many rows.
    Table table = new Table(out, SWT.FULL_SELECTION | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    table.setLayoutData(new GridData(GridData.FILL_BOTH));
    {
      table.setHeaderVisible(true);
      table.setLinesVisible(true);
      TableLayout tableLayout = new TableLayout();
      TableColumn column = new TableColumn(table, SWT.NONE);
      // The first column has no header and cannot be resized.
      column.setText("");
      column.setResizable(false);
      // The column weights are 5, 100, 40 and 30, 175 in total, so the resource column gets about
      // 100/175, or 57%, of the table width; the weights must be added in the same order as the
      // columns.
      tableLayout.addColumnData(new ColumnWeightData(5, false));
      column = new TableColumn(table, SWT.NONE);
      column.setText(Messages.getString("ExcludedResourcesDialog.Table.Column.Resource.label"));
      tableLayout.addColumnData(new ColumnWeightData(100, true));
      column = new TableColumn(table, SWT.NONE);
      column.setText(Messages.getString("ExcludedResourcesDialog.Table.Column.Type.label"));
      tableLayout.addColumnData(new ColumnWeightData(40, true));
      column = new TableColumn(table, SWT.NONE);
      column.setText(Messages.getString("ExcludedResourcesDialog.Table.Column.Depth.label"));
      tableLayout.addColumnData(new ColumnWeightData(30, true));
      table.setLayout(tableLayout);

    }
    TableViewer viewer = new TableViewer(table);
    viewer.setContentProvider(new ExcludedResourcesContentProvider());
    viewer.setLabelProvider(new ExcludedResourcesLabelProvider());
    // The workspace root is the input, which is the only input type for which the content provider
    // returns rows.
    viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
    return out;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Only OK is created, so the dialog has no Cancel button, since there is nothing to undo.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }

}
