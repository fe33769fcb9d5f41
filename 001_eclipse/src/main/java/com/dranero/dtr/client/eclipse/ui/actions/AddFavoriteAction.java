/*
 * Lets the user save a selected repository folder item as a browse favorite under a name of their
 * choice. execute asks for the name in a dialog prefilled with the item's browse path. It stops
 * silently on cancel, shows an error for a blank name, and otherwise passes item and name to
 * RepositoryBrowseFavorite.addFavorite. A VfsException thrown inside is logged and shown to the
 * user.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.RepositoryBrowseFavorite;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

public class AddFavoriteAction extends VfsObjectSelectionAction {
	private final static Location LOCATION = Location.getLocation(AddFavoriteAction.class);

	protected boolean allowedMultipleSelection() {
		return false;
	}

	protected boolean isEnabled(IStructuredSelection selection) {
                        return (selection.getFirstElement() instanceof IVfsFolderItem);
	}

	protected void execute(IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {

		IVfsFolderItem folderItem = (IVfsFolderItem)selection.getFirstElement();
		try {
			String name = getFavoriteName(folderItem.getBrowsePath());
			if (name==null) {
				return;
			}
			// A name of only whitespace counts as empty, but a non-blank name is stored untrimmed,
			// so " docs " keeps its spaces.
			if (name.trim().equals("")) {
				MessageDialog.openError(getShell(), "Name of Favorite", "Name of favorite must not be empty!");
				return;
			}
			RepositoryBrowseFavorite.addFavorite(folderItem, name);
		} catch (VfsException x) {
			LogUtil.logCaughtException(LOCATION, x);
			showErrorMessage("Getting browse path failed: "  +  x.getMessage());
		} 
	}

	protected boolean runWithinWorkerThread() {
		return false;
	}  
	
	private String getFavoriteName(String path) {
		InputDialog inpDlg = new InputDialog(getShell(), "Add Favorite", "Add a new favorite with following name:", path, null);
		// A cancelled dialog and a null value both give null, which execute treats as a silent
		// abort.
		if (inpDlg.open()!=Window.OK || inpDlg.getValue()==null) {
			return null;
		}
		return inpDlg.getValue();
	}
			
}
