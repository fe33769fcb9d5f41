package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.AutomergeException;
import com.dranero.dtr.client.eclipse.automerge.Collision;

import org.eclipse.swt.custom.BusyIndicator;

/**
 * This action runs the automerge preview for the selected collision.
 */
public class ConsolePreviewAction extends SingleSelectionTableAction
{
  //#######################################################################################
  //  C r e a t i o n => public
  //#######################################################################################

  public ConsolePreviewAction(AutomergeDialog dialog)
  {
    super(dialog);
  }

  //#######################################################################################
  //  P u b l i c -methods
  //#######################################################################################

  /**
   * @see org.eclipse.jface.action.IAction#isEnabled()
   */
  public boolean isEnabled()
  {
    // A binary collision disables the preview whatever the base rule says. Otherwise the base rule
    // decides, which requires a single unresolved selection.
    boolean generalSwitch = super.isEnabled();
    Collision col = getSelectedCollision();
    if (col != null && col.isBinary())
    {
      return false;
    }
    return generalSwitch;
  }

  /**
   * @see org.eclipse.jface.action.IAction#getText()
   */
  public String getText()
  {
    return "Preview (Console)";
  }

  /**
   * @see org.eclipse.jface.action.IAction#run()
   */
  public void run()
  {
    // BusyIndicator runs the preview synchronously on this display with a busy cursor. The
    // dialog's resolve and force flags are read at the moment of the run.
    BusyIndicator.showWhile(getDialog().getShell().getDisplay(), new Runnable()
    {
      public void run()
      {
        Collision col = getSelectedCollision();
        try
        {
          getDialog().getInput().runAutomergePreview(
            col,
            getDialog().isResolve(),
            getDialog().isForce());
        }
        catch (AutomergeException e)
        {
          // preview failures are reported to the user
          handleAutomergeException(e);
        }
      }
    });
  }

}
