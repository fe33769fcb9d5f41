/*
 * Opens a difference view for the selected integrate collision. It runs a diff/merge workbench
 * action whose ActionName is "ViewConflictDifference", on a selection holding the underlying VFS
 * integrate collision. The action only displays the difference: the Collision's resolved flag and
 * the dialog log are left unchanged. Collisions that are not integrate collisions are skipped.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.ui.actions.DiffMergeSingleSelectionAction;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * This action shows difference between integrate version and local file.
 */
public class IntegrateShowDifferenceAction extends SingleSelectionTableAction
{

  //#######################################################################################
  //  C r e a t i o n => public
  //#######################################################################################

  public IntegrateShowDifferenceAction(AutomergeDialog dialog)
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
    return "View Difference";
  }

  /**
   * @see org.eclipse.jface.action.IAction#run()
   */
  public void run()
  {
    final DiffMergeSingleSelectionAction viewAction = new DiffMergeSingleSelectionAction()
    {
      protected String getConfigProperty(String propertyName, String defaultValue)
      {
        if (propertyName.equalsIgnoreCase("ActionName"))
        {
          // Only ActionName is replaced; other properties are matched case-insensitively against
          // nothing and keep their defaults.
          return "ViewConflictDifference";
        }
        return defaultValue;
      }
    };

    // The inherited isEnabled allows this only for a single unresolved selected collision.
    Collision col = getSelectedCollision();
    if (col.getOriginalCollision() instanceof IVfsIntegrateCollision)
    {
      IVfsIntegrateCollision intCollision = (IVfsIntegrateCollision) col.getOriginalCollision();
      IStructuredSelection selection = new StructuredSelection(intCollision);
      // runAction runs the view action synchronously on the UI thread, inside a view part found in
      // the active workbench window.
      runAction(viewAction, selection);
    }
  }

}
