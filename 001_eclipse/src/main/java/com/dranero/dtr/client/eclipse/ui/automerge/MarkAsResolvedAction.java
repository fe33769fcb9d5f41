package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.Collision;

/**
 * Action for resolving an automerge collision.
 * The user indiacte that he sloved this collision.
 */
public class MarkAsResolvedAction extends SingleSelectionTableAction
{

  //#######################################################################################
  //  C r e a t i o n => public
  //#######################################################################################

  public MarkAsResolvedAction(AutomergeDialog dialog)
  {
    super(dialog);
  }

  //#######################################################################################
  //  P u b l i c -methods
  //#######################################################################################

  /**
   * @see org.eclipse.jface.action.IAction#run()
   */
  public void run()
  {
    Collision col = getSelectedCollision();
    // getSelectedCollision returns null when nothing is selected or more than one item is
    // selected.
    if (col != null)
    {
      // Only the flag is set and no repository action runs; refreshCollision redraws the row.
      col.setResolved(true);
      getDialog().refreshCollision(col);
    }
  }

  /**
   * @see org.eclipse.jface.action.IAction#getText()
   */
  public String getText()
  {
    return "Mark Confict As Resolved";
  }

}
