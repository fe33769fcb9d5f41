package com.dranero.dtr.client.eclipse.internal.ui.actions;

import com.dranero.dtr.client.eclipse.ui.SelectActivityDialog;
import com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction;
import com.dranero.dtr.client.eclipse.ui.util.WorkspacesWithDefaultActivity;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.actions.AddAction;
import com.dranero.dtr.client.lib.vfs.actions.EditAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;

// Allows both "Add" and "Edit" to execute on the current selection:
// local-only files are added, all other files are checked out for edit.



public class Hack_AddAndEditFileAction
    extends VfsObjectSelectionAction
{

    /**
     * Several files may be selected; execute classifies each one on its own.
     */
    protected boolean allowedMultipleSelection()
    {
        return true;
    }

    /**
     * Enabled only for a non-empty selection from a single workspace. execute relies on this when
     * it takes the workspace from the first element.
     */
    protected boolean isEnabled(IStructuredSelection selection)
    {
        return 
            ! selection.isEmpty()                        &&
            comeSelectionsFromSameWorkspace(selection);
    }
    
    /**
     * Makes execute run off the UI thread, which is why the worker monitor is passed on to the VFS
     * actions.
     */
    protected boolean runWithinWorkerThread() 
    { 
        return true; 
    }

    protected void execute(
            final IStructuredSelection selection, 
            IAction action, 
            IVfsProgressMonitor workerThreadMonitor)
    {
        final Set filesToAdd         = new HashSet();
        final Set ignoredFilesToAdd  = new HashSet();
        final Set filesToEdit        = new HashSet();
        final Set ignoredFilesToEdit = new HashSet();
        // One-element array reused for every file so the array-based conflict check can run per
        // file. Its content is overwritten on each iteration.
        final IVfsFile[] dummyFileArray = new IVfsFile[1];

        
        BusyIndicator.showWhile(
            getShell().getDisplay(),
            new Runnable()
            {
                public void run() 
                {
                    for (Iterator iter= selection.iterator(); iter.hasNext(); ) 
                    {
                        // Every selected element must be an IVfsFile, otherwise the cast throws
                        // ClassCastException.
                        IVfsFile file = (IVfsFile)iter.next();

                        // Local-only files are candidates for adding; every other location state
                        // goes down the edit path.
                        if ( ((IVfsFolderItem) file).getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) 
                        {
                            if ( isActionEnabled(file, VfsActionOnFolderItem.CREATE_AND_CHECKOUT)        &&
                                ! isIgnoredForAdding(file)  )                                                   // not ignored?
                            {
                                filesToAdd.add(file);
                            } 
                            else 
                            {
                                ignoredFilesToAdd.add(file);
                            }
                        } 
                        else 
                        {
                            dummyFileArray[0] = file;
                            String[] fileWithConflict = getFilesWithIntegrationConflict(dummyFileArray);
                            // A file with any reported integration conflict is skipped, even when
                            // checkout for edit is allowed.
                            if (isActionEnabled(file, VfsActionOnFolderItem.CHECKOUT_FOR_EDIT) && (fileWithConflict.length == 0))
                            {
                                filesToEdit.add(file);
                            } 
                            else 
                            {
                                ignoredFilesToEdit.add(file);
                            }
                        }
                    }
                }
            });
            
            
        // Ignored files are reported before the early return, so skipped files show up even when
        // nothing is left to do.
        openCommandOutputView();
        logIgnoredFiles(ignoredFilesToAdd, ignoredFilesToEdit);
        
        // Returning here avoids asking for an activity when no action would run.
        if ((filesToAdd.size() == 0) && (filesToEdit.size() == 0))
            return;
            
        // Let the user define an activity
        IVfsWorkspace workspace = 
            ((IVfsFile) selection.getFirstElement()).getWorkspace();
            
        IVfsActivity activity = null;
        // With a default activity, activity stays null and no dialog is shown. Cancelling the
        // dialog runs neither add nor edit.
        if (! WorkspacesWithDefaultActivity.usingDefaultActivity(workspace))
        {
            SelectActivityDialog selectActivity =
                new SelectActivityDialog(getShell(), workspace);
            if (selectActivity.open() != Window.OK)
                return;

            // Only the first selected activity is used, for both add and edit.
            activity = selectActivity.getActivitySelection()[0];
        }
        

            
        // Edit all the other existing items. The manager takes no second action while one runs,
        // so with files to add too the edit runs after the add, in the add's turn of the worker.
        final EditAction editAction = filesToEdit.size() == 0 ? null :
                    new EditAction(
                      (IVfsFile[]) Util.getArrayFromIterator(filesToEdit.iterator(), IVfsFile.class), 
                        activity,
                        0,
                        workerThreadMonitor);

        // Add all the new files
        if (filesToAdd.size() > 0)
        {
            // Adds run before edits. The array gets the IVfsFile component type the cast needs.
            executeFinalVfsAction(
                new AddAction(
                    (IVfsFile[]) Util.getArrayFromIterator(filesToAdd.iterator(), IVfsFile.class), 
                    activity,   // chosen activity
                    0,
                    workerThreadMonitor)
                {
                    public void execute()
                    {
                        super.execute();
                        if (editAction != null)
                        {
                            editAction.setProgressMonitor(getProgressMonitor());
                            editAction.execute();
                        }
                    }
                });
        }
        else if (editAction != null)
        {
            executeFinalVfsAction(editAction);
        }
    }
    
    
    /**
     * Writes one warning count per category. Individual paths are listed only for 10 or fewer
     * files, so 11 ignored adds give just "IGNORED: 11 files to add."
     */
    private void logIgnoredFiles(final Set ignoredFilesToAdd, final Set ignoredFilesToEdit)
    {
        int count = ignoredFilesToAdd.size();
        if (count > 0)
        {
            Logbook.getPlainChapter().println();
            Logbook.getWarnChapter().println(
                "IGNORED: " 
                + count
                + (count > 1 ? 
                    " files to add." : 
                    " file to add."));                            
            
            // Report ignored files (up to limit)
            if (count <= 10)
            {
                for (Iterator iter = ignoredFilesToAdd.iterator(); iter.hasNext(); ) 
                {
                    IVfsFile nextIgnoredFile = (IVfsFile) iter.next();
                    Logbook.getWarnChapter().println("   - " + nextIgnoredFile.getLocalPath());
                }
            }                        
        }
        
        count = ignoredFilesToEdit.size();
        if (count > 0)
        {
            Logbook.getPlainChapter().println();
            Logbook.getWarnChapter().println(
                "IGNORED: " 
                + count
                + (count > 1 ? 
                    " files to edit." : 
                    " file to edit."));                  
            
            // Report ignored files (up to limit)
            if (count <= 10)
            {
                for (Iterator iter = ignoredFilesToEdit.iterator(); iter.hasNext(); ) 
                {
                    IVfsFile nextIgnoredFile = (IVfsFile) iter.next();
                    Logbook.getWarnChapter().println("   - " + nextIgnoredFile.getLocalPath());
                }
            }                                    
        }
    }    



}
