/*
 * Asks the user for a date and syncs every selected folder item to that date. isEnabled admits
 * only selections made entirely of folder items whose SYNC_TO_PREVIOUS action is enabled. execute
 * shows a calendar input dialog prefilled with the current time, validates and parses the entered
 * text with one shared format, and hands all items plus the parsed date to a SyncAction bound to
 * the worker thread's progress monitor.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.calendar.CalendarInputDialog;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.actions.SyncAction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

public class SyncToDateAction extends VfsObjectSelectionAction {

    private final static Location LOCATION =
        Location.getLocation(SyncToDateAction.class);

    protected boolean allowedMultipleSelection() {
        return true;
    }

    /**
     * Any element that is not a folder item, or whose sync action is disabled, disables the whole
     * action; an empty selection never enters the loop and so yields true.
     */
    protected boolean isEnabled(IStructuredSelection selection) {
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (!(item instanceof IVfsFolderItem)) {
                return false;
            }
            if (!isActionEnabled((IVfsFolderItem) item, VfsActionOnFolderItem.SYNC_TO_PREVIOUS)) {
                return false;
            }
        }
        return true;
    }

    protected boolean runWithinWorkerThread() {
        return true;
    }

    protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        
        // One format instance serves the prompt, the initial value, the validator and the final
        // parse, so text the validator accepts is parsed the same way afterwards; the pattern
        // requires a time zone token after the seconds.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
        CalendarInputDialog dialog = new CalendarInputDialog(getShell(),
                "Sync To Date",
                "Enter a date in the following format:\t" + dateFormat.format(new Date())+"\n\n",
                dateFormat.format(new Date()),
                new IInputValidator() {

                    // Returning null marks the text as valid; any non-null string is shown as the
                    // error and blocks confirmation.
                    public String isValid(String newText) {
                        try {
                            dateFormat.parse(newText);
                            return null;
                        } catch (ParseException x) {
                            return "Incorrect date format!";
                        }
                    }
            });
        // Cancelling the dialog ends the action without syncing anything.
        if (dialog.open() == Window.OK) {
            try {
                // The validator has already rejected unparseable text, so the catch below is a
                // fallback that reports and logs the parse failure.
                Date date = dateFormat.parse(dialog.getValue());
                // isEnabled admitted only IVfsFolderItem elements, so every selected element fits
                // the typed array.
                IVfsFolderItem[] folderItems = 
                    (IVfsFolderItem[]) Util.getArrayFromIterator(selection.iterator(), IVfsFolderItem.class);
                openCommandOutputView();
                executeFinalVfsAction(new SyncAction(folderItems, date, workerThreadMonitor));
            } catch (ParseException x) {
                showErrorMessage(x.getMessage());
                LogUtil.logException(LOCATION, x);
            }
        }
        
    }
    

}
