/*
 * Shows a resizable OK/Cancel message dialog whose body is a checkbox list, and reports the
 * checked entries as a structured selection. Each constructor only records the list input, a
 * content provider and a label provider. createDialogArea builds the widgets and seeds
 * m_selection, and createButtonBar then computes the OK state from it, so the dialog area must be
 * built first. Checkbox clicks, Select All and Deselect All rebuild m_selection from the checked
 * rows, and removeElements drops the removed entries. After each of these, setOKButtonState
 * disables OK on an empty selection unless setValidEmptySelection(true) was called.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders.VfsActivityLabelProvider;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders.VfsWorkspaceWFullPathLabelProvider;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to select multiple elements
 */
public class MultipleSelectionMessageDialog extends MessageDialog {

  /**
   * Handed to the viewer as its input; the content provider turns it into rows.
   */
  private Object                     m_listInput;
  private IStructuredContentProvider m_contentProvider;
  private ILabelProvider             m_labelProvider;

  /**
   * Current checked elements. It is null until createDialogArea runs, so setOKButtonState and
   * removeElements need the dialog area to be built.
   */
  IStructuredSelection               m_selection;
  /**
   * Rows to pre-check. Only the folder-item constructor sets it, so the other constructors open
   * with every row checked.
   */
  private IVfsFolderItem[]           m_checkedFolderItems   = null;

  CheckboxTableViewer                m_tabViewer;

  private Button                     m_bnSelectAll;
  private Button                     m_bnDeselectAll;

  /**
   * Read only inside setOKButtonState, so a change takes effect at the next call to it.
   */
  private boolean                    fEmptySelectionAllowed = false;

  public MultipleSelectionMessageDialog(Shell parentShell, String title, String message, int messageType,
                                        IVfsFolderItem[] folderItems, IVfsFolderItem[] checkedItems) {

    // OK and Cancel buttons, with index 0 (OK) as the default and no dialog image.
    super(parentShell, title, null, message, messageType, new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);

    setShellStyle(getShellStyle() | SWT.RESIZE);

    m_listInput = folderItems;
    m_contentProvider = new SelectionContentProvider();
    m_labelProvider = new VfsWorkspaceWFullPathLabelProvider();

    m_checkedFolderItems = checkedItems;
  }

  public MultipleSelectionMessageDialog(Shell parentShell, String title, String message, int messageType,
                                        IVfsActivity[] activities) {

    super(parentShell, title, null, message, messageType, new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);

    setShellStyle(getShellStyle() | SWT.RESIZE);
    m_listInput = activities;
    m_contentProvider = new SelectionContentProvider();
    m_labelProvider = new VfsActivityLabelProvider();
  }

  public MultipleSelectionMessageDialog(Shell parentShell, String title, String message, int messageType,
                                        IResource[] resources) {

    super(parentShell, title, null, message, messageType, new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);

    setShellStyle(getShellStyle() | SWT.RESIZE);

    m_listInput = resources;
    m_contentProvider = new SelectionContentProvider();
    // A plain LabelProvider labels each resource with its toString text.
    m_labelProvider = new LabelProvider();
  }

  public MultipleSelectionMessageDialog(Shell parentShell, String title, String message, int messageType,
                                        IStructuredContentProvider listContentProvider, ILabelProvider listLabelProvider,
                                        Object listInput) {

    super(parentShell, title, null, message, messageType, new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);

    setShellStyle(getShellStyle() | SWT.RESIZE);

    // The caller's providers are used as given, so the input need not be an array.
    m_contentProvider = listContentProvider;
    m_labelProvider = listLabelProvider;
    m_listInput = listInput;
  }

  /**
   * Creates the dialog's content area
   * 
   * @param parent the parent widget
   * @return the content area control
   */
  protected Control createDialogArea(Composite parent) {

    Composite dialog = (Composite) super.createDialogArea(parent);

    Composite tableControl;
    Label label;
    GridData gridData;

    dialog.setLayout(new GridLayout(2, false));

    // A blank label takes the first grid cell, so the table lands in the second column.
    label = new Label(dialog, SWT.NONE);

    tableControl = dialog;

    m_tabViewer = CheckboxTableViewer.newCheckList(tableControl, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

    gridData = new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL);
    // 300 dialog units are converted to pixels for the current font, and the height is half of
    // that; for example, 600 px wide gives 300 px high.
    gridData.widthHint = convertHorizontalDLUsToPixels(300);
    gridData.heightHint = gridData.widthHint / 2;
    // The table spans six rows of the grid, and the two buttons stack in the other column beside
    // it.
    gridData.verticalSpan = 6;
    m_tabViewer.getTable().setLayoutData(gridData);

    m_tabViewer.setContentProvider(m_contentProvider);
    m_tabViewer.setLabelProvider(m_labelProvider);
    m_tabViewer.setSorter(new AscendingElementLabelSorter());
    m_tabViewer.setInput(m_listInput);

    // Preset checks take priority; otherwise every row starts checked and the selection holds
    // everything the content provider returns. A non-null but empty preset array starts with
    // nothing checked, so OK starts disabled unless empty selections are allowed.
    if (m_checkedFolderItems != null) {
      m_tabViewer.setCheckedElements(m_checkedFolderItems);
      m_selection = new StructuredSelection(m_checkedFolderItems);
    } else {
      m_tabViewer.setAllChecked(true);
      m_selection = new StructuredSelection(m_contentProvider.getElements(m_listInput));
    }

    m_bnSelectAll = new Button(tableControl, SWT.PUSH);
    m_bnSelectAll.setText("Select All");

    m_bnDeselectAll = new Button(tableControl, SWT.PUSH);
    m_bnDeselectAll.setText("Deselect All");

    int bnSelectWidth = LayoutHelper.getButtonWidthHint(m_bnSelectAll);
    int bnDeselectWidth = LayoutHelper.getButtonWidthHint(m_bnDeselectAll);
    // Both buttons get the wider of the two width hints so they have equal size; the height comes
    // from Select All.
    int width = (bnSelectWidth > bnDeselectWidth ? bnSelectWidth : bnDeselectWidth);
    int height = LayoutHelper.getButtonHeigthHint(m_bnSelectAll);

    gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_END);
    gridData.widthHint = width;
    gridData.heightHint = height;
    m_bnSelectAll.setLayoutData(gridData);

    gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_END);
    gridData.widthHint = width;
    gridData.heightHint = height;
    m_bnDeselectAll.setLayoutData(gridData);

    // A blank label spanning both columns closes the grid below the table and the buttons.
    label = new Label(dialog, SWT.NONE);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    label.setLayoutData(gridData);

    // Each check change replaces m_selection with the viewer's checked elements instead of
    // patching it, so the selection mirrors the table.
    m_tabViewer.addCheckStateListener(new ICheckStateListener() {

      public void checkStateChanged(CheckStateChangedEvent event) {

        m_selection = new StructuredSelection(m_tabViewer.getCheckedElements());
        setOKButtonState();
      }
    });

    m_bnSelectAll.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {

        // setAllChecked fires no check-state event, so the selection and the OK state are
        // refreshed here by hand.
        m_tabViewer.setAllChecked(true);
        m_selection = new StructuredSelection(m_tabViewer.getCheckedElements());
        setOKButtonState();
      }
    });

    m_bnDeselectAll.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {

        m_tabViewer.setAllChecked(false);
        m_selection = new StructuredSelection(m_tabViewer.getCheckedElements());
        setOKButtonState();
      }
    });

    return dialog;
  }

  /**
   * Creates and returns the contents of the button bar.
   * 
   * @param parent
   *          the parent composite to contain the button bar
   * @return the button bar control
   */
  protected Control createButtonBar(Composite parent) {
    // super creates the OK button, so its state can only be set after this call; m_selection was
    // already set in createDialogArea.
    Control buttonbar = super.createButtonBar(parent);
    setOKButtonState();

    return buttonbar;
  }

  /**
   * Returns selection
   * 
   * @return the selection
   */
  public IStructuredSelection getReturnedSelection() {
    // Holds the last checked set, whichever button closed the dialog.
    return m_selection;
  }

  protected CheckboxTableViewer getItemTable() {
    return m_tabViewer;
  }

  public void addElements(Object[] elements) {
    // Ignored before the viewer exists. Added rows are not put into m_selection, so the OK state
    // still reflects only the earlier checks.
    if (elements != null && m_tabViewer != null) {
      m_tabViewer.add(elements);
      if (m_tabViewer.getTable().getItemCount() > 0) {
        m_bnSelectAll.setEnabled(true);
        m_bnDeselectAll.setEnabled(true);
        setOKButtonState();
      } else {
        // Reached only if the table is still empty after adding, for example when an empty array
        // is added to an empty list.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
      }
    }
  }

  public void removeElements(Object[] elements) {
    if (elements != null && m_tabViewer != null) {
      m_tabViewer.remove(elements);
      // synchronize selection
      Set newSelection = new HashSet(m_selection.toList());
      newSelection.removeAll(Arrays.asList(elements));
      // Object is the component type of the rebuilt selection array.
      m_selection = new StructuredSelection(Util.getArrayFromIterator(newSelection.iterator(), 
                                                                      Object.class));
      // An empty table disables both buttons and OK even when empty selections are allowed.
      // setOKButtonState never re-enables the two buttons; only addElements does.
      if (m_tabViewer.getTable().getItemCount() == 0) {
        m_bnSelectAll.setEnabled(false);
        m_bnDeselectAll.setEnabled(false);
        getButton(IDialogConstants.OK_ID).setEnabled(false);
      } else {
        setOKButtonState();
      }
    }
  }

  /**
   * Needs both the OK button and m_selection to exist. With nothing checked, OK is disabled by
   * default and enabled after setValidEmptySelection(true).
   */
  final void setOKButtonState() {
    Button okButton = getButton(IDialogConstants.OK_ID);

    if ((m_selection.size() == 0) && !fEmptySelectionAllowed) {
      okButton.setEnabled(false);
    } else {
      okButton.setEnabled(true);
    }
  }

  public void setValidEmptySelection(boolean value) {
    fEmptySelectionAllowed = value;
  }

  /**
   * Used by the first three constructors; it keeps no state and ignores input changes.
   */
  private class SelectionContentProvider implements IStructuredContentProvider {

    public SelectionContentProvider() {
    }

    /*
     * @see IStructuredContentProvider#getElements(Object)
     */
    public Object[] getElements(Object inputElement) {

      // Any non-null array of a reference type is returned as the same array object. Null or any
      // other input gives an empty array and therefore an empty table.
      Object[] elements = new Object[] {};

      if (inputElement instanceof IVfsFolderItem[]) {
        elements = (IVfsFolderItem[]) inputElement;
      } else if (inputElement instanceof IVfsActivity[]) {
        elements = (IVfsActivity[]) inputElement;
      } else if (inputElement instanceof Object[]) {
        elements = (Object[]) inputElement;
      }

      return elements;
    }

    /*
     * @see IContentProvider#dispose()
     */
    public void dispose() {
    }

    /*
     * @see IContentProvider#inputChanged(Viewer, Object, Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
  }
  
}
