package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.AutomergeLogType;
import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.ui.actions.DiffMergeSingleSelectionAction;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsMergeVersion;

import org.eclipse.swt.custom.BusyIndicator;

/**
 * Action for manuall resolving conlict
 */
class ManualMergeAction extends SingleSelectionTableAction
{

  //#######################################################################################
  //  C r e a t i o n => public
  //#######################################################################################

  public ManualMergeAction(AutomergeDialog dialog)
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
    return "Merge Conflict Manually";
  }

  /**
   * @see org.eclipse.jface.action.IAction#run()
   */
  public void run()
  {
    Collision col = getSelectedCollision();
    // The same merge action instance is reused on every run of this action.
    final DiffMergeSingleSelectionAction mergeAction = getMergeAction();
    // we will have an checkin colliding version
    if (col.getOriginalCollision() instanceof IVfsCheckinCollision)
    {
      final IVfsCheckinCollision collision = (IVfsCheckinCollision) col.getOriginalCollision();
      // This is stored before the merge starts because this action is passed as the collision
      // listener, and collisionResolved marks and clears fCollisionToResolve.
      super.fCollisionToResolve = col;
      mergeAction.mergeCheckinCollision(collision, this);
    }
    // or an integrate version
    else if (col.getOriginalCollision() instanceof IVfsIntegrateCollision)
    {
      final IVfsIntegrateCollision collision = (IVfsIntegrateCollision) col.getOriginalCollision();
      super.fCollisionToResolve = col;

      // The one-element array lets the anonymous Runnable hand its result back, since a local
      // captured by it must be final.
      final IVfsMergeVersion[] mergeVersion = new IVfsMergeVersion[1];
      BusyIndicator.showWhile(getDialog().getShell().getDisplay(), new Runnable()
      {
        public void run()
        {
          mergeVersion[0] = collision.getMergeVersion();
        }
      });
      // without a merge version the merge version is reverted
      boolean revertMergeversion = mergeVersion[0] == null;
      // The revert flag is true exactly when the collision has no merge version.
      super.fMergeFileChanged = false;
      mergeAction.resolveIntegrateCollision(collision, revertMergeversion, this);
      // fMergeFileChanged is set by the mergeFileChanged callback. It is reset before each merge
      // here, so it only reflects the current run of this action.
      if (super.fMergeFileChanged)
      {
        // the merge changed the local file content
        col.setLocalFileContentChanged(true);
      }
    }
    // This runs for both collision kinds. The resolved state comes from the listener callback
    // during the merge.
    getDialog().refreshCollision(col);
    if (col.isResolved())
    {
      getDialog().log(
        "Merge version was accepted. Conflict marked as resolved.",
        AutomergeLogType.INFO);
    }
  }

  //#######################################################################################
  //  P r i v a t e -methods
  //#######################################################################################

  private DiffMergeSingleSelectionAction getMergeAction()
  {
    return fDiffMergeAction;
  }

  //#######################################################################################
  //  F-Members
  //#######################################################################################

  private DiffMergeSingleSelectionAction fDiffMergeAction = new DiffMergeSingleSelectionAction()
  {
    protected String getConfigProperty(final String name, final String defaultValue)
    {
      return defaultValue;
    }
  };

}
