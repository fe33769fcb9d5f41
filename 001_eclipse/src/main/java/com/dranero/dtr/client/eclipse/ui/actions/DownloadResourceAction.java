/*
 * Downloads remote content for selected activity-recorded folder items or activities. The "forced"
 * configuration property chooses the mode: "1" means forced, "0" means normal, and anything else
 * disables the action. isEnabled sets m_forced and checks each item against the matching
 * FORCE_DOWNLOAD or DOWNLOAD action. execute runs on a worker thread: it asks for confirmation,
 * opens the command output view and passes the items to a DownloadAction through
 * executeFinalVfsAction. m_forced is shared between the two, so execute depends on isEnabled
 * having run first.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.eclipse.ui.MultipleSelectionMessageDialog;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.DownloadAction;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

public class DownloadResourceAction extends VfsObjectSelectionAction
{


    private static final String FORCED_ATTRIBUTE = "forced";
    private static final String FORCED_TRUE = "1";
    private static final String FORCED_FALSE = "0";   
    /**
     * Written on each isEnabled call and read by execute when it builds the DownloadAction; false
     * until isEnabled has read "1".
     */
    private boolean m_forced;  

    /**
     * Configuration keys that can override the confirmation dialog's title and message; the
     * defaults below apply when a key is absent.
     */
    private static final String DIALOG_TITLE_ATTRIBUTE = "dialogTitle";
    private static final String DIALOG_MESSAGE_ATTRIBUTE = "dialogMessage";
    private static final String DEFAULT_DIALOG_TITLE = "Download Resource";
    private static final String DEFAULT_DIALOG_MESSAGE = "Are you sure to download remote resource(s)?\nLocal changes will be overwritten!";
    
    

    protected boolean allowedMultipleSelection()
    {
        return true;
    }



    /*
	 * (non-Javadoc).
	 * 
	 * @see com.dranero.dtr.client.eclipse.ui.actions.AbstractVfsAction#isEnabled(org.eclipse.jface.viewers.IStructuredSelection)
	 */
    protected boolean isEnabled(IStructuredSelection selection)
    {
        // get forced mode form the configuration property
        if (getConfigProperty(FORCED_ATTRIBUTE, "").equals(FORCED_TRUE))
            m_forced = true;
        else if (getConfigProperty(FORCED_ATTRIBUTE, "").equals(FORCED_FALSE))
            m_forced = false;
        else
            return false;  // somethings wrong with the attribute
        
        
        // Every item must be a folder item or an activity, and it must allow the action chosen by
        // m_forced. One failing item disables the whole selection, and an empty selection leaves
        // the loop and returns true.
        final Iterator iter = selection.iterator();
        while (iter.hasNext())
        {
            Object item = iter.next();
            
            if (item instanceof IVfsActivityRecordedFolderItem)
            {
                if (m_forced)
                {
                    if (!isActionEnabled((IVfsActivityRecordedFolderItem)item, VfsActionOnFolderItem.FORCE_DOWNLOAD))
                        return false;
                }
                else
                {
                    if (!isActionEnabled((IVfsActivityRecordedFolderItem)item, VfsActionOnFolderItem.DOWNLOAD))
                        return false;
                }
	        }
	        else if (item instanceof IVfsActivity) 
	        {
	            if (m_forced)
	            {
	                if (!isActionEnabled((IVfsActivity)item, VfsActionOnActivity.FORCE_DOWNLOAD))
	                    return false;
	            }
	            else
	            {
	                if (!isActionEnabled((IVfsActivity)item, VfsActionOnActivity.DOWNLOAD))
	                    return false;
	            }                  
	        }
	        else
	        	return false;
        }
        return true;
    }



    /**
     * Work runs on a worker thread, whose monitor execute passes on to DownloadAction.
     */
    protected boolean runWithinWorkerThread()
    {
        return true;
    }



    /*
	 * (non-Javadoc)
	 * 
	 * @see com.dranero.dtr.client.eclipse.ui.actions.AbstractVfsAction#execute(org.eclipse.jface.viewers.IStructuredSelection,
	 *      org.eclipse.jface.action.IAction,
	 *      com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor)
	 */
    protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor)
    {
        final String dialogTitle = getConfigProperty(DIALOG_TITLE_ATTRIBUTE, DEFAULT_DIALOG_TITLE);
        final String dialogMessage = getConfigProperty(DIALOG_MESSAGE_ATTRIBUTE, DEFAULT_DIALOG_MESSAGE);
        
        // Several items get a dialog listing them, and its returned selection replaces the current
        // one; a single item gets a plain OK/Cancel warning.
        if (selection.size() > 1)
        {
            // multiple-selection dialog
            
            // create dialog and open it
            MultipleSelectionMessageDialog diag = null;
            // The first element's type decides the array type, and Util.getArrayFromIterator
            // builds the array from the whole selection.
            if (selection.getFirstElement() instanceof IVfsActivityRecordedFolderItem)
            {
                IVfsActivityRecordedFolderItem[] objs = (IVfsActivityRecordedFolderItem[])Util.getArrayFromIterator(selection.iterator(), IVfsActivityRecordedFolderItem.class);
                diag = new MultipleSelectionMessageDialog(getShell(), dialogTitle, dialogMessage, MessageDialog.WARNING, objs, objs);
            }
            else if (selection.getFirstElement() instanceof IVfsActivity)
            {
                IVfsActivity[] objs = (IVfsActivity[])Util.getArrayFromIterator(selection.iterator(), IVfsActivity.class);
                diag = new MultipleSelectionMessageDialog(getShell(), dialogTitle, dialogMessage, MessageDialog.WARNING, objs);
            }
            else
                return;
            
            // Cancelling or closing either dialog returns before anything is downloaded.
            if (diag.open() != Window.OK)
                return;
            
            // replace the selection with selected items
            selection = diag.getReturnedSelection();
        }
        else
        {
            // standard dialog
            MessageDialog diag = new MessageDialog(
                    getShell(), dialogTitle, null, dialogMessage, MessageDialog.WARNING,
                    new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
            // Index 0 makes OK the default button.
            if (diag.open() != Window.OK)
                return;
        }


        // The command output view is opened only after confirmation.
        openCommandOutputView();
        
        // The type dispatch runs again on the possibly replaced selection, and m_forced from
        // isEnabled chooses forced or normal download.
        if (selection.getFirstElement() instanceof IVfsActivityRecordedFolderItem) 
        {
            IVfsActivityRecordedFolderItem[] objs = (IVfsActivityRecordedFolderItem[])Util.getArrayFromIterator(selection.iterator(), IVfsActivityRecordedFolderItem.class);
            executeFinalVfsAction(new DownloadAction(objs, m_forced, workerThreadMonitor));
        }
        else if (selection.getFirstElement() instanceof IVfsActivity)
        {
            IVfsActivity[] objs = (IVfsActivity[])Util.getArrayFromIterator(selection.iterator(), IVfsActivity.class);
            executeFinalVfsAction(new DownloadAction(objs, m_forced, workerThreadMonitor));
        }
    }

}
