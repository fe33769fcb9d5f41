/*
 * Shows Collision elements in a check-box table, colors each row by the collision's state and
 * offers bulk check and uncheck operations. refresh repaints after every JFace refresh. The viewer
 * listens to its own table, and on each selection it re-forces the check marks of resolved and
 * binary rows. The check helpers walk the unfiltered input children from getRawChildren and test
 * difference counts. checkActiveChanges and checkCollidingChanges clear all checks first, while
 * the other helpers only add to or remove from the current checks. Every element in the input must
 * be a Collision, because each method casts to it.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.Collision;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Implementation of CheckBoxTableViewer:
 * <ul>
 *  <li>displaying colliding differences with red background </li>
 *  <li>displaying resolved differences with gray color </li>
 * </ul>
 */
class CollisionTableViewer extends CheckboxTableViewer
  implements SelectionListener
{

  //#######################################################################################
  //  C r e a t i o n => public
  //#######################################################################################

  public CollisionTableViewer(Table table)
  {
    super(table);
    // Registering the viewer as its own table's listener makes widgetSelected run on every row
    // selection, so the user cannot leave resolved or binary rows in a different check state.
    table.addSelectionListener(this);
  }

  //#######################################################################################
  //  P u b l i c -methods
  //#######################################################################################

  /**
   *  Refreshes the table and colors the rows: red for intersecting differences,
   *  gray for resolved or binary collisions.
   */
  public void refresh()
  {
    // The parent refresh runs first so the coloring below applies to the items it produced, read
    // back through getTable().getItems().
    super.refresh();
    Color redColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);
    Color normalBackground = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    TableItem[] items = getTable().getItems();
    for (int i = 0; i < items.length; i++)
    {
      Collision col = (Collision) items[i].getData();
      // Any positive count of intersecting differences marks the row red; a count of zero restores
      // the list background, so a row that stops intersecting loses its red.
      if (col.getIntersectingDifferences() > 0)
      {
        items[i].setBackground(redColor);
      }
      else
      {
        items[i].setBackground(normalBackground);
      }
      // This test comes after the red test so it overrides it: a collision with 3 intersecting
      // differences that is resolved ends with the normal background and gray text. If both checks
      // are true, the row still ends gray.
      if (col.isResolved() || col.isBinary())
      {
        items[i].setGrayed(true);
        items[i].setForeground(fGrayColor);
        items[i].setBackground(normalBackground);
      }
    }
  }

  public void widgetDefaultSelected(SelectionEvent e)
  {
  }

  public void widgetSelected(SelectionEvent e)
  {
    // The resolved rule runs before the binary rule, so a collision that is both resolved and
    // binary ends unchecked.
    if (e.widget instanceof Table)
    {
      TableItem[] items = ((Table) e.widget).getItems();
      for (int i = 0; i < items.length; i++)
      {
        Collision col = (Collision) items[i].getData();
        if (col.isResolved())
        {
          items[i].setChecked(true);
        }
        if (col.isBinary())
        {
          items[i].setChecked(false);
        }
      }
      return;
    }
  }

  /**
   * Uncheck all elements
   */
  public void uncheckAll()
  {
    // setAllChecked works on every row, including the rows that the helpers below skip.
    setAllChecked(false);
  }

  /**
   * Check all active version changes
   */
  public void checkActiveChanges()
  {
    Object[] childrens = getRawChildren(getInput());
    // Clearing first makes the result exactly the set of collisions with active version
    // differences, instead of adding to earlier checks.
    uncheckAll();
    for (int i = 0; i < childrens.length; i++)
    {
      Collision col = (Collision) childrens[i];
      if (col.getActiveVersionDifferences() > 0)
      {
        setChecked(col, true);
      }
    }
  }

  /**
   * Check all colliding version changes
   */
  public void checkCollidingChanges()
  {
    Object[] childrens = getRawChildren(getInput());
    // As in checkActiveChanges, the clear makes the checked set equal to the collisions with merge
    // version differences.
    uncheckAll();
    for (int i = 0; i < childrens.length; i++)
    {
      Collision col = (Collision) childrens[i];
      if (col.getMergeVersionDifferences() > 0)
      {
        setChecked(col, true);
      }
    }
  }

  /**
   * Check all colliding changes
   */
  public void checkIntersectingChanges()
  {
    // Unlike the two helpers above, this one does not clear first, so rows that were checked
    // before stay checked.
    Object[] childrens = getRawChildren(getInput());
    for (int i = 0; i < childrens.length; i++)
    {
      Collision col = (Collision) childrens[i];
      if (col.getIntersectingDifferences() > 0)
      {
        setChecked(col, true);
      }
    }
  }

  /**
   * Check all uncolliding changes
   */
  public void checkNoIntersectingChanges()
  {
    // A count of exactly zero selects the non-intersecting rows; no count is treated as negative.
    Object[] childrens = getRawChildren(getInput());
    for (int i = 0; i < childrens.length; i++)
    {
      Collision col = (Collision) childrens[i];
      if (col.getIntersectingDifferences() == 0)
      {
        setChecked(col, true);
      }
    }
  }

  /**
   * Uncheck all active version changes
   */
  public void uncheckActiveChnages()
  {
    // Only unchecks rows; rows without active version differences keep their current check state.
    Object[] childrens = getRawChildren(getInput());
    for (int i = 0; i < childrens.length; i++)
    {
      Collision col = (Collision) childrens[i];
      if (col.getActiveVersionDifferences() > 0)
      {
        setChecked(col, false);
      }
    }
  }

  /**
   * Uncheck all colliding version changes
   */
  public void uncheckCollidingChanges()
  {
    Object[] childrens = getRawChildren(getInput());
    for (int i = 0; i < childrens.length; i++)
    {
      Collision col = (Collision) childrens[i];
      if (col.getMergeVersionDifferences() > 0)
      {
        setChecked(col, false);
      }
    }
  }

  /**
   * Uncheck all colliding changes
   */
  public void uncheckIntersectingChanges()
  {
    // Mirrors checkIntersectingChanges: rows with zero intersecting differences are left as they
    // are.
    Object[] childrens = getRawChildren(getInput());
    for (int i = 0; i < childrens.length; i++)
    {
      Collision col = (Collision) childrens[i];
      if (col.getIntersectingDifferences() > 0)
      {
        setChecked(col, false);
      }
    }
  }

  /**
   * Uncheck all uncolliding changes
   */
  public void uncheckNoIntersectingChanges()
  {
    Object[] childrens = getRawChildren(getInput());
    for (int i = 0; i < childrens.length; i++)
    {
      Collision col = (Collision) childrens[i];
      if (col.getIntersectingDifferences() == 0)
      {
        setChecked(col, false);
      }
    }
  }

  /**
   * Swap the selection - checked elements are unchecked and unchecked are checked.
   */
  public void toggleSelection()
  {
    // Works on the table items rather than getRawChildren, so only elements that have a row in the
    // table are flipped.
    TableItem[] items = getTable().getItems();
    for (int i = 0; i < items.length; i++)
    {
      // Each item's data is its Collision element, so setChecked finds the row again by that
      // element and sets the inverse of its current check.
      setChecked(items[i].getData(), !items[i].getChecked());
    }
  }

  //#######################################################################################
  //  F-Members
  //#######################################################################################

  private Color fGrayColor = Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);

}
