package com.dranero.dtr.client.eclipse.ui.automerge;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the collision table by the text of one column: the file column by name, ignoring case,
 * the change-count columns by number. It starts on the file column, ascending; each header click
 * sets the column and reverses the order.
 */
class AutomergeSorter extends ViewerSorter {

    private int fColumn = 1;

    private boolean fAscending = true;

    public int getColumn() {
        return fColumn;
    }

    public void setColumn(int column) {
        fColumn = column;
    }

    public void reverseOrder() {
        fAscending = !fAscending;
    }

    public boolean isAscending() {
        return fAscending;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        String text1 = getColumnText(viewer, e1);
        String text2 = getColumnText(viewer, e2);
        int result;
        try {
            result = Integer.compare(Integer.parseInt(text1), Integer.parseInt(text2));
        } catch (NumberFormatException notANumber) {
            result = text1.compareToIgnoreCase(text2);
        }
        return fAscending ? result : -result;
    }

    private String getColumnText(Viewer viewer, Object element) {
        if (viewer instanceof StructuredViewer) {
            IBaseLabelProvider labelProvider = ((StructuredViewer) viewer).getLabelProvider();
            if (labelProvider instanceof ITableLabelProvider) {
                return ((ITableLabelProvider) labelProvider).getColumnText(element, fColumn);
            }
        }
        return "";
    }
}
