/*
 * Lets the user discard the active version of the selected integrate collision from the automerge
 * dialog. run wraps the underlying VFS collision in a selection and runs an integrate workbench
 * action whose ActionName is "AcceptColliding". It uses runAction, which executes the action
 * synchronously on the UI thread. Only when the collision's internal state then reads
 * DISCARD_ARROW_DRAWN is the Collision marked resolved, its row refreshed and an info line logged.
 * Collisions that are not integrate collisions are ignored.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.AutomergeLogType;
import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.ui.actions.IntegrateCollisionSelectionAction;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Action for disard the active versionon an integrate collision.
 */
public class IntegrateDiscardActiveVersionAction extends SingleSelectionTableAction
{

  //#######################################################################################
  //  C r e a t i o n => public
  //#######################################################################################

  public IntegrateDiscardActiveVersionAction(AutomergeDialog dialog)
  {
    super(dialog);
  }

  //#######################################################################################
  //  P u b l i c -methods
  //#######################################################################################

  /**
   * @see org.eclipse.jface.action.IAction#getText()
   */
  public String getText()
  {
    return "Discard Active Version";
  }

  /**
   * @see org.eclipse.jface.action.IAction#run()
   */
  public void run()
  {
    final IntegrateCollisionSelectionAction intAction = new IntegrateCollisionSelectionAction()
    {
      protected String getConfigProperty(String propertyName, String defaultValue)
      {
        // The name is matched without regard to case; every other property falls back to the
        // caller's default.
        if (propertyName.equalsIgnoreCase("ActionName"))
        {
          // Accepting the colliding version is how the active version gets discarded.
          return "AcceptColliding";
        }
        return defaultValue;
      }
    };

    // Requires exactly one selected collision; the inherited isEnabled is false when the selection
    // is empty, holds more than one item, or is already resolved.
    Collision col = getSelectedCollision();
    // A checkin collision fails this test, so run does nothing for it.
    if (col.getOriginalCollision() instanceof IVfsIntegrateCollision)
    {
      IVfsIntegrateCollision intCollision = (IVfsIntegrateCollision) col.getOriginalCollision();
      IStructuredSelection selection = new StructuredSelection(intCollision);
      // we are running action itself
      runAction(intAction, selection);
      // if the version was discarded we resolve this collision
      if (intCollision.getInternalState()
        == IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.DISCARD_ARROW_DRAWN)
      {
        // The resolved flag is set before refreshCollision so that the refreshed row already shows
        // the resolved state.
        col.setResolved(true);
        getDialog().refreshCollision(col);
        getDialog().log(
          "Active Version was discarded. Conflict marked as resolved.",
          AutomergeLogType.INFO);
      }
    }
  }

}
