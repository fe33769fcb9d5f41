/*
 * Removes the selected folder items from the client through a RemoveAction run in a worker thread.
 * isEnabled accepts a selection only if every element is a folder item for which
 * REMOVE_FROM_CLIENT is allowed, so execute can turn the whole selection into an IVfsFolderItem
 * array.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.RemoveAction;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

public class RemoveFromClientAction 
extends VfsObjectSelectionAction 
{
    protected boolean allowedMultipleSelection()
    {
        return true;
    }


    protected boolean isEnabled(final IStructuredSelection selection)
    {
        for(final Iterator iter = selection.iterator(); iter.hasNext(); )
        {
            final Object item = iter.next();
            if (item instanceof IVfsFolderItem) {
                // A single disallowed item disables the action for the whole selection.
                if (!isActionEnabled((IVfsFolderItem) item, VfsActionOnFolderItem.REMOVE_FROM_CLIENT)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    protected boolean runWithinWorkerThread()
    {
        // Returns true, and the monitor that execute receives is passed on to RemoveAction.
        return true;
    }

    protected void execute(final IStructuredSelection selection, final IAction action, final IVfsProgressMonitor workerThreadMonitor)
    {
        final IVfsFolderItem[] folderItems =(IVfsFolderItem[]) Util.getArrayFromIterator(
            selection.iterator(),
            IVfsFolderItem.class
        );
        // executeFinalVfsAction is inherited; one RemoveAction receives all selected items at
        // once.
        executeFinalVfsAction(new RemoveAction(folderItems, workerThreadMonitor));
    }

    protected boolean showCommandOutputViewBeforeExecution()
    {
        // Asks the base class to show the command output view before the removal runs.
        return true;
    }
	    
    
}
