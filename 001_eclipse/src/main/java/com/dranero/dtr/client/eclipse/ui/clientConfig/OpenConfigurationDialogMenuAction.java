/*
 * Menu action that opens the client configuration dialog while a busy cursor shows on the shell's
 * display.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.eclipse.ui.actions.MenuActionBase;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Action that opens the configuration dialog.
 */
public class OpenConfigurationDialogMenuAction extends MenuActionBase {
  public void run(IAction action) {
    BusyIndicator.showWhile(super.getShell().getDisplay(), new Runnable() {
      public void run() {
        // OpenConfigurationDialogMenuAction.super reaches the base class's getShell from inside
        // the anonymous Runnable.
        Window dialog = new ClientConfigurationDialog(OpenConfigurationDialogMenuAction.super.getShell());
        dialog.open();
      }
    });
  }
}
