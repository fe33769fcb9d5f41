package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.vfs.impl.VersionedFileSystemManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/**
 * Selection listener for a combo that selects the input of a
 * <code>RepositoryTreeViewer</code>.
 * 
 * @see org.eclipse.swt.events.SelectionListener
 * @see org.eclipse.swt.events.DisposeListener
 */
public class ComboSelectionListener implements SelectionListener, DisposeListener {

  // -----------------------------------------------------------
  // Fields
  // -----------------------------------------------------------

  /**
   * The repository tree viewer
   */
  private RepositoryTreeViewer myViewer;

  // -----------------------------------------------------------
  // Class construction
  // -----------------------------------------------------------

  /**
   * Creates a new ComboSelectionListener for the specified RepositoryTreeViewer
   * 
   * @param viewer The RepositoryTreeViewer for which to create this
   *        ComboSelectionListener.
   */
  public ComboSelectionListener(RepositoryTreeViewer viewer) {
    // The viewer is kept for the listener's whole lifetime; each selection reads its tree viewer
    // and input provider again.
    myViewer = viewer;
  }

  // -----------------------------------------------------------
  // Public interface
  // -----------------------------------------------------------

  /**
   * Sets the input of the viewer to the file system belonging to the
   * selected combo entry.
   * 
   * @param e The SelectionEvent causing this method to be called.
   */
  public void widgetSelected(SelectionEvent e) {

    // The source is checked rather than assumed, so only events coming from a Combo change the
    // input; other sources are ignored.
    Object selectedTemp = e.getSource();
    if (selectedTemp instanceof Combo) {
      Combo selectedCombo = (Combo)selectedTemp;

      // Only react if viewer currently exists
      if (myViewer.getTreeViewer() != null) {
        // Set waiting cursor while action is performed
        Shell shell = e.display.getCursorControl().getShell();
        // The wait cursor stays until setInput returns, because the cursor swap and the input
        // change both run in this handler on the UI thread.
        shell.setCursor(e.display.getSystemCursor(SWT.CURSOR_WAIT));

        // Selected combo entry determines the selected file system
        Object selection = myViewer.getInputProvider().getInputObject(selectedCombo.getSelectionIndex());
        // The combo index is mapped to an input object by the viewer's input provider. Anything
        // other than a VersionedFileSystemManager leaves the input unchanged, and the cursor is
        // still reset.
        if (selection instanceof VersionedFileSystemManager) {
          myViewer.setInput((VersionedFileSystemManager)selection);
        }

        // Reset to default cursor
        shell.setCursor(e.display.getSystemCursor(SWT.CURSOR_ARROW));
      }
    }
  }

  /**
   * Does nothing at the moment. Method defined to fulfil needs of the
   * SelectionListener.
   * 
   * @param e The corresponding SelectionEvent.
   */
  public void widgetDefaultSelected(SelectionEvent e) {

  }

  /**
   * Called when a Widget which has something installed that needs to be removed
   * is disposed. It is the responsibility of client writers to ensure that they
   * remove their hooks during disposal.
   * For this Implementation that means removing this Listener from the combo.
   * 
   * @param evt The corresponding DisposeEvent.
   */
  public void widgetDisposed(DisposeEvent evt) {

    // Both registrations are removed, so the disposed combo no longer refers to this listener.
    Object treeCombo = evt.getSource();
    if (treeCombo instanceof Combo) {
      // Remove listener
      ((Combo)treeCombo).removeSelectionListener(this);
      ((Combo)treeCombo).removeDisposeListener(this);
    }
  }

}
