/*
 * Resolves the single selected repository object (folder item, version, integrate collision or
 * activity element) to a folder item, then selects and reveals it in the repository browser view,
 * opening that view and the DTR perspective when needed. isEnabled decides from the selected type
 * and the current target part whether the action is offered. execute wraps its work in a
 * BusyIndicator rather than a worker thread, maps the selection to a folder item, and hands off to
 * getRepositoryBrowser to find or create the view. A version is mapped through a workspace taken
 * from its tree parents in the repository view or from the version tree's active workspace.
 * Failures are reported with showErrorMessage, and caught VfsExceptions are also logged.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView;
import com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView;
import com.dranero.dtr.client.eclipse.ui.vtree.revisionHistory.RevisionHistoryDialog;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Show a collision's active version folder item in the repository
 * browser, or show a selected version (or folder item) in repository
 * browser.
 */
public class ShowInRepositoryBrowserAction extends VfsObjectSelectionAction
  {
  /**
   * Logging location passed to LogUtil whenever a caught exception is logged.
   */
  private static final Location LOCATION = Location.getLocation (ShowInRepositoryBrowserAction.class);



  /* (non-Javadoc)
   * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#allowedMultipleSelection()
   */
  protected boolean allowedMultipleSelection()
    { return false;}



  /* (non-Javadoc)
   * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#isEnabled(org.eclipse.jface.viewers.IStructuredSelection)
   */
  protected boolean isEnabled (IStructuredSelection selection)
    {
    
    //Disable this function if the current view is repository browser
    
    if( (super.m_targetPart instanceof RepositoryView  )
        && (( (RepositoryView) super.m_targetPart).getViewID().equals("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView")))
    	{
    	// The repository browser with the default view id cannot run this action on its own
    	// selection; other RepositoryView instances with a different id still can.
    	return false;
    	}
    	
    // Only the first element is examined, matching allowedMultipleSelection returning false.
    Object selected = selection.getFirstElement();

    if (selected instanceof IVfsFolderItem)
      {
      // Activity-recorded folder items that report themselves inconsistent are rejected; every
      // other folder item is accepted.
      if (selected instanceof IVfsActivityRecordedFolderItem &&            //
          ((IVfsActivityRecordedFolderItem) selected).isInconsistent())
        { return false;        }
      else
        { return true;        }
      }
    else if ( 
        (selected instanceof IVfsIntegrateCollision) ||                  //
        (selected instanceof IVfsActivityElement))
      { return true;      }
    else if (selected instanceof IVfsVersion)
      {
      // If the active shell belongs to a RevisionHistoryDialog, the selection comes from that
      // dialog and the action is disabled.
      Shell activeShell = super.m_targetPart.getSite().getShell()//
        .getDisplay().getActiveShell();
      if(activeShell.getData() instanceof RevisionHistoryDialog )
    	  {//Revision history dialog is active already
    	  return false;    	  }
      // Outside the version tree view a version is accepted without a visibility check; execute
      // resolves its workspace later.
      if(!(super.m_targetPart instanceof VersionTreeView))
    	  { return true;    	  }
      // In the version tree view the version must be visible in the active workspace's remote
      // path.
      IVfsWorkspace workspace = ((VersionTreeView) super.m_targetPart).getActiveWorkspace();
      if( workspace != null)
    	  {
    	  IVfsVersion selectedVersion = (IVfsVersion) selected;
    	  try
	    	  {
	          if(selectedVersion.isVisibleInWorkspace(workspace.getAbsoluteRemotePath()))
	            { return true;	            }
	    	  }
	      catch (VfsException x)  	    	  {       }  	//Version not visible in current workspace

    	  }
      // Reached when there is no active workspace, when the version is not visible, or when the
      // visibility check threw a VfsException.
      return false;
      }
    else
      { return false;      }
    }



  /* (non-Javadoc)
   * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#runWithinWorkerThread()
   */
  protected boolean runWithinWorkerThread()
    { return false;    }



  /* (non-Javadoc)
   * @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#execute(org.eclipse.jface.viewers.IStructuredSelection, org.eclipse.jface.action.IAction, com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor)
   */
  protected void execute (final IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor)
    {
    // Any other selected type leaves folderItem null, which ends in the generic "Could not find"
    // message.
    final Object selected = selection.getFirstElement();
    //open busy window
    BusyIndicator.showWhile( super.getShell().getDisplay(),
           new Runnable()
             {
             public void run()
               {
               IVfsFolderItem folderItem = null;

	           try
	             {
	             if( selected instanceof IVfsFolderItem)
	               {
	               folderItem = (IVfsFolderItem) selected;	               
		           }
	             else if( selected instanceof IVfsVersion)
	             {
	                //need to handle version selection
	                IVfsVersion version = (IVfsVersion) selected;
	               
	                // In the repository view the workspace comes from the version's tree parents,
	                // queried first with level argument 1 and then with 2.
	                if(m_targetPart instanceof RepositoryView)
	          	  	  {
	                  Object[] parentObjects = getParentObjectForTreeSelection( version, 1);
	                  if( (parentObjects.length == 1) &&  (parentObjects[0] instanceof IVfsIntegrateCollision))
	                  {//Integrate case
	                      IVfsIntegrateCollision  parentCollision = (IVfsIntegrateCollision) parentObjects[0];
	                      // Version ids are compared case-insensitively. A match with the
	                      // collision's active version means the right-hand side, which uses the
	                      // collision's own workspace. Any other id uses the integrated activity's
	                      // workspace.
	                      if(version.getVersionId().equalsIgnoreCase(parentCollision.getActiveVersion().getVersionId()))
	                  	  {//Right Side folder item
	                  	  folderItem = version.getCorrespondingFolderItem(parentCollision.getWorkspace());
	                  	  }
	                      else
	                  	  { //Left Side folder item
	                  	  IVfsWorkspace sourceWorkspace = parentCollision.getIntegratedActivity().getWorkspace();
	                  	  folderItem = version.getCorrespondingFolderItem(sourceWorkspace);	                  	  }   	  
	                  }
	                
	                  else
	                	  {
	                      // Used only when the first lookup did not give exactly one collision.
	                      // This lookup must give exactly one workspace, otherwise folderItem
	                      // stays null.
	                      Object[] parentWorkspaces = getParentObjectForTreeSelection( version, 2);
	                  	  if( (parentWorkspaces.length == 1) &&  (parentWorkspaces[0] instanceof IVfsWorkspace))
	                    	  {
	                    	  //Add the folder item
	                    	  folderItem = version.getCorrespondingFolderItem( (IVfsWorkspace) parentWorkspaces[0]);
	                    	  }
	                      }
	                  } //RepositoryView
	                else  if( m_targetPart instanceof VersionTreeView  )
		          	  	{
		          	  	  // A null active workspace leaves folderItem null. A version selected in
		          	  	  // any other kind of view is also left unresolved.
		          	  	  IVfsWorkspace workspace = ((VersionTreeView) m_targetPart).getActiveWorkspace();
		          	  	  if( workspace != null)
		          		  	{
		          	  		folderItem = version.getCorrespondingFolderItem(workspace);          	  		}
		          	    }
	             } //Version
	             else if( selected instanceof IVfsIntegrateCollision)
	               { folderItem = ((IVfsIntegrateCollision) selected).getActiveVersionFolderItem();	               }
	             else if( selected instanceof IVfsActivityElement)
	               { 
	               // Prefers the recorded folder item. If there is none, it falls back to the
	               // element's version mapped into the element's workspace, and if both are null
	               // an error is shown.
	               folderItem = ((IVfsActivityElement) selected).getAsActivityRecordedFolderItem();
	               if(folderItem == null)
	            	   {
	            	   IVfsVersion version  = ((IVfsActivityElement) selected).getAsVersion();
	            	   if( version != null)
	            		   {
	                	   folderItem = version.getCorrespondingFolderItem( ((IVfsActivityElement) selected).getWorkspace());
	            		   }
	            	   }
	                               }
	                }
	            catch (VfsException x)
	              {
	              // A VfsException from any resolution step stops the action before the repository
	              // browser is opened.
	              showErrorMessage("Show in repository browser failed: " + x.getMessage());
	              LogUtil.logCaughtException(LOCATION, x);
	              return;
	              }
	            
	            if( folderItem != null)
	              {
		            // A null result means there was no active window or page, or the view could
		            // not be created; nothing is shown in that case.
		            RepositoryView repositoryBrowser = getRepositoryBrowser();
		
		            if (repositoryBrowser != null)
		              {
		              TreeViewer treeViewer = repositoryBrowser.getRepositoryTreeViewer().getTreeViewer();
		              if (treeViewer != null)
		                {
		                // Selecting with reveal true expands and scrolls the tree. testFindItem
		                // then reports whether a tree item actually exists for the folder item,
		                // and if none does the user sees its browse path.
		                treeViewer.setSelection (new StructuredSelection (folderItem), true);
		                if(treeViewer.testFindItem(folderItem) == null)
		                	{
		            	  try
		            	  	{
		            		showErrorMessage("Could not find \"" + folderItem.getBrowsePath() + "\".");	
		            	  	}
		            	  catch (VfsException x)
		            		{
		            		// Falls back to the generic message when the browse path itself cannot
		            		// be read.
		            		showErrorMessage("Could not find the corresponding folder item in repository browser.");
			            	LogUtil.logCaughtException(LOCATION, x);		            	
		            		}
		                	}
		                }   
		              }
	              }
	            else
	              {
	              showErrorMessage("Could not find the corresponding folder item in repository browser.");
	              }
	            }
	         });
    }



  /**
   * @return The repository browser - either the existing one or a new one.
   *  Returns <code>null</code> if no repository browser could be found/created.
   */
  private RepositoryView getRepositoryBrowser()
    {
    // Finds an already-open repository browser with the default id on the active page, otherwise
    // opens one, then activates it and gives it focus. Returns null when there is no active window
    // or page, or when opening the view fails.
    IWorkbench workbench = PlatformUI.getWorkbench();
    IWorkbenchWindow actWindow = workbench.getActiveWorkbenchWindow ();
    if (actWindow == null)
      { return null;      }
    IWorkbenchPage actPage = actWindow.getActivePage();
    if (actPage == null)
      { return null;      }

    /* look whether a RepositoryBrowser view is already opened:
     */
    IViewPart repositoryBrowser = null;
    // getView(false) does not restore views that are not yet created, so such references return
    // null and are skipped.
    IViewReference[] viewReferences = actPage.getViewReferences();
    for (int i=0; i < viewReferences.length; i++)
      {
      IViewPart viewPart = viewReferences[i].getView(false);
      // only open repository view with default id
      if (viewPart instanceof RepositoryView &&                          //
          ((RepositoryView) viewPart).getViewID().equals ("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView"))
        {
        repositoryBrowser = viewPart;
        break;        }
      }

    /* if not yet opened: create one.
     */
    if (repositoryBrowser == null)
      {
      try
        {
        // The active page is read again after switching perspective, so the view is opened in the
        // page that is now current.
        if ( ! actPage.getPerspective().getId().equals ("com.dranero.dtr.client.eclipse.DTRPerspective"))
          {
          workbench.showPerspective ("com.dranero.dtr.client.eclipse.DTRPerspective", actWindow);
          actPage = actWindow.getActivePage();
          }
        repositoryBrowser = actPage.showView ("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView");
        }
      catch (WorkbenchException x)
        {
        // After a WorkbenchException repositoryBrowser stays null, so the method returns null.
        LogUtil.logException(LOCATION, x);
        }
      }

    /* activate repository browser
     */
    if (repositoryBrowser instanceof RepositoryView)
      {
      actPage.activate (repositoryBrowser);
      // give focus to the repository view
      repositoryBrowser.setFocus();
      }
    // Resets the action's active part to whichever part is now active on the page, passing null
    // for the action.
    this.setActivePart (null, actPage.getActivePart());
    return (RepositoryView) repositoryBrowser;
    }
  }
