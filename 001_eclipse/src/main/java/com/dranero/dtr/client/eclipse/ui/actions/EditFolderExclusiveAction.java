package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

public class EditFolderExclusiveAction extends VfsObjectSelectionAction
{
  /** The configuration property which holds the depth for the elements  */
  private static final String DEPTH_ATTRIBUTE = "depth";
  /** The configuration property value which denotes that the elements which must be
      checked-out for editing must have depth zero  */
  private static final String DEPTH_0 = "0";
  /** The configuration property value which denotes that the elements which must be
      checked-out for editing must have depth 1 */
  private static final String DEPTH_1 = "1";
  /** The configuration property value which denotes that the elements which must be
      checked-out for editing must have unlimited depth  */
  private static final String DEPTH_INF = "INF";
  
  /** The calculated depth  */
  private String m_depth;
  
  
  /**
   * This method tells whether several workspace objects could be target objects for
   * the current action, i.e. a list of selected elements could be passed
   * to it.
   *   
   * @return <code>true</code> for a subclass which expects multiple selected elements as input    
   */
  protected boolean allowedMultipleSelection()
  {
    return true;
  } // allowedMultipleSelection
  
  /**
   * Controls whether the action is <code>enabled</code> for a given user's
   * selection. All selected elements must be folders from the same workspace
   * for which the check-out action of the configured depth is enabled.
   * 
   * @param selection The current workbench selection
   */
  protected boolean isEnabled(IStructuredSelection selection) 
  {
    if (!comeSelectionsFromSameWorkspace(selection))
      return false;
        
    // m_depth is stored here and read again by execute, so execute relies on isEnabled having run
    // for the same selection. A missing property disables the action.
    m_depth = getConfigProperty(DEPTH_ATTRIBUTE, null);
    if(m_depth == null)
      return false;
    
    VfsActionOnFolderItem action = null;
    // "1" and "INF" pick their own check-out action. "0" and any other value fall back to the
    // plain exclusive check-out.
    if(m_depth.equals(DEPTH_1))
      action = VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE_1;
    else if(m_depth.equals(DEPTH_INF))
      action = VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE_INF;
    else
      action = VfsActionOnFolderItem.CHECKOUT_FOR_EDIT_EXCLUSIVE;
    
    // Every element must be an IVfsFolder, so execute can cast them without a type check.
    for(Iterator iter = selection.iterator(); iter.hasNext();) {
      final Object item = iter.next();
      if(!(item instanceof IVfsFolder))
        return false;
      else if(!isActionEnabled((IVfsFolder)item, action))
        return false;
    }

    return true;
  } // isEnabled

  /**
   * This method controls whether the action gets executed within the worker thread.
   * For this action the method returns <code>true</code>, so <code>execute()</code>
   * is called in a non-GUI thread.
   *
   * @return whether or not method action execution must
   * run in a separate thread
   */
  protected boolean runWithinWorkerThread()
  {
    return true;
  } // runWithinWorkerThread

  protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor)
  {
    IVfsActivity activity;
    // The first element's workspace stands for the whole selection, because isEnabled requires all
    // elements to come from the same workspace.
    IVfsWorkspace workspace = ((IVfsFolder)selection.getFirstElement()).getWorkspace();
    if(WorkspacesWithDefaultActivity.usingDefaultActivity(workspace)) {
      // A null activity is passed when the workspace works with a default activity.
      activity = null;
    } else {
      SelectActivityDialog selectActivity = new SelectActivityDialog(getShell(), workspace);
      // Cancelling the dialog returns before the output view opens or anything is checked out.
      if(selectActivity.open() != Window.OK)
        return;  
      
      // Only the first selected activity is used.
      activity = selectActivity.getActivitySelection()[0];
    }
    
    openCommandOutputView();
    
    IVfsFolder[] folders = (IVfsFolder[])Util.getArrayFromIterator(selection.iterator(), IVfsFolder.class);

    // "1" gives 1 and "0" gives 0. "INF" and any other value give Integer.MAX_VALUE, which stands
    // for unlimited depth.
    int depth;
    if(m_depth.equals(DEPTH_1))
      depth = 1;
    else if(m_depth.equals(DEPTH_0))
      depth = 0;
    else
      depth = Integer.MAX_VALUE;
    
    executeFinalVfsAction(new EditAction(folders, activity, depth, true, workerThreadMonitor));
  } // execute
  
} // EditFolderExclusiveAction
