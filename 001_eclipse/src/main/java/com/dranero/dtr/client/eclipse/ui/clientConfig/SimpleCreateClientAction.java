/*
 * Opens the new-client dialog from a view action. The selection is ignored and the action is
 * always enabled. Execution stays on the calling thread, so the dialog is built and shown directly
 * inside a busy indicator. init stores the hosting view in the inherited m_targetPart field.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class SimpleCreateClientAction 
  extends VfsObjectSelectionAction
  implements IViewActionDelegate
{
  //
  // overwritten methods
  //
  
  protected boolean allowedMultipleSelection () {
    return false;
  }
  
  /**
   * Returns true for any selection, including an empty one, because the dialog does not use the
   * selected objects.
   */
  protected boolean isEnabled (final IStructuredSelection selection) {
    return true;
  }
  
  /**
   * Returning false keeps execute on the calling UI thread, where SWT widgets such as the dialog
   * must be created.
   */
  protected boolean runWithinWorkerThread () {
    return false;
  }
  
  protected void execute (final IStructuredSelection selection,
                          final IAction action,
                          final IVfsProgressMonitor workerThreadMonitor) {
    BusyIndicator.showWhile(getShell().getDisplay(), 
                            new Runnable() {
                              public void run () {
                                Window dialog = new SimpleCreateClientDialog(getShell());
                                dialog.open();
                              }
                            });
  }

 
  //
  // IViewActionDelegate's methods
  //
  
  public void init(IViewPart view) {
    m_targetPart = view;
  }
}
