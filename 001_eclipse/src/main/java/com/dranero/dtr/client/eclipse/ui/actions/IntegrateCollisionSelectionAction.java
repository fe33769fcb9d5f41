/*
 * Runs one action on a single selected integrate collision, picking the behaviour from the
 * "ActionName" configuration property: viewing the active, colliding or merge version, showing the
 * version graph, undoing a merge, or accepting one side. isCollisionValid decides for each action
 * name and collision state whether the action is enabled, and execute dispatches on the same
 * property. Accepting takes one of three routes: name clashes keep or delete a resource,
 * USE_IMMEDIATE_DISCARD confirms and then opens an ActivityDescribeDialog that calls back
 * okPressedAction, and otherwise an activity is chosen and the other version is discarded in it.
 * The callback route depends on m_currentCollision being set before that dialog opens.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.ActivityDescribeDialog;
import com.dranero.dtr.client.eclipse.ui.ObjectDescriptionDialog;
import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.conflict.IntegrateCollisionUtil;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsMergeVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Actions that are performed on an IntegrateCollision object.
 * The action to perform is taken from the "ActionName" configuration property.
 * Actions executed here are :
 * -View Active Version
 * -View Colliding Version
 * -Open Version Graph
 * -View Merge Version
 * -Undo Merge
 * -Accept Active Version
 * -Accept Colliding Version
 * 
 */

