package com.dranero.dtr.client.eclipse.ui;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Sorts the elements of a table or tree ascending by their label, ignoring case. Tables are sorted
 * by their first column; trees and lists by the text of their label provider.
 */
public class AscendingElementLabelSorter extends TableViewerLabelSorter
{
  public AscendingElementLabelSorter()
  {
    super(0, true);
  }

  /**
   * The first column's text for table label providers, else the label provider's text.
   */
  protected String getColumnText(Viewer viewer, Object obj)
  {
    if(viewer instanceof StructuredViewer)
    {
      IBaseLabelProvider labelProvider = ((StructuredViewer)viewer).getLabelProvider();
      if(labelProvider instanceof ITableLabelProvider)
      {
        return ((ITableLabelProvider)labelProvider).getColumnText(obj, 0);
      }
      if(labelProvider instanceof ILabelProvider)
      {
        return ((ILabelProvider)labelProvider).getText(obj);
      }
    }
    return super.getColumnText(viewer, obj);
  }
}
