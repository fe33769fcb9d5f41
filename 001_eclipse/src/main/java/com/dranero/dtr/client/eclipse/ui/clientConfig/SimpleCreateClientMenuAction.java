/*
 * Workbench-window menu delegate that opens the same new-client dialog as the view action. init
 * stores the window, and run uses that window's shell, or the display's active shell when no
 * window was stored. dispose and selectionChanged are empty because the action keeps no state
 * besides the window.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This action create a new client configuration and the corresponding logical system.
 */
public class SimpleCreateClientMenuAction
  implements IWorkbenchWindowActionDelegate
{
  
  private IWorkbenchWindow m_window;
  
  
  //
  // IWorkbenchWindowActionDelegate methods
  //

  public void dispose () {
  }

  public void init (IWorkbenchWindow window) {
    m_window = window;
  }

  public void run (IAction action) {
    final Shell shell = (m_window != null) ? m_window.getShell() : 
                                             Display.getDefault().getActiveShell();
    
    // The dialog is built and opened inside showWhile, so the busy cursor covers widget creation.
    // open blocks until the dialog closes.
    BusyIndicator.showWhile(shell.getDisplay(), 
                            new Runnable() {
                              public void run () {
                                Window dialog = new SimpleCreateClientDialog(shell);
                                dialog.open();
                              }
                            });
  }

  public void selectionChanged (IAction action, ISelection selection) {
  }
}
