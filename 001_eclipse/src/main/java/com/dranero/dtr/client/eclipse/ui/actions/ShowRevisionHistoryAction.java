/*
 * Shows a RevisionHistoryDialog listing the revisions of the selected file's version history
 * within one workspace. isEnabled accepts consistent, non-local-only files, file versions shown in
 * the repository or version tree view, integrate collisions and activity elements. execute runs
 * under a BusyIndicator and resolves the selection to a version and a workspace. It then gets the
 * version history and collects the revisions for that workspace's remote path. These are passed to
 * the dialog together with the version synced in the client workspace. For versions in the
 * repository view, getWorkspaceFromRepositoryViewSelection derives the workspace from the tree
 * parents.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView;
import com.dranero.dtr.client.eclipse.ui.vtree.revisionHistory.RevisionHistoryDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This class defines the action which displays the complete revision history of the selected file
 * - in the Repository browser
 * - in the Explorer browser
 * - in the Integrate collision dialog
 * - in the Activity content view
 */
public class ShowRevisionHistoryAction extends VfsObjectSelectionAction
  {

/**
 * Logging location passed to LogUtil whenever a caught exception is logged.
 */
private static final Location LOCATION = Location.getLocation (ShowRevisionHistoryAction.class);


/* (non-Javadoc)
 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#allowedMultipleSelection()
 */
protected boolean allowedMultipleSelection()
  { return false;  }



/* (non-Javadoc)
 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#isEnabled(org.eclipse.jface.viewers.IStructuredSelection)
 */
protected boolean isEnabled (IStructuredSelection selection)
  {
  // Only the first element matters, because allowedMultipleSelection returns false.
  Object selected = selection.getFirstElement();
  // Files whose location state is LOCAL_ONLY, and inconsistent files, are never enabled.
  if ( (selected instanceof IVfsFile)
		  && (!((IVfsFile)selected).getLocationState().equals(VfsFolderItemLocationState.LOCAL_ONLY))//
		  && (!((IVfsFile)selected).isInconsistent())  )
    { return true;    }
  else if (selected instanceof IVfsVersion)
    {
	  // The action is disabled while a revision history dialog is the active shell; a null active
	  // shell skips this check.
	  Shell activeShell = super.m_targetPart.getSite().getShell()//
	     .getDisplay().getActiveShell();
	  if(activeShell != null && activeShell.getData() instanceof RevisionHistoryDialog )
		  {//Revision history dialog is active already
		  return false;    	  }
    
	  
    // Versions qualify only in the repository browser or version tree view, and only when isFile
    // returns true.
    if ((super.m_targetPart instanceof RepositoryView) || //
        (super.m_targetPart instanceof VersionTreeView) )
    { 
      try
        {
        if(((IVfsVersion)selected).isFile())
          { return true;          }
        }
      catch (VfsException x)
        {
        // If isFile throws, the error is shown during enablement and the action stays disabled.
        showErrorMessage(x.getMessage());
        LogUtil.logCaughtException(LOCATION, x);
        }
      // the selected version is not a file
      return false;
      }
    else
      {  return false;     }
    }
  else if ( (selected instanceof IVfsIntegrateCollision) ||            //
            (selected instanceof IVfsActivityElement) )
    {  return true;    }
  else
    {
    // not a file, version, collision or activity element - is never enabled
    return false;    }
  }



/* (non-Javadoc)
 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#runWithinWorkerThread()
 */
protected boolean runWithinWorkerThread()
  { return false;  }


/* (non-Javadoc)
 * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#execute(org.eclipse.jface.viewers.IStructuredSelection, org.eclipse.jface.action.IAction, com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor)
 */
protected void execute (final IStructuredSelection selection, IAction action,//
                        IVfsProgressMonitor workerThreadMonitor)
  {
  final Object selected = selection.getFirstElement();
  BusyIndicator.showWhile(Display.getDefault(), new Runnable()
      {

    public void run()
      {
        // Each branch below sets version and workspace; a branch that cannot resolve them leaves
        // workspace null and stops at the check further down.
        IVfsRevision[] allRevisions = null;
        IVfsWorkspace workspace = null;
        IVfsVersionHistory versionHistory = null;
        IVfsVersion version = null;
      
        if(selected instanceof IVfsFile)
          {
          IVfsFile file = (IVfsFile)selected;
      
          //find the version corresponding to the folder item
          try
            {
            // Refreshing can fail against the repository; a failure ends the action after showing
            // and logging the error.
            version = file.refreshAndGetVersion();
            }
          catch (VfsException x)
            {
            showErrorMessage("Unable to show revision history : " + x.getMessage());
            LogUtil.logCaughtException(LOCATION, x);
            return;
            }
          workspace = file.getWorkspace();
          }
        else if(selected instanceof IVfsVersion)
          {  
          //find the version corresponding to the version element
          version = (IVfsVersion)selected;  
          // extended mode :
          if(m_targetPart instanceof VersionTreeView)
            {  workspace = ((VersionTreeView)m_targetPart).getActiveWorkspace();  }
          // other version browsers (e.g. Repository Browser)
          else if (m_targetPart instanceof RepositoryView)
            {  workspace = getWorkspaceFromRepositoryViewSelection(selected);     }
          }
        else if (selected instanceof IVfsIntegrateCollision)
          { 
          // For a collision the history is the active version's, viewed in the collision's
          // workspace.
          IVfsIntegrateCollision collision = (IVfsIntegrateCollision)selected;
          version = collision.getActiveVersion();
          workspace = collision.getWorkspace();
          }
        else if (selected instanceof IVfsActivityElement)
          { 
          // An activity element is tried as a version first and then as a recorded folder item. A
          // folder item that is not a file leaves workspace null.
          version = ((IVfsActivityElement)selected).getAsVersion();
          if( version != null)
            {
        	  workspace = ((IVfsActivityElement)selected).getWorkspace();
          	}
          else
            {
            IVfsActivityRecordedFolderItem folderItem = ((IVfsActivityElement)selected).
                                                                  getAsActivityRecordedFolderItem();
            if( folderItem != null)
              {
              IVfsFile file = folderItem.asFile(); 
              if( file != null)
                {
                //find the version corresponding to the folder item
                try
                  {
                  version = file.refreshAndGetVersion();
                  }
                catch (VfsException x)
                  {
                  showErrorMessage("Unable to show revision history : " + x.getMessage());
                  LogUtil.logCaughtException(LOCATION, x);
                  return;
                  }
                workspace = file.getWorkspace();
                }
              }
            }
          }

        // This single check covers every unresolved case. For example, a version selected in any
        // other view, or one whose repository-view parents give no workspace, ends here.
        if (workspace == null)
          {
          showErrorMessage("Unable to show revision history : could not retrieve workspace object. ");
          return;
          }

        // A null history stops the action with its own message.
        versionHistory = version.getVersionHistory();

        if(versionHistory == null)
          {
          // Some error occured in retrieving the version history.
          showErrorMessage("Unable to show revision history : could not retrieve version history of resource. ");
          return;
          }

        // get list of versions during the time set by workspace
        allRevisions = versionHistory.getRevisionsInWorkspace(workspace.getAbsoluteRemotePath());

        // Copies the array into a list in the same order, so three revisions become a
        // three-element list.
        ArrayList listOfRevisions = new ArrayList();
      
        // build list of revisions
        for(int i = 0; i < allRevisions.length; i++)
          {  listOfRevisions.add(allRevisions[i]);  }

        // The dialog's parent is the action's shell, and its third constructor argument is null.
        RevisionHistoryDialog dialog = new RevisionHistoryDialog(getShell(),"Revision History", null);

        // Use the version in the workspace for comparision.
        IVfsVersion syncdVersion = versionHistory.getVersionInClientWorkspace(workspace);

        // The workspace's synced version is the reference the dialog uses for comparison.
        dialog.setInput(listOfRevisions, workspace, syncdVersion);
        dialog.open();
      }
      });
  }


/**
 * Repeats the parent lookup of the show-in-repository-browser action. The lookup with level
 * argument 1 must give exactly one integrate collision, and failing that, the lookup with 2 must
 * give exactly one workspace.
 */
private IVfsWorkspace getWorkspaceFromRepositoryViewSelection( Object version)
  {
  IVfsWorkspace workspace = null;
  Object[] parentObjects = getParentObjectForTreeSelection( version, 1);
  if( (parentObjects.length == 1) &&  (parentObjects[0] instanceof IVfsIntegrateCollision) && version instanceof IVfsVersion)
  { //Integrate case
      IVfsIntegrateCollision  parentCollision = (IVfsIntegrateCollision) parentObjects[0];
      try
        {
        // The active version's id, compared case-insensitively, selects the collision's workspace;
        // any other id selects the integrated activity's workspace.
        if(((IVfsVersion)version).getVersionId().equalsIgnoreCase(parentCollision.getActiveVersion().getVersionId()))
    	  {//Right Side folder item
        	workspace = parentCollision.getWorkspace();	  
    	  }
        else
    	  {
    	  //Left Side folder item
    	  workspace = parentCollision.getIntegratedActivity().getWorkspace();	  
    	  }
      	}
      catch (VfsException x)
        {
        // After this error workspace stays null, so execute then also shows its "could not
        // retrieve workspace object" message.
        showErrorMessage("Unable to show in Revision History : " + x.getMessage());
        LogUtil.logCaughtException(LOCATION, x);
        }
  }
  else
  {
      Object[] parentWorkspaces = getParentObjectForTreeSelection( version, 2);
  	if( (parentWorkspaces.length == 1) &&  (parentWorkspaces[0] instanceof IVfsWorkspace))
    	{ //Use the parent workspace
		  workspace =  (IVfsWorkspace) parentWorkspaces[0];    	  }
      }
  // Returns null when neither parent lookup matched.
  return workspace;      
  }



  }