public class IntegrateCollisionSelectionAction extends VfsObjectSelectionAction
                implements ObjectDescriptionDialog.IButtonPressedAction {

    /**
     * Logging location used when reporting every exception caught in this class.
     */
    private static final Location LOCATION = Location.getLocation(IntegrateCollisionSelectionAction.class);

    /**
     * Key of the configuration property whose value picks the behaviour; all values are compared
     * to the constants below with equalsIgnoreCase, so case does not matter.
     */
    protected static final String ACTION_NAME_ATTRIBUTE =  "ActionName";
    protected static final String VIEW_ACTIVE_VERSION =  "ViewActiveVersion";
    protected static final String VIEW_COLLIDING_VERSION = "ViewCollidingVersion";
    protected static final String VIEW_MERGE_VERSION = "ViewMergeVersion";
    protected static final String VIEW_VERSION_GRAPH = "ViewVersionGraph";
    protected static final String RESOLVE = "MergeIntegrateCollision";
    protected static final String AUTO_RESOLVE = "ShowUI";
    /**
     * Besides naming configured actions, the two discard names are passed as action IDs to
     * ActivityDescribeDialog and read back in okPressedAction.
     */
    protected static final String DISCARD_ACTIVE_VERSION = "DiscardActive";
    protected static final String DISCARD_COLLIDING_VERSION = "DiscardColliding";
    protected static final String UNDO_DISCARD = "UndoDiscard";
    protected static final String UNDO_MERGE = "UndoMerge";
    protected static final String ACCEPT_ACTIVE = "AcceptActive";
    protected static final String ACCEPT_COLLIDING = "AcceptColliding";
   
    /**
     * Collision acted on by okPressedAction; the two dialog-opening methods set it just before
     * they open ActivityDescribeDialog, and it keeps the last value afterwards.
     */
    private IVfsIntegrateCollision m_currentCollision;
    
    public static final  int OK = 0;
    public static final int CANCEL = 1;

    /**
     * Answers false, so at most one element is expected; execute reads only the first element of
     * the selection anyway.
     */
    protected boolean allowedMultipleSelection() {
        return false;
    }

    /**
     * Method enabled.
     * 
     * @param selection IStructuredSelection - current selection.
     * 
     * Not Allowed if one of the selected object is not valid for the selected operation.
     * Versions are accepted for every operation.
     */
    protected boolean isEnabled(IStructuredSelection selection) {
        
        // Every selected element must pass isCollisionValid; an empty selection finds nothing
        // invalid and yields true.
        Iterator iterator = selection.iterator();
        
        Object object;

        while (iterator.hasNext()) {
            object = iterator.next();
            if (!isCollisionValid(object))
                return false;
        }

        return true;
    }  
    
    /**
     * Checks are applied in order and the first failing one returns false. Example: "AcceptActive"
     * on a CYCLIC_MERGE collision in a modifiable workspace passes the read-only and name-clash
     * checks and is rejected by the cyclic-merge check. "UndoMerge" on a non-name-clash collision
     * in state MERGE_VERSION_PRESENT passes every check and returns true.
     */
    protected boolean isCollisionValid(Object object) {
          String action = getConfigProperty(ACTION_NAME_ATTRIBUTE, null);
          if (object instanceof IVfsIntegrateCollision) {
              IVfsIntegrateCollision collision = (IVfsIntegrateCollision)object;
              IVfsIntegrateCollision.VfsIntegrateCollisionInternalState state = collision.getInternalState();
              
              //do not display any options for collisions in read only workspaces
              IVfsWorkspace ws = collision.getWorkspace();
              // In a workspace that is not modifiable, only the four view actions can get past
              // this check; every action that changes the collision is refused here.
              if ( !ws.isModifiable() && 
                       (
                         action.equalsIgnoreCase( DISCARD_ACTIVE_VERSION) || 
                         action.equalsIgnoreCase( DISCARD_COLLIDING_VERSION) || 
                         action.equalsIgnoreCase( RESOLVE) ||
                         action.equalsIgnoreCase( AUTO_RESOLVE) ||
                         action.equalsIgnoreCase( UNDO_MERGE) ||
                         action.equalsIgnoreCase( UNDO_DISCARD) ||
                         action.equalsIgnoreCase( ACCEPT_ACTIVE) ||
                         action.equalsIgnoreCase( ACCEPT_COLLIDING)
                        )
                  ) 
              {
                  return false;
              }
              //handling for name clashes
              if (collision.getCollisionType() == VfsCollisionType.NAME_CLASH ) {     
                  // For name clashes, merge and discard actions are never offered, and accepting
                  // either side is refused once the collision is RESOLVED; view actions go on to
                  // the later checks.
                  if (action.equalsIgnoreCase(VIEW_MERGE_VERSION) || action.equalsIgnoreCase(DISCARD_ACTIVE_VERSION) || action.equalsIgnoreCase(DISCARD_COLLIDING_VERSION) || 
                          action.equalsIgnoreCase(UNDO_MERGE) || action.equalsIgnoreCase(UNDO_DISCARD))
                        return false;            
                  else if ((action.equalsIgnoreCase(ACCEPT_ACTIVE) || action.equalsIgnoreCase(ACCEPT_COLLIDING)) && state.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.RESOLVED)) 
                      return false;
              }

              //do not configure accept options for cyclic merge collisions
              
              if ( (action.equalsIgnoreCase(ACCEPT_ACTIVE) || action.equalsIgnoreCase(ACCEPT_COLLIDING)) && 
                      (collision.getCollisionType().equals(VfsCollisionType.CYCLIC_MERGE)) ) 
                return false;
              
              //do not configure resolve and auto resolve options for arrows 
              if ( (action.equalsIgnoreCase(ACCEPT_ACTIVE) || action.equalsIgnoreCase(ACCEPT_COLLIDING) || action.equalsIgnoreCase(RESOLVE)) &&
                      ( (state.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.MERGE_ARROW_DRAWN))|| 
                        (state.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.DISCARD_ARROW_DRAWN)) ||
                        (state.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.RESOLVED)) 
                      ) 
                  )
                  return false;
              
              //undo discard needs discard targets
              if (action.equalsIgnoreCase(UNDO_DISCARD) && (collision.getDiscardTargets() == IVfsIntegrateCollision.VfsDiscardTargetVersion.NONE) )
                      return false;

              //undo merge and view merge version are only allowed when a merge version exists
              if ( (action.equalsIgnoreCase(UNDO_MERGE) || action.equalsIgnoreCase(VIEW_MERGE_VERSION)) &&
                      !( (state.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.MERGE_VERSION_PRESENT))||
                              (state.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.MERGE_ARROW_DRAWN))
                       )
                 )
                  return false;
              
              //for all else return true
              return true;
          } else if (object instanceof IVfsVersion) {
              // Versions are enabled whatever the action name is.
              return true;
          }

          // Any other object type disables the action.
          return false;
    }

    /**
     * Answers false for running in a worker thread; execute opens dialogs and message boxes
     * directly with getShell().
     */
    protected boolean runWithinWorkerThread() {
        return false;
    }

    protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        // Only a collision is handled here; a version selection passes isEnabled but leads to no
        // action in execute.
        if ( ! (selection.getFirstElement() instanceof IVfsIntegrateCollision))
            return;
        IVfsIntegrateCollision collision = (IVfsIntegrateCollision) selection.getFirstElement();
        
        // The property is read again here; if it is missing, execute returns without doing
        // anything.
        String name = getConfigProperty(ACTION_NAME_ATTRIBUTE, null);
 
        try {
             if(name == null)
                 return;

             
             if( name.equalsIgnoreCase(VIEW_ACTIVE_VERSION )) {
                 IVfsVersion activeVersion = collision.getActiveVersion();
                 viewVersion(activeVersion);
             }
             else if( name.equalsIgnoreCase( VIEW_COLLIDING_VERSION )) {
                 IVfsVersion collidingVersion = collision.getCollidingVersion();
                 viewVersion(collidingVersion);
             }
             else if( name.equalsIgnoreCase( VIEW_VERSION_GRAPH )) {
                 viewVersionGraph(collision);
             }
             else if( name.equalsIgnoreCase( VIEW_MERGE_VERSION) ) {
                 // The merge version is fetched with the shell and then resolved to a file by
                 // viewMergeVersion in the collision's workspace.
                 IVfsMergeVersion mergeVersion =  IntegrateCollisionUtil.getMergedVersion(collision, getShell()); 
                 viewMergeVersion(mergeVersion,collision);
             }
             else if( name.equalsIgnoreCase( UNDO_MERGE) ) {
                    IntegrateCollisionUtil.undoMerge(collision);
                }
               else if( name.equalsIgnoreCase(ACCEPT_ACTIVE) ) {
                   // Accepting the active side: name clashes go through the activity-describe
                   // dialog that deletes the conflicting resource. With USE_IMMEDIATE_DISCARD the
                   // colliding version is discarded and checked in at once. Otherwise the
                   // colliding version is discarded in an activity the user picks.
                   if (collision.getCollisionType() == VfsCollisionType.NAME_CLASH)
                       acceptActiveResource(collision);
                   else if(EnvironmentVariables.USE_IMMEDIATE_DISCARD)
                       discard(collision,name,"Accept Active Version");
                   else
                      discard(collision,name);
               }
               else if( name.equalsIgnoreCase(ACCEPT_COLLIDING )) {
                   // The whole selection is passed on because acceptCollidingResource reads the
                   // collision from its first element and hands the selection to the activity
                   // chooser.
                   if (collision.getCollisionType() == VfsCollisionType.NAME_CLASH)
                       acceptCollidingResource(selection);
                   else if(EnvironmentVariables.USE_IMMEDIATE_DISCARD)
                       discard(collision,name,"Accept Colliding Version");
                   else
                      discard(collision,name);
               }

         }   
            catch (VfsException e) {
               // A VfsException thrown by any branch is shown with this prefix and logged; helpers
               // that catch their own exceptions never reach this handler.
               showErrorMessage("Resolving conflict: " +e.getMessage());
               LogUtil.logCaughtException(LOCATION, e); 
           }
       }

    /**
     * for viewing a given version on screen
     * @param selection
     */
            private void viewVersion(IVfsVersion selection) {
                // The version opens in the context of the workspace that created it, not the
                // workspace of the collision.
                OpenEditorAction.showVersion(selection, selection.getCreatorWorkspace());
            }
            
            private void viewMergeVersion( IVfsMergeVersion version, IVfsIntegrateCollision collision)  { 
                try {
                        // A null file is reported as an error instead of opening an editor.
                        IVfsFile mergeVersionFileOnServer = version.getRepresentingFile(collision.getWorkspace());
                        if(mergeVersionFileOnServer == null) {
                            showErrorMessage("Unable to obtain Merge version file");
                            return;
                        }
                        else
                            OpenEditorAction.showFile(mergeVersionFileOnServer);
                    } 
                    catch (VfsException e) {
                        // This failure is shown to the user and logged.
                        showErrorMessage("Unable to obtain Merge version file: " + e.getMessage());
                        LogUtil.logCaughtException(LOCATION, e);
                    } 
            }

            private void viewVersionGraph(final IVfsIntegrateCollision collision) {
                // Shows a busy cursor on the default display while the runnable runs to completion
                // in the current thread.
                BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                    public void run() {
                        // Wraps the collision in a one-element selection so the version tree view
                        // can select and reveal it.
                        ArrayList list = new ArrayList();
                        list.add(collision);
                        ISelection selection = new StructuredSelection(list);
                        IWorkbench workbench = PlatformUI.getWorkbench();
                        IWorkbenchPage activePage = workbench.getActiveWorkbenchWindow().getActivePage();

                        try {
                            // showView opens or activates the view with this ID; the instanceof
                            // check keeps the cast from failing if another part type is returned.
                            IViewPart view = activePage.showView("com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView");
                            if (view instanceof VersionTreeView) {
                                ((VersionTreeView) view).selectReveal(selection);
                            }
                        }
                        catch (PartInitException e) {
                            showErrorMessage("Open version graph failed: " + e.getMessage());
                            LogUtil.logException(LOCATION, e);
                        }
                    }
                });
            }
            
            /**
             * Discard active or colliding version based on the action passed.
             * @param collision collision whose version needs to be discarded
             * @param name action name; accepting the active version discards the colliding one, otherwise the active one is discarded
             */
            private void discard(IVfsIntegrateCollision collision, String name) {
                        // Gets the activity in one of two ways: the workspace's default activity
                        // when the workspace uses one, otherwise the first activity chosen in
                        // SelectActivityDialog. Example: accepting the active version in a
                        // workspace without a default activity shows a dialog titled "Accept
                        // Active Version", and the chosen activity is then passed to
                        // discardCollidingVersion.
                        IVfsWorkspace collidingWS = collision.getWorkspace();
                        IVfsActivity activity = null;
                        boolean active = name.equalsIgnoreCase(ACCEPT_ACTIVE);
                        // If getDefaultActivity throws, the error is logged and shown, activity
                        // stays null, and the null check below ends the method.
                        if(WorkspacesWithDefaultActivity.usingDefaultActivity(collidingWS))
                            try{
                                    activity = collidingWS.getDefaultActivity();
                            }
                            catch (VfsException e) {
                            LogUtil.logCaughtException(LOCATION, e);
                            showErrorMessage(e.getMessage());
                            }
                        else  {
                            SelectActivityDialog dlg = new SelectActivityDialog( getShell(), collidingWS, false,
                                 active ? "Accept Active Version" : "Accept Colliding Version"  ,
                                 "Choose an activity to accept " + (active ? collision.getActiveVersionDescription(): 
                                     collision.getCollidingVersionDescription()), 0);
                            // Cancelling the dialog leaves activity null, so nothing is discarded.
                            if (dlg.open( ) == Window.OK)
                                activity = dlg.getActivitySelection()[0];
                        }
                        // A null activity from cancel, failure or a null default activity ends the
                        // method without any change.
                        if(activity == null)
                            return;
                        try {            
                            // Accepting one side means discarding the other: ACCEPT_ACTIVE
                            // discards the colliding version, and any other name discards the
                            // active version.
                            if (active) 
                                collision.discardCollidingVersion(activity);
                            else 
                                collision.discardActiveVersion(activity);
                        }   
                        catch (VfsException  ex) {
                            LogUtil.logCaughtException(LOCATION, ex);
                            showErrorMessage((active ? "Accept active version" : "Accept Colliding version") + " failed: " + ex.getMessage());
                         }
                
                    }
            
            
            /**
             * Immediate accept: after the user confirms, the collision is stored and
             * ActivityDescribeDialog is opened with this object as its callback. The discard
             * itself happens in okPressedAction, which takes the activity name and description
             * from the dialog.
             */
            private void discard(IVfsIntegrateCollision collision, String name , String title) {
                String type = (name.equalsIgnoreCase(ACCEPT_ACTIVE) ? collision.getActiveVersionDescription() 
                        : collision.getCollidingVersionDescription());

                String description = "This operation will create an activity, accept " + type + " and immediately checkin the activity. Press OK to continue... "; 
                if(!MessageDialog.openConfirm( getShell(), title, description))
                    return;
                
                // Must be set before the dialog opens, because okPressedAction reads this field
                // instead of receiving the collision.
                m_currentCollision = collision;
                // Maps the accept name to the discard of the opposite side. For example,
                // ACCEPT_ACTIVE becomes DISCARD_COLLIDING_VERSION, which okPressedAction turns
                // into immediateDiscardCollidingVersion.
                String action = 
                    (name.equalsIgnoreCase(ACCEPT_ACTIVE)) ? DISCARD_COLLIDING_VERSION : DISCARD_ACTIVE_VERSION;
                   ActivityDescribeDialog dlg = new ActivityDescribeDialog( getShell(), action , this);

                   dlg.setTitle(dlg.getTitle()+" for Accept");
                   // Only a Window.OK return shows the success message; any other return ends
                   // without a message.
                   int buttonID = dlg.open();
                   if(buttonID == Window.OK)
                     MessageDialog.openInformation(getShell(), title, "Accept of "+ type + " completed.  Conflict resolved successfully");                
                    
            }

            /**
             * Dispatches on the action ID the dialog was built with, using the name and
             * description typed in the dialog. A discard ID calls the matching immediate discard
             * on the collision's workspace. ACCEPT_ACTIVE acts only for a name clash, and any
             * other ID does nothing.
             */
            public void okPressedAction(ObjectDescriptionDialog dlg) throws Exception {  
                try {
                    if( dlg.getActionID().equalsIgnoreCase(DISCARD_ACTIVE_VERSION) ) 
                        m_currentCollision.getWorkspace().immediateDiscardActiveVersion(m_currentCollision,dlg.getName(),dlg.getDescription());
                    else if (dlg.getActionID().equalsIgnoreCase(DISCARD_COLLIDING_VERSION)) 
                        m_currentCollision.getWorkspace().immediateDiscardCollidingVersion(m_currentCollision, dlg.getName(),dlg.getDescription());
                    else if (dlg.getActionID().equalsIgnoreCase(ACCEPT_ACTIVE) && (m_currentCollision.getCollisionType() == VfsCollisionType.NAME_CLASH)) 
                        m_currentCollision.acceptActiveResourceInNameClash(dlg.getName(),dlg.getDescription());
                }   
                catch (VfsException  ex) {
                    LogUtil.logCaughtException(LOCATION, ex);
                    // The exception is logged and then rethrown so the caller of this callback
                    // also sees the failure.
                    throw ex;
                }
            }
            
            
            /**
             * Name-clash accept of the active resource: after confirmation, the collision is
             * stored and the dialog opens with the ACCEPT_ACTIVE ID, so okPressedAction calls
             * acceptActiveResourceInNameClash with the typed name and description.
             */
            private void acceptActiveResource(final IVfsIntegrateCollision collision) throws VfsException { 
                String  txt = "This operation will create an activity, delete the conflicting resource and immediately checkin the activity. Press OK to continue... ";
                String title = "Accept Active Resource";

                if(!MessageDialog.openConfirm( getShell(), title, txt))
                    return;
                
                m_currentCollision = collision;
                String action =  ACCEPT_ACTIVE;
                   ActivityDescribeDialog dlg = new ActivityDescribeDialog( getShell(), action , this);

                   dlg.setTitle(dlg.getTitle()+" for Name-Clash resolution");
                   int buttonID = dlg.open();
                   if(buttonID == Window.OK)
                     MessageDialog.openInformation(getShell(), title, "Conflicting resource deleted. Conflict resolved successfully");                      
                 
             }
            
            
            /**
             * Chooses by the activity state of the active resource's folder item. A missing item
             * or one checked out for edit is an error. NOT_CHECKED_OUT leads to choosing an
             * activity and deleting the resource in it. Any other state is reported as already
             * checked out for delete.
             */
            private void acceptCollidingResource(IStructuredSelection selection) throws VfsException{
                // Access the first selected element.
                
                final String title = "Accept Conflicting Resource";
                String txt = null;
                IVfsIntegrateCollision collision = (IVfsIntegrateCollision)selection.getFirstElement();
                final IVfsActivityRecordedFolderItem activeResourceFolderItem = collision.getActiveVersionFolderItem();
                if(activeResourceFolderItem ==  null) {
                        txt = "Conflict resolution failed : Unable to retrieve file representing the active resource in workspace : " +  
                        collision.getWorkspacePath() +" . Check if this workspace is visible and you have permissions to access it.";
                        // Each outcome here is reported twice, through showMessage and through a
                        // modal dialog with the same text.
                        showMessage(txt,IMessageProvider.ERROR);
                        MessageDialog.openError(getShell(),title,txt);
                        return;
                    }
                else if( activeResourceFolderItem.getActivityState().equals(VfsFolderItemActivityState.NOT_CHECKED_OUT)) {
                    // A null result means the user cancelled choosing the activity, so nothing is
                    // changed.
                    final IVfsActivity selectedActivity = IntegrateCollisionUtil.getMultipleSelectionActivityInOneWorkspace( selection, getShell());
                    
                    if ( selectedActivity == null) // operation cancelled
                        return;
                    // Do the work while showing a busy indicator.
                    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                    public void run() {                                           
                            try {
                                // The resource is checked out and deleted in the chosen activity
                                // but not checked in, so the conflict stays open until the user
                                // checks in that activity.
                                activeResourceFolderItem.asFile()
                                                                            .checkOutAndDelete(selectedActivity);
                                String text = "Active resource ( " +
                                                activeResourceFolderItem.getAbsoluteRemotePath() + 
                                                " ) deleted. To resolve conflict, check-in the activity.";
                                showMessage(text, IMessageProvider.INFORMATION);
                                MessageDialog.openInformation(getShell(),title,text);
                            }
                            catch (VfsException vfsex) {
                                // Only the log gets the exception details; the dialog shows
                                // generic text.
                                String error = "Unable to resolve conflict. An internal error occured while " +
                                               " deleting the active resource. See log for more details. ";
                                LogUtil.logCaughtException(LOCATION, vfsex);
                                MessageDialog.openError(getShell(),title, error);
                            }
                    }});
                }
                else if( activeResourceFolderItem.getActivityState().equals(VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT)) {
                    txt =  "Unable to resolve conflict : the active resource in workspace  " + collision.getWorkspacePath() +  
                                " is currently checked out for edit";
                    showMessage(txt, IMessageProvider.ERROR);
                    MessageDialog.openError(getShell(),title,txt);
                    return;
                }
                else 
                {
                    // Any state other than NOT_CHECKED_OUT and CHECKED_OUT_FOR_EDIT ends up here,
                    // and the message treats it as checked out for delete.
                    txt = "Active resource ( " + activeResourceFolderItem.getAbsoluteRemotePath() + 
                            " ) is already checked-out for delete." +  
                                " To resolve conflict, check-in the activity containing this file.";
                    showMessage(txt, IMessageProvider.WARNING);
                    MessageDialog.openWarning(getShell(),title,txt);
                    return;
                }
            }
}
