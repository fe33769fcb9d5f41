/*
 * Adds selected local files to the repository through one AddAction. isEnabled requires every
 * selected item to be an IVfsFile from a single workspace that allows CREATE_AND_CHECKOUT; outside
 * the repository view none of them may be a resource ignored for adding. execute, marked for a
 * worker thread, takes the workspace from the first file and asks for an activity unless that
 * workspace uses a default one. It then opens the command output view and runs one AddAction over
 * all selected files.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

/**
 * Add file.
 */
public class AddFileAction extends VfsObjectSelectionAction {

    protected boolean allowedMultipleSelection() {
        return true;
    }
    
    protected boolean isEnabled(IStructuredSelection selection) {

        // Checked before the loop so that files from different workspaces disable the action even
        // when each file passes on its own; execute depends on this because it reads the workspace
        // from the first file only.
        if (!comeSelectionsFromSameWorkspace(selection)) {
            return false;
        }
        
        // Assure that they are all files and they can be added!
        for (Iterator iter=selection.iterator(); iter.hasNext(); ) {
            Object item =  iter.next();
            if (!(item instanceof IVfsFile)) {
                return false;
            }
            if (!isActionEnabled((IVfsFile)item, 
                                 VfsActionOnFolderItem.CREATE_AND_CHECKOUT)) {
                return false;
            }
            // ignored resources are only checked outside the Repository View
            if (!isSelectedInView("com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView")
                    && isIgnoredForAdding(getProjectResource((IVfsFile)item))) {
                return false;
            }
        }        
        return true;
    }

    protected boolean runWithinWorkerThread() {
        return true;
    }
    
    protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor ) {

        IVfsWorkspace targetWorkspace = 
            ((IVfsFile)selection.getFirstElement()).getWorkspace();
        // Stays null when the workspace uses a default activity, and AddAction then receives null.
        IVfsActivity activity = null;
        if (!WorkspacesWithDefaultActivity.usingDefaultActivity(targetWorkspace)) {
            SelectActivityDialog selectActivity = new SelectActivityDialog(getShell(), targetWorkspace);
            // Cancelling the dialog aborts before the output view is opened or anything is added.
            if ( selectActivity.open() != Window.OK ) return;                                                      
            // Only the first chosen activity is used.
            activity = selectActivity.getActivitySelection()[0];
        }
       
        openCommandOutputView();
        
        // execute the command:
        IVfsFile[] files = (IVfsFile[])Util.getArrayFromIterator(selection.iterator(), IVfsFile.class);
        // All files go into a single AddAction that is given the worker-thread monitor.
        executeFinalVfsAction(new AddAction(files, activity, 0, workerThreadMonitor));
    }
}
