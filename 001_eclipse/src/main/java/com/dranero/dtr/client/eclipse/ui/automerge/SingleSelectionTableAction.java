package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.automerge.AutomergeException;
import com.dranero.dtr.client.eclipse.automerge.Collision;
import com.dranero.dtr.client.eclipse.automerge.ICollisionListener;
import com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Parent for all actions related to collisiions table.
 */
abstract class SingleSelectionTableAction extends Action implements ICollisionListener
{

  //#######################################################################################
  //  C r e a t i o n => public
  //#######################################################################################

  public SingleSelectionTableAction(AutomergeDialog dialog)
  {
    super();
    fDialog = dialog;
  }

  //#######################################################################################
  //  P u b l i c -methods
  //#######################################################################################

  /**
   * Enabled only if an unresolved collision is selected
   * @see org.eclipse.jface.action.IAction#isEnabled()
   */
  public boolean isEnabled()
  {
    // A null result covers an empty selection, a multi-item selection and a non-structured
    // selection.
    Collision col = getSelectedCollision();
    if (col == null || col.isResolved())
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * @see com.dranero.dtr.client.eclipse.automerge.ICollisionListener#collisionResolved(IVfsCollision)
   */
  public void collisionResolved(IVfsCollision colllision)
  {
    // fCollisionToResolve must have been set before the merge started. It is cleared after use, so
    // each resolution applies to the collision stored for it.
    fCollisionToResolve.setResolved(true);
    fCollisionToResolve = null;
    getDialog().getCollisionViewer().refresh();
  }

  /**
   * @see com.dranero.dtr.client.eclipse.automerge.ICollisionListener#mergeFileChanged(IVfsCollision)
   */
  public void mergeFileChanged(IVfsCollision colllision)
  {
    // The flag is only raised here and is never reset in this class.
    fMergeFileChanged = true;
  }

  //#######################################################################################
  //  P r o t e c t e d -methods
  //#######################################################################################

  /**
   * Dialog holding this action
   */
  protected AutomergeDialog getDialog()
  {
    return fDialog;
  }

  /**
   * Runs the given workbench action on the given selection
   */
  protected void runAction(
    final VfsObjectSelectionAction action,
    final IStructuredSelection selection)
  {
    // runs synchronously in the UI thread with a fake action and a view as active part
    Display.getDefault().syncExec(new Runnable()
    {
      public void run()
      {
        // The empty Action fills the IAction argument that the workbench action methods expect.
        IAction fakeAction = new Action()
        {
        };
        IWorkbenchPart part = null;
        IWorkbenchWindow window =
          BluebirdPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
        // Falls back to the first workbench window when no window is active.
        if (window == null)
        {
          window = BluebirdPlugin.getDefault().getWorkbench().getWorkbenchWindows()[0];
        }
        // An already created view is preferred so that no view is instantiated only to serve as
        // the active part.
        IViewReference[] references = window.getActivePage().getViewReferences();
        for (int i = 0; i < references.length; i++)
        {
          part = references[i].getView(false);
          if (part != null)
          {
            break;
          }
        }
        if (part == null)
        {
          // lazy load a view - needed only if no view has been created yet
          part = window.getActivePage().getViewReferences()[0].getView(true);
        }
        // The calls come in the order the workbench uses: active part, then selection, then run.
        action.setActivePart(fakeAction, part);
        action.selectionChanged(fakeAction, selection);
        action.run(fakeAction);
      }
    });
  }

  /**
   * Creates a temporatry file holding the given content
   * @param content - the content to write in temporary file
   * @param fileExtension - the temporary file extension
   */
  protected File createTmpFile(final String content, final String fileExtension)
  {
    File file = null;
    try
    {
      // A null extension makes createTempFile use its default ".tmp" suffix.
      String extension = fileExtension == null ? null : "." + fileExtension;
      file = File.createTempFile("_automergeResult", extension);
      // The file is removed when the JVM exits.
      file.deleteOnExit();
      FileOutputStream stream = new FileOutputStream(file);
      try
      {
        DataOutputStream dataOutput = new DataOutputStream(stream);
        // writeBytes keeps only the low byte of each char, so only single-byte characters are
        // written unchanged.
        dataOutput.writeBytes(content);
        dataOutput.close();
      }
      finally
      {
        stream.close();
      }
    }
    catch (IOException e)
    {
      // On failure the returned file may be empty or partly written. The result is null only if
      // creating the file itself failed.
      Logbook.getErrorChapter().println(
        "IOException occured while processing "
          + (file == null ? "_automergeResult" : file.getName())
          + " file: "
          + e.getMessage());
      LogUtil.logException(LOCATION, e);
    }
    return file;
  }

  /**
   * Handles automerge exception
   */
  protected void handleAutomergeException(AutomergeException exception)
  {
    getDialog().handleAutomergeException(exception);
  }

  /**
   * Return the selected collision.
   * @return - the collision or <code>null</code> if no collision is selected.
   */
  protected Collision getSelectedCollision()
  {
    ISelection selection = getDialog().getCollisionViewer().getSelection();
    if (selection instanceof IStructuredSelection)
    {
      IStructuredSelection sel = (IStructuredSelection) selection;
      // A multi-item selection yields null and an error log line, which keeps the single-selection
      // actions disabled.
      if (sel.size() > 1)
      {
        Logbook.getErrorChapter().println("Auto-Merge - More than 1 item is selected");
        return null;
      }
      else if (sel.size() > 0)
        return (Collision) sel.getFirstElement();
    }
    return null;
  }

  //#######################################################################################
  //  F-Members
  //#######################################################################################

  private AutomergeDialog fDialog;
  /**
   * A subclass sets this before starting a merge with this action as the listener;
   * collisionResolved consumes it.
   */
  protected Collision fCollisionToResolve;
  /**
   * Set by mergeFileChanged and read by subclasses after a merge.
   */
  protected boolean fMergeFileChanged = false;
  /**
  * Location instantiation for SingleSelectionTableAction.
  */
  private final static Location LOCATION = Location.getLocation(SingleSelectionTableAction.class);
}
