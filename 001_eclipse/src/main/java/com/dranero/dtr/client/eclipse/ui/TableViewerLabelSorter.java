package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.util.Logbook;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts table rows by the label text of one column, ignoring case, in either direction.
 */
public class TableViewerLabelSorter extends ViewerSorter
{
  /**
   * Create table sorter with attributes specifing by which column and in which direction table will be sorted by default.
   * @param sortByCoulmnIndex specifing the column index.
   * @param ascending if it's true then column will be sorted from A to Z, and vice versa.
   */
  public TableViewerLabelSorter(int sortByCoulmnIndex, boolean ascending)
  {
    m_columnIndex = sortByCoulmnIndex;
    m_ascending   = ascending;
  }

  /**
   * @see ViewerSorter#compare(Viewer, Object, Object)
   */
  public int compare(Viewer viewer, Object e1, Object e2)
  {
    String label1 = getColumnText(viewer, e1);
    String label2 = getColumnText(viewer, e2);

    checkColumnText(label1, label2);

    // Descending order negates the comparison. For example, "apple" vs "Banana" sorts apple first
    // when ascending and last when descending.
    return m_ascending ? 
           label1.compareToIgnoreCase(label2) :
          -label1.compareToIgnoreCase(label2);
  }

  /**
   * @return <code>String</code> text of the cell at column where sorting occurs.
   * @param viewer of the sorting element.
   * @param obj <code>Object</code> which represents the row where sorting occures.
   */
  protected String getColumnText(Viewer viewer, Object obj)
  {
    // Viewers that are not structured, or whose label provider is not a table provider, give ""
    // for every row, so all rows compare equal.
    if(viewer instanceof StructuredViewer)
    {
      IBaseLabelProvider labelProvider = ((StructuredViewer)viewer).getLabelProvider();

      if(labelProvider instanceof ITableLabelProvider)
      {
        return ((ITableLabelProvider)labelProvider).getColumnText(obj, m_columnIndex);
      }
    }
    return "";
  }

  /**
   * Checks if arguments for comparison are not null otherwise throw IllegalStateException.
   * @param str1 <code>String</code> argument for comparison.
   * @param str2 <code>String</code> argument for comparison.
   */
  protected void checkColumnText(String str1, String str2)
  {
    // A null label logs a warning and then throws IllegalStateException, which aborts the sort.
    if((str1 != null) && (str2 != null))
    return;

    Logbook.getWarnChapter().println("Argument's toString in TableViewerLabelSorter.compare is <null>.");
    Logbook.getWarnChapter().flush();
    throw new IllegalStateException("Can't compare <null> toString'ed arguments.");
  }

  /**
   * Sets new coulmn index for sorting purposes.
   * @param columnIndex specifing the column index. 
   */
  protected void setCoulmnIndexToSort(int columnIndex)
  {
    m_columnIndex = columnIndex;
  }

  /**
   * Returns current coulmn index for sorting purposes.
   */
  protected int getCoulmnIndexToSort()
  {
    return m_columnIndex;
  }

  /**
   * Sets the direction for the sorting. If true direction is from A to Z otherwise vice versa. 
   * @param ascending if it's true then column will be sorted from A to Z, and vice versa. 
   */
  protected void setSortingDirection(boolean ascending)
  {
    m_ascending = ascending;
  }

  /**
   * Returns sorting direction. If true direction is from A to Z otherwise vice versa.
   */
  protected boolean getSortingDirection()
  {
    return m_ascending;
  }

  /**
   * The defaults, column 0 and ascending, are replaced by the constructor.
   */
  private int m_columnIndex = 0;
  private boolean m_ascending = true;
}
