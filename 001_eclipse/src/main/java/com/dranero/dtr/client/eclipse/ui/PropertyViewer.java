package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.DisplayPropertyPageData;
import com.dranero.dtr.client.eclipse.IDisplayPropertyData;
import com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Shows the display properties of an <code>IVfsImmutablePropertySupport</code> as a table of
 * names and values, with a context menu to copy the selected rows.
 */
public class PropertyViewer
{
	private IVfsImmutablePropertySupport fInput;

	private TableViewer fTableViewer;

	/**
	 * Sets the resource whose properties createControl shows.
	 */
	public void setInput(IVfsImmutablePropertySupport input)
	{
		fInput = input;
	}

	/**
	 * Builds the table under the parent. Without an input, or when the input has no property
	 * source, the table stays empty.
	 */
	public void createControl(Composite parent)
	{
		fTableViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = fTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setText("Name");
		TableColumn valueColumn = new TableColumn(table, SWT.LEFT);
		valueColumn.setText("Value");

		fTableViewer.setContentProvider(new ArrayContentProvider());
		fTableViewer.setLabelProvider(new PropertyLabelProvider());
		IDisplayPropertyData[] properties = null;
		if (fInput != null)
		{
			properties = new DisplayPropertyPageData(fInput).getDisplayProperties();
		}
		fTableViewer.setInput(properties != null ? properties : new IDisplayPropertyData[0]);
		nameColumn.pack();
		valueColumn.pack();

		final TableAction[] actions = new TableAction[] {
			new CopyNameAction(this), new CopyValueAction(this), new CopyNameAndValueAction(this) };
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				// The copy actions are offered only while rows are selected.
				boolean selected = !fTableViewer.getSelection().isEmpty();
				for (int i = 0; i < actions.length; i++)
				{
					actions[i].setEnabled(selected);
					manager.add(actions[i]);
				}
			}
		});
		table.setMenu(menuManager.createContextMenu(table));
	}

	/**
	 * Returns the selected rows in table order.
	 */
	IDisplayPropertyData[] getTableSelection()
	{
		Object[] selected = ((IStructuredSelection) fTableViewer.getSelection()).toArray();
		IDisplayPropertyData[] out = new IDisplayPropertyData[selected.length];
		System.arraycopy(selected, 0, out, 0, selected.length);
		return out;
	}

	/**
	 * Name in the first column, value in the second.
	 */
	class PropertyLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		public String getColumnText(Object element, int columnIndex)
		{
			IDisplayPropertyData property = (IDisplayPropertyData) element;
			if (columnIndex == 0)
			{
				return property.getName();
			}
			return property.getValue().toString();
		}
	}

	/**
	 * An action on the selected rows that puts the text its subclass adds with addText into the
	 * clipboard.
	 */
	abstract class TableAction extends Action
	{
		protected final String EOL = System.getProperty("line.separator");

		private StringBuffer fBuffer;

		/**
		 * Adds the text of the selected rows through addText.
		 */
		protected abstract void fillClipboard();

		protected IDisplayPropertyData[] getTableSelection()
		{
			return PropertyViewer.this.getTableSelection();
		}

		protected void addText(String text)
		{
			fBuffer.append(text);
		}

		public void run()
		{
			fBuffer = new StringBuffer();
			fillClipboard();
			Clipboard clipboard = new Clipboard(Display.getDefault());
			clipboard.setContents(new Object[] { fBuffer.toString() }, new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();
		}
	}
}
